/*
 * Keeps one DefaultConnectionProvider per trimmed provider name in a shared static map and creates
 * it on first request, so every connection comes through that cached provider. shutdown resets
 * each provider's pool and empties the map, so the next request builds fresh providers that look
 * up their pool names again.
 */
package com.lornelor.model.database;

import com.lornelor.appframework.util.FWException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * 按数据提供者名称获取数据库连接
 */
public class ConnectionManager {

    private static final Map<String, DefaultConnectionProvider> g_providers = new Hashtable<String, DefaultConnectionProvider>();

    /**
     * 获取指定名称的数据提供者
     */
    public static DefaultConnectionProvider getProvider(String providerName) {
        // Trimming makes " core" and "core" share one provider.
        providerName = providerName.trim();
        // The lock makes lookup and insert one step, so two threads cannot both create a provider
        // for the same name.
        synchronized (g_providers) {
            DefaultConnectionProvider provider = g_providers.get(providerName);
            if (provider == null) {
                provider = new DefaultConnectionProvider(providerName);
                g_providers.put(providerName, provider);
            }
            return provider;
        }
    }

    /**
     * 从指定的数据提供者获取（可只读的）数据库连接
     */
    public static Connection getConnection(String providerName, boolean readOnly) throws SQLException, FWException {
        return getProvider(providerName).getConnection(readOnly);
    }

    /**
     * 关闭各数据提供者的数据库连接，下次使用时重新按配置查找
     */
    public static void shutdown() {
        synchronized (g_providers) {
            for (DefaultConnectionProvider provider : g_providers.values()) {
                provider.shutdown();
            }
            g_providers.clear();
        }
    }
}
