/*
 * Hands out one manager per type and provider, caching them in a concurrent map, and keeps a stack
 * of transactions for each thread. genTran pushes a Tran that remembers the enclosing one. Inside
 * it, getTranDatabase opens one DatabaseManager per provider on first use, and
 * BaseObjectMgr.execute reuses that connection instead of opening its own. releaseTran closes
 * those connections and pops back to the enclosing Tran, so genTran and releaseTran must be paired
 * in strict nesting order on the same thread.
 */
package com.lornelor.model;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.catalog.CatalogMgr;
import com.lornelor.model.data.DataMgr;
import com.lornelor.model.log.LogMgr;
import com.lornelor.model.login.Login;
import com.lornelor.model.relation.RelationMgr;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按数据提供者名称取得各类管理器（每个名称一个实例），并管理线程上的事务：
 * genTran之后到releaseTran之前，本线程对同一数据提供者的操作共用一个数据库连接，
 * 新建对象的所有者为事务的用户。
 */
public class ModelFactory {
    private static final Logger logger = LoggerFactory.getLogger(ModelFactory.class);
    /**
     * The key is the type, a newline and the resolved provider name, so null and blank names share
     * the entry of the configured default provider.
     */
    private static final Map<String, Object> managers = new ConcurrentHashMap<String, Object>();
    private static final AtomicLong tranSeq = new AtomicLong();
    private static final ThreadLocal<Tran> currentTran = new ThreadLocal<Tran>();

    private static class Tran {
        final long id;
        final Object userId;
        /**
         * This is the enclosing transaction, restored when this one is released; each nested Tran
         * opens its own connections rather than using the outer one's.
         */
        final Tran outer;
        /**
         * A plain HashMap is enough because a Tran is only reached through its own thread's
         * ThreadLocal.
         */
        final Map<String, DatabaseManager> databases = new HashMap<String, DatabaseManager>();

        Tran(long id, Object userId, Tran outer) {
            this.id = id;
            this.userId = userId;
            this.outer = outer;
        }
    }

    /**
     * 数据提供者名称，null或空时为base.db.providername（默认coreProvider）
     */
    public static String getProviderName(String providerName) {
        // Example: " p1 " gives "p1", while null or "  " gives the configured
        // base.db.providername, or coreProvider if that is not set.
        return providerName != null && providerName.trim().length() > 0 ? providerName.trim()
            : Configuration.get("base.db.providername", "coreProvider");
    }

    private static Object getManager(String type, String providerName) {
        String key = type + '\n' + getProviderName(providerName);
        Object mgr = managers.get(key);
        // This is double-checked: the unlocked read serves the common case, and the second read
        // under the lock stops two threads from building the same manager.
        if (mgr == null) {
            synchronized (managers) {
                mgr = managers.get(key);
                if (mgr == null) {
                    String name = getProviderName(providerName);
                    if ("catalog".equals(type)) {
                        mgr = new CatalogMgr(name);
                    } else if ("data".equals(type)) {
                        mgr = new DataMgr(name);
                    } else if ("relation".equals(type)) {
                        mgr = new RelationMgr(name);
                    } else if ("user".equals(type)) {
                        mgr = new UserMgr(name);
                    } else if ("log".equals(type)) {
                        mgr = new LogMgr(name);
                    } else {
                        // Any other type, which only getLogin passes, builds a Login bound to the
                        // same provider's user manager. getUserMgr re-enters this method under the
                        // same lock, which works because Java monitors are reentrant.
                        mgr = new Login(name, getUserMgr(name));
                    }
                    managers.put(key, mgr);
                }
            }
        }
        return mgr;
    }

    public static CatalogMgr getCatalogMgr(String providerName) {
        return (CatalogMgr) getManager("catalog", providerName);
    }

    public static DataMgr getDataMgr(String providerName) {
        return (DataMgr) getManager("data", providerName);
    }

    public static RelationMgr getRelationMgr(String providerName) {
        return (RelationMgr) getManager("relation", providerName);
    }

    public static UserMgr getUserMgr(String providerName) {
        return (UserMgr) getManager("user", providerName);
    }

    /**
     * 日志管理器；用户管理器参数未使用，日志中的用户以ID记录
     */
    public static LogMgr getLogMgr(String providerName, UserMgr userMgr) {
        return (LogMgr) getManager("log", providerName);
    }

    public static Login getLogin(String providerName) {
        return (Login) getManager("login", providerName);
    }

    /**
     * 登录管理；同一数据提供者只有一个，用户管理器为该提供者的
     */
    public static Login getLogin(String providerName, UserMgr userMgr) {
        return getLogin(providerName);
    }

    /**
     * 在当前线程开始一个事务，返回事务ID；事务可嵌套，须以releaseTran释放
     *
     * @param user 事务的用户，可为null
     */
    public static Long genTran(User user) {
        // Ids come from a process-wide counter, so they differ across threads; the user's object
        // id is stored, not the User itself.
        Tran tran = new Tran(tranSeq.incrementAndGet(), user != null ? user.getObjectId() : null, currentTran.get());
        currentTran.set(tran);
        return tran.id;
    }

    /**
     * 释放事务，关闭其数据库连接；事务ID不是当前线程的最内层事务时只记录错误
     */
    public static void releaseTran(Object tranId) {
        Tran tran = currentTran.get();
        // Ids are compared as strings, so a Long 17 and a String "17" both match. On a mismatch
        // nothing is closed and the current transaction stays in place.
        if (tran == null || tranId == null || !String.valueOf(tran.id).equals(String.valueOf(tranId))) {
            logger.error("释放的事务{}不是当前事务{}", tranId, tran != null ? tran.id : null);
            return;
        }
        for (DatabaseManager db : tran.databases.values()) {
            db.close();
        }
        // Popping restores the outer transaction, whose connections then serve this thread again.
        // At the outermost level the ThreadLocal is removed, so a pooled thread does not keep a
        // stale Tran.
        if (tran.outer != null) {
            currentTran.set(tran.outer);
        } else {
            currentTran.remove();
        }
    }

    /**
     * 当前事务中指定数据提供者的数据库访问对象，没有事务时返回null
     */
    static DatabaseManager getTranDatabase(String providerName) {
        Tran tran = currentTran.get();
        if (tran == null) {
            return null;
        }
        DatabaseManager db = tran.databases.get(providerName);
        if (db == null) {
            // The connection is opened on first use for this provider and kept until releaseTran
            // closes it.
            tran.databases.put(providerName, db = new DatabaseManager(providerName));
        }
        return db;
    }

    /**
     * 当前事务的用户ID，没有时返回null
     */
    static Long getTranUserId() {
        Tran tran = currentTran.get();
        return tran != null ? BaseObject.toLong(tran.userId) : null;
    }
}
