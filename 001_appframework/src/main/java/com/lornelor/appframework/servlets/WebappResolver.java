/*
 * Resolves XSLT href values as resources of the web application's ServletContext. The context is
 * kept in a static field, so every instance shares whichever one was set last. Without a context,
 * resolve returns null; a missing resource raises TransformerException.
 */
package com.lornelor.appframework.servlets;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class WebappResolver implements URIResolver
{
	private static ServletContext servletContext = null;
	
	synchronized public void setServletContext(ServletContext sc)
	{
		servletContext = sc;
	}

	public Source resolve(String href, String base) throws TransformerException
	{
		if (servletContext == null)
			return null;

		InputStream is = servletContext.getResourceAsStream(href);
		if (is == null)
			throw new TransformerException("资源找不到：" + href);
		
		return new javax.xml.transform.stream.StreamSource(is); 
	}

}
