/*
 * Checks that a mapping file edited while the server runs takes effect. With per-request
 * validation it does so on the next request; with validation off, only after the servlet MBean's
 * reloadMapping operation runs. The mapping and config are written to a temporary folder. The edit
 * changes the one entry's forward from the hello page to the error page, which the tests tell
 * apart by body text.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * An edited mapping file is served on the next request, without a restart, or when the MBean's reloadMapping
 * runs.
 */
public class MappingReloadTest {
    /**
     * One page-only entry for /moving; %s is the page its return forwards to.
     */
    private static final String ENTRY = "<mapping><Actions><Action><PathName>/moving</PathName>"
            + "<OnGet><ClassName>NullCommand</ClassName><MethodName>farward</MethodName></OnGet>"
            + "<Return><DoAction>%s</DoAction></Return></Action></Actions></mapping>";

    @Test
    public void editedMappingIsReloaded() throws Exception {
        File mapping = mapping();
        WebappServer server = WebappServer.start(config(mapping, "").getPath());
        try {
            assertTrue(server.get("/moving.shtm").contains("Hello"));
            edit(mapping);
            // The very next request already sees the edited forward to /error.jsp.
            assertTrue(server.get("/moving.shtm").contains("Error:"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void mbeanReloadsMapping() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName pattern = new ObjectName("com.lornelor:name=CentralServlet-cs,*");
        for (ObjectName stale : mbeans.queryNames(pattern, null)) {
            mbeans.unregisterMBean(stale);      // left by servlets of servers stopped before
        }
        File mapping = mapping();
        // With validateMappingTable false, requests do not pick up the edited file on their own.
        WebappServer server = WebappServer.start(config(mapping, "<validateMappingTable>false</validateMappingTable>").getPath());
        try {
            assertTrue(server.get("/moving.shtm").contains("Hello"));
            edit(mapping);
            // The edit is not yet served.
            assertTrue(server.get("/moving.shtm").contains("Hello"));
            ObjectName name = mbeans.queryNames(pattern, null).iterator().next();
            // The operation reports success as Boolean.TRUE; the next request then forwards to the
            // error page.
            assertEquals(Boolean.TRUE, mbeans.invoke(name, "reloadMapping", null, null));
            assertTrue(server.get("/moving.shtm").contains("Error:"));
        } finally {
            server.stop();
        }
    }

    private static File mapping() throws Exception {
        File mapping = new File(Files.createTempDirectory("reload").toFile(), "mapping.xml");
        Files.write(mapping.toPath(), String.format(ENTRY, "/hello.jsp").getBytes(StandardCharsets.UTF_8));
        return mapping;
    }

    private static File config(File mapping, String extra) throws Exception {
        File config = new File(mapping.getParentFile(), "config.xml");
        Files.write(config.toPath(), ("<config><logProperty>/WEB-INF/log4j.properties</logProperty>"
                + "<configProperty>src/test/resources/web/app.properties</configProperty>" + extra
                + "<ActionConfig>" + mapping.toURI() + "</ActionConfig></config>").getBytes(StandardCharsets.UTF_8));
        return config;
    }

    private static void edit(File mapping) throws Exception {
        Files.write(mapping.toPath(), String.format(ENTRY, "/error.jsp").getBytes(StandardCharsets.UTF_8));
        // The timestamp is set 5 s ahead so the file counts as changed, even if it was written
        // within the same time tick as before.
        mapping.setLastModified(System.currentTimeMillis() + 5000);
    }
}
