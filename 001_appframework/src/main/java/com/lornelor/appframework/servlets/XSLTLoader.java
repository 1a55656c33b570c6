/*
 * Resolves stylesheet and resource paths to URLs for XSLT processing and caches every path it
 * finds, so repeated imports cost one Hashtable lookup. The static init must run before any
 * lookup, because it sets the class loader and servlet context and creates the cache that
 * getResource reads. A transformer calls resolve for each import or include; resolve passes the
 * href and base to getResource and opens a StreamSource whose system id is the URL it found. That
 * id comes back as the base of nested imports and is matched against cached URLs to rebuild
 * relative paths. getResourceAsStream and the one-argument getResource use the same lookup.
 */
package com.lornelor.appframework.servlets;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * 专用于XSL转换的URI资源解析器。
 */
public class XSLTLoader implements URIResolver {
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(XSLTLoader.class.getName());

	/**
	 * Used until init replaces it; all state is static, so every instance and caller shares one
	 * configuration.
	 */
	private static ClassLoader classLoader = XSLTLoader.class.getClassLoader();
	
	private static ServletContext servletContext = null;

    /**
     * Maps a resolved resource path, the lookup key, to its URL; null until init runs.
     */
    private static Hashtable resourceCache = null;


    /**
     * 初始化导入资源解析器。
     * @param classLoaderObj 应用系统的类加载器。
     * @param servletContextObj 应用系统的Servlet环境上下文。
     */
    public static void init(ClassLoader classLoaderObj, ServletContext servletContextObj) {
		classLoader = classLoaderObj;
		servletContext = servletContextObj;


        // Each init call replaces the cache, dropping every path resolved before.
        resourceCache = new java.util.Hashtable(200);
	}


