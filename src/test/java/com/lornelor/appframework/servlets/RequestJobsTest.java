/*
 * Covers request handling beyond plain forwards on one shared webapp server: multipart uploads,
 * file downloads with a conditional GET, directory browsing, and a serialized Map posted as the
 * body. Uploads and the Map post answer JSON. The tests search that JSON with plain string
 * matching through the value helper, not with a parser.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads, downloads and browsing, serialized-map posts.
 */
public class RequestJobsTest {
    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** One multipart POST, one allowed file kept, one denied by extension renamed .error. */
    @Test
    public void uploadKeepsAllowedAndRenamesDenied() throws Exception {
        // The boundary separates the parts: each part opens with -- and the boundary, and the body
        // ends with the boundary followed by --.
        String b = "----b0undary";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\ntwo files\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"good\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"bad\"; filename=\"shell.jsp\"\r\nContent-Type: text/plain\r\n\r\n<% %>\r\n"
                + "--" + b + "--\r\n";
        String json = post("/helper/upload.shtm", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
        assertTrue(json, json.contains("\"title\":\"two files\""));
        String good = value(json, "good");
        String bad = value(json, "bad");
        // The kept file's path must contain upload and the name note, possibly with digits added,
        // and the file must exist.
        assertTrue(good, good.matches(".*upload.*note[0-9]*\\.txt") && new File(good).isFile());
        // The denied .jsp file is stored only under its name with .error appended.
        assertTrue(new File(bad + ".error").isFile());
        assertFalse(new File(bad).exists());
    }

    /** ParentAction.downloadFile streams a file with its type and name; If-Modified-Since gives 304. */
    @Test
    public void downloadWithNameAndNotModified() throws Exception {
        HttpURLConnection con = server.open("/helper/download.shtm");
        assertEquals(200, con.getResponseCode());
        assertTrue(con.getContentType().startsWith("text/plain"));
        assertTrue(con.getHeaderField("Content-Disposition"), con.getHeaderField("Content-Disposition").contains("readme.txt"));
        assertTrue(WebappServer.body(con).contains("served by BrowseServlet"));
        HttpURLConnection again = server.open("/helper/download.shtm");
        // Sending back the Last-Modified value as If-Modified-Since asks whether the file changed
        // since the first download.
        again.setRequestProperty("If-Modified-Since", con.getHeaderField("Last-Modified"));
        assertEquals(304, again.getResponseCode());
    }

    /**
     * A directory is listed through the index-page JSP; a path out of the directory is refused. Jetty resolves
     * the "..", so the request never reaches BrowseServlet and the container answers 404 for /web.xml.
     */
    @Test
    public void browseListsDirectoryAndRefusesClimbing() throws Exception {
        assertTrue(server.get("/files/").contains(">readme.txt</a>"));
        assertTrue(server.get("/files/readme.txt").contains("served by BrowseServlet"));
        assertEquals(404, server.open("/files/%2e%2e/web.xml").getResponseCode());
    }

    /** An application/octet-stream Map post reaches the action as request attributes. */
    @Test
    public void serializedMapBecomesAttributes() throws Exception {
        // A HashMap is serializable, so ObjectOutputStream can write it whole as the request body.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("city", "Paris");
        map.put("count", Integer.valueOf(3));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        out.close();
        String json = post("/mapattrs.shtm", "application/octet-stream", bytes.toByteArray());
        // Values keep their types: the Integer count appears as 3, without quotes.
        assertTrue(json, json.contains("\"city\":\"Paris\"") && json.contains("\"count\":3"));
    }

    /**
     * Finds the string value of a JSON field by position. The offset skips the field name plus 4
     * characters: the two quotes around it, the colon and the opening quote, so for good the text
     * "good":" is 8 long. Escaped backslashes, as in Windows paths, are turned back into single
     * ones.
     */
    private static String value(String json, String name) {
        int i = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(i, json.indexOf('"', i)).replace("\\\\", "\\");
    }

    /**
     * Posts raw bytes with the given content type and returns the body; it uses the static server,
     * so it only works between start and stop.
     */
    static String post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection con = server.open(path);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        OutputStream out = con.getOutputStream();
        out.write(body);
        out.close();
        return WebappServer.body(con);
    }
}
