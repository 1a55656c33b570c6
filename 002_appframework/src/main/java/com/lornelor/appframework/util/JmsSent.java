/*
 * Command-line tool, run through Executable's commonMain, that sends one string message to a named
 * JMS destination using a JmsTemplate bean looked up from Platform.
 */
package com.lornelor.appframework.util;

import org.springframework.jms.core.JmsTemplate;

/**
 * JMS消息发送实现
 */
public class JmsSent extends Executable {

	@Override
	protected int Execute(String[] args, long count) throws InterruptedException
	{
		String beanName;
		// An empty bean name prints nothing, while an absent bean or an empty dest prints a note;
		// every path returns 0.
		if ((beanName = getArg("bean", "jmsTemplate")).length() > 0)
		{
			JmsTemplate jms;
			if ((jms = Platform.getBean(beanName, JmsTemplate.class)) != null)
			{
				String destName;
				if ((destName = getArg("dest", "")).length() > 0){
					String msg = getArg("msg", "");
					// convertAndSend passes the string through the template's message converter
					// before sending it to the named destination.
					jms.convertAndSend(destName, msg);
					print("已向队列：%s发送消息：%s\r\n", destName, msg);
				}else {
					print("缺少-dest参数");
				}				
			}
			else
				print("%s对象不存在！", beanName);
		}
		return 0;
	}

	@Override
	protected void init(String[] args) throws Exception {
	}

	@Override
	protected void destory() throws Exception {
	}

	@Override
	protected boolean canStop()
	{
		return false;
	}

	@Override
	protected String getHelpMsg()
	{
		return "-bean 对象名称\tJmsTemplate的对象名称；\r\n-dest 目标队列名称\tMQ的队列名称；\r\n-msg 消息内容\t要发送到队列的消息内容。";
	}

	@Override
	protected String getProgramName()
	{
		return "JMS消息发送工具";
	}

	public static void main(String[] args){
		new JmsSent().commonMain(args);
	}
}
