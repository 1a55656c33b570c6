/*
 * Sends mail through EmailManager and the system-error notice helper to a GreenMail SMTP server on
 * a loopback port, then checks what arrived. The port is picked once per class and written into
 * the JVM's default mail session. Each test reloads the mail config and runs a fresh server with
 * an admin account, and waits for the send task to finish before reading the inbox.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EmailManager sends through an SMTP server (GreenMail on a loopback port).
 */
public class EmailManagerTest {

    /**
     * Free port found once and shared by every server started in this class.
     */
    private static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail greenMail;

    @BeforeClass
    public static void pickPort() throws Exception {
        // Binding to port 0 lets the OS pick a free port; the socket is closed again so GreenMail
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // EmailSendTask takes the JVM-wide default mail session and has no port setting; the session
        // may already exist (made by an earlier class), so the port goes into its live properties.
        Properties props = Session.getDefaultInstance(new Properties(), null).getProperties();
        props.put("mail.smtp.port", String.valueOf(port));
        // Authentication is switched on because the server has a user with a password, set in
        // startServer.
        props.put("mail.smtp.auth", "true");
    }

    @Before
    public void startServer() throws Exception {
        Configuration.loadConfigFile("src/test/resources/cli/mail.properties");
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Account used for authenticated sending and as the administrator mailbox.
        greenMail.setUser("admin@example.com", "admin", "secret");
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    @Test
    public void sendsTextHtmlAndAttachmentMails() throws Exception {
        File attach = tmp.newFile("report.txt");
        Files.write(attach.toPath(), "report body".getBytes("UTF-8"));
        // Set before sending, so the plain-text mail is sent from the administrator address.
        Configuration.set("system.email.administrator", "Mail Admin <admin@example.com>");

        EmailManager.sendEmail("text subject", "plain body", "user@example.com");
        // With a sender name given, the From field carries the personal name "Admin" beside the
        // administrator address.
        EmailManager.sendEmail("html subject", "plain", "<b>html body</b>", "Admin", "user@example.com", null, null, null);
        EmailManager.sendEmail("attach subject", "see attachment", "sender@example.com", "user@example.com", attach);
        // Sending runs through a send task; waiting here makes sure all three mails have reached
        // the server before it is read.
        EmailManager.waitEmailSendTask();

        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(3, messages.length);
        // Mails are picked by subject because their order of arrival is not fixed.
        MimeMessage text = find(messages, "text subject");
        assertEquals("admin@example.com", ((InternetAddress) text.getFrom()[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(text).contains("plain body"));

        MimeMessage html = find(messages, "html subject");
        assertEquals("Admin", ((InternetAddress) html.getFrom()[0]).getPersonal());
        assertEquals("admin@example.com", ((InternetAddress) html.getFrom()[0]).getAddress());
        // The HTML mail arrives as a multipart whose first part is the text/html body.
        BodyPart htmlPart = ((MimeMultipart) html.getContent()).getBodyPart(0);
        assertTrue(htmlPart.getContentType().startsWith("text/html"));
        assertTrue(String.valueOf(htmlPart.getContent()).contains("<b>html body</b>"));

        MimeMessage withFile = find(messages, "attach subject");
        assertEquals("sender@example.com", ((InternetAddress) withFile.getFrom()[0]).getAddress());
        MimeMultipart parts = (MimeMultipart) withFile.getContent();
        assertEquals("see attachment", parts.getBodyPart(0).getContent());
        // The attachment keeps the file's own name and content.
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("report body", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    public void sendsNothingWhenMailIsDisabled() throws Exception {
        Configuration.set("system.email.enabled", "false");
        EmailManager.sendEmail("off", "not sent", "user@example.com");
        EmailManager.waitEmailSendTask();
        // With mail disabled, nothing reaches the server even after waiting for the send task.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void mailsSystemErrorNoticesToTheAdministrator() throws Exception {
        // notices are throttled per title for the whole JVM: a title nothing else has used
        String title = "U9 notice " + System.nanoTime();
        // The second notice with the same title is held back, so only the first one's body
        // arrives.
        Utility.sendSystemErrorMessage(title, "broker down", false);
        Utility.sendSystemErrorMessage(title, "broker still down", false);
        EmailManager.waitEmailSendTask();
        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(1, messages.length);
        // Notices go to the administrator address.
        assertEquals("admin@example.com", messages[0].getAllRecipients()[0].toString());
        assertTrue(messages[0].getSubject().contains(title));
        assertTrue(GreenMailUtil.getBody(messages[0]).contains("broker down"));
    }

    /**
     * Returns the first mail with exactly this subject, or fails the test if none matches.
     */
    private static MimeMessage find(MimeMessage[] messages, String subject) throws Exception {
        for (MimeMessage message : messages) {
            if (subject.equals(message.getSubject())) {
                return message;
            }
        }
        throw new AssertionError("no mail " + subject);
    }
}
