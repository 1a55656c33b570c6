/*
 * HTTP tests of the ParentAction helpers against one webapp, started before all tests and stopped
 * after them. Each request goes to a HelperAction method and checks the JSON, page or redirect it
 * produces.
 */
package com.lornelor.appframework.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ParentAction helpers an action uses, through HelperAction mapped in src/test/resources/web/mapping.xml.
 */
public class ParentActionHelpersTest {
    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Parameters bound to a bean by its setters, and copied to the request and the session. */
    @Test
    public void parametersBoundToBeanRequestAndSession() throws Exception {
        HttpURLConnection con = server.open("/helper/bind.shtm?name=eve&age=31");
        String json = WebappServer.body(con);
        // The request copy keeps the parameter as the string "31", while the bean got the
        // converted int.
        assertTrue(json, json.contains("\"person\":\"eve/31\"") && json.contains("\"age\":\"31\""));
        // Only the name=value part of the session cookie is sent back, so the second request reads
        // the session that bind filled.
        String session = con.getHeaderField("Set-Cookie").split(";")[0];
        con = server.open("/attrs.shtm");
        con.setRequestProperty("Cookie", session);
        assertTrue(WebappServer.body(con).contains("\"name\":\"eve\""));
    }

    /** isReturnJSON answers the data as JSON only when json=true, and a helper's rows as the whole answer, with no page after it. */
    @Test
    public void jsonAnswerOnRequest() throws Exception {
        assertEquals("{\"name\":\"kim\"}", server.get("/helper/data.shtm?name=kim&json=true"));
        // Without json=true the action's json view answers instead, and its output carries CS_cfn
        // set to json.
        assertTrue(server.get("/helper/data.shtm?name=kim").contains("\"CS_cfn\":\"json\""));
        HttpURLConnection con = server.open("/helper/rows.shtm");
        assertTrue(con.getContentType(), con.getContentType().contains("json"));
        String rows = WebappServer.body(con);
        // Starting with "{" shows that the rows JSON is the whole body, with nothing from the ok
        // view before it.
        assertTrue(rows, rows.startsWith("{") && rows.contains("\"appName\":\"ROOT\""));
    }

    /** getXMLPage feeds the .xsl forward; forward and sendRedirect(getRealUrl(..)) leave the view to the action. */
    @Test
    public void xmlPageForwardAndRedirect() throws Exception {
        assertTrue(server.get("/helper/xml.shtm?showXML=true").contains("<fromAction>made by getXMLPage</fromAction>"));
        assertTrue(server.get("/helper/fwd.shtm").contains("Hello forwarded"));
        HttpURLConnection con = server.open("/helper/away.shtm");
        // open does not follow redirects, so the 302 and its Location can be checked.
        assertEquals(302, con.getResponseCode());
        assertEquals("http://127.0.0.1:" + server.port() + WebappServer.CONTEXT + "/hello.shtm", con.getHeaderField("Location"));
    }

    /** getBean answers a bean of the Spring files named by contextConfigLocation. */
    @Test
    public void springBean() throws Exception {
        // The exact match means the json view shows only the bean attribute.
        assertEquals("{\"bean\":\"appframework\"}", server.get("/helper/bean.shtm"));
    }
}
