/*
 * Handles JMS exception callbacks by logging the exception and raising a system error message
 * through Utility.
 */
package com.lornelor.appframework.util;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMS 异常事件处理实现
 */
public class JmsExceptionListener implements ExceptionListener {
	private final static Logger logger = LoggerFactory.getLogger(JmsExceptionListener.class.getName());
	
	/**
	 * 收到JMSException异常后的处理事件
	 */
	@Override
	public void onException(JMSException exception) {
		// The exception goes last with no placeholder of its own, so SLF4J logs its stack trace.
		logger.error("JMS异常：{} {}", exception.getClass().getName(), exception.getMessage(), exception);
		Utility.sendSystemErrorMessage(String.format("的JMS异常：%s", exception.getClass().getSimpleName()), exception.getMessage(), false);
	}

}
