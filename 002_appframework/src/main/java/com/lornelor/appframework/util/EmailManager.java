package com.lornelor.appframework.util;

import EDU.oswego.cs.dl.util.concurrent.FJTaskRunnerGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发邮件管理器，是对{@link EmailSendTask EmailSendTask}类的调用
 * 
 */
public class EmailManager
{
    /**
     *  记录文件
     */
    private static final Logger logger = LoggerFactory.getLogger( EmailManager.class );

    /**
     * 邮件线程池
     */
    private static FJTaskRunnerGroup m_objExecutor = new FJTaskRunnerGroup( Integer.parseInt( Configuration.get(
            "system.email.thread.pool.size", "10" ) ) );
    

    /**
     * 解析发件人. “中文姓名 &lt;name@domain.com&gt;”，解析出中文姓名和邮箱地址（name@domain.com）
     * @param strSenderAddress 发件人
     * @return 字符串数组，0：发件人姓名，1：邮箱地址
     */
    private static String[] getSenderName( String strSenderAddress )
    {
        // Slot 0 holds the display name and slot 1 the address. For example "Admin <admin@host>"
        // gives "Admin " and "admin@host"; the space before '<' is kept. A null input gives two
        // empty strings.
        String[] arrayResult = new String[2];
        if ( strSenderAddress == null )
        {
            arrayResult[0] = "";
            arrayResult[1] = arrayResult[0];
        }
        else
        {
            // 解析出发件人。“中文姓名 <name@domain.com>”，解析出中文姓名和邮箱地址（name@domain.com）
            int nPosStart;
            // A '<' counts as a name delimiter only after at least one character. A string that
            // starts with '<' goes to the branch below and is returned trimmed in both slots.
            if ( ( nPosStart = strSenderAddress.indexOf( '<' ) ) > 0 )
            {
                arrayResult[0] = strSenderAddress.substring( 0, strSenderAddress.indexOf( '<' ) );
                int nPosEnd = strSenderAddress.indexOf( '>', nPosStart );
                // Without a closing '>', everything after '<' is taken as the address.
                if ( nPosEnd > 0 )
                {
                    arrayResult[1] = strSenderAddress.substring( nPosStart + 1, nPosEnd );
                }
                else
                {
                    arrayResult[1] = strSenderAddress.substring( nPosStart + 1 );
                }
            }
            else
            {
                if ( strSenderAddress != null )
                {
                    // A bare address serves as both the display name and the address.
                    arrayResult[0] = strSenderAddress.trim();
                    arrayResult[1] = arrayResult[0];
                }
            }
        }
        return arrayResult;
    }

    /**
     * 发邮件
     * @param strSubject 邮件主题
     * @param strContentTxt 邮件内容，文本
     * @param strToAddresses 收件人．list，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     */
    public static void sendEmail( String strSubject, String strContentTxt, String strToAddresses )
        throws FWException
    {
        // The sender comes from the administrator setting, which may be written as "Name
        // <address>". It is split so the name and the address reach the send overload separately.
        String strSenderAddress = Configuration.get( "system.email.administrator", "system@company.example" );
        String[] arraySenderName = getSenderName( strSenderAddress );

        sendEmail( strSubject, strContentTxt, arraySenderName[1], arraySenderName[0], strToAddresses, null, null );
    }

