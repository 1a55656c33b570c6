/*
 * Checks that a test class extending TestCase4 starts with the platform initialised from a
 * configuration file it names through a class rule.
 */
package com.lornelor.appframework.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.Platform;

/**
 * An application test extending TestCase4 runs with the platform loaded.
 */
public class TestCase4Test extends TestCase4 {
    /** Names this application's configuration before TestCase4's @BeforeClass loads it. */
    @ClassRule
    public static final ExternalResource CONFIG = new ExternalResource() {
        @Override
        protected void before() throws Throwable {
            // The classpath resource is resolved to an absolute file path, which is what
            // setConfigFile receives.
            Platform.setConfigFile(new File(TestCase4Test.class.getResource("/util/testcase4.properties").toURI()).getAbsolutePath());
        }
    };

    @Test
    public void platformIsLoaded() {
        assertTrue(Platform.isInit());
        // util.test.key is read from that file, showing it, not another configuration, was loaded.
        assertEquals("testcase4", Configuration.get("util.test.key"));
    }
}
