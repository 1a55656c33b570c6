/*
 * Boots Platform from a config file path set beforehand, once from an XML file in the test
 * resources and once from a properties copy in a temporary folder. It then reads values back
 * through Configuration, and beans and resources through Platform. setConfigFile must come before
 * load(true), which reports success with true.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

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
         * Static and never reset, so the count covers every instance made in this JVM, and the
         * assertion of exactly 1 relies on that.
         */
        static final AtomicInteger CREATED = new AtomicInteger();

        public CountingBean() {
            CREATED.incrementAndGet();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns a classpath resource into a File via its URI, which works only when the resource sits
     * in a directory rather than inside a jar. A missing name makes getResource give null, and
     * this then fails with an exception.
     */
    static File resourceFile(String name) throws Exception {
        return new File(PlatformTest.class.getResource(name).toURI());
    }

    @Test
    public void loadsXmlConfigDataAndSpringBeanOnce() throws Exception {
        Platform.setConfigFile(resourceFile("/util/config.xml").getAbsolutePath());
        assertTrue(Platform.load(true));

        // Both config forms are expected to give the same Chinese app name, so the text must
        // survive each file's reading.
        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("xml", Configuration.get("util.test.key"));
        assertNotNull(Platform.getResource("/util/applicationContext-util.xml"));

        Object bean = Platform.getBean("utilCountingBean");
        assertTrue(bean instanceof CountingBean);
        // the springConfig list is loaded into one context, so its singletons start once
        assertEquals(1, CountingBean.CREATED.get());
    }

    @Test
    public void loadsPropertiesConfigFile() throws Exception {
        File conf = tmp.newFile("config.properties");
        Files.copy(resourceFile("/util/config.properties").toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Platform.setConfigFile(conf.getAbsolutePath());
        assertTrue(Platform.load(true));

        // load(true) makes Configuration use the given properties file.
        assertEquals(conf.getAbsoluteFile(), Configuration.getConfigFile().getAbsoluteFile());
        // getResource accepts a file-system path and gives its file URL, or null when no file is
        // there.
        assertEquals(conf.toURI().toURL(), Platform.getResource(conf.getAbsolutePath()));
        assertNull(Platform.getResource(new File(tmp.getRoot(), "missing.properties").getPath()));
        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("properties", Configuration.get("util.test.key"));
        // The two-argument get returns the value found in the file, Boolean false here, over the
        // default true.
        assertEquals(false, Configuration.get("system.autoload.database", true));
    }
}
