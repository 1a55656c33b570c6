/*
 * Front controller that maps each request path to a configured handler entry and runs it with a
 * login check, a permission check, a per-request transaction and an audit record, then forwards,
 * redirects or renders the resulting page. init reads either one XML configuration or a Platform
 * config plus a mapping file, builds the MappingTable and the handler class loader, queues init
 * tasks, sets debug collection and upload filters, and finally publishes the servlet in the
 * servlet context. doGet and doPost go through dispatch and handleRequest, which use
 * HandlerExecutionChain and showView; doGet_ and doPost_ drive a second path through
 * processRequest, invokeEntry and forwardPage. Shared state is the mapping table and class loader,
 * which reloadMappingIfModified may swap during any request, plus the static upload filter lists
 * and the page helpers getRealPage, sendRedirect and redirect.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.log.AuditLogInterface;
import com.lornelor.appframework.log.AuditLogResourceManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Platform;
import com.lornelor.appframework.util.ValidatingClassLoader;
import com.lornelor.appframework.util.XMLResolver;
import com.lornelor.coreapp.data.AuditLog;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.log.LogMgr;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.user.User;
import com.lornelor.model.util.Globals;
import com.lornelor.util.FileOperation;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;
import com.lornelor.util.MultipartHttpServletRequest;
import com.lornelor.util.ParamUtils;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;
import com.lornelor.util.XMLProperties;
import com.lornelor.util.management.DynamicMBeanAbstract;
import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;
import com.oreilly.servlet.multipart.FileRenamePolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements InitThreadReleaser; releaseInitThread only drops the servlet's reference to the
 * InitThread built in init. The instance is also stored as a servlet-context attribute and exposed
 * as a JMX MBean.
 */
public class CentralServlet extends HttpServlet implements InitThreadReleaser {
	public static final long serialVersionUID = 1L;
	/**
	 * Absolute root of the web application from ServletContext.getRealPath("/"); init copies it,
	 * with a trailing separator, into system.app.root.dir, and the MBean reports it as RealPath.
	 */
	public String m_realPath;
	
	private static final Logger logger=LoggerFactory.getLogger(CentralServlet.class.getName());

	/**
	 * Key under which init stores this servlet in the ServletContext; it is set only after the
	 * setup block completes, so a failed init leaves it unset.
	 */
	public static final String APPLICATION_ATTRIBUTE_NAME="CS";
	/**
	 * Request-attribute keys shared by wrapRequest, processRequest, redirect and the views;
	 * CURRENT_URI holds the full request URI that redirect compares with when choosing a relative
	 * dispatcher path.
	 */
	public static final String CURRENT_URI="CS_cu";
	public static final String CURRENT_QUERY="CS_cq";
	public static final String CURRENT_CMD="CS_cc";
	/**
	 * Real page last shown for this request; showView and forwardPage compare it with the next
	 * target to stop a page from forwarding to itself.
	 */
	public static final String CURRENT_PAGE="CS_cp";
	/**
	 * Page shown before CURRENT_PAGE; keeping this second-to-last value lets showView also catch a
	 * two-step loop such as A to B to A.
	 */
	protected static final String CURRENT_PAGE0="CS_cp0";
	/**
	 * 当前请求地址的配置实体
	 */
	public static final String CURRENT_ENTRY="CS_ce";
	public static final String CURRENT_FORWARD_NAME="CS_cfn";
	/**
	 * Integer id of the CommandInfo for this request; the static getRealPage(request, page) reads
	 * it back so its log lines carry the same id.
	 */
	public static final String CURRENT_REQUEST_ID="CS_ri";
	public static final String APP_MAP_NAME="appMapName";
	/**
	 * Key in LoginInfo holding "className.methodName" of the last handler run for the user.
	 */
	public static final String LAST_METHOD="CS_lm";
	public static final String VERIFY_METHOD_SUFFIX="_verify";
	public static final String VERIFY_URI_SUFFIX="_verify";
	/**
	 * Separator inside a verify message: text before it names a forward page and text after it is
	 * the message, e.g. "retry@&@&Name required" gives page retry and message "Name required".
	 */
	public static final String VERIFY_MSG_SPLIT="@&@&";
	/**
	 * Forward name used for every _verify request, with the outcome in the verifyResult request
	 * attribute.
	 */
	public static final String VERIFY_COMPLETE_PAGE_NAME="verifyComplete";
	/**
	 * Forward name used when validation fails and the validator named no page that the entry
	 * knows.
	 */
	public static final String VERIFY_FAIL_PAGE_NAME="verifyFail";
	/**
	 * Forward name looked up when a request without a user id is refused.
	 */
	public static final String FORWARD_NAME_SESSION_TIMEOUT="session.timeout";
	public static final String PROCESS_INVOKE_VAR_NAME="PROCESS_INVOKE";
	/**
	 * Request parameter that, when true, makes forwardPage send the raw XML through
	 * XSL_PATH_SHOW_XML instead of the page's own stylesheet.
	 */
	public static final String PARAMETER_NAME_SHOW_XML="showXML";
	public static final String XSL_PATH_SHOW_XML="/xsl/iden.xsl";
	/**
	 * XML attribute set to true by addRequestElements on elements copied from the HTTP session, to
	 * tell them apart from request attributes.
	 */
	public static final String XML_ATTRIBUTE_NAME_SESSION = "ss";
	/**
	 * Request attribute that, when true, stops forwardPage from copying request and session
	 * attributes into the XML page.
	 */
	public static final String ATTRIBUTE_NAME_XML_NO_VARIABLE="xmlNoVar";
	/**
	 * Request attribute skipped by addRequestElements so an XMLPage held in the request is not
	 * added into itself.
	 */
	public static final String ATTRIBUTE_NAME_XMLPAGE="xmlPage";
	
	/**
	 * Element names read from the XML configuration in init; each init element gives class,
	 * method, optional interval and start for one InitThread task.
	 */
	public static final String XML_NODE_NAME_VALIDATE_MAPPING_TABLE="validateMappingTable";
	public static final String XML_NODE_NAME_INIT="init";
	public static final String XML_NODE_NAME_INIT_CLASS="class";
	public static final String XML_NODE_NAME_INIT_METHOD="method";
	public static final String XML_NODE_NAME_INIT_INTERVAL="interval";
	public static final String XML_NODE_NAME_INIT_START="start";
	/**
	 * 调试配置节点名称
	 */
	public static final String XML_NODE_NAME_DEBUG="debug";
	/**
	 * 调试数据缓冲池大小配置节点名称
	 */
	public static final String XML_NODE_NAME_DEBUG_POOLSIZE="poolSize";
	/**
	 * 调试数据处理周期秒数配置节点名称
	 */
	public static final String XML_NODE_NAME_DEBUG_INTERVAL="interval";
	/**
	 * 警告请求处理超过分钟数配置节点名称
	 */
	public static final String XML_NODE_NAME_DEBUG_WRANTIME="warntime";
	/**
	 * 调试数据文件存放路径配置节点名称
	 */
	public static final String XML_NODE_NAME_DEBUG_PATH="path";
	/**
	 * 是否支持切换系统配置
	 */
	public static final String XML_NODE_NAME_ALLOW_SWITCH="allowSwitch";
	
	/**
	 * Percent char '%'.
	 */
	private static final char PERCENT_CHAR = '%';
	
	/**
	 * Page buffer size in bytes passed to JspFactory.getPageContext before a handler's init call.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * 初始化线程对象
	 */
	private InitThread initThread=null;
	/**
	 * 请求地址的Mapping表
	 */
	private MappingTable mappingTable=null;
	/**
	 * When true, every request checks MappingTable.isModified and reloads the table; set from
	 * validateMappingTable and changeable through JMX.
	 */
	private boolean autoValidateMappingTable=true;
	/**
	 * Enables loading handler classes through ValidatingClassLoader from
	 * system.classloader.command.directory and its numbered variants.
	 */
	private boolean useValidatingClassLoader=false;
	private ServletContext servletContext;
	/**
	 * Loader handed to MappingTable and XSLTLoader for handler classes; reloadMappingIfModified
	 * replaces it when a ValidatingClassLoader reports itself invalid.
	 */
	private ClassLoader classLoader;
	
	/**
	 * Audit sink chosen by class name from system.audit.log.classname; logAudit and invokeEntry
	 * write one AuditLog per handled request.
	 */
	private AuditLogInterface auditLog;
	/**
	 * 不输出日志的请求地址列表。如果为null时，输出所有请求到日志文件。
	 */
	private Map<String,Object> logExclude;
	/**
	 * Context path of the web app, empty for the root context; it prefixes startup log lines and
	 * names the MBean.
	 */
	private String contextName;
	/**
	 * Servlet path captured from the first request that reaches addRequestElements and reused as
	 * basePath in every later XML page.
	 */
	private String servletPath;
	/**
	 * 字符集编码，默认UTF-8
	 */
	private String characterEncoding = "utf-8";
	
	/**
	 * 是否将处理信息进行采集保存。
	 */
	private boolean debug=false;
	
	/**
	 * 是否允许其他系统登录后自动切换进入。
	 */
	private boolean allowSwitch=true;
	
	/**
	 * Capacity handed to DebugInfoWriter; values below 10 are reset to 1000 at the end of init.
	 */
	private int debugPoolSize=1000;
	
	/**
	 * Debug flush period in milliseconds; it is configured in seconds, so 5 becomes 5000, and
	 * values under 10 fall back to 5000.
	 */
	private long debugInterval=5000;
	
	/**
	 * Threshold in milliseconds above which DebugInfoWriter flags a request; configured in
	 * minutes, so 2 becomes 120000, and anything under 60000 is raised to 60000.
	 */
	private long debugWarnTime=60000;
	
	/**
	 * Created in init only when debug is on, or later through the JMX Debug attribute; the request
	 * entry points push each CommandInfo into it before and after processing.
	 */
	private DebugInfoWriter debugManager;
	
	/**
	 * Static pattern lists shared by every instance; filterUploadedFiles uses the allow list when
	 * one exists and the deny list only when no allow list was configured.
	 */
	private static StringList uploadDenyList=null;
	private static StringList uploadAllowList=null;
	/**
	 * Login provider built at the end of init from ParentAction.getProviderName(); it creates and
	 * refreshes the LoginInfo of each request.
	 */
	private Login login;
	
	public final Login getLogin(){
		return login;
	}
	
	public final MappingTable getMappingTable(){
		return this.mappingTable;
	}

	/**
	 * Only clears the field; the thread itself is not stopped here.
	 */
	public void releaseInitThread() {
		initThread = null;
	}

	/**
	 * Interrupts a running InitThread, stops the debug writer and drops the loader, mapping table
	 * and audit sink, so a later init builds them again from configuration.
	 */
	public void destroy() {
		if (logger!= null)
			logger.info("{}结束CentralServlet。",contextName);
		if (initThread != null)
			initThread.interrupt();
		if (debugManager != null)
			debugManager.destory();
		// 当容器被停止或重新启动时，清空缓存
		classLoader = null;
		initThread = null;
		contextName = null;
		mappingTable = null;
		auditLog = null;
	}

