/*
 * Keeps one process-wide set of configuration properties in static state and serves typed lookups
 * from it. Loaders fill g_configuration from a disk file with a classpath fallback, from a URL
 * read as properties or XML, from a DOM node or from a stream. g_configFile records the disk file
 * when one is known, and reload and saveConfiguration act only on that file. Every get overload
 * funnels into get(key, default), which loads the default file on first use if nothing else has.
 * Most loaders and saveConfiguration are synchronized on the class; lookups are not.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.Util;

import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration file loaded for the core app
 */
public class Configuration
{
    private final static Logger logger = LoggerFactory.getLogger(Configuration.class);

	/**
	 * Default file name: get(key, default) loads it lazily when nothing is loaded yet, and main
	 * requires it in the working directory when run without arguments.
	 */
	private static final String CONFIGURATION_FILE = "config.properties";

	/**
	 * The single shared configuration, null until a loader runs. Every loader except
	 * loadDOMConfig(Node) replaces it with a new object, so earlier values are dropped rather than
	 * merged.
	 */
	private static ConfProperties g_configuration;

	/**
	 * Disk file behind the current configuration. Loaders that read a resource, stream or non-file
	 * URL do not clear it, so it may still name an earlier file; while it is null, reload returns
	 * false and saveConfiguration writes nothing.
	 */
	private static java.io.File g_configFile = null;
	/**
	 * Store 的注释头
	 */
	public static final String HEADER = "e-Commerce System";


	/**
	 * 读取指定的配置文件<br>
	 * 先按文件路径读取，如果文件不存在再尝试从classes资源中读取
	 * @param strConfigFile
	 * @throws java.io.FileNotFoundException
	 * @throws NullPointerException 
	 */
	public synchronized static void loadConfigFile( String strConfigFile ) throws java.io.FileNotFoundException, java.lang.NullPointerException
	{
		// An existing regular file at the path wins. The boolean from readConfigFile is not
		// checked, so a failed read there is reported only by that method's own logging.
		try
		{
			java.io.File objConfigFile = new java.io.File( strConfigFile );
			if( objConfigFile.exists() && objConfigFile.isFile() )
			{
				readConfigFile( objConfigFile );
			}
			else
			{
				// One-slot array handed to the resource lookup; its first element is printed after
				// a successful load as the resource's location.
				java.net.URL[] arrayURL = new URL[1];
				// 没有找到配置文件，尝试读取classes中的指定配置信息
				java.io.InputStream objConfigurationStream = com.lornelor.util.Util.getResourceAsStream( strConfigFile, Configuration.class, arrayURL );
				if( objConfigurationStream == null )
				{
					// Thrown inside the try, so the FileNotFoundException handler below catches it
					// and rethrows with a message built from the absolute path instead.
					String strMsg = "\u7a0b\u5e8f\u5fc5\u987b\u5148\u8c03\u7528Platform.setConfigFile(strSystemConfigFile); Platform.setLogConfigFile(strLogConfigFile); Platform.load();\u540e\u624d\u80fd\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u3002";
			        logger.error( strMsg );
					throw new java.io.FileNotFoundException( strMsg );
				}
				else
				{
					if( g_configuration != null )
				        logger.info( "\u914d\u7f6e\u6587\u4ef6\u91cd\u590d\u52a0\u8f7d\uff0c\u8986\u76d6\u73b0\u6709\u8bbe\u7f6e\uff01" );
					// Replaces any earlier configuration. g_configFile is left untouched on this
					// path, so save and reload still refer to whatever file was recorded before.
					g_configuration = new ConfProperties();
					g_configuration.load( objConfigurationStream );
					objConfigurationStream.close();
					System.out.println( "\u4f7f\u7528\u8d44\u6e90\u7684\u914d\u7f6e\u6587\u4ef6\uff1a" + arrayURL[0].toString() );
				}
			}
		}
		catch( java.io.FileNotFoundException eFileNotFound )
		{
			// Rethrows with the requested name resolved to an absolute path, which shows the
			// caller where the lookup started.
			java.io.File objFile = new java.io.File( strConfigFile );
			String strMsg = "\u6587\u4ef6" + objFile.getAbsolutePath() + "\u627e\u4e0d\u5230\u3002";
			System.err.println( strMsg );
	        logger.error( "\u88c5\u8f7d\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\uff1a{} {}", strMsg, eFileNotFound.getMessage() );
			throw new java.io.FileNotFoundException( strMsg );
		}
		catch( NullPointerException eNull )
		{
			java.io.File objFile = new java.io.File( strConfigFile );
			String strMsg = "\u6587\u4ef6\uff1a" + objFile.getAbsolutePath();
			System.err.println( strMsg );
	        logger.error( "\u88c5\u8f7d\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\uff1a{} {}", strMsg, eNull.getMessage() );
			throw new java.lang.NullPointerException( strMsg );
		}
		catch( java.io.IOException e )
		{
			// Other I/O failures are only logged and printed, and the method returns normally;
			// g_configuration may already have been replaced by a new object at that point.
			java.io.File objFile = new java.io.File( strConfigFile );
			String strMsg = "\u6587\u4ef6\uff1a" + objFile.getAbsolutePath();
	        logger.error( "\u88c5\u8f7d\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\uff1a{} {}", strMsg, e.getMessage() );
			System.err.println( strMsg + "\r\n" + e.getMessage());
		}
	}


