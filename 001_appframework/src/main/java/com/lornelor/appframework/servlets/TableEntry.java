/*
 * Maps one request path to a controller class and method and to named result pages; an entry is
 * read from an XML Action element or from a comma-separated text line, and toXMLElement and
 * toString write it back to either form. getControllerInstance (through loadController) must run
 * before the call* methods, because on a cache miss their reflection lookups read the controller
 * class fields it fills. Each call* method tries several signatures and stores the method it
 * finds, or the miss, in a static cache keyed by class and method name that all entries share.
 * getForward and getNextPage turn a forward name into a page, looking first in this entry, then in
 * the group, then at configured fallback pages. Permissions, together with the SSL flag and
 * realms, decide access. Keys with %name% placeholders become wildcard patterns, and fillAttribute
 * copies the path segments they match into request attributes.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.rbac.Operation;
import com.lornelor.util.EnumStringCode;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;
import com.lornelor.util.XMLProperties;
import com.oreilly.servlet.MultipartRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TableEntry：表项类
 * 
 */
public class TableEntry
{
    private static final Logger logger = LoggerFactory
	.getLogger(TableEntry.class.getName());

    /**
     * getForward puts this prefix in front of a session-timeout page when the page does not
     * already start with it.
     */
    public static final String REDIRECT_PAGE_PREFIX = "redirect:";
    /**
     * Element and attribute names that the XML constructors read and that toXMLElement and
     * TableEntryPermission.getElement write, so reading and writing use the same vocabulary.
     */
    public static final String XML_NODE_NAME_CONTROLKEY = "PathName";
    public static final String XML_NODE_NAME_GET = "OnGet";
    public static final String XML_NODE_NAME_POST = "OnPost";
    public static final String XML_NODE_NAME_CLASSNAME = "ClassName";
    public static final String XML_NODE_NAME_METHODNAME = "MethodName";
    public static final String XML_NODE_NAME_FORWARD = "Return";
    public static final String XML_NODE_NAME_FORWARD_NAME = "OnReturn";
    public static final String XML_NODE_NAME_FORWARD_TYPE = "ReturnType";
    public static final String XML_NODE_NAME_FORWARD_PAGE = "DoAction";
    public static final String XML_NODE_NAME_FORWARD_DEFAULT_PAGE = "DefPage";
    public static final String XML_NODE_NAME_FORWARD_ERROR_CODE = "ErrorCode";
    public static final String XML_ATTRIBUTE_SINGLE_INSTANCE = "single";
    public static final String XML_ATTRIBUTE_NAME_SSL = "ssl";
    /**
     * Forward name that the text form of setTableEntry gives the error page; the forward is stored
     * under the lower-case key KEY_FORWARD_ERROR.
     */
    public static final String XML_NODE_VALUE_FORWARD_NAME_ERROR = "Error";
    /**
     * Map keys for the default forward and the error forward, plus two special names that
     * getForward resolves through configuration when no forward of that name exists.
     */
    public static final String KEY_FORWARD_DEFAULT = "";
    public static final String KEY_FORWARD_ERROR = "error";
    public static final String KEY_FORWARD_NAME_SESSION_TIMEOUT = "session.timeout";
    public static final String KEY_FORWARD_NAME_PERMISSION_DENY = "permission.deny";

    /**
     * Equals the length of REDIRECT_PAGE_PREFIX, since "redirect:" has 9 characters; the two
     * constants must change together.
     */
    public static final int REDIRECT_PAGE_PREFIX_LEN = 9;
    /**
     * Encloses configuration keys inside page paths; resolveConfigVariables replaces each $key$
     * with the configured value.
     */
    public static final char CHAR_SPLIT_CONFIG_VAR = '$';
    /**
     * Request attribute that callPreInvoke reads when a preInvoke hook returns null; a value that
     * Util.isFalse accepts stops processing.
     */
    public static final String PROCESS_INVOKE_VAR_NAME = "PROCESS_INVOKE";
    /**
     * callVerify looks for the main method name plus this suffix, e.g. save becomes save_verify.
     */
    public static final String VERIFY_METHOD_SUFFIX = "_verify";
    /**
     * A resolved page ending with this suffix marks the forward as XSLT, and a relative XSLT page
     * then gets the group's XSL base put in front.
     */
    public static final String XSLT_END_WITH = ".xsl";
    /**
     * getMethodName falls back to this name whenever no method is configured, so callers always
     * get a non-null name.
     */
    public static final String DEFAULT_METHOD_NAME = "process";

    /**
     * Shared by all entries and keyed "className.methodName", so entries naming the same class
     * share results. Misses are cached too, with a null method, so reflection runs once per name.
     * unloadController empties it when the controller class loader changes.
     * Hashtable locks single get/put calls only, so two threads may both resolve and store the
     * same entry.
     */
    private static Hashtable<String, TableEntryMethod> methodCache = new Hashtable<String, TableEntryMethod>();

    /**
     * findMainMethod loads these by class name the first time any entry needs the last main-method
     * signature, and all entries share them. callMethod builds wrapped requests with the
     * constructor, and callGetXMLPage uses the getDocument method to convert page objects of
     * another type.
     */
    private static Class<?> requestWrapperClass;
    private static Constructor<?> requestWrapperConstructor;
    private static Method xmlGetDocumentMethod;

    /**
     * group -TableEntryGroup类实例。
     */
    private TableEntryGroup group;
    /**
     * Original text of a text entry, kept only when keepRaw is set; toString then prints it
     * unchanged instead of rebuilding the line.
     */
    private String rawEntry;
    /**
     * Request path this entry maps. It may contain %name% placeholders and is assigned only
     * through parseDynamicPattern.
     */
    private String controlKey;
    /**
     * -1 means unknown; setLineNumber maps any value below 1 to -1.
     */
    private int lineNumber = -1;
    /**
     * Number of '/' characters in controlKey. The two-argument getForward and getNextPage count it
     * on first use; it is -1 until then.
     */
    private int slashCount = -1;

    /**
     * GET target. Text entries copy these values into the POST fields, while XML entries set GET
     * and POST separately.
     */
    private String className;
    private String methodName;
    private boolean ssl = false;
    /**
     * Set by the text form of setTableEntry when a forward reports TYPE_BINARY; hasBinaryForward
     * returns it.
     */
    private boolean hasBinary = false;

    private String postClassName;
    private String postMethodName;
    private boolean postSsl = false;

    /**
     * True when a text entry named ssl or nossl explicitly, so that toString writes NOSSL back
     * instead of leaving it out.
     */
    private boolean sslSet = false;

    /**
     * Access is granted when any one permission grants it. addDefaultPermission adds a permission
     * only while this list is empty.
     */
    private List<TableEntryPermission> permissions = new ArrayList<TableEntryPermission>();

    /**
     * Built from controlKey when the key holds placeholders; null otherwise.
     */
    private String dynamicPattern;
    /**
     * Forwards keyed by lower-case name. getForward falls back to the group's forwards for names
     * missing here.
     */
    private Hashtable<String, TableEntryForward> forwards = new Hashtable<String, TableEntryForward>();

    private boolean dynamic;

    /**
     * comments -注释
     */
    private StringList comments = new StringList();

    // GET相关
    private boolean singleGet = false;
    /**
     * With singleGet, loadController creates one instance and every request gets it; otherwise
     * getControllerInstance creates a new instance per call. getClassLoaded becomes true after the
     * first attempt even when that attempt fails, so loading is not retried until unloadController
     * resets it.
     */
    private Object getController;
    private Class<?> getControllerClass;
    private boolean getClassLoaded = false;

    // POST相关
    private boolean singlePost = false;
    /**
     * Same roles as the GET fields, used for POST requests.
     */
    private Object postController;
    private Class<?> postControllerClass;
    private boolean postClassLoaded = false;

    /**
     * Builds an entry from an XML Action element, reading its Comment, PathName, OnGet, OnPost,
     * Permission and Return children, then registers it in the group. The group must not be null
     * here.
     */
    public TableEntry(TableEntryGroup group, Node mappingElement)
    {
	this.group = group;
	NodeList nodeList = XMLProperties.getChildNodes(mappingElement,
		"Comment");
	int len = nodeList.getLength();
	String entryComment;
	for (int z = 0; z < len; z++)
	{
	    entryComment = XMLProperties.getText(nodeList.item(z));
	    if (entryComment != null && (entryComment = entryComment.trim()).length() > 0)
	    {
		addComment(entryComment);
	    }
	}
	String path = null;
	nodeList = XMLProperties
		.getChildNodes(mappingElement, XML_NODE_NAME_CONTROLKEY);
	if (nodeList.getLength() > 0)
	{
	    path = XMLProperties.getText(nodeList.item(0));
	}
	// An absent or empty PathName becomes '/', and a missing leading slash is added, e.g.
	// user/list becomes /user/list.
	if (path == null || path.length() == 0)
	{
	    path = "/";
	}
	else if (path.charAt(0) != '/')
	{
	    path = '/' + path;
	}
	String className = null;
	String methodName = null;
	boolean ssl = false;
	nodeList = XMLProperties.getChildNodes(mappingElement,
		XML_NODE_NAME_GET);
	// Only the first OnGet element counts. Its ClassName and MethodName children are matched
	// ignoring case, and a later duplicate overwrites an earlier one.
	if (nodeList.getLength() > 0)
	{
	    Node el = nodeList.item(0);
	    if (Util.isTrue(XMLProperties.getAttributeValue(el,
		    XML_ATTRIBUTE_NAME_SSL)))
	    {
		ssl = true;
	    }
	    singleGet = Util.isTrue(XMLProperties.getAttributeValue(el,
		    XML_ATTRIBUTE_SINGLE_INSTANCE));
	    nodeList = XMLProperties.getChildNodes(
		    nodeList.item(0), null);
	    len = nodeList.getLength();
	    for (int k = 0; k < len; k++)
	    {
		el = nodeList.item(k);
		if (XML_NODE_NAME_CLASSNAME.equalsIgnoreCase(el.getNodeName()))
		{
		    className = XMLProperties.getText(el).trim();
		}
		else if (XML_NODE_NAME_METHODNAME.equalsIgnoreCase(el
			.getNodeName()))
		{
		    methodName = XMLProperties.getText(el).trim();
		}
	    }
	}
	boolean postSsl = false;
	String postClassName = null;
	String postMethodName = null;
	// OnPost is read the same way into separate POST values, so GET and POST may call different
	// classes.
	nodeList = XMLProperties.getChildNodes(mappingElement,
		XML_NODE_NAME_POST);
	if (nodeList.getLength() > 0)
	{
	    if (Util.isTrue(XMLProperties.getAttributeValue(nodeList
		    .item(0), XML_ATTRIBUTE_NAME_SSL)))
	    {
		postSsl = true;
	    }
	    singlePost = Util.isTrue(XMLProperties.getAttributeValue(
		    nodeList.item(0), XML_ATTRIBUTE_SINGLE_INSTANCE));
	    nodeList = XMLProperties.getChildNodes(nodeList.item(0),
		    null);
	    len = nodeList.getLength();
	    for (int k = 0; k < len; k++)
	    {
		Node el = nodeList.item(k);
		if (XML_NODE_NAME_CLASSNAME.equalsIgnoreCase(el.getNodeName()))
		{
		    postClassName = XMLProperties.getText(el).trim();
		}
		else if (XML_NODE_NAME_METHODNAME.equalsIgnoreCase(el
			.getNodeName()))
		{
		    postMethodName = XMLProperties.getText(el).trim();
		}
	    }
	}
	// Each Permission element adds one rule. When there are none, setTableEntry below adds a
	// public default.
	nodeList = XMLProperties.getChildNodes(mappingElement,
		TableEntryPermission.XML_NODE_NAME_PERMISSION);
	len = nodeList.getLength();
	for (int k = 0; k < len; k++)
	{
	    permissions.add(new TableEntryPermission(nodeList.item(k)));
	}
	List<TableEntryForward> forwardList = new ArrayList<TableEntryForward>();
	nodeList = XMLProperties.getChildNodes(mappingElement,
		XML_NODE_NAME_FORWARD);
	len = nodeList.getLength();
	for (int z = 0; z < len; z++)
	{
	    forwardList.add(new TableEntryForward(nodeList.item(z),
		    this));
	}

	// The isPublic value true and the null key string reach only addDefaultPermission, which
	// ignores them once Permission elements were read. The Return elements become the whole
	// forward table, keyed by lower-case name.
	setTableEntry(path, className, methodName, ssl, postClassName,
		postMethodName, postSsl, true, null, forwardList);
	this.group.addTableEntry(this);
    }

    /**
     * Constructor -构造器。
     * 
     * @param group
     *            -TableEntryGroup类实例。
     * @param entry
     *            -String类实例。
     * 
     */
    public TableEntry(TableEntryGroup group, String entry)
    {
	this(group, entry, null, false);
    }

    /**
     * Constructor -构造器。
     * 
     * @param group
     *            -TableEntryGroup类实例。
     * @param entry
     *            -String类实例。
     * @param comment
     *            -String类实例。
     * 
     */
    public TableEntry(TableEntryGroup group, String entry, String[] comment)
    {
	this(group, entry, comment, false);
    }

