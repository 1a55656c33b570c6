/*
 * Serves files from local directories mapped to URL prefixes. init reads numbered init parameters
 * into Setting entries keyed by prefix, and every request passes through service, dispatch and
 * callProcessRequest to processRequest. dispatch picks the Setting whose prefix equals the servlet
 * path, or answers 403. processRequest maps the path info onto that directory, refuses paths that
 * normalize outside it, forwards directories to a listing page when allowed, and streams plain
 * files through ParentAction.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.coreapp.action.NullCommand;
import com.lornelor.model.util.Globals;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发servlet
 * 将一目录里的文件下载
 */
public class BrowseServlet extends HttpServlet {

	public static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(BrowseServlet.class.getName());

    /**
	 * 设置参数表，支持多路径转发
	 */
	private HashMap<String, Setting> settings = new HashMap<String, Setting>();
	
	/**
	 * Charset put in error responses; init takes it from the encoding parameter, trimmed, or utf-8
	 * when it is absent or blank.
	 */
	protected String m_strCharacterEncoding;
	
	public void destroy() {
	}

	/**
	 * Every HTTP method reaches dispatch, because service is overridden instead of doGet.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		dispatch(req, resp);
	}
	
	/** 
	 * Initialize the servlet. 
	 *
	 * @param	config the servlet config 
	 * @exception ServletException if an exception has occurred
	 */
	public void init(ServletConfig config) throws ServletException {
		String strPara = null;
		int i = 1;
		Setting setting;
		Globals.getLocale();
		
		LOG.info("初始化" + config.getServletName() + ":" + config.getServletContext().getServletContextName());
		
		// 字符集
		m_strCharacterEncoding = config.getInitParameter("encoding");
		if(m_strCharacterEncoding == null || (m_strCharacterEncoding = m_strCharacterEncoding.trim()).length() == 0) {
			m_strCharacterEncoding = "utf-8";
		}

		// Reads groups index-pageN, url-prefixN and local-pathN from N = 1 and stops at the first
		// N where all three are absent, so groups 1, 2 and 4 register only 1 and 2.
		while (true) {
			strPara = config.getInitParameter("index-page" + i);
			String strURLPrefix = config.getInitParameter("url-prefix" + i);
			String strLocalPath = config.getInitParameter("local-path" + i);
			
			if (strPara == null && strURLPrefix == null && strLocalPath == null) 
				return;
				
			setting = new Setting(strPara, strURLPrefix, strLocalPath);
			// Groups whose local path did not resolve are skipped; a later group with the same
			// normalized prefix replaces an earlier one.
			if (setting.getLocalPath() != null) {
                LOG.info("转发路径" + i + "："
						+ (setting.getURLPrefix().length() > 0 ? setting.getURLPrefix()
								: "/")
						+ " 本地目录：" + setting.getLocalPath() + (setting.isIndex() ? " 列表展现页面" + setting.getPage()
								: " 不允许列出文件及目录"));
				settings.put(setting.getURLPrefix(), setting);
            }
			i++;
		}
	}

