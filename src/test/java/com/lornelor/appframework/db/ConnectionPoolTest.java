/*
 * Checks connection pools through both their Java API and the JMX MBean each pool registers, whose
 * name ends in the pool name in upper case. The tests cover return on close, a double close,
 * reaping idle connections, refusing a lease beyond the pool size, and reuse of a returned
 * connection by another thread. appPool comes from the test configuration, reportPool from keys
 * set at run time, and the small pools from init. Pools made inside a test are removed in finally,
 * so later tests in the same JVM do not find them.
 */
package com.lornelor.appframework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lornelor.appframework.db.pool.ConnectionPool;
import com.lornelor.appframework.db.pool.DBPoolManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionPoolTest {

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    @Test
    public void mbeanShowsSizesAndLeasedConnectionComesBackOnClose() throws Exception {
        ConnectionPool pool = DBPoolManager.get("appPool");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The pool name part of the MBean name is in upper case.
        ObjectName name = new ObjectName("com.lornelor:type=/datatest,cp=ConnectionPool,poolName=APPPOOL");
        assertEquals(5, server.getAttribute(name, "PoolSize"));
        // The test expects this pool to report its read-only size as -1.
        assertEquals(-1, server.getAttribute(name, "ReadOnlySize"));

        Connection conn = pool.getConnection();
        // Sizes are read while one connection is leased, as the baseline for the checks after
        // close.
        int size = (Integer) server.getAttribute(name, "ReadWriteSize");
        int free = (Integer) server.getAttribute(name, "ReadWriteFreeSize");
        conn.close();
        // A second close must not return the connection again: the free count rises by one, not by
        // two.
        conn.close();
        assertEquals(size, server.getAttribute(name, "ReadWriteSize"));
        assertEquals(free + 1, server.getAttribute(name, "ReadWriteFreeSize"));
        // The wrapper reports itself closed once it is back in the pool.
        assertTrue(conn.isClosed());

        Connection again = pool.getConnection();
        assertTrue(again.createStatement().executeQuery("SELECT 1 FROM DUAL").next());
        again.close();
        // Leasing again draws on the pool without growing it.
        assertEquals(size, pool.getReadWriteSize());
    }

    @Test
    public void extraPoolFromItsKeysReapsIdleConnectionsDownToItsSpareSize() throws Exception {
        // Keys for an extra pool are set under the app.dbReport prefix. DatabaseConfiguration.load
        // then builds reportPool from them, with a size of four and one spare.
        String[][] keys = { { "pool.name", "reportPool" }, { "driver", "org.h2.Driver" },
                { "url", Configuration.get("app.db.url") }, { "username", "app" }, { "password", "app" },
                { "pool.size", "4" }, { "pool.spare", "1" }, { "pool.timeout", "1" } };
        for (String[] key : keys) {
            Configuration.set("app.dbReport." + key[0], key[1]);
        }
        DatabaseConfiguration.load();
        try {
            ConnectionPool pool = DBPoolManager.get("reportPool");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.lornelor:type=/datatest,cp=ConnectionPool,poolName=REPORTPOOL");
            assertEquals(4, server.getAttribute(name, "PoolSize"));
            Connection leased = pool.getConnection();
            Connection idle1 = pool.getConnection();
            Connection idle2 = pool.getConnection();
            // Two of the three connections go back idle while one stays leased.
            idle1.close();
            idle2.close();
            assertEquals(3, server.getAttribute(name, "ReadWriteSize"));
            Thread.sleep(20);
            // After a short wait, the reap is triggered through the MBean rather than waited for.
            server.invoke(name, "reapConnections", null, null);
            // Both idle connections are closed and only the leased one remains, so the free count
            // is 0 and the leased connection still runs queries.
            assertEquals(1, server.getAttribute(name, "ReadWriteSize"));
            assertEquals(0, server.getAttribute(name, "ReadWriteFreeSize"));
            assertTrue(leased.createStatement().executeQuery("SELECT 1 FROM DUAL").next());
        } finally {
            // Blanks the pool name key set above and removes the pool from the manager.
            Configuration.set("app.dbReport.pool.name", "");
            DBPoolManager.remove("reportPool");
        }
    }

    @Test
    public void poolRefusesBeyondItsSizeAndReusesAReturnedConnection() throws Exception {
        ConnectionPool pool = DBPoolManager.init("tinyPool", "org.h2.Driver", Configuration.get("app.db.url"), null, "app",
                "app", 1, 0, 60000L);
        try {
            Connection conn = pool.getConnection();
            try {
                pool.getConnection();
                fail("a pool of size 1 handed out a second connection");
            } catch (FWException e) {
                // A lease beyond the size fails at once with error code 1 instead of waiting.
                assertEquals(1, e.getErrorCode());
            }
            conn.close();
            // The returned connection is handed out again as the same object, and the pool has not
            // grown.
            assertSame(conn, pool.getConnection());
            assertEquals(1, pool.getReadWriteSize());
        } finally {
            DBPoolManager.remove("tinyPool");
        }
    }

    @Test
    public void aSecondCloseDoesNotFreeAnotherThreadsLease() throws Exception {
        final ConnectionPool pool = DBPoolManager.init("leasePool", "org.h2.Driver", Configuration.get("app.db.url"), null,
                "app", "app", 1, 0, 60000L);
        // A second thread, so that the later lease belongs to another caller.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Connection mine = pool.getConnection();
            mine.close();
            // get blocks until the other thread holds the connection, so the next close happens
            // during its lease.
            Connection theirs = other.submit(new Callable<Connection>() {
                @Override
                public Connection call() throws Exception {
                    return pool.getConnection();
                }
            }).get();
            assertSame(mine, theirs);
            // A stale close from the first holder on the same object must not free the other
            // thread's lease, so the free count stays 0.
            mine.close();
            assertEquals(0, pool.getReadWriteFreeSize());
        } finally {
            other.shutdown();
            DBPoolManager.remove("leasePool");
        }
    }
}
