/*
 * User object kept in the HTTP session for one login. From a login SID, or from a login name, it
 * builds the LoginInfo, the User, a random certify key, and either root status or a
 * PermissionSession, then answers permission checks. As an HttpSessionBindingListener, binding
 * registers it in AuthenticatedUsers and writes a logon audit record. Unbinding, unless the SID
 * shows recent activity, removes that registration, may log out the SID and writes a logout audit
 * record. Login and UserMgr are static, resolved once from ParentAction's provider name when the
 * class loads.
 */
package com.lornelor.appframework.listener;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.authentication.AuthenticatedUsers;
import com.lornelor.appframework.log.AuditLogResourceManager;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.AuditLog;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.rbac.Operation;
import com.lornelor.model.rbac.PermissionMgr;
import com.lornelor.model.rbac.PermissionSession;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.IPLocalizer;

import java.security.SecureRandom;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionUser implements HttpSessionBindingListener {
	public static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SessionUser.class);
    private String defaultLanguage = "zh"; //默认语言
    private String defaultLocale = "CN"; //默认区域
    private User currentUser = null;
    /**
     * Stays "" when construction finds no valid login, because generateCertifyKey is then never
     * called.
     */
    private String certifyKey = "";
    private String logoutUrl = null;
    private String homeUrl = null;
    private LoginInfo loginInfo;
    /**
     * Left null for the root user, whose checks return true before reaching it.
     */
    private PermissionSession permissionSession;
    /**
     * 默认：false
     * 超级用户权限，true表示可操作所有资源，否则按权限会话判断。
     */
    private boolean rootUser = false;
    
    /**
     * Shared by all instances; set only in the static initializer below.
     */
    private static Login login;
    private static UserMgr userMgr;
    
    static {
    	String providerName = ParentAction.getProviderName();
    	userMgr = ModelFactory.getUserMgr(providerName);
    	login = ModelFactory.getLogin(providerName, userMgr);
    	// A missing manager is only logged; the class still loads.
    	if(login != null && userMgr != null) logger.debug("用户登录到：{} 用户管理为：{} 登录管理为：{}",providerName,userMgr,login);
    	else logger.error("无法获取“{}”的管理对象！",providerName);
    }
    
    /**
     * 根据登录SID建立用户对象
     * @param sid
     */
    public SessionUser(String sid){
    	// An invalid SID leaves the object with no user, an empty certify key, no root status and
    	// no permission session.
    	loginInfo = login.getLoginInfo(sid);
    	if(loginInfo != null && loginInfo.getUserId() != null){
	    	currentUser = userMgr.get(loginInfo.getUserId());
		    generateCertifyKey();
		    //rootID
		    String rootID = Configuration.get("rootID", "0");
		    if (rootID.equals(String.valueOf(loginInfo.getUserId()))) {
		    	rootUser = true;
		    	logger.info("超级用户登录：" + loginInfo.getUserId());
		    } else {
		    	// Non-root users get a permission session that hasPermission consults.
		    	permissionSession = PermissionMgr.getInstance(login.getProviderName()).getPermissionSession(loginInfo.getUserId());
		    }
    	} else {
    		logger.info("指定的SID：{} 无效！",sid);
    	}
    }
    
    /**
     * 建立用户对象，SID为空时按登录名建立
     * @param sid
     * @param loginName
     */
    public SessionUser(String sid, String loginName){
    	// A null or empty SID means a LoginInfo is built from the server identity and loginName,
    	// with the other fields blank.
    	if(sid != null && sid.length()>0) {
    		loginInfo = login.getLoginInfo(sid);
    		if(loginInfo == null) {
    			logger.info("指定的SID：{} 无效！",sid);
    			// loginInfo is left null here, so the getters that dereference it must not be used
    			// on this object.
    			return;
    		}
    	} else {
    		loginInfo = new LoginInfo(login.getServerIdentify(), null, loginName, null, userMgr, null, 0L, 0L, 0L, -1);
    	}
    	currentUser = userMgr.get(loginInfo.getUserId());
	    generateCertifyKey();
	    //rootID
	    String rootID = Configuration.get("rootID", "0");
	    if (rootID.equals(String.valueOf(loginInfo.getUserId()))) {
	    	rootUser = true;
	    	logger.info("超级用户登录：" + loginInfo.getUserId());
	    } else {
	    	permissionSession = PermissionMgr.getInstance(login.getProviderName()).getPermissionSession(loginInfo.getUserId());
	    }
    }


    public void setDefaultLanguage(String language) {
        this.defaultLanguage = language;
    }

    public String getDefaultLanguage() {
        return this.defaultLanguage;
    }

    public void setDefaultLocale(String locale) {
        this.defaultLocale = locale;
    }

    public String getDefaultLocale() {
        return this.defaultLocale;
    }

    public String getCertifyKey() {
        return certifyKey;
    }

    private void generateCertifyKey() {
    	// A random long plus the current time in milliseconds, as a decimal string; a new key is
    	// made for each object.
    	certifyKey = ""+(new SecureRandom().nextLong() + System.currentTimeMillis());
    }

    public boolean hasPermission(TableEntry.ResourcePermission value) {
    	// Root users bypass the permission session entirely.
    	if(rootUser) return true;
        return permissionSession.hasPermission(value.getKey(),value.getOperation());
    }
    
	/**
	 * 判断是否具有相应的权限
	 * @param resource 资源标识
	 * @param operation 操作
	 */
    public boolean hasPermission(String resource,Operation operation){
    	if(rootUser) return true;
    	return permissionSession.hasPermission(resource,operation);
    }

    public void setLogoutUrl(String value) {
        this.logoutUrl = value;
    }

    public void setHomeUrl(String value) {
        this.homeUrl = value;
    }

    public String getLogonDate() {
    	// 12-hour hours with an AM/PM marker.
    	return loginInfo.getLoginTimeStr("yyyy-MM-dd hh:mm:ss a");
    }

    public String getLogoutUrl() {
        return this.logoutUrl;
    }

    public String getHomeUrl() {
        return this.homeUrl;
    }
    
    public final String getIpAddress() {
    	return loginInfo.getLoginIp();
    }
    
    public void setIpAddress(String address) {
    	loginInfo.setLoginIp(address);
    }
    
    
    public String getIpLocation(){
    	String[] serch = IPLocalizer.search(loginInfo.getLoginIp());
		// Joins the first two entries of the lookup result.
		return serch[0]+serch[1];
    }
    
    public void valueBound(HttpSessionBindingEvent e) {
    	// A null login name is registered under "", the same key valueUnbound removes.
    	AuthenticatedUsers.put(loginInfo.getLoginName()!=null?loginInfo.getLoginName():"" , this);
    	try {
    		AuditLog log = new AuditLog();
    		log.setUserId(String.valueOf(loginInfo.getUserId()));
    		log.setIpAddress(loginInfo.getLoginIp());
    		log.setPageVisited("/ecAdminAuthenticate");
    		log.setLogForLogonAndLogout(true);
    		// The audit logger class comes from system.audit.log.classname, defaulting to
    		// AuditLogManager; only FWException is caught.
    		AuditLogResourceManager.getAuditLogClass(Configuration.get("system.audit.log.classname", "com.lornelor.appframework.log.AuditLogManager")).log(log);
		} catch (FWException e1) {
			logger.error("用户登录绑定处理异常",e1);
		}
	}

    public void valueUnbound(HttpSessionBindingEvent e) {
    	// false returns the stored SID without validating it again.
    	String sid = getUserSessionId(false);
        if(sid != null && sid.length() > 0) {
	    	long actionTime = login.getActionTime(sid);
    		//访问时间大于默认等待时间表示用户正在访问WEB服务
    		if(actionTime > (System.currentTimeMillis() - login.getDefaultTimeOut())){
    			HttpSession session = e.getSession();
    			SessionUser user = null;
    			try{
    				// getAttribute throws IllegalStateException once the session is invalidated;
    				// then nothing more is done.
    				user = (SessionUser) session.getAttribute("SuccessfullyAuthenticatedUser");
    			} catch (IllegalStateException e0){
    				return;
    			}
				if(logger.isInfoEnabled()){
					if(user != null){
						logger.info("(登录名：" + loginInfo.getLoginName() +
			            " ID:" + loginInfo.getUserId() + " IP:"+loginInfo.getLoginIp()+")解除登录时发现" + (System.currentTimeMillis() - actionTime) + "毫秒前进行过操作。");
					} else {
						logger.info("(登录名：" + loginInfo.getLoginName() +
			            " ID:" + loginInfo.getUserId() + " IP:"+loginInfo.getLoginIp()+")解除登录时发现" + (System.currentTimeMillis() - actionTime) + "毫秒前进行过操作。");
					}
				}
    			return;
    		}
        }

        if(logger.isInfoEnabled()) logger.info("(登录名：" + loginInfo.getLoginName() +
            " ID:" + loginInfo.getUserId() + " IP:"+loginInfo.getLoginIp()+")解除登录" +
            " event:" + e);
        
        AuthenticatedUsers.remove(loginInfo.getLoginName()!=null?loginInfo.getLoginName():"");
        
		//如果sessionID不为空，则登出
        if(Configuration.get("system.logout.with.other.server",true)){
        	if(sid != null && sid.length() > 0) {
				if (login.logout(sid)) {
					if(logger.isInfoEnabled()) logger.info("(" + loginInfo.getLoginName() + " ID:"
		            + loginInfo.getUserId() + ")解除登录，自动退出：" + sid + "请确认b2c_config.xml中的singleSignOn.defaultTimeout设置:" + login.getDefaultTimeOut() + "毫秒是否大于等于应用服务器(weblogic.xml)和web.xml中的Session超时设置");
				}
        	}
        }
        try {
    		AuditLog log = new AuditLog();
    		log.setUserId(String.valueOf(loginInfo.getUserId()));
    		log.setIpAddress(loginInfo.getLoginIp());
    		// Marks the logout record, as against "/ecAdminAuthenticate" on bind.
    		log.setPageVisited("/ecAdminLogout");
    		log.setLogForLogonAndLogout(true);
    		AuditLogResourceManager.getAuditLogClass(Configuration.get("system.audit.log.classname", "com.lornelor.appframework.log.AuditLogManager")).log(log);
		} catch (FWException e1) {
			logger.error("用户注销处理异常",e1);
		}
    }

    public String getLoginName() {
        return loginInfo.getLoginName()!=null?loginInfo.getLoginName():"";
    }
    
    public User getUser(){
    	// Looked up on each call rather than taken from currentUser.
    	return userMgr.get(loginInfo.getUserId());
    }

    public final Object getUserID() {
        // Unlike the other getters, this returns null when loginInfo is null.
        return loginInfo!=null?loginInfo.getUserId():null;
    }

    public String getUserName() {
        User user = getUser();
        return user != null ? user.getName() : "";
    }

    public String getUserSessionId() {
        // Defaults to the validated form.
        return getUserSessionId(true);
    }
    
    /**
     * 取登录SID
     * @param check 是否校验登录状态，校验失败返回null
     */
    public String getUserSessionId(boolean check) {
    	// Validates only when check is true, a Login exists and the SID is non-null. A failed
    	// check logs the login error and returns null; otherwise the stored SID, possibly null, is
    	// returned.
    	if(check && login != null && loginInfo.getSid() != null) {
			if(!login.isLogin(loginInfo.getSid(), loginInfo.getLoginIp())) {
    			logger.error("登录信息无效。" + loginInfo.getSid() + login.getErrorMessage() + " IP:"+loginInfo.getLoginIp());
    			return null;
    		}
    	}
        return loginInfo.getSid();
    }
}
