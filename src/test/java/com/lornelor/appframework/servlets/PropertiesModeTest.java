/*
 * Starts the web server from a .properties config with a text mapping file, checks three mapped
 * pages by their content, and always stops the server afterwards.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import org.junit.Test;

/**
 * Properties mode, a .properties config-file with a text mapping-file.
 */
public class PropertiesModeTest {

    @Test
    public void startsFromPropertiesAndTextMapping() throws Exception {
        WebappServer server = WebappServer.start("src/test/resources/web/app.properties",
                "mapping-file", "src/test/resources/web/mapping.txt", "logConfig-file", "src/main/webapp/WEB-INF/log4j.properties");
        try {
            // The name query parameter comes back in the greeting text.
            assertTrue(server.get("/textgreet.shtm?name=tom").contains("Hello got tom"));
            assertTrue(server.get("/text.shtm").contains("Hello"));
            assertTrue(server.get("/textinfo.shtm").contains("<dt>CS_cu</dt>"));
        } finally {
            server.stop();
        }
    }
}
