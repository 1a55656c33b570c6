/*
 * Tracks each live HTTP session in a Set stored under the servlet-context attribute "_sessions",
 * and cleans up the login a session carried when it ends. On destruction it reads the SessionUser
 * under "SuccessfullyAuthenticatedUser". If that user's SID was used within the login's default
 * timeout, the session is only dropped from the set and the login is kept. Otherwise the SID may
 * be logged out and the user is removed from AuthenticatedUsers.
 */
package com.lornelor.appframework.listener;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.authentication.AuthenticatedUsers;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听Session 对象销毁时清除绑定的用户对象等
 */
public class SessionListener implements HttpSessionListener {
    private static final Logger logger = LoggerFactory.getLogger(SessionListener.class.getName());
    /**
     * Context attribute key under which the shared session set is kept.
     */
    public static final String ALL_SESSION_VAR_NAME = "_sessions";

    public void sessionCreated(HttpSessionEvent hse) {
        HttpSession session = hse.getSession();
        ServletContext sc = session.getServletContext();
        Set sessions = (Set) sc.getAttribute(ALL_SESSION_VAR_NAME);

        // The set is created on the first session and reused afterwards.
        if (sessions == null) {
            sessions = new HashSet();
            sc.setAttribute(ALL_SESSION_VAR_NAME, sessions);
        }

        sessions.add(session);
    }

    public void sessionDestroyed(HttpSessionEvent hse) {
        HttpSession session = hse.getSession();
        Set sessions = (Set) session.getServletContext().getAttribute(ALL_SESSION_VAR_NAME);

        
        SessionUser user = (SessionUser) session.getAttribute(
                "SuccessfullyAuthenticatedUser");
        
        if (user != null) {
        	// false skips login validation, so the stored SID comes back even if it is no longer
        	// valid.
        	String sid = user.getUserSessionId(false);
        	if (sid != null) {
        		Login login = null;
        		String providerName = ParentAction.getProviderName();
        		login = ModelFactory.getLogin(providerName,ModelFactory.getUserMgr(providerName));
        		// Last action time of this SID, looked up through a Login built from the same
        		// provider name.
        		long actionTime = login.getActionTime(sid);
        		
        		//访问时间大于默认等待时间表示用户正在访问WEB服务
        		if(actionTime > (System.currentTimeMillis() - login.getDefaultTimeOut())){
        			logger.info(user.getUserName() + "(" + user.getLoginName() + " ID:"
        	                + user.getUserID() + ")Session销毁时发现" + (System.currentTimeMillis() - actionTime) + "毫秒前进行过操作，SID：" + sid + " event:" + hse + " Source:" + hse.getSource());
        			
        			// This path returns early, so the AuthenticatedUsers entry stays and the
        			// removal at the end never runs; the set removal is done here instead.
        			if ((sessions != null) && !sessions.remove(session)) {
        		        logger.error("Session销毁时发现Session不在列表中。event:" + hse + " Session:" + session);
                	}
        			return;
        		} else if(Configuration.get("system.logout.with.other.server",true)) {
        			if (login.logout(sid)) {
        				logger.info(user.getUserName() + "(" + user.getLoginName() + " ID:"
        		                + user.getUserID() + ")Session销毁，自动退出：" + sid + "请确认b2c_config.xml中的singleSignOn.defaultTimeout设置:" + login.getDefaultTimeOut() + "毫秒是否大于等于应用服务器(weblogic.xml)和web.xml中的Session超时设置");
        			}
        		}
        	}
    		
            // Runs for every user found, including those with a null SID or stale activity.
            AuthenticatedUsers.remove(user.getLoginName());
            logger.info(user.getUserName() + "(" + user.getLoginName() + " ID:"
                    + user.getUserID() + ")Session销毁" + " event:" + hse +
                " Source:" + hse.getSource());
        } else {
            logger.info("Session销毁没有取到用户对象！" + " event:" + hse + " Source:" +
                hse.getSource());
        }

       
        // false from remove means the session was never recorded or was already removed.
        if ((sessions != null) && !sessions.remove(session)) {
            logger.info("Session销毁时发现Session不在列表中。event:" + hse + " Session:" +
                session);
        }
    }
}