    public TableEntry(TableEntryGroup group, String entry, String[] comment,
	    boolean keepRaw)
    {
	this(group, entry, comment, keepRaw, -1);
    }

    /**
     * Parses a text line such as /user/list = UserAction, list, /list.jsp. The key is everything
     * before the first '=', trimmed. A line with no '=', or one that starts with '=', is left
     * unparsed and is not registered. Registration is also skipped when the group is null or
     * parseMapping returns false. Comments are set in every case.
     */
    public TableEntry(TableEntryGroup group, String entry, String[] comment,
	    boolean keepRaw, int lineNumber)
    {
	this.group = group;
	this.lineNumber = lineNumber;
	if (entry != null && entry.length() > 0)
	{
	    int z = entry.indexOf('=');
	    if ((z > 0)
		    && parseMapping(entry.substring(0, z).trim(), entry
			    .substring(z + 1, entry.length())))
	    {
		if (group != null)
		{
		    group.addTableEntry(this);
		}
	    }
	    if (keepRaw)
	    {
		rawEntry = entry;
	    }
	}
	setComment(comment);
    }

    /**
     * Builds an entry without a group from values that are already split. Forward values are read
     * from the table by lower-cased name, and the explicit-SSL flag stays false.
     */
    public TableEntry(String controlKey, String calssName, String methodName,
	    boolean isSsl, boolean isPublic, String realmString,
	    String defaultPage, String errorPage,
	    Hashtable<String, String> forwards,
	    Hashtable<String, Integer> forwardCodes, StringList comments)
    {
	setTableEntry(controlKey, calssName, methodName, isSsl, false,
		isPublic, realmString, defaultPage, errorPage, forwards,
		(StringList) null, forwardCodes);
	setComment(comments);
    }

    /**
     * Resolves the controller class through the group's mapping table once per side and, for
     * singleton sides, creates the shared instance. The finally block marks the side as loaded
     * even after a failure, so later calls return the stored outcome without retrying. If only the
     * singleton creation fails, the class stays set: the method still returns true while the
     * instance stays null.
     */
    private final boolean loadController(boolean isPost)
    {
	if (!isPost)
	{
	    if (!getClassLoaded)
	    {
		try
		{
		    this.getControllerClass = getTableEntryGroup()
			    .getMappingTable().getControllerClass(className);
		    if (singleGet)
		    {
			this.getController = getControllerClass.newInstance();
		    }
		} catch (FWException e)
		{
		    logger.error("加载" + controlKey + "的类" + className + "失败："
			    + e);
		} catch (IllegalAccessException e)
		{
		    logger.error("创建" + controlKey + "的类" + className
			    + "单例失败：" + e);
		} catch (InstantiationException e)
		{
		    logger.error("创建" + controlKey + "的类" + className
			    + "单例失败：" + e);
		} finally
		{
		    getClassLoaded = true;
		}
	    }
	    return getControllerClass != null;
	}
	else
	{
	    if (!postClassLoaded)
	    {
		try
		{
		    this.postControllerClass = getTableEntryGroup()
			    .getMappingTable().getControllerClass(postClassName);
		    if (singlePost)
		    {
			this.postController = postControllerClass.newInstance();
		    }
		} catch (FWException e)
		{
		    logger.error("加载" + controlKey + "的类" + postClassName
			    + "失败：" + e);
		} catch (IllegalAccessException e)
		{
		    logger.error("创建" + controlKey + "的类" + postClassName
			    + "单例失败：" + e);
		} catch (InstantiationException e)
		{
		    logger.error("创建" + controlKey + "的类" + postClassName
			    + "单例失败：" + e);
		} finally
		{
		    postClassLoaded = true;
		}
	    }
	    return postControllerClass != null;
	}
    }

    /**
     * Forgets the loaded controller classes and the methods cached for all entries, so the next
     * request loads them again.
     */
    final void unloadController()
    {
	methodCache.clear();
	getClassLoaded = false;
	postClassLoaded = false;
	getControllerClass = null;
	postControllerClass = null;
	getController = null;
	postController = null;
    }

    /**
     * Loads the class first; a missing class becomes an FWException naming the path and the class.
     * Singleton sides return the shared instance, other sides a new instance per call.
     */
    public Object getControllerInstance(boolean isPost) throws FWException
    {
	if (loadController(isPost))
	{
	    try
	    {
		if (!isPost)
		{
		    return singleGet ? getController : getControllerClass
			    .newInstance();
		}
		else
		{
		    return singlePost ? postController : postControllerClass
			    .newInstance();
		}
	    } catch (IllegalAccessException e)
	    {
		throw new FWException(e, 3);
	    } catch (InstantiationException e)
	    {
		throw new FWException(e, 3);
	    }
	}
	else
	{
	    throw new FWException("不存在" + controlKey + "的类"
		    + (isPost ? postClassName : className),
		    3);
	}
    }

