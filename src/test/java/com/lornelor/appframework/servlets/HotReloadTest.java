/*
 * Compiles an action class at run time into a temporary classes folder and serves it through a
 * generated mapping and config. It then recompiles the class with another version string and
 * expects the running server to answer with the new one. The config enables the validating class
 * loader and points its command directory at that folder. Two entries call the same class, one
 * through its default process method and one through the named hello method, so both ways of
 * calling are checked.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.WebappServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * With system.validatingclassloader.enable, an action class changed on disk is used on the next request,
 * by the default process and by a named method alike.
 */
public class HotReloadTest {
    /**
     * Java source template: String.format puts the version into both %1$s places, so process and
     * hello both report it as a request attribute.
     */
    private static final String SOURCE = "package hot;\n"
            + "public class HotAction extends com.lornelor.appframework.action.Action {\n"
            + "  public String process(com.lornelor.util.GeneralHttpServletRequest req, com.lornelor.util.GeneralHttpServletResponse rsp,\n"
            + "      com.lornelor.appframework.servlets.RequestSession ses) { req.setAttribute(\"version\", \"%1$s\"); return null; }\n"
            + "  public String hello(com.lornelor.util.GeneralHttpServletRequest req, com.lornelor.util.GeneralHttpServletResponse rsp,\n"
            + "      com.lornelor.appframework.servlets.RequestSession ses) { req.setAttribute(\"hello\", \"%1$s\"); return null; }\n}\n";

    @Test
    public void changedActionClassIsReloaded() throws Exception {
        File dir = Files.createTempDirectory("hot").toFile();
        File classes = new File(dir, "classes");
        classes.mkdir();
        compile(dir, classes, "one");
        File mapping = new File(dir, "mapping.xml");
        // Both entries return json of a single attribute, version or hello, which gives the exact
        // bodies asserted below.
        Files.write(mapping.toPath(), ("<mapping><Actions><Action><PathName>/hot</PathName>"
                + "<OnGet><ClassName>hot.HotAction</ClassName></OnGet>"
                + "<Return><ReturnType>json</ReturnType><DoAction>/version/</DoAction></Return></Action>"
                + "<Action><PathName>/hello</PathName><OnGet><ClassName>hot.HotAction</ClassName><MethodName>hello</MethodName></OnGet>"
                + "<Return><ReturnType>json</ReturnType><DoAction>/hello/</DoAction></Return></Action></Actions></mapping>")
                .getBytes(StandardCharsets.UTF_8));
        File config = new File(dir, "config.xml");
        Files.write(config.toPath(), ("<config><logProperty>/WEB-INF/log4j.properties</logProperty>"
                + "<configProperty>src/test/resources/web/app.properties</configProperty>"
                + "<configData><system.validatingclassloader.enable>true</system.validatingclassloader.enable>"
                + "<system.classloader.command.directory>" + classes.getPath() + "</system.classloader.command.directory></configData>"
                + "<ActionConfig>" + mapping.toURI() + "</ActionConfig></config>").getBytes(StandardCharsets.UTF_8));
        WebappServer server = WebappServer.start(config.getPath());
        try {
            // The first requests load and report version one.
            assertEquals("{\"version\":\"one\"}", server.get("/hot.shtm"));
            assertEquals("{\"hello\":\"one\"}", server.get("/hello.shtm"));
            File classFile = new File(classes, "hot/HotAction.class");
            long before = classFile.lastModified();
            compile(dir, classes, "two");
            // Moving the timestamp 5 s ahead makes sure the recompiled file's time is later than
            // the one seen before.
            classFile.setLastModified(before + 5000);
            assertEquals("{\"version\":\"two\"}", server.get("/hot.shtm"));
            assertEquals("{\"hello\":\"two\"}", server.get("/hello.shtm"));
        } finally {
            server.stop();
        }
    }

    /**
     * Writes the formatted source under hot/ and compiles it with the platform compiler, against
     * the test class path, into the classes folder; any result other than 0 means compilation
     * failed and fails the test.
     */
    private static void compile(File dir, File classes, String version) throws Exception {
        File source = new File(dir, "hot/HotAction.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), String.format(SOURCE, version).getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), source.getPath()));
    }
}