	/**
	 * 处理请求，子类可覆盖，默认交由processRequest处理
	 * @param request
	 * @param response
	 * @param setting
	 * @param uri
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void callProcessRequest(HttpServletRequest request,
			HttpServletResponse response, Setting setting, String uri)
			throws ServletException, IOException {
		processRequest(request, response, setting, uri);
	}

	private final void dispatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Exact match of the servlet path against the normalized prefix, so url-prefix docs/
		// (stored as /docs) matches servlet path /docs.
		Setting setting = settings.get(req.getServletPath());
		if (setting != null) {
			// Under an include, the included path info takes precedence over the outer request's
			// path info.
			String uri = (String) req.getAttribute("javax.servlet.include.path_info");
			if (uri == null) {
				uri = req.getPathInfo();
			}
			callProcessRequest(req, resp, setting, uri);
		} else {
			resp.setContentType("Content-Type: text/html;charset=" + m_strCharacterEncoding);
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, req.getRequestURI());
		}
	}
	
	/**
	 * 将请求代理至本地目录
	 * @param req
	 * @param resp
	 * @param setting 代理设置
	 * @param strPathInfo pathInfo
	 * @exception ServletException
	 * @exception IOException
	 */
	protected final void processRequest(HttpServletRequest req, 
			HttpServletResponse resp, Setting setting, String strPathInfo)
			throws ServletException, IOException {
		File f = null;
		// The URL path is appended, not resolved, after separators are converted, e.g. C:\data
		// plus /a/b.txt gives C:\data\a\b.txt.
		if(File.separatorChar != '/') {
			f = new File(setting.getLocalPath() + strPathInfo.replace('/', File.separatorChar));
		} else {
			f = new File(setting.getLocalPath() + strPathInfo);
		}
		// A path that normalizes outside the base, such as /../secret, returns without writing a
		// response, as does a missing target.
		if (!isInsideBase(new File(setting.getLocalPath()), f)) {
			return;
		}
    	if (f.exists()) {
    		// A directory whose Setting has no listing page reaches the else branch, where isFile
    		// is false, so nothing is written.
    		if (f.isDirectory() && setting.isIndex()) {	// 目录，且允许列举
    			NullCommand cmd = new NullCommand();
    			cmd.init(req, resp, req.getSession(false));
    			req.setAttribute("CS.cp", f.getAbsolutePath());
    			// The page forward happens only when browse returns dir; errors from the forward
    			// are logged and not rethrown.
    			if("dir".equals(cmd.browse())) {
		            RequestDispatcher requestDispatcher = req.getRequestDispatcher(setting.getPage());
		            if (requestDispatcher != null) {
		            	try {
		            		requestDispatcher.forward(req, resp);
		            	}catch(SocketException se){
                            LOG.error("网络异常：" + se.getMessage());
		            	}catch(FileNotFoundException fnf){
                            LOG.error(" 页面不存在！", fnf);
		            	}catch(ServletException e){
                            LOG.error("JSP运行错误！" + e.getMessage());
		            	}catch(Exception e){
                            LOG.error("JSP运行错误！", e);
		            	}
		            } else {
                        LOG.info("404 Not Found: " + setting.getPage());
		                resp.setContentType("Content-Type: text/html;charset=" + m_strCharacterEncoding);
		                resp.sendError(HttpServletResponse.SC_NOT_FOUND, setting.getPage());
		            }
    			}
    			return;
    		} else {	// 文件
    			if (f.isFile()) {
    				ParentAction pa = new ParentAction();
    				// A false result is only logged; no error status is sent.
    				if(!pa.downloadFile(req, resp, f.getAbsolutePath(), "", null, null, false, false)) {
    					LOG.error("下载文件失败。" + req.getRequestURI());
    				}
				}
    			return;
    		}
    	}
	}
	
	/**
	 * Both paths are made absolute and normalized, so .. segments resolve before comparing;
	 * Path.startsWith compares whole name elements, so /data2/x is not inside /data while /data/x
	 * is.
	 */
	private static boolean isInsideBase(File base, File f) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = f.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath);
	}

	/**
	 * Servlet 设置类
	 */
	protected class Setting implements Cloneable {
		boolean index; 	// 是否 列表展现页面
		String page; 	// 展现列表页路径
		String urlPrefix;	// 映射路径
		String localPath;	// 本地物理目录
		
		public Setting(String strIndex, String strURLPrefix, String strLocalPath) {
			String str;
			// Listing is enabled only when the trimmed page value is longer than three characters;
			// otherwise page stays null.
			if (strIndex != null && (str = strIndex.trim()).length() > 3) {
				index = true;
				page = str;
			} else {
				index = false;
			}
			
			if (strURLPrefix != null) {
				if (!strURLPrefix.startsWith("/")) 
					urlPrefix = "/" + strURLPrefix.trim();
				else
					urlPrefix = strURLPrefix.trim();
				if (urlPrefix.endsWith("/")) 
					urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
			} else {
				urlPrefix = "/";
			}
			
			if(strLocalPath != null) {
				// A path containing % is kept verbatim without a directory check; otherwise it
				// must be an existing directory and is stored absolute, else null, which makes
				// init skip the group.
				if(strLocalPath.indexOf('%') >= 0) {
					localPath = strLocalPath;
				} else {
					File f = new File(strLocalPath.trim());
					if(f.isDirectory() && f.exists())
						localPath = f.getAbsolutePath();
					else 
						localPath = null;
				}
			} else {
				localPath = null;
			}
		}
		
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				return new Setting(page, urlPrefix, localPath);
			}
		}
		
		public final boolean isIndex() {
			return index;
		}
		
		public final String getPage() {
			return page;
		}
		
		public final String getURLPrefix() {
			return urlPrefix;
		}
		
		public final String getLocalPath() {
			return localPath;
		}

		public final void setLocalPath(String localPath) {
			this.localPath = localPath;
		}
	}
}
