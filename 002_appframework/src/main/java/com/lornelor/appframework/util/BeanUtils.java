/*
 * Wraps one or more Spring XML application contexts and looks beans up across them.
 * initSpringContext takes a comma- or semicolon-separated list of config files from the argument,
 * the platform.applicationContext system property, or two default names. It loads each file into a
 * file-system or classpath XML context whose parent is the previously loaded one, and appends each
 * new context to g_springContexts. getBean and getApplicationContext(s) run that initialisation
 * lazily when no context exists. getBean searches the contexts first to last and records names it
 * could not find in g_missBeans.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.StringList;
import com.lornelor.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Spring 组件框架。
 */
public class BeanUtils
{
    private static final Logger logger = LoggerFactory.getLogger(BeanUtils.class.getName());

    /**
     * 系统缺省的 Spring 配置文件名
     */
    private static final String SPRING_CONFIG_NAME = "applicationContext.xml";
    /**
     * Replaces '-' in a bean name to form the alternative name that getBean also tries.
     */
    private final static char BEAN_NAME_SEPARATOR_CHAR = '_';

    /**
     * Contexts in load order; each was created with the one loaded before it in the same call as
     * parent.
     */
    private List<ApplicationContext> g_springContexts = new ArrayList<ApplicationContext>();

    /**
     * Comma-joined locations from the last successful initSpringContext; stays null until one
     * succeeds.
     */
    private String g_springConfigFile = null;
    /**
     * Names getBean could not resolve, so each miss is logged once; cleared by initSpringContext
     * and refresh.
     */
    private StringList g_missBeans = new StringList();


    /**
     * 构建spring工具对象，并初始化
     */
    public BeanUtils()
    {
        // Loads from the system property or the default file names; if that fails no context
        // exists, and later lookups retry.
        initSpringContext(null);
    }
    /**
     * 构建spring工具对象，并初始化
     */
    public BeanUtils(String conf)
    {
        initSpringContext(conf);
    }

    /**
     * 获取未命中的Bean名字数据
     * @return String[] 未命中的Bean名字数组
     */
    public String[] getMissBeans()
    {
        return g_missBeans.toStringArray();
    }

    /**
     * 获取上次加载成功的配置文件路径（多个用逗号隔开）
     * @return
     */
    public String getConfigFile()
    {
    	return g_springConfigFile;
    }

