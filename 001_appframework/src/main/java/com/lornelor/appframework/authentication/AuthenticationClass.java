/*
 * Authenticates a login name and password against the user model of the provider named by
 * ParentAction. Blocked-IP, missing-user, rejected-login and model failures become
 * AuthenticationException, some with a type code. A successful login builds login info from the
 * request and returns a SessionUser for its session id. When the account has other active logins,
 * it also stores a warning listing their IPs, locations and times for getMessage. Forced logout
 * ends a login session through the model, then finds the matching HTTP session in the
 * application's _sessions set and drops its authenticated user.
 */
package com.lornelor.appframework.authentication;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.IPLocalizer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该验证类。
 */
public class AuthenticationClass implements AuthenticationInterface  {
	private static final Logger logger = LoggerFactory.getLogger(AuthenticationClass.class);
	
  private String message;

  public AuthenticationClass() {
  }

  public SessionUser authenticate(String loginName, String password) throws AuthenticationException {
    return authenticate(loginName, password, null);
  }

  public SessionUser authenticate(String loginName, String password, HttpServletRequest request) throws AuthenticationException {
	String providerName = ParentAction.getProviderName();
    UserMgr ums = ModelFactory.getUserMgr(providerName);
    User user = ums.getUser(loginName);
    String ip=null;
    // The IP is checked before the user is validated, so a blocked address is rejected with type 4
    // whether or not the login name exists; the failure is still reported to the login model when
    // one is available.
    if(request != null && Login.isBlockIP(ip=request.getRemoteAddr())) {
      Login login=ModelFactory.getLogin(providerName, ums);
      if(login!=null){
        login.reportLoginFail(user, ip);	// 记录登录失败
      }
      throw new AuthenticationException("从已被屏蔽的IP:" + request.getRemoteAddr() + "试图登录：" + loginName, 4);
    }
    try {
      List infos = new ArrayList();
      int onlyone = 0;
      // With the single-login setting on, onlyone is 1 instead of 0 when passed to user.login.
      if(Configuration.get("system.login.once.with.same.login.name", false)){
        onlyone = 1;
      }
      if(user == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("无法获取用户，登录名：{} 错误：{}", loginName, ums.getErrorMessage());
				}
        throw new AuthenticationException(ums.getErrorMessage());
      }
      LoginInfo lginfo = ModelFactory.getLogin(user.getProviderName(), (UserMgr)user.getObjectMgr()).getLoginInfo(request, null, false);
      if(!user.login(null, loginName, password, lginfo, onlyone, infos)) {
        String errmsg=user.getErrorMessage();
        logger.info(errmsg);
        throw new AuthenticationException(errmsg);
      }
      // A non-empty infos list does not fail the login; it only sets the warning, e.g. two entries
      // give two ip(location)time items joined by a comma.
      if(infos.size() > 0) {
        StringBuffer xxx = new StringBuffer();
        xxx.append("该帐号已经被人从");
        for(int i=0; i < infos.size(); i ++) {
          LoginInfo info = (LoginInfo)infos.get(i);
          if(i > 0)  xxx.append(',');
          xxx.append(info.getLoginIp()).append('(').append(IPLocalizer.search(info.getLoginIp())[0]).append(')').append(info.getLoginTimeStr());
        }
        xxx.append("使用登入系统，如果帐户被盗，请通知系统管理员！");
        message = xxx.toString();
      }
      return new SessionUser(lginfo.getSid());
    }
    catch(ModelException e) {
      // Model errors are logged at info level and rethrown wrapped with type 2.
      logger.info("{}{} 登录异常：{}", loginName, (request != null ? " IP:" + request.getRemoteAddr() : ""), e.getMessage());
      throw new AuthenticationException(e, 2);
    }
    catch(AuthenticationException e) {
      logger.error("登录异常：{}(错误码：){}", e.getMessage(), e.getType(), (request != null ? " IP:" + request.getRemoteAddr() : ""));
      throw e;
    }
    catch(Exception e) {
      // Any other failure is wrapped with its message, so callers only ever see
      // AuthenticationException.
      logger.error("登录异常。", e);
      throw new AuthenticationException("登录失败：" + e.getMessage());
    }
  }

  /*
  强制注销指定连接，并清除对应Session中的登录用户
   */
  public boolean logoutSession(javax.servlet.ServletContext application0, String SESSIONID, String ip){
	String providerName = ParentAction.getProviderName();
	UserMgr ums = ModelFactory.getUserMgr(providerName);
    Login login = ModelFactory.getLogin(providerName, ums);
    Object uid=login.getUserID(SESSIONID);
    // The HTTP session is only touched when the model reports that the logout succeeded.
    boolean logoutOk=login.logout(SESSIONID);
    if(logoutOk){
      logger.info("用户ID："+uid+"登录号："+SESSIONID+"的连接已被用户从"+ip+"强制踢出");
      disconnectSession(application0, SESSIONID, ip);
    }
    return logoutOk;
  }

  /*
  注销登录用户Session中登录用户信息
   */
  public boolean logout(HttpSession session) {
    if (session != null) {
      Enumeration items = session.getAttributeNames();
      // Every attribute is removed, not just the user, leaving the session empty but not
      // invalidated; the result is false only for a null session.
      while (items.hasMoreElements())
        session.removeAttribute( (String) items.nextElement());
      return true;
    }
    return false;
  }

  public String getMessage() {
    return message != null ? message : "";
  }

  private void disconnectSession(ServletContext application0, String loginName, String source){
    Set sessions = (Set)application0.getAttribute("_sessions");
    if(sessions==null) return;
    // The set is copied to an array first, so the loop never iterates the live set.
    Object it0[] = sessions.toArray();
    HttpSession session0=null;
    for (Object anIt0 : it0) {
      session0 = (HttpSession) anIt0;
      SessionUser user = (SessionUser) session0.getAttribute("SuccessfullyAuthenticatedUser");
      // Only the first session whose user's session id equals the given value is cleared; _foIP
      // and _foTIME record where and when it was forced out.
      if (user != null && Objects.equals(user.getUserSessionId(false), loginName)) {
        AuthenticatedUsers.remove(user.getLoginName());
        session0.removeAttribute("SuccessfullyAuthenticatedUser");
        session0.setAttribute("_foIP", source);
        session0.setAttribute("_foTIME", new Long(System.currentTimeMillis()));
        break;
      }
    }
  }

}
