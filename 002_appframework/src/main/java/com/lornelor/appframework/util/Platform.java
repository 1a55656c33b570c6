/*
 * Boots the application platform from static state. load() reads the main configuration from a set
 * path or the platform.config property, otherwise from the classpath resources /config.xml and
 * then /config.properties. It then reads the log configuration if the XML did not already supply
 * one, and calls init to load database and permission data and register the PlatformMBean over
 * JMX. Last, it passes the joined Spring config list to setSpringConfigFile. The static fields for
 * config paths, the resource loader, the bean context and the init flags are shared by these
 * steps, by the getResource lookup chain and by the MBean, which reads and changes them at
 * runtime.
 */
package com.lornelor.appframework.util;

import com.lornelor.Build;
import com.lornelor.appframework.base.Permission;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.log.LogConfiguration;
import com.lornelor.model.ModelException;
import com.lornelor.util.FileOperation;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;
import com.lornelor.util.XMLProperties;
import com.lornelor.util.management.JMException;
import com.lornelor.util.management.MBeanServerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 间接调用平台的服务。
 */
public class Platform {
	/**
	 * 系统使用的日志对象。
	 */
	private static final Logger logger = LoggerFactory.getLogger(Platform.class.getName());
	/**
	 * Element names that loadConfig and loadLogConfig look for directly under a config root; the
	 * *File names hold a path to resolve with getResource, the others hold inline data.
	 */
	public static final String XML_NODE_NAME_CONFIG_FILE 			= "configProperty";	// 配置文件名称
	public static final String XML_NODE_NAME_CONFIG 				= "configData";		// 配置文件数据
	public static final String XML_NODE_NAME_LOG_CONFIG 			= "log4j:configuration";	// 日志配置文件数据
	public static final String XML_NODE_NAME_LOG_CONFIG_FILE 		= "logProperty";		// 日志配置文件名称
	/**
	 * Unlike the other names, several springConfig elements may appear; loadConfig joins all
	 * non-blank ones with commas.
	 */
	public static final String XML_NODE_NAME_SPRING_CONFIG_FILE 	= "springConfig";		// Spring配置文件名称
	
	/**
	 * class中嵌入的配置文件的名称。
	 */
	private static final String CONFIGURATION_PROPERTY_FILE = "/config.properties";
	/**
	 * Classpath resource tried by load when no explicit file loads; /config.properties is tried
	 * after it only if this resource is absent or yields no configuration.
	 */
	private static final String CONFIGURATION_XML_FILE = "/config.xml";
	/**
	 * Build.getRevision() values below this only cause an error log in initMBean; startup
	 * continues either way.
	 */
	private static int MIN_BUSINESS_REVISION = 313;
	
	/**
	 * 初始化JMX
	 * 将当前类注册为MBean
	 */
	private static void initMBean() {
		// Any Throwable from the revision check, including a linkage error, is logged and ignored
		// so MBean registration still runs.
		try {
			int businessRevision = Build.getRevision();
			if (businessRevision < MIN_BUSINESS_REVISION) {
				logger.error("系统要求B2C库版本：" + MIN_BUSINESS_REVISION + "某些功能会不正常！请更新business.jar");
			}
		} catch (Throwable e) {
			logger.error("基础库版本错误！");
		}
		
		// The name embeds system.app.map.name, so apps with different names in one JVM get
		// separate MBeans; with the key unset the name is "com.lornelor:type=/,name=Platform".
		String mBeanName = String.format("com.lornelor:type=%s,name=Platform", Configuration.get("system.app.map.name", "/"));
        try {
            // A registration under the same name is removed first, so the most recent init
            // replaces the earlier MBean instead of failing.
            if (MBeanServerFactory.getMBeanServer().isRegistered(mBeanName)) {
            	MBeanServerFactory.getMBeanServer().unregisterMBean(mBeanName);
            	logger.info("multiple instances for same host, jmx numbers might be off"); 
            }
            // Every registration failure is logged and swallowed, so init still goes on to set
            // g_isInit.
            MBeanServerFactory.getMBeanServer().registerMBean(new PlatformMBean(), mBeanName);
            
        } catch (JMException e) {
        	logger.info("JMX registration error: {}\nContinuing...", e.getMessage());
        } catch (AccessControlException e) {
        	logger.info("JMX registration error: {}\nContinuing...", e.getMessage());
        } catch (Throwable e) {
        	logger.info("平台初始化JMX异常", e);
        }
	}
	
	/**
	 * Dynamic MBean that dispatches attributes and operations by name strings; those strings must
	 * match the names declared in buildDynamicMBean, because JMX clients learn them from
	 * getMBeanInfo.
	 */
	public static class PlatformMBean implements DynamicMBean {
		/**
		 * Built lazily on the first getMBeanInfo call and reused afterwards.
		 */
		private MBeanInfo m_mBeanInfo;
		
