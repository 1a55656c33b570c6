/*
 * Implements the java.beans ExceptionListener callback by logging each reported exception's class
 * name and message at error level, passing the exception to the logger as well.
 */
package com.lornelor.appframework.util;

import java.beans.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常监听。
 */
public class BeansExceptionListener implements ExceptionListener
{
	private static final Logger logger = LoggerFactory.getLogger(BeansExceptionListener.class.getName());
	public void exceptionThrown(Exception e)
	{
		logger.error("异常：{} {}", new Object[]{e.getClass().getName(), e.getMessage(), e});
	}

}