	/**
	 * Startup order: resolve the context name, register the MBean, read the configuration, build
	 * the mapping table and handler class loader, collect init tasks from the XML and from
	 * init-params, settle debug and switch settings, build upload filters and the Login object.
	 * Any Exception in that block becomes a ServletException for the container; the log-exclude
	 * list and the context attribute are set only after the block succeeds.
	 */
	@SuppressWarnings("unchecked")
	public void init(ServletConfig config) throws ServletException {
		try {
			// Called first only to make Globals set up its locale; any Throwable is logged and
			// startup goes on.
			Globals.getLocale();
		} catch (Throwable e) {
			logger.info("初始化时区异常",e);
		}
		servletContext=config.getServletContext();
		contextName=servletContext.getContextPath();
		// With no context path the name comes from system.app.map.name; a root path of "/" is
		// stored as an empty string, so log lines and the MBean name get no prefix.
		if (contextName==null || contextName.length()==0){
			contextName=Configuration.get("system.app.map.name","");
		}
		if (contextName.equals("/")){
			contextName="";
		}
		String servletName=config.getServletName();
		logger.info("{}初始化{}...",contextName,servletName);
		System.out.println(contextName+"初始化"+servletName+"...");
		//注册MBean
		new CentralServletMBean(this,contextName,servletName).registerMBean();
		String path = null;
		List<String[]> initClasses=new ArrayList<String[]>();
		// sConfig becomes true when the XML has a debug element with children, which makes init
		// skip the debug init-params later; sSwitch is never set here, so the allow-switch
		// init-param is always read.
		boolean sConfig=false;
		boolean sSwitch=false;
		try{
			ServletContextResourceLoader loader=new ServletContextResourceLoader(servletContext);
			// The resource loader exists before super.init so the same instance serves
			// Platform.getResource for the config file and for every mapping file below.
			super.init(config);
			System.out.println("默认初始化完成。");
			// 设置资源加载器
			Platform.setResourceLoader(loader);
			//解读配置文件，先从Servlet配置中读取，再从Servlet上下文中读取
			String cfile=config.getInitParameter("config-file");
			String lcfile=config.getInitParameter("logConfig-file");
			String ctxfile=config.getInitParameter("springConfig-file");
			// Each file name is taken from the servlet's init-param first and from the context
			// init-param only when the servlet has none.
			if(cfile==null)
				cfile = servletContext.getInitParameter("config-file");
			if(lcfile==null)
				lcfile = servletContext.getInitParameter("logConfig-file");
			if(ctxfile==null)
				ctxfile = servletContext.getInitParameter("springConfig-file");
			System.out.println("config-file:"+cfile);
			logger.info("config-file:{}", cfile);
			// An .xml config file carries settings and mappings in one document; any other
			// extension is treated as a Platform config file with a separate mapping-file
			// init-param.
			if("xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(cfile))){
				URL url = Platform.getResource(cfile, loader);
				if(url != null){
					InputStream in = url.openStream();
					XMLProperties xmlProperties = new XMLProperties(in, new XMLResolver(), url.toString());
					if(!xmlProperties.isLoad()){
						logger.error("XML配置加载失败：{}", url);
					}else{
						// 设置home目录
						String home = xmlProperties.getProperty("b2cHome", false);
						if(home != null){
							Globals.setHome(home);
						}
						Platform.load(xmlProperties.getDocument().getDocumentElement(), loader);
						// The fresh table receives inline Actions blocks first and then each
						// ActionConfig file, in document order.
						mappingTable = new MappingTable();
						mappingTable.setXSLBase(xmlProperties.getProperty("xslBase", false));
						NodeList nl = xmlProperties.getElements("Actions");
						int size = nl.getLength();
						for (int i = 0; i < size ; i++) {
							Node node = nl.item(i);
							//判断是否有实际Mapping信息
							NodeList mapElements = XMLProperties.getChildNodes(node, "Action");
							// An Actions block is loaded only when its first Action element has
							// child nodes, so empty placeholder blocks add nothing.
							if(mapElements.getLength() > 0 && XMLProperties.getChildNodes(mapElements.item(0), null).getLength() > 0){
								mappingTable.load(node, url, true, null);
							}
						}
						nl = xmlProperties.getElements("ActionConfig");
						size = nl.getLength();
						for (int i = 0; i < size ; i++) {
							Node node = nl.item(i);
							// Each ActionConfig element names a mapping file; validation stays on
							// unless Util.isFalse accepts the validate attribute, and the
							// element's xslBase is passed along with that file.
							String filePath = XMLProperties.getText(node, true);
							if(filePath.length() > 0){
								url = Platform.getResource(filePath, loader);
								if(url != null){
									String xslBase = XMLProperties.getAttributeValue(node, "xslBase");
									String valid = XMLProperties.getAttributeValue(node, "validate");
									in = url.openStream();
									boolean g = mappingTable.loadXML(in, url, !Util.isFalse(valid), xslBase);
									logger.info("加载Mapping：{}{}", url, g?" 成功":" 失败");
								}else{
									logger.error("找不到Mapping资源：{}", filePath);
								}
							}
						}
						// Defaults to true, so the table is checked for changes on every request
						// unless the XML turns this off.
						this.autoValidateMappingTable = xmlProperties.getPropertyBoolean(XML_NODE_NAME_VALIDATE_MAPPING_TABLE, true);
						//读取调度线程列表
						nl = xmlProperties.getElements(XML_NODE_NAME_INIT);
						size = nl.getLength();
						for (int i = 0; i < size ; i++) {
							Node node = nl.item(i);
							// Init tasks from the XML are queued before those from init-params; an
							// entry lacking class or method is skipped while later entries still
							// load.
							String className=XMLProperties.getText(node, XML_NODE_NAME_INIT_CLASS, false);
							String methodName=XMLProperties.getText(node, XML_NODE_NAME_INIT_METHOD, false);
							String intervalName=XMLProperties.getText(node, XML_NODE_NAME_INIT_INTERVAL, false);
							String start=XMLProperties.getText(node, XML_NODE_NAME_INIT_START, false);
							if (className != null && methodName != null  && className.length() > 0 && methodName.length() > 0)
								initClasses.add(new String[]{className,methodName,intervalName,start});
						}
						//调试设置
						nl = xmlProperties.getElements(XML_NODE_NAME_DEBUG);
						// The debug element counts only if it has child nodes; interval is then
						// read in seconds and warntime in minutes, so interval 5 and warntime 1
						// give 5000 ms and 60000 ms.
						if (nl.getLength() > 0 && XMLProperties.getChildNodes(nl.item(0), null).getLength() > 0){
							sConfig = true;
							//设置是否进行调试消息收集
							debug=xmlProperties.getAttributeBoolean("debug.enable", false);
							//设置最大的消息缓存数量
							debugPoolSize=xmlProperties.getPropertyInt("debug.poolSize", 1000);
							//缓冲周期，默认5秒
							debugInterval=xmlProperties.getPropertyInt("debug.interval", 5) * 1000;
							//警告超时毫秒数，单次请求超过该时间会记录事项，默认1分钟
							debugWarnTime = xmlProperties.getPropertyLong("debug.warntime", 1) * 60 * 1000;
							//调试数据文件存放路径
							path=xmlProperties.getProperty("debug.path", false);
						}
						// allowSwitch is read only when the element exists; otherwise the field
						// keeps its default of true.
						nl = xmlProperties.getElements(XML_NODE_NAME_ALLOW_SWITCH);
						if(nl.getLength() > 0)
							this.allowSwitch = xmlProperties.getPropertyBoolean(XML_NODE_NAME_ALLOW_SWITCH, true);
					}
				}else{
					System.out.println("无法加载配置文件："+cfile);
					logger.error("无法加载配置文件：{}",cfile);
				}
			}else{
				System.out.println("logConfig-file:"+lcfile);
				logger.info("logConfig-file:{}", lcfile);
				// Platform loads the config and log config itself here; a failure is only logged,
				// so the servlet still starts with whatever loaded.
				Platform.setConfigFile(cfile);
				Platform.setLogConfigFile(lcfile);
				String msg = null;
				try{
					if(Platform.load(true)){
						msg = contextName + "加载配置文件完成。";
					}else{
						msg = contextName + "加载配置文件有错误。";
					}
					System.out.println(msg);
					logger.info(msg);
				}catch(Throwable e){
					logger.error("基础平台初始化异常，部分功能不可用：{}", e.getMessage(), e);
				}
				// The mapping-file init-param is read only from the servlet config, not the
				// context, and is opened as a plain file path.
				File file=new File(config.getInitParameter("mapping-file"));
				//构建Mapping表
				mappingTable=new MappingTable(file);
			}
			// A blank Spring config value is ignored after trimming.
			if(ctxfile != null && (ctxfile = ctxfile.trim()).length() > 0){
				System.out.println("springConfig-file:"+ctxfile);
				logger.info("springConfig-file:{}", ctxfile);
				Platform.setSpringConfigFile(ctxfile);
			}
			// Called once at startup so the table is reloaded if its sources changed after they
			// were read.
			reloadMappingIfModified();
			logger.info("共有Mapping数：{}",mappingTable.size());
			if (contextName!=null){
				// Stores the context name without its leading slash, using "." for the root
				// context: "/shop" becomes "shop" and "" becomes ".".
				String mapName = contextName.startsWith("/") ? contextName.substring(1) : contextName;
				Configuration.set("system.app.map.name", mapName.length() > 0 ? mapName : ".");
			}
			// getRealPath can return null, as when the application is not unpacked;
			// system.app.root.dir is then left unset.
			m_realPath = servletContext.getRealPath("/");
			if (m_realPath != null && m_realPath.length() > 0){
				Configuration.set("system.app.root.dir",(m_realPath.endsWith(File.separator))?m_realPath:m_realPath+File.separatorChar);
			}
			//得到是否采用从用户指定路径加载处理类的处理方式。
			this.useValidatingClassLoader=Boolean.valueOf(Configuration.get("system.validatingclassloader.enable","false"));
			//如果设置了采用ValidatingClassLoader加载
			if (useValidatingClassLoader && (!(this.classLoader instanceof ValidatingClassLoader) || (!((ValidatingClassLoader)this.classLoader).isValid()))) {
				// 先加载根目录
				File file=null;
				// The base directory key is tried first; if it names an existing directory it
				// creates the ValidatingClassLoader, otherwise it is logged and skipped.
				String odir = Configuration.get("system.classloader.command.directory");
				file=new File(odir);
				if (file.isDirectory() && file.exists()){
					String dir = file.getAbsolutePath();
					this.classLoader=new ValidatingClassLoader(this.getClass().getClassLoader(), dir);
					logger.debug("加载处理类的目录：{}", dir);
				}else{
					logger.info("设置的处理类目录无效：{}", odir);
				}
				
				// 加载其它目录
				for (int i = 1; /* NOP */; i++){
					// Numbered keys directory1, directory2 and so on are read until one is missing
					// or empty; the first valid one creates the loader if the base directory did
					// not, and later ones are added to it.
					String dir = Configuration.get("system.classloader.command.directory" + i);
					if(dir == null || dir.length() <= 0){
						// 如果没有得到，则说明结束
						break;
					}
					file=new File(dir);
					if (file.isDirectory() && file.exists()){
						dir = file.getAbsolutePath();
						if (this.classLoader == null){
							this.classLoader = new ValidatingClassLoader(this.getClass().getClassLoader(), dir);
						}else{
							((ValidatingClassLoader)this.classLoader).addClassDIR(dir);
						}
						logger.debug("加载处理类的目录：{}", dir);
					}else{
						logger.info("设置的处理类目录无效：{}", dir);
					}
				}
			}
			// With no valid configured directory, handlers load through the servlet's own class
			// loader.
			if (this.classLoader==null) {
				this.classLoader=this.getClass().getClassLoader();
				logger.debug("默认加载处理类");
			}
			// MappingTable and XSLTLoader get the same loader before the first request is served.
			mappingTable.setControllerClassLoader(this.classLoader);
			XSLTLoader.init(this.classLoader, servletContext);
			
			// The class name comes from system.audit.log.classname, with AuditLogManager as the
			// default.
			auditLog = AuditLogResourceManager.getAuditLogClass(Configuration.get("system.audit.log.classname", "com.lornelor.appframework.log.AuditLogManager"));
			// 得到编码方式
			String encoding = config.getInitParameter("encoding");
			// A blank encoding init-param keeps utf-8; the value is used by
			// adjustCharacterEncoding and in response content types.
			if (encoding != null && (encoding = encoding.trim()).length() > 0)
				characterEncoding = encoding;
			// 读取初始化线程列表
			String className = null;
			String methodName = null;
			String intervalName = null;
			String startName = null;
			// The first task uses init-class and init-method, later ones init2-..., init3-... and
			// so on; the loop ends at the first index lacking class or method, so the numbering
			// must have no gaps.
			for (int i = 1; i > 0; i++) {
				if (i == 1) {
					className = config.getInitParameter("init-class");
					methodName = config.getInitParameter("init-method");
					intervalName = config.getInitParameter("init-interval");
					startName = config.getInitParameter("init-start");
				} else {
					className = config.getInitParameter("init" + i + "-class");
					methodName = config.getInitParameter("init" + i + "-method");
					intervalName = config.getInitParameter("init" + i + "-interval");
					startName = config.getInitParameter("init" + i + "-start");
				}
				if (className != null && methodName != null  && className.length() > 0 && methodName.length() > 0)
					initClasses.add(new String[]{className, methodName, intervalName, startName});
				else
					break;
			}
			long interval;
			String[] initClass;
			int size = initClasses.size();
			// The first queued task creates the InitThread with a wait of init-wait, default 90;
			// later tasks are added to that same thread. An unparsable interval or wait keeps 0 or
			// 90.
			for (int j = 0; j < size; j++) {
				interval = 0;
				initClass = initClasses.get(j);
				className = initClass[0];
				methodName= initClass[1];
				intervalName = initClass[2];
				startName = initClass[3];
				try{
					if (intervalName != null && intervalName.length() > 0) {
						interval = Long.parseLong(intervalName);
					}
				} catch (Exception e) {}
				if (j == 0) {
					// 第一个初始化线程
					long wait_time = 90;
					String init_wait = config.getInitParameter("init-wait");
					try {
						if (init_wait != null && init_wait.length() > 0)
							wait_time = Long.parseLong(init_wait);
					} catch (Exception e) {}
					initThread = new InitThread(className, methodName, interval, startName, wait_time, config, servletContext,this);
				}else{
					initThread.addInitMethod(className, methodName, interval,startName);
				}
			}
			//是否采用收集调试消息
			if (!sConfig) {
				// Used only when the XML gave no debug settings: debug turns on for "true" in any
				// case or "1", pool size is a count, interval is in seconds and warntime in
				// minutes; unparsable numbers keep the current values.
				String tmp = config.getInitParameter("debug");
				if (tmp != null) {
					if ((tmp.compareToIgnoreCase("true") == 0
							|| tmp.compareTo("1") == 0))
						debug = true;
				}
				tmp = config.getInitParameter("debug-poolsize");
				//设置最大的消息缓存区数量
				if (tmp != null && tmp.length() > 0) {
					try {
						debugPoolSize = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {}
				}
				tmp = config.getInitParameter("debug-interval");
				//设置缓冲区处理周期，单位为秒
				if (tmp != null && tmp.length() > 0) {
					try {
						debugInterval =Long.parseLong(tmp)*1000;
					} catch (NumberFormatException e) {}
				}
				tmp=config.getInitParameter("debug-warntime");
				//警告超时分钟数，单次请求超过该时间会记录事项
				if (tmp!=null && tmp.length()>0) {
					try {
						debugWarnTime=Long.parseLong(tmp)*60*1000;
					} catch (NumberFormatException e) {}
				}
				if (debug) {
					path = config.getInitParameter("debug-path");
				}
			}
			// Clamps apply whatever the source, e.g. debug-warntime 0 gives 0 ms, which is raised
			// to 60000.
			if(debugPoolSize < 10){
				debugPoolSize = 1000;
			}
			if(debugInterval < 10){
				debugInterval = 5 * 1000;
			}
			if(debugWarnTime < 60 * 1000){
				debugWarnTime = 60 * 1000;
			}
			// An empty debug path becomes the file-system separator and any other path gets a
			// trailing separator, e.g. "logs" becomes "logs/" on Unix.
			if(debug){
				if (path==null || path.length()==0){
					path=File.separator;
				}else{
					if (path.charAt(path.length()-1)!=File.separatorChar){
						path+=File.separatorChar;
					}
				}
				debugManager=new DebugInfoWriter(contextName,debugPoolSize, debugWarnTime, debugInterval, path);
			}
			// The allow-switch init-param can only turn switching off, with "false" in any case or
			// "0"; other values leave the earlier setting.
			if (!sSwitch) {
				String tmp = config.getInitParameter("allow-switch");
				//设置是否允许同一系统不同版本之间相互切换
				if (tmp != null) {
					if ((tmp.compareToIgnoreCase("false") == 0
							|| tmp.compareTo("0") == 0)) {
						allowSwitch = false;
					}
				}
			}
			// Built after Platform has loaded so initUploadFilters can read the extra extension
			// lists from Configuration.
			initUploadFilters();
			login = ModelFactory.getLogin(ParentAction.getProviderName());
		}catch (Exception e) {
			// Any Exception from the setup is logged and rethrown as ServletException with the
			// context name in its message; the finally block still logs completion.
			logger.error("初始化时异常：{}",e.getMessage(), e);
			System.out.println("初始化CentralServlet异常："+e);
			throw new ServletException(contextName + "初始化CentralServlet异常：" + e.getMessage(),e);
		}finally{
			logger.info("{}初始化CentralServlet完成。",contextName);
			System.out.println(contextName+"初始化CentralServlet完成。");
		}
		// Runs only after the setup succeeded; the servlet is then published under
		// APPLICATION_ATTRIBUTE_NAME.
		initLogSetting();
		servletContext.setAttribute(APPLICATION_ATTRIBUTE_NAME, this);
	}

	/**
	 * Rebuilds the deny list from fixed script and executable extensions plus
	 * system.upload.ext.deny, and builds the allow list from system.upload.ext.allow. Names are
	 * split on commas, semicolons or ampersands and each becomes a regex: "exe" gives ".+\.exe",
	 * and a name containing a dot such as ".tar.gz" gives ".+\.tar\.gz".
	 */
	private void initUploadFilters() {
		int size = 20;
		uploadDenyList = new StringList(size);
		uploadDenyList.add(".+\\.jsp");
		uploadDenyList.add(".+\\.asp");
		uploadDenyList.add(".+\\.aspx");
		uploadDenyList.add(".+\\.cgi");
		uploadDenyList.add(".+\\.asa");
		uploadDenyList.add(".+\\.cer");
		uploadDenyList.add(".+\\.cdx");
		uploadDenyList.add(".+\\.htr");
		uploadDenyList.add(".+\\.php");
		uploadDenyList.add(".+\\.php3");
		uploadDenyList.add(".+\\.php4");
		uploadDenyList.add(".+\\.php5");
		uploadDenyList.add(".+\\.phtml");
		uploadDenyList.add(".+\\.ascx");		//ASP.NET
		uploadDenyList.add(".+\\.cfm");
		uploadDenyList.add(".+\\.cfc");			//ColdFusion
		uploadDenyList.add(".+\\.pl");
		uploadDenyList.add(".+\\.bat");
		uploadDenyList.add(".+\\.cmd");
		uploadDenyList.add(".+\\.reg");
		uploadDenyList.add(".+\\.sh");
		// 其它扩展名从配置中读取后追加
		
		// 核心平台初始化后才读取配置
		String extList = null;
		// Configuration is read only once Platform is initialised; before that only the fixed
		// patterns apply.
		if(Platform.isInit()){
			extList = Configuration.get("system.upload.ext.deny");
		}else{
			extList = null;
			logger.info("核心平台未初始化。");
		}
		if(extList != null && (extList = extList.trim()).length() > 0){
			String[] names = extList.split(",|;|&");
			if(names != null && names.length > 0){
				for (int i = 0; i < names.length; i++) {
					names[i] = names[i].trim();
					if(names[i].indexOf('.') >= 0){
						extList = ".+" + StringUtils.replace(names[i], ".", "\\.");
					}else{
						extList = ".+\\." + names[i];
					}
					uploadDenyList.add(extList);
				}
			}
		}
		
		if(Platform.isInit()){
			extList = Configuration.get("system.upload.ext.allow");
		}
		// The allow list is built only when system.upload.ext.allow has a value; otherwise the
		// static uploadAllowList keeps its earlier value, which starts as null.
		if(extList != null && (extList = extList.trim()).length() > 0){
			String[] names = extList.split(",|;|&");
			if(names != null && names.length > 0){
				uploadAllowList = new StringList(names.length);
				for (int i = 0; i < names.length; i++) {
					names[i] = names[i].trim();
					if(names[i].indexOf('.') >= 0){
						extList = ".+" + StringUtils.replace(names[i], ".", "\\.");
					}else{
						extList = ".+\\." + names[i];
					}
					uploadAllowList.add(extList);
				}
			}
		}
	}
	
	/**
	 * Parses system.log.exclude, split on commas, semicolons, spaces or tabs, into a key set of
	 * request events whose access log lines are suppressed; a blank setting sets the map to null,
	 * meaning every request is logged. Always returns true.
	 */
	public boolean initLogSetting() {
		String value = Configuration.get("system.log.exclude", null);
		if (value != null && (value = value.trim()).length() > 0) {
			String[] values = value.split(",|;| |\\t");
			logExclude = new HashMap<String,Object>();
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null && (values[i] = values[i].trim()).length() > 0)
					logExclude.put(values[i], null);
			}
		} else {
			logExclude = null;
		}
		return true;
	}

	/**
	 * 调整非IE请求的字符编码
	 * @param info
	 * @param request
	 * @return 是否调整了编码
	 */
	private final boolean adjustCharacterEncoding(CommandInfo info, HttpServletRequest request) {
		// Applies the servlet's encoding only when a User-Agent header is present and does not
		// contain "msie"; returns true only when the encoding actually changed. It must run before
		// any parameter is read, because the servlet API ignores setCharacterEncoding after that.
		String userAgent = request.getHeader("User-Agent");
		if (userAgent != null
				&& userAgent.toLowerCase().indexOf("msie") < 0) {
			try {
				if (characterEncoding.equalsIgnoreCase(request
						.getCharacterEncoding())) {
					return false;
				}
				request.setCharacterEncoding(characterEncoding);
				return true;
			} catch (Exception e) {
				logger.error("{}调整非IE请求时的编码异常。",info!=null?info.getId()+"\t":"",e);
			}
		}
		return false;
	}
	
	/**
	 * 处理GET请求
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected final void doGet_( HttpServletRequest request, HttpServletResponse response)
		throws ServletException,IOException {
		// Alternative GET entry point that runs processRequest; it stores the request id, queues
		// the CommandInfo for debugging and in finally stamps the completion time, rethrowing
		// other exceptions as ServletException.
		CommandInfo info = debug ? new CommandInfo(request,false) : new CommandInfo(false); 
		try {
			request.setAttribute(CURRENT_REQUEST_ID,new Integer(info.getId()));
			if(debug){
				//放到调试队列
				debugManager.pushQueue(info);
			}
			// 调整编码方式，本编码方式只适合于非IE
			adjustCharacterEncoding(info,request);
			processRequest(info,request, response);
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}finally{
			if(debug){
				//收集处理完成时间
				info.setCompleteTime(System.currentTimeMillis());
				debugManager.pushCommandInfo(info);
			}
		}
	}

	/**
	 * 处理POST请求
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected final void doPost_( HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Alternative POST entry point; an application/octet-stream body is first deserialised by
		// construct into request attributes. Completion is recorded when processRequest returns
		// normally or when construct fails.
		CommandInfo info=debug ? new CommandInfo(request,true): new CommandInfo(true);
		request.setAttribute(CURRENT_REQUEST_ID,new Integer(info.getId()));
		if(debug){
			debugManager.pushQueue(info);
		}
		// 调整编码方式，本编码方式只适合于非IE
		adjustCharacterEncoding(info,request);
		
		String ct = request.getContentType();
		// 如果是对象流提交
		if(ct != null && ct.equals("application/octet-stream")){
			try {
				construct(info, request);
			} catch (Exception e) {
				logger.error("{}构造请求时异常。",debug?info.getId()+"\t":"",e);
				if (debug) {
					//收集处理完成时间
					info.setCompleteTime(System.currentTimeMillis());
					debugManager.pushCommandInfo(info);
				}
				throw new ServletException(e);
			}
		}
		processRequest(info, request, response);
		if(debug){
			//收集处理完成时间
			info.setCompleteTime(System.currentTimeMillis());
			debugManager.pushCommandInfo(info);
		}
	}

	/**
	 * 处理GET请求
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected final void doGet( HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Both HTTP methods go through dispatch, differing only in the isPost flag.
		dispatch(request, response, false);
	}
	
	/**
	 * 处理POST请求
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected final void doPost( HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		dispatch(request, response, true);
	}
	
	/**
	 * 请求分发处理
	 * @param request
	 * @param response
	 * @param isPost
	 * @throws ServletException
	 * @throws IOException
	 */
	private final void dispatch( HttpServletRequest request, HttpServletResponse response, 
			final boolean isPost) throws ServletException, IOException {
		// One CommandInfo per request; with debug on it captures request details, is queued before
		// processing and is pushed again with its completion time in finally.
		final CommandInfo info = debug ? new CommandInfo(request,isPost) : new CommandInfo(isPost);
		request.setAttribute(CURRENT_REQUEST_ID, new Integer(info.getId()));
		if(debug){
			debugManager.pushQueue(info);
		}
		try {
			// 调整编码方式，本编码方式只适合于非IE
			adjustCharacterEncoding(info,request);
			
			// 构造请求对象
			if(isPost){
				String ct = request.getContentType();
				if(ct != null && ct.equals("application/octet-stream")){
					try {
						construct(info, request);
					} catch (Exception e) {
						logger.error("{}构造请求时异常。",debug?info.getId()+"\t":"",e);
						throw new ServletException(e);
					}
				}
			}
			// Any Throwable from construct or handleRequest is logged with method and URL, and the
			// client is redirected to system.http.exception.redirect.page, default
			// AdminExceptionPage.shtm resolved against the current servlet path.
			handleRequest(info, request, response);
		} catch (Throwable t) {
			logger.error("{}{} {}请求处理异常：{}",debug?info.getId()+"\t":"",request.getMethod(),request.getRequestURL(), t.getMessage(), t);
			sendRedirect(request, response, getConfigurationPage(request, "system.http.exception.redirect.page", "AdminExceptionPage.shtm"));
		}finally{
			if(debug){
				//收集处理完成时间
				info.setCompleteTime(System.currentTimeMillis());
				debugManager.pushCommandInfo(info);
			}
		}
	}
	
	/**
	 * 处理请求。
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	private final void handleRequest(CommandInfo info, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// handlerExecutionChain
		HandlerExecutionChain chain = null; 
		
		// modelAndView
		ModelAndView mav = null;
		
		// 方法执行过程中发生的异常
		Throwable ex = null;
		// 是否不记录访问日志
		boolean noLog = false;
		
		// Runs one request through its HandlerExecutionChain in a fixed order: resolve the entry,
		// wrap the request, get or build LoginInfo, check permission, open the RequestSession
		// transaction, log, init the handler, pre-handle, check parameters, handle. Every early
		// return or exception still reaches finally, which runs post-handle, sets no-cache
		// headers, shows the view while the response is uncommitted and releases the transaction.
		LoginInfo loginInfo = null;
		RequestSession rs = null;
		GeneralHttpServletResponse ghsresp = null;
		try {
			// 获取请求链
			chain = resolveChain(info, request);
			// 封装并调整请求对象
			request = wrapRequest(info, request, chain);
			TableEntry te = chain.getEntry();
			request.setAttribute(CURRENT_ENTRY, te);
			// Suppression keys on the chain's request event, so logExclude entries must match that
			// value.
			noLog = logExclude != null && logExclude.containsKey(chain.getRequestEvent());
			
			// 此时request已经经过了封装，所以getAttribute需要通过request的getAttribute
			loginInfo = (LoginInfo)request.getAttribute("LOGINFO");
			// A LoginInfo already held in the request is reused; otherwise Login builds one,
			// allowing no user when the entry is a no-user request.
			if(loginInfo == null){
				loginInfo = login.getLoginInfo(request, response, te.isNoUserRequest());
				request.setAttribute("LOGINFO", loginInfo);
			}
			
			// 判断访问权限
			mav = chain.checkPermission(request, response, loginInfo);
			// A non-null ModelAndView from the permission check is the refusal page; returning
			// still runs finally, which shows it.
			if(mav != null){
				return;
			}
			
			// 更新登录验证信息
			if(loginInfo != null){
				// Login state is refreshed and the transaction opened only after the permission
				// check passed, so refused requests never hold a transaction.
				login.update(loginInfo);
			}
			
			// 初始化请求环境，如建立数据库连接等
			rs = new RequestSession(loginInfo, ModelFactory.genTran(loginInfo != null ? loginInfo.getUser() : null), info.getId());
			
			// 记录日志
			if(!noLog){
				logRequest(info, request, loginInfo, rs, chain);
			}
			
			// 记录审计日志
			logAudit(request, loginInfo, chain);
			
			// 数据处理的响应：处理对象初始化时即得到它，处理方法用过的输出在结束时关闭，不再显示视图
			ghsresp = new GeneralHttpServletResponse(response, Configuration.get("system.http.fix.iis.gzip.enable", false), Configuration.get("system.url.prefix"), true);
			// 初始化处理对象
			chain.initHandle(request, ghsresp, this);
			
			// 应用预处理
			if(!chain.isVerifyRequest() && !chain.applyPreHandle(request, response, rs)){
				// Verify requests skip pre-handle; when pre-handle returns false, mav is still
				// null here, so showView falls back to the exception page with status 500.
				return;
			}
			
			// 校验参数
			mav = chain.checkParameter(request, response);
			// A non-null result from checkParameter is the page for invalid input; finally renders
			// it.
			if(mav != null){
				return;
			}
			
			if(!noLog && logger.isDebugEnabled()){
				logger.debug("{}{}进入处理函数。",info!=null?info.getId()+"\t":"",chain.getRequestEvent());
			}
			// The handler writes to the wrapper response, which finally closes before checking
			// whether a view is still needed.
			mav = chain.handle(request, ghsresp, rs);
		} catch(HandlerException e) {
			// A HandlerException with a cause is logged with that cause; without one, code 5 stays
			// out of the error log and only its message becomes msg, while other codes are logged
			// as errors. Its own ModelAndView is used only if nothing was written yet.
			if(e.getCause() != null){
				logger.error("{}处理请求{}异常：{} - {}",
						info!=null?info.getId()+"\t":"",
						chain!=null?chain.getRequestEvent():"",
						e.getCause().getClass().getName(),
						e.getMessage(),
						e);
			}else{
				switch(e.getErrorCode()){
				case 5:
					// 不记入error日志，避免恶意访问，如安全扫描
					request.setAttribute("msg", e.getMessage());
					if(logger.isTraceEnabled()){
						logger.trace("{}{} IP：{}({})",
								info!=null?info.getId()+"\t":"",
								e.getMessage(),
								request.getRemoteAddr(),
								MultipartHttpServletRequest.getRemoteAddr(request));
					}
					break;
				default:
					logger.error("{}处理请求{}异常：{} - {}",
							info!=null?info.getId()+"\t":"",
							chain!=null?chain.getRequestEvent():"",
							e.getClass().getName(), 
							e.getMessage());
					break;
				}
			}
			if(!response.isCommitted()){
				mav = e.getModelAndView();
				ex = e;
			}
		} catch (StackOverflowError e) {
			// A stack overflow is caught on its own so an error page can still be chosen: it is
			// stored in LoginInfo and the request, msg is set, and the chain's error view gets
			// status 500.
			logger.error("内存溢出：{}", e.getMessage(), e);
			if(loginInfo != null){
				loginInfo.setAttribute("exception", e);
			}
			if(!response.isCommitted()){
				ex = new Exception(e);
				request.setAttribute("msg", "内存不足错误");
				if(request.getAttribute("exception") == null && loginInfo != null)
					request.setAttribute("exception", loginInfo.getAttribute("exception"));
				if(mav == null && chain != null){
					mav = chain.getModelAndView("error", 500);
				}
			}
		} catch (Throwable e) {
			// FWException is stored by its cause, or itself without one; any other Throwable is
			// logged with its trace. Either way msg and exception reach the request only if not
			// set yet, and the chain's error view with status 500 is chosen.
			if(!(e instanceof FWException)){
				logger.error("{}处理请求{}异常。",
						info!=null?info.getId()+"\t":"",
						(chain!=null?chain.getRequestEvent():""),
						e);
				if(loginInfo != null){
					loginInfo.setAttribute("exception", e);
				}
			}else{
				if(loginInfo != null){
					Throwable exp = e.getCause();
					if(exp == null){
						exp = e;
					}
					loginInfo.setAttribute("exception", exp);
				}
			}
			// 当response已提交时，不再转向
			if(!response.isCommitted()){
				ex = e;
				if(loginInfo != null){
					loginInfo.setAttribute("msg", e.getMessage());
				}
				if(request.getAttribute("exception") == null && loginInfo != null){
					request.setAttribute("exception", loginInfo.getAttribute("exception"));
					if(request.getAttribute("msg") == null){
						request.setAttribute("msg", loginInfo.getAttribute("msg"));
					}
				}
				if(mav == null && chain != null){
					mav = chain.getModelAndView("error", 500);
				}
			}
		} finally {
			// The nested try makes sure the transaction is released even when post-handle, closing
			// or rendering throws.
			try {
				if(chain != null) {
					// 应用处理完成
					if(!chain.isVerifyRequest()){
						// A post-handle failure is only logged, so it cannot replace the original
						// outcome.
						try {
							chain.applyPostHandle(request, ghsresp, rs, mav);
						} catch (Throwable e) {
							logger.error("执行结束工作异常：{}", e.getMessage(), e);
						}
					}
					if (chain.isNoCache()) {
						// 避免页面缓存
						response.addHeader("pragma", "NO-cache");
						response.addHeader("Cache-Control", "no-cache");
					}
				}
				
				// Records className.methodName of the chain in LoginInfo as LAST_METHOD.
				if(chain != null){
					// 记录最后执行的方法
					loginInfo.setAttribute(CentralServlet.LAST_METHOD, chain.getClassName() + '.' + chain.getMethodName());
				}
				
				// 关闭响应流，注意应在判断是否已提交之前执行
				if(ghsresp != null)
					ghsresp.close();
				
				// 判断是否需要转向
				if (!response.isCommitted()) {
					if (!noLog && logger.isDebugEnabled()) {
						String pageName = mav != null ? mav.getPageName() : null;
						logger.debug("{}{}处理完成显示：{}",
								info!=null?info.getId()+"\t":"",
								(chain!=null?chain.getRequestEvent():""),(pageName != null && pageName.length() > 0) ? pageName : "默认页");
					}
					// showView runs only while the response is uncommitted, so a handler that
					// wrote output or redirected suppresses the view.
					showView(info, request, response, rs, chain, mav, ex);
				}
				if(!noLog && logger.isDebugEnabled()){
					logger.debug("{}完成：{}{}",
							info!=null?info.getId()+"\t":"",
							chain!=null?chain.getRequestEvent()
								:(ex instanceof HandlerException ? ((HandlerException)ex).getRequestEvent() : ""),
							(mav != null) ? " 显示：" + mav.getRealPage() : "");
				}
			}finally{
				// Releases the transaction by its id on every path that created a RequestSession.
				if(rs != null){
					// 无论如何一定要释放事务资源
					ModelFactory.releaseTran(rs.getTranId());
				}
			}
		}
	}
	
	/**
	 * 初始化请求链对象
	 * @param info
	 * @param request
	 * @return
	 * @throws HandlerException
	 * @throws ServletException
	 */
	private final HandlerExecutionChain resolveChain(CommandInfo info, HttpServletRequest request) 
		throws HandlerException, ServletException {
		// 请求地址
		String uri = (String)request.getAttribute("javax.servlet.include.path_info");
		// The path comes from the include path_info attribute when this servlet is the target of
		// an include, else from getPathInfo, else from getServletPath.
		if (uri == null) {
			uri = request.getPathInfo();
			if (uri == null)
				uri = request.getServletPath();
		}
		
		// 重新装载Mapping表
		reloadMappingIfModified();
		
		/*
		 * 尝试从Mapping配置中获取命令相应的处理过程
		 */
		TableEntry te = mappingTable.getEntry(uri);
		// 如果没有，则找到最后匹配的/
		if (te == null) {
			// An unmatched path retries with its last segment, e.g. "/a/b/list.do" tries
			// "/list.do" and, if found, continues with that as the command.
			int k = -1;
			if (uri != null && (k = uri.lastIndexOf('/')) > 0){
				String cuc = uri.substring(k);
				te = mappingTable.getEntry(cuc);
				if(te == null){
					k = 0;
				}else{
					uri = cuc;
				}
			}
			if (k <= 0) {
				if(uri.length() > 8 && uri.charAt(0) == '/'){
					String prefix = uri.toLowerCase();
					String url = null;
					if(prefix.startsWith("/http:/")){
						url = "http://" + uri.substring(7);
					}else if(prefix.startsWith("/https:/")){
						url = "https://" + uri.substring(8);
					}else if(prefix.indexOf("://") > 1){
						url = uri.substring(1);
					}
					if(url != null){
						TableEntry.TableEntryForward entry = new TableEntry.TableEntryForward(":400=" + url, te);
						throw new HandlerException(info, "地址不存在", uri, entry);
					}
				}
				
				// 返回400错误
				logger.error("{}mapping 没有配置：{}访问者{}",info!=null?info.getId()+"\t":"",uri,MultipartHttpServletRequest.getRemoteAddr(request));
				// Any other unknown path sets msg and fails with a 400 forward to the configured
				// exception page, default ecMsg; handleRequest catches the HandlerException.
				request.setAttribute("msg", "路径不存在：" + uri);
				TableEntry.TableEntryForward entry = new TableEntry.TableEntryForward(String.format(":%s=%s", Integer.valueOf(400), getConfigurationPage(request, "system.http.exception.redirect.page", "ecMsg")), te);
				throw new HandlerException(info, "路径不存在", uri, entry);
			}
		}
		// The matched command is stored before wrapRequest runs, because wrapRequest derives
		// appMapName from it.
		request.setAttribute(CURRENT_CMD, uri);
		te.fillAttribute(request, uri);
		// The POST flag comes from CommandInfo when present, else from the HTTP method.
		return new HandlerExecutionChain(uri, info, te, info != null ? info.isPost() : "POST".equals(request.getMethod()));
	}
	
	/**
	 * 显示视图
	 * @param info
	 * @param request
	 * @param response
	 * @param rs
	 * @param chain
	 * @param mav
	 * @param ex
	 * @throws Exception
	 */
	private final void showView(CommandInfo info, HttpServletRequest request, HttpServletResponse response, RequestSession rs,
			HandlerExecutionChain chain, ModelAndView mav, Throwable ex) throws Exception {
		
		// A mav whose real page equals the current or previous page is refused; a missing mav, or
		// one without a view, falls back to the exception page with status 500 and is checked the
		// same way. Example: cp "/list.jsp", cp0 "/edit.jsp", target "/edit.jsp" logs a loop and
		// renders nothing.
		final String cp = (String)request.getAttribute(CURRENT_PAGE);
		final String cp0 = (cp != null) ? (String)request.getAttribute(CURRENT_PAGE0) : null;
		String cp1;
		
		if(mav != null){
			cp1 = mav.getRealPage();
			if((cp != null && cp.equals(cp1)) || (cp0 != null && cp0.equals(cp1))){
				// 如果路径相同
				logger.error("{}发现页面死循环。", info!=null?info.getId()+"\t":"");
				return;
			}
			// Gives the model this request's RequestSession before its view is looked up.
			mav.setRequestSession(rs);
		}
		
		if(mav == null || mav.getView(request) == null){
			mav = ModelAndView.getModelAndView(info, getConfigurationPage(request, "system.http.exception.redirect.page", "ecMsg"), 500, rs);
			cp1 = mav.getRealPage();
			if(mav != null && ((cp != null && cp.equals(cp1)) || (cp0 != null && cp0.equals(cp1)))){
				// 如果路径相同
				logger.error("{}发现页面死循环。", info!=null?info.getId()+"\t":"");
				return;
			}
		}
		
		// 记录上一页，用于避免可能的死循环
		if(cp != null){
			// Shifts the page history: the old current page becomes CURRENT_PAGE0.
			request.setAttribute(CURRENT_PAGE0, cp);
		}
		// CURRENT_PAGE is set unless an exception occurred and no page had been shown yet for this
		// request.
		if(ex == null || cp != null)
			request.setAttribute(CURRENT_PAGE, mav.getRealPage());
		
		renderView(info, mav, request, response);	// 显示页面
	}
	
	/**
	 * 渲染视图
	 * @param info
	 * @param mav
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private final void renderView(CommandInfo info, ModelAndView mav, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Sets the status from the model's error code when it is positive and not 200, then
		// renders with the context name, encoding and this servlet; a null view writes nothing.
		View view = mav.getView(request);
		int errorCode = mav.getErrorCode();
		if(errorCode > 0 && errorCode != 200){
			response.setStatus(errorCode);
		}
		if(view != null){
			view.render(contextName, characterEncoding, this, mav.getModelInternal(), request, response);
		}
	}
	
	/**
	 * 产生审计日志
	 * @param request
	 * @param loginInfo
	 * @param chain
	 * @throws FWException
	 */
	private final void logAudit(HttpServletRequest request, LoginInfo loginInfo, HandlerExecutionChain chain) throws FWException {
		// One record per handled request: user id "-1" when nobody is logged in, the remote
		// address, and the chain's request event as the page.
		AuditLog logInfo = new AuditLog();
		logInfo.setUserId(loginInfo == null ? "-1" : String.valueOf(loginInfo.getUserId()));
		logInfo.setIpAddress(request.getRemoteAddr());
		logInfo.setPageVisited(chain.getRequestEvent());
		auditLog.log(logInfo);
	}
	
	/**
	 * 记录访问日志
	 * @param info
	 * @param request
	 * @param loginInfo
	 * @param rs
	 * @param chain
	 */
	private final void logRequest(CommandInfo info, HttpServletRequest request, LoginInfo loginInfo, RequestSession rs, HandlerExecutionChain chain) {
		// Builds one tab-separated info line: id, event, at debug level also class, method, a
		// _verify suffix and POST, then the client address from MultipartHttpServletRequest and
		// getRemoteAddr, the user if logged in, and the transaction id.
		if (logger.isInfoEnabled()) {
			StringBuffer buf = new StringBuffer();
			boolean isPost;
			if(info != null){
				buf.append(info.getId()).append('\t');
				isPost = info.isPost();
			}else{
				isPost = "POST".equals(request.getMethod());
			}
			buf.append("请求：").append(chain.getRequestEvent());
			if(logger.isDebugEnabled()){
				buf.append("\t类名：").append(chain.getClassName()).append("\t方法：").append(chain.getMethodName());
				if(chain.isVerifyRequest()){
					buf.append(CentralServlet.VERIFY_METHOD_SUFFIX);	// 避免校验方法也被输出时无法正确辨别
				}
				if(isPost){
					buf.append("\tPOST");
				}
			}
			buf.append("\tIP：").append(MultipartHttpServletRequest.getRemoteAddr(request))
				.append(' ').append(request.getRemoteAddr());
			if(loginInfo != null && loginInfo.getUserId() != null){
				String loginName = loginInfo.getLoginName();
				User user = loginInfo.getUser();
				buf.append("\t用户：");
				if(user != null){
					buf.append(user.getName());
				}
				buf.append(" (");
				if(loginName != null){
					buf.append(loginName).append('\t');
				}
				buf.append(loginInfo.getUserId()).append(')');
			}
			buf.append('\t').append(rs.getTranId());
			logger.info(buf.toString());
		}
	}
	
	/**
	 * 封装请求对象以支持上传文件读取。
	 * @param info
	 * @param request
	 * @param chain
	 * @return
	 */
	private final GeneralHttpServletRequest wrapRequest(CommandInfo info, HttpServletRequest request,
			HandlerExecutionChain chain) {
		// Multipart requests get a MultipartRequest from the chain or, if it returns null, an
		// upload into the dated default directory; every request is wrapped in
		// GeneralHttpServletRequest either way.
		GeneralHttpServletRequest ghsreq;
		/** 以下为构造请求对象 */
		if (isMultipart(request)) {
			// 支持文件上传
			MultipartRequest mr = chain.initMultipartRequest(request);
			if(mr == null){
				mr = uploadWithDefaultDir(info, request);
			}
			ghsreq = new GeneralHttpServletRequest(mr, request, servletContext);
		}else{
			ghsreq = new GeneralHttpServletRequest(null, request, servletContext);
		}
		
		String uri = ghsreq.getRequestURI();
		String appMapName;
		// The app map name is the part of the request URI before the command, e.g. "/shop/list.do"
		// with command "/list.do" gives "/shop"; without a match it is the context name.
		Object obj = request.getAttribute(CURRENT_CMD);
		if(obj != null){
			int i = uri.indexOf(obj.toString());
			if (i >= 0){
				appMapName = uri.substring(0, i);
			}else{
				appMapName = contextName;
			}
		}else{
			appMapName = contextName;
		}
		
		request.setAttribute(CentralServlet.CURRENT_URI,uri);
		request.setAttribute(CentralServlet.CURRENT_QUERY, ghsreq.getQueryString());
		request.setAttribute(CentralServlet.APP_MAP_NAME, appMapName);
		return ghsreq;
	}
	
	/**
	 * 从请求流中读取对象表，并将其中的值设置为请求属性。
	 * @param info
	 * @param request
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public final void construct(CommandInfo info, HttpServletRequest request)
			throws Exception {
		// Reads one serialized Map from the body and copies its entries into request attributes;
		// every class in the stream, proxy interfaces included, must pass isAcceptedStreamClass or
		// InvalidClassException aborts the read.
		try {
			// 获取流中的对象
			ObjectInputStream ois = new ObjectInputStream(request
					.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAcceptedStreamClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not accepted");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					for (String name : interfaces) {
						if (!isAcceptedStreamClass(name)) {
							throw new InvalidClassException(name, "class not accepted");
						}
					}
					return super.resolveProxyClass(interfaces);
				}
			};
			// 读取匹配数据
			Map<String, Object> objectTable = (Map<String, Object>) ois.readObject();
			// 把值置到request中
			Set<String> keys = objectTable.keySet();
			for (String key : keys) {
				// The LOGINFO key is skipped so the stream cannot supply the LoginInfo that
				// handleRequest and processRequest read from the request.
				if ("LOGINFO".equals(key)) {
					continue;
				}
				request.setAttribute(key, objectTable.get(key));
			}
		} catch (Exception e) {
			logger.error("{}构造请求时异常。",info!=null?info.getId()+"\t":"",e);
			// Any failure, including a rejected class or a body that is not a Map, is logged and
			// rethrown as a plain Exception without the cause attached.
			throw new Exception("Error retrieving object from stream");
		}
	}
	
	/**
	 * 判断对象流中的类是否为JDK基础类或本框架的类（含数组）。
	 * @param name 类名
	 * @return 是否接受
	 */
	private static boolean isAcceptedStreamClass(String name) {
		// Array names are unwrapped first: "[[Ljava.lang.String;" yields "java.lang.String", while
		// primitive arrays such as "[I" are accepted directly. Any other name must start with
		// "java." or the framework's own package prefix.
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (i < name.length() && name.charAt(i) == 'L' && name.endsWith(";")) {
				name = name.substring(i + 1, name.length() - 1);
			} else {
				return true;
			}
		}
		return name.startsWith("java.") || name.startsWith("com.lornelor.");
	}
	
	/**
	 * 如果映射表改变了就重新加载一下
	 * 
	 */
	private final void reloadMappingIfModified() throws ServletException {
		// When a ValidatingClassLoader says its classes changed, a new loader is built over the
		// same directories, the base key first and then numbered keys until one is empty, and is
		// pushed into MappingTable.
		if (useValidatingClassLoader && classLoader instanceof ValidatingClassLoader && !((ValidatingClassLoader)classLoader).isValid()) {
			// 处理类文件已改变，以新的类加载器从同样的目录重新加载
			ValidatingClassLoader loader = null;
			for (int i = 0; ; i++) {
				String dir = Configuration.get("system.classloader.command.directory" + (i > 0 ? String.valueOf(i) : ""));
				if (i > 0 && (dir == null || dir.length() == 0))
					break;
				File file = new File(dir);
				if (file.isDirectory()) {
					if (loader == null)
						loader = new ValidatingClassLoader(this.getClass().getClassLoader(), file.getAbsolutePath());
					else
						loader.addClassDIR(file.getAbsolutePath());
				}
			}
			// The old loader stays in place when no configured directory exists any more.
			if (loader != null) {
				logger.info("处理类已改变，重新加载。");
				this.classLoader = loader;
				mappingTable.setControllerClassLoader(loader);
			}
		}
		// A reload failure becomes a ServletException for the request that triggered the check.
		if (autoValidateMappingTable && mappingTable.isModified()) {
			try {
				mappingTable.reload();
			} catch (Exception e) {
				logger.error("加载映射表异常。",e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * 处理请求
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private final void processRequest(CommandInfo info, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// 请求地址
		String uri = (String)request.getAttribute("javax.servlet.include.path_info");
		// Resolves the TableEntry like resolveChain, but a URL-like path is redirected straight to
		// that URL. It then builds or refreshes LoginInfo, refuses blocked IPs, checks
		// permissions, runs invokeEntry inside a transaction and, in finally, shows the resulting
		// forward unless the response is committed, always releasing the transaction.
		TableEntry.TableEntryForward forward = null;
		RequestSession rs = null;
		if (uri == null) {
			uri = request.getPathInfo();
			if (uri == null)
				uri = request.getServletPath();
		}
		// The raw request URI and query are stored before the entry is looked up.
		request.setAttribute(CentralServlet.CURRENT_URI,request.getRequestURI());
		request.setAttribute(CentralServlet.CURRENT_QUERY,request.getQueryString());
		
		// 重新装载Mapping表
		reloadMappingIfModified();

		LoginInfo loginInfo = (LoginInfo)request.getAttribute("LOGINFO");
		TableEntry te = mappingTable.getEntry(uri);
		try {
			// 如果没有，则找到最后匹配的/
			if (te == null) {
				int k = -1;
				if (uri != null && (k = uri.lastIndexOf('/')) > 0) {
					String cuc = uri.substring(k);
					te = mappingTable.getEntry(cuc);
					if (te == null)
						k = 0;
					else
						uri = cuc;
				}
				if (k <= 0) {
					if(uri.length() > 8 && uri.charAt(0) == '/'){
						String prefix = uri.toLowerCase();
						String url = null;
						if(prefix.startsWith("/http:/")){
							url = "http://" + uri.substring(7);
						}else if(prefix.startsWith("/https:/")){
							url = "https://" + uri.substring(8);
						}else if(prefix.indexOf("://") > 1){
							url = uri.substring(1);
						}
						if(url != null){
							try {
								// 如果是URL这种方式，则使用redirect重定向
								sendRedirect(request, response, url);
								return;
							} catch (Exception ex1) {
								logger.error("{}重定向异常：{}", info != null ? info.getId() + "\t" : "", uri.substring(1));
							}
						}
					}
					
					logger.error("{}mapping 没有配置：{}访问者{}",info!=null?info.getId()+"\t":"",uri,MultipartHttpServletRequest.getRemoteAddr(request));
					request.setAttribute("msg", "地址不存在：" + uri);
					// With no entry, a 400 forward to the exception page is prepared and
					// FWException thrown, so the catch below keeps that forward and finally shows
					// it.
					forward = new TableEntry.TableEntryForward(":400=" + getConfigurationPage(request, "system.http.exception.redirect.page", "ecMsg"), te);
					
					throw new FWException("地址不存在");
				}
			}
			
			// An existing LoginInfo is refreshed; otherwise one is built from the request,
			// allowing no user for no-user entries.
			if(loginInfo == null){
				loginInfo = login.getLoginInfo(request, response, te.isNoUserRequest());
				request.setAttribute("LOGINFO", loginInfo);
			}else{
				login.update(loginInfo);
			}
			
			String ip = MultipartHttpServletRequest.getRemoteAddr(request);
			//如果Login类中有可能找不到依赖的类就捕获一下
			try{
				// 验证ip
				if (Login.isBlockIP(ip)) {
					// A blocked IP goes to the entry's permission.deny forward; a missing Login
					// dependency class is swallowed, so the check is simply skipped.
					logger.error("{}拒绝已被屏蔽的IP访问：{}",info != null ? info.getId() + "\t" : "", ip);
					forward = te.getForward("permission.deny");
					redirect(info, request, response, (forward!=null) ? forward.getRealPage() : null);
					return;
				}
			}catch(NoClassDefFoundError err){}
			request.setAttribute(CentralServlet.CURRENT_CMD, uri);
			te.fillAttribute(request, uri);
			
			
			// Non-public entries need the user's permission; for public ones only
			// hasPermission(request) is checked, and on failure an SSL entry reached without https
			// goes to permission.deny while any other case goes to session.timeout.
			if (!te.isPublicService()) {
				// 验证是否有web权限
				boolean isOper = te.hasPermission(request,loginInfo);

				if (!isOper) {
					StringBuffer buf = new StringBuffer();
					if(logger.isDebugEnabled()){
						logger.debug("{}{}{}来自{} {}{}试图访问{}，要求{}{}权限。",
								info != null ? info.getId() + "\t" : "",
								loginInfo.getUser() != null ? "用户“"+loginInfo.getLoginName() + '”' : "",
								loginInfo.getUserId() != null ? loginInfo.getUserId() : "", 
								ip,
								request.getScheme(),
								"",
								uri,
								te.isNeedSSL()?"SSL连接及":"",te.getPermissionKey());
					}
					// Each refusal is also written to the LogMgr of the provider named by
					// base.db.providername, default coreProvider, with the user id, any SSL
					// requirement and the permission key.
					String providerName = Configuration.get("base.db.providername","coreProvider");
					LogMgr logMgr=ModelFactory.getLogMgr(providerName,ModelFactory.getUserMgr(providerName));
					if(logMgr != null){
						if (loginInfo.getUserId() != null)
							buf.append("用户：").append(loginInfo.getUserId());
						buf.append("没有");
						if (te.isNeedSSL()) {
							buf.append("SSL连接或");
						}
						buf.append(te.getPermissionKey())
							.append("权限，并试图访问").append(uri);
						logMgr.add(201, 1, (loginInfo.getUserId() != null) ? loginInfo.getUserId() : null, buf.toString(), loginInfo.getSid(), request);
					}
				}
				// A logged-in user is sent to permission.deny; without a user id the request goes
				// to session.timeout with a re-login message.
				if (!isOper) {
					request.setAttribute("msg", "无权访问");
					if (loginInfo.getUserId() != null) { // 已登录
						forward = te.getForward("permission.deny");
						request.setAttribute("msg", "没有对该操作的访问权限，请联系系统管理员！");
						logger.debug("{}完成并拒绝：{} IP:{} 请求地址：{}",
							info != null ? info.getId() + "\t" : "",
							loginInfo.getLoginName(), ip, uri);
					} else {
						forward = te.getForward(FORWARD_NAME_SESSION_TIMEOUT);
						if (loginInfo.getUserId() == null) {
							request.setAttribute("msg", "由于您长时间未进行操作，为了数据安全，请重新登录！");
						} else {
							request.setAttribute("msg", "您的操作被拒绝！如果您确认有此系统的使用权，请联系并告诉系统管理员您的IP地址。您的IP地址是" + ip);
						}
						logger.debug("{}完成并超时：{}访问：{}",info != null ? info.getId() + "\t" : "",ip,uri);
					}
					redirect(info, request, response, (forward != null) ? forward.getRealPage() : null);
					return;
				}
			} else if (!te.hasPermission(request)) {
				// SSL请求连接检查
				if (te.isNeedSSL() && !"https".equalsIgnoreCase(request.getScheme())) {
					// 非HTTPS连接
					forward = te.getForward("permission.deny");
					request.setAttribute("msg", "没有对该操作的访问权限，请联系系统管理员！");
					logger.debug("{}完成并拒绝非SSL的请求。{}IP: {} 请求地址：{}",
							info != null ? info.getId() + "\t" : "",
							loginInfo.getUserId()!=null 
								? "用户：" + loginInfo.getLoginName() + '(' + loginInfo.getUserId() + ')' 
								: "",
							ip, uri);
				} else {
					forward = te.getForward(FORWARD_NAME_SESSION_TIMEOUT);
					request.setAttribute("msg", "由于您长时间未进行操作，为了数据安全，请重新登录！");
					logger.debug("{}完成{}，用户超时IP：{}要求权限：",
							info != null ? info.getId() + "\t" : "",
							uri,
							ip,
							te.getPermissionKey());
				}
				// The redirect is skipped when the target and the request path end with each
				// other, e.g. page "/login.do" for uri "/login.do", since that would loop.
				String page = (forward != null) ? forward.getRealPage() : "";
				// 进行页面转向
				if(!page.endsWith(uri) && !uri.endsWith(page)){
					redirect(info, request, response, page);
					return;
				}else{
					logger.error("{}页面跳转死循环，从{}跳到{}",
							(info != null ? info.getId() + "\t" : ""),
							uri,
							page);
					return;
				}
			}
			// The transaction is opened only after all checks pass; invokeEntry runs quietly when
			// the entry key, or the path without an entry, is in logExclude.
			rs = new RequestSession(loginInfo, ModelFactory.genTran(loginInfo != null ? loginInfo.getUser() : null), info.getId());
			// 有权限则执行，执行完后再转向
			if(logExclude != null && logExclude.containsKey(te != null ? te.getKey() : uri)){
				// 不进行日志记录
				forward = invokeEntry(info,te,uri, request, response, rs, loginInfo, true);
			}else{
				forward = invokeEntry(info,te,uri, request, response, rs, loginInfo, false);
				if(logger.isDebugEnabled()){
					logger.debug("{}完成：{}{}",
						(info != null ? info.getId() + "\t" : ""),
						uri,
						(forward != null) ? "转向：" + forward.getRealPage() : "");
				}
			}
		} catch(StackOverflowError e){
			if(loginInfo != null){
				loginInfo.setAttribute("exception", e);
			}
			// After a stack overflow the entry's error forward is used; its status becomes 500
			// only if the request held no exception yet and the forward had no code or 200.
			if(!response.isCommitted()){
				request.setAttribute("msg", "内存不足错误");
				if(request.getAttribute("exception") == null){
					if(loginInfo != null)
						request.setAttribute("exception", loginInfo.getAttribute("exception"));
					if(forward == null){
						forward = te.getForward("error", true);
					}
					if(forward != null 
							&& (forward.getErrorCode() <= 0 || forward.getErrorCode() == 200)){
						forward = forward.clone(500);
					}
				}else{
					if(forward == null){
						forward = te.getForward("error", true);
					}
				}
			}
		} catch (Exception e) {
			// Same policy as the stack-overflow case; a forward already chosen, such as the 400
			// for an unknown path, is kept and only an unset one falls back to the entry's error
			// forward.
			if(!(e instanceof FWException)){
				//不明原因
				logger.error("{}处理请求{}异常。",
						info != null ? info.getId() + "\t" : "",
						(uri + ""),
						e);
				if(loginInfo != null){
					loginInfo.setAttribute("exception", e);
				}
			}else{
				if(loginInfo != null){
					Throwable exp = e.getCause();
					if(exp == null){
						exp = e;
					}
					loginInfo.setAttribute("exception", exp);
				}
			}
			if(!response.isCommitted()){
				if(loginInfo != null){
					loginInfo.setAttribute("msg", e.getMessage());
				}
				if(request.getAttribute("exception") == null){
					if(loginInfo != null){
						request.setAttribute("exception", loginInfo.getAttribute("exception"));
						if(request.getAttribute("msg") == null){
							request.setAttribute("msg", loginInfo.getAttribute("msg"));
						}
					}
					if(forward == null){
						forward = te.getForward("error", true);
					}
					if(forward != null 
							&& (forward.getErrorCode() <= 0 || forward.getErrorCode() == 200)){
						forward = forward.clone(500);
					}
				}else{
					if(forward == null){
						forward = te.getForward("error", true);
					}
				}
			}
		} finally {
			try{
				// 当response已提交时，转向交给web容器，本类不再处理
				if(!response.isCommitted()){
					// 判断是否需要转向
					if (forward != null) {
						int ec = forward.getErrorCode();
						try{
							// A forward coded 301 or 302 is sent through sendError with the page
							// as message; any other forward goes to forwardPage, with the
							// RequestSession's XMLPage when the forward is XSLT.
							if(ec == 301 || ec == 302){
								String msg = forward.getRealPage();
								if(logger.isDebugEnabled()){
									logger.debug("发送错误代码：{}", ec);
								}
								response.sendError(ec, msg);
							}else{
								try {
									// A NoClassDefFoundError from the page is logged and stored in
									// LoginInfo instead of being rethrown.
									forwardPage(info, uri, forward, request, response, loginInfo, forward != null && forward.isXSLT() && (rs!=null) ? rs.getXMLPage() : null);
								} catch (NoClassDefFoundError err) {
									// 处理项目中jar文件的不兼容问题
									if (loginInfo != null) {
										loginInfo.setAttribute("exception", err);
										loginInfo.setAttribute("msg", err.getMessage());
									}
									logger.error("项目中缺少类库：{}，导致不能运行", err.getMessage());
								}
							}
						} catch (IOException ie) {
							throw new ServletException(ie);
						}catch (Exception e) {
							throw new ServletException(e);
						}
					}else{
						logger.info("{}请求:{}的跳转没有展现页面",
								info != null ? info.getId() + "\t" : "",
								te.getControlKey());
					}
				}
			}finally{
				if(rs != null){
					// 无论如何一定要释放事务资源
					ModelFactory.releaseTran(rs.getTranId());
				}
			}
		}
	}
	/**
	 * 根据请求表地址对象，请求，回应等参数调用处理方法
	 * 
	 * @param info -- CommandInfo 请求信息对象
	 * @param te -- TableEntry 请求表地址对象
	 * @param uri -- 请求地址
	 * @param request -- HttpServletRequest
	 * @param response -- HttpServletResponse
	 * @param rs -- RequestSession 连接事务对象，必须在调用完后释放连接事务对象
	 * @param loginInfo
	 * @param quiet 是否不输出访问日志
	 * @return 转向对象
	 */
	private final TableEntry.TableEntryForward invokeEntry(CommandInfo info, TableEntry te, String uri, 
			HttpServletRequest request, HttpServletResponse response,
			RequestSession rs, LoginInfo loginInfo, boolean quiet) throws ServletException, FWException {

		//转向的控制字
		String forwardJumpName = null;
		// 是否发生异常，用于事务提交控制
		boolean hasException = false;
		
		// 是否POST方式
		boolean isPost = info.isPost();
		
		// 主逻辑器对象
		Action mainLogic = null;
		
		// 逻辑处理对象
		Object cmdOjb = null;
		
		// 逻辑处理类名称
		String className = null;
		
		// 执行主逻辑方法
		String method = null;
		
		// 是否数据校验方法
		boolean verifyFlag = uri.endsWith(CentralServlet.VERIFY_METHOD_SUFFIX);
		
		// Runs the handler configured for te: class and method are chosen by the POST flag, and
		// the handler is either an Action called directly or any object called through te's
		// reflective call helpers. It audits, wraps the request, initialises where needed, checks
		// the initialising state, runs preInvoke, verifies parameters, calls the main method or
		// records the verify result, and maps the returned name to a forward; postInvoke always
		// runs in finally.
		TableEntry.TableEntryForward forward = null;
		
		try {
			// A null class name raises FWException code 5, which the FWException catch below logs
			// as an unmapped path.
			className = te.getClassName(isPost);
			method = te.getMethodName(isPost);
			if(className == null){
				throw new FWException("不存在" + (isPost ? "提交地址" : "地址"), 5);
			}
			
			// 如果没有处理方法，则取控制字中第一个“/”之后的部分作为方法名
			int k;
			// Without a method name the text after the first "/" in the path is used, e.g. "/list"
			// calls "list".
			if (method == null && (k = uri.indexOf("/")) >= 0) {
				method = uri.substring(k+1);
			}
			
			request.setAttribute(CentralServlet.CURRENT_ENTRY, te);
			// 调用服务处理对象并进行处理
			cmdOjb = te.getControllerInstance(isPost);
			if(cmdOjb instanceof Action){
				mainLogic = (Action)cmdOjb;
			}else{
				mainLogic = null;
			}
			
			// Audit, request wrapping and all handler calls happen only when class and method
			// names are non-empty.
			if (className.length() != 0 && method.length() != 0) {
				// 记录审计日志
				AuditLog logInfo = new AuditLog();
				logInfo.setUserId(loginInfo == null ? "-1" : String.valueOf(loginInfo.getUserId()));
				logInfo.setIpAddress(request.getRemoteAddr());
				logInfo.setPageVisited(uri.trim());
				auditLog.log(logInfo);
				
				// 构造请求
				if (isMultipart(request)) {
					// 直接调用或采用控制表调用
					MultipartRequest mr = mainLogic != null ? mainLogic.initMultipartRequest(request) : te.callInitMultipartRequest(cmdOjb, isPost, request);
					// 如果为空，则上传到默认目录
					if(mr == null){
						mr = uploadWithDefaultDir(info, request);
					}
					// The wrapper replaces request for the rest of the call, so the handler sees
					// uploaded parameters; an upload the handler did not take goes to the dated
					// default directory.
					request = new GeneralHttpServletRequest(mr, request, servletContext);
				}
				else{
					request = new GeneralHttpServletRequest(null, request, servletContext);
				}
				
				//收集调试信息
				if(!quiet){
					if (logger.isInfoEnabled()) {
						StringBuffer buf = new StringBuffer();
						if(info != null){
							buf.append(info.getId()).append('\t');
						}
						buf.append("请求：").append(uri);
						if(logger.isDebugEnabled()){
							buf.append("\t类名：").append(className).append("\t方法：").append(method);
							if(verifyFlag){
								buf.append(CentralServlet.VERIFY_METHOD_SUFFIX);		// 避免校验方法也被输出时无法正确辨别
							}
							if(isPost){
								buf.append("\tPOST");
							}
						}
						buf.append("\tIP：").append(request.getRemoteAddr());
						if(loginInfo != null && loginInfo.getUserId() != null){
							String loginName = loginInfo.getLoginName();
							User user = loginInfo.getUser();
							buf.append("\t用户：");
							if (user != null) {
								buf.append(user.getName());
							}
							buf.append(" (");
							if(loginName != null){
								buf.append(loginName).append('\t');
							}
							buf.append(loginInfo.getUserId()).append(')');
						}
						buf.append('\t').append(rs.getTranId());
						logger.info(buf.toString());
					}
				}

				// Non-Action handlers, and Actions whose main method type asks for it, get an init
				// call with a fresh PageContext; without a JspFactory the method returns null and
				// no page is shown.
				if(mainLogic == null 
						|| te.getMainMethodType(isPost) == TableEntry.TableEntryMethodType.METHOD_TYPE_MAIN_NEED_INIT){
					JspFactory jspFactory = JspFactory.getDefaultFactory();
					if (jspFactory == null) {
						logger.error("{}无法获得JSP处理工厂对象！请检查相关JAR包文件的设置是否正确！",info!=null?info.getId()+"\t":"");
						return null;
					}
					PageContext pageContext = jspFactory
							.getPageContext(this, request, response,
									null, false, BUFFER_SIZE, true);
					// 进行初始化
					te.callInit(cmdOjb, isPost, request, response,
							this.getServletConfig(), pageContext);
				}
				
				// 判断是否正在初始化
				if (mainLogic != null ? mainLogic.isInitialize() : te
						.callIsInitialize(cmdOjb, isPost)) {
					// While the handler reports it is initialising, the user gets the init
					// forward, or error if none exists, and the main method is not run.
					loginInfo.setAttribute("msg", "系统初始化中，请稍候重试！");
					forward = te.getForward("init", false);
					if(forward == null){
						forward = te.getForward("error");
					}
					return forward;
				}
				
				// 如果preInvoke方法返回false，则不执行处理方法
				if (mainLogic != null ? mainLogic.preInvoke((GeneralHttpServletRequest)request) : te.callPreInvoke(cmdOjb, isPost, (GeneralHttpServletRequest)request)) {
					// 进行数据合法性校验
					boolean verifyRs = true;
					String verifyPage = null;
					StringBuffer errs = null;
					// defHandle is true when an Action is used and te marks the default method;
					// verification and processing then go through process_verify and process
					// instead of reflective calls.
					boolean defHandle = (mainLogic != null && te
							.isDefaultMethod(isPost));
					try {
						// 先校验提交的参数
						Enumeration<String> params=request.getParameterNames();
						// Each submitted parameter is verified in turn, single-valued ones wrapped
						// in an array; the first non-empty message stops the loop and becomes msg.
						while(params.hasMoreElements()){
							String param=params.nextElement();
							String[] ts = request.getParameterValues(param);
							if(ts == null){
								ts = new String[1];
								ts[0] = request.getParameter(param);
							}
							String pm = defHandle
									? mainLogic.process_verify((GeneralHttpServletRequest)request, verifyFlag, param, ts)
									: te.callVerify(cmdOjb, isPost, (GeneralHttpServletRequest)request, verifyFlag, param, ts);
							if(pm == null || pm.length() <= 0){
								continue;
							}
							verifyRs = false;
							// 如果有转向页面标志
							if (pm.indexOf(CentralServlet.VERIFY_MSG_SPLIT) >= 0) {
								// A message holding the split marker names a page before it; with
								// nothing after the marker, the first part is kept as the message.
								String[] parts = pm.split(CentralServlet.VERIFY_MSG_SPLIT);
								if(parts.length >= 2){
									verifyPage = parts[0];
									pm = parts[1];
								}else if(parts.length > 0){
									pm = parts[0];
								}
							}
							if(errs == null)
								errs = new StringBuffer();
							errs.append(pm);
							request.setAttribute("msg", errs.toString());
							break;
						}
						
						// Normal requests also get a whole-form check, called with a null
						// parameter name and an empty array.
						if (!verifyFlag) {
							String pm = null;
							if(defHandle){
								pm = mainLogic.process_verify((GeneralHttpServletRequest)request, false, null, new String[0]);
							}else{
								pm = te.callVerify(cmdOjb, isPost, (GeneralHttpServletRequest)request, false, null, new String[0]);
							}
							if(pm != null && pm.length() > 0){
								verifyRs = false;
								if(errs == null)
									errs = new StringBuffer();
								errs.append(pm);
								request.setAttribute("msg", errs.toString());
							}
						}
					} catch(ClassCastException ce){
						// A ClassCastException or NoSuchMethodError from a verifier is only logged
						// and verification counts as passed; any other exception fails it with msg
						// set.
						logger.error("{}获取{}方法的服务器校验方法：{}{}(boolean, String, String[])异常。",info!=null?info.getId()+"\t":"",method,method,CentralServlet.VERIFY_METHOD_SUFFIX,ce);
					} catch(NoSuchMethodError e){
						logger.error("{}没有{}方法的服务器校验方法：{}{}(boolean, String, String[])异常。",info!=null?info.getId()+"\t":"",method,method,CentralServlet.VERIFY_METHOD_SUFFIX,e);
					} catch (Exception e) {
						verifyRs = false;
						request.setAttribute("msg", "参数校验失败：" + e.getMessage());
						logger.error("{}{}方法的服务器校验异常！请检查函数{}{}(boolean, String, String[])的实现代码。",info!=null?info.getId()+"\t":"",method,method,CentralServlet.VERIFY_METHOD_SUFFIX,e);
					}
					
					// Three outcomes: a passed normal request runs the main method on a wrapped
					// response; a _verify request forwards to verifyComplete with verifyResult
					// "true" or "false"; a failed normal request forwards to the validator's page
					// if te has it, else to verifyFail.
					if (!verifyFlag && verifyRs) {
						if(!quiet){
							logger.debug("{}{}进入处理函数。",info!=null?info.getId()+"\t":"",uri);
						}
						GeneralHttpServletResponse ghs = new GeneralHttpServletResponse(response, Configuration.get("system.http.fix.iis.gzip.enable", false), Configuration.get("system.url.prefix"), true);
						forwardJumpName = (mainLogic != null && defHandle) ? mainLogic.process((GeneralHttpServletRequest)request, ghs, rs) : te
								.callMethod(cmdOjb, isPost, (GeneralHttpServletRequest)request, ghs, rs);
						ghs.close();	// 提前执行结束以便获取返回页
						if(!quiet && !response.isCommitted()){
							logger.debug("{}{}处理完成跳转到：{}",
									info!=null?info.getId()+"\t":"",
									uri,
									(forwardJumpName != null && forwardJumpName.length() > 0) ? forwardJumpName : "默认页");
						}
						// LAST_METHOD is recorded only after the main method ran.
						loginInfo.setAttribute(CentralServlet.LAST_METHOD, className + '.' + method);			// 当前操作
					} else if (verifyFlag) {
						forwardJumpName = CentralServlet.VERIFY_COMPLETE_PAGE_NAME;
						request.setAttribute("verifyResult", String.valueOf(verifyRs));
					} else {
						if(!quiet){
							logger.debug("{}{}数据校验不通过：{}{}",
								info!=null?info.getId()+"\t":"",
								uri,
								errs.toString(),
								(verifyPage != null && verifyPage.length() > 0) ? " 跳转到页面：" + verifyPage : "");
						}
						forwardJumpName = (verifyPage != null && verifyPage.length() > 0 
								&& te.hasForward(verifyPage)) ? verifyPage : CentralServlet.VERIFY_FAIL_PAGE_NAME;
					}

					// 如果设置页面不缓存
					if (mainLogic != null ? mainLogic.isNoCache() : te.callIsNoCache(cmdOjb, isPost)) {
						response.addHeader("pragma", "NO-cache");
						response.addHeader("Cache-Control", "no-cache");
					}
				}
			}
			
			// 调用完后是否已自行重定向
			if (mainLogic == null && te.callIsRedirect(cmdOjb, isPost)) {
				// A non-Action handler that redirected by itself yields a null forward, so
				// processRequest shows nothing.
				if(logger.isDebugEnabled()){
					logger.debug("{}{}已经重定向。",info != null ? info.getId() + "\t" : "",uri);
				}
				return null;
			}
			// The forward name is stored even when null; the lookup is skipped if output is
			// already committed, and an unknown name falls back to the error forward.
			request.setAttribute(CentralServlet.CURRENT_FORWARD_NAME, forwardJumpName);
			// 此处判断是否已经转向，如果已经转向则不能再转向到后面页面
			if (!response.isCommitted()) {
				forward = te.getForward(forwardJumpName, true);
				if (forward == null) {
					logger.info("{}请求:{}的跳转：{}没有展现页面",
							info != null ? info.getId() + "\t" : "",
							te.getControlKey(),
							(forwardJumpName != null ? forwardJumpName : ""));
					forward = te.getForward("error", true);
				}
			}
		} catch (InvocationTargetException e) {
			// Reflective calls wrap handler exceptions: an FWException inside is rethrown
			// unchanged, an OutOfMemoryError triggers System.gc and a log, and everything else is
			// wrapped in a new FWException.
			Throwable te1 = e.getTargetException();
			hasException = true;
			if (te1 instanceof FWException) {
				logger.error("{}方法运行异常：{}来源：{}",
						info != null ? info.getId() + "\t" : "",
						e.getTargetException().getMessage(),
						request.getHeader("Referer"));
				throw (FWException)te1;
			} else if (te1 instanceof OutOfMemoryError) {
				System.gc();
				logger.error("{}{}的类{}函数{}运行时出现内存不足，来源：{}", 
						info != null ? info.getId() + "\t" : "", 
						uri, className, method, request.getHeader("Referer"), e);
			} else {
				logger.error("{}{}的类{}函数{}运行异常，来源：{}",
						info != null ? info.getId() + "\t" : "",
						uri,
						className,
						method,
						request.getHeader("Referer"),
						e);
			}
			throw new FWException((te1 != null) ? te1 : (Throwable)e);
		} catch (NoClassDefFoundError e){
			// 处理项目中jar文件的不兼容问题
			hasException = true;
			logger.error("{}找不到类：{}，请检查CLASSPATH的设置或相关类库文件是否存在。", info != null ? info.getId() + "\t" : "", e.getMessage());
			throw new FWException(e);
		} catch (FWException e) {
			hasException = true;
			// Codes 3 and 4 are logged briefly, code 5 as an unmapped path, other codes with the
			// first stack frame; the exception is rethrown in every case.
			switch(e.getErrorCode()){
			case 3:
			case 4:
				logger.error("{}{}：{}",
						info != null ? info.getId() + "\t" : "",
						uri,e.getMessage());
				break;
			case 5:
				logger.error("{}mapping 没有配置：{}访问者{}",info!=null?info.getId()+"\t":"",uri,request.getRemoteAddr());
				forward = te.getForward("error", true);
				if(forward != null){
					forward.clone(405);
				}
				break;
			default:
				StackTraceElement[] st = e.getStackTrace();
				logger.error("{}{}调用请求异常：{}({})：{}错误号：{}信息：{}",
					info != null ? info.getId() + "\t" : "",
					uri,
					st[0].getFileName(), st[0].getMethodName(),
					st[0].getLineNumber(),
					e.getErrorCode(),
					e.getMessage(),
					e);
			}
			throw e;
		} catch (NullPointerException e) {
			hasException = true;
			logger.error("{}{}调用请求空指针异常。",
					info != null ? info.getId() + "\t" : "",
					uri,
					e);
			// Common runtime failures become FWException with code 0 and a user-facing message
			// that processRequest copies into msg.
			throw new FWException(e, "系统繁忙（空指针），请联系系统管理员解决此问题。", 0);
		} catch(IllegalArgumentException e){
			hasException = true;
			logger.error("{}{}的处理方法参数不正确：{}.{}()",
					info != null ? info.getId() + "\t" : "",
					uri,
					te.getClassName(isPost),
					te.getMethodName(isPost));
			throw new FWException(e, "实现方法无效，请联系研发人员解决此问题。", 0);
		} catch(IllegalStateException e){
			hasException = true;
			logger.error("{}{}页面处理异常：{}",
					info != null ? info.getId() + "\t" : "",
					uri,
					e.getMessage());
			throw new FWException(e, "页面处理异常，请联系研发人员解决此问题。", 0);
		} catch (Exception e) {
			String msg = "系统繁忙：" + e.getMessage();
			hasException = true;
			// 代码错误，则记录并转向到错误页
			logger.error("{}{}调用请求异常：",
					info != null ? info.getId() + "\t" : "",
					uri,
					e.getMessage(),
					e);
			request.setAttribute("msg", msg);
			throw new FWException(e, msg, 0);
		} finally {
			try{
				// postInvoke goes to the Action directly or through te for other handlers, and is
				// skipped when no class name was found; its own failure is only logged.
				if(mainLogic != null){
					mainLogic.postInvoke(rs, hasException);
				}else if (className != null) {
					te.callPostInvoke(cmdOjb, hasException);
				}
			}catch(Throwable e){
				logger.error("{}请求：{}执行请求方法异常：{}",
					info != null ? info.getId() + "\t" : "",
					uri,
					e.getMessage(),
					e);
			}
		}
		return forward;
	}
	
	/**
	 * 判断是否上传文件(Content-Type或者Header中Content-Type中以multipart/form-data开头)
	 * 
	 * @param request -- ServletRequest 请求对象
	 * @return 是否上传文件
	 */
	private boolean isMultipart(HttpServletRequest request) {
		// Reads both the Content-Type header and getContentType, prefers the longer when both
		// exist, and matches "multipart/form-data" case-insensitively at the start.
		String ct = null;
		String ctHeader = request.getHeader("Content-Type");
		String contentType = request.getContentType();
		if(ctHeader == null && contentType != null){
			ct = contentType;
		}else if(contentType == null && ctHeader != null){
			ct = ctHeader;
		}else if(ctHeader != null && contentType != null){
			ct = (ctHeader.length() > contentType.length()) ? ctHeader : contentType;
		}
		return (ct != null && ct.toLowerCase().startsWith("multipart/form-data"));
	}
	
	/**
	 * 上传文件到指定目录
	 * @param info 所属的请求信息
	 * @param request 请求对象
	 * @param saveDirectory 文件保存路径，如果为空则保存到配置项system.upload.attach.dir指定的路径
	 * @param maxPostSize 上传文件的最大字节数。如果不大于0，则采用配置项system.upload.max.size的值
	 * @param allowNames 只接受指定名称的文件，使用“，；&”作为参数名的分割。如果为空则对名称不进行检查
	 * @param encoding   参数名称编码
	 * @param policy 文件名称重命名策略
	 * @return 构造好的MultipartRequest对象，如果出错则返回null。
	 */
	private MultipartRequest uploadFiles(CommandInfo info, HttpServletRequest request, String saveDirectory, int maxPostSize, String allowNames, String encoding, FileRenamePolicy policy) {
		// A blank directory falls back to system.upload.attach.dir and then to "upload" under the
		// working directory, created if missing; a non-positive size uses system.upload.max.size,
		// default 104857600; encoding defaults to UTF-8 and the rename policy to
		// DefaultFileRenamePolicy. Saved files pass filterUploadedFiles, then files in fields not
		// named in allowNames are deleted. Failure returns null with msg and url request
		// attributes set.
		MultipartRequest mr = null;
		String savePath = saveDirectory;
		if(savePath == null || (savePath = savePath.trim()).length() == 0){
			// 如果未指定保存路径，则采用Configuration配置目录
			savePath = Configuration.getPath("system.upload.attach.dir");
			if(savePath.length() == 0)
				savePath = "upload" + File.separatorChar;	// 如果没有，则使用程序运行路径下的upload目录
		}
		File file = new File(savePath);
		if(!file.exists()){
			// 如果没有目录则建立
			file.mkdirs();
		}
		int size = maxPostSize;
		if(size <= 0){
			size = Configuration.get("system.upload.max.size", 104857600);
			if(size <= 0)
				size = 104857600;
		}
		try {
			mr = new MultipartRequest(request, file.getPath(), size, (encoding != null && (encoding = encoding.trim()).length() > 0) ? encoding : "UTF-8", (policy != null) ? policy : new DefaultFileRenamePolicy());
			// 删除不合法的文件
			filterUploadedFiles(info, mr);
			/*
			 * 如果有限制文件名称
			 */
			if(allowNames != null && allowNames.length() > 0){
				// Field names are split on commas, semicolons or ampersands and trimmed, e.g.
				// "photo; doc" allows the fields photo and doc.
				StringList sl = new StringList(allowNames.split(",|;|&"));
				Enumeration<String> files = mr.getFileNames();
				String str;
				for(int k = 0; k < sl.size(); k++){
					// 将所有去掉前后空格
					str = sl.getString(k).trim();
					if(str.length() != sl.getString(k).length()){	//如果的确有空格
						sl.set(k, str);
					}
				}
				while(files.hasMoreElements()){
					// 如果文件域不在白名单中
					str = files.nextElement();
					if(!sl.contains(str)){
						logger.error("{}{}提交了不允许的文件参数：{} 文件：{}",
							info != null ? info.getId() + "\t" : "",
							(request != null) ? '从' + request.getRemoteAddr() : "",
							str,
							mr.getFilesystemName(str));
						File tmp = mr.getFile(str);
						if(tmp != null){
							tmp.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			final String script = "JavaScript:history.go(-1);";
			String msg = "文件上传失败：" + e.getMessage();
			// A "Corrupt form data" message gets a hint about the form's enctype; other failures
			// are logged with the client address.
			if(msg.indexOf("Corrupt form data") > 0){
				logger.error("{}{}，请确保页面中的表单<form>标签中包含“enctype=\"multipart/form-data\"”，并且onsubmit等事件脚本中没有调用from.submit()。",
					info != null ? info.getId() + "\t" : "",
					msg);
			}else{
				// 记录常规错误
				logger.error("{}{}{}",
						info != null ? info.getId() + "\t" : "",
						msg,
						(request != null) ? " IP:" + request.getRemoteAddr() : "",
						e);
			}
			if(request != null){
				request.setAttribute("msg", msg + "，可能是由于网络的影响，您可以尝试减少附件的数量或大小。<!--" + file.getPath() + "-->");
				request.setAttribute("url", script);
			}
			mr = null;
		}
		return mr;
	}
	
	/**
	 * Stores uploads in an hourly subfolder data/year/MM-dd/HH under system.upload.attach.dir,
	 * with every other uploadFiles default.
	 */
	private MultipartRequest uploadWithDefaultDir(CommandInfo cmdInfo, HttpServletRequest request){
		String date = "data" + File.separatorChar + StringUtils.timeFormat(System.currentTimeMillis(), "yyyy" + File.separatorChar + "MM-dd" + File.separatorChar + "HH") + File.separatorChar;
		return uploadFiles(cmdInfo, request, new File(Configuration.getPath("system.upload.attach.dir"), date).getAbsolutePath(), 0, null, null, null);
	}
	
	/**
	 * 过滤提交的文件中命中的正则表达式，自动删除或重命名已上传的不合法文件。
	 * @param cmdInfo
	 * @param mr
	 */
	private final void filterUploadedFiles(CommandInfo cmdInfo, MultipartRequest mr) {
		// Checks every saved file by its stored name, case-insensitively: with an allow list a
		// file is illegal unless a pattern matches, without one it is illegal if a deny pattern
		// matches. Illegal files are renamed with ".error", e.g. "a.JSP" to "a.JSP.error"; legal
		// names containing any of ; : \ / * ? " < > | are deleted. Errors are only logged.
		if(mr == null){
			logger.error("{}过滤文件时没有指定MultipartRequest对象。", cmdInfo != null ? cmdInfo.getId() + "\t" : "");
			return;
		}
		try{
			Enumeration<String> names = mr.getFileNames();
			if(names == null){
				return;
			}
			String name;
			File file;
			boolean illegel;
			while(names.hasMoreElements()){
				name = names.nextElement();
				file = mr.getFile(name);
				if(file == null)
					continue;
				illegel = uploadAllowList != null;
				name = file.getName();
				if(uploadAllowList != null){
					for(int i = 0; i < uploadAllowList.size(); i++){
						if(name.matches("(?i)" + uploadAllowList.getString(i))){
							illegel = false;
							break;
						}
					}
				}else{
					for(int i = 0; i < uploadDenyList.size(); i++){
						if(name.matches("(?i)" + uploadDenyList.getString(i))){
							illegel = true;
							break;
						}
					}
				}
				if(!illegel && name.matches("^.*[;:\\\\/*?\"<>|]+.*$")){
					// 如果包含非法字符，直接删除
					logger.error("{}自动删除上传的文件名不合法文件：{}\t大小：{}",
						cmdInfo != null ? cmdInfo.getId() + "\t" : "",
						name,
						file.length());
					if(file.exists()){
						file.delete();
					}
				}else if(illegel && file.exists()){
					long size = file.length();
					boolean f = new FileOperation().moveFile(file.getPath(), file.getParent() + File.separatorChar + file.getName() + ".error");
					logger.info("{}上传了不合法文件：{} 大小：{} | {}",
						cmdInfo != null ? cmdInfo.getId() + "\t" : "",
						file.getName(),
						size,
						f);
				}
			}
		}catch(Exception e){
			logger.error("{}过滤文件时出现意外：{}",cmdInfo != null ? cmdInfo.getId() + "\t" : "",e.getMessage(), e);
		}
	}
	
	/**
	 * 把请求环境变量信息中的各变量及会话变量导入到展现XML数据中。
	 * @param page
	 * @param request
	 */
	private final void addRequestElements(XMLPage page, HttpServletRequest request){
		// Adds appMapName, basePath from the first servlet path seen, and every request attribute
		// except xmlPage, XML objects and TableEntry values; then session attributes of the same
		// kinds, marked ss=true. getSession(false) means no session is created, and a failed
		// element is logged and skipped.
		HttpSession ss = request.getSession(false);
		page.addPageElement(CentralServlet.APP_MAP_NAME, String.valueOf(request.getAttribute(CentralServlet.APP_MAP_NAME)));
		if(servletPath == null){
			servletPath = request.getServletPath();
		}
		page.addPageElement("basePath", servletPath);
		
		Object obj;
		String key;
		Enumeration<String> files = request.getAttributeNames();
		/**
		 * 跳过xmlPage属性，避免出现循环相互依赖的情况
		 */
		while(files.hasMoreElements()){
			key = files.nextElement();
			if(CentralServlet.ATTRIBUTE_NAME_XMLPAGE.equals(key)){
				continue;
			}
			obj = request.getAttribute(key);
			if(!XMLPage.isXMLObject(obj) && !(obj instanceof TableEntry)){
				try {
					page.addPageElement(key, obj);
				} catch (FWException e) {
					logger.error("添加request变量：{}到XML数据失败：{}", key, e.getMessage());
				}
			}
		}
		if(ss != null)
			files = ss.getAttributeNames();
		else
			files = null;
		while(files != null && files.hasMoreElements()){
			key = files.nextElement();
			obj = ss.getAttribute(key);
			if(!XMLPage.isXMLObject(obj) && !(obj instanceof TableEntry)){
				try {
					// 使用session的变量设置
					page.addPageElement(key, obj).setAttribute(XML_ATTRIBUTE_NAME_SESSION, true);
				} catch (FWException e) {
					logger.error("添加sessiong变量：{}到XML数据失败：{}", key, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * 作转向处理
	 * @param info
	 * @param uri
	 * @param forward
	 * @param request
	 * @param response
	 * @param loginInfo 
	 * @param page
	 * @throws ServletException
	 * @throws IOException
	 */
	private final void forwardPage(CommandInfo info, String uri, TableEntry.TableEntryForward forward, HttpServletRequest request, HttpServletResponse response, LoginInfo loginInfo,
			XMLPage page)
			throws ServletException, IOException {
		// Nothing happens once the response is committed or the page is empty or "null". The page
		// is resolved by getRealPage; URLs and redirect pages are redirected, XSLT forwards are
		// transformed straight to the output, a missing JSP sends the user to the exception page,
		// and anything else goes through a RequestDispatcher.
		if (response.isCommitted()) {
			logger.info("{}页面已提交！",info != null ? (info.getId() + "\t") : "");
			return;
		}

		// 如果页面不为空就进行转向处理
		String pageName = forward.getRealPage();

		if (pageName != null && (pageName = pageName.trim()).length() > 0 && !"null".equalsIgnoreCase(pageName)) {
			boolean isException = false;
			logger.debug("{}下一页：{}",info != null ? (info.getId() + "\t") : "",pageName);
			try {
				boolean[] redirectFlags = new boolean[1];
				String realPage = getRealPage(info,request,pageName,false,redirectFlags);
				
				int st = realPage.indexOf("://");
				boolean externalJump = false;
				if(st > 0){
					// URL地址转向，排除协议名前已有路径的情况
					int slash = realPage.indexOf('/');
					externalJump = slash < 0 || slash >= st;
				}
				if(externalJump){
					if(realPage.indexOf("://./") == st){
						// 本地地址，去掉协议部分
						realPage = realPage.substring(st + 4);
					}
					// 外部页面转向
					redirect(info,request,response,realPage);
					return;
				}
				if (redirectFlags[0]){
					redirect(info,request,response,realPage);
					return;
				}
				String ncp = (String)request.getAttribute(CentralServlet.CURRENT_PAGE);
				// Forwarding to the current path, or to the page already marked current, is
				// refused as a loop.
				if(realPage.equals(request.getPathInfo())
						|| realPage.equals(request.getServletPath())
						|| (ncp != null && pageName.equals(ncp))){
					throw new ServletException("页面死循环：" + realPage);
				}
				request.setAttribute(CentralServlet.CURRENT_PAGE, pageName);
				// A forward typed as redirect goes through redirect with a "redirect:" prefix even
				// when the page had none.
				if(forward.getType() == TableEntry.ForwardType.TYPE_REDIRECT){
					// 明确为跳转
					redirect(info, request, response, "redirect:"+realPage);
					return;
				}
				// XSLT forwards use the given XMLPage or a new one; with showXML=true the content
				// type is text/xml and the identity stylesheet replaces the page's own.
				if (forward.isXSLT()) {
					if (page == null)
						page = new XMLPage();
					// 如果需要显示xml数据
					boolean showXML = ParamUtils.getBooleanParameter(request, PARAMETER_NAME_SHOW_XML, false);
					if(showXML) {
						response.setContentType("text/xml; charset="+characterEncoding);
						logger.debug("{}显示XML数据",info != null ? (info.getId() + "\t") : "");
					}else {
						response.setContentType("text/html; charset="+characterEncoding);
					}
					response.setCharacterEncoding(characterEncoding);
					if(!ParamUtils.getBooleanAttribute(request, ATTRIBUTE_NAME_XML_NO_VARIABLE, false)){
						addRequestElements(page, request);
					}
					// 根据showXML参数确定是输出XML还是执行XSL转换
					page.toHTML(showXML ? XSL_PATH_SHOW_XML : realPage, response.getOutputStream());
					return;
				}
				boolean isJump = false;
				// 如果文件是jsp，则判断是否存在
				String ext = FileOperation.getFileExtFromStr(realPage).toLowerCase();
				// Only .jsp pages are checked on disk; a missing file redirects to the configured
				// exception page unless that page is the current request, which throws instead.
				if("jsp".equals(ext)){
					// 获取真实路径
					String path = getServletContext().getRealPath(realPage);
					if(path != null) {
						File file = new File(path);
						if(!file.exists()){
							String errPage = getConfigurationPage(request,"system.http.exception.redirect.page",null);
							logger.error("{}需要访问的文件{}不存在，跳转到错误页：{}",
								info != null ? (info.getId() + "\t") : "",
								file.getAbsolutePath(),
								errPage);
							if(!errPage.equals(request.getPathInfo()) 
									&& !('/' + errPage).equals(request.getServletPath())
									&& !errPage.equals(request.getServletPath())
								){
								// 错误页不是当前页时才转向
								redirect(info, request, response, errPage);
								return;
							}else{
								throw new ServletException("错误页面无效：" + errPage);
							}
						}
					}
				}
				// Dispatcher errors are logged by type and leave isJump false, which redirects to
				// the exception page; a null dispatcher sends 404 first.
				RequestDispatcher rd = request.getRequestDispatcher(realPage);
				if (rd != null) {
					try{
						rd.forward(request, response);
						isJump = true;
					} catch(IllegalStateException e){
						logger.info("{}页面{}展现异常：{}",
							info != null ? (info.getId() + "\t") : "",
							pageName,e.getMessage());
					} catch(SocketException e){
						logger.debug("{}{}网络异常：{}",
							info != null ? (info.getId() + "\t") : "",
							pageName,e.getMessage());
					} catch (FileNotFoundException e) {
						logger.error("{}请求 {} 的 {} 页面不存在！({})",
							info != null ? (info.getId() + "\t") : "",
							uri,
							pageName,
							realPage,
							e);
					} catch (ServletException e){
						logger.error("{}{} 页面运行错误！({}) {}",
							info != null ? (info.getId() + "\t") : "",
							pageName,
							realPage,
							e.getMessage(),e);
					} catch (Throwable e){
						logger.error("{}{} JSP运行异常！({})：{}",
							info != null ? (info.getId() + "\t") : "",
							pageName,
							realPage,
							e.getMessage(),e);
					}
				} else {
					logger.info("{}404 页面找不到：{}",
						info != null ? (info.getId() + "\t") : "",
						realPage);
					response.sendError(HttpServletResponse.SC_NOT_FOUND, realPage);
				}
				if (!isJump) {
					// 如果跳转失败，就转向到错误页
					redirect(info, request, response, getConfigurationPage(request,"system.http.exception.redirect.page",null));
				}
				return;
			} catch(FWException e){
				isException = true;
				// FWException code 6 switches the forward to a 404 copy; other codes put their
				// message in msg. The generic catch returns, but finally still runs the error
				// handling.
				switch(e.getErrorCode()){
				case 6:
					// 如果页面资源不存在
					logger.error("{}{}页面资源不存在：{}",
							info != null ? (info.getId() + "\t") : "",
								pageName,e.getMessage());
					forward = forward.clone(404);
					break;
				default:
					request.setAttribute("msg", e.getMessage());
				}
			} catch (Exception e) {
				isException = true;
				logger.error("{}{}页面跳转异常：{}",
						info != null ? (info.getId() + "\t") : "",
						pageName,
						e.getMessage());
				return;
			} finally {
				// Recursion targets the exception page, default ecMsg, with the same forward
				// settings; when the failing page already is that page a 404 is sent, which ends
				// the recursion.
				if (isException) {
					String errPage = getConfigurationPage(request,"system.http.exception.redirect.page","ecMsg");
					if(!pageName.equals(errPage)){
						// 转向错误页
						forwardPage(info, uri, forward.clone(errPage), request, response, loginInfo, page);
					}else{
						try {
							// 当前页面就是错误页，交由容器处理404
							response.sendError(404,pageName);
						} catch (Exception ex1) {
							logger.error("{}{}发送错误页异常：{}",
									info != null ? (info.getId() + "\t") : "",
									pageName,
									ex1.getMessage(),
									ex1);
						}
					}
				}
				// Applies the forward's code as status when it is positive and not 200, on every
				// path past the empty-page check.
				int code = forward.getErrorCode();
				if(code > 0 && code != 200){
					response.setStatus(code);
				}
			}
		}
	}
	
	/**
	 * 将需要转向的页面地址补全。
	 * 并对配置地址中含有%name%形式的变量进行替换。如：%RPF%，将查找相应的value作为路径模板变量的替换。
	 * 如果请求地址中没有该参数或属性时，则会将该参数名去掉，以形成新的URL地址。
	 * @param request
	 * @param page
	 * @return
	 */
	public static String getRealPage(HttpServletRequest request, String page){
		// Recovers the CommandInfo id from CURRENT_REQUEST_ID for logging and keeps any
		// "redirect:" prefix in the result.
		Integer requestId = (Integer)request.getAttribute(CentralServlet.CURRENT_REQUEST_ID);
		CommandInfo info = (requestId != null && request != null) ? new CommandInfo(requestId.intValue()) : null;
		return getRealPage(info, request, page, false, null);
	}
	
	/**
	 * 将需要转向的页面地址补全。
	 * 并对配置地址中含有%name%形式的变量进行替换。如：%RPF%，将查找相应的value作为路径模板变量的替换。
	 * 如果请求地址中没有该参数或属性时，则会将该参数名去掉，以形成新的URL地址。
	 * @param info
	 * @param request
	 * @param page
	 * @return
	 */
	public static final String getRealPage(CommandInfo info, HttpServletRequest request, String page){
		return getRealPage(info, request, page, false, null);
	}
	
	/**
	 * 将需要转向的页面地址补全。
	 * 并对配置地址中含有%name%形式的变量进行替换。如：%RPF%，将查找相应的value作为路径模板变量的替换。
	 * 如果请求地址中没有该参数或属性时，则会将该参数名去掉，以形成新的URL地址。
	 * @param info
	 * @param request
	 * @param page
	 * @param directRedirect	是否直接返回重定向
	 * @param redirectFlags	返回是否为重定向地址
	 * @return
	 */
	public static String getRealPage(CommandInfo info, HttpServletRequest request, String page, boolean directRedirect, boolean[] redirectFlags) {
		// Resolves a configured page: each %name% takes the request parameter, then request
		// attribute, then session attribute of that name, and an empty value also drops a
		// following "/". Example: "/%RPF%/list.jsp" with RPF=a gives "/a/list.jsp", with RPF unset
		// "/list.jsp". A "redirect:" prefix is reported through redirectFlags and put back unless
		// directRedirect is true.
		if (request == null || page == null || page.length() <= 0)
			return page;
		HttpSession session = request.getSession(false);
		String newpage, param, tmp, contextPath;
		int s, e;
		boolean r, replaced = false;
		s = 0; e = 0;
		if(r = page.startsWith("redirect:")){
			// 重定向
			newpage = page.substring("redirect:".length());
		}else{
			newpage = page;
		}
		
		if(redirectFlags != null && redirectFlags.length > 0){
			redirectFlags[0] = r;
		}
		
		try {

			// StringUtils.replace swaps every occurrence of a token at once; a single unmatched
			// "%" ends the loop.
			while (s >= 0 && e >= 0) {
				s = newpage.indexOf(PERCENT_CHAR);
				if (s >= 0) {
					e = newpage.indexOf(PERCENT_CHAR, s + 1);
				} else {
					e = -1;
				}

				if (s >= 0 && e >= 0) {
					// 取到属性，作变量替换
					param = newpage.substring(s + 1, e);
					tmp = request.getParameter(param);
					if (tmp == null || tmp.length() == 0) {
						// Attribute values are cast to String, so a non-string value under that
						// name throws and is logged by the catch below, leaving the page as far as
						// it was replaced.
						tmp = (String) request.getAttribute(param);
					}
					if (null == tmp && session != null) {
						tmp = (String) session.getAttribute(param);
					}
					if (tmp == null) {
						if (!replaced) {
							// 只在第一次替换前提醒
							String ct = request.getContentType();
							if (ct != null && ct.indexOf("form-data") > 0) {
								// 避免对非上传形式的请求进行提醒
								logger.error("{}地址 {} 上传文件请通过在action中?后指定参数{}的值。",
										info != null ? (info.getId() + "\t") : "",
										page,
										param
										);
							}
						}
						tmp = "";
					}
					param = PERCENT_CHAR + param + PERCENT_CHAR;
					if (tmp.length() == 0) {
						// 如果没有参数值，就去掉对应的目录/
						newpage = StringUtils.replace(newpage,
								param + '/', "");
					}
					newpage = StringUtils.replace(newpage, param, tmp);
					replaced = true;
				}
			}
			if (replaced) {
				// 如果的确替换了，则去除重复的/号
				int i = newpage.indexOf("://");
				if (i > 0) {
					// 避免替换协议部分的//
					newpage = newpage.substring(0, i + 3)
							+ newpage.substring(i + 3).replace("//", "/");
				} else {
					newpage = newpage.replaceAll("//", "/");
				}
				logger.debug("{}替换后: {}", info != null ? (info.getId() + "\t") : "", newpage);
				
			}
		} catch (Exception e1) {
			logger.error("{}{}替换变量失败。", info != null ? (info.getId() + "\t") : "", page, e1);
		}
		contextPath = request.getContextPath();
		if(newpage.startsWith(contextPath) && contextPath.length() > 1){
			// 如果已是项目路径开始且项目路径不为根项目路径
			String p1 = contextPath + request.getServletPath();
			if(newpage.startsWith(p1)){
				// 如果以 /ctx/servlet 形式开始，则保留原样返回
			}else{
				newpage = newpage.substring(contextPath.length());
			}
		}else if(newpage.charAt(0) == '/' && newpage.indexOf(request.getServletPath() + "/") == 0){
			// 如果是绝对路径开头、并且是动态路径
			newpage = request.getScheme() + "://." + newpage;
			logger.info("跳转到页面：{} request:{}",newpage,request.getClass().getName());
		}else if((newpage.charAt(0) == '/' || (newpage.length() >= 2 && (newpage.charAt(0) == '/' || newpage.charAt(1) == '/')) || newpage.indexOf("://") >= 0
				|| (newpage.length() >= 3 && newpage.charAt(1) == ':' && newpage.charAt(2) == '/'))){
			// 如果是绝对路径开头、绝对URL路径开头，则原样返回
		}else{
			// 相对项目路径，不是以/开头的路径
			String pathInfo = request.getPathInfo();
			// Relative pages are anchored to the current action: a page without extension borrows
			// the servlet path's extension and returns at once without any "redirect:" prefix,
			// e.g. "login/user" from "/login.shtml" gives "/login/user.shtml"; other missing files
			// get the directory of the path info.
			String s1 = (pathInfo == null) ? request.getServletPath() : pathInfo;
			int k = s1.lastIndexOf('/');
			if(k < 0){
				// 如果当前为根目录动作处理
				newpage = ((pathInfo != null) ? request.getServletPath() : "") + '/' + newpage;
			}else{
				if(FileOperation.getFileExtFromStr(newpage).length() == 0){
					// 如果是省略ServletPath请求，如 newpage 为login/user，从 login.shtml 转向，则变为 login/user.shtml
					String servletPath = request.getServletPath();
					int pi = servletPath.lastIndexOf('.');
					return '/' + newpage + ((pi > 0) ? servletPath.substring(pi) : "");
				}else if(new File(newpage).exists()){
					// 如果当前文件已经存在，则不作处理
				}else{
					// 否则采用当前动作路径做路径修饰
					newpage = ((pathInfo != null) ? request.getServletPath() + pathInfo.substring(0, k + 1) : "/") + newpage;
				}
			}
		}
		// The "redirect:" prefix stripped at the start is restored unless the caller asked for a
		// direct redirect.
		if(r && !directRedirect){
			// 恢复重定向
			newpage = "redirect:" + newpage;
		}
		return newpage;
	}
	
	/**
	 * 传入af的映射地址，返回其可访问的URL地址
	 * @param page af页面的映射地址，即：forward.shtm
	 * @return 容器可访问路径，如：/ctx/forward.shtm
	 */
	public static String getRealPageURL(String page){
		String ctx;
		if(page != null && page.length() > 0){
			String p1 = page.toLowerCase();
			if((p1.startsWith("http://") || p1.startsWith("https://"))
					&& (p1.startsWith("http://./") || p1.startsWith("https://./"))){
				ctx = page.substring(page.indexOf('.') + 1);
			}else{
				ctx = '/' + Configuration.get("system.app.map.name") + ((page.charAt(0) == '/') ? "" : "/") + page;
			}
		}else{
			ctx = null;
		}
		return ctx;
	}
	
	/** 重定向页面到指定的页面
	 * @param request
	 * @param response
	 * @param page
	 */
	public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String page){
		// Resolves page with getRealPage and makes a path without "://" absolute from the
		// request's server name, leaving out ports 80 and 443; a failing sendRedirect is only
		// logged.
		String fullRedirectPage = getRealPage(request,page);
		String ctxPath = request.getContextPath();
		if(ctxPath.length() > 1 && page.startsWith(ctxPath + '/') && !fullRedirectPage.startsWith(ctxPath)){
			// getRealPage strips the context path for a dispatcher; a redirect keeps it, as its callers put it there
			fullRedirectPage = ctxPath + fullRedirectPage;
		}
		if(logger.isDebugEnabled()){
			logger.debug("重定向到：{} 真实地址：{} request: {} response: {}",
				page,fullRedirectPage,request.getClass().getName(),response.getClass().getName());
		}
		// 如果不是完整地址，则补全为http开头的地址
		if(fullRedirectPage.indexOf("://") < 0){
			// The scheme comes from MultipartHttpServletRequest, wrapping a plain request, rather
			// than from request.getScheme directly.
			int p = request.getServerPort();
			String protocol = (request instanceof MultipartHttpServletRequest) ? request.getScheme() : (new MultipartHttpServletRequest(null, request)).getScheme();
			// Pages under the context path get only scheme, host and port; both other branches put
			// the directory part of the request URI before the page.
			if(fullRedirectPage.lastIndexOf('/') == 0){
				// 如 request.getRequestURI() 为 /v1/wap/index.jsp?gif=dee  fullRedirectPage为 /ff.shtml  则应返回http://localhost/v1/wap/ff.shtml
				String uri = request.getRequestURI();
				int ki = uri.lastIndexOf('/');
				uri = (ki > 0) ? uri.substring(0, ki) : "";
				fullRedirectPage = protocol + "://" + request.getServerName() +
					((p == 80 || p == 443) ? "" : (':' + String.valueOf(p))) + uri + fullRedirectPage;
			} else if (fullRedirectPage.startsWith(request.getContextPath())) {
				// 如果是以项目路径开头的
				fullRedirectPage = protocol + "://" + request.getServerName()
						+ ((p == 80 || p == 443) ? "" : (':' + String
								.valueOf(p))) + fullRedirectPage;
			} else {
				// 如 request.getRequestURI() 为 /v1/wap/index.jsp?gif=dee
				// fullRedirectPage为 /ff.shtml 则应返回
				// http://localhost/v1/wap/ff.shtml
				String uri = request.getRequestURI();
				int ki = uri.lastIndexOf('/');
				uri = (ki > 0) ? uri.substring(0, ki) : "";
				fullRedirectPage = protocol + "://" + request.getServerName()
						+ ((p == 80 || p == 443) ? "" : (':' + String
								.valueOf(p))) + uri + fullRedirectPage;
			}
			if(logger.isDebugEnabled()){
				logger.debug("调整后路径：{}", fullRedirectPage);
			}
		}
		try {
			if(logger.isTraceEnabled()){
				logger.trace("重定向到：{} 真实地址：{}",
					page,fullRedirectPage);
			}
			response.sendRedirect(fullRedirectPage);
		} catch (Throwable e1) {
			logger.error("重定向到：{}（{}） 异常：{}",
				page,fullRedirectPage,e1.getMessage());
		}
	}
	
	/**
	 * Reads a page from configuration, with defaultUrl as fallback, and makes it context-relative:
	 * "/err.do" in context "/shop" becomes "/shop/err.do", and "ecMsg" requested at "/a/b.do"
	 * becomes "/shop/a/ecMsg". Full URLs are returned as they are; a blank result gives "".
	 */
	public static String getConfigurationPage(HttpServletRequest request, String configName, String defaultUrl){
		String tmp = Configuration.get(configName,defaultUrl);
		if(tmp != null && (tmp = tmp.trim()).length() > 0){
			if(tmp.indexOf("://") < 0){	// 如果是相对路径
				String ctx = request.getContextPath();
				if(tmp.charAt(0) == '/'){
					if(tmp.startsWith(ctx)){
						// 如果已经是带项目路径的地址，则保留
					}else{
						tmp = ctx + tmp;
					}
				}else{
					String servletPath = request.getServletPath();
					int i = servletPath.lastIndexOf('/');
					servletPath = servletPath.substring(0, i + 1);
					tmp = ctx + servletPath + tmp;
				}
			}
		}else{
			tmp = "";
		}
		return tmp;
	}
	
	/*重定向页面*/
	private final void redirect(CommandInfo info, HttpServletRequest request, HttpServletResponse response, String page){
		// Does nothing for a null page and refuses a target the request URI already ends with. The
		// page is resolved with directRedirect, so redirect pages and external URLs go to
		// sendRedirect, while other paths are forwarded through a RequestDispatcher.
		if(page != null){
			// 避免转向到当前地址
			if(!request.getRequestURI().endsWith(page)){
				try {
					boolean[] redirectFlags = new boolean[1];
					String realPage = getRealPage(info, request, page, true, redirectFlags);
					int st = realPage.indexOf("://");
					boolean externalJump = false;
					if(st > 0){
						// 排除协议名前已有路径的情况
						int slash = realPage.indexOf('/');
						externalJump = slash < 0 || slash >= st;
					}
					if(externalJump){
						// 外部页面转向
						if(realPage.indexOf("://./") == st){
							// 本地地址，去掉协议部分
							realPage = realPage.substring(st + 4);
						}
						sendRedirect(request, response,realPage);
						return;
					}
					RequestDispatcher rd = null;
					// An absolute redirect path gets the context path put back before
					// sendRedirect, because getRealPage strips it.
					if (realPage.indexOf('/') == 0){
						if (redirectFlags[0]) {
							if(!realPage.startsWith(request.getContextPath())){
								realPage = request.getContextPath() + realPage;
							}
						    sendRedirect(request, response, realPage);
						    return;
						}
						if(realPage.startsWith(request.getContextPath())){
							realPage = realPage.substring(request.getContextPath().length());
						}
						if(realPage.startsWith(request.getServletPath())){
							// 如果已经包含Servlet路径
							rd = request.getRequestDispatcher(realPage);
						}else{
							// A target in the same directory as the current URI is dispatched by
							// file name alone, e.g. "/a/list.jsp" from "/a/edit.do" dispatches
							// "list.jsp".
							String uri = (String)request.getAttribute(CentralServlet.CURRENT_URI);
							if (uri.substring(0, uri.lastIndexOf('/')).equals(realPage.substring(0, realPage.lastIndexOf('/')))) {
								rd = request.getRequestDispatcher(realPage.substring(realPage.lastIndexOf('/') + 1));
							}else {
								rd = request.getRequestDispatcher(realPage);
							}
						}
					}else{
						if (redirectFlags[0]) {
							sendRedirect(request, response, realPage);
							return;
						}
						rd = request.getRequestDispatcher(realPage);
					}
					rd.forward(request, response);
				} catch(IllegalStateException e){
					logger.debug("{}重定向{}失败IP：{} {}",
						info != null ? (info.getId() + "\t") : "",
						page,request.getRemoteAddr(),e.getMessage());
				} catch (Exception e) {
					logger.error("{}重定向{}失败,IP：{} {}",
						info != null ? (info.getId() + "\t") : "",
						page,request.getRemoteAddr(),e.getMessage(),e);
					// Any failure other than IllegalStateException falls back to a client redirect
					// to the original page, and a failure there is ignored.
					try{
						sendRedirect(request, response, page);
					}catch(Exception e1){
					}
				}
			}else{
				logger.error("{}发现死循环的重定向：{}",
					info != null ? (info.getId() + "\t") : "",
					page);
			}
		}
	}
	
	/**
	 * JMX view of the servlet, registered in init: attribute names map straight to fields, the
	 * single operation reloadMapping reloads the mapping table, and setters change debug and
	 * loader settings at runtime.
	 */
	private class CentralServletMBean extends DynamicMBeanAbstract{
		private CentralServlet servlet;
		
		private String contextName;
		
		private String servletName;
		
		public CentralServletMBean(CentralServlet servlet, String contextName, String servletName){
			this.servlet = servlet;
			this.contextName = contextName;
			this.servletName = servletName;
		}

		public Object getAttribute(String attribute)
				throws AttributeNotFoundException, MBeanException,
				ReflectionException {
			// Unknown attribute names return null rather than throwing AttributeNotFoundException.
			if("CharacterEncoding".equals(attribute)){
				return servlet.characterEncoding;
			}else if("ContextName".equals(attribute)){
				return servlet.contextName;
			}else if("ServletPath".equals(attribute)){
				return servlet.servletPath;
			}else if("DebugInterval".equals(attribute)){
				return servlet.debugInterval;
			}else if("DebugPoolSize".equals(attribute)){
				return servlet.debugPoolSize;
			}else if("DebugWranTime".equals(attribute)){
				return servlet.debugWarnTime;
			}else if("AllowSwitch".equals(attribute)){
				return servlet.allowSwitch;
			}else if("AutoValidateMappingTable".equals(attribute)){
				return servlet.autoValidateMappingTable;
			}else if("UseValidatingClassLoader".equals(attribute)){
				return servlet.useValidatingClassLoader;
			}else if("Debug".equals(attribute)){
				return servlet.debug;
			}else if("LogExclude".equals(attribute)){
				return StringUtils.toString(servlet.logExclude);
			}else if("LoginProviderName".equals(attribute)){
				return servlet.login != null ? servlet.login.getProviderName() : null;
			}else if("MappingTableSize".equals(attribute)){
				return servlet.mappingTable != null ? servlet.mappingTable.size() : -1;
			}else if("RealPath".equals(attribute)){
				return servlet.m_realPath;
			}
			return null;
		}

		public Object invoke(String actionName, Object[] params, String[] signature)
				throws MBeanException, ReflectionException{
			// Returns true after a successful reload and false on IOException; unknown operations
			// return null.
			if("reloadMapping".equals(actionName)){
				try{
					servlet.mappingTable.reload();
					return true;
				}catch(IOException e){
					return false;
				}
			}
			return null;
		}
		
		protected MBeanOperationInfo[] getMBeanOperationInfos(){
			return new MBeanOperationInfo[]{new MBeanOperationInfo("reloadMapping", "重载Mapping配置", null, "boolean", MBeanOperationInfo.INFO)};
		}
		
		/**
		 * setAttribute ignores writes to ContextName, ServletPath, LogExclude, LoginProviderName,
		 * MappingTableSize and RealPath.
		 */
		protected MBeanAttributeInfo[] getMBeanAttributeInfos() {
			return new MBeanAttributeInfo[]{new MBeanAttributeInfo("CharacterEncoding", String.class.getName(), "字符编码", true, true, false),
					new MBeanAttributeInfo("ContextName", String.class.getName(), "应用名称", true, false, false),
					new MBeanAttributeInfo("ServletPath", String.class.getName(), "程序基础路径，/开头", true, false, false),
					new MBeanAttributeInfo("DebugInterval", long.class.getName(), "调试数据处理周期", true, true, false),
					new MBeanAttributeInfo("DebugPoolSize", int.class.getName(), "调试数据缓冲池大小", true, true, false),
					new MBeanAttributeInfo("DebugWranTime", int.class.getName(), "调试数据缓冲池大小", true, true, false),
					new MBeanAttributeInfo("AllowSwitch", boolean.class.getName(), "是否允许其他系统登录后自动切换进入", true, true, true),
					new MBeanAttributeInfo("AutoValidateMappingTable", boolean.class.getName(), "是否自动检查Mapping表是否改变", true, true, true),
					new MBeanAttributeInfo("UseValidatingClassLoader", boolean.class.getName(), "是否从允许的路径搜索并加载处理类", true, true, true),
					new MBeanAttributeInfo("Debug", boolean.class.getName(), "是否采集调试数据", true, true, true),
					new MBeanAttributeInfo("LogExclude", String.class.getName(), "不进行日志记录的请求列表", true, false, false),
					new MBeanAttributeInfo("LoginProviderName", String.class.getName(), "登录的数据提供名称", true, false, false),
					new MBeanAttributeInfo("MappingTableSize", int.class.getName(), "请求地址映射数量", true, false, false),
					new MBeanAttributeInfo("RealPath", String.class.getName(), "应用绝对路径", true, false, false)};
		}

		protected MBeanNotificationInfo[] getMBeanNotificationInfos() {
			return null;
		}

		/**
		 * Numbers go through Util.toLong or toInteger with the current value as fallback; booleans
		 * are cast to Boolean, so other value types throw ClassCastException. An empty
		 * CharacterEncoding is ignored.
		 */
		protected void setAttribute(String attribute, Object value) {
			if("CharacterEncoding".equals(attribute)){
				if(value != null && value.toString().length() > 0){
					servlet.characterEncoding = value.toString();
				}
			}else if("ContextName".equals(attribute)){
			}else if("ServletPath".equals(attribute)){
			}else if("DebugInterval".equals(attribute)){
				servlet.debugInterval = Util.toLong(value, servlet.debugInterval);
			}else if("DebugPoolSize".equals(attribute)){
				servlet.debugPoolSize = Util.toInteger(value, servlet.debugPoolSize);
			}else if("DebugWranTime".equals(attribute)){
				servlet.debugWarnTime = Util.toLong(value, servlet.debugWarnTime);
			}else if("AllowSwitch".equals(attribute)){
				servlet.allowSwitch = ((Boolean)value).booleanValue();
			}else if("AutoValidateMappingTable".equals(attribute)){
				servlet.autoValidateMappingTable = ((Boolean)value).booleanValue();
			}else if("UseValidatingClassLoader".equals(attribute)){
				servlet.useValidatingClassLoader = ((Boolean)value).booleanValue();
			}else if("Debug".equals(attribute)){
				// Turning Debug on creates a DebugInfoWriter if none exists, writing under the
				// file-system separator; turning it off keeps the writer.
				boolean d = ((Boolean)value).booleanValue();
				if(d && servlet.debugManager == null){
					servlet.debugManager = new DebugInfoWriter(servlet.contextName, servlet.debugPoolSize, servlet.debugWarnTime, servlet.debugInterval, File.separator);
				}
				servlet.debug = d;
			}else if("LogExclude".equals(attribute)){
			}else if("LoginProviderName".equals(attribute)){
			}else if("MappingTableSize".equals(attribute)){
			}else if("RealPath".equals(attribute)){
			}
		}
		
		/**
		 * The object name combines context name and servlet name, so each servlet in each context
		 * registers under its own name.
		 */
		protected String getMBeanName(){
			return "com.lornelor:type=" + contextName + ",name=CentralServlet-" + servletName;
		}
	}
}