	    public PlatformMBean() {
            this.m_mBeanInfo = null;
	    }

        /**
         * Reached through invoke as the "reloadConfiguration" operation; returns whatever
         * Configuration.reload reports.
         */
        public boolean reloadConfiguration() {
        	return Configuration.reload();
        }
        
		@Override
		public Object getAttribute(String attrName) throws AttributeNotFoundException, MBeanException, ReflectionException {
			// Unknown names return null instead of throwing AttributeNotFoundException.
			if ("Config".equals(attrName)) {
				return Platform.getConfigFile();
			} else if ("SpringConfig".equals(attrName)) {
				return Platform.getSpringConfigFile();
			} else if ("MissBeans".equals(attrName)) {
				BeanUtils context = Platform.getApplicationContext();
				// getApplicationContext creates a BeanUtils with no config path if none exists
				// yet, so reading this attribute can create the context.
				return context != null ? StringUtils.toString(context.getMissBeans()) : null;
			} else if ("BaseKey".equals(attrName)) {
				// Hex hash of the class loader that loaded this class, e.g. a hashCode of 255 is
				// reported as "ff".
				return Integer.toHexString(getClass().getClassLoader().hashCode());
			}
			
			return null;
		}

		@Override
		public AttributeList getAttributes(String[] attributes) {
			// A null request returns null rather than an empty list.
			if (attributes == null) {
				return null;
			}
			
            AttributeList resList = new AttributeList();
            for (String attr : attributes) {
            	// Each attribute is read on its own; one that throws is logged and left out, so
            	// the result can be shorter than the request.
            	try {
	                Object value = getAttribute(attr);
	                resList.add(new Attribute(attr, value));
            	} catch (Throwable e) {
            		logger.error("读取属性：{} 异常", attr, e);
                }
            }
            return(resList);
		}

		@Override
		public MBeanInfo getMBeanInfo() {
            if (m_mBeanInfo == null) {
                buildDynamicMBean();
            }
            return m_mBeanInfo;
		}

		@Override
		public void setAttribute(Attribute attribute)
				throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
			// A null attribute is ignored without error.
			if (attribute == null) {
				return;
			}
			
			String attrName = attribute.getName();
			Object attrValue = attribute.getValue();
			// The new path goes through loadConfigFile, and g_configFile changes only when that
			// load succeeds; the log flag written into the array is not used here.
			if ("Config".equals(attrName) && attrValue != null) {
				boolean[] retLoadLogConfig = new boolean[1];
				if (Platform.loadConfigFile(String.valueOf(attrValue), retLoadLogConfig)) {
					Platform.g_configFile = attrValue.toString();
				}
			} else if ("SpringConfig".equals(attrName) && attrValue != null) {
				// Creates the context first if none exists, then hands the new path list to
				// initSpringContext; MissBeans and BaseKey are read-only, so setting them does
				// nothing.
				BeanUtils context = Platform.getApplicationContext();
				if (context != null) {
					if (!context.initSpringContext(attrValue.toString())) {
						
					}
				}
			}
		}

		@Override
		public AttributeList setAttributes(AttributeList attributes) {
			if (attributes == null) {
				return null;
			}
			
			AttributeList resList = new AttributeList();
			Iterator iter = attributes.iterator();
			while (iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();
                String attrName = null;
                Object attrValue = null;
                // Attributes are applied one by one; a success is echoed back with the name and
                // value as given, and a failure is logged and left out of the result.
                try {
                    setAttribute(attr);
                    attrName = attr.getName();
                    attrValue = attr.getValue();
                    resList.add(new Attribute(attrName, attrValue));
                } catch (Exception e) {
                	logger.error("设置属性：{} 为：{} 异常", new Object[] {attrName, attrValue, e});
                }
			}
			return resList;
		}

		@Override
		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
			// Operation names mirror those declared in buildDynamicMBean; getBean and getConfig
			// need a non-null first parameter, otherwise they fall through and return null.
			if ("reloadConfiguration".equals(actionName)) {
				return reloadConfiguration();
			} else if ("reloadSpringConfiguration".equals(actionName)) {
				BeanUtils context = Platform.getApplicationContext();
				// Reports false when no bean context can be obtained.
				return context != null ? context.refresh() : false;
			} else if ("getBean".equals(actionName) && params.length > 0 && params[0] != null) {
				// The bean is returned as text via String.valueOf, so a missing bean yields
				// "null".
				return String.valueOf(Platform.getBean(params[0].toString()));
			} else if ("getConfig".equals(actionName) && params.length > 0 && params[0] != null) {
				return Configuration.get(params[0].toString());
			} 
			
