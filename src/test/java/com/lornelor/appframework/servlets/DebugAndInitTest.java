package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * W11: with debug on, requests are written to CSV files. W12: an init job runs after init-wait and again every interval.
 */
public class DebugAndInitTest {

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
}
