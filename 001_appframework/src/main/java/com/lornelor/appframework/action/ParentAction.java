/*
 * Gives request-handling actions a shared base: an init overload stores the request, response,
 * session, servlet config, page context and module entry, and, when automatic multipart parsing is
 * configured and the body is multipart/form-data, swaps the request for a wrapper built around the
 * parsed upload. Subclass code then uses the helpers here to copy parameters into request or
 * session attributes or into objects through reflected setters, to write JSON, forward or
 * redirect, build absolute URLs carrying the session id, stream downloads and parse uploads.
 * Uploaded files are checked against allow or deny extension patterns that the static initializer
 * builds once from configuration. The helpers that write, forward or redirect set the redirected
 * flag so the caller can see the response is already handled. Provider name, application name, the
 * pattern lists and the Spring context are static and shared by every instance.
 */
package com.lornelor.appframework.action;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.servlets.CentralServlet;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.appframework.servlets.XMLPage;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.JSONUtils;
import com.lornelor.appframework.util.Platform;
import com.lornelor.appframework.util.Utility;
import com.lornelor.base.Organization;
import com.lornelor.coreapp.data.User;
import com.lornelor.util.BrowserInfo;
import com.lornelor.util.FileOperation;
import com.lornelor.util.MultipartHttpServletRequest;
import com.lornelor.util.ParamUtils;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;
import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.ServletUtils;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;
import com.oreilly.servlet.multipart.FileRenamePolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 功能Action父类
 * 
 * 所有功能模块定义的<tt>Action</tt>类都应该继承于此类。<br>
 * 这些方法简化了<tt>Action</tt>类子类的编写。
 *
 */
public class ParentAction extends Action {