    /**
     * 获取指定资源的输入流
     * @param sServletPath servlet资源查询URL
     * @return 资源输入流
     */
    public static java.io.InputStream getResourceAsStream(String sServletPath) {
        URL url = getResource(sServletPath);
        if (url != null) {
            try {
                // Returns null both when the resource is not found and when opening it fails; the
                // failure is only logged.
                return url.openStream();
            } catch(java.io.IOException e) {
                LOGGER.error("打开资源：" + sServletPath + " 异常：" + e);
            }
        }
        return null;
    }
    
    
    /**
     * 获取指定资源的URL地址
     * @param sServletPath servlet资源查询URL
     * @return 资源URL
     */
    public final static URL getResource(String sServletPath) {
    	return getResource(sServletPath, null);
    }
    
    
    /**
     * 获取指定资源的URL地址
     * @param sServletPath servlet资源查询URL
     * @param sUrl 资源查询参考URL
     * @return 资源URL
     */
    public static URL getResource(String sServletPath, String sUrl) {
        // Backslashes become slashes so Windows-style paths match cache keys and class loader
        // resource names.
        String sResourcePath = sServletPath.replace('\\', '/');
        
        // 如果是以"/"打头，或者无参考资源，则按照原资源路径处理
        if (sUrl != null && sUrl.length() > 0 && sResourcePath.charAt(0) != '/') {
        	// A relative href with a base URL is rebuilt into a path relative to where the base
        	// resource was found; absolute hrefs skip this.
        	try {
            	URL tempUrl = new URL(sUrl);
        		// A base URL that did not come from this cache is resolved against its own
        		// directory, and that URL is returned without being cached.
        		if (!resourceCache.containsValue(tempUrl)) {
        			// 参考资源不在已加载资源中，直接按参考URL的目录拼接
        			return new URL(sUrl.substring(0, sUrl.lastIndexOf('/') + 1) + sResourcePath);
        		} else {
        			StringBuffer sbPath = null;
                	// Reverse lookup: find the cache key whose URL string equals the base, giving
                	// the base's resolved path.
                	java.util.Enumeration enumer = resourceCache.keys();
                	while(enumer.hasMoreElements()) {
                		String sResPath = (String)enumer.nextElement();
                		URL resourceUrl = (URL) resourceCache.get(sResPath);
                		if (resourceUrl.toString().equals(sUrl)) {
                			sbPath = new StringBuffer(sResPath);
                			break;
                		}
                	}
                	if (sbPath != null) {
                		StringBuffer sbResourcePath = new StringBuffer(sResourcePath);
                		// Cut the base path to its directory; with no slash, lastIndexOf gives -1
                		// and the whole key is removed, leaving an empty directory.
                		sbPath.delete(Math.max(0, sbPath.lastIndexOf("/")), sbPath.length());
                		char charAt = sbResourcePath.charAt(0);
                        // Each leading ../ climbs one directory. Example: base key
                        // xsl/common/main.xsl with href ../inc/util.xsl gives directory
                        // xsl/common, which climbs to xsl, and the href becomes inc/util.xsl, so
                        // the result is xsl/inc/util.xsl.
                        while(charAt != '/') {
                        	if (sbResourcePath.length() > 2 && sbResourcePath.charAt(0) == '.' && sbResourcePath.charAt(1) == '.') {
                        		// Once the directory is empty, further ../ segments are simply
                        		// dropped.
                        		if (sbPath.length() > 0)
                        			sbPath.delete(Math.max(0, sbPath.lastIndexOf("/")), sbPath.length());
                        		sbResourcePath.delete(0, 3);
                        		charAt = sbResourcePath.charAt(0);
                        	} else {
                        		// One leading ./ is stripped and the loop ends.
                        		if (sbResourcePath.length() > 1 && sbResourcePath.charAt(0) == '.')
                        			sbResourcePath.delete(0, 2);
                        		break;
                        	}
                        }
                		// A slash is added only after a non-empty directory, so a base at top
                		// level yields the bare href.
                		sResourcePath = (sbPath.length() > 0 ? sbPath.append('/') : sbPath).append(sbResourcePath).toString();
                	} else {
                		LOGGER.error("上一个资源未加载：" + sUrl);
                	}
        		}
        	} catch (MalformedURLException e) {
            	LOGGER.error("URL不合法：" + sUrl, e);
            }
        }
        
        // Lookup order is cache, class loader, Platform.getResource, servlet context, then file
        // system; the first hit is cached under the resolved path.
        URL pageResource = (URL) resourceCache.get(sResourcePath);
        if (pageResource == null) {		// 已经加载的资源不会再加载一次
            pageResource = classLoader.getResource(sResourcePath);
            if (pageResource == null) {
            	pageResource = com.lornelor.appframework.util.Platform.getResource(sResourcePath);	
            }
            if (pageResource != null) {
            	resourceCache.put(sResourcePath, pageResource);
            } else {
            	// Web应用上下文中是否有资源？
                try {
                	pageResource = servletContext.getResource(sResourcePath);
                } catch (MalformedURLException e) {
                	LOGGER.error("资源URL不合法：" + e.getMessage(), e);
                }
                
                if (pageResource == null) {
                    // 文件系统中是否有资源文件
                    java.io.File file = new java.io.File(sResourcePath);
                    if (file.exists() && file.isFile()) {
                        String tName;
                        
                        if (java.io.File.separatorChar == '\\')
                            tName = "file:///" + file.getAbsolutePath().replace('\\', '/');
                        else
                            tName = "file://" + file.getAbsolutePath();
                        try {
                            pageResource = new URL(tName);
                        } catch (MalformedURLException e) {
                        	LOGGER.error("资源URL不正确：" + tName, e);
                        }
                    }            
                    
                    if (pageResource == null) {
                    	LOGGER.error("找不到资源：" + sResourcePath);
                        // Misses are not cached, so a missing resource is searched for again on
                        // every call.
                        return null;
                    }
                }
                resourceCache.put(sResourcePath, pageResource);
            }
            // Logged only when a path is first resolved, never on cache hits.
            LOGGER.debug("加载资源：" + pageResource);
        }
        
        return pageResource;
    }

	/**
	 * 处理资源请求。
	 * @param sServletPath servlet相对路径资源。
	 * @param sUrl 请求此资源的URL地址。
	 * @return 资源Source。
     * @throws TransformerException 无法找到所请求的资源。
	 */
	public Source resolve(String sServletPath, String sUrl) throws TransformerException {
        URL pageResource = getResource(sServletPath, sUrl);
        
        if (pageResource != null) {
			StreamSource src = null;
			try {
				// Using the URL string as system id lets the processor pass it back as the base of
				// nested imports.
				src = new StreamSource(pageResource.openStream(), pageResource.toString());
			} catch (java.io.IOException ex) {
				String message = (sUrl != null ? sUrl + "的相关" : "") + "资源：" + sServletPath
					+ "加载时异常：" + ex.getMessage();
				LOGGER.error(message, ex);
				// The IO exception is logged but not chained into the TransformerException.
				throw new TransformerException(message);
			}
            return src;
        } else {
            // A missing resource reaches the processor as a TransformerException rather than a
            // null Source.
            throw new TransformerException((sUrl != null ? sUrl + "的相关" : "")
    				+ "资源找不到：" + sServletPath);
        }
	}

}
