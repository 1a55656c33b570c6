/*
 * Starts the embedded broker from applicationContext-jms.xml on a free loopback port and opens a
 * consumer on the cli.test queue. It then runs JmsSent in a child JVM against the same broker URL
 * and checks that its text arrives. The consumer exists before the sender starts, so the message
 * is waiting on a live queue. Teardown closes the connection, then the broker context, then clears
 * the property.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * JmsSent started as a user starts it, in its own JVM, against the embedded broker of
 * applicationContext-jms.xml; a consumer on the destination receives the message.
 */
public class JmsSentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendsTheMessageToTheDestination() throws Exception {
        String brokerUrl;
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerUrl = "tcp://127.0.0.1:" + socket.getLocalPort();
        }
        // Set before the Spring context is created so the broker can pick up this URL; cleared in
        // the outer finally because system properties are JVM-wide.
        System.setProperty("jms.broker.url", brokerUrl);
        ClassPathXmlApplicationContext broker = new ClassPathXmlApplicationContext("applicationContext-jms.xml");
        try {
            // Fetching the bean makes sure the broker exists before any client connects.
            broker.getBean("jmsBroker");
            Connection conn = new ActiveMQConnectionFactory(brokerUrl).createConnection();
            try {
                conn.start();
                Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageConsumer consumer = session.createConsumer(session.createQueue("cli.test"));

                Process sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "-Djms.broker.url=" + brokerUrl, "-cp", System.getProperty("java.class.path"),
                        JmsSent.class.getName(), "-c", new File("src/test/resources/cli/config.properties").getAbsolutePath(),
                        "-s", "applicationContext-jms.xml", "-dest", "cli.test", "-msg", "hello queue")
                        .redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
                // The sender must exit with 0 within 60 seconds; its output goes to a temp file.
                assertTrue(sender.waitFor(60, TimeUnit.SECONDS));
                assertEquals(0, sender.exitValue());

                // Waits up to 10 seconds; null means nothing arrived and fails the next assertion.
                TextMessage message = (TextMessage) consumer.receive(10000);
                assertNotNull(message);
                assertEquals("hello queue", message.getText());
            } finally {
                conn.close();
            }
        } finally {
            broker.close();
            System.clearProperty("jms.broker.url");
        }
    }
}
