/*
 * Runs DatabaseManager against the test database. It covers prepared queries, updates,
 * transactions and their rollback, what close does to open work, reaching a pool through a
 * provider name, repeated queries with a start row, and paging SQL. Parameters are passed as
 * strings with a parallel array of java.sql.Types, and rows come back as string arrays. The
 * SEQUENCE table serves as scratch space, and count checks whether a named row is there.
 */
package com.lornelor.appframework.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.util.Configuration;

import java.sql.Types;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseManagerTest {

    /**
     * Counts the SEQUENCE rows with one name; in these tests the result is 0 or 1.
     */
    private static final String COUNT = "SELECT COUNT(1) FROM SEQUENCE WHERE SEQNAME = ?";

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    /**
     * Runs the count on the given manager and returns the first column of its single row as text.
     */
    private static String count(DatabaseManager broker, String seqName) throws Exception {
        broker.performPreparedSQL(COUNT, new String[] { seqName }, new int[] { Types.VARCHAR });
        return broker.fetchNextRow()[0];
    }

    @Test
    public void runsAPreparedQueryAndRollsBackATransaction() throws Exception {
        DatabaseManager broker = new DatabaseManager(null, "appPool", null);
        try {
            broker.performPreparedSQL("SELECT APP_ID, APP_NAME FROM APPLICATIONS WHERE APP_ID = ? AND PARENT_ID = ?",
                    new String[] { "0", "-1" }, new int[] { Types.INTEGER, Types.INTEGER });
            // Values come back as strings, and a fetch after the last row returns null.
            assertArrayEquals(new String[] { "0", "ROOT" }, broker.fetchNextRow());
            assertNull(broker.fetchNextRow());

            broker.startTransaction();
            broker.execute("INSERT INTO SEQUENCE(SEQNAME, SEQNUMBER) VALUES(?, ?)", new String[] { "DM_ROLLBACK", "7" },
                    new int[] { Types.VARCHAR, Types.INTEGER });
            assertTrue(broker.inTransaction());
            // The insert is visible to the same manager inside the transaction.
            assertEquals("1", count(broker, "DM_ROLLBACK"));
            broker.rollbackTransaction();
        } finally {
            broker.close();
        }
        DatabaseManager after = new DatabaseManager(null, "appPool", null);
        try {
            // A separate manager finds no row after the rollback, so the insert was undone.
            assertEquals("0", count(after, "DM_ROLLBACK"));
        } finally {
            after.close();
        }
    }

    @Test
    public void closeRollsBackWorkLeftOpenOnAPooledConnection() throws Exception {
        DatabaseManager broker = new DatabaseManager(null, "appPool", null);
        broker.startTransaction();
        broker.execute("INSERT INTO SEQUENCE(SEQNAME, SEQNUMBER) VALUES(?, ?)", new String[] { "DM_LEFT_OPEN", "1" },
                new int[] { Types.VARCHAR, Types.INTEGER });
        // Closed while the transaction is still open and uncommitted.
        broker.close();
        DatabaseManager next = new DatabaseManager(null, "appPool", null);
        try {
            assertEquals("0", count(next, "DM_LEFT_OPEN"));
            // The next lease finds nothing inserted and its connection back in auto-commit mode,
            // so close both rolled back the work and reset the pooled connection.
            assertTrue(next.getConnection(false).getAutoCommit());
        } finally {
            next.close();
        }
    }

    @Test
    public void providerNameReachesThePoolOfItsPrefix() throws Exception {
        // Only a provider name is given, and the pool is found from it.
        DatabaseManager broker = new DatabaseManager("coreProvider");
        try {
            broker.startTransaction();
            // startTransaction alone does not report a transaction; it shows as begun only after
            // the first statement runs.
            assertFalse(broker.inTransaction());
            broker.execute("INSERT INTO SEQUENCE(SEQNAME, SEQNUMBER) VALUES(?, ?)", new String[] { "DM_PROVIDER", "1" },
                    new int[] { Types.VARCHAR, Types.INTEGER });
            assertTrue(broker.inTransaction());
            broker.rollbackTransaction();
        } finally {
            broker.close();
        }
        DatabaseManager after = new DatabaseManager("coreProvider");
        try {
            assertEquals("0", count(after, "DM_PROVIDER"));
        } finally {
            after.close();
        }
    }

    @Test
    public void theSameQueryRunTwiceOnOneManagerReturnsItsRowsAgain() throws Exception {
        DatabaseManager broker = new DatabaseManager(null, "appPool", null);
        try {
            // Start 0 reads through a forward-only cursor, start 1 through a scrollable one that
            // the repeat reuses. Each start runs the plain query twice, then the prepared one twice.
            for (int start = 0; start < 2; start++) {
                broker.setStartIndex(start);
                for (int run = 0; run < 4; run++) {
                    if (run < 2)
                        broker.performSQL("SELECT X FROM SYSTEM_RANGE(1, 4)");
                    else
                        broker.performPreparedSQL("SELECT X FROM SYSTEM_RANGE(1, ?)", new String[] { "4" }, new int[] { Types.INTEGER });
                    List<String[]> rows = broker.fetchRows(-1);
                    // A start index of 1 skips the first of the four rows, leaving three rows that
                    // begin with 2.
                    assertEquals(4 - start, rows.size());
                    assertEquals(String.valueOf(start + 1), rows.get(0)[0]);
                }
            }
        } finally {
            broker.close();
        }
    }

    @Test
    public void performSQLRunsAnUpdateAndAStartRowAloneStillGivesItsPage() throws Exception {
        DatabaseManager broker = new DatabaseManager(null, "appPool", null);
        try {
            broker.execute("INSERT INTO SEQUENCE(SEQNAME, SEQNUMBER) VALUES(?, ?)", new String[] { "DM_UPDATE", "1" },
                    new int[] { Types.VARCHAR, Types.INTEGER });
            // performSQL returns the update count, here one row, for a lower-case update
            // statement.
            assertEquals(1, broker.performSQL("update SEQUENCE SET SEQNUMBER = 2 WHERE SEQNAME = 'DM_UPDATE'"));
            broker.performSQL("DELETE FROM SEQUENCE WHERE SEQNAME = 'DM_UPDATE'");
            assertEquals("0", count(broker, "DM_UPDATE"));

            // A start row of 3 with a count of 0 still returns the rows from 3 onward, which is
            // two of the four.
            broker.performSQL(broker.makePagingSql("SELECT X FROM SYSTEM_RANGE(1, 4)", 3, 0));
            List<String[]> rows = broker.fetchRows(-1);
            assertEquals(2, rows.size());
            // The value sits in the second column, so the paged query puts another column first.
            assertEquals("3", rows.get(0)[1]);
        } finally {
            broker.close();
        }
    }
}
