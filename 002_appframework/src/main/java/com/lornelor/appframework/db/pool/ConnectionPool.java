/*
 * Keeps a bounded set of JDBC connections, split into a read-write vector and, when a distinct
 * read-only URL is given, a read-only vector. Callers take connections through getConnection and
 * hand them back through returnConnection. getConnection either leases an existing free
 * DBConnection or opens a new one through DriverManager until the pool size is reached. A
 * DBConnectionReaper thread started by the constructor calls reapConnections on a timer; that
 * method and getConnection lock the same instance, so a reap pass and a lease do not run at once.
 * The counters and the reap action are exposed through a JMX MBean registered at construction and
 * unregistered by destory.
 */
package com.lornelor.appframework.db.pool;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Utility;
import com.lornelor.model.util.Globals;
import com.lornelor.util.ProcessUtil;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;
import com.lornelor.util.management.DynamicMBeanAbstract2;
import com.lornelor.util.management.DynamicMBeanAttribute;
import com.lornelor.util.management.DynamicMBeanOperation;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接池
 */
public class ConnectionPool {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionPool.class.getName());
	/**
	 * Cached reflective handle to the Oracle driver's setSessionTimeZone. It is looked up on the
	 * first Oracle connection and, being static, reused by every later one in every pool.
	 */
	private static Method		g_oracleSetSessionTimeZoneMethod;

	/**
	 * Binds this pool to a JMX object name built from the system.app.map.name setting (default
	 * "/") and the pool name, and serves the attributes and operations of the two enums below.
	 */
	public class ConnectionPoolMBean extends
			DynamicMBeanAbstract2<ConnectionPool> {
		public ConnectionPoolMBean(ConnectionPool object) {
			super(object, String.format(
					"com.lornelor:type=%s,cp=ConnectionPool,poolName=%s",
					Configuration.get("system.app.map.name", "/"), 
					object.m_poolName),
					"数据库连接池");
		}

		@Override
		protected DynamicMBeanAttribute<ConnectionPool>[] getAttributes() {
			return ConnectionPoolMBeanAttribute.values();
		}

		@Override
		protected DynamicMBeanOperation<ConnectionPool>[] getOperations() {
			return ConnectionPoolMBeanOperation.values();
		}
	}

	/**
	 * Each MBeanAttributeInfo is marked readable and not writable, and setAttribute ignores the
	 * value, so these values can only be observed.
	 */
	public static enum ConnectionPoolMBeanAttribute implements
			DynamicMBeanAttribute<ConnectionPool> {
		PoolName {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "java.lang.String",
						"连接池名称", true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.m_poolName;
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		PoolSize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "连接池最大大小",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.m_poolSize;
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		PoolSpareSize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "连接池待命连接数",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.m_poolSpareSize;
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		ReadOnlySize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "只读连接池当前大小",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.getReadOnlySize();
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		ReadWriteSize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "读写连接池当前大小",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.getReadWriteSize();
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		ReadOnlyFreeSize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "只读连接池可用连接数",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.getReadOnlyFreeSize();
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		ReadWriteFreeSize {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "int", "读写连接池可用连接数",
						true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.getReadWriteFreeSize();
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
		Url {
			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanAttributeInfo getMBeanAttributeInfo() {
				return new MBeanAttributeInfo(getName(), "java.lang.String",
						"数据库地址", true, false, false);
			}

			@Override
			public Object getAttribute(ConnectionPool object)
					throws AttributeNotFoundException, MBeanException,
					ReflectionException {
				return object.getShowURL();
			}

			@Override
			public void setAttribute(ConnectionPool object, Object val) {
			}

		},
	}

	/**
	 * Invoking this operation runs an immediate reap pass on both vectors, the same work the
	 * reaper thread does on its timer.
	 */
	public static enum ConnectionPoolMBeanOperation implements
			DynamicMBeanOperation<ConnectionPool> {
		reapConnections {

			@Override
			public String getName() {
				return name();
			}

			@Override
			public MBeanOperationInfo getMBeanOperationInfo() {
				return new MBeanOperationInfo(getName(), "复位数据库连接", null,
						"void", MBeanOperationInfo.INFO);
			}

			@Override
			public Object invoke(ConnectionPool object, Object[] params,
					String[] signature) throws MBeanException,
					ReflectionException {
				object.reapConnections();
				return null;
			}

		},
	}

	/**
	 * Idle threshold in milliseconds: reapConnections may remove a connection whose last use is
	 * older than now minus this value.
	 */
	private long		m_timeOut			= 60000;							// 定义超时等待时间
	/**
	 * Upper bound on connections per vector; getConnection refuses to open more once a vector
	 * holds this many.
	 */
	private int			m_poolSize			= 10;							// 连接池大小
	/**
	 * Number of idle connections a reap pass leaves in a vector.
	 */
	private int			m_poolSpareSize		= 1;							// 连接池待命连接数。
	private String		m_poolName;											// 连接池名称
	private String		m_url;												// 数据库的URL
	private String		m_readOnlyUrl;										// 只读数据库URL
	private String		m_userName;											// 访问数据库的用户
	private String		m_password;											// 访问数据库用户的密码

	protected Vector<DBConnection>	m_rwConnections;							// 当前的数据库连接池
	/**
	 * Stays null when no distinct read-only URL was given; read-only requests then use the
	 * read-write vector.
	 */
	protected Vector<DBConnection>	m_roConnections;							// 当前的数据库连接池
	private DBConnectionReaper							m_reaper;									// 清除连接的守护进程
	private DynamicMBeanAbstract2<ConnectionPool>		m_mbean;

	/**
	 * A null or blank name becomes "default". URLs are trimmed, blank ones become null, and a
	 * read-only URL equal to the main URL is dropped so both kinds of request share one vector.
	 * The reaper starts as a daemon and the MBean is registered before returning.
	 */
	public ConnectionPool(String sName, String sURL, String readOnlyURL,
			String sLogon, String sPassword) {
		m_poolName = (sName != null && sName.length() > 0) ? sName : "default";
		m_url = (sURL != null && (sURL = sURL.trim()).length() > 0) ? sURL
				: null;
		m_readOnlyUrl = (readOnlyURL != null
				&& (readOnlyURL = readOnlyURL.trim()).length() > 0 && !readOnlyURL
				.equals(m_url)) ? readOnlyURL : null;
		m_userName = sLogon;
		m_password = sPassword;

		m_rwConnections = new Vector<DBConnection>(m_poolSize);
		m_roConnections = (m_readOnlyUrl != null ? new Vector<DBConnection>(
				m_poolSize) : null);
		m_reaper = new DBConnectionReaper(this);
		m_reaper.setDaemon(true);
		m_reaper.start();

		getMBean().registerMBean();
	}

	/**
	 * The five-argument constructor runs first, so the reaper is already running and the MBean
	 * registered when size, spare count and idle timeout are overwritten. The vectors keep their
	 * initial capacity of 10, which only sizes their storage.
	 */
	public ConnectionPool(String sName, String sURL, String readOnlyURL,
			String sLogon, String sPassword, int iMaxConn, int poolSpareSize,
			long lMaxIdleMS) {
		this(sName, sURL, readOnlyURL, sLogon, sPassword);
		m_poolSize = iMaxConn;
		m_poolSpareSize = poolSpareSize;
		m_timeOut = lMaxIdleMS;
	}

	@Override
	protected void finalize() {
		destory();
	}

	/**
	 * Closes and removes every connection, then unregisters the MBean; finalize also calls this.
	 */
	public void destory() {
		closeConnections();
		getMBean().unregisterMBean();
	}

	/**
	 * Creates the MBean once and reuses it, so register and unregister act on the same instance.
	 */
	protected DynamicMBeanAbstract2<?> getMBean() {
		if (m_mbean == null) {
			m_mbean = new ConnectionPoolMBean(this);
		}
		return m_mbean;
	}

	/**
	 * 回收连接池中的连接
	 */
	public void reapConnections() {
		// The read-only call does nothing when that vector is null.
		reapConnections(m_rwConnections);
		reapConnections(m_roConnections);
	}

	private synchronized void reapConnections(Vector<DBConnection> connections) {
		if (connections != null) {
			long stale = System.currentTimeMillis() - m_timeOut;
			// 遍历副本，避免删除时跳过元素
			Enumeration<DBConnection> conn_list = new Vector<DBConnection>(connections).elements();
			if (conn_list != null) {
				while (conn_list.hasMoreElements()) {
					DBConnection db_conn = conn_list.nextElement();
					// Only stale connections are removed: those still in use that fail validate,
					// or idle ones while the vector holds more than m_poolSpareSize. Example with
					// m_timeOut 60000 and spare size 1: three idle connections last used two
					// minutes ago see sizes 3 and 2 for the first two, so both go, and the third
					// stays because 1 > 1 is false.
					if ((stale > db_conn.getLastUse()) &&
							((db_conn.inUse() && !db_conn.validate()) || (!db_conn
									.inUse() && connections.size() > m_poolSpareSize))) {
						removeConnection(connections, db_conn);
					}
				}
			}
		}
	}

	/**
	 * Labels a connection by vector and 1-based position, such as "rw3" for the third read-write
	 * entry, or gives an empty string when it is in neither vector.
	 */
	public String indexOf(DBConnection conn) {
		if (m_rwConnections != null && m_rwConnections.contains(conn)) {
			return String.format("rw%s", (m_rwConnections.indexOf(conn) + 1));
		}
		if (m_roConnections != null && m_roConnections.contains(conn)) {
			return String.format("ro%s", (m_roConnections.indexOf(conn) + 1));
		}
		return "";
	}

	/**
	 * 关闭所有连接
	 */
	public void closeConnections() {
		closeConnections(m_rwConnections);
		closeConnections(m_roConnections);
	}

	/**
	 * Destroys and removes every entry, iterating a copy for the same reason as the reap pass.
	 */
	private void closeConnections(Vector<DBConnection> connections) {
		if (connections != null) {
			// 遍历副本，避免删除时跳过元素
			Enumeration<DBConnection> conn_list = new Vector<DBConnection>(connections).elements();
			if (conn_list != null) {
				while (conn_list.hasMoreElements()) {
					DBConnection db_conn = conn_list.nextElement();
					removeConnection(connections, db_conn);
				}
			}
		}
	}

	/**
	 * 获取数据库（读写）连接
	 */
	public Connection getConnection() throws SQLException, FWException {
		return getConnection(false);
	}

	/**
	 * 获取数据库（可设置只读）连接
	 */
	public synchronized Connection getConnection(boolean readOnly) throws SQLException,
			FWException {
		// A read-only request falls back to the read-write vector when no read-only pool exists.
		// The whole method holds the instance lock, so two callers cannot both pass the size check
		// and exceed the limit.
		Vector<DBConnection> connections = (readOnly && m_roConnections != null ? m_roConnections
				: m_rwConnections);
		// A missing URL is reported as FWException code 1 before any connection is tried.
		if (m_url == null || m_url.length() == 0) {
			throw new FWException("缺少数据库参数设置。", 1);
		}

		DBConnection dbConn;
		// 如果池中有连接可用，则返回一个。
		for (int i = 0; i < connections.size(); i++) {
			dbConn = connections.elementAt(i);
			// Returns the first existing connection, in vector order, whose lease() succeeds.
			if (dbConn.lease()) {
				return dbConn;
			}
		}

		// 没有可用连接并且池没有达到最大限制，创建新的连接并返回
		if (connections.size() >= getPoolSize()) {
			StringBuffer sbufMsg = new StringBuffer();
			sbufMsg.append("数据库正在被使用的连接数已经超过设置的PoolSize值");
			sbufMsg.append(getPoolSize()).append("");
			sbufMsg.append("，URL:").append(getShowURL());
			sbufMsg.append("，请程序员检查是否有数据库使用后没有调用close()的情况。");
			FWException ex = new FWException(sbufMsg.toString(), 1);
			logger.error(sbufMsg.toString(), ex);
			Utility.sendSystemErrorMessage(String.format("连接池%s", m_poolName),
					sbufMsg.toString(), false);
			throw ex;
		}

		Properties connProps = new Properties();
		connProps.put("user", m_userName);
		connProps.put("password", m_password);

		logger.debug("已有连接数：{}准备连接:{}", connections.size(), getShowURL());
		// Integer division sets the threshold: with a pool size of 10 the diagnostic fires from 6
		// existing connections on. It lists each connection's last use time, state and last SQL.
		if (connections.size() > getPoolSize() / 2) {
			StringBuffer msg = new StringBuffer();
			msg.append("现有连接数据：").append(connections.size())
					.append("达到最大值一半：").append(getPoolSize());
			int len = connections.size();
			for (int n = 0; n < len; n++) {
				DBConnection curConn = connections.get(n);
				msg.append("\r\n");
				msg.append(n + 1)
						.append(". 连接时间：")
						.append(StringUtils.timeFormat(
								curConn.getLastUse(),
								"yyyy-MM-dd HH:mm:ss.S"));
				if (curConn.inUse()) {
					msg.append("正使用:").append(curConn.getExecuteTimeStr());
				} else {
					msg.append("未使用");
				}
				msg.append("语句：").append(curConn.getLastSql());
			}
			logger.error(msg.toString(),
					new Exception("数据库连接过大"));
		}

		// Oracle连接时设置会话的机器名和程序名
		boolean isOracle;
		// The read-only URL is used only when it exists and was requested, matching the vector
		// chosen above.
		String dbUrl = (readOnly && m_readOnlyUrl != null ? m_readOnlyUrl : m_url);
		// "oracle" must appear after the first character, as in "jdbc:oracle:...". The session
		// machine is then the first entry of Util.getAllIP(), and the program is
		// "name-poolName@pid". The name comes from the system property, then system.app.map.name,
		// then system.app.name, then "Java App".
		if (isOracle = dbUrl.indexOf("oracle") > 0) {
			String program = System.getProperty("system.app.map.name");
			if (program == null || program.length() == 0) {
				program = Configuration.get("system.app.map.name",
						Configuration.get("system.app.name", "Java App"));
			}
			connProps.put("v$session.machine", Util.getAllIP()[0]);
			connProps.put("v$session.program", String.format("%s-%s@%s",
					program, m_poolName, ProcessUtil.getPid()));
		}

		Connection conn;
		try {
			// 新建连接，并返回
			conn = DriverManager.getConnection(dbUrl, connProps);
			if (isOracle) {
				// A failure to set the session time zone is only logged; the new connection is
				// still used.
				try {
					// The method is found by reflection, so the Oracle driver is not needed at
					// compile time.
					if (g_oracleSetSessionTimeZoneMethod == null) {
						Class<?> classCall = Class
								.forName("oracle.jdbc.driver.OracleConnection");
						g_oracleSetSessionTimeZoneMethod = classCall.getMethod(
								"setSessionTimeZone", String.class);
					}
					g_oracleSetSessionTimeZoneMethod.invoke(conn,
							Globals.getTimeZoneId());
				} catch (Throwable e) {
					logger.error("设置Oracle连接会话时区异常：{}", e.getMessage());
				}
			}
		} catch (SQLException eSQL) {
			// Each branch picks a message by SQLState and vendor error code and logs it. The
			// message is also printed to standard error, and the original exception is rethrown
			// unchanged.
			StringBuffer sbufMsg = new StringBuffer(150);
			if ("08S01".equals(eSQL.getSQLState()) // 通讯连接故障
					||
					"08S03".equals(eSQL.getSQLState())) // 通讯端口尚未初始化
			{
				sbufMsg.append("连接数据库失败：").append(getShowURL())
						.append("\r\n").append(eSQL.getMessage());
				logger.warn(sbufMsg.toString());
			} else if (eSQL.getErrorCode() == 4060 &&
					"S1000".equals(eSQL.getSQLState())) {
				sbufMsg.append("数据库未为用户：").append(m_userName)
						.append(" 分配访问权限！\r\n数据库URL：").append(getShowURL());
				logger.warn(sbufMsg.toString());
			} else if (eSQL.getErrorCode() == 18456 &&
					"28000".equals(eSQL.getSQLState())) { // SQL Server登陆密码错误
				sbufMsg.append("用户：").append(m_userName)
						.append(" 登录密码错误！\r\n数据库URL：")
						.append(getShowURL());
				logger.warn(sbufMsg.toString());
			} else if ("08001".equals(eSQL.getSQLState())) {
				sbufMsg.append("JDBC驱动工作不正常。");
				logger.error("JDBC驱动工作不正常：{}", eSQL.getMessage());
			} else {
				sbufMsg.append("获取数据库连接异常：ErrorCode=")
						.append(eSQL.getErrorCode())
						.append(" SQLState=").append(eSQL.getSQLState())
						.append("\r\n数据库URL：")
						.append(getShowURL()).append("\r\n")
						.append(eSQL.getMessage());
				logger.warn(sbufMsg.toString(), eSQL);
			}

			System.err.println(sbufMsg);
			throw eSQL;
		}
		// The raw connection is wrapped with its read-only flag and leased before returning, so it
		// is already marked in use for the caller.
		dbConn = new DBConnection(conn, this, readOnly);
		dbConn.lease();
		return dbConn;
	}

	/**
	 * 释放数据库连接
	 */
	public void returnConnection(DBConnection objDB_conn) {
		// Only ends the lease; the connection stays in its vector until reaped or closed.
		objDB_conn.expireLease();
	}

	/**
	 * 返回数据库URL
	 */
	public String getURL() {
		return m_url;
	}

	/**
	 * 返回只读数据库URL
	 */
	public String getReadOnlyUrl() {
		return (m_readOnlyUrl != null ? m_readOnlyUrl : m_url);
	}

	/**
	 * 返回可安全显示的数据库URL
	 */
	public String getShowURL() {
		// Joins both masked URLs with a space when a read-only URL is set.
		if (m_readOnlyUrl == null) {
			return getShowURL(m_url);
		}
		return getShowURL(m_url) + ' ' + getShowURL(m_readOnlyUrl);
	}

	/**
	 * 返回可安全显示的数据库URL
	 */
	public static final String getShowURL(String dbUrl) {
		if (dbUrl != null) {
			int nIndex = dbUrl.toLowerCase().indexOf(";password=");
			if (nIndex > 0) {
				int nEnd = dbUrl.indexOf(';', nIndex + 10);
				if (nEnd > 0) {
					return dbUrl.substring(0, nIndex) + dbUrl.substring(nEnd);
				}
				return dbUrl.substring(0, nIndex);
			}
			return dbUrl;
		}
		return "";
	}

	/**
	 * 返回连接池名称
	 */
	public String getPoolName() {
		return m_poolName;
	}

	/**
	 * 返回最大连接数
	 */
	public int getPoolSize() {
		return m_poolSize;
	}

	/**
	 * 返回只读连接池大小
	 */
	public int getReadOnlySize() {
		// -1 means no separate read-only pool, whereas the free-size getters give 0 for it.
		return (m_roConnections != null ? m_roConnections.size() : -1);
	}

	/**
	 * 返回读写连接池大小
	 */
	public int getReadWriteSize() {
		return (m_rwConnections != null ? m_rwConnections.size() : -1);
	}

	/**
	 * 返回只读连接池可用数量
	 */
	public int getReadOnlyFreeSize() {
		return getFreeSize(m_roConnections);
	}

	/**
	 * 返回读写连接池可用数量
	 */
	public int getReadWriteFreeSize() {
		return getFreeSize(m_rwConnections);
	}

	/**
	 * 返回连接池可用数量
	 */
	private int getFreeSize(Vector<DBConnection> connections) {
		// Counts entries not in use; a null vector counts as 0.
		int count = 0;
		if (connections != null) {
			for (DBConnection conn : connections) {
				if (!conn.inUse()) {
					count++;
				}
			}
		}
		return count;
	}

	private void removeConnection(Vector<DBConnection> connections,
			DBConnection conn) {
		// The connection is destroyed before it is dropped from the vector.
		conn.destory();
		connections.removeElement(conn);
	}
}
