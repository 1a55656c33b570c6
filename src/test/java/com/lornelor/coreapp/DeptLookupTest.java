/*
 * Reaches ParentAction's protected department lookups through a small subclass and checks them
 * against the rows CoreappRows loads once. It covers a user's nearest department, matching by
 * organisation type, an organisation that stands for another, and empty text when nothing matches.
 */
package com.lornelor.coreapp;

import static org.junit.Assert.assertEquals;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Department lookups: ParentAction.getDeptUser* over the user tree of coreapp/rows.sql. HQ(1, type 01) >
 * Sales(2, type 0102) > {alice(4), Desk(8, type 010203, actual organisation HQ) > erin(9)}.
 */
public class DeptLookupTest {

    /** The lookups are protected helpers of the application's actions. */
    static class Lookup extends ParentAction {
        String deptOf(String userId, String orgType, boolean exact) throws Exception {
            // Loads the user by id with UserHelper first, because this form of getDeptUserID takes
            // the User itself.
            return getDeptUserID(new UserHelper().get(userId), orgType, exact);
        }

        String deptOfOrg(long id, String orgType) {
            // The id-taking form, always with non-exact matching.
            return getDeptUserID(id, orgType, false);
        }
    }

    @BeforeClass
    public static void rows() throws Exception {
        CoreappRows.load();
    }

    @Test
    public void findsTheDepartmentOfAUser() throws Exception {
        Lookup lookup = new Lookup();
        // alice (4) sits directly under Sales (2), and no type filter applies.
        assertEquals("2", lookup.deptOf("4", null, false));
        // a department answers with itself
        assertEquals("8", lookup.deptOf("8", null, false));
    }

    @Test
    public void matchesTheOrganisationTypeExactlyOrByPrefixAndPrefersTheActualOrganisation() throws Exception {
        Lookup lookup = new Lookup();
        // An exact "01" skips Sales (type 0102) and climbs to HQ. By prefix, Sales already
        // matches, since 0102 starts with 01.
        assertEquals("1", lookup.deptOf("4", "01", true));
        assertEquals("2", lookup.deptOf("4", "01", false));
        // Desk stands for HQ
        assertEquals("1", lookup.deptOf("9", null, false));
        // No department has type 99, so the lookup gives empty text rather than null.
        assertEquals("", lookup.deptOf("4", "99", true));
        assertEquals("2", lookup.deptOfOrg(4L, null));
        // Id 0 matches no user, which again gives empty text.
        assertEquals("", lookup.deptOfOrg(0L, null));
    }
}
