/*
 * Starts an embedded webapp server once for the class, clears AUDIT_LOGS and sets up the info
 * page's request event. It then requests pages and logs a user in and out over HTTP, counting by
 * PAGE_VISITED the audit rows each step leaves.
 */
package com.lornelor.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With system.audit.log.on, requests through the webapp and a logon/logout leave rows in AUDIT_LOGS; a page
 * whose request event has audit off leaves none. Pages are logged as requested ("/hello.shtm").
 */
public class AuditLogHttpTest {
    static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.start("src/test/resources/coreapp/webconfig.xml");
        // Clearing first makes the counts below exact, whatever earlier runs left in the database.
        CoreappRows.execute("DELETE FROM AUDIT_LOGS");
        // MERGE keyed on EVENT_ID inserts or overwrites event 90 for /info.shtm, so repeated runs
        // add no duplicates.
        CoreappRows.execute("MERGE INTO REQUEST_EVENTS KEY (EVENT_ID) VALUES (?, ?, ?, ?, ?)", 90, "info", "/info.shtm", 0, 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String rows(String page) throws Exception {
        return CoreappRows.query("SELECT COUNT(*) FROM AUDIT_LOGS WHERE PAGE_VISITED = ?", page);
    }

    @Test
    public void requestsAndLogonLogoutLeaveAuditRows() throws Exception {
        assertEquals(200, server.open("/hello.shtm").getResponseCode());
        assertEquals(200, server.open("/info.shtm").getResponseCode());
        assertEquals("1", rows("/hello.shtm"));
        // The server is reached over loopback, so the logged client address is 127.0.0.1.
        assertEquals("127.0.0.1", CoreappRows.query("SELECT IP_ADDRESS FROM AUDIT_LOGS WHERE PAGE_VISITED = ?", "/hello.shtm"));
        assertNotNull(CoreappRows.query("SELECT LOG_DATE FROM AUDIT_LOGS WHERE PAGE_VISITED = ?", "/hello.shtm"));
        assertEquals("0", rows("/info.shtm"));

        CoreappRows.user("w14", "pw");
        String body = server.get("/modelLogin.shtm?name=w14&pwd=pw");
        assertTrue(body, body.contains("Hello w14 "));
        // The login page reads "Hello w14 " followed by the session id and then "</p>". The id is
        // cut out between that 10-character prefix and the first "</p>".
        String sid = body.substring(body.indexOf("Hello w14 ") + 10, body.indexOf("</p>"));
        // a forced logout ends the login, so unbinding the session user writes the logout row
        assertTrue(server.get("/modelKick.shtm?sid=" + sid).contains("Hello true"));
        // Logon and logout are recorded under fixed page names, not the URLs requested.
        assertEquals("1", rows("/ecAdminAuthenticate"));
        assertEquals("1", rows("/ecAdminLogout"));
    }
}
