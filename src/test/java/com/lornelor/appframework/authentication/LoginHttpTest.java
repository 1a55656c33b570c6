/*
 * HTTP tests of login, permissions, blocked addresses, logout, forced logout and session expiry
 * against the webapp started with the model configuration. Users are made as rows, and roles and
 * permissions through the model under the provider P. Each Client stands for one browser and
 * carries its own session cookie. Configuration changes made by a test are undone in finally, so
 * the shared server keeps its defaults for the other tests.
 */
package com.lornelor.appframework.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lornelor.appframework.WebappServer;
import com.lornelor.appframework.base.Permission;
import com.lornelor.appframework.base.Role;
import com.lornelor.appframework.base.UserRole;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.coreapp.CoreappRows;
import com.lornelor.model.ModelFactory;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins through AuthenticationClass in the webapp, users as rows of M_USER, roles made with the model.
 */
public class LoginHttpTest {
    static final String P = "coreProvider";
    static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.start("src/test/resources/model/config.xml");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** One browser: keeps the session cookie. */
    class Client {
        String cookie;

        /**
         * Reading Set-Cookie sends the request, so the returned connection has already been
         * answered and no more request properties can be set on it.
         */
        HttpURLConnection open(String path) throws Exception {
            HttpURLConnection con = server.open(path);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            String set = con.getHeaderField("Set-Cookie");
            if (set != null) {
                // The newest cookie replaces the old one, keeping the browser on the session the
                // server last handed out.
                cookie = set.split(";")[0];
            }
            return con;
        }

        String get(String path) throws Exception {
            return WebappServer.body(open(path));
        }

        /** Logs in and returns the login SID. */
        String login(String name, String pwd) throws Exception {
            String body = get("/modelLogin.shtm?name=" + name + "&pwd=" + pwd);
            assertTrue(body, body.contains("Hello " + name + ' '));
            // Cuts the SID between "Hello name " and "</p>": 7 is the length of "Hello " plus the
            // space, so for w13a the SID starts 11 characters after the index of that text.
            return body.substring(body.indexOf("Hello " + name + ' ') + name.length() + 7, body.indexOf("</p>"));
        }
    }

    static void newUser(String loginName) throws Exception {
        CoreappRows.user(loginName, "pw");
    }

    @Test
    public void permissionEntryNeedsALoginAndARoleHoldingTheKey() throws Exception {
        newUser("w6plain");
        newUser("w6editor");
        Role role = new Role(P, false).add("W6 role");
        role.addPermission(new Permission(P, false).add("W6_SECRET"));
        new UserRole(P, false).add(ModelFactory.getUserMgr(P).getUser("w6editor").getObjectId(), role.getObjectID());

        // Without a login the protected entry redirects to timeout; with a login but no role
        // holding W6_SECRET it redirects to deny.
        HttpURLConnection anonymous = new Client().open("/modelSecret.shtm");
        assertEquals(302, anonymous.getResponseCode());
        assertTrue(anonymous.getHeaderField("Location").endsWith("/timeout.shtm"));

        Client plain = new Client();
        plain.login("w6plain", "pw");
        HttpURLConnection denied = plain.open("/modelSecret.shtm");
        assertEquals(302, denied.getResponseCode());
        assertTrue(denied.getHeaderField("Location").endsWith("/deny.shtm"));

        Client editor = new Client();
        editor.login("w6editor", "pw");
        assertTrue(editor.get("/modelSecret.shtm").contains("Hello w6editor"));
    }

    /** A blocked address is refused every entry, and AuthenticationClass refuses a login from it. */
    @Test
    public void blockedIpsAreRefused() throws Exception {
        newUser("w13blocked");
        // The pattern covers the loopback address the test client connects from, so every request
        // is blocked.
        Configuration.set("system.login.block.ip", "127.0.0.*");
        try {
            HttpURLConnection denied = server.open("/modelSecret.shtm");
            assertEquals(302, denied.getResponseCode());
            assertTrue(denied.getHeaderField("Location").endsWith("/deny.shtm"));
            // through a proxy: the entry checks the forwarded address, the login the connection's
            HttpURLConnection login = server.open("/modelLogin.shtm?name=w13blocked&pwd=pw");
            login.setRequestProperty("X-Forwarded-For", "10.0.0.9");
            String body = WebappServer.body(login);
            assertTrue(body, body.contains("Error: ") && body.contains("127.0.0.1"));
        } finally {
            Configuration.set("system.login.block.ip", "");
        }
    }

    @Test
    public void loginsAreListedLoggedOutKickedAndExpired() throws Exception {
        newUser("w13a");
        newUser("w13b");
        newUser("w13c");
        try {
            // A direct call outside HTTP: the bad password must throw, with a non-empty message.
            new AuthenticationClass().authenticate("w13a", "wrong");
            fail("wrong password accepted");
        } catch (AuthenticationException e) {
            assertTrue(e.getMessage().length() > 0);
        }

        Client a = new Client();
        String sidA = a.login("w13a", "pw");
        assertEquals(sidA, AuthenticatedUsers.get("w13a").getUserSessionId());
        Client b = new Client();
        b.login("w13b", "pw");
        // b forces out a's login by its SID, so a's next request finds no user in its session and
        // the login list drops w13a.
        assertTrue(b.get("/modelKick.shtm?sid=" + sidA).contains("Hello true"));
        assertTrue(a.get("/modelMe.shtm").contains("Hello none"));
        assertNull(AuthenticatedUsers.get("w13a"));
        assertTrue(b.get("/modelMine.shtm").contains("Hello w13b"));
        assertTrue(b.get("/modelLogout.shtm").contains("Hello true"));
        assertTrue(b.get("/modelMe.shtm").contains("Hello none"));
        // the login-only entry: the logged-out session is no longer logged in
        assertTrue(b.open("/modelMine.shtm").getHeaderField("Location").endsWith("/timeout.shtm"));

        String sidC = new Client().login("w13c", "pw");
        assertNotNull(AuthenticatedUsers.get("w13c"));
        // Lowered to 1 and given 20 ms before the container ends the session, then restored to
        // 1800000 in finally because Configuration is shared with the other tests.
        Configuration.set("singleSignOn.defaultTimeout", "1");
        try {
            Thread.sleep(20);
            assertTrue(new Client().get("/modelExpire.shtm?sid=" + sidC).contains("Hello expired"));
        } finally {
            Configuration.set("singleSignOn.defaultTimeout", "1800000");
        }
        assertNull(AuthenticatedUsers.get("w13c"));
        // After expiry, the login record of the SID answers an action time of 0.
        assertEquals(0L, ModelFactory.getLogin(P).getActionTime(sidC));
    }
}
