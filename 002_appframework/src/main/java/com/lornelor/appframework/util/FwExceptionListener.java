/*
 * Logs each exception handed to this java.beans listener as an SLF4J error instead of rethrowing
 * it.
 */
package com.lornelor.appframework.util;

import java.beans.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FwExceptionListener implements ExceptionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(FwExceptionListener.class.getName());

    @Override
    public void exceptionThrown(Exception e) {
        // The exception, as the extra third element, becomes the logged throwable, so SLF4J also
        // prints its stack trace.
        LOGGER.error("异常：{} {}", new Object[]{e.getClass().getName(), e.getMessage(), e});
    }
}
