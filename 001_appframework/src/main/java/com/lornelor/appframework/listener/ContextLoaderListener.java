/*
 * Loads the platform configuration at web-application startup, using the servlet context's init
 * parameters. When config-file has an xml extension, it is resolved through the servlet context
 * and parsed into XMLProperties, and its root element goes to Platform.load. Otherwise the config,
 * log and Spring file names are handed to the Platform setters and Platform.load(true) runs.
 * Failures are logged and not thrown, so startup continues with whatever loaded. Shutdown does
 * nothing.
 */
package com.lornelor.appframework.listener;

import com.lornelor.appframework.servlets.ServletContextResourceLoader;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Platform;
import com.lornelor.appframework.util.XMLResolver;
import com.lornelor.model.util.Globals;
import com.lornelor.util.FileOperation;
import com.lornelor.util.XMLProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextLoaderListener implements ServletContextListener {
    private static final Logger logger = LoggerFactory.getLogger(ContextLoaderListener.class);
    /**
     * 加载平台配置，配置文件中指定b2cHome时重新设置其值
     *
     * @param contextEvent 上下文事件
     */
    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        ServletContext context = contextEvent.getServletContext();
        String webName = context.getContextPath();

        // An empty context path falls back to system.app.map.name, which defaults to "".
        if (webName == null || webName.length() == 0) {
            webName = Configuration.get("system.app.map.name", "");
        }
        // A "/" path is normalized to "" so the log lines below start directly with the text.
        if(webName.equals("/")) webName = "";
        logger.info("{}初始化...", webName);
        System.out.println(webName + "初始化...");
        // 初始加载时先调用一次Globals.getLocale()以初始化时区
        try {
            // Runs before any config is loaded; a failure is only logged and startup continues.
            Globals.getLocale();
        } catch (Throwable e) {
            logger.info("初始化时区异常",e);
        }
        
        String configFile = context.getInitParameter("config-file");
        String logConfigFile = context.getInitParameter("logConfig-file");
        String springConfigFile = context.getInitParameter("springConfig-file");
        // Only the extension picks the branch: xml means parse here, anything else means Platform
        // reads the files itself.
        if("xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(configFile))){
        	ServletContextResourceLoader resourceLoader = new ServletContextResourceLoader(context);
     		// Resolved with a loader backed by this servlet context; a null URL takes the error
     		// branch below.
     		URL configUrl = Platform.getResource(configFile, resourceLoader);
     		System.out.println(String.format("config-file:%s", configFile));
        	logger.info("config-file:{}", configFile);
        	if(configUrl != null){
        		InputStream input = null;
        		try{
        			input = configUrl.openStream();
        			XMLProperties xmlProperties = new XMLProperties(input, new XMLResolver(),
            				configUrl.toString());
        			boolean b = xmlProperties.isLoad();
            		// A failed parse returns early, so neither b2cHome nor Platform.load is
            		// applied.
            		if(!b){
            			logger.error("XML配置加载失败：{}",configUrl);
            			return;
            		}
            		//b2cHome为暂留变量，可不设置
            		String home = xmlProperties.getProperty("b2cHome", false);
            		// Globals home is overridden only when b2cHome is present in the file.
            		if(home != null) Globals.setHome(home);
            		// Receives the parsed root element and the same resource loader used to find
            		// the file.
            		Platform.load(xmlProperties.getDocument().getDocumentElement(), resourceLoader);
        		} catch(FWException e){
        			logger.error("加载配置文件：{}异常：{}", configFile,e.getMessage());
        		} catch(IOException e){
        			logger.error("读取配置文件：{}失败：{}", configFile,e.getMessage());
        		} catch(Throwable e) {
        			logger.error("初始化异常：{} {}",e.getClass().toString(), e.getMessage());
        		}
        	} else {
        		System.out.println("无法加载配置文件："+configFile);
        		logger.error("无法加载配置文件：{}", configFile);
        	}
        } else {
        	System.out.println(String.format("config-file:%s\tlogConfig-file:%s\tspringConfig-file:%s", configFile, logConfigFile, springConfigFile));
        	logger.info("config-file:{}\tlogConfig-file:{}\tspringConfigFile:{}",configFile,logConfigFile,springConfigFile);
        	// All three names are stored on Platform before load(true) runs in this branch.
        	Platform.setConfigFile(configFile);
        	Platform.setLogConfigFile(logConfigFile);
        	Platform.setSpringConfigFile(springConfigFile);
        	String state = webName;
        	try {
        		// The boolean result picks the suffix: with webName "/shop" the log reads
        		// "/shop加载配置文件完成。" on success.
        		if(Platform.load(true)) {
        			state += "加载配置文件完成。";
				} else {
					state += "加载配置文件有错误。";
				}
        		System.out.println(state);
        		logger.info(state);
        	} catch (Throwable e) {
				logger.error("基础平台初始化异常，部分功能不可用：{}", e.getMessage(),e);
        	}
        }
    }

    /**
     * Nothing is released on shutdown.
     */
    @Override
    public void contextDestroyed(ServletContextEvent arg0) {
    }
}
