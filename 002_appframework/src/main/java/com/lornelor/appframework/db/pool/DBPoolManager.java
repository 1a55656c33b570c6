/*
 * Keeps one process-wide registry of named ConnectionPool objects, keyed by the trimmed,
 * upper-cased pool name, so "user " and "USER" reach the same entry. init builds a pool and
 * registers it, get looks a pool up and registers a fallback pool on a miss, remove destroys a
 * pool and drops it, and reset closes a pool's connections but leaves it registered. The map is a
 * Hashtable, so each single get, put or remove is synchronized.
 */
package com.lornelor.appframework.db.pool;

import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: DBPoolManager
 * @Description: 数据库连接池管理器类，实现数据库连接池创建维护，获取数据库连接等功能。 它是外部程序访问
 *               ConnectionPool的唯一入口。
 * 
 */
public class DBPoolManager {
	private static final Logger logger = LoggerFactory.getLogger(DBPoolManager.class);
	/**
	 * @Fields g_mapPools : 存储所有数据源连接池。 key - 是DB Pool的名字，通常为表名。 value -
	 *         是DB ConnectionPool对象。
	 */
	protected static Map<String, ConnectionPool> g_mapPools = new Hashtable<String, ConnectionPool>();

	/**
	 * @param strDbPoolName
	 *            为连接池名称，通常写成对应的数据表名。
	 * @param strDriver
	 *            为连接数据库的驱动， 如：sun.jdbc.odbc.JdbcOdbcDriver。
	 * @param strDbUrl
	 *            为连接数据库的url， 如：jdbc:odbc:testdb。
	 * @param nMaxConnectionNumber
	 *            为最大的数据库连接数。
	 * @param nMinSpareConnectionNumber
	 *            为最少的空闲数据库连接， 如果小于该数则需要创建新连接，默认为1。
	 * @param lTimeout
	 *            为超时,单位:ms， 默认为60秒。
	 * @return ConnectionPool
	 */
	public static ConnectionPool init(String strDbPoolName, String strDriver,
			String strDbUrl, String strDbReadOnlyUrl, String strUserName,
			String strUserPassword, int nMaxConnectionNumber,
			int nMinSpareConnectionNumber, long lTimeout) {
		ConnectionPool objDBPool = null;

		// 将Pool名均大写，以免因为大小写导致词条冗余。
		strDbPoolName = strDbPoolName.trim().toUpperCase();

		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("初始化连接池：" + strDbPoolName);
		}

		// Null settings become empty strings so the length checks below cannot throw; an empty
		// read-only URL is then turned into null.
		strDriver = strDriver != null ? strDriver.trim() : "";
		strDbUrl = strDbUrl != null ? strDbUrl.trim() : "";
		strDbReadOnlyUrl = strDbReadOnlyUrl != null ? strDbReadOnlyUrl.trim()
				: "";
		if (strDbReadOnlyUrl.length() <= 0) {
			strDbReadOnlyUrl = null;
		}
		strUserName = strUserName != null ? strUserName.trim() : "";
		strUserPassword = strUserPassword != null ? strUserPassword.trim() : "";

