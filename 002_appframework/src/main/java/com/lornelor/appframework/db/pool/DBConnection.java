/*
 * Wraps one physical JDBC connection as a pooled connection: the pool hands it out through
 * lease(), callers use it like any Connection, and close() rolls back open work and gives it back
 * through the pool instead of closing it. Lease state is guarded by this object's monitor, while
 * the last SQL text sits in a volatile field for monitoring. Almost every other method delegates
 * straight to the physical connection.
 */
package com.lornelor.appframework.db.pool;

import com.lornelor.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接池中的数据库连接。构造时加入所属连接池的连接列表，close()时归还连接池而不关闭物理连接，
 * 并记录最后执行的SQL语句。
 */
public class DBConnection implements Connection {
	private static final Logger logger = LoggerFactory.getLogger(DBConnection.class);

	private final Connection		m_conn;			// 物理数据库连接
	private final ConnectionPool	m_pool;			// 所属连接池
	private boolean					m_inUse;		// 是否正在使用
	private long					m_lastUse;		// 最后使用（租用或归还）时间
	private long					m_leaseTime;	// 本次租用开始时间
	private Thread					m_owner;		// 租用的线程
	private Thread					m_returnedBy;	// 最后归还的线程
	private volatile String			m_lastSql;		// 最后执行的SQL语句

	/**
	 * Construction registers the wrapper in the pool's read-only list, or in the read-write list
	 * when not read-only or when the pool keeps no read-only list, so creating one always adds it
	 * to the pool.
	 */
	public DBConnection(Connection conn, ConnectionPool pool, boolean readOnly) {
		m_conn = conn;
		m_pool = pool;
		m_lastUse = System.currentTimeMillis();
		if (readOnly && pool.m_roConnections != null) {
			pool.m_roConnections.addElement(this);
		} else {
			pool.m_rwConnections.addElement(this);
		}
	}