			return null;
		}
		
		/**
		 * 构建MXBean接口
		 */
		private void buildDynamicMBean() {
			// Config and SpringConfig are declared readable and writable, matching the two names
			// setAttribute handles; MissBeans and BaseKey are read-only.
			MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[4];
			attributes[0] = new MBeanAttributeInfo("Config", "java.lang.String", "配置文件路径", true, true, false);
			attributes[1] = new MBeanAttributeInfo("SpringConfig", "java.lang.String", "Spring配置文件路径", true, true, false);
			attributes[2] = new MBeanAttributeInfo("MissBeans", "java.lang.String", "未配置的对象", true, false, false);
			attributes[3] = new MBeanAttributeInfo("BaseKey", "java.lang.String", "基础库标识", true, false, false);
			
			MBeanOperationInfo[] operations = new MBeanOperationInfo[4];
			operations[0] = new MBeanOperationInfo("reloadConfiguration", "重载配置", null, "boolean", MBeanOperationInfo.INFO);
			operations[1] = new MBeanOperationInfo("reloadSpringConfiguration", "重载Spring配置", null, "boolean", MBeanOperationInfo.INFO);
			// getBean and getConfig each declare one String parameter, which invoke reads as
			// params[0].
			MBeanParameterInfo[] params = {
				new MBeanParameterInfo("beanName", "java.lang.String", "获取指定名称的对象"),	
			};
			operations[2] = new MBeanOperationInfo("getBean", "获取对象", params, "object", MBeanOperationInfo.INFO);
			params = new MBeanParameterInfo[] {
				new MBeanParameterInfo("beanName", "java.lang.String", "获取指定名称的配置项"),	
			};
			operations[3] = new MBeanOperationInfo("getConfig", "获取config.properties配置项的值", params, "java.lang.String", MBeanOperationInfo.INFO);
			
			// No constructors or notifications are declared, hence the two null arrays.
			m_mBeanInfo = new MBeanInfo("Platform", "基础平台 MBean", attributes, null, operations, null);
		}
	}
	
	/**
	 * The MXBean interface, defines methods that are used by a user to control the application.
	 */
	protected static interface PlatformMXBean {
		/**
		 * 重新加载配置文件。
		 * <p/>
		 * 当某个配置项被变更时，需要调用此方法重新读取配置文件。
		 */
		public boolean reloadConfiguration();
	}

	/**
	 * 日志初始化文件。
	 */
	private static String g_logConfigFile = null;
	/**
	 * 系统配置文件。
	 */
	private static String g_configFile = null;
	/**
	 * 是否完成初始化。
	 */
	private static boolean g_isInit = false;
	/**
	 * 全局的Bean管理对象。
	 */
	private static BeanUtils g_beanContext;
	/**
	 * 初始化是否有异常。
	 */
	private static boolean g_isInitHasError = false;
	/**
	 * 获取文件资源的对象。
	 */
	private static ResourceLoader g_resourceLoader;
	/**
	 * 平台使用的权限管理类。
	 */
	private static Permission g_perssionMgr;
		
	/**
	 * 获取日志的配置文件名称。
	 * 
	 * @return 日志的配置文件名称。
	 */
	public static String getLogConfigFile() {
		return g_logConfigFile;
	}
	
	/**
	 * 设置日志的配置文件名称。
	 * 
	 * @param strLogConfigFile 日志的配置文件名称。
	 */
	public static void setLogConfigFile(String strLogConfigFile) {
		// A non-null name is kept only if getResource finds it with no resource loader (as a URL,
		// on the classpath or as a file); otherwise the old value stays without notice. Null
		// clears it.
		if (strLogConfigFile != null) {
			URL objURL = Platform.getResource(strLogConfigFile, null);
			if (objURL == null) {
				return;
			}
		}
		g_logConfigFile = strLogConfigFile;
	}	
	
	/**
	 * 获取Spring配置文件的名称。
	 * 
	 * @return Spring配置文件的名称。
	 */
	public static String getSpringConfigFile() {
		// getApplicationContext may create the context as a side effect; if creation fails,
		// g_beanContext is still null and null is returned.
		return Platform.getApplicationContext() != null ? g_beanContext.getConfigFile() : null;
	}
	
	/**
	 * 设置Spring配置文件的名称。
	 * 
	 * @param configFile Spring配置文件的名称。
	 */
	public static void setSpringConfigFile(String configFile) {
		// A null list is ignored.
		if (configFile != null) {
			StringBuffer sbufData = new StringBuffer();
			// Windows paths carry a drive colon such as "C:\a.xml", so ':' only separates entries
			// on other systems, except after a location prefix such as "classpath:". Any separator
			// becomes a comma, e.g. "a.xml;b.xml" gives "a.xml,b.xml".
			String[] paths = File.separatorChar == '\\' ? configFile.split(",|;") : configFile.split(",|;|:");
			// Trace on a non-Windows system: "classpath:a.xml;b.xml" splits into
			// ["classpath","a.xml","b.xml"], the prefix rejoins with the next piece, and the
			// result is "classpath:a.xml,b.xml".
			for (int n = 0, nLen = paths.length; n < nLen; n++) {
				if (sbufData.length() != 0) {
					sbufData.append(',');
				}
				String entry = paths[n];
				// The pattern also accepts prefixes such as "classpath*", and ++n consumes the
				// joined piece so it is not emitted twice; a prefix that is the last piece stays
				// alone.
				if (File.separatorChar != '\\' && n + 1 < nLen && entry.matches("[A-Za-z][A-Za-z0-9*]*")) {
					entry = entry + ':' + paths[++n];
				}
				sbufData.append(entry);
			}
			// An empty input, or one made only of separators, leaves the buffer empty, so it is
			// logged and nothing changes.
			if (sbufData.length() == 0) {
				logger.info("设置的Spring配置文件无效：{}", configFile);
				return;
			}
			String path = sbufData.toString();
			// A context created here already holds this list; only an existing one is extended.
			boolean existed = g_beanContext != null;
			BeanUtils beanContext = Platform.getApplicationContext(path);
			// Comparing with the context's current list avoids re-initialising when the same list
			// is set again.
			if (existed && beanContext != null && !path.equals(beanContext.getConfigFile())) {
				beanContext.initSpringContext(path);
			}
		}
	}

	/**
	 * 获取文件资源的对象。
	 * 
	 * @return 文件资源的对象。
	 */
	public static ResourceLoader getResourceLoader() {
		return g_resourceLoader;
	}

	/**
	 * 设置文件资源的对象。
	 * 
	 * @param resourceLoader 文件资源的对象。
	 */
	public static void setResourceLoader(ResourceLoader resourceLoader) {
		g_resourceLoader = resourceLoader;
	}
	
	/**
	 * 获取系统的配置文件名称。
	 * 
	 * @return 系统的配置文件名称。
	 */
	public static String getConfigFile() {
		return g_configFile;
	}
	
	/**
	 * 设置系统的配置文件名称。
	 * 
	 * @param strSystemConfigFile 系统的配置文件名称。
	 */
	public static void setConfigFile(String strSystemConfigFile) {
		// Same rule as setLogConfigFile: an unresolvable path leaves the previous value in place,
		// and null clears it.
		if (strSystemConfigFile != null) {
			URL objURL = Platform.getResource(strSystemConfigFile, null);
			if (objURL == null) {
				return;
			}
		}
		g_configFile = strSystemConfigFile;
	}

	/**
	 * 初始化应用平台。
	 * 
	 * @param isLoadConfig 是否已经装入了配置。
	 * @throws FWException 
	 */
	private static void init(boolean isLoadConfig) throws FWException {
		// With no configuration loaded, database and permission loading are skipped entirely, but
		// the MBean is still registered and g_isInit is set.
		if (isLoadConfig) {
			// Both autoload switches default to true when the key is absent; exceptions from
			// DatabaseConfiguration.load are not caught here and reach load's handlers.
			if (Configuration.get("system.autoload.database", true)) {
				DatabaseConfiguration.load();	// 装载数据库配置
				System.out.println("装载数据库完成。");
			} else {
				logger.info("不自动加载数据库配置");
			}
			
			if (Configuration.get("system.autoload.permission", true)) {
				// Permission failures are only logged, and the completion message prints
				// regardless.
				try {
					com.lornelor.appframework.permission.Permission.load();	// 加载权限信息
				} catch (ModelException e) {
					logger.info("加载权限失败：{}", e.getMessage());
				} catch (NoClassDefFoundError e) {
					logger.info("缺少类库：{}，部分功能不可用", e.getMessage());
				} catch (Throwable e) {
					logger.info("加载权限失败：{}", e.getMessage());
				}
	
				System.out.println("装载权限完成。");
				
				try {
					// If construction fails, g_perssionMgr keeps its previous value, which is null
					// on a first run.
					g_perssionMgr = new Permission(Permission.DATA_PROVIDER, true);
				} catch (ModelException e) {
					logger.info("加载权限失败：{}", e.getMessage());
				} catch (NoClassDefFoundError e) {
					logger.info("缺少权限必须类：{}，权限控制不可用", e.getMessage());
				} catch (Throwable e) {
					logger.info("加载权限异常：{}", e.getMessage(), e);
				}
			} else {
				logger.info("不自动加载权限信息");
			}
		}
		
		// g_isInit is set even when permission loading or JMX registration failed.
		initMBean();
		
		g_isInit = true;
	}
	
	/**
	 * 装载系统。
	 * 
	 * @throws FWException
	 */
	public static void load() throws FWException {
		// Same as load(false): warns on repeated initialisation and rethrows failures as
		// FWException.
		load(false);
	}
	
	/**
	 * 装载系统。
	 * 
	 * @param isNoInfo 出现重新初始化平台时是否需要输出警告信息。
	 * @return 是否已成功加载。
	 * @throws FWException
	 */
	public static boolean load(boolean isNoInfo) throws FWException {
		// result becomes false only when the log configuration file fails to load; exceptions
		// caught below leave it unchanged.
		boolean result = true;
		boolean loadLogConfig = false;
		boolean loadConfig = false;
		
		// isNoInfo also stops the catch blocks below from rethrowing.
		if (!isNoInfo) {
			if (g_isInit) {
				logger.error("发现程序重复进行平台初始化！", new Exception("发现程序重复进行平台初始化！"));
			}
		}

		try {
			System.out.println("开始装载核心平台..."); 
			
			// Order of precedence for the main config: a path set earlier via setConfigFile or the
			// MBean, then the trimmed non-blank platform.config property, then the classpath
			// resources.
			if (g_configFile == null) {
				String configPath = System.getProperty("platform.config");
				if (configPath != null && (configPath = configPath.trim()).length() > 0) {
					g_configFile = configPath;
				}
			}
			
			if (g_configFile != null) {
				// One-element array used as an out-parameter that reports whether the XML file
				// also configured logging.
				boolean[] retLoadLogConfig = {false};
				loadConfig = loadConfigFile(g_configFile, retLoadLogConfig);
				if (retLoadLogConfig[0]) {
					loadLogConfig = true;
				}
				if (!loadConfig) {
					logger.error("无法加载主配置文件：{}", g_configFile);
				}
			}
			// The classpath fallback also runs when an explicit file was given but failed to load.
			if (!loadConfig) {
				// The one-slot array is passed to each Util.getResourceAsStream call, and its
				// first entry is printed once the properties resource is found.
				URL[] urls = new URL[1];
				InputStream stream = null;
				try {
					// 先搜索是否有config.xml文件
					stream = Util.getResourceAsStream(CONFIGURATION_XML_FILE, Platform.class, urls);    
					if (stream != null) {
						// 从XML中读取信息
						XMLProperties xml = new XMLProperties(stream);
						Element xmlRoot = xml.getDocument().getDocumentElement();
						
						// 读取信息
						loadLogConfig = loadLogConfig(xmlRoot, null);
						loadConfig = loadConfig(xmlRoot, null);
					}
				} finally {
					// The finally block closes the XML stream before the properties resource is
					// opened, even when parsing throws; an IOException from close reaches the
					// outer catch.
					if (stream != null) {
						stream.close();
						stream = null;
					}
				}

				// A config.xml with neither configProperty nor configData counts as not loaded, so
				// /config.properties is still tried.
				if (!loadConfig) {
					try {
						stream = Util.getResourceAsStream(CONFIGURATION_PROPERTY_FILE, Platform.class, urls);    
						if (stream != null) {
							Configuration.readConfigFile(stream);
							System.out.println("使用资源的配置文件：" + urls[0].toString());
							loadConfig = true;
						} else {
							System.out.println("资源中无法找到配置文件" + CONFIGURATION_PROPERTY_FILE);
							logger.info("资源中无法找到配置文件：{}", CONFIGURATION_PROPERTY_FILE);
						}
					} catch (IOException e) {
						System.out.println("从类路径中搜寻配置文件异常：" + e.getMessage());
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
				}
			}
			
			// Runs only when the XML gave no log setup, some configuration was loaded, and
			// system.autoload.log4j is not false; the file comes from setLogConfigFile, else
			// platform.logConfig, and may still be null when passed on.
			if (!loadLogConfig && loadConfig && Configuration.get("system.autoload.log4j", true)) {
				if (g_logConfigFile == null) {
					String configPath = System.getProperty("platform.logConfig");
					if (configPath != null && (configPath = configPath.trim()).length() > 0) {
						g_logConfigFile = configPath;
					}
				}
				
				try {
					String msg;
					// Only a false return marks the load as failed; a thrown exception is just
					// logged.
					if (!LogConfiguration.loadLogConfigFile(g_logConfigFile)) {
						msg = Configuration.get("system.app.map.name") + " 装载日志配置文件失败：" + g_logConfigFile;
						result = false;
					} else {
						msg = Configuration.get("system.app.map.name") + " 装载日志配置文件完成。";
					}
					System.out.println(msg);
					logger.debug(msg);
				} catch (Throwable e) {
					logger.error("初始化日志配置失败：{} {}", e.getClass().getName(), e.getMessage());
				}
			}
			
			// Called even when no configuration loaded; init then only registers the MBean and
			// sets the flag.
			init(loadConfig);
			
			// Joins system.spring.config and the platform.springConfig property with a comma, e.g.
			// "a.xml" and "b.xml" give "a.xml,b.xml"; setSpringConfigFile then normalises the
			// separators.
			StringBuffer springConfig = new StringBuffer();
			String config = Configuration.get("system.spring.config", null);
			if (config != null && (config = config.trim()).length() > 0) {
				springConfig.append(config);
			}
			
			config = System.getProperty("platform.springConfig");
			if (config != null && (config = config.trim()).length() > 0) {
				if (springConfig.length() > 0) {
					springConfig.append(',');
				}
				springConfig.append(config);
			}
			
			if (springConfig.length() > 0) {
				config = springConfig.toString();
				logger.info("设置Spring配置文件：{}", config);
				Platform.setSpringConfigFile(config);
			}
		} catch (Error e) {
			logger.error("load 异常", e);
			if (!isNoInfo) {
				throw new FWException(e);
			}
		} catch (Exception e) {
			logger.error("load 异常", e);
			if (!isNoInfo) {
				throw new FWException(e);
			}
		}
		
		// Written on every call, so it reflects only the most recent load.
		g_isInitHasError = !result;
		
		return result;
	}
	
	/**
	 * 从指定的配置文件中加载配置。
	 * 
	 * @param configFile 指定的配置文件。
	 * @param retLoadLogConfig 输出是否有装载日志配置。
	 * @return 成功装载配置返回true；否则返回false。
	 */
	private static boolean loadConfigFile(String configFile, boolean[] retLoadLogConfig) {
		// Only a file existing on disk counts; classpath or URL paths return false here, so load
		// falls back to the classpath resources. retLoadLogConfig is written only for .xml files.
		if (new File(configFile).exists()) {
			System.out.println("配置文件：" + configFile);
			logger.debug("配置文件：{}", configFile);
			if ("xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(configFile))) {
				XMLProperties xml = new XMLProperties(configFile);
				Element xmlRoot = xml.getDocument().getDocumentElement();

				retLoadLogConfig[0] = loadLogConfig(xmlRoot, null);

				return loadConfig(xmlRoot, null);
			} else if (!Configuration.readConfigFile(new File(configFile))) {
				String msg = "读取配置失败！设置值：" + configFile + " 文件路径：" + Configuration.getConfigFile().getAbsolutePath();
				System.out.println(msg);
				logger.error(msg);
			} else {
				String msg = "成功加载配置文件：" + Configuration.getConfigFile().getAbsolutePath();
				System.out.println(msg);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取资源文件的路径。
	 * 
	 * @param path 资源文件的路径。
	 * @return 资源文件的路径。
	 */
	public static final URL getResource(String path) {
		return getResource(path, g_resourceLoader);
	}
	
	/**
	 * Resolution order: absolute URL; with a loader, the real path of path, then of
	 * /WEB-INF/classes+path, then the loader's getResource for both; then Util.getResource on the
	 * classpath; then a non-empty plain file. Returns null if all fail.
	 */
	public static final URL getResource(String path, ResourceLoader resourceLoader) {
		try {
			// A string that parses as a URL, e.g. "file:/opt/app/config.xml", is returned without
			// checking that it exists.
			URL url = new URL(path);
			return url;
		} catch (MalformedURLException e) {
			URL url = null;
			if (resourceLoader != null) {
				// 先搜索应用目录下是否有
				String realPath = resourceLoader.getRealPath(path);
				if (realPath != null && realPath.length() > 0) {
					File file = new File(realPath);
					if (file.exists() && file.isFile()) {
						try {
							return file.toURI().toURL();
						} catch (MalformedURLException e1) {						
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("无法获取路径：{}的真实路径", path);
				}
				
				// 搜索/WEB-INF/classes目录下是否有
				realPath = resourceLoader.getRealPath("/WEB-INF/classes" + path);
				if (realPath != null && realPath.length() > 0) {
					File file = new File(realPath);
					if (file.exists() && file.isFile()) {
						try {
							return file.toURI().toURL();
						} catch (MalformedURLException e1) {
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("无法获取路径：/WEB-INF/classes{}的真实路径", path);
				}
				
				try {
					url = resourceLoader.getResource(path);
				} catch (Exception e1) {
					logger.trace("应用中加载：{} 失败：{}", path, e1.getMessage());
				}
				
				if (url == null) {
					try {
						url = resourceLoader.getResource(String.format("/WEB-INF/classes%s", path));
					} catch (Exception e1) {
						logger.trace("加载/WEB-INF/classes{} 失败：{}", path, e1.getMessage());
					}
				}
				// The given loader becomes the global one when none is set yet, or when it found
				// the resource, so a loader that fails never replaces an existing one.
				if (resourceLoader != null 
						&& (g_resourceLoader == null || url != null)) {	// 当已经有资源对象时，不在从其它的工程中加载库中的文件
					g_resourceLoader = resourceLoader;
				}
			}
			
			if (url == null) {
				// Wait time comes from the loader's failWaitTime, or 0 without a loader.
				url = Util.getResource(path, Platform.class, resourceLoader != null ? resourceLoader.failWaitTime() : 0);
			}

			if (url == null) {
				File file = new File(path);
				// Zero-length files are treated as absent.
				if (file.exists() && file.exists() && file.length() > 0) {	// 文件存在
					try {
						url = file.toURI().toURL();
					} catch (Exception e1) {
					}
				}
			}
			
			return url;
		}
	}

	/**
	 * 装载应用配置。
	 * 
	 * @param configElement 装载配置的XML节点数据。
	 * @param servletContext Web资源装载类。
	 * @throws FWException
	 */
	public static void load(Element configElement, ResourceLoader servletContext) throws FWException {
		// The log result is ignored; init(true) runs only when loadConfig succeeds, so without
		// configuration no MBean is registered and g_isInit is not changed.
		loadLogConfig(configElement, servletContext);

		if (loadConfig(configElement, servletContext)) {
			init(true);
		}
	}
	
	/**
	 * 读取应用的配置文件信息。
	 * @param rootElement 输入参数，XML的根元素。
	 * @param servletContext 装载文件资源的Web对象。
	 * @return 是否加载如应用的配置文件。
	 */
	public static boolean loadConfig(Element rootElement, ResourceLoader servletContext) {
		// true if either a configProperty file or non-empty configData loaded; Spring paths are
		// applied in every case and do not affect the result.
		boolean result = false;
		NodeList nodes = XMLProperties.getChildNodes(rootElement, XML_NODE_NAME_CONFIG_FILE);
		int len;
		if ((len = nodes.getLength()) > 0) {
			Node node = nodes.item(0);
			// Only the first configProperty element is used; its extension picks the loader, e.g.
			// "app.xml" goes to loadDOMConfig and "app.properties" to loadPropertyConfig.
			String path = XMLProperties.getText(node, true);
			if (path.length() > 0) {
				URL url = getResource(path, servletContext);
				if (url != null) {
					if ("xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(path))) {
						Configuration.loadDOMConfig(url);
					} else {
						Configuration.loadPropertyConfig(url);
					}
					
					logger.info("使用应用配置文件：" + url);
					result = true;
				} else {
					logger.error("应用配置文件找不到：" + path);
				}
			}
		}
		
		nodes = XMLProperties.getChildNodes(rootElement, XML_NODE_NAME_CONFIG);
		if (nodes.getLength() > 0) {
			Node objNode = nodes.item(0);
			
			// A configData element with no children, as returned by getChildNodes, is skipped and
			// does not count as loaded.
			nodes = XMLProperties.getChildNodes(objNode, null);
			if (nodes.getLength() > 0) {
				// g_configFile is null here when the XML came from the classpath, so the message
				// then shows "null".
				logger.info("从文件：" + g_configFile + " 的节点" + XML_NODE_NAME_CONFIG + "加载应用配置数据。");
				Configuration.loadDOMConfig(objNode);
				
				result = true;
			}
		}
		
		// 读取Spring配置
		nodes = XMLProperties.getChildNodes(rootElement, XML_NODE_NAME_SPRING_CONFIG_FILE);
		if ((len = nodes.getLength()) > 0) {
			StringBuffer sbuf = new StringBuffer();
			// Every springConfig element contributes, blank ones skipped; elements "a.xml" and "
			// b.xml " give "a.xml,b.xml".
			for (int n = 0; n < len; n++) {
				String conf;
				Node node = nodes.item(n);
				if ((conf = XMLProperties.getText(node, false)) != null && (conf = conf.trim()).length() > 0) {
					if (sbuf.length() > 0) {
						sbuf.append(',');
					}
					sbuf.append(conf);
				}
			}
			
			if (sbuf.length() > 0) {
				setSpringConfigFile(sbuf.toString());
			}
		}
		
		return result;
	}
	
	/**
	 * 读取应用的日志配置文件。
	 * @param xmlRoot 输入参数，XML格式的配置根元素。
	 * @param servletContext 装载文件资源的Web对象。
	 * @return 是否完成加载。
	 */
	public static boolean loadLogConfig(Element xmlRoot, ResourceLoader servletContext) {
		// Inline log4j:configuration takes priority over logProperty, and only the first element
		// of each is considered; an inline element with no children falls through to logProperty.
		NodeList nodes = XMLProperties.getChildNodes(xmlRoot, XML_NODE_NAME_LOG_CONFIG);
		if (nodes.getLength() > 0) {
			Node node = nodes.item(0);
			nodes = XMLProperties.getChildNodes(node, null);
			if (nodes.getLength() > 0) {
				logger.info("从配置文件的节点log4j:configuration加载应用配置数据。");
				DOMConfigurator.configure((Element)node);
				return true;
			}
		}
		
		nodes = XMLProperties.getChildNodes(xmlRoot, XML_NODE_NAME_LOG_CONFIG_FILE);
		if (nodes.getLength() > 0) {
			Node node = nodes.item(0);
			String path = XMLProperties.getText(node, true);
			if (path.length() > 0) {
				URL url = getResource(path, servletContext);
				if (url != null) {
					// A .xml file is applied with DOMConfigurator, any other extension with
					// PropertyConfigurator; an unresolved path logs and returns false.
					if ("xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(path))) {
						DOMConfigurator.configure(url);
					} else {
						PropertyConfigurator.configure(url);
					}
					return true;
				} else {
					logger.error("日志配置文件找不到：" + path);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Creates a context with a null config path if none exists yet.
	 */
	public static BeanUtils getApplicationContext() {
		return getApplicationContext(null);
	}
	
	/**
	 * 获取应用的BeanUtils对象。
	 * @return 应用的BeanUtils对象。
	 */
	public static BeanUtils getApplicationContext(String conf) {
		// Only the first successful call builds the context, so conf is ignored afterwards; a
		// failed construction leaves the field null and the next call tries again.
		if (g_beanContext == null) {
			try {
				g_beanContext = new BeanUtils(conf);
			} catch (Throwable e) {
				logger.error("加载Bean管理对象失败，getBean()功能不可用，{}：{}", e.getClass().getSimpleName(), e.getMessage());
			}
			
		}
		return g_beanContext;
	}
	
	/**
	 * 获取Spring框架中装配的对象。
	 * 
	 * @param beanName 装配的对象名称。
	 * @return Spring框架中装配的对象。
	 */
	public static Object getBean(String beanName) {
		// Returns null for a null name, or when no context can be created, logging the latter.
		if (beanName == null) return null;
		
		BeanUtils context;
		if ((context = Platform.getApplicationContext()) == null) {
			logger.error("请设置Spring配置文件的路径。");
			return null;
		}
		return context.getBean(beanName);
	}
	
	/**
	 * 获取Spring框架中装配的对象。
	 * 
	 * @param <T> requiredType的类型。
	 * @param beanName 需要获取的Spring装配的Bean名称。
	 * @param requiredType 需要获取的Bean被装入内存后的类型。
	 * @return 返回Spring装配的Bean对象。
	 */
	public static <T> T getBean(String beanName, Class<T> requiredType) {
		// Same checks as the untyped getBean; the type check itself is done by the context.
		if (beanName == null) return null;
		
		BeanUtils context;
		if ((context = Platform.getApplicationContext()) == null) {
			logger.error("请设置Spring配置文件的路径。");
			return null;
		}
		return context.getBean(beanName, requiredType);
	}

	/**
	 * 是否完成初始化。
	 * 
	 * @return 是否完成初始化。
	 */
	public static boolean isInit() {
		return g_isInit;
	}
	
	/**
	 * 获取初始化是否有异常（未全部装载成功）。
	 * @return 初始化是否有异常。
	 */
	public static boolean isInitHasError() {
		return g_isInitHasError;
	}

	/**
	 * 程序入口。
	 * 
	 * @param args 未使用。
	 */
	public static void main(String[] args) {
		try {
			// Sample startup: the config and log paths are kept only if getResource finds them,
			// and the ';' in the Spring list becomes
			// "applicationContext-acegi-security.xml,baseContext.xml".
			String strConfigFileName = "Config.properties";
			String strLogConfigFileName = "checkLogConfig.xml";
			String strSpringConfigFileName = "applicationContext-acegi-security.xml;baseContext.xml";
			
			// 设置配置文件路径
			setConfigFile(strConfigFileName);
			// 设置日志配置文件路径
			setLogConfigFile(strLogConfigFileName);
			
			// 设置Spring配置文件路径
			setSpringConfigFile(strSpringConfigFileName);
			
			// 装载应用
			load();
			
			// 获取Spring框架中装配的指定的对象
			Object objData = getBean("evaluatePlanMgr");
			// A missing bean makes getClass throw, and the catch below logs it.
			logger.debug("返回数据：" + objData.getClass());
		} catch (Exception e) {
			logger.error("初始化时异常！", e);
		}
	}
}
