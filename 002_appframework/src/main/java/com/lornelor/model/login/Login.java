/*
 * Tracks logins in memory in a concurrent map keyed by SID and shared by all threads of one
 * provider. getLoginInfo(request, ...) returns either a registered, unexpired login for the
 * session's authenticated user or a fresh unregistered LoginInfo, which User.login then fills and
 * passes to register. Expiry is lazy: getLoginInfo(sid) and isLogin drop a login whose last action
 * is older than the default timeout, and update refreshes that time. isLogin leaves its reason in
 * a per-thread message that getErrorMessage reads.
 */
package com.lornelor.model.login;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录管理：按SID（Web访问时新登录的SID即HTTP会话ID）保存已登录的LoginInfo及其最近操作时间。
 * 最近操作早于默认超时（singleSignOn.defaultTimeout，毫秒，默认30分钟）的登录视为已超时。
 */
public class Login {
    private static final Logger logger = LoggerFactory.getLogger(Login.class);
    /**
     * The runtime MXBean name, given to each new LoginInfo as its server.
     */
    private static final String SERVER_IDENTIFY = ManagementFactory.getRuntimeMXBean().getName();

    private final String providerName;
    private final UserMgr userMgr;
    private final Map<String, LoginInfo> logins = new ConcurrentHashMap<String, LoginInfo>();
    /**
     * Kept per thread so that concurrent isLogin calls do not overwrite each other's reason.
     */
    private final ThreadLocal<String> threadErrorMessage = new ThreadLocal<String>();

    public Login(String providerName, UserMgr userMgr) {
        this.providerName = providerName;
        this.userMgr = userMgr;
    }

