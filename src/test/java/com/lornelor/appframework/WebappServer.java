/*
 * Starts the project's webapp in embedded Jetty for HTTP tests and reads answers back. start
 * writes a temporary override descriptor that sets the config-file context parameter and extra
 * init-params of the servlet named cs. It then binds to loopback on a port the system picks and
 * enables JSP compilation. open, get and body talk to that port without following redirects, and
 * stop ends the server.
 */
package com.lornelor.appframework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test harness: the webapp of src/main/webapp in an embedded Jetty with JSP support, on a free
 * loopback port under {@link #CONTEXT}, with the given CentralServlet configuration file.
 */
public final class WebappServer {
    /** The test configuration: the main mapping plus src/test/resources/web/mapping.xml. */
    public static final String TEST_CONFIG = "src/test/resources/web/config.xml";
    /** The context path, as mvn jetty:run serves the webapp. */
    public static final String CONTEXT = "/appframework";

    private final Server server;
    private final int port;

    private WebappServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Starts the webapp with {@link #TEST_CONFIG}. */
    public static WebappServer start() throws Exception {
        return start(TEST_CONFIG);
    }

    /**
     * Starts the webapp.
     * @param configFile config-file of the listener and CentralServlet (.xml or .properties), relative to the project
     * @param servletParams extra CentralServlet init-params as name, value pairs (e.g. "init-wait", "0")
     */
    public static WebappServer start(String configFile, String... servletParams) throws Exception {
        File config = new File(configFile).getAbsoluteFile();
        // XML configs are passed as a file URI and others as a plain absolute path; for
        // "src/test/resources/web/config.xml" the value starts with "file:".
        String configValue = configFile.endsWith(".xml") ? config.toURI().toString() : config.getPath();
        StringBuilder params = new StringBuilder();
        // Arguments are read as name, value pairs, and a trailing name without a value is dropped,
        // so ("init-wait", "0", "x") gives one init-param.
        for (int i = 0; i + 1 < servletParams.length; i += 2) {
            params.append("<init-param><param-name>").append(servletParams[i]).append("</param-name><param-value>")
                    .append(servletParams[i + 1]).append("</param-value></init-param>");
        }
        File override = File.createTempFile("override-web", ".xml");
        // The descriptor lives only for the run; values are written into it unescaped, so they
        // must be valid XML text.
        override.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(override), "UTF-8")) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                    + "<context-param><param-name>config-file</param-name><param-value>" + configValue + "</param-value></context-param>"
                    + "<servlet><servlet-name>cs</servlet-name>" + params + "</servlet></web-app>");
        }
        // Port 0 lets the system choose a free port, which is read back from the connector after
        // start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext ctx = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), CONTEXT);
        ctx.setOverrideDescriptor(override.getAbsolutePath());
        // Parent-first loading makes the webapp use the test classpath's classes, so state such as
        // Configuration, set by a test, is the state the webapp sees.
        ctx.setParentLoaderPriority(true);
        // A webapp that fails during startup makes server.start throw, rather than the server
        // starting with the webapp unavailable.
        ctx.setThrowUnavailableOnStartupException(true);
        // These three steps give Jasper its initializer and instance manager and run the
        // initializers when the context starts, so JSP pages compile.
        ctx.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
        server.setHandler(ctx);
        server.start();
        return new WebappServer(server, ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    public int port() {
        return port;
    }

    /** Opens a connection to a path of the webapp (below its context path); redirects are not followed. */
    public HttpURLConnection open(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + CONTEXT + path).openConnection();
        con.setInstanceFollowRedirects(false);
        return con;
    }

    /** The body of a GET, whatever the status. */
    public String get(String path) throws IOException {
        return body(open(path));
    }

    /** The body of an answer, whatever the status. */
    public static String body(HttpURLConnection con) throws IOException {
        // Statuses from 400 up are read from the error stream, which can be null; in that case the
        // body is the empty string.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end, and with a 4096-byte buffer it never returns 0, so the
            // loop stops only there.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    public void stop() throws Exception {
        server.stop();
    }
}
