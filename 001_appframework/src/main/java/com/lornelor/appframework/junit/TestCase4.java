/*
 * Base class for JUnit 4 tests: before a subclass's tests run, it loads the platform configuration
 * once per class.
 */
package com.lornelor.appframework.junit;

import com.lornelor.appframework.util.Platform;

import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCase4 {
	protected final static Logger logger = LoggerFactory.getLogger(TestCase4.class);
	
	public TestCase4() {
		super();
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Platform.load(true);
	}

}