		// Locking the map makes driver loading, construction and registration one step against
		// other init calls.
		synchronized (g_mapPools) {
			// 注册一个JDBC 驱动程序
			if (strDriver.length() > 0 && strDbUrl.length() > 0
					&& strUserName.length() > 0 && strUserPassword.length() > 0) {
				// A driver that fails to load is only logged; the pool is still built with these
				// settings.
				try {
					Class.forName(strDriver).newInstance();
				} catch (Throwable e) {
					logger.error("不能加载JDBC驱动：{}，{}", strDriver,
							e.getMessage());
				}

				// Defaults apply when values are out of range: max <= 0 gives 50, min spare < 0
				// gives 1 (0 is kept), timeout <= 0 gives 60000 ms. For example, init(..., 0, -1,
				// 0) builds a pool with 50, 1 and 60000.
				objDBPool = new ConnectionPool(strDbPoolName, strDbUrl,
						strDbReadOnlyUrl == null ? null : strDbReadOnlyUrl,
						strUserName, strUserPassword,
						nMaxConnectionNumber > 0 ? nMaxConnectionNumber : 50,
						nMinSpareConnectionNumber >= 0 ? nMinSpareConnectionNumber
								: 1, lTimeout > 0 ? lTimeout : 60000L);
			} else {
				logger.info("没有配置数据库连接：{}", strDbPoolName);
				// If any of driver, URL, user or password is empty, a pool with null connection
				// settings is still registered under the name.
				objDBPool = new ConnectionPool(strDbPoolName, null, null, null,
						null, nMaxConnectionNumber > 0 ? nMaxConnectionNumber
								: 50,
						nMinSpareConnectionNumber >= 0 ? nMinSpareConnectionNumber
								: 1, lTimeout > 0 ? lTimeout : 60000L);
			}
			// An existing pool with the same name is replaced without being destroyed.
			g_mapPools.put(strDbPoolName, objDBPool);
		}

		return objDBPool;
	}

	/**
	 * @Description 获得指定名称的连接池
	 * @param dbPoolName
	 *            连接池名称,通常写成对应的数据表名
	 * @return ConnectionPool
	 * @throws FWException
	 */
	public static ConnectionPool get(String dbPoolName) throws FWException {
		// A null name throws NullPointerException here, unlike remove and reset.
		dbPoolName = dbPoolName.trim().toUpperCase();
		ConnectionPool dbPool = null;
		long lStartTime = System.currentTimeMillis();
		dbPool = g_mapPools.get(dbPoolName);
		if (dbPool == null) {
			// The setting defaults to true. Only when it is false is the database configuration
			// loaded on a miss and the map checked again.
			boolean autoload = Configuration.get(
					"system.autoload.database", true);
			if (!autoload) {
				DatabaseConfiguration.load();
				dbPool = g_mapPools.get(dbPoolName);
				if (dbPool != null) {
					return dbPool;
				}
			}
			logger.error("没有配置数据库：{} 配置文件：{}", dbPoolName,
					Configuration.getConfigFile());
			// Registering a fallback pool with 50, 0 and 60000 means later calls for this name
			// find it and do not log the error again.
			dbPool = DBPoolManager.init(dbPoolName, null, null, null, null,
					null, 50, 0, 60000);
		}
		return dbPool;
	}

	/**
	 * 删除连接池
	 * 
	 * @param strDbPoolName
	 *            为连接池名称
	 */
	public static void remove(String strDbPoolName) {
		Exception ex = null;
		// A null name does not throw; the FWException is built only so the debug log carries a
		// stack trace.
		if (strDbPoolName != null) {
			strDbPoolName = strDbPoolName.trim().toUpperCase();
			ConnectionPool dbPool = g_mapPools.get(strDbPoolName);
			if (dbPool != null) {
				// The pool is destroyed before it is unregistered.
				dbPool.destory();
				dbPool = null;
				g_mapPools.remove(strDbPoolName);
			}
		} else {
			ex = new FWException("DBPoolManager.remove()参数为空。");
			logger.debug("移除空的数据库连接。", ex);
		}
	}

	/**
	 * 重置连接池
	 * 
	 * @param strDbPoolName
	 *            为连接池名称
	 */
	public static boolean reset(String strDbPoolName) {
		Exception ex = null;
		if (strDbPoolName != null) {
			strDbPoolName = strDbPoolName.trim().toUpperCase();
			ConnectionPool dbPool = g_mapPools.get(strDbPoolName);
			if (dbPool != null) {
				// Only the pool's connections are closed; the pool stays in the map. True means a
				// pool with this name existed.
				dbPool.closeConnections();
				return true;
			}
		} else {
			ex = new FWException("DBPoolManager.reset()参数为空。");
			logger.debug("重置空的数据库连接。", ex);
		}
		return false;
	}
}
