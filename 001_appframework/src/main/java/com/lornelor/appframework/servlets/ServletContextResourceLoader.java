/*
 * Serves ResourceLoader lookups from the web application by delegating each call to the
 * ServletContext given at construction.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.ResourceLoader;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * 通过Web应用上下文加载资源。
 */
public class ServletContextResourceLoader implements ResourceLoader {
	private ServletContext servletContext;

	public ServletContextResourceLoader(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public String getRealPath(String strFileName) {
		// Per the Servlet API this is null when the path cannot be mapped to a real file, such as
		// inside an unexpanded archive.
		return servletContext.getRealPath(strFileName);
	}

	public URL getResource(String strName) throws MalformedURLException {
		return servletContext.getResource(strName);
	}

	/**
	 * 应用中的资源不会因等待而出现，加载失败后不等待。
	 */
	public long failWaitTime() {
		return 0;
	}
}
