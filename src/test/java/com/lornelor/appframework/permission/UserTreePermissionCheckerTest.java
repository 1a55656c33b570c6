/*
 * Checks that UserTreePermissionChecker, built with a role id, narrows user id lists and single
 * Organization nodes to the holders of that role, using the rows loaded from the coreapp fixture.
 * Submission further requires the user to be active.
 */
package com.lornelor.appframework.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lornelor.base.Organization;
import com.lornelor.coreapp.CoreappRows;
import com.lornelor.util.StringList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UserTreePermissionChecker: alice(4) holds role 1, carol(6) role 2, bob(5) none and is inactive.
 */
public class UserTreePermissionCheckerTest {

    @BeforeClass
    public static void rows() throws Exception {
        // The checker reads users and roles from the loaded rows, so they must be in place before
        // any test builds one.
        CoreappRows.load();
    }

    @Test
    public void keepsOnlyUsersHoldingTheRoleAndSubmitsOnlyActiveOnes() {
        UserTreePermissionChecker checker = new UserTreePermissionChecker("1");
        StringList users = new StringList(new String[] { "4", "6", "5" });
        assertEquals(new StringList(new String[] { "4" }), checker.checkDownNode(users));
        assertArrayEquals(new Object[] { 4L }, checker.checkDownNodeDatas(new Object[] { 6L, 4L }));
        assertTrue(checker.checkDownNodeData(new Organization("coreProvider", 4L)));
        assertFalse(checker.checkDownNodeData(new Organization("coreProvider", 6L)));
        assertTrue(checker.isCanSubmit(new Organization("coreProvider", 4L)));
        assertFalse(checker.isCanSubmit(new Organization("coreProvider", 5L)));
        // A bare id string is refused even for alice, who holds the role; only an Organization
        // node is admitted here.
        assertFalse(checker.isCanSubmit("4"));
    }

    @Test
    public void anUnknownRoleFiltersNothingAndAdmitsNoSingleNode() {
        UserTreePermissionChecker checker = new UserTreePermissionChecker("99");
        StringList users = new StringList(new String[] { "4", "6" });
        // Role 99 has no holders, and the very same list instance comes back unfiltered, yet a
        // single node is still refused.
        assertSame(users, checker.checkDownNode(users));
        assertFalse(checker.checkDownNodeData(new Organization("coreProvider", 4L)));
    }
}