	/**
	 * 租用连接，连接正在使用时返回false
	 */
	public synchronized boolean lease() {
		// Check and set happen under one lock, so two threads can never lease the same connection;
		// the caller gets false instead of waiting.
		if (m_inUse) {
			return false;
		}
		m_inUse = true;
		m_owner = Thread.currentThread();
		// Lease start and last use share one timestamp; getExecuteTimeStr measures from it.
		m_lastUse = m_leaseTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * 结束租用
	 */
	public synchronized void expireLease() {
		// Clears ownership but keeps m_returnedBy, which close() still needs to spot a late
		// repeated close.
		m_inUse = false;
		m_owner = null;
		m_lastUse = System.currentTimeMillis();
	}

	public synchronized boolean inUse() {
		return m_inUse;
	}

	/**
	 * 检查物理连接是否可用
	 */
	public boolean validate() {
		try {
			// Timeout is in seconds; catching Throwable also treats errors such as
			// AbstractMethodError from drivers lacking isValid as an unusable connection.
			return m_conn.isValid(5);
		} catch (Throwable e) {
			logger.warn("数据库连接{}{}不可用：{}", m_pool.getPoolName(), m_pool.indexOf(this), e.getMessage());
			return false;
		}
	}

	public synchronized long getLastUse() {
		return m_lastUse;
	}

	/**
	 * 本次租用已经使用的时间
	 */
	public String getExecuteTimeStr() {
		// Measured from the latest lease() start, whether or not the connection is still in use.
		return StringUtils.timeToStr(System.currentTimeMillis() - m_leaseTime);
	}

	/**
	 * Volatile, so a monitoring thread sees the latest text without locking; it is kept after the
	 * connection is returned.
	 */
	public String getLastSql() {
		return m_lastSql;
	}

	/**
	 * 关闭物理连接
	 */
	public void destory() {
		// Closes only the physical connection; it does not remove this wrapper from the pool's
		// lists.
		try {
			m_conn.close();
		} catch (SQLException e) {
			logger.warn("关闭数据库连接异常：{}", e.getMessage());
		}
	}

	/**
	 * 归还连接池。同一线程重复关闭时连接可能已被其他线程租用，此时不再归还。
	 */
	@Override
	public void close() throws SQLException {
		Thread current = Thread.currentThread();
		synchronized (this) {
			// Not in use means already returned, so a repeat close is ignored. Example: thread A
			// closes, the lease ends, thread B leases it; A's second close sees owner B and
			// m_returnedBy A and returns, so B keeps the connection. A thread that neither owns
			// nor last returned it still returns it.
			if (!m_inUse || (m_owner != current && m_returnedBy == current)) {
				return;
			}
			m_returnedBy = current;
		}
		try {
			// Uncommitted work is rolled back and autocommit restored so the next borrower starts
			// clean; other settings such as read-only or isolation are not reset.
			if (!m_conn.isClosed() && !m_conn.getAutoCommit()) {
				m_conn.rollback();
				m_conn.setAutoCommit(true);
			}
		} finally {
			// In finally, so the connection goes back to the pool even if the rollback fails; that
			// exception still reaches the caller.
			m_pool.returnConnection(this);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// A returned wrapper reports closed even though the physical connection stays open.
		return !inUse() || m_conn.isClosed();
	}

	/**
	 * 包装Statement，记录其执行的SQL语句
	 */
	private Statement track(final Statement stmt) {
		// The proxy implements only Statement, so casting a tracked statement to a driver class or
		// a Statement subinterface fails.
		return (Statement) Proxy.newProxyInstance(DBConnection.class.getClassLoader(), new Class<?>[] { Statement.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Any Statement method whose first argument is a String is recorded:
						// executeQuery and addBatch, but also setCursorName.
						if (args != null && args.length > 0 && args[0] instanceof String) {
							record((String) args[0]);
						}
						try {
							return method.invoke(stmt, args);
						} catch (InvocationTargetException e) {
							// Unwraps the reflective wrapper so callers see the driver's own
							// SQLException.
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * 记录最后执行的SQL语句并返回该语句
	 */
	private String record(String sql) {
		m_lastSql = sql;
		return sql;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return track(m_conn.createStatement());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return track(m_conn.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return track(m_conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Prepared and callable statements are not proxied; their SQL is recorded when prepared,
		// so a statement prepared earlier and executed later does not update the last SQL.
		return m_conn.prepareStatement(record(sql));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return m_conn.prepareStatement(record(sql), resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return m_conn.prepareStatement(record(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return m_conn.prepareStatement(record(sql), autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return m_conn.prepareStatement(record(sql), columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return m_conn.prepareStatement(record(sql), columnNames);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return m_conn.prepareCall(record(sql));
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return m_conn.prepareCall(record(sql), resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return m_conn.prepareCall(record(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// Translation only, so the text is not recorded.
		return m_conn.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Autocommit left off is switched back on by close(), after rolling back.
		m_conn.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return m_conn.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		m_conn.commit();
	}

	@Override
	public void rollback() throws SQLException {
		m_conn.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return m_conn.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		m_conn.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return m_conn.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		m_conn.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return m_conn.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		m_conn.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return m_conn.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return m_conn.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		m_conn.clearWarnings();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return m_conn.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		m_conn.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		m_conn.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return m_conn.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return m_conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return m_conn.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		m_conn.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		m_conn.releaseSavepoint(savepoint);
	}

	@Override
	public Clob createClob() throws SQLException {
		return m_conn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return m_conn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return m_conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return m_conn.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return m_conn.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		m_conn.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		m_conn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return m_conn.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return m_conn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return m_conn.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return m_conn.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		m_conn.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return m_conn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Acts on the physical connection only; lease state here is untouched.
		m_conn.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		m_conn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return m_conn.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping to Connection or DBConnection yields this wrapper; other interfaces come from
		// the driver's connection.
		return iface.isInstance(this) ? iface.cast(this) : m_conn.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || m_conn.isWrapperFor(iface);
	}
}
