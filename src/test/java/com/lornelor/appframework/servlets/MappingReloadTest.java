package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * W10: an edited mapping file is served on the next request, without a restart.
 */
public class MappingReloadTest {
    private static final String ENTRY = "<mapping><Actions><Action><PathName>/moving</PathName>"
            + "<OnGet><ClassName>NullCommand</ClassName><MethodName>farward</MethodName></OnGet>"
            + "<Return><DoAction>%s</DoAction></Return></Action></Actions></mapping>";

    @Test
    public void editedMappingIsReloaded() throws Exception {
        File dir = Files.createTempDirectory("reload").toFile();
        File mapping = new File(dir, "mapping.xml");
        Files.write(mapping.toPath(), String.format(ENTRY, "/hello.jsp").getBytes(StandardCharsets.UTF_8));
        File config = new File(dir, "config.xml");
        Files.write(config.toPath(), ("<config><logProperty>/WEB-INF/log4j.properties</logProperty>"
                + "<configProperty>src/test/resources/web/app.properties</configProperty>"
                + "<ActionConfig>" + mapping.toURI() + "</ActionConfig></config>").getBytes(StandardCharsets.UTF_8));
        WebappServer server = WebappServer.start(config.getPath());
        try {
            assertTrue(server.get("/moving.shtm").contains("Hello"));
            Files.write(mapping.toPath(), String.format(ENTRY, "/error.jsp").getBytes(StandardCharsets.UTF_8));
            mapping.setLastModified(System.currentTimeMillis() + 5000);
            assertTrue(server.get("/moving.shtm").contains("Error:"));
        } finally {
            server.stop();
        }
    }
}