    /**
     * 缺省输出JSON数据的ContentType
     */
    public static final String DEFAULT_JSON_CONTENT_TYPE = "application/json;charset=utf-8";
    /**
     * 缺省的JSON参数名
     */
    public static final String DEFAULT_JSON_PARAMETER_NAME = "json";
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ParentAction.class);
    
    private static final int LIMIT = 150;
    /**
     * 被忽略的特定扩展名的文件名
     */
    private static StringList denyPatterns = null;
    /**
     * 被允许上传的特定扩展名的文件名
     */
    private static StringList allowPatterns = null;
    /**
     * 是否已经跳转
     */
    private boolean redirected = false;
    /**
     * 是否禁止缓存
     */
    private boolean noCache = true;
    /**
     * 用户
     * */
    private SessionUser sessionUser = null;
    /** 每页显示记录数 */
    private int itemsPerPage;
    
    /** AppMap名称 */
    private String appMapName;
    
    /**
     * Static application name: set from system.app.name by the static initializer once the
     * platform is initialised, otherwise filled lazily by getAppName on first use.
     */
    private static String appName;
    /** 请求对象 */
    private HttpServletRequest request;

    /**
     * 上传文件的请求实例
     */
    private MultipartRequest multipartRequest = null;
    /** 响应对象 */
    private HttpServletResponse response;
    /** HTTP会话对象 */
    private HttpSession session;
    /** Cookie数组 */
    private Cookie[] cookies;
    /** Servlet配置参数 */
    private ServletConfig servletConfig;
    /**
     * Servlet上下文
     */
    private ServletContext servletContext;
    /**
     * JSP页面上下文
     */
    private PageContext pageContext;
    
    /** 构件实体 */
    private TableEntry entry;
    /**
     * XML数据处理类
     */
    private XMLPage xmlPage;
    /**
     * 核心平台Provider名称
     */
    private static String providerName;
    /**
     * Spring ApplicationContext
     */
    private static ApplicationContext springContext;
    static {
        // Built-in deny list, present even without configuration. Each entry is a regular
        // expression that matchesFilePattern applies to the whole file name ignoring case, so
        // ".+\\.jsp" refuses "page.jsp" and "PAGE.JSP" but not "page.jspf", and not a bare ".jsp",
        // because ".+" needs at least one character before the dot. These patterns are consulted
        // only while no allow list is configured.
        denyPatterns = new StringList(20);
        denyPatterns.add(".+\\.jsp");
        denyPatterns.add(".+\\.jspx");
        denyPatterns.add(".+\\.asp");
        denyPatterns.add(".+\\.aspx");
        denyPatterns.add(".+\\.cgi");
        denyPatterns.add(".+\\.asa");
        denyPatterns.add(".+\\.cer");
        denyPatterns.add(".+\\.cdx");
        denyPatterns.add(".+\\.htr");
        denyPatterns.add(".+\\.php");
        denyPatterns.add(".+\\.php3");
        denyPatterns.add(".+\\.php4");
        denyPatterns.add(".+\\.php5");
        denyPatterns.add(".+\\.phtml");
        denyPatterns.add(".+\\.ascx");
        denyPatterns.add(".+\\.cfm");
        denyPatterns.add(".+\\.cfc");
        denyPatterns.add(".+\\.pl");
        denyPatterns.add(".+\\.bat");
        denyPatterns.add(".+\\.cmd");
        denyPatterns.add(".+\\.reg");
        denyPatterns.add(".+\\.sh");

        // denys is reused as scratch space: it first holds the raw deny setting, then each pattern
        // generated from it, and later the allow setting.
        String denys = null;
        // Configuration is read only once the platform is initialised; when the class loads
        // earlier, just the built-in patterns apply, no allow list is built and appName is left
        // for getAppName.
        if(Platform.isInit()) {
            denys = Configuration.get("system.upload.ext.deny");
        } else {
            log.info("核心平台未初始化。");
        }
        if(denys != null && (denys = denys.trim()).length() > 0) {
            // The setting may separate extensions with commas, semicolons or ampersands, so "exe;
            // .js&tar.gz" splits into "exe", " .js" and "tar.gz" before each part is trimmed.
            String[] denyExts = denys.split(",|;|&");
            if(denyExts != null && denyExts.length > 0) {
                for(int i = 0; i < denyExts.length; i++) {
                    denyExts[i] = denyExts[i].trim();
                    // An entry with a dot has every dot escaped and ".+" put in front, so ".js"
                    // becomes ".+\\.js" and "tar.gz" becomes ".+tar\\.gz"; an entry without a dot
                    // gets ".+\\." in front, so "exe" becomes ".+\\.exe". Configured patterns are
                    // appended after the built-in ones.
                    if(denyExts[i].indexOf('.') >= 0) {
                        denys = ".+" + StringUtils.replace(denyExts[i], ".", "\\.");
                    } else {
                        denys = ".+\\." + denyExts[i];
                    }
                    denyPatterns.add(denys);
                }
            }
        }

        // With the platform up, denys now takes the allow setting; otherwise it is still null from
        // its declaration, because the deny block above could not have run, and the allow block
        // below is skipped.
        if(Platform.isInit()) {
            denys = Configuration.get("system.upload.ext.allow");
        }
        // 仅允许特定的扩展名的文件
        if(denys != null && (denys = denys.trim()).length() > 0) {
            String[] allowExts = denys.split(",|;|&");
            if(allowExts != null && allowExts.length > 0) {
                // allowPatterns stays null unless this runs, and checkFileName and filterFile use
                // that null to pick their mode: once an allow list exists, names are accepted only
                // if they match one of its entries, and the deny list, built-in entries included,
                // is ignored. Entries are built exactly like the deny entries above.
                allowPatterns = new StringList(allowExts.length);
                for(int i = 0; i < allowExts.length; i++) {
                    allowExts[i] = allowExts[i].trim();
                    if(allowExts[i].indexOf('.') >= 0) {
                        denys = ".+" + StringUtils.replace(allowExts[i], ".", "\\.");
                    } else {
                        denys = ".+\\." + allowExts[i];
                    }
                    allowPatterns.add(denys);
                }
            }
        }

        if(Platform.isInit()) {
            appName = Configuration.get("system.app.name");
        }
    }
    /**
     * Constructor
     *
     */
    public ParentAction(){
        super();
        if(Platform.isInit()) {
            // The page size comes from system.display.records.per.page, defaulting to "10"; a
            // value that is not an integer makes parseInt throw out of the constructor. Before the
            // platform is initialised itemsPerPage stays 0 and appMapName stays null.
            this.itemsPerPage = Integer.parseInt(Configuration.get("system.display.records.per.page", "10"));
            this.appMapName = Configuration.get("system.app.map.name");
        }
    }

    /**
     * Constructor
     * 
     *  @param l
     */
    public ParentAction(ParentAction l){
        this();
        // The new action shares the other one's request, response, session, config, page context
        // and entry, and re-reads the user from the session. Cookies are not carried over, because
        // this init overload does not set them. If the source request is already a multipart
        // wrapper, a later getMultipartRequest call takes the parsed data from it instead of
        // reading the body again.
        init(l.request, l.response, l.session, l.servletConfig, l.pageContext, l.entry);
    }

    /**
     * 初始化
     * 
     *  @param request
     *  @param response
     *  @param session
     */
    public void init(HttpServletRequest request,HttpServletResponse response,HttpSession session){
        this.request = request;
        this.response = response;
        this.session = session;
        // Only this three-argument overload captures cookies; after either of the other init
        // overloads getCookies returns an empty array.
        this.cookies = request.getCookies();
        // The logged-in user is read from the session attribute SuccessfullyAuthenticatedUser; a
        // null session leaves the user null instead of failing.
        this.sessionUser = session != null ? (SessionUser)session.getAttribute("SuccessfullyAuthenticatedUser") : null;
        // Wrapping comes last in each init overload because it reads the request headers and may
        // replace this.request with a MultipartHttpServletRequest, after which getRequest returns
        // that wrapper rather than the container's request.
        wrapMultipartRequest();
    }

    /**
     * 初始化
     * 
     *  @param request
     *  @param response
     *  @param session
     *  @param servletConfig
     */
    public void init(HttpServletRequest request, HttpServletResponse response, HttpSession session, ServletConfig servletConfig, PageContext pageContext) {
        this.request = request;
        this.response = response;
        this.session = session;
        // Unlike the other overloads this one reads the session without a null check, so a session
        // must be passed.
        this.sessionUser = (SessionUser)session.getAttribute("SuccessfullyAuthenticatedUser");
        this.servletConfig = servletConfig;
        this.pageContext = pageContext;
        // Without a servlet config servletContext stays null, so getApplication returns null and
        // getBean cannot build the Spring context; the exception is logged, not thrown, and its
        // stack trace shows the calling code.
        if(servletConfig != null) {
            this.servletContext = servletConfig.getServletContext();
        } else {
            String showLog = "初始化时没有传递ServletConfig config参数！请程序员检查程序！";
            log.error(showLog, new Exception(showLog));
        }
        wrapMultipartRequest();
    }

    /**
     * 初始化
     * 
     *  @param request
     *  @param response
     *  @param session
     *  @param servletConfig
     *  @param entry
     */
    public void init(HttpServletRequest request, HttpServletResponse response,
            HttpSession session, ServletConfig servletConfig, PageContext pageContext, TableEntry entry) {
        this.request = request;
        this.response = response;
        this.session = session;
        // A null session is allowed here and leaves sessionUser null.
        if(session != null) {
            this.sessionUser = (SessionUser)session.getAttribute("SuccessfullyAuthenticatedUser");
        }
        this.servletConfig = servletConfig;
        this.pageContext = pageContext;
        if(servletConfig != null) {
            this.servletContext = servletConfig.getServletContext();
        } else {
            String showLog = "初始化时没有传递ServletConfig config参数！请程序员检查程序！";
            log.error(showLog, new Exception(showLog));
        }
        // Only this overload and setEntry assign the module entry, so after the shorter overloads
        // getEntry returns null until setEntry is called.
        this.entry = entry;
        wrapMultipartRequest();
    }

    /**
     * 进行request包装
     * 
     */
    private void wrapMultipartRequest(){
        // Only multipart/form-data requests are considered; when automatic parsing is off or
        // fails, initMultipartRequest returns null and the original request object is kept.
        if(isMultipartRequest()) {
            MultipartRequest multi = initMultipartRequest();
            if(multi != null) {
                this.multipartRequest = multi;
                this.request = new MultipartHttpServletRequest(this.multipartRequest, this.request);
            }
        }
    }

    /**
     * 自动调用
     * 
     *  @return
     */
    protected MultipartRequest initMultipartRequest() {
        // Automatic parsing is opt-in through system.auto.init.multipart, default false; without
        // it this returns null and the body is left for an explicit getMultipartRequest call.
        if(request != null && Configuration.get("system.auto.init.multipart", false)) {
            // Uploads land in an hourly folder under system.upload.attach.dir: with "/" as
            // separator the pattern gives "yyyy/MM-dd/HH/", so files go to <attach
            // dir>/data/<year>/<month>-<day>/<hour>/, and getMultipartRequest creates that folder
            // when it is missing.
            String dateDir = Utility.formatDate(Utility.getTimeStamp(), "yyyy" + File.separatorChar + "MM-dd" + File.separatorChar + "HH" + File.separatorChar);
            String subDir = "data" + File.separatorChar + dateDir;
            // A size limit of 0 tells getMultipartRequest to take the limit from
            // system.upload.max.size.
            return getMultipartRequest(new File(getConfigPath("system.upload.attach.dir"), subDir).getAbsolutePath(), 0);
        }
        return null;
    }


    /**
     * 创建MultipartRequest对象
     * @param request
     * @return
     */
    @Override
    public MultipartRequest initMultipartRequest(HttpServletRequest request) {
        if(request != null && Configuration.get("system.auto.init.multipart", false)) {
            // The field is assigned before parsing because getMultipartRequest consults
            // isMultipartRequest, which reads this.request rather than its argument. The caller
            // receives the MultipartRequest; this.request is not wrapped here.
            this.request = request;
            String dateDir = Utility.formatDate(Utility.getTimeStamp(), "yyyy" + File.separatorChar + "MM-dd" + File.separatorChar + "HH" + File.separatorChar);
            String subDir = "data" + File.separatorChar + dateDir;
            return getMultipartRequest(request, new File(getConfigPath("system.upload.attach.dir"), subDir).getAbsolutePath(), 0, null, null, null);
        }
        return null;
    }

    /**
     * 判断当前页面中的<from>是在支持上传文件
     */
    public boolean isMultipartRequest() {
        String contentType = null;
        // The Content-Type header and getContentType usually agree; when both are present the
        // longer one is used, so "multipart/form-data; boundary=x" wins over a bare
        // "multipart/form-data". The request field must already be set, since it is read without a
        // check.
        String header = request.getHeader("Content-Type"), attr = request.getContentType();
        if(header == null && attr != null) {
            contentType = attr;
        } else if(attr == null && header != null) {
            contentType = header;
        } else if(header != null && attr != null) {
            contentType = header.length() > attr.length() ? header : attr;
        }
        // The media type is compared as a lower-cased prefix, so "Multipart/Form-Data; boundary=x"
        // matches, and a missing value on both sides gives false.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
    }
    /**
     * Forwards the request
     * 
     *  @param forwardTo
     *  @throws Exception
     */
    protected void forward(String forwardTo) throws Exception {
        if(forwardTo != null) {
            // The target is first passed through CentralServlet.getRealPage, then handled as
            // external (redirect), absolute within the application, or relative to the current
            // path info.
            forwardTo = CentralServlet.getRealPage(request, forwardTo);
            log.info("转向到 " + forwardTo);
            RequestDispatcher rd = null;
            boolean isBasePath = false;
            int startIndex = forwardTo.indexOf("://");

            // 不是本web应用内的其他功能
            if( (startIndex > 0 && (forwardTo.indexOf('/') < 0 || forwardTo.indexOf('/') > startIndex))) {
                isBasePath = true;
            } else {
                isBasePath = false;
            }
            if(isBasePath) {
                if(forwardTo.indexOf("://./") == startIndex){
                    // 使用直接访问模式，优化URL
                    forwardTo = forwardTo.substring(startIndex + 4);
                }
                // External targets are redirected rather than dispatched and return at once; the
                // flag tells the caller the response has already been handled.
                CentralServlet.sendRedirect(this.request, this.response, forwardTo);
                setIsRedirect(true);
                return;
            } else if(forwardTo.indexOf('/') == 0) {
                // Targets that already start with the current servlet path are dispatched as
                // given.
                if(forwardTo.startsWith(request.getServletPath())) {
                    rd = request.getRequestDispatcher(forwardTo);
                } else {
                    // CS_cu holds the current page path, and this branch needs it set.
                    String currentPage = (String)request.getAttribute("CS_cu"); // "/util/ViewImage.do"
                    // When the directory part of the target equals that of the current page, only
                    // the file name is dispatched, so the dispatcher resolves it against the
                    // current request path rather than the context root; otherwise the absolute
                    // path is used unchanged.
                    if(currentPage.substring(0, currentPage.lastIndexOf('/')).equals(forwardTo.substring(0, forwardTo.lastIndexOf('/')))) {
                        // /entry/ProfileCat.do
                        // /entry/CopyCat.jsp
                        // 两个路径模块部分相同，区别仅仅为处理的Action和JSP
                        forwardTo = forwardTo.substring(forwardTo.lastIndexOf('/') + 1);
                        rd = request.getRequestDispatcher(forwardTo);
                    } else {
                        rd = request.getRequestDispatcher(forwardTo);
                    }
                }
            } else {
                // A relative target is joined to the servlet path plus the directory part of the
                // path info: servlet path "/app", path info "/mod/list" and target "edit.jsp" give
                // "/app/mod/edit.jsp", while a path info without any slash gives "/app/edit.jsp".
                // Path info has to be present on this route.
                String servletPath = request.getPathInfo();
                int start = servletPath.lastIndexOf('/');
                if(start < 0) {
                    forwardTo = request.getServletPath() + "/" + forwardTo;
                } else {
                    forwardTo = request.getServletPath() + servletPath.substring(0, start + 1) + forwardTo;
                }
                rd = request.getRequestDispatcher(forwardTo);
            }
            // The flag is set only after the dispatcher returns, so an exception from the forward
            // leaves it false; a null target does nothing at all.
            rd.forward(request, this.response);
            setIsRedirect(true);
        }
    }

    /**
     * 设置是否进行重定向
     * 
     *  @return boolean
     */
    public final boolean getIsRedirect() {
        // Becomes true once forward, sendRedirect, isReturnJSON or downloadFile has produced
        // output, a redirect or an error redirect; nothing in this class sets it back to false
        // except an explicit setIsRedirect(false).
        return this.redirected;
    }

    /**
     * 设置是否进行重定向
     * 
     *  @param b boolean
     */
    public final void setIsRedirect(boolean b) {
        this.redirected = b;
    }

    /**
     * 设置是否缓存
     * 
     *  @return boolean
     */
    public final boolean getIsNoCache() {
        // Defaults to true; downloadFile clears it so that downloads may be cached.
        return this.noCache;
    }

    /**
     * The base-class hook is answered from the same field, so setIsNoCache and isNoCache agree.
     */
    @Override
    public boolean isNoCache() {
        return getIsNoCache();
    }
    /**
     * 设置是否缓存
     * 
     *  @param b boolean
     */
    @Override
    public final void setIsNoCache(boolean b) {
        this.noCache = b;
    }

    /**
     * 功能说明：取得用户信息
     *
     * 适用范围：公用
     * 
     *  @return SessionUser
     */
    public final SessionUser getUser() {
        // When init found no user, the session attribute is tried again on each call until a user
        // appears; the first non-null user is then kept unless setUser replaces it. A session must
        // exist at that point.
        if(sessionUser == null) {
            sessionUser = (SessionUser)session.getAttribute("SuccessfullyAuthenticatedUser");
        }
        return sessionUser;
    }

    /**
     * 功能说明：设置用户信息
     * @param sessionUser 用户信息
     */
    public void setUser(SessionUser sessionUser) {
        // Replaces the cached user for this action only; the session attribute is left as it is.
        this.sessionUser = sessionUser;
    }

    /**
     * 取得模块实体
     * 
     *  @return Returns the entry.
     */
    public final TableEntry getEntry() {
        return entry;
    }

    /**
     * 设置模块实体
     * 
     *  @param entry 模块实体
     */
    public void setEntry(TableEntry entry) {
        this.entry = entry;
    }

    /**
     * <tt>Action</tt>类响应客户端请求之前会自动调用此函数。<br>
     * 
     * 功能说明：执行doPerform()之前被调用，预处理<br>
     * 
     * 适用范围：公用
     */
    public void preInvoke() {
        // The PROCESS_INVOKE request attribute marks the request as having passed preInvoke; an
        // override that does not call super leaves it unset.
        request.setAttribute("PROCESS_INVOKE", "1");
    }

    /**
     * <tt>Action</tt>类响应客户端请求之后会自动调用此函数。<br>
     * 
     * 功能说明：执行doPerform()之后被调用<br>
     * 
     * 适用范围：公用
     */
    public void postInvoke() {
    }


    /**
     * 检查是否存在ID
     *
     * @param key 标识
     * @param mustVerify 是否一定校验
     * @param paramName 参数名
     * @param l ID数组
     * @return 是否含有ID
     */
    protected boolean idVerify(String key, boolean mustVerify, String paramName, String[] l) {
        // Verification happens only when paramName is null and mustVerify is false, or when
        // paramName is "itemID"; every other combination returns true without looking at any ids.
        if((paramName == null && !mustVerify) || "itemID".equals(paramName)) {
            // 检查itemID参数列表中是否含有正常ID
            int index = 0;
            long id = -1L;
            if(paramName == null) {
                // 许多地方没有传递ID参数，却仍然进行了检查
                l = ParamUtils.getParameters(getRequest(), "itemID", true);
            }
            // Counts the entries that parse as positive longs, skipping non-numbers: {"0", "abc",
            // "-3"} leaves the count at 0 and returns false, while {"abc", "7"} returns true. An
            // empty array also returns false.
            for(int i = 0; i < l.length; i++){
                try {
                    id = Long.parseLong(l[i]);
                    if(id > 0L) index++;
                } catch (NumberFormatException nfe) {
                    // ignore
                }
            }
            if(index == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否返回JSON数据
     *
     * @param objData 准备返回给客户端的数据，多为Vector和任意对象
     * @return 输出数据信息
     */
    public boolean isReturnJSON(Object objData) {
        // Uses the "json" request parameter as the switch and the default JSON content type.
        return isReturnJSON(objData, DEFAULT_JSON_PARAMETER_NAME, null);
    }


    /**
     * 是否返回JSON数据
     *
     * @param objData 准备返回给客户端的数据，多为Vector和任意对象
     * @param parameterName 检查请求param中是否存在此参数
     * @return 输出数据信息
     */
    public boolean isReturnJSON(Object objData, String parameterName) {
        return isReturnJSON(objData, parameterName, null);
    }
    /**
     * 是否返回JSON数据
     *
     * @param objData 准备返回给客户端的数据，多为Vector和任意对象
     * @param parameterName 检查请求param中是否存在此参数
     * @param contentType MIME
     * @return 输出数据信息
     */
    public boolean isReturnJSON(Object objData, String parameterName, String contentType) {
        // A content type counts only when non-empty; otherwise DEFAULT_JSON_CONTENT_TYPE is used.
        boolean hasContentType = contentType != null && contentType.length() > 0;
        // objData, request and response are all required; if any is missing nothing is written,
        // false is returned and the problem is logged with an exception for its stack trace.
        if(objData != null && response != null && request != null) {
            boolean isJSON;
            // With a parameter name, output depends on that request parameter read as a boolean
            // with default false, so a missing parameter means no JSON and a false return.
            if(parameterName != null && parameterName.length() > 0) {
                // 检查是否需要返回JSON数据
                isJSON = ParamUtils.getBooleanParameter(request, parameterName, false);
            } else {
                // 未指定参数名时总是返回JSON数据
                isJSON = true;
            }
            if(isJSON){
                // The content type is set before getWriter is called, since the servlet API
                // applies the charset to the writer only in that order.
                response.setContentType(hasContentType ? contentType : DEFAULT_JSON_CONTENT_TYPE);
                try {
                    response.getWriter().write(JSONUtils.fromObject(objData).toString());
                    // The flag is set so the caller does not also forward to a page; an
                    // IOException returns false and leaves the flag unset.
                    setIsRedirect(true);
                } catch (IOException e) {
                    log.error("输出JSON数据异常：" + e.getMessage(), e);
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            // The log message names each missing argument.
            log.error("参数不正确！" + (objData == null ? "objData为空" : "") + (request == null ? "request对象为空" : "") + (response == null ? "response对象为空" : ""), new Exception("参数不正确！"));
            return false;
        }
    }

    /**
     * 将参数写入到 HttpServletRequest 对象中
     * 当用户同时提交了多个同名参数时，仅仅记录首个值
     */
    public void saveParameterToRequest() {
        saveParameterToRequest(true);
    }

    /**
     * 将参数写入到 HttpServletRequest 对象中
     * @param useFirstValue 是否仅仅采用首个参数值
     */
    public void saveParameterToRequest(boolean useFirstValue) {
        // Every non-empty parameter name becomes a request attribute of the same name, overwriting
        // any attribute already there. A repeated parameter is stored as its whole String[] only
        // when useFirstValue is false; otherwise getParameter gives the first value, so "a=1&a=2"
        // stores "1", or {"1","2"} with useFirstValue false. A single-valued parameter is stored
        // as a String in both modes.
        String name = null, values[] = null;
        for(Enumeration keys = request.getParameterNames(); keys.hasMoreElements();){
            name = String.valueOf(keys.nextElement());
            if(name != null && name.length() > 0){
                values = request.getParameterValues(name);
                if(values != null && values.length > 1 && !useFirstValue) {
                    request.setAttribute(name, values);
                } else {
                    request.setAttribute(name, request.getParameter(name));
                }
            }
        }
    }

    /**
     * 将参数写入到 HttpSession 对象中
     */
    public void saveParameterToSession() {
        saveParameterToSession(true);
    }

    /**
     * 将参数写入到 HttpSession 对象中
     * @param useFirstValue 是否仅仅采用首个参数值
     */
    public void saveParameterToSession(boolean useFirstValue) {
        // Same mapping as saveParameterToRequest, but into the session, where the attributes
        // outlive the request and replace same-named ones from earlier requests; a session must
        // exist.
        String name = null, values[] = null;
        for(Enumeration keys = request.getParameterNames(); keys.hasMoreElements();){
            name = String.valueOf(keys.nextElement());
            if(name != null && name.length() > 0){
                values = request.getParameterValues(name);
                if(values != null && values.length > 1 && !useFirstValue) {
                    session.setAttribute(name, values);
                } else {
                    session.setAttribute(name, request.getParameter(name));
                }
            }
        }
    }

    /**
     * 将参数写入到 HttpServletRequest 对象中
     * @param multipart
     */
    public void saveParameterToRequest(MultipartRequest multipart) {
        saveParameterToRequest(multipart, true);
    }

    /**
     * 将参数写入到 HttpServletRequest 对象中
     * @param multipart
     * @param useFirstValue 是否仅仅采用首个参数值
     */
    public void saveParameterToRequest(MultipartRequest multipart, boolean useFirstValue) {
        // 从MultipartRequest中获取参数
        String name = null, values[] = null;
        // Names and values come from the given MultipartRequest instead of this.request, so the
        // form fields of a multipart post can be copied even when the action's request was never
        // wrapped.
        for(Enumeration keys = multipart.getParameterNames(); keys.hasMoreElements();){
            name = String.valueOf(keys.nextElement());
            if(name != null && name.length() > 0){
                values = multipart.getParameterValues(name);
                if(values != null && values.length > 1 && !useFirstValue) {
                    request.setAttribute(name, values);
                } else {
                    request.setAttribute(name, multipart.getParameter(name));
                }
            }
        }
    }

    /**
     * 将参数写入到 HttpSession 对象中
     * @param multipart
     */
    public void saveParameterToSession(MultipartRequest multipart) {
        saveParameterToSession(multipart, true);
    }

    /**
     * 将参数写入到 HttpSession 对象中
     * @param multipart
     * @param useFirstValue 是否仅仅采用首个参数值
     */
    public void saveParameterToSession(MultipartRequest multipart, boolean useFirstValue) {
        // 从MultipartRequest中获取参数
        String name = null, values[] = null;
        // Session counterpart of the multipart copy above; a session must exist.
        for(Enumeration keys = multipart.getParameterNames(); keys.hasMoreElements();){
            name = String.valueOf(keys.nextElement());
            if(name != null && name.length() > 0){
                values = multipart.getParameterValues(name);
                if(values != null && values.length > 1 && !useFirstValue) {
                    session.setAttribute(name, values);
                } else {
                    session.setAttribute(name, multipart.getParameter(name));
                }
            }
        }
    }


    /**
     * 未升级机构用户实现，返回空值
     */
    protected String getDeptUserID() {
        // The overloads without a user do no lookup and return the empty string, not null.
        log.error("未升级机构用户实现！");
        return "";
    }

    /**
     * 未升级机构用户实现，返回空值
     */
    protected String getDeptUserID(String orgType) {
        log.error("未升级机构用户实现！");
        return "";
    }
    /**
     * 未升级机构用户实现，返回空值
     */
    protected String getDeptUserID(String orgType, boolean exact) {
        log.error("未升级机构用户实现！");
        return "";
    }
    /**
     * A department user yields its own user id; any other user yields the id of the organisation
     * from getDeptUser with a non-exact type match, or "" when that lookup fails, because failure
     * is reported as id -2, which the >= 0 test rejects. A null user also gives "".
     */
    protected String getDeptUserID(User user, String orgType) {
        if(user != null){
            if(user.isDept())
                return user.getUserId();
            Organization org = getDeptUser(user, orgType, false);
            if(org.getID() >= 0L)
                return String.valueOf(org.getID());
        }
        return "";
    }

    /**
     * 返回指定用户的实际机构的部门机构
     * @param user 用户数据
     * @param orgType 所需机构的机构代码
     * @param exact 所需机构的机构代码是否精确匹配
     * @return 机构ID
     */
    protected String getDeptUserID(User user, String orgType, boolean exact) {
        // Same as the overload above, but exact is passed through to the organisation lookup.
        if(user != null){
            if(user.isDept())
                return user.getUserId();
            Organization org = getDeptUser(user, orgType, exact);
            if(org.getID() >= 0L)
                return String.valueOf(org.getID());
        }
        return "";
    }

    /**
     * 返回指定机构所属的部门
     * @param id 现在所属机构ID
     * @param orgType 所需机构的机构代码
     * @param exact 所需机构的机构代码是否精确匹配
     * @return 机构ID
     */
    protected String getDeptUserID(long id, String orgType, boolean exact) {
        // Only ids above 0 are looked up; 0 or a negative id returns "" at once, and a failed
        // lookup also returns "".
        if(id > 0L){
            Organization org = getDeptUser(id, orgType, exact);
            if(org.getID() >= 0L)
                return String.valueOf(org.getID());
        }
        return "";
    }
    /**
     * 获得用户所属机构机构对象，未升级机构用户实现，返回空值
     */
    protected Organization getDeptUser() {
        // These user-less overloads return null, unlike the String versions above that return "".
        log.error("未升级机构用户实现！");
        return null;
    }
    /**
     * 获取用户所属机构对象，未升级机构用户实现，返回空值
     * @param orgType 所需机构的机构代码
     * @return 机构对象
     */
    protected Organization getDeptUser(String orgType) {
        log.error("未升级机构用户实现！");
        return null;
    }
    /**
     * 获取用户所属机构对象，未升级机构用户实现，返回空值
     * @param orgType 所需机构的机构代码
     * @param exact 所需机构的机构代码是否精确匹配
     * @return 机构对象
     */
    protected Organization getDeptUser(String orgType, boolean exact) {
        log.error("未升级机构用户实现！");
        return null;
    }
    /**
     * 获得用户所属机构机构对象
     * @param user 用户对象
     * @param orgType 所需机构的机构代码
     * @return 机构对象
     */
    protected Organization getDeptUser(User user, String orgType) {
        // Delegates with a non-exact type match.
        return getDeptUser(user, orgType, false);
    }
    
    /**
     * 获得用户所属机构机构对象
     * @param user 用户对象
     * @param orgType 所需机构的机构代码
     * @param exact 所需机构的机构代码是否精确匹配
     * @return 机构对象
     */
    protected Organization getDeptUser(User user, String orgType, boolean exact) {
        // The provider name chooses the data source for every Organization built here.
        String provider = getProviderName();
        try {
            // A department user is its own organisation; its user id must parse as a long,
            // otherwise the exception is caught below and the -2 result returned.
            if(user.isDept())
                return new Organization(provider, Long.parseLong(user.getUserId()));
            Organization pUser = new Organization(provider, Long.parseLong(user.getUserId()));
            // A non-empty orgType is passed with exact to getUpOrganization to pick an upper
            // organisation of that type; a null or empty orgType takes getUpOrganization without
            // arguments.
            Organization dept = orgType != null && orgType.length() > 0 ? pUser.getUpOrganization(orgType, exact) : pUser.getUpOrganization();
            if(dept != null) {
                Organization factDept = dept.getFactOrg();
                // The organisation from getFactOrg replaces the found one when it exists with a
                // non-negative id; otherwise the found one is returned.
                return factDept != null && factDept.getID() >= 0L ? factDept : dept;
            } else {
                log.error("无法获取用户上级。" + pUser.getErrorMessage());
            }
        } catch(Exception e) {
            log.error("获取用户所属机构机构对象异常。", e);
        }
        // Any failure, including a null user or a non-numeric id, ends here with an Organization
        // of id -2, so this method does not return null and callers test getID() >= 0.
        return new Organization(provider, -2L);
    }

    /**
     * 获得用户所属机构机构对象
     * @param id 所在部门ID
     * @param orgType 所需机构的机构代码
     * @param exact 所需机构的机构代码是否精确匹配
     * @return 机构对象
     */
    protected Organization getDeptUser(long id, String orgType, boolean exact) {
        String provider = getProviderName();
        try {
            // Here the starting point is an organisation id; it is returned unchanged when
            // isDeptEntity is true, otherwise the same upward lookup and getFactOrg substitution
            // apply.
            Organization pUser = new Organization(provider, id);
            if(pUser.isDeptEntity()) {
                return pUser;
            }
            Organization dept = orgType != null && orgType.length() > 0 ? pUser.getUpOrganization(orgType, exact) : pUser.getUpOrganization();
            if(dept != null) {
                Organization factDept = dept.getFactOrg();
                return factDept != null && factDept.getID() >= 0L ? factDept : dept;
            } else {
                log.error("无法获取用户上级。" + pUser.getErrorMessage());
            }
        } catch(Exception e) {
            log.error("获取用户所属机构机构对象异常。", e);
        }
        // As above, failures give an Organization with id -2.
        return new Organization(provider, -2L);
    }

    /**
     * 获取当前功能的URL
     * @param url 辅助获取方式
     * @return 生成的URL
     */
    public String getRealUrl(String url) {
        // Goes through the two-argument overload, which drops both the prefix and the user.
        return getRealUrl(url, (String)null);
    }

    /**
     * 获取可以访问的URL
     * 
     * @param url URL，例如/UploadMedia/view2.jsp
     * @param regulation URL的前缀（此方法中未使用）
     * @return 生成的URL，例如http://server/appmap/UploadMedia/view2.jsp
     */
    public String getRealUrl(String url, String regulation) {
        // The regulation is discarded and no user is passed, so the URL never gets a sid here.
        return getRealUrl(url, (SessionUser)null, null);
    }
    /**
     * 获取当前功能的URL
     * @param url 辅助获取方式
     * @param user 用户对象
     * @return 生成的URL
     */
    public String getRealUrl(String url, SessionUser user) {
        return getRealUrl(url, user, null);
    }
    /**
     * 获取可以访问的URL，此方法已综合处理了路径的各种情况，适合所有格式的URL
     *
     * 1、可以自动差别带域和不带域的URL
     * 2、保留端口的特性，无端口的自动修改为当前服务器端口
     * 
     * @param url URL，例如/UploadMedia/view2.jsp
     * @param user 用户对象
     * @param regulation URL的前缀，例如"/" 或 "." 或 "http://." 等，也可以不设置
     * @return 生成的URL，例如http://server/appmap/UploadMedia/view2.jsp
     */
    public String getRealUrl(String url, SessionUser user, String regulation) {
        StringBuffer buffer = new StringBuffer("");
        buffer.append(buildUrl(url, regulation != null && (regulation.indexOf('.') > 0 || (regulation.length() == 1 && regulation.charAt(0) == '.')) ? regulation : null));
        if(buffer.length() > 0) {
            // The sid is appended only to absolute results (containing "://") and only once: if
            // "sid=<id>" already appears it is not added again, and "&" or "?" is chosen by
            // whether a "?" is already present.
            if(user != null && buffer.indexOf("://") > 0) {
                // http://开头，并且提供SessionUser对象时加sid参数
                String sid = user.getUserSessionId(false);
                if(sid != null) {
                    if(buffer.indexOf("sid=" + sid) < 0) {
                        if(buffer.indexOf("?") > 0) {
                            buffer.append('&');
                        } else {
                            buffer.append('?');
                        }
                        buffer.append("sid=").append(sid);
                    }
                }
            }
        }
        // addLoginInfoToUrl repeats the same guarded append, so a sid added above is not doubled;
        // without a user, or when the user has no session id, the built URL is returned as is.
        if(user == null || user.getUserSessionId(false) == null){
            return buffer.toString();
        } else {
            return addLoginInfoToUrl(buffer.toString(), user);
        }
    }

    /**
     * 按照 url 和 host 生成正确的URL
     * @param url 完整URL 或 路径 或 相对路径
     * @param host 服务器域名
     * @return 返回URL
     */
    private String buildUrl(String url, String host) {
        // A host equal to the current server name, ignoring case, is dropped, so a relative url is
        // then placed on the request's own server name and port.
        if(host != null && host.equalsIgnoreCase(request.getServerName())){
            host = null;
        }
        // An empty or null url gives "", whatever the host.
        if(url != null && url.length() > 0){
            StringBuffer buffer = new StringBuffer(url.length() + 20);
            String path = null;
            int start;
            // 生成请求URL的协议
            if(host != null && (start = host.indexOf("://")) > 0) {
                path = host.substring(0, start);
                if(host.charAt(host.length() - 1) == '/') {
                    host = host.substring(start + 3, host.length() - 1);
                } else {
                    host = host.substring(start + 3);
                }
            } else {
                if((start = url.indexOf("://")) > 0) {
                    path = url.substring(0, start);
                } else {
                    path = request.getScheme();
                }
            }
            if(!".".equals(host) && (start = url.indexOf("://")) > 0){
                // 带有服务器域名
                buffer.append(path);
                int subEnd = url.indexOf('/', start + 3);
                if(subEnd < 0){
                    subEnd = url.length();
                }
                buffer.append("://");
                if(host != null && host.trim().length() > 0){
                    // 自行设置主机
                    buffer.append(host.trim());
                } else {
                    if(url.indexOf("://.") > 0) {
                        // 用当前服务器名替换主机中的"."
                        host = url.substring(start + 3, subEnd);
                        buffer.append(StringUtils.replace(host, ".", request.getServerName()));
                        if(request.getServerPort() != 80 && request.getServerPort() != 443 && host.indexOf(":") < 0)
                            buffer.append(':').append(request.getServerPort());
                    } else {
                        buffer.append(url.substring(start + 3, subEnd));
                    }
                }
                // host is reused from here on to hold the path part that is appended last.
                host = url.substring(subEnd);
            } else {
                // A relative url, or host ".", is placed on the current server, with its port
                // unless that is 80 or 443; with host "." and an absolute url, the url's own host
                // is dropped and only its path kept. A url with no slash after its host is logged
                // and keeps the host text as its path.
                if(host == null || host.trim().length() == 0 || ".".equals(host)){
                    buffer.append(path);
                    // 不带服务器域名
                    buffer.append("://").append(request.getServerName());
                    if(request.getServerPort() != 80 && request.getServerPort() != 443)
                        buffer.append(':').append(request.getServerPort());
                    if(".".equals(host) && (start = url.indexOf("://")) > 0) {
                        int subEnd = url.indexOf('/', start + 3);
                        if(subEnd > 0){
                            url = url.substring(subEnd);
                        } else {
                            log.error("URL错误：" + url);
                            url = url.substring(start + 3);
                        }
                    }
                } else if(host.length() > 0) {
                    // A relative url with an explicit host is placed on that host with no port
                    // added.
                    buffer.append(path);
                    // 带有服务器域名
                    buffer.append("://").append(host);
                }
                // The context path is added unless the url already starts with it: with context
                // "/app", "x.jsp" and "/x.jsp" both become "/app/x.jsp", and "/app/x.jsp" is left
                // alone.
                if(url.startsWith(request.getContextPath())) {
                    host = url;
                } else {
                    if(url.charAt(0) != '/'){
                        host = new StringBuffer(request.getContextPath() + "/").append(url).toString();
                    } else {
                        host = new StringBuffer(request.getContextPath()).append(url).toString();
                    }
                }
            }
            buffer.append(host);
            return buffer.toString();
        } else {
            return "";
        }
    }

    /**
     * 获取核心数据服务类Provider名称
     * @return 核心数据服务类Provider名称
     */
    public static String getProviderName() {
        // The provider name is cached statically after the first non-null read of
        // base.db.providername; while the setting is missing, each call reads the configuration
        // again and null is returned.
        if(providerName == null) {
            providerName = Configuration.get("base.db.providername", null);
        }
        return providerName;
    }
    /**
     * 获取应用名称
     * @return 应用名称
     */
    public static String getAppName() {
        if(appName == null) {
            // Configuration errors are swallowed so this can be called before the platform is set
            // up; "<未设置>" is returned while no name is known.
            try {
                appName = Configuration.get("system.app.name", null);
            } catch(Exception e) {
                // 初始化平台前的执行代码，一般为安装数据库
            }
        }
        // Util.toChinese is applied on each call to the stored name, which itself stays
        // unconverted.
        return appName == null ? "<未设置>"  : Util.toChinese(appName);
    }
    /**
     * 在URL后面加上登录信息，一般在URL中带有完整域名时使用
     * @param url 原始URL
     * @param user 用户对象
     * @return 生成的URL
     */
    public String addLoginInfoToUrl(String url,SessionUser user) {
        // A null user or url returns url unchanged, as does a user without a session id.
        if(user != null && url != null){
            if(user != null){
                // 带有完整域名可以从另一服务器直接登录
                StringBuffer buffer = new StringBuffer(url);
                String sid = user.getUserSessionId(false);
                if(sid != null) {
                    // 传递sid，实现带登录的调用
                    if(buffer.indexOf("sid=" + sid) < 0) {
                        // The separator depends on a "?" after position 0: "/a.do" becomes
                        // "/a.do?sid=S" and "/a.do?x=1" becomes "/a.do?x=1&sid=S"; an existing
                        // "sid=S" leaves the url as it is.
                        if(buffer.indexOf("?") <= 0){
                            buffer.append('?');
                        } else {
                            buffer.append('&');
                        }
                        buffer.append("sid=").append(sid);
                    }
                }
                return buffer.toString();
            }
        }
        return url;
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * @param obj SPOffice 构件
     */
    public void saveParameterToObject(Object obj) {
        // By default the declared methods, private ones included, are scanned; see the
        // three-argument form.
        saveParameterToObject(obj, false);
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * @param obj SPOffice 构件
     */
    public void saveParameterToObject(MultipartRequest multipart, Object obj) {
        saveParameterToObject(multipart, obj, false);
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * 功能说明：保存客户端录入参数到对象中 
     * 
     * 适用范围：公用
     * 
     *  @param obj 由SetValue,SetProperty,SetProp等组成的SPOffice构件对象
     *  @param onlyPublic 是否只搜索公有方法（而不是本类中所有方法），true可以加快方法扫描速度
     */
    public void saveParameterToObject(Object obj,boolean onlyPublic) {
        if(obj != null){
            Class objClass = obj.getClass();
            // getDeclaredMethods covers only the object's own class, so setters inherited from a
            // superclass are ignored unless onlyPublic is true, which scans public methods only,
            // inherited ones included.
            Method[] methods = onlyPublic ? objClass.getMethods() : objClass.getDeclaredMethods();

            for(int i = 0; i < methods.length; i++){
                String methodName = methods[i].getName();

                if(!methodName.startsWith("set")) continue; // 不是set开头的函数，不予理睬

                Class paraClass[] = methods[i].getParameterTypes();

                if(paraClass.length != 1) continue; // 不是有且只有一个参数的函数，不理睬

                String paraClassName = paraClass[0].getName(); // 参数类型名称

                try{
                    // The request parameter name is the setter name minus "set" with its next
                    // letter lower-cased: setUserName reads "userName" and setURL reads "uRL". A
                    // method named just "set" throws on charAt(3), which the catch below swallows.
                    methodName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4); // 参数名称
                    String value = request.getParameter(methodName); // 获得参数值

                    // Needed because getDeclaredMethods may return private or protected setters,
                    // which invoke would otherwise refuse.
                    methods[i].setAccessible(true);

                    // Missing or empty parameters leave the property untouched, so existing values
                    // survive and a field cannot be cleared through this method.
                    if(value == null || value.equals("")) continue;

                    // Conversion is chosen by the parameter type name; unlisted types are skipped.
                    // Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" set
                    // false, and a char needs exactly one character. Number parsing errors, such
                    // as "12a" for an int, and exceptions thrown by the setter are swallowed per
                    // method, so one bad field does not stop the others.
                    if(paraClassName.equals("java.lang.String")){
                        methods[i].invoke(obj, new Object[]{value});

                    } else if(paraClassName.equals("boolean") || paraClassName.equals("java.lang.Boolean")){
                        methods[i].invoke(obj, new Object[]{Boolean.valueOf(value)});
                    } else if(paraClassName.equals("char") || paraClassName.equals("java.lang.Character")){
                        if(value.length() == 1)
                            methods[i].invoke(obj, new Object[]{new Character(value.charAt(0))});
                    } else if(paraClassName.equals("int") || paraClassName.equals("java.lang.Integer")){
                        methods[i].invoke(obj, new Object[]{new Integer(value)});
                    } else if(paraClassName.equals("short") || paraClassName.equals("java.lang.Short")){
                        methods[i].invoke(obj, new Object[]{new Short(value)});
                    } else if(paraClassName.equals("long") || paraClassName.equals("java.lang.Long")){
                        methods[i].invoke(obj, new Object[]{new Long(value)});
                    } else if(paraClassName.equals("float") || paraClassName.equals("java.lang.Float")){
                        methods[i].invoke(obj, new Object[]{Float.valueOf(value)});
                    } else if(paraClassName.equals("double") || paraClassName.equals("java.lang.Double")){
                        methods[i].invoke(obj, new Object[]{Double.valueOf(value)});
                    } else if(paraClassName.equals("java.util.Date")){
                        // parseDate returns null for text it cannot read, and the setter is then
                        // not called.
                        Date val = parseDate(value); // 支持yyyy-MM-dd HH:mm:ss、yyyy-MM-dd和HH:mm:ss格式
                        if (val != null) {
                            methods[i].invoke(obj, new Object[]{val});
                        }
                    }
                }
                catch(Exception e){
                    // ignore the err
                }
            }
        } else {
            log.debug("setObjectValue方法中obj为空！");
        }
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * 功能说明：保存客户端录入参数到对象中 
     * 
     * 适用范围：公用
     * 
     * @param multipart MultipartRequest
     *  @param obj 由SetValue,SetProperty,SetProp等组成的SPOffice构件对象
     *  @param onlyPublic 是否只搜索公有方法（而不是本类中所有方法），true可以加快方法扫描速度
     */
    public void saveParameterToObject(MultipartRequest multipart, Object obj, boolean onlyPublic) {
        if(obj != null){
            Class objClass = obj.getClass();
            // Same mapping as the request-based version, but values come from the parsed multipart
            // form fields; uploaded files are not passed to setters.
            Method[] methods = onlyPublic ? objClass.getMethods() : objClass.getDeclaredMethods();

            for(int i = 0; i < methods.length; i++){
                String methodName = methods[i].getName();

                if(!methodName.startsWith("set")) continue; // 不是set开头的函数，不予理睬

                Class paraClass[] = methods[i].getParameterTypes();

                if(paraClass.length != 1) continue; // 不是有且只有一个参数的函数，不理睬

                String paraClassName = paraClass[0].getName(); // 参数类型名称

                try{
                    methodName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4); // 参数名称
                    String value = multipart.getParameter(methodName); // 获得参数值

                    methods[i].setAccessible(true);

                    if(value == null || value.equals("")) continue;

                    if(paraClassName.equals("java.lang.String")){
                        methods[i].invoke(obj, new Object[]{value});

                    } else if(paraClassName.equals("boolean") || paraClassName.equals("java.lang.Boolean")){
                        methods[i].invoke(obj, new Object[]{Boolean.valueOf(value)});
                    } else if(paraClassName.equals("char") || paraClassName.equals("java.lang.Character")){
                        if(value.length() == 1)
                            methods[i].invoke(obj, new Object[]{new Character(value.charAt(0))});
                    } else if(paraClassName.equals("int") || paraClassName.equals("java.lang.Integer")){
                        methods[i].invoke(obj, new Object[]{new Integer(value)});
                    } else if(paraClassName.equals("short") || paraClassName.equals("java.lang.Short")){
                        methods[i].invoke(obj, new Object[]{new Short(value)});
                    } else if(paraClassName.equals("long") || paraClassName.equals("java.lang.Long")){
                        methods[i].invoke(obj, new Object[]{new Long(value)});
                    } else if(paraClassName.equals("float") || paraClassName.equals("java.lang.Float")){
                        methods[i].invoke(obj, new Object[]{Float.valueOf(value)});
                    } else if(paraClassName.equals("double") || paraClassName.equals("java.lang.Double")){
                        methods[i].invoke(obj, new Object[]{Double.valueOf(value)});
                    } else if(paraClassName.equals("java.util.Date")){
                        Date val = parseDate(value); // 支持yyyy-MM-dd HH:mm:ss、yyyy-MM-dd和HH:mm:ss格式
                        if (val != null) {
                            methods[i].invoke(obj, new Object[]{val});
                        }
                    }
                }
                catch(Exception e){
                    // ignore the err
                }
            }
        } else {
            log.debug("setObjectValue方法中obj为空！");
        }
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * 功能说明：保存客户端录入参数到对象中 
     * 
     * 适用范围：公用
     * 
     *  @param obj 由SetProp,SettProperty语句组成的构件对象
     */
    public void savePropertyToObject(Object obj){
        if(obj != null){
            Class objClass = obj.getClass();
            Method setProp = null,setPropArray = null;
            try {
                // The object needs a public setProp(String, String) and/or setProp(String,
                // String[]); getMethod finds only public methods, and a missing one is simply left
                // null.
                setProp = objClass.getMethod("setProp", new Class[]{String.class,String.class});
            } catch (Exception e) {
                // Do nothing
            }
            try {
                setPropArray = objClass.getMethod("setProp", new Class[]{String.class,String[].class});
            } catch (Exception e) {
                // Do nothing
            }
            for(Enumeration keys = request.getParameterNames(); keys.hasMoreElements();){
                String key = String.valueOf(keys.nextElement());
                // Each parameter named prop_<name> is passed as (<name>, value), so prop_title=abc
                // calls setProp("title", "abc"); a parameter called just "prop_" is ignored.
                if(key != null && key.startsWith("prop_") && key.length() > 5){
                    String value[] = request.getParameterValues(key);
                    try{
                        // 存在相同键名
                        if(value != null && value.length > 1){
                            // A repeated name goes only to the array overload, with all its
                            // values, and is dropped if that overload is missing; it does not fall
                            // back to the single-value setProp.
                            if(setPropArray != null){
                                setPropArray.invoke(obj, new Object[]{key.substring(5),value});
                            }
                            continue;
                        }
                        if(setProp != null)
                            setProp.invoke(obj, new Object[]{key.substring(5),request.getParameter(key)});
                    } catch(Exception e){
                        // A failing setProp is logged and the remaining parameters are still
                        // processed.
                        log.error("调用setProp()函数异常。", e);
                    }
                }
            }
            // 暂时不处理文件上传时的数据
        } else {
            log.debug("setObjectValue方法中obj为空！");
        }
    }

    /**
     * 保存前台参数到 SPOffice 构件中
     * 
     * 功能说明：保存客户端录入参数到对象中 
     * 
     * 适用范围：公用
     * 
     *  @param multipart MultipartRequest
     *  @param obj 由SetProp,SettProperty语句组成的构件对象
     *  @param attachDir 附件要上传到的子目录
     */
    public void savePropertyToObject(MultipartRequest multipart, Object obj, String attachDir){
        // Same prop_ handling as the request version, with values taken from the multipart form,
        // followed by the upload fields.
        if(obj != null){
            Class objClass = obj.getClass();
            Method setProp = null,setPropArray = null;
            try {
                setProp = objClass.getMethod("setProp", new Class[]{String.class,String.class});
            } catch (Exception e) {
                // Do nothing
            }
            try {
                setPropArray = objClass.getMethod("setProp", new Class[]{String.class,String[].class});
            } catch (Exception e) {
                // Do nothing
            }
            // 从MultipartRequest中获取参数
            for(Enumeration keys = multipart.getParameterNames(); keys.hasMoreElements();){
                String key = String.valueOf(keys.nextElement());
                if(key != null && key.startsWith("prop_") && key.length() > 5){
                    String value[] = multipart.getParameterValues(key);
                    try{
                        // 存在相同键名
                        if(value != null && value.length > 1){
                            if(setPropArray != null){
                                setPropArray.invoke(obj, new Object[]{key.substring(5),value});
                            }
                            continue;
                        }
                        if(setProp != null){
                            // value[0] is the first submitted value.
                            setProp.invoke(obj, new Object[]{key.substring(5),value[0]});
                        }
                    } catch(Exception e){
                        log.error("调用setProp()函数异常。", e);
                    }
                }
            }
            // 如果有文件上传，处理文件
            for(Enumeration keys = multipart.getFileNames(); keys.hasMoreElements();){
                String key = String.valueOf(keys.nextElement());
                if(key != null && key.startsWith("propfile_")){
                    String value = multipart.getFilesystemName(key);

                    if(key.startsWith("propfile_") && key.length() > 9 && value != null && value.length() > 0){
                        String sourcePath = Configuration.get("system.upload.attach.dir");
                        String destinationPath = (attachDir != null && attachDir.length() > 0) ?
                                sourcePath + File.separatorChar + attachDir + File.separatorChar : sourcePath;
                        try{
                            File file = multipart.getFile(key);
                            // 所上传的文件参数值还是需要保存到指定字段中去
                            if(file != null && setProp != null){
                                FileOperation fo = new FileOperation();
                                fo.copyFile(file.getAbsolutePath(), destinationPath);
                                setProp.invoke(obj, new Object[]{key.substring(9), (attachDir != null && attachDir.length() > 0) ? (attachDir + File.separatorChar + value) : value});
                            }
                        } catch(Exception e){
                            log.error("上传文件调用setProp()函数异常。", e);
                        }
                    }
                }
            }
        } else {
            log.debug("setObjectValue方法中obj为空！");
        }
    }

    /**
     * 将字符串转换为日期对象
     * 
     * 适用范围：公用
     * 
     *  @param s
     *  @return java.util.Date
     */
    private static Date parseDate(String s) {
        // The format is picked by separators: '-' and ':' mean date and time, only '-' a date,
        // only ':' a time of day, which falls on the epoch day in the default time zone, and
        // neither gives null. A failed parse also gives null. SimpleDateFormat.parse reads from
        // the start and ignores trailing text, and the default formatter is lenient, so
        // out-of-range fields roll over.
        boolean b = s.indexOf('-') != -1;
        boolean b1 = s.indexOf(':') != -1;
        try {
            if(b && b1)
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            if(b)
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            if(b1)
                return new SimpleDateFormat("HH:mm:ss").parse(s);
            else
                return null;
        } catch(Exception parseexception) {
            return null;
        }
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param redirect 在禁止下载附件后自动跳转的页面URL
     * @param deleted 下载后是否删除
     * @param checkReferer 是否校验Referer来源，防止非本站调用
     * @return 是否成功
     */
    public boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String path, String attachName, String contentType, String redirect, boolean deleted, boolean checkReferer) {
        // 此处是一些接口经过FWServlet后可能生成了新的request和response，导致自定义的属性失效，调用此方法重新恢复赋值
        if(request == null) {
            // Null arguments fall back to the request and response that init stored.
            request = this.request;
        }
        if(response == null) {
            response = this.response;
        }
        // 允许缓存
        if(response != null){
            // Downloads may be cached for 10 seconds, and noCache is cleared so isNoCache reports
            // false for this action.
            setIsNoCache(false);
            response.setHeader("pragma", "max-age=10");
            response.setHeader("Cache-Control", "max-age=10");
        }
        if(request != null && session == null) {
            // An existing session is looked up without creating one; it serves only as a fallback
            // place for the error message.
            session = request.getSession(false);
        }
        // show=true leaves out the attachment Content-Disposition header, so the file is sent
        // without a download name and the browser may show it inline.
        boolean isShowDirect = request == null ? false : ParamUtils.getBooleanParameter(request, "show", false);
        try{
            // An empty path stores a message and falls through to the error redirect at the end,
            // returning false.
            if(path == null || (path = path.trim()).length() == 0){
                if(request != null){
                    request.setAttribute("msg", "没有指定下载的文件，请与系统管理员联系！");
                } else if(session != null) {
                    session.setAttribute("msg", "没有指定下载的文件，请与系统管理员联系！");
                }
            } else {
                String extName = null;
                String lastKnowModifiedTime = request != null ? request.getHeader("If-Modified-Since") : null;
                SimpleDateFormat dateFormat = null;
                File file = null;
                // 最近修改日期设置返回值
                dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                file = new File(path);
                if(file.exists()) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String lastModified = dateFormat.format(new Date(file.lastModified()));
                    if(lastKnowModifiedTime != null && lastKnowModifiedTime.length() > 0 && lastKnowModifiedTime.equals(lastModified)) {
                        // 上次修改时间相同
                        try {
                            response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                            setIsRedirect(true);
                            return true;
                        } catch(IOException e) {
                            log.error("设置上次修改时间时异常。", e);
                        }
                    }
                    response.setHeader("Last-Modified", lastModified);
                }
                if(checkReferer && request != null) {
                    String referer = request.getHeader("Referer");
                    if(referer != null && referer.length() > 0) {
                        String server = request.getServerName();
                        int start = -1;
                        if((start = referer.indexOf("://")) > 0) {
                            int end = referer.indexOf('/', start + 3);
                            if(end < 0) {
                                end = referer.length();
                            }
                            referer = referer.substring(start + 3, end);
                            if((start = referer.indexOf(':')) > 0) {
                                referer = referer.substring(0, start);
                            }
                            if(!referer.equalsIgnoreCase(server)) {
                                // On refusal the message is stored, the redirect sent and false
                                // returned before anything is written; CS_ri, when set, prefixes
                                // the log line.
                                Integer reqCount = (Integer)request.getAttribute("CS_ri");
                                if(request != null) {
                                    request.setAttribute("msg", "请进入系统后再下载。");
                                } else if(session != null) {
                                    session.setAttribute("msg", "请进入系统后再下载。");
                                }
                                setIsRedirect(true);
                                // The default target is the ecMsg page next to the current URI:
                                // "/app/mod/get.do" gives "/app/mod/ecMsg"; when the URI already
                                // ends in "/ecMsg", context path plus servlet path plus "/ecMsg"
                                // is used instead.
                                if(redirect == null || redirect.length() <= 0) {
                                    if(!request.getRequestURI().endsWith("/ecMsg")) {
                                        redirect = getRequestURIPath(request) + "ecMsg";
                                    } else {
                                        redirect = request.getContextPath() + request.getServletPath() + "/ecMsg";
                                    }
                                }
                                try {
                                    CentralServlet.sendRedirect(request, response, redirect);
                                } catch(Exception e) {            
                                    // Do nothing
                                }
        
                                log.info((reqCount != null ? reqCount.toString() + "\t" : "") + "不允许下载文件：" + path);                                
                                return false;
                            }
                        }
                    } else {
                        // With no Referer at all, the download proceeds only if the raw Cookie
                        // header contains "JSESSIONID="; an empty Referer is refused outright.
                        boolean isForbidden = true;
                        if(referer == null) {
                            // 检查Cookie中是否带有sessionId
                            String cookie = request.getHeader("Cookie");
                            if(cookie != null && cookie.indexOf("JSESSIONID=") >= 0) {
                                isForbidden = false;
                            }
                        }
                        if(isForbidden) {
                            Integer reqCount = (Integer)request.getAttribute("CS_ri");
                            if(request != null) {
                                request.setAttribute("msg", "请进入系统后再下载。");
                            } else if(session != null) {
                                session.setAttribute("msg", "请进入系统后再下载。");
                            }
                            setIsRedirect(true);
                            if(redirect == null || redirect.length() <= 0) {
                                if(!request.getRequestURI().endsWith("/ecMsg")) {
                                    redirect = getRequestURIPath(request) + "ecMsg";
                                } else {
                                    redirect = request.getContextPath() + request.getServletPath() + "/ecMsg";
                                }
                            }
                            try {
                                CentralServlet.sendRedirect(request, response, redirect);
                            } catch(Exception e) {            
                                // Do nothing
                            }
    
                            log.info((reqCount != null ? reqCount.toString() + "\t" : "") + "不允许下载文件：" + path);                            
                            return false;
                        }
                    }
                }
                // An unset content type is derived from the file extension through
                // Util.getContentType, with "application/x-msdownload" when nothing is known;
                // extName is then reused below.
                if(contentType == null || contentType.length() <= 0) {
                    // 将文件扩展名(html, jsp, zip)转换成ContentType(text/html,application/octet-stream)
                    extName = FileOperation.getFileExtFromStr(path);
                    contentType = Util.getContentType(extName);
                    if(contentType == null || contentType.length() == 0) {
                        contentType = "application/x-msdownload"; // 未知类型
                    }
                }
                String filePath = null;
                // Separators are normalised to the platform's: where the separator is a backslash,
                // "/" becomes "\", elsewhere "\" becomes "/". The download name is the part after
                // the last separator unless attachName is given, so "a/b/report.pdf" gives
                // "report.pdf".
                if(File.separatorChar == '\\') {
                    filePath = Utility.replaceString(path, "/", File.separator);
                } else {
                    filePath = Utility.replaceString(path, "\\", File.separator);
                }
                String displayName = attachName != null ? attachName : filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
                if(extName == null) {
                    extName = FileOperation.getFileExtFromStr(filePath);
                }
                // 修复IIS在端口转发时Gzip不正常的问题
                if(extName.equalsIgnoreCase("zip") && Configuration.get("system.http.fix.iis.gzip.enable", false)) {
                    int rPort = 80;
                    String requestUrlPrefix = Configuration.get("system.url.prefix");
                    int start = requestUrlPrefix.indexOf("://");
                    int end = -1;
                    if(start > 0) {
                        start = requestUrlPrefix.indexOf(':', start + 3);
                        if(start > 0) {
                            end = requestUrlPrefix.indexOf('/', start);
                            if(end < 0) {
                                end = requestUrlPrefix.length();
                            }
                            try {
                                rPort = Integer.parseInt(requestUrlPrefix.substring(start + 1, end));
                            } catch(Exception e) {
                                // Do nothing
                            }
                        }
                    }
                    if(request != null) {
                        int lPort = request.getServerPort();
                        if(lPort != rPort && lPort != 80 && lPort != 443) {
                            displayName = displayName + ".gz";
                        }
                    }
                }
                response.setContentType(contentType);
                if(displayName.length() > 0 && !isShowDirect) {                    
                    // The name is encoded according to the browser type by encodeFileName.
                    response.setHeader("Content-Disposition", "attachment; filename=" + encodeFileName(request, displayName));
                }
                ServletOutputStream sos = response.getOutputStream();
                // ServletUtils.returnFile copies the file into the stream and throws
                // FileNotFoundException for a missing file, which is handled below with its own
                // message.
                ServletUtils.returnFile(filePath, sos);

                sos.flush();
                response.flushBuffer();
                setIsRedirect(true);
                // 是否下载后删除
                if(deleted) {
                    new FileOperation().delete(filePath);
                }                
                return true;
            }
        } catch (FileNotFoundException fnfe) {
            log.error("无法下载附件：" + fnfe);
            if(request != null) {
                request.setAttribute("msg", "指定附件已不存在，请联系发布人重新发送！");
            } else if(session != null) {
                session.setAttribute("msg", "指定附件已不存在，请联系发布人重新发送！");
            }
        } catch (IOException ioe) {
            if(request != null) {
                request.setAttribute("msg", "下载已被中断！" + ioe.getMessage());
            } else if(session != null) {
                session.setAttribute("msg", "下载已被中断！" + ioe.getMessage());
            }
        } catch (Exception e) {
            Integer reqCount = request != null ? (Integer)request.getAttribute("CS_ri") : null;
            log.error((reqCount != null ? "\t文件下载异常：" : "文件下载异常：") + e.getMessage(), e);
            if(request != null) {
                request.setAttribute("msg", "下载文件异常，请与系统管理员联系！" + e.getMessage());
            } else if(session != null) {
                session.setAttribute("msg", "下载文件异常，请与系统管理员联系！" + e.getMessage());
            }
        }
        // 跳转到..
        setIsRedirect(true);
        if(redirect == null || redirect.length() <= 0) {
            if(request != null) {
                if(!request.getRequestURI().endsWith("/ecMsg")) {
                    redirect = getRequestURIPath(request) + "ecMsg";
                } else {
                    redirect = request.getContextPath() + request.getServletPath() + "/ecMsg";
                }
            }
        }
        try {
            if(redirect != null) {
                CentralServlet.sendRedirect(request, response, redirect);
            }
        } catch(Exception e) {
            // Do nothing
        }
        return false;
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param redirect 在禁止下载附件后自动跳转的页面URL
     * @param deleted 下载后是否删除
     * @return 是否成功
     */
    protected boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String path, String attachName, String contentType, String redirect, boolean deleted) {
        // Checks the Referer by default.
        return downloadFile(request, response, path, attachName, contentType, redirect, deleted, true);
    }    
    
    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param bRedirect 在禁止下载附件后自动跳转的页面URL
     * @return 是否成功
     */
    protected boolean downloadFile(HttpServletRequest request, HttpServletResponse response, String path, String attachName, String contentType, String bRedirect) {
        // Keeps the file and checks the Referer.
        return downloadFile(request, response, path, attachName, contentType, bRedirect, false, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param bRedirect 在禁止下载附件后自动跳转的页面URL
     * @return 是否成功
     */
    protected boolean downloadFile(HttpServletResponse response, String path, String attachName, String contentType, String bRedirect) {
        // Uses the stored request with the given response.
        return downloadFile(request, response, path, attachName, contentType, bRedirect, false, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param bRedirect 在禁止下载附件后自动跳转的页面URL
     * @param deleted 是否下载后删除
     * @return 是否成功
     */
    protected boolean downloadFile(String path, String attachName, String contentType, String bRedirect, boolean deleted) {
        return downloadFile(request, this.response, path, attachName, contentType, bRedirect, deleted, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     * 文件下载后不自动删除
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @param bRedirect 在禁止下载附件后自动跳转的页面URL
     * @return 是否成功
     */
    protected boolean downloadFile(String path, String attachName, String contentType, String bRedirect) {
        // The shorter overloads use the stored request and response, keep the file unless told
        // otherwise and check the Referer; a null redirect means the ecMsg page.
        return downloadFile(request, this.response, path, attachName, contentType, bRedirect, false, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @param contentType 文件类型，null时自动识别
     * @return 是否成功
     */
    protected boolean downloadFile(String path, String attachName, String contentType) {
        return downloadFile(request, response, path, attachName, contentType, null, false, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @param attachName 附件名称，null时自动从文件路径中提取
     * @return 是否成功
     */
    protected boolean downloadFile(String path, String attachName) {
        return downloadFile(request, response, path, attachName, null, null, false, true);
    }

    /**
     * 是否允许用户下载文件。
     * 此方法经过调整在调用后界面显示错误信息，适合应用于附件下载等不允许采用JSON方式返回的情形。
     *
     * @param path 路径
     * @return 是否成功
     */
    protected boolean downloadFile(String path) {
        return downloadFile(request, response, path, null, null, null, false, true);
    }

    /**
     * 获取运行目录
     */
    protected String getRootPath() {
        // A missing setting is logged, but the null or empty value is still returned.
        String root = Configuration.get("system.app.root.dir");
        if(root == null || root.length() == 0){
            log.error("未配置参数system.app.root.dir！");
        }
        return root;
    }
    /**
     * 获取数据目录
     */
    protected String getDataPath() {
        // Falls back to "data" under system.app.root.dir, and creates the directory when it does
        // not exist; the result of mkdirs is not checked.
        String data = Configuration.get("system.runtime.data.dir");
        if(data == null || data.length() == 0){
            log.error("未配置参数system.runtime.data.dir！");
            data = Configuration.get("system.app.root.dir");
            if(data == null || data.length() == 0){
                log.error("未配置参数system.app.root.dir！");
            }
            data = data + File.separatorChar + "data";
        }
        File test = new File(data);
        if(!test.exists()){
            test.mkdirs();
        }
        return data;
    }

    /**
     * 获取指定配置下的文件夹，返回路径并自动创建
     * @param key 配置名称
     * @return 文件夹
     */
    protected String getConfigPath(String key) {
        // Adds a trailing separator and creates the directory: with "/" as separator "/srv/up"
        // becomes "/srv/up/". An unset key is logged and "" returned; an empty value is logged and
        // returned as "" as well.
        String path = Configuration.get(key);
        if(path != null && path.length() != 0){
            if(path.charAt(path.length() - 1) != File.separatorChar) {
                path = path + File.separatorChar; 
            }
            File dir = new File(path);
            if(!dir.exists()) dir.mkdirs();
        } else {
            log.error("未配置参数" + key);
            if(path == null) return "";
        }
        return path;
    }

    /**
     * 在上传的目录下获取MultipartRequest实例
     *
     * @return MultipartRequest
     */
    protected final MultipartRequest getMultipartRequest(){
        // Parses into the configured attachment directory with the default size limit.
        return getMultipartRequest(request,getConfigPath("system.upload.attach.dir"), 0, null, null, null);
    }
    /**
     * 获取MultipartRequest实例
     *
     * @param dir 保存目录
     * @return MultipartRequest
     */
    protected final MultipartRequest getMultipartRequest(String dir){
        // dir here is a configuration key, resolved through getConfigPath, not a directory path.
        return getMultipartRequest(request,getConfigPath(dir), 0, null, null, null);
    }

    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     *
     * @param maxPostSize 最大单个文件最大长度
     * @return MultipartRequest
     */
    protected final MultipartRequest getMultipartRequest(int maxPostSize){
        return getMultipartRequest(request,getConfigPath("system.upload.attach.dir"), maxPostSize, null, null, null);
    }

    /**
     * 以最大单个文件最大长度、文件存放目录获取MultipartRequest实例
     *
     * @param maxPostSize 最大单个文件最大长度
     * @param dir 文件存放目录
     * @return MultipartRequest
     */
    protected final MultipartRequest getMultipartRequest(String dir, int maxPostSize){
        // Here dir is used as a path directly.
        return getMultipartRequest(request,dir, maxPostSize, null, null, null);
    }

    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     * @param dir 文件存放目录
     * @param maxPostSize 最大单个文件最大长度
     * @param fileParams 允许上传的文件参数
     * @return MultipartRequest
     */
    protected final MultipartRequest getMultipartRequest(String dir, int maxPostSize, String fileParams){
        return getMultipartRequest(request,dir, maxPostSize, fileParams, null, null);
    }

    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @param maxPostSize 最大单个文件最大长度
     * @param fileParams 允许上传的文件参数
     * @param encoding 字符编码
     * @param policy 文件重名策略
     * @return MultipartRequest 与request是同一个对象
     */
    public MultipartRequest getMultipartRequest(HttpServletRequest request, String dir, int maxPostSize, String fileParams, String encoding, FileRenamePolicy policy){
        // A request is parsed at most once per action: later calls get the cached instance
        // whatever directory, limit, encoding or allowed fields they pass, so those take effect
        // only on the first call.
        if(multipartRequest != null) return multipartRequest;
        // The multipart test reads this.request, not the request argument.
        if(!isMultipartRequest()) return null;
        // An already wrapped request supplies its parsed data without reading the body again.
        if(request instanceof MultipartHttpServletRequest) {
            multipartRequest = ((MultipartHttpServletRequest)request).getMultipartRequest();
            return multipartRequest;
        }
        // A blank dir means system.upload.attach.dir, or the relative "upload" folder when that is
        // not configured.
        if(dir == null || (dir = dir.trim()).length() == 0){
            // 上传文件放置到相应目录
            dir = getConfigPath("system.upload.attach.dir");
            if(dir.length() == 0) dir = "upload" + File.separatorChar;
        }
        File path = new File(dir);
        if(!path.exists()){
            path.mkdirs();
        }
        // 最大单个文件上传大小最大为100M(104857600)
        if(maxPostSize <= 0){
            maxPostSize = Configuration.get("system.upload.max.size", 104857600);
            if(maxPostSize <= 0) maxPostSize = 104857600; // 默认上传单文件最大为100M
        }
        // A null request argument falls back to this.request.
        if(request == null) {
            request = this.request;
        }
        // 缺省编码使用UTF-8
        try {
            // Creating the MultipartRequest reads the whole body and saves the files into the
            // directory; UTF-8 is used unless an encoding is given, and DefaultFileRenamePolicy
            // unless a policy is given, so a clashing name gets a new name instead of overwriting.
            multipartRequest = new MultipartRequest(request,
                    path.getPath(), maxPostSize, (encoding != null && (encoding = encoding.trim()).length() > 0) ? 
                    encoding : "UTF-8", policy != null ? policy : (FileRenamePolicy)new DefaultFileRenamePolicy());
            // filterFile runs before the field check, so each saved file is checked for its name
            // and extension even if its field is later refused.
            filterFile(multipartRequest);
            if(fileParams != null && fileParams.length() > 0){
                // 仅仅fileParams中含有的参数允许
                StringList params = new StringList(fileParams.split(",|;|&"));
                Enumeration keys = multipartRequest.getFileNames();

                String values = null;
                for(int i = 0; i < params.size(); i++) {
                    String param = params.getString(i).trim();
                    if(param.length() != params.getString(i).length()) {
                        params.set(i, param);
                    }
                }
                
                while(keys.hasMoreElements()){
                    values = (String)keys.nextElement();
                    if(!params.contains(values)){
                        String who = (sessionUser != null ? sessionUser.getUserName() + "(ID" + sessionUser.getUserID() + ")" : "")
                                + (request != null ? ('从' + request.getRemoteAddr()) : "");
                        log.error(who + "提交了不允许的文件参数：" + values + " 文件：" + multipartRequest.getFilesystemName(values));
                        // 删除服务器上无效的参数文件
                        File file = multipartRequest.getFile(values);
                        if(file != null) {
                            file.delete();
                        }
                    }
                }
            }
        } catch(Exception e) {
            // On a parse error null is returned and the request gets msg and url attributes: url
            // is a script link back to the previous page, and msg appends the upload directory
            // inside an HTML comment.
            String bRedirect = "JavaScript:history.go(-1);";
            String bRedirectMsg = "文件上传失败：" + e.getMessage();
            // A message containing "Corrupt form data" is logged with a hint about the form's
            // enctype and script submission instead of a stack trace.
            if(bRedirectMsg.indexOf("Corrupt form data") > 0){
                log.error(bRedirectMsg + "，请确保页面中的表单<form>标签中包含“enctype=\"multipart/form-data\"”，并且onsubmit等事件脚本中没有调用from.submit()。");
            } else {
                log.error(bRedirectMsg + (sessionUser == null ? (request != null ? " IP:" + request.getRemoteAddr() : "") : " 用户：" + sessionUser.getUserName()), e);
            }
            if(request != null) {
                request.setAttribute("msg", new StringBuilder().append(bRedirectMsg).append("，可能是由于网络的影响，您可以尝试减少附件的数量或大小。").append("<!--").append(path.getPath()).append("-->").toString());
                request.setAttribute("url", bRedirect);
            }
            return null;
        }
        return multipartRequest;
    }
    
    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @param maxPostSize 最大单个文件最大长度
     * @return MultipartRequest 重用的request实例
     */
    public final MultipartRequest getMultipartRequest(HttpServletRequest request, String dir, int maxPostSize){
        return getMultipartRequest(request,dir, maxPostSize, null, null, null);
    }
    
    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @param maxPostSize 最大单个文件最大长度
     * @param encoding 字符编码
     * @return MultipartRequest 与request是同一个对象
     */
    public final MultipartRequest getMultipartRequest(HttpServletRequest request, String dir, int maxPostSize, String encoding){
        return getMultipartRequest(request,dir, maxPostSize, null, encoding, null);
    }
    
    /**
     * 以最大单个文件最大长度获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @param maxPostSize 最大单个文件最大长度
     * @param encoding 字符编码
     * @param policy 文件重名策略
     * @return MultipartRequest 与request是同一个对象
     */
    public final MultipartRequest getMultipartRequest(HttpServletRequest request, String dir, int maxPostSize, String encoding, FileRenamePolicy policy){
        return getMultipartRequest(request,dir, maxPostSize, null, encoding, policy);
    }
    
    /**
     * 获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @return MultipartRequest 与request是同一个对象
     */
    public final MultipartRequest getMultipartRequest(HttpServletRequest request, String dir){
        return getMultipartRequest(request,dir, 0, null, null, null);
    }
    
    /**
     * 获取MultipartRequest实例
     * @param request 请求对象
     * @param dir 文件存放目录
     * @param fileParams 允许上传的文件参数（此方法中未使用）
     * @return MultipartRequest 与request是同一个对象
     */
    public final MultipartRequest getMultipartRequest(HttpServletRequest request, String dir, String fileParams){
        return getMultipartRequest(request,dir, 0, null, null, null);
    }
    
    /**
     * 取得HttpServletRequest对象
     *
     * @return returns the HttpServletRequest
     */
    public final HttpServletRequest getRequest(){
        return this.request;
    }

    /**
     * 取得HttpServletResponse对象
     *
     * @return returns the HttpServletResponse
     */
    public final HttpServletResponse getResponse(){
        return this.response;
    }

    /**
     * 取得HttpSession对象
     *
     * @return returns the HttpSession
     */
    public final HttpSession getSession() {
        return this.session;
    }

    /**
     * 取得ServletContext对象
     *
     * @return the servletContext
     */
    protected final ServletContext getApplication() {
        return servletContext;
    }

    /**
     * 取得应用程序控制map名称
     *
     * @return returns the appMapName
     */
    protected final String getAppMapName() {
        return appMapName;
    }

    /**
     * 取得Cookie数组
     *
     * @return returns the Cookie[]
     */
    protected final Cookie[] getCookies() {
        // A missing cookie array becomes an empty one, so callers can loop without a null check.
        return cookies != null ? cookies : new Cookie[0];
    }

    /**
     * 返回每页显示的记录数
     */
    protected final int getItemsPerPage() {
        return itemsPerPage;
    }

    /**
     * 取得ServletConfig对象
     *
     * @return returns the ServletConfig
     */
    protected final ServletConfig getServletConfig(){
        return this.servletConfig;
    }
    /**
     * 返回PageContext对象
     */
    protected PageContext getPageContext() {
        return pageContext;
    }
    /**
     * 取出HttpServletRequest的URI地址，用于重新构建请求地址
     * 
     *  @return java.lang.String 以/结尾的路径
     */
    public final String getRequestURIPath(){
        return getRequestURIPath(request);
    }

    /**
     * 取出HttpServletRequest的URI地址，用于重新构建请求地址
     * 
     * 功能说明：取出HttpServletRequest的URI地址，用于重新构建请求地址 
     * 
     * @param request HttpServletRequest对象
     * 
     *  @return java.lang.String 以/结尾的路径
     */
    public final String getRequestURIPath(HttpServletRequest request){
        // Keeps the URI up to and including its last slash: "/app/mod/list.do" gives "/app/mod/";
        // when the only slash is the leading one, as in "/list.do", the URI is returned unchanged.
        String uri = request.getRequestURI();
        int index = uri.lastIndexOf('/');
        if(index > 0){
            return uri.substring(0, index + 1);
        }
        return uri;
    }

    /**
     * 功能说明：按浏览器类型对下载文件名进行编码
     *
     * 适用范围：公用
     *
     *  @param request   HttpServletRequest
     *  @param fileName  文件的原始名称
     */
    private static final String encodeFileName(HttpServletRequest request, String fileName){
        String tfn = null;
        try{
            // Spaces end up as "%20": URLEncoder turns a space into "+", so "a b.txt" gives
            // "a%20b.txt", while a literal "+" in the name is already "%2B" in that branch.
            String[] before = new  String[]{"+"," "};
            String[] after = new String[]{"%20","%20"};
            BrowserInfo.BROWSER_TYPE bt = new BrowserInfo(request).getType();
                // For TYPE_SAFARI and TYPE_FIREFOX the name's GB2312 bytes are put in the header
                // unchanged by reading them as ISO8859-1; other browser types get UTF-8
                // percent-encoding. An unsupported charset is logged and null returned.
                switch(bt){
                case TYPE_SAFARI:
                case TYPE_FIREFOX:
                    tfn = StringUtils.replace(new String(fileName.getBytes("GB2312"),"ISO8859-1"), before, after);
                    break;
                default:
                    tfn = StringUtils.replace(URLEncoder.encode(fileName,"UTF-8"), before, after);
                    break;
                }
        }catch(UnsupportedEncodingException e) {
            log.error("编码不支持。",e);
            if(log.isInfoEnabled()) log.info("编码不支持：" + e);
        }
        return tfn;
    }

    /**
     * 获取Spring Bean
     * @param beanName Bean名称
     * @return 对象实例
     */
    protected Object getBean(String beanName){
        // The static Spring context is created at most once under a class-wide lock from the
        // servlet context's contextConfigLocation parameter; if creation fails or the parameter is
        // missing, it stays null and the next call tries again.
        synchronized(ParentAction.class) {
        if(springContext == null){
            try {
                ServletContext context = servletContext;
                if(context != null){
                    String confLocation = context.getInitParameter("contextConfigLocation");
                    if(confLocation != null && (confLocation = confLocation.trim()).length() > 0){
                        Platform.setSpringConfigFile(confLocation);
                        // Locations separated by space, comma or semicolon are mapped to real file
                        // paths with a "file:" prefix, so "/WEB-INF/app.xml" becomes "file:"
                        // followed by that file's path inside the deployed web application.
                        String[] parameters = confLocation.split(" |,|;");
                        for(int i = 0; i < parameters.length; i++){
                            // 将相对路径转换为绝对路径
                            parameters[i] = "file:" + context.getRealPath(parameters[i].trim());
                        }
                        springContext = new FileSystemXmlApplicationContext(parameters);
                    } else {
                        log.error("没有配置：contextConfigLocation！");
                    }
                }
            } catch(Exception e) {
                log.error("获取Spring的Context异常！",e);
            }
        }
        }
        if(springContext != null){
            // Exceptions from getBean reach the caller; only a null result is logged here.
            Object o = springContext.getBean(beanName);
            if(o == null){
                log.error("请确认Spring的配置文件设置是否正确，或是否存在bean：" + beanName);
            }
            return o;
        }
        // Without a context, null is returned and the missing configuration logged.
        log.error("请设置Spring配置文件的路径。");
        return null;
    }
    
    
    /**
     * 检查文件名是否被拒绝
     * @return false表示不允许
     */
    protected final boolean checkFileName(String fileName) {
        // Returns true when the name is accepted. With an allow list the name must match one of
        // its patterns; without one it must match none of the deny patterns. A name passing that
        // test is still refused if it contains any of ; : \ / * ? " < > |. Under the built-in list
        // "a.pdf" passes, while "a.JSP" and "a:b.pdf" fail.
        boolean deny = allowPatterns != null;
        
        if(allowPatterns != null) {
            for(int i = 0; i < allowPatterns.size(); i++) {
                if(matchesFilePattern(fileName, allowPatterns.getString(i))) {
                    deny = false;
                    break;
                }
            }
        } else {
            // 检查被禁止的扩展名
            for(int i = 0; i < denyPatterns.size(); i++) {
                if(matchesFilePattern(fileName, denyPatterns.getString(i))) {
                    deny = true;
                    break;
                }
            }
        }
        if(!deny) {
            // 检查文件名中的非法字符
            deny = fileName.matches("^.*[;:\\\\/*?\"<>|]+.*$");
        }
        return !deny;
    }
    
    /**
     * 文件名是否匹配扩展名规则（不区分大小写）
     */
    private static boolean matchesFilePattern(String fileName, String pattern) {
        // The pattern is compiled on each call and must match the whole name, ignoring case.
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(fileName).matches();
    }

    /**
     * 过滤文件上传
     *
     * 文件名不合法的文件被删除，不允许的扩展名的文件被重命名为.error
     */
    protected final void filterFile(MultipartRequest mrequest) {
        if(mrequest == null) {
            log.error("过滤文件时没有指定MultipartRequest对象。");
            return;
        }
        try {
            // Works on the files as saved, using file.getName(), the name on disk after the rename
            // policy. Names with forbidden characters are deleted outright; names refused by the
            // allow or deny list are renamed in place with ".error" added, so "run.jsp" becomes
            // "run.jsp.error" and no longer matches its pattern. An exception is logged and ends
            // the scan for the remaining files.
            Enumeration keys = mrequest.getFileNames();
            if(keys == null)
                return;
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                File file = mrequest.getFile(key);
                if(file == null)
                    continue;
                boolean deny = allowPatterns != null;
                String fileName = file.getName();
                
                if(allowPatterns != null) {
                    for(int i = 0; i < allowPatterns.size(); i++) {
                        if(matchesFilePattern(fileName, allowPatterns.getString(i))) {
                            deny = false;
                            break;
                        }
                    }
                } else {
                    // 检查被禁止的扩展名
                    for(int i = 0; i < denyPatterns.size(); i++) {
                        if(matchesFilePattern(fileName, denyPatterns.getString(i))) {
                            deny = true;
                            break;
                        }
                    }
                }
                if(!deny) {
                    // 检查文件名中的非法字符
                    deny = fileName.matches("^.*[;:\\\\/*?\"<>|]+.*$");
                    if(deny) {
                        log.error("自动删除上传的文件名不合法文件：" + fileName + "\t大小：" + file.length());
                        if(file.exists()) {
                            file.delete();
                        }
                        continue;
                    }
                }
                if(deny && file.exists()) {
                    // The size is read before the move, since the original path no longer exists
                    // afterwards; the log line records whether the move succeeded.
                    long size = file.length();
                    boolean success = new FileOperation().moveFile(file.getPath(), file.getParent() + File.separatorChar + file.getName() + ".error");
                    log.info("上传了不合法文件：" + file.getName() + " 大小：" + size + " | " + success);
                }
            }
        } catch(Exception e) {
            log.error("过滤文件时出现意外：", e);
        }
    }

    /**
     * 发送跳转
     *
     * @param url 要跳转的URL
     */
    protected final void sendRedirect(String url) {
        // An empty url is ignored; the flag is set only when the redirect call returns normally,
        // and its exceptions are swallowed.
        try {
            if(url != null && url.length() > 0){
                CentralServlet.sendRedirect(request, response, url);
                setIsRedirect(true);
            }
        } catch(Exception e) {            
            // Do nothing
        }
    }
    
    /**
     * 设置缺省的页面属性与数据
     */
    protected void fillXMLPageData(){
        // Called by getXMLPage for a new page, so xmlPage is already set; an override that skips
        // super leaves appMapName off the root element.
        xmlPage.getRootElement().setAttribute("appMapName",appMapName);
    }

    /**
     * 供JavaScript模板使用
     */
    public XMLPage getXMLPage() throws FWException{
        // One XMLPage is shared per request: the field is used first, then the xmlPage request
        // attribute, and only then a new page is created, filled with defaults and stored as that
        // attribute for later callers.
        if(xmlPage == null){
            // 尝试从末次请求中获取
            HttpServletRequest request = getRequest();
            xmlPage = (XMLPage)request.getAttribute("xmlPage");
            if(xmlPage == null){
                xmlPage = new XMLPage();
                fillXMLPageData();
                request.setAttribute("xmlPage",xmlPage);
            }
        }
        return xmlPage;
    }
}
