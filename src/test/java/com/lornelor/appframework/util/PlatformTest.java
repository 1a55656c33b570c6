/*
 * Boots Platform from an XML config and from a .properties config and checks the settings and
 * resources it exposes, plus whether Spring singletons start only once. Another test checks that
 * XMLResolver finds a stylesheet's relative include. The properties file is copied into a
 * temporary folder so that loading can work on a writable path.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The platform boots from a config.xml (configData, springConfig) and from a config.properties.
 */
public class PlatformTest {
    /** Spring bean of util/applicationContext-util.xml; counts its instances. */
    public static class CountingBean {
        /**
         * Static, so it counts every instance Spring creates across contexts.
         */
        static final AtomicInteger CREATED = new AtomicInteger();

        public CountingBean() {
            CREATED.incrementAndGet();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File resourceFile(String name) throws Exception {
        // Turns a classpath resource into a File, which works only when the resource sits on disk.
        return new File(PlatformTest.class.getResource(name).toURI());
    }

    @Test
    public void loadsXmlConfigDataAndSpringBeanOnce() throws Exception {
        Platform.setConfigFile(resourceFile("/util/config.xml").getAbsolutePath());
        // Values from the XML config's data section land in Configuration, e.g. util.test.key
        // becomes "xml".
        assertTrue(Platform.load(true));

        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("xml", Configuration.get("util.test.key"));
        assertNotNull(Platform.getResource("/util/applicationContext-util.xml"));

        Object bean = Platform.getBean("utilCountingBean");
        assertTrue(bean instanceof CountingBean);
        // the springConfig list is loaded into one context, so its singletons start once
        assertEquals(1, CountingBean.CREATED.get());
    }

    /** A stylesheet's relative include is looked up beside the including file. */
    @Test
    public void xmlResolverFindsAnIncludeBesideItsStylesheet() throws Exception {
        String head = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
        Files.write(tmp.newFile("part.xsl").toPath(), (head + "<xsl:template match=\"/\">part</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
        File main = tmp.newFile("main.xsl");
        // main.xsl includes part.xsl by relative name, so the include can resolve only against
        // main.xsl's own folder.
        Files.write(main.toPath(), (head + "<xsl:include href=\"part.xsl\"/></xsl:stylesheet>").getBytes("UTF-8"));
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setURIResolver(new XMLResolver());
        StringWriter out = new StringWriter();
        factory.newTransformer(new StreamSource(main)).transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        // endsWith allows for an XML declaration printed before the template's text.
        assertTrue(out.toString(), out.toString().endsWith("part"));
    }

    @Test
    public void loadsPropertiesConfigFile() throws Exception {
        File conf = tmp.newFile("config.properties");
        Files.copy(resourceFile("/util/config.properties").toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Platform.setConfigFile(conf.getAbsolutePath());
        assertTrue(Platform.load(true));

        assertEquals(conf.getAbsoluteFile(), Configuration.getConfigFile().getAbsoluteFile());
        // An absolute path to an existing file resolves to its file URL; a missing file gives
        // null.
        assertEquals(conf.toURI().toURL(), Platform.getResource(conf.getAbsolutePath()));
        assertNull(Platform.getResource(new File(tmp.getRoot(), "missing.properties").getPath()));
        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("properties", Configuration.get("util.test.key"));
        // The stored false wins over the default true, which shows the value is read from the
        // file.
        assertEquals(false, Configuration.get("system.autoload.database", true));
    }
}