    /**
     * Optional hook for multipart requests. The cache key is the class name plus the method name,
     * so all entries that name the class share it. On a miss, the finally block stores a null
     * method before the catch's return completes. The lookup therefore runs once, and later calls
     * return null at once. Invocation failures are logged and also give null.
     */
    public MultipartRequest callInitMultipartRequest(Object control,
	    boolean isPost, HttpServletRequest request) throws FWException
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".initMultipartRequest";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	if (tm != null)
	{
	    method = tm.getMethod();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    TableEntryMethodType methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		method = cls.getMethod("initMultipartRequest",
			HttpServletRequest.class);
		methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
	    } catch (NoSuchMethodException e)
	    {
		return null;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		return (MultipartRequest) method.invoke(control, request);
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行初始化文件上传请求方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行初始化文件上传请求方法异常。", e);
	    }
	}
	return null;
    }

    /**
     * Runs the optional init hook. It prefers init(request, response, session, config,
     * pageContext, TableEntry) and falls back to the five-argument form. The session comes from
     * getSession(false), so none is created and the hook may receive null.
     */
    public void callInit(Object control, boolean isPost,
	    HttpServletRequest request, HttpServletResponse response,
	    ServletConfig config, PageContext pageContext) throws FWException
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".init";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	HttpSession session = request.getSession(false);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		try
		{
		    method = cls.getMethod("init", HttpServletRequest.class,
			    HttpServletResponse.class, HttpSession.class,
			    ServletConfig.class, PageContext.class,
			    TableEntry.class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
		} catch (NoSuchMethodException e)
		{
		    method = cls.getMethod("init", HttpServletRequest.class,
			    HttpServletResponse.class, HttpSession.class,
			    ServletConfig.class, PageContext.class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_OLD_VER;
		    // For the five-argument form, a setEntry(TableEntry) method is cached next to it, so
		    // the entry can still be handed to the controller after init runs.
		    try
		    {
			Method ttm = cls.getMethod("setEntry", TableEntry.class);
			methodCache.put(
				(isPost ? postClassName : this.className)
					+ ".setEntry", new TableEntryMethod(ttm,
					TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL));
		    } catch (NoSuchMethodException e2)
		    {
			// 没有setEntry方法时忽略
		    }
		}
	    } catch (NoSuchMethodException e)
	    {
		// When neither form exists, the finally block caches a null method of type
		// METHOD_TYPE_UNKNOW. Later calls reach the switch, which has no case for that type, and
		// do nothing.
		return;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	try
	{
	    // Exceptions from the hook are logged and rethrown as FWException, so a failing init stops
	    // the caller.
	    switch (methodType)
	    {
	    case METHOD_TYPE_MAIN_NORMAL:
		method.invoke(control, request, response, session, config,
			pageContext, this);
		break;
	    case METHOD_TYPE_MAIN_OLD_VER:
		method.invoke(control, request, response, session, config,
			pageContext);
		tm = methodCache.get((isPost ? postClassName : this.className)
			+ ".setEntry");
		if (tm != null)
		{
		    method = tm.getMethod();
		    method.invoke(control, this);
		}
		break;
	    }
	} catch (InvocationTargetException e)
	{
	    logger.error("执行初始化异常。", e);
	    throw new FWException(e, 4);
	} catch (IllegalAccessException e)
	{
	    logger.error("执行初始化异常。", e);
	    throw new FWException(e, 4);
	}
    }

    /**
     * Calls an optional no-argument isInitialize and reads its result with Util.isTrue. A missing
     * method, an invocation failure or a null result all count as false, and a miss is cached like
     * the other hooks.
     */
    public boolean callIsInitialize(Object control, boolean isPost)
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".isInitialize";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		method = cls.getMethod("isInitialize");
		methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
	    } catch (NoSuchMethodException e)
	    {
		return false;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		return Util.isTrue(method.invoke(control));
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行判断是否正在进行初始化工作方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行判断是否正在进行初始化工作方法异常。", e);
	    }
	}
	return false;
    }

    /**
     * Asks the optional preInvoke hook whether processing may continue. Signatures are tried in
     * this order: GeneralHttpServletRequest (NORMAL), HttpServletRequest (OLD_VER), then no
     * argument (NEED_INIT). With none of them it answers true.
     */
    public boolean callPreInvoke(Object control, boolean isPost,
	    GeneralHttpServletRequest request)
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".preInvoke";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		try
		{
		    method = cls.getMethod("preInvoke",
			    GeneralHttpServletRequest.class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
		} catch (NoSuchMethodException e1)
		{
		    method = cls.getMethod("preInvoke",
			    HttpServletRequest.class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_OLD_VER;
		}
	    } catch (NoSuchMethodException e1)
	    {
		try
		{
		    method = cls.getMethod("preInvoke");
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NEED_INIT;
		} catch (NoSuchMethodException e)
		{
		    return true;
		}
	    } finally
	    {
		// The finally block caches the outcome on every path, including the return of true for a
		// missing hook, so later calls skip reflection.
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		Object ret;
		switch (methodType)
		{
		case METHOD_TYPE_MAIN_NORMAL:
		case METHOD_TYPE_MAIN_OLD_VER:
		    ret = method.invoke(control, request);
		    break;
		case METHOD_TYPE_MAIN_NEED_INIT:
		    ret = method.invoke(control);
		    break;
		default:
		    return true;
		}
		// A non-null result means continue unless Util.isFalse accepts it. A null result lets the
		// hook decide through the PROCESS_INVOKE request attribute instead. With neither, or after
		// a logged failure, the answer is true.
		if (ret != null)
		{
		    return !Util.isFalse(ret);
		}
		else if (request != null)
		{
		    ret = request.getAttribute(PROCESS_INVOKE_VAR_NAME);
		    if (ret != null)
		    {
			return !Util.isFalse(ret);
		    }
		}
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行判断是否正在进行初始化工作方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行判断是否正在进行初始化工作方法异常。", e);
	    }
	}
	return true;
    }

    /**
     * Runs the verifier for one parameter, named after the main method plus _verify; e.g. GET
     * method save on class UserAction is cached as UserAction.save_verify. Signatures tried, in
     * order: (GeneralHttpServletRequest, boolean, String, String[]), the same with
     * HttpServletRequest, then (boolean, String, String[]).
     */
    public String callVerify(Object control, boolean isPost,
	    GeneralHttpServletRequest request, boolean isMust,
	    String paramName, String[] paramValues)
    {
	String className = isPost ? postClassName : this.className;
	String methodName = this.getMethodName(isPost) + VERIFY_METHOD_SUFFIX;
	String methodCodeName = className + '.' + methodName;
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		try
		{
		    method = cls
			    .getMethod(
				    methodName,
				    GeneralHttpServletRequest.class,
				    boolean.class,
				    String.class,
				    String[].class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
		} catch (NoSuchMethodException e1)
		{
		    method = cls.getMethod(methodName,
			    HttpServletRequest.class, boolean.class,
			    String.class, String[].class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_OLD_VER;
		}
	    } catch (NoSuchMethodException e1)
	    {
		try
		{
		    method = cls.getMethod(methodName, boolean.class,
			    String.class, String[].class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NEED_INIT;
		} catch (NoSuchMethodException e2)
		{
		    return null;
		}
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		Object ret;
		switch (methodType)
		{
		case METHOD_TYPE_MAIN_NORMAL:
		case METHOD_TYPE_MAIN_OLD_VER:
		    ret = method.invoke(control, request, isMust, paramName,
			    paramValues);
		    break;
		case METHOD_TYPE_MAIN_NEED_INIT:
		    ret = method.invoke(control, isMust, paramName, paramValues);
		    break;
		default:
		    return null;
		}
		// Returns the result's toString. Null comes back when there is no verifier or when it
		// returned null.
		return ret == null ? null : ret.toString();
	    } catch (InvocationTargetException e)
	    {
		// Failures become message strings instead of being thrown. The controller's own exception
		// message is used when there is one, so a failure always produces non-null text.
		Throwable targetEx = e.getCause();
		logger.error("执行参数校验方法异常。", e);
		return "执行参数校验方法异常：" + (targetEx != null ? targetEx : e).getMessage();
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行参数校验方法异常。", e);
		return "执行参数校验方法出错：" + e.getMessage();
	    } catch (Exception e)
	    {
		return "参数校验异常：" + e.getMessage();
	    }
	}
	return null;
    }

    /**
     * Type of the main method found for the side; METHOD_TYPE_UNKNOW when none was resolved.
     */
    public final TableEntryMethodType getMainMethodType(boolean isPost)
    {
	TableEntryMethod tm = findMainMethod(isPost);
	if (tm != null)
	{
	    return tm.getType();
	}
	return TableEntryMethodType.METHOD_TYPE_UNKNOW;
    }

    /**
     * Unlike the hooks, a cached entry is reused only when it holds a method. A missing main
     * method is therefore searched for, logged and cached again on every call.
     */
    private final TableEntryMethod findMainMethod(boolean isPost)
    {
	String methodName = this.getMethodName(isPost);
	if (methodName == null)
	{
	    return null;
	}

	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + '.' + methodName;

	TableEntryMethod method = methodCache.get(methodCodeName);
	if (method != null && method.getMethod() != null)
	{
	    return method;
	}

	Method realMethod = null;
	Class<?> cls = isPost ? postControllerClass : getControllerClass;
	TableEntryMethodType methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	try
	{
	    // Signatures in order of preference: (GeneralHttpServletRequest,
	    // GeneralHttpServletResponse, RequestSession), the same with the plain servlet types, no
	    // arguments, and last (wrapper request, HttpServletResponse, String).
	    try
	    {
		realMethod = cls.getMethod(methodName,
			GeneralHttpServletRequest.class,
			GeneralHttpServletResponse.class, RequestSession.class);
		methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
	    } catch (NoSuchMethodException e1)
	    {
		try
		{
		    realMethod = cls.getMethod(methodName,
			    HttpServletRequest.class, HttpServletResponse.class,
			    RequestSession.class);
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_OLD_VER;
		} catch (NoSuchMethodException e2)
		{
		    try
		    {
			realMethod = cls.getMethod(methodName);
			methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NEED_INIT;
		    } catch (NoSuchMethodException e3)
		    {
			// The wrapper types are loaded only on first need. A ClassNotFoundException here is
			// logged and leaves the method null.
			if (requestWrapperClass == null)
			{
			    requestWrapperClass = Class
				    .forName("com.hikehi.servlet.HttpServletRequestWrapper");
			    requestWrapperConstructor = requestWrapperClass
				    .getConstructor(HttpServletRequest.class);
			    xmlGetDocumentMethod = Class.forName(
				    "com.hikehi.servlet.XMLPage").getMethod(
				    "getDocument");
			}
			realMethod = cls.getMethod(methodName,
				requestWrapperClass, HttpServletResponse.class,
				String.class);
			methodType = TableEntryMethodType.METHOD_TYPE_MAIN_OLD_VER2;
		    }
		}
	    }
	} catch (ClassNotFoundException ex3)
	{
	    logger.error("找不到类或方法：" + methodCodeName);
	} catch (NoSuchMethodException e)
	{
	    logger.error("方法不存在：{}", e.getMessage(), e);
	} finally
	{
	    // Whatever was found is cached with its type, including nothing; callMethod raises the
	    // error for a null method.
	    method = new TableEntryMethod(realMethod, methodType);
	    methodCache.put(methodCodeName, method);
	}
	return method;
    }

    /**
     * Invokes the main method with the arguments its cached type calls for and returns the
     * result's toString. Exceptions thrown inside the controller reach the caller as
     * InvocationTargetException. Access and construction problems, and a missing method, become
     * FWException.
     */
    public String callMethod(Object control, boolean isPost,
	    GeneralHttpServletRequest request, GeneralHttpServletResponse response,
	    RequestSession session) throws FWException, InvocationTargetException
    {
	TableEntryMethod tm = findMainMethod(isPost);
	if (tm != null)
	{
	    String result = null;
	    Method method = tm.getMethod();
	    TableEntryMethodType methodType = tm.getType();
	    if (method != null)
	    {
		try
		{
		    Object ret;
		    switch (methodType)
		    {
		    case METHOD_TYPE_MAIN_NORMAL:
		    case METHOD_TYPE_MAIN_OLD_VER:
			ret = method.invoke(control, request, response, session);
			break;
		    case METHOD_TYPE_MAIN_NEED_INIT:
			ret = method.invoke(control);
			break;
		    // The last-resort signature gets the request wrapped in the lazily loaded wrapper
		    // class and the session's transaction id as a string.
		    case METHOD_TYPE_MAIN_OLD_VER2:
			ret = method.invoke(
				control,
				requestWrapperConstructor.newInstance(request),
				response, String.valueOf(session.getTranId()));
			break;
		    default:
			return null;
		    }
		    return ret == null ? null : ret.toString();
		} catch (InstantiationException e)
		{
		    throw new FWException(controlKey
			    + "的类"
			    + (isPost ? postClassName : className)
			    + "调用方法"
			    + this.getMethodName(isPost)
			    + "出现构造对象失败",
			    4);
		} catch (IllegalAccessException e)
		{
		    throw new FWException(controlKey
			    + "的类"
			    + (isPost ? postClassName : className)
			    + "的方法"
			    + this.getMethodName(isPost)
			    + "不可访问",
			    4);
		}
	    }
	    else
	    {
		throw new FWException(
			"不存在"
				+ controlKey
				+ "的类"
				+ (isPost ? postClassName : className)
				+ "的方法"
				+ this.getMethodName(isPost),
			4);
	    }
	}
	else
	{
	    return null;
	}
    }

    /**
     * Calls the optional no-argument getIsNoCache and reads the result with Util.isTrue. Absence,
     * failure or a null result all mean false, and a miss is cached.
     */
    public boolean callIsNoCache(Object control, boolean isPost)
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".getIsNoCache";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		method = cls.getMethod("getIsNoCache");
		methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
	    } catch (NoSuchMethodException e)
	    {
		return false;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		return Util.isTrue(method.invoke(control));
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行判断页面是否不需要缓存方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行判断页面是否不需要缓存方法异常。", e);
	    }
	}
	return false;
    }

    /**
     * Same pattern as callIsNoCache, for getIsRedirect. True is reported only when the hook
     * returns a value that Util.isTrue accepts.
     */
    public boolean callIsRedirect(Object control, boolean isPost)
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".getIsRedirect";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		method = cls.getMethod("getIsRedirect");
		methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
	    } catch (NoSuchMethodException e)
	    {
		return false;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		return Util.isTrue(method.invoke(control));
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行判断页面是否已跳转的方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行判断页面是否已跳转的方法异常。", e);
	    }
	}
	return false;
    }

    /**
     * Runs the optional no-argument postInvoke. Unlike the other hooks it tolerates an unresolved
     * controller class: it caches a null method for the key, so the hook is skipped for that class
     * name until the cache is cleared.
     */
    public void callPostInvoke(Object control, boolean isPost)
    {
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".postInvoke";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	TableEntryMethodType methodType;
	if (tm != null)
	{
	    method = tm.getMethod();
	    methodType = tm.getType();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    methodType = TableEntryMethodType.METHOD_TYPE_UNKNOW;
	    try
	    {
		if (cls != null)
		{
		    method = cls.getMethod("postInvoke");
		    methodType = TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL;
		}
	    } catch (NoSuchMethodException e)
	    {
		return;
	    } finally
	    {
		tm = new TableEntryMethod(method, methodType);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		method.invoke(control);
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行请求处理完页面后的处理方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error("执行请求处理完页面后的处理方法异常。", e);
	    }
	}
    }

    /**
     * Gets the page object from the optional getXMLPage. A null control is logged at info level
     * and gives null.
     */
    public XMLPage callGetXMLPage(Object control, boolean isPost)
    {
	if (control == null)
	{
	    FWException ex = new FWException("控制类未初始化。");
	    logger.info(ex.getMessage(), ex);
	    return null;
	}
	String className = isPost ? postClassName : this.className;
	String methodCodeName = className + ".getXMLPage";
	Method method = null;
	TableEntryMethod tm = methodCache.get(methodCodeName);
	if (tm != null)
	{
	    method = tm.getMethod();
	}
	else
	{
	    Class<?> cls = isPost ? postControllerClass : getControllerClass;
	    try
	    {
		method = cls.getMethod("getXMLPage");
	    } catch (NoSuchMethodException e)
	    {
		return null;
	    } finally
	    {
		tm = new TableEntryMethod(method,
			TableEntryMethodType.METHOD_TYPE_MAIN_NORMAL);
		methodCache.put(methodCodeName, tm);
	    }
	}
	if (method != null)
	{
	    try
	    {
		Object obj = method.invoke(control);
		// A result of another type is logged and converted: its getDocument is called through
		// xmlGetDocumentMethod and the Document is wrapped in a new XMLPage. findMainMethod
		// assigns xmlGetDocumentMethod only in its last fallback.
		if (obj instanceof XMLPage)
		{
		    return (XMLPage) obj;
		}
		else if (obj != null)
		{
		    logger.error(controlKey
			    + "的类"
			    + this.className
			    + "的方法getXMLPage()的返回值不是XMLPage类型："
			    + obj.getClass());
		    return new XMLPage((Document) xmlGetDocumentMethod.invoke(
			    obj, (Object[]) null));
		}
		else
		{
		    return null;
		}
	    } catch (InvocationTargetException e)
	    {
		logger.error("执行获取XML页面处理对象的处理方法异常。", e);
	    } catch (IllegalAccessException e)
	    {
		logger.error(controlKey + "的类" + this.className
			+ "的方法getXMLPage()不可访问");
	    }
	}
	return null;
    }

    /**
     * getTableEntryGroup -获取TableEntryGroup类实例。
     * 
     * @return
     */
    public final TableEntryGroup getTableEntryGroup()
    {
	return group;
    }

    /**
     * True only when the group reports that it removed this entry; an entry without a group
     * returns false.
     */
    public boolean delete()
    {
	if (group != null)
	{
	    return group.deleteTableEntry(this) != null;
	}
	return false;
    }

    /**
     * Normalises one comment line. One leading '#' is removed, together with one space after it,
     * and then trailing spaces, tabs and '#' characters. E.g. '#  note ##' becomes ' note'. Lines
     * left empty are dropped.
     */
    public final void addComment(String comment)
    {
	int len;
	if (comment != null && (len = comment.length()) > 0)
	{
	    StringBuffer sb = new StringBuffer(comment);
	    if (sb.charAt(0) == '#')
	    {
		if (len > 1 && sb.charAt(1) == ' ')
		{
		    sb.delete(0, 2);
		    len -= 2;
		}
		else
		{
		    sb.delete(0, 1);
		    len -= 1;
		}
	    }
	    char k;
	    while (len > 0
		    && ((k = sb.charAt(len - 1)) == ' ' || k == '\t' || k == '#'))
	    {
		sb.delete(len - 1, len);
		len--;
	    }
	    if (sb.length() > 0)
	    {
		comments.append(sb);
	    }
	}
    }

    /**
     * Replaces the comment list rather than extending it; a null array leaves the list empty.
     */
    public void setComment(String[] comment)
    {
	comments.clear();
	if (comment != null)
	{
	    int len = comment.length;
	    for (int i = 0; i < len; i++)
	    {
		addComment(comment[i]);
	    }
	}
    }

    /**
     * StringList variant of setComment, with the same replace-and-normalise rules.
     */
    public void setComment(StringList comment)
    {
	comments.clear();
	if (comment != null)
	{
	    int len = comment.size();
	    for (int i = 0; i < len; i++)
	    {
		addComment(comment.getString(i));
	    }
	}
    }

    /**
     * Fills the entry from parsed text values. The POST class, method and SSL flag copy the GET
     * values, so text entries treat both verbs alike. The realmString argument becomes the
     * permission-key string of the default permission. Existing permissions are kept, because
     * addDefaultPermission adds only to an empty list.
     */
    public void setTableEntry(String controlKey, String calssName,
	    String methodName, boolean isSsl, boolean sslSet, boolean isPublic,
	    String realmString, String defaultPage, String errorPage,
	    Hashtable<String, String> forwards, StringList forwardNames,
	    Hashtable<String, Integer> forwardCodes)
    {
	this.forwards.clear();
	parseDynamicPattern(controlKey);
	if (calssName != null)
	{
	    this.className = calssName.trim();
	    if (this.className.length() == 0)
	    {
		this.className = null;
	    }
	}
	else
	{
	    this.className = null;
	}
	this.postClassName = this.className;
	if (methodName != null)
	{
	    this.methodName = methodName.trim();
	    if (this.methodName.length() == 0)
	    {
		this.methodName = null;
	    }
	    else
	    {
		// Everything from the first '(' on is cut, e.g. list(request) becomes list. '(x)' leaves
		// nothing, so the name becomes null. A ')' left before the '(' is only logged.
		int z = this.methodName.indexOf('(');
		if (z >= 0)
		{
		    this.methodName = this.methodName.substring(0, z);
		    if (this.methodName.length() == 0)
		    {
			this.methodName = null;
		    }
		    else if (this.methodName.indexOf(')') >= 0)
		    {
			logger.error("Mapping条目中的函数名不合法：" + methodName);
		    }
		}
	    }
	}
	else
	{
	    this.methodName = null;
	}
	this.postMethodName = this.methodName;
	this.ssl = isSsl;
	this.postSsl = isSsl;
	this.sslSet = sslSet;
	addDefaultPermission(isPublic, realmString);
	// The default and error pages are stored as ordinary forwards built from text; the error
	// forward is named Error and stored under the lower-case key.
	if (defaultPage != null && defaultPage.length() > 0)
	{
	    this.forwards
		    .put(KEY_FORWARD_DEFAULT, new TableEntryForward('='
			    + defaultPage, this));
	}
	if (errorPage != null && errorPage.length() > 0)
	{
	    this.forwards.put(KEY_FORWARD_ERROR, new TableEntryForward(
		    XML_NODE_VALUE_FORWARD_NAME_ERROR + '=' + errorPage, this));
	}
	// With forwardNames, names come from that list in parse order and the enumeration only counts
	// entries. Without it, the names are the table keys. Values are looked up by lower-cased name.
	if (forwards != null)
	{
	    int k = 0;
	    Enumeration<String> enumer = forwards.keys();
	    while (enumer.hasMoreElements())
	    {
		String keyName;
		if (forwardNames != null)
		{
		    keyName = forwardNames.getString(k);
		    enumer.nextElement();
		}
		else
		{
		    keyName = enumer.nextElement();
		}
		String value = forwards.get(keyName.toLowerCase());
		k++;
		// An error code above zero is written into the text as name:code, which TableEntryForward
		// parses again. E.g. Fail with 500 and /err.jsp gives Fail:500=/err.jsp, stored under the
		// key fail.
		TableEntryForward mj = new TableEntryForward(keyName
			+ ((forwardCodes != null
				&& forwardCodes.containsKey(keyName.toLowerCase()) && forwardCodes
				.get(keyName.toLowerCase()) > 0) ? ":"
				+ forwardCodes.get(keyName.toLowerCase()) : "") + '='
			+ value, this);
		this.forwards.put(keyName.toLowerCase(), mj);
		if (mj.getType() == ForwardType.TYPE_BINARY)
		{
		    hasBinary = true;
		}
	    }
	}
    }

    /**
     * Fills the entry from XML values, keeping GET and POST settings apart. forwardList must not
     * be null, and it replaces the whole forward table. sslSet and hasBinary are left as they are.
     */
    public void setTableEntry(String controlKey, String calssName,
	    String methodName, boolean isSsl, String postCalssName,
	    String postMethodName, boolean isPostSsl, boolean isPublic,
	    String realmString, List<TableEntryForward> forwardList)
    {
	parseDynamicPattern(controlKey);
	if (calssName != null)
	{
	    this.className = calssName.trim();
	    if (this.className.length() == 0)
	    {
		this.className = null;
	    }
	}
	else
	{
	    this.className = null;
	}
	// Blank class and method names become null, and method names are cut at '(' by the same rule
	// as in the text variant.
	if (postCalssName != null)
	{
	    this.postClassName = postCalssName.trim();
	    if (this.postClassName.length() == 0)
	    {
		this.postClassName = null;
	    }
	}
	else
	{
	    this.postClassName = null;
	}
	if (methodName != null)
	{
	    this.methodName = methodName.trim();
	    if (this.methodName.length() == 0)
	    {
		this.methodName = null;
	    }
	    else
	    {
		int z = this.methodName.indexOf('(');
		if (z >= 0)
		{
		    this.methodName = this.methodName.substring(0, z);
		    if (this.methodName.length() == 0)
		    {
			this.methodName = null;
		    }
		    else if (this.methodName.indexOf(')') >= 0)
		    {
			logger.error("Mapping条目中的函数名不合法：" + methodName);
		    }
		}
	    }
	}
	else
	{
	    this.methodName = null;
	}
	if (postMethodName != null)
	{
	    this.postMethodName = postMethodName.trim();
	    if (this.postMethodName.length() == 0)
	    {
		this.postMethodName = null;
	    }
	    else
	    {
		int z = this.postMethodName.indexOf('(');
		if (z >= 0)
		{
		    this.postMethodName = this.postMethodName.substring(0, z);
		    if (this.postMethodName.length() == 0)
		    {
			this.postMethodName = null;
		    }
		    else if (this.postMethodName.indexOf(')') >= 0)
		    {
			logger.error("Mapping条目中的函数名不合法：" + postMethodName);
		    }
		}
	    }
	}
	else
	{
	    this.postMethodName = null;
	}
	this.ssl = isSsl;
	this.postSsl = isPostSsl;
	addDefaultPermission(isPublic, realmString);
	this.forwards.clear();
	int len = forwardList.size();
	for (int i = 0; i < len; i++)
	{
	    TableEntryForward forward = forwardList.get(i);
	    forwards.put(forward.getName().toLowerCase(), forward);
	}
    }

    /**
     * Interprets the comma-separated value of a text entry; it returns false only when there are
     * no tokens. The first pass classifies each trimmed token by what it contains: '/', '=' or
     * '.'; the word null or an empty token, both stored as null; a true/false/1/0 flag, which is
     * the public flag normalised to 1 or 0; or ssl/nossl. Only the positions of the last flag and
     * the last ssl token are kept.
     */
    private boolean parseMapping(String controlKey, String val)
    {
	StringList forwardNames = new StringList();
	boolean isPathExist = false;
	boolean isFvExist = false;
	boolean isClassExist = false;
	boolean isPublic = true;
	boolean isSsl = false;
	boolean sslSet = false;
	int permissionPartPosition = -1;
	int sslPartPosition = -1;

	// StringTokenizer returns no empty tokens, so a,,b yields two parts and an empty slot keeps no
	// position; the word null does hold a place.
	StringTokenizer mS = new StringTokenizer(val, ",");
	int parts;
	if ((parts = mS.countTokens()) <= 0)
	{
	    return false;
	}

	String className = null;
	String methodName = null;
	String defaultPage = "";
	String errorPage = null;
	Hashtable<String, String> forwards = null;
	Hashtable<String, Integer> errorCodes = null;

	String[] ds = new String[parts];
	for (int k = 0; k < parts; k++)
	{
	    ds[k] = mS.nextToken().trim();
	    // A token is classified by the first test it passes, so /a.jsp counts as a path although
	    // it contains '.', and ok=/done.jsp counts as a path too.
	    String temp = ds[k].toLowerCase();
	    if (temp.indexOf('/') >= 0)
	    {
		isPathExist = true;
	    }
	    else if (temp.indexOf('=') >= 0)
	    {
		isFvExist = true;
	    }
	    else if (temp.indexOf('.') >= 0)
	    {
		isClassExist = true;
	    }
	    else if (temp.equals("null"))
	    {
		ds[k] = null;
	    }
	    else if (temp.equals("true") || temp.equals("false")
		    || temp.equals("1") || temp.equals("0"))
	    {
		permissionPartPosition = k;
		if (temp.equals("true"))
		{
		    ds[k] = "1";
		}
		else if (temp.equals("false"))
		{
		    ds[k] = "0";
		}
	    }
	    else if (temp.equals("ssl"))
	    {
		sslPartPosition = k;
		ds[k] = "1";
		sslSet = true;
	    }
	    else if (temp.equals("nossl"))
	    {
		sslPartPosition = k;
		ds[k] = "0";
		sslSet = true;
	    }
	    else if (temp.length() == 0)
	    {
		ds[k] = null;
	    }
	}
	StringBuffer permissionBuffer = new StringBuffer();
	// The second pass assigns roles. The flag sets isPublic and the ssl token sets isSsl. The
	// token right after the flag becomes the permission keys unless it has a '/'. name=page tokens
	// become forwards, and everything else is placed by index in the switch.
	for (int k = 0; k < parts; k++)
	{
	    if (k == permissionPartPosition)
	    {
		isPublic = "1".equals(ds[k]);
	    }
	    else if (k == sslPartPosition)
	    {
		isSsl = "1".equals(ds[k]);
	    }
	    else if (permissionPartPosition >= 0
		    && k == permissionPartPosition + 1
		    && (ds[k] == null || ds[k].indexOf('/') < 0))
	    {
		if (ds[k] != null)
		{
		    permissionBuffer.append(ds[k]);
		}
	    }
	    else
	    {
		int j;
		int j2;
		// A token is a forward only if its '=' comes before any '?', so a page with a query such
		// as /a.jsp?x=1 stays positional. name:code=page also records the error code, and a page
		// written as null becomes empty.
		if (ds[k] != null
			&& (j = ds[k].indexOf('=')) > 0
			&& ((j2 = ds[k].indexOf('?')) < 0 || j2 > j))
		{
		    String p1 = ds[k].substring(0, j).trim();
		    String p2 = ds[k].substring(j + 1).trim();
		    if ("null".equalsIgnoreCase(p2))
		    {
			p2 = "";
		    }
		    if (p1.length() > 0)
		    {
			if (forwards == null)
			{
			    forwards = new Hashtable<String, String>();
			}
			String key;
			int k2;
			if ((k2 = p1.indexOf(':')) >= 0)
			{
			    key = p1.substring(0, k2).trim().toLowerCase();
			    if (errorCodes == null)
			    {
				errorCodes = new Hashtable<String, Integer>();
			    }
			    try
			    {
				errorCodes.put(key,
					new Integer(p1.substring(k2 + 1).trim()));
			    } catch (Exception e)
			    {
				logger.error("跳转错误代码错误：" + p1 + "=" + p2);
			    }
			}
			else
			{
			    key = p1.toLowerCase();
			}
			forwardNames.add(k2 >= 0 ? p1.substring(0, k2).trim() : p1);
			forwards.put(key, p2);
		    }
		}
		else
		{
		    // Example: UserAction, list, true, admin, /user/list.jsp, ok=/done.jsp. The result is
		    // class UserAction (index 0), method list (index 1, before the flag), public,
		    // permission admin, default page /user/list.jsp (index 4, via the default case) and
		    // forward ok.
		    switch (k)
		    {
		    case 0:
			if (ds[k] != null && ds[k].indexOf('/') >= 0)
			{
			    defaultPage = ds[k];
			}
			else
			{
			    className = ds[k];
			}
			break;

		    // Index 1 is the method when a flag or ssl token comes after it. With exactly two
		    // tokens it is the default page, so UserAction, list treats list as a page. Without a
		    // flag and after a class, it is the method. Otherwise it fills the default page, or
		    // the error page once a default exists.
		    case 1:
			if ((permissionPartPosition >= 0 && k < permissionPartPosition)
				|| (sslPartPosition >= 0 && k < sslPartPosition))
			{
			    methodName = ds[k];
			}
			else if (parts == 2)
			{
			    defaultPage = ds[k];
			}
			else if (permissionPartPosition == 0
				&& (ds[k] == null || ds[k].indexOf('/') < 0))
			{
			    if (ds[k] != null)
			    {
				if (permissionBuffer.length() > 0)
				{
				    permissionBuffer.append(',');
				}
				permissionBuffer.append(ds[k]);
			    }
			}
			else if ((permissionPartPosition < 0)
				&& (className != null))
			{
			    methodName = ds[k];
			}
			else
			{
			    if (defaultPage == null
				    || defaultPage.length() > 0)
			    {
				errorPage = ds[k];
			    }
			    else
			    {
				defaultPage = ds[k];
			    }
			}
			break;

		    // Index 2 is the error page when index 1 held a path, otherwise the default page.
		    case 2:
			if (ds[k - 1] != null && ds[k - 1].indexOf('/') >= 0)
			{
			    errorPage = ds[k];
			}
			else
			{
			    defaultPage = ds[k];
			}
			break;

		    // With the flag at index 2, index 3 arrives here only when it contains '/', and then
		    // becomes the default page; with the flag elsewhere, index 3 is the error page.
		    case 3:
			if (permissionPartPosition == 2)
			{
			    if (ds[k - 1] != null && ds[k - 1].indexOf('/') >= 0)
			    {
				if (ds[k] != null)
				{
				    if (permissionBuffer.length() > 0)
				    {
					permissionBuffer.append(',');
				    }
				    permissionBuffer.append(ds[k]);
				}
			    }
			    else
			    {
				defaultPage = ds[k];
			    }
			}
			else
			{
			    errorPage = ds[k];
			}
			break;

		    // From index 4 on, tokens fill the default page and then the error page, once any
		    // path, forward, dotted token, class or method has been seen. A third such token
		    // throws IllegalArgumentException out of the constructor. Without any of these, the
		    // tokens are added as permission keys.
		    default:
			if (isPathExist || isFvExist || isClassExist
				|| className != null || methodName != null)
			{
			    if (defaultPage != null && defaultPage.length() == 0)
			    {
				defaultPage = ds[k];
			    }
			    else if (errorPage == null)
			    {
				errorPage = ds[k];
			    }
			    else
			    {
				String msg = "mapping-file 有错误："
					+ controlKey + " -> " + val + " count="
					+ parts + " 第" + k + "个值有误！";
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			    }
			}
			else
			{
			    if (ds[k] != null)
			    {
				if (permissionBuffer.length() > 0)
				{
				    permissionBuffer.append(',');
				}
				permissionBuffer.append(ds[k]);
			    }
			}
			break;
		    }
		}
	    }
	}
	// Fixed fallbacks apply when the line named no class, no method or no default page. A default
	// page set to null by a null token stays null, so no default forward is made.
	if (className == null)
	{
	    className = "NullCommand";
	}
	if (methodName == null)
	{
	    methodName = "farward";
	}
	if (defaultPage != null && defaultPage.length() == 0)
	{
	    defaultPage = "/jsp/common/ok.jsp";
	}
	setTableEntry(controlKey, className, methodName, isSsl, sslSet,
		isPublic, permissionBuffer.toString(), defaultPage, errorPage,
		forwards, forwardNames, errorCodes);
	return true;
    }

    public StringList getComment()
    {
	return (StringList) comments.clone();
    }

    public String getDynamicEntryPattern()
    {
	return dynamicPattern;
    }

    public String getClassName(boolean isPost)
    {
	return isPost ? postClassName : className;
    }

    /**
     * Never returns null, because an unset method name falls back to DEFAULT_METHOD_NAME.
     */
    public final String getMethodName(boolean isPost)
    {
	return isPost ? (postMethodName != null ? postMethodName
		: DEFAULT_METHOD_NAME)
		: (methodName != null ? methodName : DEFAULT_METHOD_NAME);
    }

    /**
     * True when the side's method is unset, empty or equal to DEFAULT_METHOD_NAME; it reads the
     * raw field, not getMethodName.
     */
    public boolean isDefaultMethod(boolean isPost)
    {
	return isPost ? (postMethodName == null
		|| postMethodName.length() == 0 || DEFAULT_METHOD_NAME
		.equals(postMethodName)) : (methodName == null
		|| methodName.length() == 0 || DEFAULT_METHOD_NAME
		.equals(methodName));
    }

    /**
     * Last path segment with its slash, e.g. /user/list gives /list. A key whose only slash is the
     * first character, or that ends in '/', is returned whole.
     */
    public String getKey()
    {
	int z;
	if ((z = controlKey.lastIndexOf('/')) > 0 && z < controlKey.length() - 1)
	{
	    return controlKey.substring(z);
	}
	return controlKey;
    }

    /**
     * Part before the last slash, under the same rule as getKey, e.g. /user/list gives /user.
     */
    public String getEntryKey()
    {
	int z;
	if ((z = controlKey.lastIndexOf('/')) > 0 && z < controlKey.length() - 1)
	{
	    return controlKey.substring(0, z);
	}
	return controlKey;
    }

    public int getLineNumber()
    {
	return lineNumber;
    }

    public void setLineNumber(int lineNumber)
    {
	this.lineNumber = (lineNumber > 0) ? lineNumber : -1;
    }

    public String getControlKey()
    {
	return controlKey;
    }

    /**
     * Records the key and, when it holds '%', builds dynamicPattern. A null key leaves controlKey,
     * dynamic and dynamicPattern unchanged.
     */
    private void parseDynamicPattern(String controlKey)
    {
	if (controlKey != null)
	{
	    this.controlKey = controlKey;
	    dynamic = this.controlKey.indexOf('%') >= 0;
	    if (dynamic)
	    {
		if (controlKey.indexOf("%%") >= 0)
		{
		    logger.error("配置错误！两个变量间需要有分隔。" + controlKey);
		}
		// 注意转意替换字符的替换顺序，源字符串为\.
		// 先将\替换为\\，结果为\\.，其中两个反斜杠是转意的，第三个反斜杠和.才是要找的单字符
		// 如果先将.替换为\.，结果变为\\\.，其中第二个\被转意，出错！
		String pattern = StringUtils.replace(controlKey, new String[]
		{ "\\", "." }, new String[]
		{ "\\\\", "\\." });
		int k1;
		int k2 = pattern.indexOf('%');
		while (k2 >= 0 && (k1 = pattern.indexOf('%', k2 + 1)) > k2)
		{
		    String key = pattern.substring(k2, k1 + 1);
		    pattern = StringUtils.replace(pattern, key, ".*");
		    k2 = pattern.indexOf('%', k2 + 2);
		}

		do
		{
		    k1 = pattern.length();
		    pattern = StringUtils.replace(pattern, ".*/.*", ".*");
		} while (k1 != pattern.length());
		do
		{
		    k1 = pattern.length();
		    pattern = StringUtils.replace(pattern, "/.*/", ".*/");
		} while (k1 != pattern.length());
		pattern = StringUtils.replace(pattern, "//", "/");
		if (controlKey.charAt(controlKey.length() - 1) == '/')
		{
		    pattern += ".*";
		}
		dynamicPattern = pattern;
	    }
	    else
	    {
		dynamicPattern = null;
	    }
	}
    }

    public boolean isPublicService()
    {
	for (TableEntryPermission permission : permissions)
	{
	    if (permission.isPublic())
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * True only when getPermissionKey returns "true", which happens when there are no permission
     * keys and no permission is public.
     */
    public boolean isPublicPermission()
    {
	return "true".equals(getPermissionKey());
    }

    public boolean isDynamicEntry()
    {
	return dynamic;
    }

    /**
     * Reports only the GET SSL flag; hasPermission does not consult postSsl either.
     */
    public boolean isNeedSSL()
    {
	return ssl;
    }

    /**
     * False for an empty permission list. Otherwise true only when every permission carries the
     * nouser attribute, and only XML permissions can set it.
     */
    public boolean isNoUserRequest()
    {
	if (permissions.size() > 0)
	{
	    for (TableEntryPermission permission : permissions)
	    {
		if (!permission.isNoUserRequest())
		{
		    return false;
		}
	    }
	    return true;
	}
	return false;
    }

    public boolean hasBinaryForward()
    {
	return hasBinary;
    }

    /**
     * Looks only in this entry's table, not the group's, ignoring case.
     */
    public boolean hasForward(String key)
    {
	if (key != null && key.length() > 0)
	{
	    return forwards.containsKey(key.toLowerCase());
	}
	else
	{
	    return false;
	}
    }

    /**
     * Checks without a request, so the SSL test is skipped and a public permission passes a null
     * request to hasSessionPermission.
     */
    public boolean hasPermission(SessionUser user)
    {
	return hasPermission(null, user);
    }

    /**
     * An SSL-only entry refuses a non-https request before any permission is checked. After that,
     * the first permission that grants access decides.
     */
    public boolean hasPermission(HttpServletRequest request, LoginInfo sureXmj)
    {
	if (ssl && (request != null) && !"https".equalsIgnoreCase(request.getScheme()))
	{
	    if (logger.isDebugEnabled())
	    {
		logger.debug("{}试图不通过https模式访问{}", sureXmj, request.getServletPath());
	    }
	    return false;
	}
	for (TableEntryPermission permission : permissions)
	{
	    if (permission.hasPermission(request, sureXmj))
	    {
		return true;
	    }
	}
	return false;
    }

    public boolean hasPermission(HttpServletRequest request, SessionUser user)
    {
	if (ssl && (request != null) && !"https".equalsIgnoreCase(request.getScheme()))
	{
	    return false;
	}
	for (TableEntryPermission permission : permissions)
	{
	    if (permission.hasPermission(request, user))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * A null request is refused outright. Otherwise the same SSL rule applies, and only public
     * permissions can grant access, through their session check.
     */
    public boolean hasPermission(HttpServletRequest request)
    {
	if (request == null)
	{
	    return false;
	}
	if (ssl && !"https".equalsIgnoreCase(request.getScheme()))
	{
	    return false;
	}
	for (TableEntryPermission permission : permissions)
	{
	    if (permission.hasPermission(request))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * Joins every permission key with ' | ', e.g. admin | audit. With no keys, a public entry
     * gives null and a non-public one gives "true", which isPublicPermission tests.
     */
    public String getPermissionKey()
    {
	StringBuffer sb = new StringBuffer();
	List<ResourcePermission> keys;
	int pos = 0;
	for (TableEntryPermission permission : permissions)
	{
	    keys = permission.getPermissionKey();
	    for (ResourcePermission key : keys)
	    {
		if (pos > 0)
		{
		    sb.append(" | ");
		}
		sb.append(key);
		pos++;
	    }
	}
	if (sb.length() > 0)
	{
	    return sb.toString();
	}
	else if (isPublicService())
	{
	    return null;
	}
	else
	{
	    return "true";
	}
    }

    /**
     * The realm argument is passed as the permission-key string and the rule's realm stays null;
     * nothing is added when permissions already exist.
     */
    private void addDefaultPermission(boolean isPublic, String realm)
    {
	if (permissions.size() == 0)
	{
	    permissions.add(new TableEntryPermission(isPublic, realm, null));
	}
    }

    /**
     * getForward -根据名称获取跳转。
     * 
     * @param name
     *            -String类实例。
     * @return TableEntryForward类实例。
     */
    public final TableEntryForward getForward(String name)
    {
	return getForward(name, true);
    }

    /**
     * Looks in this entry's forwards first, then in the group's.
     */
    private final TableEntryForward findForward(String key)
    {
	TableEntryForward forward = forwards.get(key);
	if (forward != null)
	{
	    return forward;
	}
	return group.getForward(key);
    }

    /**
     * Resolves a forward by name, ignoring case; a null name means the default forward. With find
     * set, a missing name falls back in the steps below.
     */
    public final TableEntryForward getForward(String name, boolean find)
    {
	String key = name != null ? name.toLowerCase() : KEY_FORWARD_DEFAULT;
	TableEntryForward forward = findForward(key);
	if (forward == null && find)
	{
	    // A missing session.timeout forward uses the error forward unchanged when that forward is
	    // not a display forward. Otherwise its page, or a configured timeout page, becomes a new
	    // forward with the redirect prefix, e.g. /login.jsp becomes
	    // session.timeout=redirect:/login.jsp. With no page at all, the lookup continues as an
	    // error lookup.
	    if (KEY_FORWARD_NAME_SESSION_TIMEOUT.equals(key))
	    {
		forward = findForward(KEY_FORWARD_ERROR);
		String url;
		if (forward != null)
		{
		    if (forward.getType() != ForwardType.TYPE_DISPLAY)
		    {
			return forward;
		    }
		    url = forward.getRealPage();
		}
		else
		{
		    url = Configuration.get(
			    "system.http.session.timeout.redirect.page",
			    "ecAdminSessionTimeoutPage");
		}
		if (url != null)
		{
		    return new TableEntryForward(key
			    + '='
			    + (url.startsWith(REDIRECT_PAGE_PREFIX) ? url
				    : REDIRECT_PAGE_PREFIX + url), this);
		}
		key = KEY_FORWARD_ERROR;
	    }
	    else if (KEY_FORWARD_NAME_PERMISSION_DENY.equals(key))
	    {
		forward = findForward(KEY_FORWARD_ERROR);
		if (forward != null)
		{
		    return forward;
		}
		String url = Configuration
			.get("system.http.permission.deny.redirect.page");
		if (url != null)
		{
		    return new TableEntryForward(key + '=' + url, this);
		}
		key = KEY_FORWARD_ERROR;
	    }
	    // For the default or the error name, the error forward is tried first, then the configured
	    // exception page. The last resort is the default forward, which may be null.
	    boolean k;
	    if ((k = KEY_FORWARD_DEFAULT.equals(key)))
	    {
		TableEntryForward forward2 = findForward(KEY_FORWARD_ERROR);
		if (forward2 != null)
		{
		    return forward2;
		}
	    }
	    if (KEY_FORWARD_ERROR.equalsIgnoreCase(key) || k)
	    {
		String url = Configuration
			.get("system.http.exception.redirect.page");
		if (url != null && url.length() > 0)
		{
		    return new TableEntryForward(
			    KEY_FORWARD_ERROR + '=' + url, this);
		}
	    }
	    return findForward(KEY_FORWARD_DEFAULT);
	}
	return forward;
    }

    /**
     * For a key ending in '/' and no forward name, maps the rest of the servlet path onto the
     * default page. Without a default forward, the path forwards to itself.
     */
    public final TableEntryForward getForward(String servletPath, String name)
    {
	if (servletPath != null && (name == null || name.length() == 0)
		&& controlKey.charAt(controlKey.length() - 1) == '/')
	{
	    TableEntryForward forward = getForward((String) null);
	    if (forward == null)
	    {
		return new TableEntryForward(servletPath + '=' + servletPath,
			this);
	    }
	    else
	    {
		String pageTo = forward.getRealPage();
		StringBuffer sb = new StringBuffer(pageTo);
		// Skips as many slashes in servletPath as controlKey has. E.g. key /docs/ has 2 slashes,
		// so path /docs/a/b.html stops at index 5. A default page /static/ gets a/b.html appended,
		// giving /static/a/b.html. Because the result starts with a single slash, another slash is
		// put in front: //static/a/b.html.
		int checkSlashCount = slashCount;
		if (checkSlashCount < 0)
		{
		    checkSlashCount = 0;
		    for (int i = 0; i < controlKey.length(); i++)
		    {
			if (controlKey.charAt(i) == '/')
			{
			    checkSlashCount++;
			}
		    }
		    slashCount = checkSlashCount;
		}
		int checkIndex = 0;
		while (checkIndex < servletPath.length() && checkSlashCount > 0)
		{
		    if (servletPath.charAt(checkIndex) == '/'
			    && (--checkSlashCount) == 0)
		    {
			break;
		    }
		    checkIndex++;
		}
		// When the path has fewer slashes than the key, the cut falls on the path's last
		// character.
		if (checkIndex >= servletPath.length())
		{
		    checkIndex = servletPath.length() - 1;
		}
		if (pageTo.charAt(pageTo.length() - 1) == '/')
		{
		    sb.append(servletPath.substring(checkIndex + 1));
		}
		else
		{
		    // A page that does not end in '/' keeps the slash from the path, e.g. /static plus
		    // /a/b.html.
		    sb.append(servletPath.substring(checkIndex));
		}
		if (sb.charAt(0) == '/'
			&& !(sb.length() > 1 && sb.charAt(1) == '/'))
		{
		    sb.insert(0, '/');
		}
		return new TableEntryForward(servletPath + '=' + sb.toString(),
			this);
	    }
	}
	else
	{
	    return getForward(name);
	}
    }

    /**
     * 获取默认跳转的真实页面。
     * 
     * @return
     */
    final String getDefaultPage()
    {
	// Reads only this entry's default forward, with no group fallback.
	TableEntryForward forward = forwards.get(KEY_FORWARD_DEFAULT);
	return forward != null ? forward.getRealPage() : null;
    }

    public String getNextPage(String name)
    {
	return getNextPage(name, true);
    }

    /**
     * Looks only at this entry's forwards and accepts only a non-empty page. With find, a missing
     * session.timeout name uses the configured timeout page, and any other name uses the default
     * page.
     */
    public String getNextPage(String name, boolean find)
    {
	if (name != null && name.length() > 0)
	{
	    TableEntryForward forward = forwards.get(name.toLowerCase());
	    String page = forward != null ? forward.getRealPage() : null;
	    if (page != null && page.length() > 0)
	    {
		return page;
	    }
	}
	if (find)
	{
	    if (KEY_FORWARD_NAME_SESSION_TIMEOUT.equals(name))
	    {
		return Configuration.get(
			"system.http.session.timeout.redirect.page",
			"ecAdminSessionTimeoutPage");
	    }
	    return getDefaultPage();
	}
	else
	{
	    return null;
	}
    }

    /**
     * String form of the two-argument getForward. It uses the same slash counting and rebasing,
     * starts from the default page, and returns the servlet path itself when there is no default
     * page.
     */
    public String getNextPage(String servletPath, String name)
    {
	if (servletPath != null && (name == null || name.length() == 0)
		&& controlKey.charAt(controlKey.length() - 1) == '/')
	{
	    String pageTo = getNextPage(null);
	    if (pageTo == null || pageTo.length() == 0)
	    {
		return servletPath;
	    }
	    else
	    {
		StringBuffer sb = new StringBuffer(pageTo);
		int checkSlashCount = slashCount;
		if (checkSlashCount < 0)
		{
		    checkSlashCount = 0;
		    for (int i = 0; i < controlKey.length(); i++)
		    {
			if (controlKey.charAt(i) == '/')
			{
			    checkSlashCount++;
			}
		    }
		    slashCount = checkSlashCount;
		}
		int checkIndex = 0;
		while (checkIndex < servletPath.length() && checkSlashCount > 0)
		{
		    if (servletPath.charAt(checkIndex) == '/'
			    && (--checkSlashCount) == 0)
		    {
			break;
		    }
		    checkIndex++;
		}
		if (checkIndex >= servletPath.length())
		{
		    checkIndex = servletPath.length() - 1;
		}
		if (pageTo.charAt(pageTo.length() - 1) == '/')
		{
		    sb.append(servletPath.substring(checkIndex + 1));
		}
		else
		{
		    sb.append(servletPath.substring(checkIndex));
		}
		if (sb.charAt(0) == '/'
			&& !(sb.length() > 1 && sb.charAt(1) == '/'))
		{
		    sb.insert(0, '/');
		}
		return sb.toString();
	    }
	}
	else
	{
	    return getNextPage(name);
	}
    }

    /**
     * Returns the lower-case keys sorted, with error and then default inserted at index 0, so
     * default comes first and error second.
     */
    public String[] getAllForwardName()
    {
	StringList nameArray = new StringList(forwards.size());
	boolean hasDefault = false;
	boolean hasError = false;
	String name;
	Enumeration<String> enumer = forwards.keys();
	while (enumer.hasMoreElements())
	{
	    name = enumer.nextElement();
	    if (KEY_FORWARD_DEFAULT.equals(name))
	    {
		hasDefault = true;
	    }
	    else if (KEY_FORWARD_ERROR.equals(name))
	    {
		hasError = true;
	    }
	    else
	    {
		nameArray.add(name);
	    }
	}
	nameArray.sort();
	if (hasError)
	{
	    nameArray.add(0, KEY_FORWARD_ERROR);
	}
	if (hasDefault)
	{
	    nameArray.add(0, KEY_FORWARD_DEFAULT);
	}
	return nameArray.toStringArray();
    }

    /**
     * Looks the name up exactly as given, without lower-casing; -1 when unknown.
     */
    public int getErrorCode(String name)
    {
	if (name != null)
	{
	    TableEntryForward forward = forwards.get(name);
	    if (forward != null)
	    {
		return forward.getErrorCode();
	    }
	}
	return -1;

    }

    public final String getErrorPage()
    {
	TableEntryForward forward = forwards.get(KEY_FORWARD_ERROR);
	return forward != null ? forward.getRealPage() : null;
    }

    /**
     * A null name checks the default forward and an empty name the error forward; every name goes
     * through getForward with its fallbacks.
     */
    public boolean isXSLT(String pageTo)
    {
	TableEntryForward forward;
	if (pageTo == null)
	{
	    forward = getForward(KEY_FORWARD_DEFAULT);
	}
	else if (pageTo.length() == 0)
	{// 发生错误
	    forward = getForward(KEY_FORWARD_ERROR);
	}
	else
	{
	    forward = getForward(pageTo);
	}
	return forward != null ? forward.isXSLT() : false;
    }

    /**
     * Copies each %name% segment of servletPath into a request attribute of that name. The literal
     * text after a placeholder, up to the next '%' or the end of the key, is the delimiter
     * searched for in the path. When there is no such text, '/' is used and the end of the path is
     * accepted.
     */
    public void fillAttribute(HttpServletRequest request, String servletPath)
    {
	int i1 = controlKey.indexOf('%');
	int servletPathLen = servletPath.length();
	int controlKeyLen = controlKey.length();
	String key;
	String u, u2;
	int i2, i3;
	int posCon = 0, posSer = 0;
	int posCon2;
	while (i1 >= 0 && (i2 = controlKey.indexOf('%', i1 + 1)) >= i1)
	{
	    key = controlKey.substring(i1 + 1, i2);
	    if ((i3 = controlKey.indexOf('%', i2 + 1)) < 0)
	    {
		i3 = controlKeyLen;
	    }
	    if (i3 - i2 - 1 > 0)
	    {
		u = controlKey.substring(i2 + 1, i3);
	    }
	    else
	    {
		u = "/";
	    }

	    // Example: key /user/%id%/view and path /user/42/view. The placeholder starts at index 6
	    // in both, and the delimiter /view is found at 8, so id is set to 42. i3 is the end of the
	    // key, so the loop stops.
	    posCon2 = posSer + (i1 - posCon);
	    if (posCon2 >= servletPathLen)
	    {
		break;
	    }
	    if ((posSer = servletPath.indexOf(u, posCon2)) < 0
		    && "/".equals(u))
	    {
		posSer = servletPathLen;
	    }
	    if (posSer >= 0)
	    {
		if (posSer > 0)
		{
		    u2 = servletPath.substring(posCon2, posSer);
		}
		else
		{
		    u2 = servletPath.substring(posCon2);
		}
		// Empty matches are not stored.
		if (u2.length() > 0)
		{
		    request.setAttribute(key, u2);
		}
	    }
	    else
	    {
		break;
	    }
	    if (posSer < 0 || posSer == servletPathLen)
	    {
		break;
	    }
	    else
	    {
		// posCon moves to just past the closing '%' in the key. The start of the next placeholder
		// in the path is then derived from posSer plus the literal gap in the key.
		i1 = i3;
		if (i3 != controlKey.length())
		{// 若不是controlKey的最后一段，就要给下次匹配做好准备
		    posCon = i2 + 1;
		    u2 = servletPath.substring(posSer);
		    i2 = controlKey.length() - u2.length();
		    if (i2 >= 0
			    && u2.equals(controlKey.substring(i2,
				    controlKey.length())))
			// servletPath 是最后一段，与 controlKey 一致，再往下分析也是出错
			break;
		}
		else
		{
		    break;
		}
	    }
	}
    }

    /**
     * Replaces each $key$ with Configuration.get(key, "") and then collapses doubled and mixed
     * separators. E.g. with root set to /app/, $root$/a.jsp becomes /app//a.jsp and then
     * /app/a.jsp. Text with no '$' is returned as it was, without the separator clean-up.
     */
    private static final String resolveConfigVariables(String val)
    {
	int k1 = -1;
	int k2 = -1;
	StringBuffer bf = new StringBuffer();
	while ((k1 = val.indexOf(CHAR_SPLIT_CONFIG_VAR, k2 + 1)) >= 0)
	{
	    bf.append(val.subSequence(k2 + 1, k1));
	    k2 = val.indexOf(CHAR_SPLIT_CONFIG_VAR, k1 + 1);
	    if (k2 <= 0)
	    {
		break;
	    }
	    String key = val.substring(k1 + 1, k2);
	    String value = Configuration.get(key, "");
	    bf.append(value);
	}
	if (bf.length() == 0)
	{
	    return val;
	}
	bf.append(val.substring(k2 + 1));
	String result = StringUtils.replace(bf.toString(), new String[]
	{ "//", "\\\\", "\\/", "/\\" }, new String[]
	{ "/", "\\", "/", "/" });
	return result;
    }

    /**
     * Writes the entry back as text. Comment lines come first, prefixed '# ' and ended with CRLF.
     * Then comes rawEntry if it was kept; otherwise the line is rebuilt as key = class, method[,
     * SSL|NOSSL], public flag, permission keys, default page, error page, then name[:code]=page
     * for each other forward.
     */
    @Override
    public String toString()
    {
	StringBuffer result = new StringBuffer(300);
	int len = comments.size();
	for (int z = 0; z < len; z++)
	{
	    result.append("# ").append(comments.get(z)).append("\r\n");
	}
	if (rawEntry != null)
	{
	    result.append(rawEntry);
	}
	else
	{
	    result.append(controlKey).append(' ').append('=').append(' ').append(
		    className).append(',').append(' ').append(methodName);
	    if (sslSet || isNeedSSL())
	    {
		result.append(',').append(' ');
		if (isNeedSSL())
		{
		    result.append("SSL");
		}
		else
		{
		    result.append("NOSSL");
		}
	    }
	    // The public flag printed is true only when every permission is public. Without
	    // permissions, true is printed and no keys follow.
	    if (permissions.size() > 0)
	    {
		boolean isPublic = true;
		for (TableEntryPermission permission : permissions)
		{
		    if (!permission.isPublic())
		    {
			isPublic = false;
			break;
		    }
		}
		result.append(',').append(' ').append(isPublic).append(',').append(
			' ');
		List<ResourcePermission> keys;
		int pos = 0;
		for (TableEntryPermission permission : permissions)
		{
		    keys = permission.getPermissionKey();
		    for (ResourcePermission key : keys)
		    {
			if (pos > 0)
			{
			    result.append(" | ");
			}
			result.append(key.toString());
			pos++;
		    }
		}
	    }
	    else
	    {
		result.append(',').append(' ').append(true).append(',').append(
			' ');
	    }
	    result.append(',').append(' ');
	    if (forwards.containsKey(KEY_FORWARD_DEFAULT))
	    {
		result.append(forwards.get(KEY_FORWARD_DEFAULT).getPage());
	    }
	    if (forwards.containsKey(KEY_FORWARD_ERROR))
	    {
		TableEntryForward forward = forwards
			.get(KEY_FORWARD_ERROR);
		result.append(',').append(' ');
		if (forward != null)
		{
		    result.append(forward.getPage());
		}
	    }
	    else
	    {
		result.append(',').append(' ');
	    }
	    String name;
	    TableEntryForward forward;
	    String fn[] = getAllForwardName();
	    for (int z = 0; z < fn.length; z++)
	    {
		name = fn[z];
		if (!name.equals(KEY_FORWARD_DEFAULT) && !name.equals(KEY_FORWARD_ERROR))
		{
		    forward = forwards.get(name);
		    if (forward != null)
		    {
			result.append(',').append(' ')
				.append(forward.getName());
			name.toLowerCase();
			int errorCode = forward.getErrorCode();
			// Codes of 0 and 200 are left out, as in toXMLElement.
			if (errorCode > 0 && errorCode != 200)
			{
			    result.append(':').append(errorCode);
			}
			result.append('=').append(forward.getPage());
		    }
		    else
		    {
			logger.error("无法获取默认返回");
		    }
		}
	    }
	}
	return result.toString();
    }

    /**
     * Produces the Action element that the XML constructor reads. The ssl attribute is always
     * written; the single attribute only when true.
     */
    public Element toXMLElement(Document resultDoc)
    {
	Element actionElement = resultDoc.createElement("Action");
	// 设置注释
	if (comments != null)
	{
	    int len = comments.size();
	    for (int i = 0; i < len; i++)
	    {
		XMLProperties.addElemenText(resultDoc, actionElement,
			"Comment",
			MappingTable.fixComment(comments.getString(i)));
	    }
	}
	XMLProperties.addElemenText(resultDoc, actionElement,
		XML_NODE_NAME_CONTROLKEY, controlKey);
	// GET and POST are written as separate elements even for text entries, whose POST values copy
	// the GET ones.
	Element getElement = resultDoc.createElement(XML_NODE_NAME_GET);
	if (singleGet)
	{
	    getElement.setAttribute(XML_ATTRIBUTE_SINGLE_INSTANCE, String
		    .valueOf(singleGet));
	}
	XMLProperties.addElemenText(resultDoc, getElement,
		XML_NODE_NAME_CLASSNAME, className);
	if (methodName != null)
	{
	    XMLProperties.addElemenText(resultDoc, getElement,
		    XML_NODE_NAME_METHODNAME, methodName);
	}
	getElement.setAttribute(XML_ATTRIBUTE_NAME_SSL, String.valueOf(ssl));
	actionElement.appendChild(getElement);

	Element postElement = resultDoc.createElement(XML_NODE_NAME_POST);
	if (singlePost)
	{
	    postElement.setAttribute(XML_ATTRIBUTE_SINGLE_INSTANCE, String
		    .valueOf(singlePost));
	}
	XMLProperties.addElemenText(resultDoc, postElement,
		XML_NODE_NAME_CLASSNAME, postClassName);
	if (postMethodName != null)
	{
	    XMLProperties.addElemenText(resultDoc, postElement,
		    XML_NODE_NAME_METHODNAME, postMethodName);
	}
	postElement.setAttribute(XML_ATTRIBUTE_NAME_SSL, String.valueOf(postSsl));
	actionElement.appendChild(postElement);

	for (TableEntryPermission permission : permissions)
	{
	    actionElement.appendChild(permission.getElement(resultDoc));
	}

	String name;
	TableEntryForward forward;
	Element e;
	// Forwards follow getAllForwardName order, so default and error come first.
	String fn[] = getAllForwardName();
	for (int z = 0; z < fn.length; z++)
	{
	    name = fn[z];
	    forward = forwards.get(name);
	    e = resultDoc.createElement(XML_NODE_NAME_FORWARD);
	    XMLProperties.addElemenText(resultDoc, e, XML_NODE_NAME_FORWARD_NAME,
		    forward.getName());
	    switch (forward.getType())
	    {
	    case TYPE_FORWARD:
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_TYPE, TableEntryForward.TYPE_STRING_FORWARD);
		break;
	    case TYPE_REDIRECT:
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_TYPE, TableEntryForward.TYPE_STRING_REDIRECT);
		break;
	    case TYPE_RELOAD:
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_TYPE, TableEntryForward.TYPE_STRING_RELOAD);
		break;
	    case TYPE_BINARY:
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_TYPE, TableEntryForward.TYPE_STRING_BINARY);
		break;
	    // An unsupported type is logged and falls through to the display case, so every Return
	    // element gets a ReturnType.
	    default:
		logger.error("发现未支持的跳转类型：{}", forward.getType());
	    case TYPE_DISPLAY:
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_TYPE, TableEntryForward.TYPE_STRING_DISPLAY);
		break;
	    }
	    XMLProperties.addElemenText(resultDoc, e,
		    XML_NODE_NAME_FORWARD_PAGE, forward.getPage());
	    XMLProperties.addElemenText(resultDoc, e,
		    XML_NODE_NAME_FORWARD_DEFAULT_PAGE, forward.getDefPage());
	    if (forward.getErrorCode() > 0 && forward.getErrorCode() != 200)
	    {
		XMLProperties.addElemenText(resultDoc, e,
			XML_NODE_NAME_FORWARD_ERROR_CODE, String
				.valueOf(forward.getErrorCode()));
	    }
	    actionElement.appendChild(e);
	}
	return actionElement;
    }

    /**
     * One named target. page is the configured text; realPage is the same text after $key$
     * substitution and trimming, with the group's XSL base added to relative XSLT pages. defPage
     * and defRealPage hold a second page handled the same way. The type defaults to TYPE_DISPLAY
     * and the error code to 0.
     */
    public static class TableEntryForward implements Cloneable
    {
	public static final String TYPE_STRING_FORWARD = "forward";
	public static final String TYPE_STRING_DISPLAY = "display";
	public static final String TYPE_STRING_RELOAD = "reload";
	public static final String TYPE_STRING_REDIRECT = "redirect";
	public static final String TYPE_STRING_BINARY = "binary";
	public static final String TYPE_STRING_JSON = "json";
	private boolean xslt = false;
	private int errorCode = 0;
	private String name;
	private String page;
	private String defPage;
	private String realPage;
	private String defRealPage;
	private ForwardType type = ForwardType.TYPE_DISPLAY;
	private TableEntry owner;

	/**
	 * Reads OnReturn (the default name when it is absent), then DoAction, DefPage, ReturnType and
	 * ErrorCode. DoAction must be resolved before DefPage, because resolveDefRealPage reuses the
	 * xslt flag computed from the main page.
	 */
	public TableEntryForward(Node itemNode, TableEntry owner)
	{
	    NodeList nodeList = XMLProperties.getChildNodes(itemNode,
		    XML_NODE_NAME_FORWARD_NAME);
	    if (nodeList.getLength() > 0)
	    {
		name = XMLProperties.getText(nodeList.item(0));
	    }
	    else
	    {
		name = KEY_FORWARD_DEFAULT;
	    }
	    nodeList = XMLProperties.getChildNodes(itemNode,
		    XML_NODE_NAME_FORWARD_PAGE);
	    if (nodeList.getLength() > 0)
	    {
		page = XMLProperties.getText(nodeList.item(0));
		resolveRealPage(page, owner);
	    }
	    nodeList = XMLProperties.getChildNodes(itemNode,
		    XML_NODE_NAME_FORWARD_DEFAULT_PAGE);
	    if (nodeList.getLength() > 0)
	    {
		defPage = XMLProperties.getText(nodeList.item(0));
		resolveDefRealPage(defPage, owner);
	    }

	    nodeList = XMLProperties.getChildNodes(itemNode,
		    XML_NODE_NAME_FORWARD_TYPE);
	    if (nodeList.getLength() > 0)
	    {
		// An unrecognised ReturnType text becomes TYPE_FORWARD through ForwardType.get, while an
		// absent element keeps TYPE_DISPLAY.
		type = ForwardType.get(XMLProperties
			.getText(nodeList.item(0)));
	    }
	    nodeList = XMLProperties.getChildNodes(itemNode,
		    XML_NODE_NAME_FORWARD_ERROR_CODE);
	    if (nodeList.getLength() > 0)
	    {
		String tmpErrorCode = XMLProperties.getText(nodeList
			.item(0));
		if (tmpErrorCode != null
			&& (tmpErrorCode = tmpErrorCode.trim()).length() > 0)
		{
		    try
		    {
			// A non-numeric ErrorCode is logged and the code stays 0.
			errorCode = Integer.parseInt(tmpErrorCode);
		    } catch (NumberFormatException nfex)
		    {
			logger.error("返回代码错误：" + tmpErrorCode);
		    }
		}
	    }
	    this.owner = owner;
	}

	/**
	 * Parses name[:code]=page, e.g. Fail:500=/err.jsp gives name Fail, code 500 and page /err.jsp.
	 * Text without '=' leaves name and page null, an empty name leaves name null, and a page
	 * written as null becomes empty. The type stays TYPE_DISPLAY.
	 */
	public TableEntryForward(String forward, TableEntry owner)
	{
	    int z = forward.indexOf('=');
	    if (z >= 0)
	    {
		String p1 = forward.substring(0, z).trim();
		String p2 = forward.substring(z + 1).trim();
		if ("null".equalsIgnoreCase(p2))
		{
		    p2 = "";
		}
		if (p1.length() > 0)
		{
		    int k2;
		    if ((k2 = p1.indexOf(':')) >= 0)
		    {
			name = p1.substring(0, k2).trim();
			try
			{
			    errorCode = Integer.parseInt(p1.substring(k2 + 1)
				    .trim());
			} catch (Exception ex)
			{
			    logger.error("跳转错误代码错误：" + p1 + "=" + p2);
			}
		    }
		    else
		    {
			name = p1.trim();
		    }
		}
		resolveRealPage(p2, owner);
		page = p2;
	    }
	    this.owner = owner;
	}

	/**
	 * Copy with a different error code. Because the class implements Cloneable, Object.clone does
	 * not throw here.
	 */
	public TableEntryForward clone(int errorCode)
	{
	    TableEntryForward clone;
	    try
	    {
		clone = (TableEntryForward) clone();
		clone.errorCode = errorCode;
	    } catch (CloneNotSupportedException e)
	    {
		clone = null;
	    }
	    return clone;
	}

	/**
	 * Copy whose realPage and xslt flag are recomputed from the given page with no owner, so no
	 * XSL base is added; page keeps the old text.
	 */
	public TableEntryForward clone(String page)
	{
	    TableEntryForward clone;
	    try
	    {
		clone = (TableEntryForward) clone();
		clone.resolveRealPage(page, null);
	    } catch (CloneNotSupportedException e)
	    {
		clone = null;
	    }
	    return clone;
	}

	public final int getErrorCode()
	{
	    return errorCode;
	}

	public final String getName()
	{
	    return name;
	}

	public final String getPage()
	{
	    return page;
	}

	public final String getDefPage()
	{
	    return defPage;
	}

	public final String getRealPage()
	{
	    return getRealPage(this.page, this.realPage);
	}

	public final String getDefRealPage()
	{
	    return getRealPage(this.defPage, this.defRealPage);
	}

	/**
	 * Binary and JSON forwards return the raw page. An empty, absolute or owner-less page is
	 * returned as realPage unchanged, and so is any page when the mapping table's getExt() is
	 * null. Otherwise the extension is inserted before any query, e.g. with jsp, user/list?id=1
	 * becomes user/list.jsp?id=1.
	 */
	public final String getRealPage(String page, String realPage)
	{
	    switch (getType())
	    {
	    case TYPE_BINARY:
	    case TYPE_JSON:
		return page;
	    }
	    if (realPage == null || realPage.length() == 0
		    || realPage.charAt(0) == '/' || owner == null)
	    {
		return realPage;
	    }
	    String defaultPageFix = owner.getTableEntryGroup().getMappingTable()
		    .getExt();
	    if (defaultPageFix == null)
	    {
		return realPage;
	    }
	    int k2 = realPage.indexOf('?');
	    int k3 = 0;
	    // A page that starts with '?' has nothing before the query and is returned as it is.
	    if ((k3 = k2 < 0 ? realPage.length() : k2) > 0)
	    {
		int k1 = realPage.lastIndexOf('.', k3 - 1);
		if (k1 > 0 && k1 > realPage.lastIndexOf('/', k3 - 1))
		{// 最后一个“."位置大于最后一个“/”，那么指定的页面具有截止
		    // xsl或其他需要指定截止后缀的情况
		    return realPage;
		}
		else if (realPage.charAt(k3 - 1) == '%')
		{// #j=aaa%%xxx.xsl%%n
		    return realPage;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(realPage.substring(0, k3)); // ?前面部分
		sb.append('.').append(defaultPageFix);
		sb.append(realPage.substring(k3)); // ?后面部分
		return sb.toString();
	    }
	    else
	    {
		return realPage;
	    }
	}

	public final ForwardType getType()
	{
	    return type;
	}

	public final boolean isXSLT()
	{
	    return xslt;
	}

	/**
	 * Sets xslt from the substituted, trimmed page, and puts the group's XSL base in front of
	 * relative XSLT pages.
	 */
	private final void resolveRealPage(String page, TableEntry owner)
	{
	    this.realPage = resolveConfigVariables(page);
	    if (this.realPage != null
		    && (this.realPage = this.realPage.trim())
			    .endsWith(XSLT_END_WITH))
	    {
		xslt = true;
	    }
	    else
	    {
		xslt = false;
	    }
	    if (xslt && realPage.charAt(0) != '/' && owner != null)
	    {
		realPage = owner.getTableEntryGroup().getXSLBase() + realPage;
	    }
	}

	/**
	 * Uses the xslt flag of the main page, not of this page.
	 */
	private final void resolveDefRealPage(String page, TableEntry owner)
	{
	    this.defRealPage = resolveConfigVariables(page);
	    if (xslt && defRealPage.charAt(0) != '/' && owner != null)
	    {
		defRealPage = owner.getTableEntryGroup().getXSLBase()
			+ defRealPage;
	    }
	}

	@Override
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append(getClass().getSimpleName()).append('@').append(
		    Integer.toHexString(hashCode())).append(" 类型：");
	    switch (getType())
	    {
	    case TYPE_FORWARD:
		sb.append("TYPE_FORWARD");
		break;
	    case TYPE_DISPLAY:
		sb.append("TYPE_DISPLAY");
		break;
	    case TYPE_REDIRECT:
		sb.append("TYPE_REDIRECT");
		break;
	    case TYPE_RELOAD:
		sb.append("TYPE_RELOAD");
		break;
	    case TYPE_BINARY:
		sb.append("TYPE_BINARY");
		break;
	    case TYPE_JSON:
		sb.append("TYPE_JSON");
		break;
	    default:
		sb.append("未知类型");
		break;
	    }
	    sb.append("\t跳转名称：").append(getName()).append("\t页面：").append(
		    getPage()).append("\t真实页面：").append(getRealPage());
	    if (errorCode != 200 && errorCode > 0)
	    {
		sb.append("\t错误码：").append(errorCode);
	    }
	    if (isXSLT())
	    {
		sb.append("\t是XSLT");
	    }
	    return sb.toString();
	}
    }

    /**
     * Codes used in ReturnType elements and written by toXMLElement.
     */
    public enum ForwardType implements EnumStringCode
    {
	TYPE_FORWARD
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_FORWARD;
	    }
	},
	TYPE_DISPLAY
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_DISPLAY;
	    }
	},
	TYPE_REDIRECT
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_REDIRECT;
	    }
	},
	TYPE_RELOAD
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_RELOAD;
	    }
	},
	TYPE_BINARY
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_BINARY;
	    }
	},
	TYPE_JSON
	{
	    public String getCode()
	    {
		return TableEntryForward.TYPE_STRING_JSON;
	    }
	},
	UNKNOWN
	{
	    public String getCode()
	    {
		return null;
	    }
	};

	private final static ForwardType[] ORDERED_TYPES =
	{ TYPE_FORWARD, TYPE_DISPLAY, TYPE_REDIRECT, TYPE_RELOAD, TYPE_BINARY, TYPE_JSON,
		UNKNOWN };

	/**
	 * Matches the trimmed code ignoring case. UNKNOWN's code is null and never matches, so get
	 * never returns UNKNOWN; an empty, null or unmatched code gives TYPE_FORWARD.
	 */
	public static ForwardType get(String code)
	{
	    String ucCode;
	    if (code != null && (ucCode = code.trim()).length() > 0)
	    {
		for (ForwardType type : ORDERED_TYPES)
		{
		    if (ucCode.equalsIgnoreCase(type.getCode()))
		    {
			return type;
		    }
		}
	    }
	    return TYPE_FORWARD;
	}
    }

    /**
     * One access rule: a public flag, an optional nouser flag, resource keys of which any one
     * suffices, and optional realms.
     */
    private class TableEntryPermission
    {
	public static final String XML_NODE_NAME_PERMISSION = "Permission";
	public static final String XML_ATTRIBUTE_NAME_PUBLIC = "public";
	public static final String XML_ATTRIBUTE_NAME_REALM = "realm";
	public static final String XML_ATTRIBUTE_NAME_NOUSER = "nouser";

	private boolean isPublic;
	private boolean noUserRequest;
	private List<ResourcePermission> permissionKeys = new ArrayList<ResourcePermission>();
	private StringList realms;

	/**
	 * Text form: the key string is parsed into keys, and nouser stays false.
	 */
	public TableEntryPermission(boolean isPublic, String permissionKey,
		String realm)
	{
	    this.isPublic = isPublic;
	    parsePermissions(permissionKey);
	    parseRealm(realm);
	}

	/**
	 * Public unless the public attribute holds a value that Util.isFalse accepts, so a missing
	 * attribute means public.
	 */
	public TableEntryPermission(Node permissionElement)
	{
	    if (Util.isFalse(XMLProperties.getAttributeValue(permissionElement,
		    XML_ATTRIBUTE_NAME_PUBLIC)))
	    {
		isPublic = false;
	    }
	    else
	    {
		isPublic = true;
	    }
	    noUserRequest = Util.isTrue(XMLProperties.getAttributeValue(
		    permissionElement, XML_ATTRIBUTE_NAME_NOUSER));
	    parsePermissions(XMLProperties.getText(permissionElement));
	    parseRealm(XMLProperties.getAttributeValue(permissionElement,
		    XML_ATTRIBUTE_NAME_REALM));
	}

	/**
	 * Splits on ',', '|' or ';' and keeps the parts as split, without trimming them. Empty parts
	 * and the word true are skipped. Duplicates by ResourcePermission.equals (key ignoring case,
	 * same operation) are dropped. Blank, null or "null" input adds nothing.
	 */
	private void parsePermissions(String permissionKey)
	{
	    if (permissionKey != null)
	    {
		permissionKey = permissionKey.trim();
		if (permissionKey.length() > 0
			&& !permissionKey.equalsIgnoreCase("null"))
		{
		    String[] keys = permissionKey.split(",|\\||;");
		    for (String key : keys)
		    {
			if (key.length() == 0
				|| "true".equalsIgnoreCase(key))
			{// 忽略空权限
			    continue;
			}
			ResourcePermission resourcePermission = new ResourcePermission(key);
			if (!permissionKeys.contains(resourcePermission))
			{
			    this.permissionKeys.add(resourcePermission);
			}
		    }
		}
	    }
	}

	/**
	 * Merges another rule's keys without duplicates and returns this for chaining; flags and
	 * realms are not merged.
	 */
	public TableEntryPermission append(TableEntryPermission permission)
	{
	    if (permission != null)
	    {
		for (ResourcePermission key : permission.permissionKeys)
		{
		    if (!permissionKeys.contains(key))
		    {
			permissionKeys.add(key);
		    }
		}
	    }
	    return this;
	}

	/**
	 * XML form: the keys joined with ' | ' as text, the public attribute always set, and the
	 * realms joined with commas.
	 */
	public Element getElement(Document resultDoc)
	{
	    Element permiss = resultDoc
		    .createElement(XML_NODE_NAME_PERMISSION);
	    int len;
	    // 加入对认证权限的支持
	    if ((len = permissionKeys.size()) > 0)
	    {
		StringBuffer permissionKey = new StringBuffer();
		for (int m = 0; m < len; m++)
		{
		    if (m > 0)
		    {
			permissionKey.append(" | ");
		    }
		    permissionKey.append(permissionKeys.get(m));
		}
		if (permissionKey.length() > 0)
		{
		    permiss.appendChild(resultDoc.createTextNode(permissionKey
			    .toString()));
		}
	    }
	    permiss.setAttribute(XML_ATTRIBUTE_NAME_PUBLIC,
		    String.valueOf(isPublic));
	    if (realms != null && realms.size() > 0)
	    {
		StringBuffer rn = new StringBuffer();
		for (Iterator<?> iterator = realms.iterator(); iterator.hasNext();)
		{
		    String realm = (String) iterator.next();
		    if (rn.length() > 0)
		    {
			rn.append(',');
		    }
		    rn.append(realm);
		}
		permiss.setAttribute(XML_ATTRIBUTE_NAME_REALM, rn.toString());
	    }
	    return permiss;
	}

	public boolean isPublic()
	{
	    return isPublic;
	}

	public boolean isNoUserRequest()
	{
	    return noUserRequest;
	}

	public List<ResourcePermission> getPermissionKey()
	{
	    return permissionKeys;
	}

	public String[] getRealm()
	{
	    return realms.toStringArray();
	}

	/**
	 * Splits on comma, semicolon, space, '|', and the full-width comma, semicolon and ideographic
	 * space. Empty, null or "null" input means no realm restriction.
	 */
	private final void parseRealm(String realmString)
	{
	    if (realmString != null && realmString.length() > 0
		    && !realmString.equalsIgnoreCase("null"))
	    {
		String values[] = realmString
			.split(",|;| |\\||，|；|　");
		this.realms = new StringList(values);
	    }
	    else
	    {
		this.realms = null;
	    }
	}

	/**
	 * With no keys, any request passes. Otherwise one key must be present as a session attribute,
	 * and getSession(false) means a request without a session fails.
	 */
	private boolean hasSessionPermission(HttpServletRequest request)
	{
	    if (this.permissionKeys.size() == 0)
	    {
		return true;
	    }
	    HttpSession session = request.getSession(false);
	    if (session != null)
	    {
		for (ResourcePermission permission : this.permissionKeys)
		{// 只要能匹配上一个即可
		    if (session.getAttribute(permission.getKey()) != null)
		    {
			return true;
		    }
		}
	    }
	    return false;
	}

	/**
	 * Only public rules can grant access here, through the session check.
	 */
	public boolean hasPermission(HttpServletRequest request)
	{
	    if (isPublic)
	    {
		return hasSessionPermission(request);
	    }
	    return false;
	}

	/**
	 * Public rules use the session check. Otherwise a user id is required. When realms are listed,
	 * a user whose non-empty realm is not in the list is refused, while an empty realm skips that
	 * test. With no keys any such user passes; otherwise one key with its operation must match.
	 */
	public boolean hasPermission(HttpServletRequest request, LoginInfo xmj)
	{
	    if (this.isPublic)
	    {
		return hasSessionPermission(request);
	    }
	    if (xmj != null && xmj.getUserId() != null)
	    {
		String realm = xmj.getRealm();
		if (this.realms != null && this.realms.size() > 0
			&& !StringUtils.isEmpty(realm)
			&& !this.realms.contains(realm))
		{// 需要规定认证域，此认证域不是授权范围
		    if (logger.isDebugEnabled())
		    {
			logger
				.debug(
					"{}试图访问{}但其认证域为{},不在要求范围内：{}",
					new Object[]
				    { xmj, request.getServletPath(), realm, realms });
		    }
		    return false;
		}
		if (this.permissionKeys.size() == 0)
		{
		    return true;
		}
		for (ResourcePermission permission : this.permissionKeys)
		{// 只要能匹配上一个即可
		    if (xmj.hasPermission(permission.getKey(), permission
			    .getOperation()))
		    {
			return true;
		    }
		}
	    }
	    return false;
	}

	/**
	 * Like the LoginInfo variant but without the realm test; any non-null user passes when there
	 * are no keys.
	 */
	public boolean hasPermission(HttpServletRequest request, SessionUser user)
	{
	    if (this.isPublic)
	    {
		return hasSessionPermission(request);
	    }
	    if (user != null)
	    {
		if (this.permissionKeys.size() == 0)
		{
		    return true;
		}
		for (ResourcePermission permission : this.permissionKeys)
		{// 只要能匹配上一个即可
		    if (user.hasPermission(permission))
		    {
			return true;
		    }
		}
	    }
	    return false;
	}
    }

    /**
     * Records which signature a cached method was found with, and callers pick the invoke
     * arguments from it; METHOD_TYPE_UNKNOW marks a cached miss.
     */
    public enum TableEntryMethodType
    {
	METHOD_TYPE_UNKNOW,
	METHOD_TYPE_MAIN_NORMAL,
	METHOD_TYPE_MAIN_OLD_VER,
	METHOD_TYPE_MAIN_NEED_INIT,
	METHOD_TYPE_MAIN_OLD_VER2;

	private final static TableEntryMethodType[] ORDERED_TYPES =
	{ METHOD_TYPE_UNKNOW, METHOD_TYPE_MAIN_NORMAL, METHOD_TYPE_MAIN_OLD_VER,
		METHOD_TYPE_MAIN_NEED_INIT, METHOD_TYPE_MAIN_OLD_VER2 };

    }

    /**
     * Cache value: the method, which is null for a miss, and how to call it.
     */
    private class TableEntryMethod
    {
	private Method method;
	private TableEntryMethodType type;

	public TableEntryMethod(Method method, TableEntryMethodType type)
	{
	    this.method = method;
	    this.type = type;
	}

	/**
	 * @return Returns the method.
	 */
	public final Method getMethod()
	{
	    return method;
	}

	/**
	 * @return Returns the type.
	 */
	public final TableEntryMethodType getType()
	{
	    return type;
	}
    }

    /**
     * <p>
     * Title: 资源权限类
     * </p>
     * <p>
     * Description:该类描述了资源权限的一些具体信息(资源权限标识,操作方式)。
     * </p>
     * 
     */
    public static class ResourcePermission
    {
	private String key;
	private Operation operation;

	/**
	 * Splits key:operation at the first ':' when that ':' is not the first character, and passes
	 * the rest to Operation.get. A leading ':' keeps the whole text as the key. A null spec is
	 * logged and leaves both fields null.
	 */
	public ResourcePermission(String permissionSpec)
	{
	    if (permissionSpec != null)
	    {
		int fdh = permissionSpec.indexOf(':');
		if (fdh > 0)
		{
		    key = permissionSpec.substring(0, fdh);
		    operation = Operation.get(permissionSpec.substring(fdh + 1));
		}
		else
		{
		    key = permissionSpec;
		}
	    }
	    else
	    {
		logger.error("权限标识为空");
	    }
	}

	/**
	 * 创建一个资源权限实例。
	 * 
	 * @param permissionKey
	 * @param operation
	 */
	public ResourcePermission(String permissionKey, Operation operation)
	{
	    this.key = permissionKey;
	    this.operation = operation;
	}

	/**
	 * 获取资源权限的标识。
	 */
	public final String getKey()
	{
	    return key;
	}

	/**
	 * 获取操作方式。
	 */
	public final Operation getOperation()
	{
	    return operation;
	}

	@Override
	public String toString()
	{
	    // Text form key or key:NAME, where NAME is the operation's enum name; getPermissionKey and
	    // the XML writer join these.
	    return key + (operation != null ? ':' + operation.name() : "");
	}

	@Override
	public boolean equals(Object obj)
	{
	    // Keys compare ignoring case and operations by identity; an instance with a null key
	    // equals nothing.
	    if (obj instanceof ResourcePermission)
	    {
		ResourcePermission xz = (ResourcePermission) obj;
		return key != null && key.equalsIgnoreCase(xz.key)
			&& operation == xz.operation;
	    }
	    return false;
	}
    }
}
