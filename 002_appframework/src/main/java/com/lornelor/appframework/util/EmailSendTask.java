/*
 * Carries the data for one email and sends it over SMTP when a thread pool runs it as a task. The
 * constructors only store their arguments, and all the work happens in run. On each run, run reads
 * the switch, host and login from Configuration. It builds a MIME message whose first part is the
 * body and whose other parts are the files listed as attachments. It then connects, sends to every
 * recipient and logs any failure instead of throwing, so the code that submitted the task never
 * sees an error. main builds its own pool and submits one sample message.
 */
package com.lornelor.appframework.util;

import EDU.oswego.cs.dl.util.concurrent.FJTask;
import EDU.oswego.cs.dl.util.concurrent.FJTaskRunnerGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过EmailSendTask发邮件
 * 
 */
public class EmailSendTask extends FJTask
{
    /**
     *  系统记录
     */
    private static final Logger logger = LoggerFactory.getLogger( EmailSendTask.class );
    
    /**
     * 邮件主题
     */
    private String m_strSubject = "";

    /**
     * 邮件内容，文本
     */
    private String m_strContentTxt = "";

    /**
     * 邮件内容，Html
     */
    private String m_strContentHtml = "";

    /**
     * 发件人邮箱
     */
    private String m_strSenderAddress = "";

    /**
     * 发件人姓名
     */
    private String m_strSenderName = "";

    /**
     * 收件人，lsit，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     * 或“name1@domain.com,name2@domain.com”
     */
    private String m_strToAddresses = "";

    /**
     * 抄送人，“name1@domian.com,name2@domain.com”
     */
    private String m_strCcAddresses = "";

    /**
     * 密送人，“name1@domian.com,name2@domain.com”
     */
    private String m_strBccAddresses = "";

    /**
     * 邮件附件列表
     */
    private List m_lstAttachs = null;

    /**
     * 构造方法
     * @param strSubject 邮件主题
     * @param strContentTxt 邮件内容，文本
     * @param strSenderAddress 发件人邮箱
     * @param strSenderName 发件人姓名
     * @param strToAddresses 收件人，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *            或“name1@domain.com,name2@domain.com”
     * @param strCcAddresses 抄送人，“name1@domian.com,name2@domain.com”
     * @param lstAttachs 邮件附件列表
     */
    public EmailSendTask( String strSubject, String strContentTxt, String strSenderAddress,
            String strSenderName, String strToAddresses, String strCcAddresses, List lstAttachs )
    {
        // The HTML body and Bcc fields keep their empty-string defaults here, so run sends a
        // text-only message with no blind copies.
        m_strSubject = strSubject;
        m_strContentTxt = strContentTxt;
        m_strSenderAddress = strSenderAddress;
        m_strSenderName = strSenderName;
        m_strToAddresses = strToAddresses;
        m_strCcAddresses = strCcAddresses;
        m_lstAttachs = lstAttachs;
    }

    /**
     * 构造方法
     * @param strSubject 邮件主题
     * @param strContentTxt 邮件内容，文本
     * @param strContentHtml 邮件内容，Html
     * @param strSenderAddress 发件人邮箱
     * @param strSenderName 发件人姓名
     * @param strToAddresses 收件人，“姓名1&lt;name1@domian.com&gt;,姓名2&lt;name2@domain.com&gt;”
     *             或“name1@domain.com,name2@domain.com”
     * @param strCcAddresses 抄送人，“name1@domian.com,name2@domain.com”
     * @param strBccAddress 密送人，“name1@domian.com,name2@domain.com”
     * @param lstAttachs 邮件附件列表
     */
    public EmailSendTask( String strSubject, String strContentTxt, String strContentHtml,
            String strSenderAddress, String strSenderName, String strToAddresses, String strCcAddresses,
            String strBccAddress, List lstAttachs )
    {
        m_strSubject = strSubject;
        m_strContentTxt = strContentTxt;
        m_strContentHtml = strContentHtml;
        m_strSenderAddress = strSenderAddress;
        m_strSenderName = strSenderName;
        m_strToAddresses = strToAddresses;
        m_strCcAddresses = strCcAddresses;
        m_strBccAddresses = strBccAddress;
        m_lstAttachs = lstAttachs;
    }

