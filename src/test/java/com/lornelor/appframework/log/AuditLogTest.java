/*
 * Checks that AuditLogManager writes a logon or logout page visit only when the entry's
 * setLogForLogonAndLogout flag is true, counting AUDIT_LOGS rows by PAGE_VISITED.
 */
package com.lornelor.appframework.log;

import static org.junit.Assert.assertEquals;

import com.lornelor.coreapp.CoreappRows;
import com.lornelor.coreapp.data.AuditLog;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of AuditLogManager: logon/logout entries.
 */
public class AuditLogTest {

    @BeforeClass
    public static void rows() throws Exception {
        CoreappRows.load();
        // The table is emptied once so the counts below start from zero.
        CoreappRows.execute("DELETE FROM AUDIT_LOGS");
    }

    private static AuditLog entry(String page, boolean logonLogout) {
        AuditLog log = new AuditLog();
        log.setUserId("4");
        log.setIpAddress("127.0.0.1");
        log.setPageVisited(page);
        log.setLogForLogonAndLogout(logonLogout);
        return log;
    }

    /**
     * Returns the count as the string CoreappRows.query yields, hence the "0" and "1" comparisons.
     */
    private static String rows(String page) throws Exception {
        return CoreappRows.query("SELECT COUNT(*) FROM AUDIT_LOGS WHERE PAGE_VISITED = ?", page);
    }

    @Test
    public void logonAndLogoutAreWrittenOnlyWhenTheEntryAsksForIt() throws Exception {
        AuditLogManager manager = new AuditLogManager();
        manager.log(entry("/ecAdminAuthenticate", false));
        // With the flag false nothing is written for the logon page; with it true each page gets
        // exactly one row.
        assertEquals("0", rows("/ecAdminAuthenticate"));
        manager.log(entry("/ecAdminAuthenticate", true));
        manager.log(entry("/ecAdminLogout", true));
        assertEquals("1", rows("/ecAdminAuthenticate"));
        assertEquals("1", rows("/ecAdminLogout"));
    }
}
