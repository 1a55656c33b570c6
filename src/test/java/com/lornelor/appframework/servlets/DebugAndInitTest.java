/*
 * Starts the webapp with an init job configured in two ways and counts its runs through the static
 * counter of SampleInit. The first test passes init settings as start arguments and waits for a
 * repeated run. The second writes a whole XML config to a temporary folder, with log4j, init,
 * debug collection and MBeans, then checks the log file, the debug CSV and the registered MBeans.
 * Both poll with a deadline because the job and the debug writer run on their own schedule.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Before;
import org.junit.Test;

/**
 * An init job runs after init-wait and again every interval. The webapp starts from an XML config-file with an
 * inline log4j configuration, an init job, the MBeans and debug collection writing requests to CSV files.
 */
public class DebugAndInitTest {

    /**
     * The counter is static and shared by every server started in this JVM, so each test starts
     * from zero.
     */
    @Before
    public void resetInitRuns() {
        SampleInit.RUNS.set(0);
    }

    /** Polls until the condition holds, for at most 15 s (loaded CI machines). */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails with the given message once the deadline has passed; otherwise it sleeps 50 ms
            // and checks again.
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void initJobRunsAtStartAndAgain() throws Exception {
        // Settings are given as name and value pairs: no wait before the first run, then a run
        // every interval.
        WebappServer server = WebappServer.start(WebappServer.TEST_CONFIG, "init-wait", "0",
                "init-class", SampleInit.class.getName(), "init-method", "count", "init-interval", "1");
        try {
            await("first run", () -> SampleInit.RUNS.get() >= 1);
            // A second count shows the job repeats on its interval.
            await("second run", () -> SampleInit.RUNS.get() >= 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void xmlConfigSetsLogInitDebugAndMBeans() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        // Removes every MBean left in the com.lornelor domain, so any found at the end must have
        // been registered by this server.
        for (ObjectName name : mbeans.queryNames(new ObjectName("com.lornelor:*"), null)) {
            mbeans.unregisterMBean(name);
        }
        File dir = Files.createTempDirectory("xmlmode").toFile();
        File debug = new File(dir, "debug");
        File config = new File(dir, "config.xml");
        Files.write(config.toPath(), ("<config xmlns:log4j=\"http://jakarta.apache.org/log4j/\"><log4j:configuration>"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + dir + "/app.log\"/>"
                + "<layout class=\"org.apache.log4j.SimpleLayout\"/></appender>"
                + "<root><priority value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>"
                + "<configProperty>src/test/resources/web/app.properties</configProperty><ActionConfig>/WEB-INF/mapping.xml</ActionConfig>"
                + "<init><class>" + SampleInit.class.getName() + "</class><method>count</method></init>"
                + "<debug enable=\"true\"><interval>1</interval><path>" + debug + "</path></debug></config>")
                .getBytes(StandardCharsets.UTF_8));
        // The debug folder is created before the server starts, giving the writer a place for its
        // CSV file.
        debug.mkdir();
        WebappServer server = WebappServer.start(config.getPath(), "init-wait", "0");
        try {
            assertTrue(server.get("/hello.shtm").contains("Hello"));
            // the debug writer flushes every second while the server runs
            await("request in a debug CSV", () -> {
                File[] csv = debug.listFiles();
                // Exactly one CSV is expected, and it must hold the requested path.
                return csv.length == 1 && read(csv[0]).contains("/hello.shtm");
            });
            String csv = debug.listFiles()[0].getName();
            assertTrue(csv, csv.startsWith("cmd-") && csv.endsWith(".csv"));
            await("init job run", () -> SampleInit.RUNS.get() >= 1);
            // The inline log4j appender writes to app.log in the temporary folder, and the request
            // must be logged there.
            assertTrue(read(new File(dir, "app.log")).contains("/hello.shtm"));
            for (String name : new String[] { "name=Platform", "name=CentralServlet-cs", "cp=ConnectionPool" }) {
                assertFalse(name, mbeans.queryNames(new ObjectName("com.lornelor:" + name + ",*"), null).isEmpty());
            }
        } finally {
            server.stop();
            // Puts log4j back on the project's properties, so later tests no longer log into the
            // temporary file.
            PropertyConfigurator.configure("src/main/webapp/WEB-INF/log4j.properties");
        }
        // Read after stop so any late run would be counted; the config gives the job no interval.
        assertEquals("an init job without interval runs once", 1, SampleInit.RUNS.get());
    }
}
