/*
 * Configures logging from a caller-supplied file and falls back to the bundled /logConfig.xml
 * resource when that fails. A file whose name contains "logback" goes to Globals.loadLogConfig.
 * Other files go to log4j: as a parsed XML document when the extension is xml, and as a properties
 * file otherwise. A null, empty or missing path, or a load exception, records a message and then
 * tries the bundled resource. The earlier message is logged only when that fallback cannot rescue
 * the load.
 */
package com.lornelor.appframework.log;

import com.lornelor.model.util.Globals;
import com.lornelor.util.FileOperation;
import com.lornelor.util.Util;
import com.lornelor.util.XMLProperties;

import java.io.File;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * 日志配置器。
 */
public class LogConfiguration
{
    /**
     * 日志系统配置文件。
     */
    private static final String LOG_CONFIGURATION_FILE = "/logConfig.xml";
    private static final Logger logger = LoggerFactory.getLogger(LogConfiguration.class.getName());

    
    /**
     * 载入日志配置文件。
     * @param logConfigFile 日志配置文件
     * @return boolean 操作结果
     */
    public static boolean loadLogConfigFile(String logConfigFile) {
        // Every path that reaches the fallback below has already set this to false; only a
        // successful fallback turns it back to true.
        boolean flag = true;
        String msg = null;

        if( logConfigFile == null || logConfigFile.length() == 0 )
        {
            flag = false;
            msg = "没有指定日志配置文件，无法初始化！请调用 Platform.setLogConfigFile(\"logConfig.xml\");";
        }
        else
        {
            File file = new File(logConfigFile);
            if( file.exists() )
            {
                logger.info("装载日志配置文件：" + file.getAbsolutePath() );
                try
                {
                	if(file.getName().indexOf("logback") >= 0) {
                		// Returns directly, so a false result from the logback loader does not
                		// trigger the fallback.
                		return Globals.loadLogConfig(file);
                	} else {
	                	// The extension picks the log4j parser, e.g. "conf/log4j.xml" goes through
	                	// DOMConfigurator while "log4j.properties" goes to PropertyConfigurator.
	                	if( "xml".equalsIgnoreCase(FileOperation.getFileExtFromStr(logConfigFile)))
	                    {
	                        XMLProperties xml = new XMLProperties(file.getAbsolutePath());
	                        Element xmlRoot = xml.getDocument().getDocumentElement();
	                        DOMConfigurator.configure(xmlRoot);
	                    }
	                    else
	                    {
	                        PropertyConfigurator.configure(file.getAbsolutePath());
	                    }
	                	return true;
                	}
                }
                catch ( Exception e )
                {
                	flag = false;
                    msg = "日志配置文件装载异常！设置值：" + logConfigFile + " 文件路径：" + file.getAbsolutePath() + "\r\n";
                    // Printed straight to stderr and also kept in msg, which is logged later only
                    // if the fallback fails too.
                    System.err.println( msg );
                }
            }
            else
            {
                flag = false;
                msg = "日志配置文件不存在：" + file.getAbsolutePath();
            }
        }

        // 若失败，则调用系统提供的日志配置文件。
        boolean isLoadDefaultConf = false;
        // The bundled resource is looked up relative to this class; a null URL leaves flag false
        // and only logs the earlier message.
        URL confUrl = Util.getResource(LOG_CONFIGURATION_FILE, LogConfiguration.class, 0L);
        if( confUrl != null )
        {
            try
            {
                DOMConfigurator.configure(confUrl);
                isLoadDefaultConf = true;
                logger.info("日志配置： " + confUrl.toString());
                flag = true;
            }
            catch(Exception e)
            {
                logger.error("无法装载系统资源" + LOG_CONFIGURATION_FILE );

                if( msg != null )
                {
                    logger.error( msg );
                }
            }
        }
        else if( msg != null )
        {
            logger.error( msg );
        }

        // True when the given file loaded or the bundled default was applied, false otherwise.
        return flag ;
    }
}