    /**
     * 是否被屏蔽的IP（system.login.block.ip，以逗号分隔，以*结尾的为前缀）
     */
    public static boolean isBlockIP(String ip) {
        if (ip == null) {
            return false;
        }
        for (String blocked : Configuration.get("system.login.block.ip", "").split("[,;\\s]+")) {
            if (blocked.length() > 0 && (blocked.endsWith("*") ? ip.startsWith(blocked.substring(0, blocked.length() - 1)) : ip.equals(blocked))) {
                return true;
            }
        }
        return false;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getErrorMessage() {
        String message = threadErrorMessage.get();
        return message != null ? message : "";
    }

    public Object getServerIdentify() {
        return SERVER_IDENTIFY;
    }

    public long getDefaultTimeOut() {
        // The value is in milliseconds; 1800000 is 30 minutes.
        return Configuration.get("singleSignOn.defaultTimeout", 1800000L);
    }

    /**
     * 记录一次登录失败
     */
    public void reportLoginFail(User user, String ip) {
        logger.warn("登录失败：{} IP：{}", user != null ? user.getLoginName() + '(' + user.getObjectId() + ')' : "", ip);
    }

    private boolean isTimeOut(LoginInfo info) {
        // Uses the configured default, not a per-login value: with the default, an action at
        // 10:00:00 times out once the clock passes 10:30:00.
        return info.getActionTime() < System.currentTimeMillis() - getDefaultTimeOut();
    }

    /**
     * 请求的登录信息：其HTTP会话中的登录用户（SuccessfullyAuthenticatedUser）的SID已登录且未超时时返回所登记的，
     * 否则返回未登录的新信息（不为null）
     *
     * @param request 请求，为null时生成新的SID
     * @param response 响应，未使用
     * @param noUserRequest 请求是否无需用户；为真时不为此新建HTTP会话
     */
    public LoginInfo getLoginInfo(HttpServletRequest request, HttpServletResponse response, boolean noUserRequest) {
        String sid = null;
        String ip = null;
        if (request != null) {
            // With noUserRequest true, no session is created, so a visitor without one gets a null
            // SID.
            HttpSession session = request.getSession(!noUserRequest);
            SessionUser user = session != null ? (SessionUser) session.getAttribute("SuccessfullyAuthenticatedUser") : null;
            // Going through getLoginInfo(sid) means an expired login is logged out here and a new
            // info is returned instead.
            LoginInfo info = user != null ? getLoginInfo(user.getUserSessionId(false)) : null;
            if (info != null) {
                return info;
            }
            sid = session != null ? session.getId() : null;
            ip = request.getRemoteAddr();
        } else {
            // Without a request, a random UUID becomes the SID.
            sid = UUID.randomUUID().toString();
        }
        // The new info has no login name or user, login time 0, action time now and status -1, and
        // it is not registered.
        return new LoginInfo(SERVER_IDENTIFY, sid, null, null, userMgr, ip, 0L, System.currentTimeMillis(), getDefaultTimeOut(), -1);
    }

    /**
     * 已登录且未超时的登录信息，没有时返回null；超时的登录被注销
     */
    public LoginInfo getLoginInfo(String sid) {
        LoginInfo info = sid != null ? logins.get(sid) : null;
        // Timed-out logins are removed only on lookup; nothing else sweeps the map.
        if (info != null && isTimeOut(info)) {
            logger.info("登录超时：{}", info);
            logout(sid);
            return null;
        }
        return info;
    }

    /**
     * 登记一次成功的登录
     */
    public void register(LoginInfo info) {
        // A null SID is rejected because the concurrent map cannot take a null key.
        if (info.getSid() == null) {
            throw new IllegalArgumentException("登录信息没有SID");
        }
        // Registering counts as an action, and a second registration with the same SID replaces
        // the first.
        info.setActionTime(System.currentTimeMillis());
        logins.put(info.getSid(), info);
    }

    /**
     * 用户的全部登录
     */
    public List<LoginInfo> getLoginInfos(Object userId) {
        List<LoginInfo> l = new ArrayList<LoginInfo>();
        for (LoginInfo info : logins.values()) {
            // IDs are compared as strings, so Long 5 and "5" match, and a null userId returns an
            // empty list. Expired logins are included because this reads the map directly.
            if (userId != null && String.valueOf(userId).equals(String.valueOf(info.getUserId()))) {
                l.add(info);
            }
        }
        return l;
    }

    /**
     * 更新已登记登录的最近操作时间
     */
    public void update(LoginInfo info) {
        // Identity check: only the exact registered instance is refreshed, so a stale or
        // logged-out info changes nothing.
        if (info != null && info.getSid() != null && logins.get(info.getSid()) == info) {
            info.setActionTime(System.currentTimeMillis());
        }
    }

    public Object getUserID(String sid) {
        // Reads the map directly, without the timeout check that getLoginInfo(sid) makes.
        LoginInfo info = sid != null ? logins.get(sid) : null;
        return info != null ? info.getUserId() : null;
    }

    /**
     * 最近操作时间，未登录时为0
     */
    public long getActionTime(String sid) {
        LoginInfo info = sid != null ? logins.get(sid) : null;
        return info != null ? info.getActionTime() : 0L;
    }

    /**
     * SID是否已登录、未超时，且（给出IP时）来自登录的IP
     */
    public boolean isLogin(String sid, String ip) {
        // Cleared first so that a success leaves an empty reason, not the previous call's reason.
        threadErrorMessage.set("");
        LoginInfo info = getLoginInfo(sid);
        if (info == null) {
            threadErrorMessage.set("未登录或登录已超时。");
            return false;
        }
        // Skipped when either IP is unknown; only two known, differing addresses fail.
        if (ip != null && info.getLoginIp() != null && !ip.equals(info.getLoginIp())) {
            threadErrorMessage.set("登录IP不符：" + info.getLoginIp());
            return false;
        }
        return true;
    }

    /**
     * 注销，SID未登录时返回false
     */
    public boolean logout(String sid) {
        // Returns true only for the call that actually removed the entry, which User.login relies
        // on when it reports other logins.
        LoginInfo info = sid != null ? logins.remove(sid) : null;
        if (info != null) {
            logger.debug("注销：{}", info);
        }
        return info != null;
    }

    @Override
    public String toString() {
        return "Login[" + providerName + ',' + logins.size() + ']';
    }
}