    /**
     * 发邮件
     * @param strSubject 邮件主题
     * @param strContentTxt 邮件内容，文本
     * @param strContentHtml 邮件内容，Html
     * @param strSenderName 发件人姓名
     * @param strToAddresses 收件人．list，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param strCcAddresses 抄送人．list，“name1@domian.com,name2@domain.com”
     * @param strBccAddresses 密送人．list，“name1@domian.com,name2@domain.com”
     * @param attachs 邮件附件列表
     */
    public static void sendEmail( String strSubject, String strContentTxt, String strContentHtml,
            String strSenderName, String strToAddresses, String strCcAddresses, String strBccAddresses, List attachs )
        throws FWException
    {
        // 发件人姓名为空时，从管理员地址中解析发件人姓名和邮箱
        String strSenderAddress = Configuration.get( "system.email.administrator", "system@company.example" );
        // Parsing happens only when the sender name is empty. When a name is given, the
        // administrator setting is passed on as the address without splitting. This overload never
        // takes a sender address from the caller.
        if ( strSenderName == null || strSenderName.length() == 0 )
        {
            String[] arraySenderName = getSenderName( strSenderAddress );
            strSenderName = arraySenderName[0];
            strSenderAddress = arraySenderName[1];
        }

        sendEmail( strSubject, strContentTxt, strContentHtml, strSenderAddress, strSenderName, strToAddresses,
                strCcAddresses, strBccAddresses, attachs );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param toAddresses 收件人．list，“name1@domian.com,name2@domain.com”
     */
    public static void sendEmail( String subject, String content,
            String senderAddress, String toAddresses )
        throws FWException
    {
        // No sender name, no CC and no attachments.
        sendEmail( subject, content, senderAddress, null, toAddresses, null, null );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param senderName 发件人姓名
     * @param toAddresses 收件人．list，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     */
    public static void sendEmail( String subject, String content, String senderAddress,
            String senderName, String toAddresses )
        throws FWException
    {
        sendEmail( subject, content, senderAddress, senderName, toAddresses, null, null );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param toAddresses 收件人．list，“name1@domian.com,name2@domain.com”
     * @param attachs 自定义附件列表
     */
    public static void sendEmail( String subject, String content,
            String senderAddress, String toAddresses, List attachs )
        throws FWException
    {
        sendEmail( subject, content, senderAddress, null, toAddresses, null, attachs );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param senderName 发件人姓名
     * @param toAddresses 收件人．list，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param attachs 自定义附件列表
     */
    public static void sendEmail( String subject, String content, String senderAddress,
            String senderName, String toAddresses, List attachs )
        throws FWException
    {
        sendEmail( subject, content, senderAddress, senderName, toAddresses, null, attachs );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param toAddresses 收件人，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param attach 附件
     */
    public static void sendEmail( String subject, String content,
            String senderAddress, String toAddresses, File attach )
        throws FWException
    {
        sendEmail( subject, content, senderAddress, null, toAddresses, attach );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param senderName 发件人姓名
     * @param toAddresses 收件人，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param attach 附件
     */
    public static void sendEmail( String subject, String content,
            String senderAddress, String senderName, String toAddresses, File attach )
        throws FWException
    {
        // The single file becomes a one-element list, so attachments are handled only by the list
        // overloads.
        List attachs = new ArrayList ();
        attachs.add( attach );

        sendEmail( subject, content, senderAddress, senderName, toAddresses, null, attachs );
    }

    /**
     * 发邮件
     * @param subject 邮件主题
     * @param content 邮件内容，文本
     * @param senderAddress 发件人邮箱
     * @param senderName 发件人姓名
     * @param toAddresses 收件人，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param ccAddresses 抄送人，“name1@domian.com,name2@domain.com”
     * @param attachs 邮件附件列表
     */
    public static void sendEmail( String subject, String content,
            String senderAddress, String senderName, String toAddresses,
            String ccAddresses, List attachs )
        throws FWException
    {
        // The task is queued on the shared pool, sized by system.email.thread.pool.size (default
        // 10), and this method returns before the mail is sent. Send failures are logged inside
        // the task and never reach the caller. FWException here only reflects errors while
        // building or queuing the task.
        try
        {
            // 启动线程发邮件
            EmailSendTask objTask = new EmailSendTask( subject, content, senderAddress, senderName,
                    toAddresses, ccAddresses, attachs );
            m_objExecutor.execute( objTask );
         }
        catch ( Exception e )
        {
            logger.error( "发送邮件异常", e );
            throw new FWException( e );
        }
    }

    /**
     * 发邮件
     * @param strSubject 邮件主题
     * @param strContentTxt 邮件内容，文本
     * @param strContentHtml 邮件内容，Html
     * @param strSenderAddress 发件人邮箱
     * @param strSenderName 发件人姓名
     * @param strToAddresses 收件人．list，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *            或“name1@domain.com,name2@domain.com”
     * @param strCcAddresseses 抄送人．list，“name1@domian.com,name2@domain.com”
     * @param strBccAddresses 密送人．list，“name1@domian.com,name2@domain.com”
     * @param attachs 自定义附件列表
     */
    public static void sendEmail( String strSubject, String strContentTxt, String strContentHtml,
            String strSenderAddress, String strSenderName, String strToAddresses,
            String strCcAddresseses, String strBccAddresses, List attachs )
        throws FWException
    {
        // Same queuing as above; this overload also carries HTML content and BCC recipients.
        try
        {
            // 启动线程发邮件
            EmailSendTask objTask = new EmailSendTask( strSubject, strContentTxt, strContentHtml,
                    strSenderAddress, strSenderName, strToAddresses, strCcAddresseses, strBccAddresses, attachs );
            m_objExecutor.execute( objTask );
        }
        catch ( Exception e )
        {
            logger.error( "发送邮件异常", e );
            throw new FWException( e );
        }
    }

    /**
     * 等待所有邮件发送完毕
     */
    public static void waitEmailSendTask()
    {
        try
        {
            // The first pause gives tasks that were just queued time to be picked up before the
            // active count is polled.
            Thread.sleep( 1000 );
            // Polls once a second with no timeout. An interrupt is swallowed and ends the wait
            // early.
            while ( m_objExecutor.getActiveCount() > 0 )
            {
                Thread.sleep( 1000 );
            }
        }
        catch( Exception eIgnore )
        {
        }
    }

    /**
     * 程序入口，参数有 邮件标题，邮件内容，收件人
     */
    public static void main( String[] args )
    {
        try
        {
            // Configuration must be loaded before sending, because both the sender and the SMTP
            // settings are read from it.
            Platform.setConfigFile( "Config.properties" );
            Platform.setLogConfigFile( "LogConfig.xml" );
            Platform.load();

            if ( args.length >= 3 )
            {
                System.out.println( "\r\n向" + args[2] + "发送邮件：" + args[0] );
                EmailManager.sendEmail( args[0], args[1], args[2] );
                // Without this wait, the exit below could end the JVM while the mail task is still
                // queued or running.
                waitEmailSendTask();
            }
            else
            {
                System.out.println( "\r\n使用方法：java " + EmailManager.class.getName()
                        + " 邮件标题 邮件内容 收件人" );
            }
        }
        catch ( Exception e )
        {
            logger.error( "发邮件异常。", e );
        }
        
        // Exits with status 1 on every path, including success.
        System.exit( 1 );
    }
}