	/**
	 * 从DOM对象装载配置
	 * @param objURL
	 */
	public final static void loadDOMConfig( java.net.URL objURL )
	{
		// Same as loadPropertyConfig, except the URL content is parsed as XML.
		loadConfig( objURL, true );
	}


        /**
         * 从DOM对象装载配置
         * @param objElement
         */
        public final static void loadDOMConfig( org.w3c.dom.Node objElement )
        {
        	// Unlike the other loaders, this merges into any existing configuration and creates
        	// one only when none is loaded; g_configFile is not changed.
        	if( g_configuration == null )
    			g_configuration = new ConfProperties();
    		g_configuration.load( objElement );
        }

	/**
	 * 从属性文件装载配置
	 * @param objURL
	 */
	public final static void loadPropertyConfig( java.net.URL objURL )
	{
		loadConfig( objURL, false );
	}


	/**
	 * The stream is opened before the current configuration is replaced, so an unreachable URL
	 * leaves existing settings intact. A parse failure after that point leaves a new, possibly
	 * empty object in place.
	 */
	private synchronized static void loadConfig( java.net.URL objURL, boolean bIsXML )
	{
		java.io.InputStream objStream = null;
		try
		{
			objStream = objURL.openStream();
			if( g_configuration != null )
		        logger.info( "\u914d\u7f6e\u6587\u4ef6\u91cd\u590d\u52a0\u8f7d\uff0c\u8986\u76d6\u73b0\u6709\u8bbe\u7f6e\uff01" );
			g_configuration = new ConfProperties();
			if( !bIsXML )
			{
				g_configuration.load( objStream );
			}
			else
			{
				// XMLProperties parses the stream, and its root element is handed to the DOM-based
				// load.
				com.lornelor.util.XMLProperties objXML = new com.lornelor.util.XMLProperties(objStream);
				g_configuration.load( objXML.getDocument().getDocumentElement() );
			}
			// Only a URL whose path names an existing regular file becomes the save and reload
			// target; other URLs leave g_configFile unchanged.
			java.io.File file = new java.io.File( objURL.getFile() );
			if( file.isFile() )
			{
				g_configFile = file;
			}
		}
		catch( java.io.IOException e )
		{
	        logger.error( "\u52a0\u8f7d\u914d\u7f6e\u5f02\u5e38\uff1a" + e.getMessage(), e );
		}
		finally
		{
			// Close errors are swallowed so they cannot mask the outcome of the load.
			try
			{
				if( objStream != null )
					objStream.close();
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * 读取指定的配置文件
	 * @param objFile 配置文件对象
	 * @return boolean 是否成功
	 */
	public synchronized static boolean readConfigFile( java.io.File objFile )
	{
		// The stream is opened first, so a missing file throws before the old configuration is
		// discarded and the method returns false with the old settings still in place.
		try
		{
			java.io.FileInputStream objConfigurationStream = new java.io.FileInputStream( objFile );
			if( g_configuration != null )
		        logger.info( "\u914d\u7f6e\u6587\u4ef6\u91cd\u590d\u52a0\u8f7d\uff0c\u8986\u76d6\u73b0\u6709\u8bbe\u7f6e\uff01" );
			g_configuration = new ConfProperties();
			g_configuration.load( objConfigurationStream );
			objConfigurationStream.close();
			// Recorded only after a successful load, which makes this file the target of reload
			// and saveConfiguration.
			g_configFile = objFile;
		}
		catch( java.io.IOException e )
		{
			String strMsg;
			if( g_configFile != null )
				strMsg = "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\uff1a" + g_configFile.getAbsolutePath();
			else
				strMsg = "\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\u3002";
	        logger.error( strMsg );
			System.err.println( strMsg + "\r\n" + e.getMessage());
			e.printStackTrace();
			// Failures are reported through the return value and never thrown.
			return false;
		}
		return true;
	}

	/**
	 * 读取指定的配置文件
	 * @param objStream 配置文件输入流
	 * @return boolean 是否成功
	 */
	public synchronized static boolean readConfigFile( java.io.InputStream objStream ) throws java.io.IOException
	{
		// The caller owns the stream: it is not closed here, and g_configFile is not updated. An
		// IOException from load propagates after the old configuration has already been replaced.
		if( g_configuration != null )
	        logger.info( "\u914d\u7f6e\u6587\u4ef6\u91cd\u590d\u52a0\u8f7d\uff0c\u8986\u76d6\u73b0\u6709\u8bbe\u7f6e\uff01" );
		g_configuration = new ConfProperties();
		g_configuration.load( objStream );
		return true;
	}

	/**
         * 获取当前配置文件对象
         * @return
         */
        public static java.io.File getConfigFile()
        {
        	return g_configFile;
        }

	/**
	 * 读取当前硬盘中最新的配置文件
	 * @return boolean 是否成功
	 */
	public static boolean reload()
	{
		// Rereads the recorded file to pick up edits made on disk. Returns false when no file was
		// recorded, for example after loading only from a classpath resource.
		if( g_configFile != null )
			return readConfigFile( g_configFile );
		return false;
	}

	/**
	 * 保存配置信息到硬盘
	 */
	public synchronized static void saveConfiguration()
	{
		try
		{
			// With no recorded file, the call only logs and writes nothing.
			if ( g_configFile==null )
				logger.error( "\u914d\u7f6e\u6587\u4ef6\u4e0d\u80fd\u652f\u6301\u4fdd\u5b58\u3002" );
			else
			{
				if ( g_configFile.exists() )
				{
					// The backup name is the absolute path plus a dot and the file's last-modified
					// day in yyyy-MM-dd form, so there is at most one backup name per day.
					java.text.SimpleDateFormat objFormater = new java.text.SimpleDateFormat( ".yyyy-MM-dd" );
					String strFileName = g_configFile.getAbsolutePath();
					java.io.File objBakFile = new java.io.File( strFileName + objFormater.format( new Date( g_configFile.lastModified() ) ) );
					// If a backup with that name already exists, the rename is skipped and the
					// current file is overwritten, keeping the first backup made under that name.
					if (!objBakFile.exists()) g_configFile.renameTo( objBakFile );
				}
				java.io.FileOutputStream objOut = new java.io.FileOutputStream( g_configFile );
				try
				{
					// HEADER is passed as the store header. The finally block closes the stream
					// even if storing fails.
					g_configuration.store( objOut, HEADER );
				}
				finally
				{
					objOut.close();
				}
			}
		}
		catch(java.io.IOException e)
		{
			String strMsg;
			if( g_configFile != null )
				strMsg = "\u4fdd\u5b58\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\uff1a" + g_configFile.getAbsolutePath();
			else
				strMsg = "\u4fdd\u5b58\u914d\u7f6e\u6587\u4ef6\u5f02\u5e38\u3002";
			logger.error( strMsg, e );
			System.err.println( strMsg + "\r\n" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 返回指定参数名的值，等同于get( string key, "");
	 * @param key
	 * @return string
	 */
	public static String get( String key )
	{
		return get( key, "" );
	}

	/**
	 * 返回参数key的值，如果没有，使用参数中的strDefaultVaule
	 * @param key
	 * @param strDefaultValue
	 * @return String 返回值
	 */
	public static String get( String key, String strDefaultValue )
	{
		String strValue;
		// TODO: 放在这里调用读取配置文件是非常不合适的
		if( g_configuration == null )
			try
			{
				// Lazy first load from the default file name; a missing file yields the default
				// instead of an error. If the load only logs an I/O error and leaves no
				// configuration, getProperty throws NullPointerException, which also ends in the
				// default.
				loadConfigFile( CONFIGURATION_FILE );
				strValue = g_configuration.getProperty( key, strDefaultValue );
			}
			catch( java.io.FileNotFoundException eFileNotFound )
			{
				return strDefaultValue;
			}
			catch( NullPointerException eg )
			{
				return strDefaultValue;
			}
		else
		{
			// A missing key returns the default as is, while a found value passes through
			// Util.toChinese. On the lazy-load path above, the default also goes through that
			// conversion.
			strValue = g_configuration.getProperty( key );
			if( strValue == null )
				return strDefaultValue;
		}
		return Util.toChinese( strValue );
	}

	/**
	 * 返回参数key的整型值，如果没有，使用参数中的nDefaultValue
	 * @param key
	 * @param nDefaultValue
	 * @return int 返回值
	 */
	public static int get( String key, int nDefaultValue )
	{
		// A null default lets a missing key be told apart from an empty value, and both fall back
		// to nDefaultValue. Example: " 42 " trims to 42, while "4x" logs an error and returns the
		// default.
		String strValue = get( key, null );
		try
		{
			if( strValue != null && strValue.length() > 0 )
			{
				return Integer.parseInt( strValue.trim() );
			}
		}
		catch( Exception e )
		{
			logger.error( "config.properties\u914d\u7f6e\u6587\u4ef6\u4e2d" + key + "\u7684\u503c\uff1a" + strValue + "\u5e76\u975e\u5408\u6cd5\u7684\u6574\u578b\u503c\u3002" );
		}
		return nDefaultValue;
	}

	/**
	 * 返回参数key的长整型值，如果没有，使用参数中的lDefaultValue
	 * @param key
	 * @param lDefaultValue
	 * @return long 返回值
	 */
	public static long get( String key, long lDefaultValue )
	{
		// Same parsing rules as the int overload, using Long.parseLong.
		String strValue = get( key, null );
		try
		{
			if( strValue != null && strValue.length() > 0 )
			{
				return Long.parseLong( strValue.trim() );
			}
		}
		catch( Exception e )
		{
			logger.error( "config.properties\u914d\u7f6e\u6587\u4ef6\u4e2d" + key + "\u7684\u503c\uff1a" + strValue + "\u5e76\u975e\u5408\u6cd5\u7684\u957f\u6574\u578b\u503c\u3002" );
		}
		return lDefaultValue;
	}


	/**
	 * 返回参数key的布尔值，如果没有或不合法，使用参数中的bDefaultValue
	 * @param key
	 * @param bDefaultValue
	 * @return boolean
	 */
	public static boolean get( String key, boolean bDefaultValue )
	{
		// The default is turned into "true" or "false" so that a missing key parses back to it.
		// Matching ignores case and surrounding spaces: " TRUE " and "1" give true, "0" and
		// "false" give false, and anything else, such as "yes", is logged and the default is
		// returned.
		String strValue = get( key, String.valueOf( String.valueOf( bDefaultValue ) ) ).trim().toLowerCase();
		if( "1".equals( strValue ) || "true".equals( strValue ) )
			return true;
		else if( "0".equals( strValue ) || "false".equals( strValue ) )
			return false;
		else if( strValue != null && strValue.length() > 0 )
			logger.error( "config.properties\u914d\u7f6e\u6587\u4ef6\u4e2d" + key + "\u7684\u503c\uff1a" + strValue + "\u5e76\u975e\u5408\u6cd5\u7684\u5e03\u5c14\u578b\u503c\u3002" );
		return bDefaultValue;
	}

        /**
         * 获取目录字符串参数信息，目录不存在时自动创建
         * @param strConfigName
         * @return
         */
        public static String getPath( String strConfigName )
    	{
    		// get already returns "" for a missing key, so such a key is logged as unconfigured
    		// and "" is returned.
    		String strFile = get( strConfigName );
    		if( strFile == null || strFile.length() == 0 )
    		{
    			logger.error( "\u672a\u914d\u7f6e\u53c2\u6570" + strConfigName );
    			if( strFile == null )
    				return "";
    		}
    		else
    		{
    			// The result always ends with the platform separator, e.g. "/data/upload" becomes
    			// "/data/upload/" where the separator is '/'. The directory is created when it is
    			// absent.
    			if( strFile.charAt( strFile.length() - 1 ) != java.io.File.separatorChar )
    				strFile += java.io.File.separatorChar;
    			java.io.File objFile = new java.io.File( strFile );
    			if( !objFile.exists() )
    				objFile.mkdirs();
    		}
    		return strFile;
    	}

	/**
	 * 返回指定参数名的参数数组
	 * @param prefix key的前缀
	 * @return String[] 参数名数组
	 */
	public static String[] getKey( String prefix )
	{
		// Unlike get, this never triggers a lazy load: before any configuration is loaded it logs
		// an error and returns null.
		if( g_configuration != null )
			return g_configuration.getPropertyName( prefix );
		logger.error( "\u6838\u5fc3\u5e73\u53f0\u672a\u5b8c\u6210\u521d\u59cb\u5316\uff0c\u8bf7\u68c0\u67e5web.xml\u662f\u5426\u6b63\u5e38\u3002" );
		return null;
	}

	/**
	 * 设置属性字符串值
	 * @param strKey
	 * @param strValue
	 */
	public static void set( String strKey, String strValue )
	{
		// Ignored until a configuration is loaded. The value is stored after Util.toUnicode and
		// stays in memory until saveConfiguration writes it out.
		if( g_configuration != null )
			g_configuration.setProperty( strKey, com.lornelor.util.Util.toUnicode( strValue ) );
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		try
		{
			// With a path argument, loads that file through Platform and uses a logConfig.xml
			// beside it when one exists. The remaining arguments are then shown or changed as key
			// and value pairs before saving.
			if( args.length >= 1 )
			{
				// 使用第一个参数作为配置文件
				java.io.File objFile = new java.io.File( args[0] );
				if( objFile.exists() )
				{
					java.io.File objConfFile = new java.io.File( objFile.getParent() + java.io.File.separatorChar + "logConfig.xml" );
					Platform.setConfigFile( args[0] );
					if( objConfFile.exists() )
					{
						System.out.println( "\u52a0\u8f7d\u65e5\u5fd7\u914d\u7f6e\u6587\u4ef6\uff1a" + objConfFile.getAbsolutePath() );
						Platform.setLogConfigFile( objConfFile.getAbsolutePath() );
					}
					else
						Platform.setLogConfigFile( "logConfig.xml" );
					Platform.load( true );
					System.out.println( Configuration.get( "system.app.name" ) );
					// A pair is consumed only when its key already has a non-empty value;
					// otherwise n advances by one and the next argument is read as a key. Example:
					// "a.key new" sets a.key to new, and "a.key ''" just prints its value.
					for( int n = 1; n < args.length; n ++ )
					{
						if ( args.length > n + 1 )
						{
							String strValue = Configuration.get( args[n], null );
							if( strValue != null && strValue.length() > 0 )
							{
								if( args[n + 1].length() > 0 )
								{
									System.out.println( args[n] + "\u7684\u503c\u7531:"+ strValue + " \u6539\u4e3a:"+ args[n + 1] );
									set( args[n], args[n + 1] );
								}
								else
									System.out.println( args[n] + "\u7684\u503c\u4e3a:"+ strValue );
								n ++ ;
							}
						}
					}
					System.out.println( "\r\n\r\n\u4fdd\u5b58\uff1a" + args[0] );
					saveConfiguration();
					System.exit( 0 );
				}
				else
				{
					System.out.println( "\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a" + objFile.getAbsolutePath() );
					System.exit( 1 );
				}
			}
			else
			{
				// Without arguments, config.properties must exist in the working directory. It is
				// loaded, a few sample keys are printed, and the configuration is saved back.
				java.io.File objFile = new java.io.File( CONFIGURATION_FILE );
				if( !objFile.exists() )
				{
					System.out.println( "\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a" + CONFIGURATION_FILE );
					System.exit( 1 );
				}
			}
			Platform.setConfigFile( CONFIGURATION_FILE );
			Platform.setLogConfigFile( "logConfig.xml" );
			Platform.load();
			// 测试读取配置文件
			System.out.println( Configuration.get( "dbuser", "dbuser" ) );
			System.out.println( Configuration.get( "dbuser" ) );
			System.out.println( get( "system.app.name" ) );
			Configuration.saveConfiguration();
		}
		catch( Exception e )
		{
			logger.error( "\u5f02\u5e38!", e );
			e.printStackTrace();
		}
		// The exit status is 0 here even when an exception was logged above.
		System.exit(0);
	}

	public static String[] keys()
	{
		// When nothing is loaded, a platform load is attempted. If that completes without filling
		// the configuration, an empty one is installed so the array comes back empty; an
		// FWException is only logged.
		if( g_configuration == null )
		{
			try {
				Platform.load();
				if (g_configuration == null) {
                    g_configuration = new ConfProperties();
                }
			}
			catch( FWException e )
			{
		        logger.error( "\u57fa\u7840\u5e73\u53f0\u521d\u59cb\u5316\u5f02\u5e38\uff1a{}", e.getMessage() );
			}
		}
		return g_configuration.keySet().toArray(new String[0]);
	}

}
