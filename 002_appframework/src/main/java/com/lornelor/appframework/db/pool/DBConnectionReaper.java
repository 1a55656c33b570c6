/*
 * Daemon thread that sleeps m_lDelay milliseconds, five minutes by default, then asks its pool to
 * reap stale connections, repeating while not interrupted.
 */
package com.lornelor.appframework.db.pool;

/**
 * 数据库连接回收策略类。定时到连接池进行复位超过超时时间的连接。
 * 
 */
class DBConnectionReaper extends Thread {
	private long			m_lDelay = 300000;	// 5分钟检测一次
	private ConnectionPool	m_objPool;

	public DBConnectionReaper(ConnectionPool pool) {
		m_objPool = pool;
		setThreadInfo();
	}

	/**
	 * 指定扫描间隔的构造函数
	 * 
	 * @param objPool
	 *            the connection pool
	 * @param lDelay
	 *            the delay between scans measured in milliseconds.
	 */
	public DBConnectionReaper(ConnectionPool objPool, long lDelay) {
		this(objPool);
		setThreadInfo();
		// Delays of 100 ms or less become 1000, so 50 gives a one-second interval.
		if (lDelay > 100) {
			m_lDelay = lDelay;
		} else {
			m_lDelay = 1000;
		}
	}

	private void setThreadInfo() {
		try {
			setPriority(Thread.NORM_PRIORITY);
		} catch (NullPointerException nullpointerexception) {
		} catch (SecurityException securityexception) {
		}
		try {
			setDaemon(true);
		} catch (Exception e) {

		}
		setName("数据库连接自动回收" + m_objPool.getPoolSize());
	}

	/**
	 * 这是刷新连接的方法实现
	 */
	public void run() {
		while (!isInterrupted()) {
			try {
				sleep(m_lDelay);
			} catch (InterruptedException e) {
			}
			// Runs after every sleep, including one cut short by an interrupt.
			m_objPool.reapConnections();
		}
	}
}
