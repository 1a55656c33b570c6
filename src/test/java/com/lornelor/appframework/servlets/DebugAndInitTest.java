package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Before;
import org.junit.Test;

/**
 * W11: with debug on, requests are written to CSV files. W12: an init job runs after init-wait and again every interval.
 * W1: the same, an inline log4j configuration and the MBeans, from an XML config-file.
 */
public class DebugAndInitTest {

    @Before
    public void resetInitRuns() {
        SampleInit.RUNS.set(0);
    }

    @Test
    public void debugWritesRequestsToCsv() throws Exception {
        File dir = Files.createTempDirectory("debug").toFile();
        WebappServer server = WebappServer.start(WebappServer.TEST_CONFIG,
                "debug", "true", "debug-interval", "1", "debug-path", dir.getPath());
        try {
            server.get("/hello.shtm");
            Thread.sleep(2500);
        } finally {
            server.stop();
        }
        File[] csv = dir.listFiles();
        assertEquals(1, csv.length);
        assertTrue(csv[0].getName(), csv[0].getName().startsWith("cmd-") && csv[0].getName().endsWith(".csv"));
        assertTrue(new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8).contains("/hello.shtm"));
    }

    @Test
    public void initJobRunsAtStartAndAgain() throws Exception {
        WebappServer server = WebappServer.start(WebappServer.TEST_CONFIG, "init-wait", "0",
                "init-class", SampleInit.class.getName(), "init-method", "count", "init-interval", "1");
        try {
            Thread.sleep(500);
            assertEquals(1, SampleInit.RUNS.get());
            Thread.sleep(1200);
            assertEquals(2, SampleInit.RUNS.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void xmlConfigSetsLogInitDebugAndMBeans() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : mbeans.queryNames(new ObjectName("com.lornelor:*"), null)) {
            mbeans.unregisterMBean(name);
        }
        File dir = Files.createTempDirectory("xmlmode").toFile();
        File config = new File(dir, "config.xml");
        Files.write(config.toPath(), ("<config xmlns:log4j=\"http://jakarta.apache.org/log4j/\"><log4j:configuration>"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + dir + "/app.log\"/>"
                + "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender>"
                + "<root><priority value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>"
                + "<configProperty>src/test/resources/web/app.properties</configProperty><ActionConfig>/WEB-INF/mapping.xml</ActionConfig>"
                + "<init><class>" + SampleInit.class.getName() + "</class><method>count</method></init>"
                + "<debug enable=\"true\"><interval>1</interval><path>" + new File(dir, "debug") + "</path></debug></config>")
                .getBytes(StandardCharsets.UTF_8));
        new File(dir, "debug").mkdir();
        WebappServer server = WebappServer.start(config.getPath(), "init-wait", "0");
        try {
            assertTrue(server.get("/hello.shtm").contains("Hello"));
            Thread.sleep(2500);
            assertEquals(1, SampleInit.RUNS.get());
            assertEquals(1, new File(dir, "debug").list().length);
            assertTrue(new String(Files.readAllBytes(new File(dir, "app.log").toPath()), StandardCharsets.UTF_8).contains("/hello.shtm"));
            for (String name : new String[] { "name=Platform", "name=CentralServlet-cs", "cp=ConnectionPool" }) {
                assertFalse(name, mbeans.queryNames(new ObjectName("com.lornelor:" + name + ",*"), null).isEmpty());
            }
        } finally {
            server.stop();
            PropertyConfigurator.configure("src/main/webapp/WEB-INF/log4j.properties");
        }
    }
}
