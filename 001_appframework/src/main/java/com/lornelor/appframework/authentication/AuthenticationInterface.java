/*
 * Contract for a pluggable login back end: both authenticate overloads return the logged-in
 * SessionUser or throw AuthenticationException, while logout ends a login through its HttpSession
 * and logoutSession ends one by session id across the application.
 */
package com.lornelor.appframework.authentication;

import com.lornelor.appframework.listener.SessionUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 验证类接口，实现类须有公共的无参数构造函数
 */
public interface AuthenticationInterface {

    /**
     * 以登录名和密码验证用户，成功返回登录后的用户
     */
    SessionUser authenticate(String loginName, String password) throws AuthenticationException;

    /**
     * 以登录名和密码验证来自请求的用户
     */
    SessionUser authenticate(String loginName, String password, HttpServletRequest request) throws AuthenticationException;

    /**
     * 强制注销指定SID的登录，并清除对应会话中的登录用户
     */
    boolean logoutSession(ServletContext application, String sessionId, String ip);

    /**
     * 注销会话中的登录用户
     */
    boolean logout(HttpSession session);

    String getMessage();
}
