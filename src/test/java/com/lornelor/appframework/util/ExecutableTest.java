/*
 * Runs ExecutableNullServer in child JVMs built by start. Each child gets the temp folder as
 * java.io.tmpdir, a marker file path as a system property, fixed config and Spring files, and its
 * own output file. A run with -bean marker creates the marker file, and the tests use that file as
 * the sign that the program has started. Looping runs (-t 1) are stopped in two ways: by a second
 * run with -stop, which goes through a control file in the temp directory, or by invoking stop on
 * the program's MBean over JMX.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExecutableNullServer started as a user starts it, in its own JVM: once, in a loop, stopped by a
 * second "-stop" run (the control file) or through its MBean.
 */
public class ExecutableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reset before each test and passed to every child as marker.file.
     */
    private File marker;

    /**
     * Output file of the most recent start call; replaced each time start runs.
     */
    private File output;

    @Before
    public void setUp() {
        marker = new File(tmp.getRoot(), "marker.txt");
    }

    @Test
    public void runsOnceAfterCreatingTheNamedBeanLoggingThroughTheLogConfig() throws Exception {
        Process server = start(null, "-l", new File("src/test/resources/cli/log4j.properties").getAbsolutePath(),
                "-bean", "marker");
        // A run without -t must exit on its own with status 0.
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
        assertTrue(marker.exists());
        String out = new String(Files.readAllBytes(output.toPath()), "UTF-8");
        // The log4j file given with -l sets the line format, which shows up in the captured
        // output.
        assertTrue(out, out.contains("LOG4J INFO  Executable - Spring配置文件"));
    }

    @Test
    public void loopStopsWhenTheSameProgramIsStartedWithStop() throws Exception {
        Process server = start(null, "-bean", "marker", "-t", "1");
        try {
            // The loop must have run at least once before it is stopped.
            waitFor(marker);
            Process stopper = start(null, "-stop");
            assertTrue(stopper.waitFor(60, TimeUnit.SECONDS));
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
            // Once the server has exited, its control file must be gone from the temp directory.
            assertFalse(new File(tmp.getRoot(), "ExecutableNullServer.tmp").exists());
        } finally {
            // Kills the child if an assertion failed before it stopped; it has no effect on a
            // process that has already exited.
            server.destroyForcibly();
        }
    }

    @Test
    public void loopRunsRepeatedlyAndStopsThroughItsMBean() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = start(port, "-bean", "marker", "-t", "1");
        try {
            waitFor(marker);
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
            JMXConnector connector = null;
            // Retries the JMX connection up to 52 times, 200 ms apart (about ten seconds), because
            // the agent in the child may still be starting; the last failure is rethrown.
            for (int i = 0; connector == null; i++) {
                try {
                    connector = JMXConnectorFactory.connect(url);
                } catch (Exception e) {
                    if (i > 50) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            MBeanServerConnection conn = connector.getMBeanServerConnection();
            ObjectName name = new ObjectName("com.lornelor:type=Executable,name=ExecutableNullServer");
            long deadline = System.currentTimeMillis() + 30000;
            // Polls the Times attribute until the loop has run twice or 30 seconds pass; the
            // assertion after the loop fails if the deadline came first.
            while (((Number) conn.getAttribute(name, "Times")).longValue() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(((Number) conn.getAttribute(name, "Times")).longValue() >= 2);
            conn.invoke(name, "stop", null, null);
            // Closing can fail because stop may already have ended the remote JVM.
            try {
                connector.close();
            } catch (Exception e) {
                // the server may already be gone
            }
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            server.destroyForcibly();
        }
    }

    private Process start(Integer jmxPort, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.io.tmpdir=" + tmp.getRoot(), "-Dmarker.file=" + marker));
        if (jmxPort != null) {
            // Registry and RMI share one port on loopback, with no authentication or SSL, so the
            // test can connect with just the service URL.
            cmd.addAll(Arrays.asList("-Dcom.sun.management.jmxremote.port=" + jmxPort,
                    "-Dcom.sun.management.jmxremote.rmi.port=" + jmxPort,
                    "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                    "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false"));
        }
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ExecutableNullServer.class.getName(),
                "-c", new File("src/test/resources/cli/config.properties").getAbsolutePath(),
                "-s", new File("src/test/resources/cli/marker.xml").getAbsolutePath()));
        cmd.addAll(Arrays.asList(args));
        // A new output file is made on every call, so output always belongs to the last process
        // started.
        output = tmp.newFile();
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
    }

    /**
     * Polls up to 300 times, 200 ms apart (about 60 seconds), then asserts that the file exists.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 300 && !file.exists(); i++) {
            Thread.sleep(200);
        }
        assertTrue(file + " not created", file.exists());
    }
}