    /**
     * 实现FJTask的run方法，发送邮件
     */
    @Override
    public void run()
    {
        // Only a value equal to "true", ignoring case, lets the task go on. A missing key or any
        // other value makes run return without sending or logging anything.
        String strIsEmailEnabled = Configuration.get( "system.email.enabled" );
        if ( strIsEmailEnabled == null || ( !strIsEmailEnabled.equalsIgnoreCase( "true" ) ) )
        {
            return;    
        }
        // These three values are read before the try block so that the authentication handler can
        // name the host and user in its log line.
        String strSmtpHost = Configuration.get( "system.email.smtp.host" );
        String strUserName = Configuration.get( "system.email.smtp.username" );
        String strPassword = Configuration.get( "system.email.smtp.password" );

        // With no To list, nothing is built or sent and nothing is logged. The Cc and Bcc lists
        // alone are not enough to send a message.
        if ( m_strToAddresses == null || m_strToAddresses.length() == 0 )
        {
            return;    
        }
        
        try
        {
            // check the sender
            if ( m_strSenderAddress == null || m_strSenderAddress.length() == 0 )
            {
                // A blank sender falls back to the administrator address from configuration, read
                // here with no default value.
                m_strSenderAddress = Configuration.get( "system.email.administrator" );
            }

            // init the java mail env
            Properties objProps = new Properties();
            objProps.put( "mail.smtp.host", strSmtpHost );
            // Turning on SMTP auth makes JavaMail log in with the user name and password passed to
            // connect further down.
            objProps.put( "mail.smtp.auth", "true" );    // 设置密码验证

            // getDefaultInstance returns the JVM-wide shared Session. The properties given here
            // only take effect when that Session is first created.
            javax.mail.Session objMailSession = Session.getDefaultInstance( objProps, null );
            objMailSession.setDebug( false );
            javax.mail.internet.MimeMessage objMsg = new javax.mail.internet.MimeMessage( objMailSession );

            // set the subject
            objMsg.setSubject( m_strSubject );

            // set the content
            BodyPart objMainBodyPart = new javax.mail.internet.MimeBodyPart();
            // The body part is chosen by the HTML field: when it is null or empty, the part gets
            // the plain text. Otherwise each setContent call replaces the one before, so the part
            // keeps the HTML string with the GB2312 charset.
            if ( m_strContentHtml == null || m_strContentHtml.length() == 0 )
            {
                // 只有文本
                objMainBodyPart.setText( m_strContentTxt );
            }
            else
            {
                // 既有文本，又有Html
                objMainBodyPart.setText( m_strContentTxt );
                objMainBodyPart.setContent( m_strContentTxt, "text/plain;charset=GB2312" );
                objMainBodyPart.setContent( m_strContentHtml, "text/html;charset=GB2312" );
            }

            // 将邮件内容添加到联合数据块
            Multipart objMultipart = new MimeMultipart();
            // The body is added before any attachment, so it is always the first part of the
            // multipart.
            objMultipart.addBodyPart( objMainBodyPart );

            // add the attachs
            if ( m_lstAttachs != null )
            {
                // Every element must be a File. Any other type fails the cast, and the generic
                // handler below logs it without sending the message.
                for ( int i = 0; i < m_lstAttachs.size();i++ )
                {
                    File objFileAttach = (File)m_lstAttachs.get( i );
                    BodyPart objBodyPart = new MimeBodyPart();

                    // FileDataSource reads the file only when the message is written out, so a
                    // missing file fails at send time, not here.
                    FileDataSource objFileDataSource = new FileDataSource( objFileAttach );
                    objBodyPart.setDataHandler( new DataHandler( objFileDataSource ) );
                    // 附件名称由GB2312转为ISO-8859-1，避免附件名称乱码
                    objBodyPart.setFileName( Utility.convertCharset( objFileDataSource.getName(), "GB2312", "ISO-8859-1" ) );                
                    objMultipart.addBodyPart( objBodyPart );
                }
            }

            // Add the multipared into the email
            objMsg.setContent( objMultipart );

            // set the sent date
            objMsg.setSentDate( new Date() );

            // set the sender
            InternetAddress objSender =
                new InternetAddress( m_strSenderAddress );
            // The display name is added only when it is non-empty; otherwise the address is used as
            // given. A given name goes with the parsed address, as the sender may be "Name <address>".
            if ( m_strSenderName != null && m_strSenderName.length() > 0 )
            {
                // The constructor that takes a display name can throw
                // UnsupportedEncodingException, which reaches the generic catch and stops the
                // send.
                objSender = new InternetAddress( objSender.getAddress(), m_strSenderName );
            }
            // setFrom writes only the From header. The SMTP envelope sender is chosen by JavaMail
            // from its own settings.
            objMsg.setFrom( objSender );

            // set the to address
            InternetAddress[] arrayToAddress = InternetAddress.parse( m_strToAddresses, false );
            objMsg.setRecipients( Message.RecipientType.TO, arrayToAddress );

            // set the cc address
            if ( m_strCcAddresses != null && m_strCcAddresses.length() != 0 )
            {
                // Cc and Bcc are set only when their strings are non-empty, so the message carries
                // no empty recipient headers.
                InternetAddress[] arrayCcAddress = InternetAddress.parse( m_strCcAddresses, false );
                objMsg.setRecipients( Message.RecipientType.CC, arrayCcAddress );
            }
            // set the bcc address
            if ( m_strBccAddresses != null && m_strBccAddresses.length() != 0 )
            {
                InternetAddress[] arrayBccAddress = InternetAddress.parse( m_strBccAddresses, false );
                objMsg.setRecipients( Message.RecipientType.BCC, arrayBccAddress );
            }

            // Transport.sendMessage does not update headers itself, unlike Transport.send.
            // saveChanges must run first so that the MIME and Message-ID headers match the content
            // set above.
            objMsg.saveChanges();

            // set the authrization
            Transport objTransport = objMailSession.getTransport( "smtp" );
            // The host is passed here as well as in the properties. A bad login throws
            // AuthenticationFailedException, which is caught by the first handler.
            objTransport.connect( strSmtpHost, strUserName, strPassword );

            // 连接msg中的所有邮件地址并发送邮件
            objTransport.sendMessage( objMsg, objMsg.getAllRecipients() );

            // close is reached only after a successful send. Any exception before it jumps
            // straight to the handlers.
            objTransport.close();            
        }
        catch ( AuthenticationFailedException eAuth )
        {
            // Login failures are logged with host and user but not the password. The exception
            // object is not attached to the log.
            logger.error( "邮件服务器:" + strSmtpHost + "用户:" + strUserName
                    + "验证失败，请检查config.properties中的system.email.smtp.username和system.email.smtp.password设置，以及邮件服务器上的转发权限设置。" );
        }
        catch ( Exception e )
        {
            // Every other failure, such as a parse error, an I/O error or a bad cast, is only
            // logged, because run never rethrows.
            logger.error( "邮件发送线程异常。" , e );
        }
    }

    /**
     * MAIN，测试用
     */
    public static void main( String[] args )
    {
        // load the config file
        Platform.setConfigFile( "config.properties" );
        // The file names differ in case and name from those used by EmailManager.main.
        Platform.setLogConfigFile( "config.xml" );

        try
        {
            // load must run before Configuration.get below, because the pool size is read from the
            // loaded configuration.
            Platform.load();

            // make FJTaskRunnerGroup
            FJTaskRunnerGroup m_objExecutor = new FJTaskRunnerGroup( Integer
                    .parseInt( Configuration.get( "system.email.thread.pool.size", "10" ) ) );

            // start the thread to send the mail
            EmailSendTask objTask = new EmailSendTask( "测试主题", "测试内容",
                    "带html的<b>测试内容</b>", "test@company.example", "测试邮箱",
                    "test1@company.example", "test2@company.example", "test3@company.example",
                    new ArrayList() );

            // execute the thread
            m_objExecutor.execute( objTask );

            // stats prints the pool's per-thread counters to standard output at this moment. The
            // task may still be running when they are printed.
            m_objExecutor.stats();
        }
        catch ( Exception e )
        {
            logger.error( "异常。" , e );
        }
    }


}
