/*
 * Holds one visitor's login state. An instance starts unregistered, with status -1, from
 * Login.getLoginInfo, and becomes a login when User.login calls setUser and Login registers it.
 * The user ID and the user are resolved lazily through the UserMgr, starting from the login name
 * when only that is known. The permission session is built on the first hasPermission call and
 * discarded by setUser. Login moves the action time through the package-private setter, and
 * attributes are a concurrent per-login store.
 */
package com.lornelor.model.login;

import com.lornelor.model.rbac.Operation;
import com.lornelor.model.rbac.PermissionMgr;
import com.lornelor.model.rbac.PermissionSession;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次登录（或未登录访问）的信息：SID、登录名、用户、IP、登录和最近操作时间，及附带的属性
 */
public class LoginInfo {
    private final Object serverIdentify;
    private final String sid;
    private String loginName;
    private Object userId;
    private final UserMgr userMgr;
    private String loginIp;
    private long loginTime;
    private long actionTime;
    private long timeOut;
    private int status;
    private String realm;
    /**
     * A cache filled by getUserId, getUser or setUser.
     */
    private transient User user;
    /**
     * Built on demand and reset to null when a user is set, so permissions always belong to the
     * current user.
     */
    private transient PermissionSession permissionSession;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /**
     * @param serverIdentify 登录所在的服务器
     * @param sid 登录SID
     * @param loginName 登录名
     * @param userId 用户ID，为null且有登录名时按登录名查找
     * @param userMgr 用户管理器
     * @param loginIp 登录IP
     * @param loginTime 登录时间
     * @param actionTime 最近操作时间
     * @param timeOut 超时毫秒数
     * @param status 状态，-1表示未登记
     */
    public LoginInfo(Object serverIdentify, String sid, String loginName, Object userId, UserMgr userMgr, String loginIp,
                     long loginTime, long actionTime, long timeOut, int status) {
        this.serverIdentify = serverIdentify;
        this.sid = sid;
        this.loginName = loginName;
        this.userId = userId;
        this.userMgr = userMgr;
        this.loginIp = loginIp;
        this.loginTime = loginTime;
        this.actionTime = actionTime;
        this.timeOut = timeOut;
        this.status = status;
    }

    public Object getServerIdentify() {
        return serverIdentify;
    }

    public String getSid() {
        return sid;
    }

    public String getLoginName() {
        return loginName;
    }

    /**
     * 用户ID，未登录时为null
     */
    public Object getUserId() {
        // Resolving by login name also caches the user that was found, which saves a second lookup
        // in getUser. If no user has that name, the ID stays null and the lookup repeats on the
        // next call.
        if (userId == null && loginName != null && userMgr != null) {
            User u = userMgr.getUser(loginName);
            if (u != null) {
                user = u;
                userId = u.getObjectId();
            }
        }
        return userId;
    }

    /**
     * 登录的用户，未登录时为null
     */
    public User getUser() {
        // Calling getUserId first lets an info that only has a login name find its user; otherwise
        // the user is loaded by ID.
        if (user == null && getUserId() != null && userMgr != null) {
            user = userMgr.get(userId);
        }
        return user;
    }

    /**
     * 登录成功时设置用户
     */
    public void setUser(User user) {
        this.user = user;
        this.userId = user.getObjectId();
        this.loginName = user.getLoginName();
        this.realm = user.getRealm();
        // Login time and action time are set to the same instant, and status 1 marks a real login.
        this.loginTime = System.currentTimeMillis();
        this.actionTime = loginTime;
        this.status = 1;
        this.permissionSession = null;
    }

    public String getRealm() {
        return realm;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public String getLoginTimeStr() {
        return getLoginTimeStr("yyyy-MM-dd HH:mm:ss");
    }

    public String getLoginTimeStr(String pattern) {
        // An unregistered info has login time 0 and yields an empty string. A new formatter is
        // made on each call because SimpleDateFormat is not thread-safe.
        return loginTime > 0 ? new SimpleDateFormat(pattern).format(new Date(loginTime)) : "";
    }

    public long getActionTime() {
        return actionTime;
    }

    /**
     * Package-private, so only Login, in the same package, moves the action time.
     */
    void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public int getStatus() {
        return status;
    }

    public void setAttribute(String name, Object value) {
        // The concurrent map cannot hold null values, so passing null removes the attribute.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * 登录的用户是否有资源的操作权限（按其角色所含的权限）；未登录时没有
     */
    public boolean hasPermission(String resourceKey, Operation operation) {
        // getUserId is called for its lazy lookup, so userId can be read directly below.
        if (getUserId() == null || userMgr == null) {
            return false;
        }
        if (permissionSession == null) {
            // Built from the user's roles at this moment and kept, so later role changes are not
            // seen until setUser clears it.
            permissionSession = PermissionMgr.getInstance(userMgr.getProviderName()).getPermissionSession(userId);
        }
        return permissionSession.hasPermission(resourceKey, operation);
    }

    @Override
    public String toString() {
        return "LoginInfo[" + sid + ',' + loginName + '(' + userId + ")," + loginIp + ']';
    }
}
