/*
 * Runs the dispatching servlet end to end through one webapp server shared by all tests. Each test
 * requests paths over HTTP and checks the status, headers or body text, covering page-only
 * entries, forwards between entries, path variables, GET and POST methods, XSL and JSON rendering,
 * redirects and parameter verification. The assertions match fragments of page bodies, so a change
 * in the JSPs or mapping entries they rely on shows up here.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp started from WEB-INF/web.xml in XML mode, requested over HTTP.
 */
public class CentralServletTest {
    /**
     * Static because JUnit runs the class-level start and stop hooks once around all tests; every
     * test reuses this one running server.
     */
    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A page-only entry (NullCommand) forwards to its JSP, through /command/* too; a missing page falls back to the DefPage. */
    @Test
    public void pageOnlyEntryForwardsToJsp() throws Exception {
        HttpURLConnection con = server.open("/hello.shtm");
        assertEquals(200, con.getResponseCode());
        assertTrue(WebappServer.body(con).contains("<p>Hello </p>"));
        assertTrue(server.get("/command/hello").contains("<p>Hello </p>"));
        // No entry exists for this path, yet the same Hello page is expected, served as the
        // default page.
        assertTrue(server.get("/fallback.shtm").contains("<p>Hello </p>"));
    }

    /** A forward naming another entry (ecMsg) reaches it, from *.shtm and under /command/*, and shows the action's message. */
    @Test
    public void forwardToEntryShowsMessage() throws Exception {
        assertTrue(server.get("/note.shtm?id=1").contains("<p>noted 1 </p>"));
        assertTrue(server.get("/command/note?id=2").contains("<p>noted 2 </p>"));
    }

    /** A %var% path part becomes a request attribute. */
    @Test
    public void pathVariableBecomesAttribute() throws Exception {
        assertTrue(server.get("/user/bob/show.shtm").contains("<p>Hello bob</p>"));
    }

    /** GET runs the OnGet method, POST the OnPost one; an entry with only OnGet refuses a POST. */
    @Test
    public void getAndPostKeptApart() throws Exception {
        assertTrue(server.get("/greet.shtm?name=ann").contains("Hello got ann"));
        assertTrue(post("/greet.shtm", "name=ann").contains("Hello posted ann"));
        // The hello entry defines only an OnGet method, so an empty POST must end on the error
        // page.
        assertTrue(post("/hello.shtm", "").contains("Error: "));
    }

    /** An .xsl forward renders the request attributes as HTML; showXML=true gives the XML. */
    @Test
    public void xslForwardAndShowXml() throws Exception {
        HttpURLConnection con = server.open("/info.shtm");
        assertTrue(con.getContentType().startsWith("text/html"));
        // All whitespace is removed first so the check holds however the XSL indents the list;
        // CS_cu carries the requested URI with the context path.
        assertTrue(WebappServer.body(con).replaceAll("\\s", "").contains("<dt>CS_cu</dt><dd>" + WebappServer.CONTEXT + "/info.shtm</dd>"));
        con = server.open("/info.shtm?showXML=true");
        assertTrue(con.getContentType().startsWith("text/xml"));
        assertTrue(WebappServer.body(con).contains("<CS_cu>" + WebappServer.CONTEXT + "/info.shtm</CS_cu>"));
    }

    /** In a subfolder, a redirect to a context-absolute page, and an error, land on their pages. */
    @Test
    public void subfolderRedirectAndErrorPage() throws Exception {
        // The expected Location values are absolute URLs built from the loopback host, the
        // server's port and the context path.
        String root = "http://127.0.0.1:" + server.port() + WebappServer.CONTEXT;
        // The Location header is read from the first response, so the redirect itself is checked
        // rather than the page it leads to.
        assertEquals(root + "/error.jsp", server.open("/t/nox.shtm").getHeaderField("Location"));
        assertEquals(root + "/hello.jsp", server.open("/t/home.shtm").getHeaderField("Location"));
    }

    /** A json forward answers the attributes and, as its settings say, the parameters. */
    @Test
    public void jsonForward() throws Exception {
        HttpURLConnection con = server.open("/attrs.shtm?q=1");
        assertTrue(con.getContentType().startsWith("application/json"));
        String body = WebappServer.body(con);
        // Parameters come back as arrays of values, so q=1 is expected as ["1"], while the
        // appMapName attribute must be left out.
        assertTrue(body, body.contains("\"q\":[\"1\"]") && !body.contains("appMapName"));
    }

    /** A redirect forward sends a redirect with %to% taken from the parameter. */
    @Test
    public void redirectForward() throws Exception {
        HttpURLConnection con = server.open("/go.shtm?to=amy");
        assertEquals(302, con.getResponseCode());
        assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").endsWith("/user/amy/show.shtm"));
    }

    /** A failing _verify answers verifyFail with its message; a *_verify URL answers verifyComplete. */
    @Test
    public void verifyFailsWithMessage() throws Exception {
        assertTrue(server.get("/check.shtm?age=12").contains("Hello age 12"));
        assertTrue(server.get("/check.shtm?age=old").contains("Error: age must be a number"));
        // The _verify suffix answers only the verification result, as this exact JSON object with
        // the message and verifyResult false.
        assertEquals("{\"msg\":\"age must be a number\",\"verifyResult\":\"false\"}", server.get("/check.shtm_verify?age=old"));
    }

    /**
     * Sends the form as a url-encoded body; setDoOutput with getOutputStream turns the request
     * into a POST, and closing the stream ends the body before the response is read.
     */
    private static String post(String path, String form) throws Exception {
        HttpURLConnection con = server.open(path);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = con.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        return WebappServer.body(con);
    }
}
