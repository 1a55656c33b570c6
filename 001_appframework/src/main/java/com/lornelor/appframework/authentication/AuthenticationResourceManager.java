/*
 * Creates authentication objects from a fully qualified class name. The loaded Class is cached in
 * a synchronized static map, so later calls for the same name skip Class.forName. Every call
 * returns a new instance.
 */
package com.lornelor.appframework.authentication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理验证类
 *
 */
public class AuthenticationResourceManager {
	  private static final Logger logger = LoggerFactory.getLogger(AuthenticationResourceManager.class);
	  private static Map classes = Collections.synchronizedMap(new HashMap());

	  /**
	   * 根据验证类全名获取验证类
	   * @param className 验证类全名
	   * @return 验证类对象
	   * @throws AuthenticationException 验证异常
	   */
	  public static com.lornelor.appframework.authentication.AuthenticationInterface getAuthenticationClass(String className) throws AuthenticationException {
	    Class cls = (Class)classes.get(className);
	    try{
	      if(cls == null){
	        cls = Class.forName(className);
	        classes.put(className, cls);
	      }
	      // A new instance is made on each call through the no-argument constructor; any loading,
	      // instantiation or cast failure is logged and wrapped in AuthenticationException.
	      return (com.lornelor.appframework.authentication.AuthenticationInterface)cls.newInstance();
	    }catch(Exception ex){
	      logger.error("获取验证类："+className+"失败："+ex.getMessage(), ex);
	      throw new com.lornelor.appframework.authentication.AuthenticationException(ex);
	    }
	  }
	}
