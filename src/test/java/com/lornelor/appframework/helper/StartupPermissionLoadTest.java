/*
 * Checks that starting the web application loads the Permission registry from APPLICATIONS: a row
 * is written straight into the in-memory database over JDBC, then WebappServer.start reads it.
 */
package com.lornelor.appframework.helper;

import static org.junit.Assert.assertEquals;

import com.lornelor.appframework.WebappServer;
import com.lornelor.appframework.permission.Permission;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

public class StartupPermissionLoadTest {

    /** The database of the webapp's WEB-INF/config.xml */
    private static final String URL = "jdbc:h2:mem:appframework;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
            + "'classpath:sql/core.sql'\\;RUNSCRIPT FROM 'classpath:sql/model.sql'\\;RUNSCRIPT FROM 'classpath:sql/coreapp.sql'";

    @Test
    public void webappStartLoadsPermissionsFromApplications() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the inserted row is still there when the server opens the same database.
        Connection conn = DriverManager.getConnection(URL, "app", "app");
        try {
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO APPLICATIONS (APP_ID, PARENT_ID, ROOT_REF, "
                    + "CURRENT_LEVEL, IS_LAST_LEVEL, APP_NAME, APP_KEY) VALUES (?, ?, ?, ?, ?, ?, ?)");
            Object[] values = { 9001, 0, 9001, 1, 1, "Start", "APP_AT_START" };
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } finally {
            conn.close();
        }
        WebappServer server = WebappServer.start("src/main/webapp/WEB-INF/config.xml");
        try {
            // The key maps to the inserted APP_ID as a string; the server is stopped in finally so
            // a failed assertion does not leave it running.
            assertEquals("9001", Permission.get("APP_AT_START"));
        } finally {
            server.stop();
        }
    }
}