    /**
     * 初始化 Spring 的 Context。
     * @param springConfigFile String spring 配置文件
     * @return boolean 是否加载成功
     */
    public boolean initSpringContext(String springConfigFile)
    {
        // sbuf collects each loaded location for g_springConfigFile; springContext carries the
        // last loaded context, which becomes parent of the next one.
        StringBuffer sbuf = new StringBuffer();
        ApplicationContext springContext = null;
        try
        {
            StringList allPaths = null;
            g_missBeans.clear();
            if( springConfigFile == null )
            {
                // 未指定时取系统属性中的配置
                String strConfigPath = System.getProperty("platform.applicationContext");

                if( strConfigPath != null )
                {
                    strConfigPath = strConfigPath.trim();

                    if( strConfigPath.length() > 0 )
                    {
                        springConfigFile = strConfigPath;
                    }
                }
            }
            if( springConfigFile != null )
            {
            	String strContextConfigLocation = springConfigFile.trim();
                // Splits on ',' or ';', e.g. "a.xml;b.xml" gives two paths; empty entries are
                // skipped in the loop below.
                String[] paths = strContextConfigLocation.split(",|;");
                if(paths != null) {
                	allPaths = new StringList(paths);
                }
            }

            // With no configured paths, the security file is loaded first and
            // applicationContext.xml second, the second as child of the first.
            if( allPaths == null || allPaths.size() == 0)
            {
            	// 优先加载权限文件
            	allPaths = new StringList(2);

            	//权限文件
            	if(!allPaths.contains("applicationContext-acegi-security.xml")) {
            		allPaths.add("applicationContext-acegi-security.xml");
            	}

            	//默认文件
            	if(!allPaths.contains(SPRING_CONFIG_NAME)) {
            		allPaths.add(SPRING_CONFIG_NAME);
            	}
            }

            for(String conf : allPaths) {
            	if(conf == null || conf.length() == 0)continue;

            	if(logger.isDebugEnabled()) {
            		logger.debug("尝试加载Spring配置：{}", conf);
            	}

            	File file = new File(conf);
            	boolean load = false;
            	// An existing, non-empty regular file is loaded straight from the file system;
            	// otherwise, or if that load fails, the name is looked up as a resource.
            	if(file.exists() && file.isFile() && file.length() > 0) {
	            	//根路径
	            	String path = conf;

	            	// On non-Windows systems an absolute path gets a second leading slash, e.g.
	            	// "/etc/app.xml" becomes "//etc/app.xml". FileSystemXmlApplicationContext
	            	// strips one leading slash from plain paths, so the path stays absolute
	            	// instead of becoming relative to the working directory.
	            	if(File.separatorChar != '\\' && path.startsWith("/") && !path.startsWith("//")) {
	            		path  = '/' + path;
	            	}

	            	String[] locations = new String[]{path};

					try
					{
						// Passing true refreshes the context at once, so bean definition errors
						// surface here; the previous context becomes the parent.
						springContext = new FileSystemXmlApplicationContext(locations, true, springContext);
						load = true;
						if(sbuf.length() > 0) {
							sbuf.append(',');
						}
						sbuf.append(locations[0]);
					}
					catch(BeanDefinitionStoreException e)
					{
						logger.info("加载Spring配置文件：{}异常：{}", conf, e.getMessage());
					}
					catch(Exception e)
					{
						logger.info("加载Spring配置文件：{}失败：{}", conf, e.getMessage());
					}
            	}
            	if(!load) {
	            	// 相对其他路径查找方式
            		ResourceLoader loader = Platform.getResourceLoader();
	            	// With a platform resource loader the name is resolved through Platform,
	            	// otherwise through Util relative to Platform's class.
	            	URL objURL = loader != null ? Platform.getResource(conf) : Util.getResource(conf, Platform.class, 0L);

					// web 模式不确定一定在 webRoot 目录
	            	if(objURL == null && (loader != null)) {
	            		// The second try under /WEB-INF/ happens only when a resource loader is
	            		// present, e.g. "app.xml" becomes "/WEB-INF/app.xml".
	            		objURL = Platform.getResource("/WEB-INF/"+conf);
	            	}

	            	if(objURL != null)
					{
						// An opaque URI, such as a jar: URL, has no path, so the full URL string
						// is used instead.
						String path = objURL.toURI().getPath();
						if(path == null) {
							path = objURL.toString();
						}

						if(File.separatorChar != '\\' && path.startsWith("/") && !path.startsWith("//")) {
		            		path  = '/' + path;
		            	}
						String[] locations = new String[]{path};


						try
						{
							springContext = new FileSystemXmlApplicationContext(locations, true, springContext);
							load = true;
							if(sbuf.length() > 0) {
								sbuf.append(',');
							}
							sbuf.append(locations[0]);
						}
						catch(BeanDefinitionStoreException e)
						{
							// If the resolved path cannot be read as bean definitions, the raw
							// name is retried on the classpath.
							try
							{
								locations = new String[]{conf};
								springContext = new ClassPathXmlApplicationContext(locations, true, springContext);
								load = true;
								if(sbuf.length() > 0) {
									sbuf.append(',');
								}
								sbuf.append(locations[0]);
							}
							catch(Exception ex)
							{
								logger.info("加载Spring配置文件：{}异常：{}", conf, e.getMessage());
							}
						}
						catch(Exception ex)
						{
							logger.info("加载Spring配置文件路径：{} 失败：{}", conf, ex.getMessage());
						}
					}
            	}

            	logger.info("{}加载Spring配置：{}", (!load ? "无法" : "已"), conf);
            	// Only newly loaded contexts are added; a failed entry leaves springContext
            	// pointing at the previous one, which then becomes parent of the next entry.
            	if(load && springContext != null) {
	            	// 添加进 List 中
	            	g_springContexts.add(springContext);
            	}
            }

            // False only when no entry loaded in this call; g_springConfigFile then keeps its
            // earlier value.
            if(springContext == null) {
            	return false;
            }
            g_springConfigFile = sbuf.toString();
            return true;
        }
        catch(Throwable e)
        {
            // Any Throwable, including a URISyntaxException from toURI, ends the call with false;
            // contexts added before it stay in g_springContexts.
            logger.error("初始化Spring的Context异常：{}", springConfigFile, e);
        }
        return false;
    }

    /**
     * 获取系统默认的spring容器，从中取优先级最高的容器
     * @return
     */
    public ApplicationContext getApplicationContext() {
    	// Lazily initialises with the default settings; the result is still null if that load also
    	// fails.
    	if(g_springContexts.size() == 0) {
    		initSpringContext(null);
    	}
        // Index 0 is the first context loaded, e.g. the security file when the defaults are used.
        return g_springContexts.size() > 0 ? g_springContexts.get(0) : null;
    }

    /**
     * 获取所有的 Spring 容器。
     * @return ApplicationContext[]
     */
    public ApplicationContext[] getApplicationContexts() {
    	if(g_springContexts.size() == 0) {
    		initSpringContext(null);
    	}
        return g_springContexts.toArray(new ApplicationContext[0]);
    }

