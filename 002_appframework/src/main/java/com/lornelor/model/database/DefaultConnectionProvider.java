/*
 * Resolves a provider name to a connection pool name once, at construction, and hands out pooled
 * connections wrapped in a dynamic proxy. The proxy forwards every call to the pooled connection.
 * It also tracks whether statements were created with auto-commit off since the last commit,
 * rollback, setAutoCommit or close, and reports this through ConnectionWrapper.hasUnCommitTask.
 * shutdown resets the pool by its resolved name.
 */
package com.lornelor.model.database;

import com.lornelor.appframework.db.pool.DBPoolManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 默认的数据提供者：按提供者名称找到框架的连接池（base.db.* 或 app.*.* 配置），从中取得连接。
 * 提供者名称等于base.db.providername（默认coreProvider）时使用base.db.pool.name连接池，
 * 等于某个app.X.providername时使用app.X.pool.name连接池，否则以提供者名称作为连接池名称。
 */
public class DefaultConnectionProvider {

    /**
     * 提供者返回的连接，可判断事务中是否已有未提交的操作
     */
    public interface ConnectionWrapper extends Connection {
        /**
         * 关闭自动提交后是否执行过语句而尚未提交或回滚
         */
        boolean hasUnCommitTask() throws SQLException;
    }

    private final String m_providerName;
    /**
     * Resolved once, so a later configuration change is only seen by a new provider, for example
     * after ConnectionManager.shutdown.
     */
    private final String m_poolName;

    public DefaultConnectionProvider(String providerName) {
        m_providerName = providerName;
        m_poolName = getPoolName(providerName);
    }

    /**
     * 查找提供者名称对应的连接池名称
     */
    public static String getPoolName(String providerName) {
        String poolName = null;
        // The configured core provider name is trimmed before comparing; the argument itself is
        // compared as given.
        if (providerName.equals(Configuration.get("base.db.providername", "coreProvider").trim())) {
            poolName = Configuration.get("base.db.pool.name");
        } else {
            String[] keys = Configuration.getKey("app.");
            for (int n = 0; keys != null && n < keys.length; n++) {
                if (keys[n].endsWith(".providername") && providerName.equals(Configuration.get(keys[n]).trim())) {
                    // Stripping the 13 characters of ".providername" turns a key such as
                    // app.crm.providername into app.crm, so the pool name is read from
                    // app.crm.pool.name. Only the first matching key is used.
                    poolName = Configuration.get(keys[n].substring(0, keys[n].length() - 13) + ".pool.name");
                    break;
                }
            }
        }
        // A missing or blank pool name falls back to the provider name itself, so a provider named
        // after a pool needs no configuration.
        return poolName != null && (poolName = poolName.trim()).length() > 0 ? poolName : providerName;
    }

    public String getProviderName() {
        return m_providerName;
    }

    public String getPoolName() {
        return m_poolName;
    }

    /**
     * 从连接池取得连接，关闭连接即归还连接池
     */
    public Connection getConnection(boolean readOnly) throws SQLException, FWException {
        // The proxy implements only ConnectionWrapper, which extends Connection, so callers may
        // cast the result to ConnectionWrapper.
        final Connection conn = DBPoolManager.get(m_poolName).getConnection(readOnly);
        return (Connection) Proxy.newProxyInstance(DefaultConnectionProvider.class.getClassLoader(),
                new Class<?>[] { ConnectionWrapper.class }, new InvocationHandler() {
                    // Each proxy has its own handler, so this flag belongs to a single connection.
                    private boolean m_unCommitTask;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        // Answered here because the pooled connection has no such method.
                        if ("hasUnCommitTask".equals(name)) {
                            return m_unCommitTask;
                        }
                        if (name.startsWith("prepare") || name.equals("createStatement")) {
                            // The "prepare" prefix covers prepareStatement and prepareCall.
                            // Auto-commit is read from the pooled connection before the call, and
                            // this branch can only set the flag, never clear it.
                            m_unCommitTask |= !conn.getAutoCommit();
                        } else if (name.equals("commit") || name.equals("rollback") || name.equals("setAutoCommit")
                                || name.equals("close")) {
                            // The reset happens before the real call, so the flag is cleared even
                            // if that call then throws.
                            m_unCommitTask = false;
                        }
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping lets callers receive the original SQLException rather
                            // than a reflection wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * 关闭连接池中的所有连接
     */
    public void shutdown() {
        DBPoolManager.reset(m_poolName);
    }
}