    /**
     * 查询所有的 bean 名并转换为 type 的实例。
     * @param type Class 类型
     * @return
     */
    public <T> Map<String,T> getBeansOfType(Class<T> type) {
    	Map<String,T> res = new HashMap<String,T>();
    	// Later contexts overwrite earlier ones on equal bean names; unlike getBean, this does not
    	// initialise when the list is empty.
    	for(ApplicationContext context : g_springContexts) {
    		Map<String,T> beans = context.getBeansOfType(type);
    		res.putAll(beans);
    	}
    	return res;
    }

    /**
     * 查询所有的 bean 名并转换为 type 的实例。
     * @param type Class 类型
     * @param includeNonSingletons boolean 是否包含非单例
     * @param allowEagerInit boolean 是否是启动时加载
     * @return
     */
    public <T> Map<String,T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit) {
    	Map<String,T> res = new HashMap<String,T>();
    	for(ApplicationContext context : g_springContexts) {
    		Map<String,T> beans = context.getBeansOfType(type, includeNonSingletons, allowEagerInit);
    		res.putAll(beans);
    	}
    	return res;
    }

    /**
     * 刷新spring配置。
     * @return 是否刷新成功
     */
    public boolean refresh()
    {
        ApplicationContext context = getApplicationContext();
        // Only the first context is refreshed, and a context that is not refreshable gives false.
        if( context instanceof AbstractRefreshableApplicationContext )
        {
            ((AbstractRefreshableApplicationContext)context).refresh();
            g_missBeans.clear();
            return true;
        }

        return false;
    }

    /**
     * 从 Spring 中获取指定名字的 bean。
     * 如果指定的名字不对，无法找到则为null。
     *
     * @param beanName Bean名称
     * @return Bean对象
     */
    public Object getBean(String beanName)
    {
        if(beanName == null) {
        	return null;
        }

        if(g_springContexts.size() == 0) {
        	initSpringContext(null);
        }
        if(g_springContexts.size() > 0)
        {
        	ApplicationContext context;
        	Object obj = null;
			String beanName2;
			String[] beanNames;
			// A name containing '-' is also tried with '_', e.g. "user-service" and then
			// "user_service"; beanName2 is built inside the condition.
			if( beanName.indexOf('-') >= 0 && !(beanName2=beanName.replace('-', BEAN_NAME_SEPARATOR_CHAR)).equals(beanName)) {
				//横线与下划线分隔的bean名兼容查找，都能找到
				beanNames = new String[]{beanName, beanName2};
			} else {
				beanNames = new String[]{beanName};
			}
			// Each name is tried in every context before the next name is tried, stopping at the
			// first hit, so the original spelling wins over the underscore form.
			for(int n = 0, len = beanNames.length; n < len && obj == null; n ++) {
				String name = beanNames[n];
				for(Iterator<ApplicationContext> it = g_springContexts.iterator(); it.hasNext() && obj == null; ) {
					context = it.next();
					// containsBean guards getBean so a missing name yields null instead of an
					// exception; containsBean also consults parent contexts.
					obj = context.containsBean(name) ? context.getBean(name) : null;
				}
			}
            // Misses are recorded under the caller's name, so a repeated miss is logged only once
            // until the list is cleared.
            if(obj == null && !g_missBeans.contains(beanName))
            {
                logger.debug("请确认Spring的配置文件设置是否正确，或是否存在bean：{}", beanName);
                g_missBeans.add(beanName);
            }
            return obj;
        }
        else
        {
            logger.error("请设置Spring配置文件的路径。");
        }
        return null;
    }

    /**
     * Same lookup as getBean(String), but asks each context for the bean as requiredType; a found
     * bean of another type makes Spring throw rather than being skipped.
     */
    public <T> T getBean(String beanName, Class<T> requiredType)
    {
        if(beanName == null) {
        	return null;
        }
        if(g_springContexts.size() == 0) {
        	initSpringContext(null);
        }
        if(g_springContexts.size() > 0)
        {
        	ApplicationContext context;
        	T obj = null;
			String beanName2;
			String[] beanNames;
			if( beanName.indexOf('-') >= 0 && !(beanName2=beanName.replace('-', BEAN_NAME_SEPARATOR_CHAR)).equals(beanName)) {
				//横线与下划线分隔的bean名兼容查找，都能找到
				beanNames = new String[]{beanName, beanName2};
			} else {
				beanNames = new String[]{beanName};
			}
			for(int n = 0, len = beanNames.length; n < len && obj == null; n ++) {
				String name = beanNames[n];
				for(Iterator<ApplicationContext> it = g_springContexts.iterator(); it.hasNext() && obj == null; ) {
					context = it.next();
					obj = context.containsBean(name) ? context.getBean(name, requiredType) : null;	
				}
			}
 
            if(obj == null && !g_missBeans.contains(beanName))
            {
                logger.debug("请确认Spring的配置文件设置是否正确，或是否存在{}类型的bean：{}", requiredType, beanName);
                g_missBeans.add(beanName);
            }

            return obj;
        }
        else
        {
            logger.error("请设置Spring配置文件的路径。");
        }
        return null;
    }
}
