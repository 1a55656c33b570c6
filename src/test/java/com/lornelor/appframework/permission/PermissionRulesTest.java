/*
 * Checks the permission rules against fixed rows, with two users logged in once for the whole
 * class through AuthenticationClass. Setup first makes sure both model users exist, makes carol
 * the root user, rewrites every transferred data row as sent by alice and rebuilds the receiver
 * table, and only then authenticates, so the session users see that state. Each test pairs allowed
 * and refused cases for one rule family; the licence switch is the only setting a test changes,
 * and it is turned back on after each test.
 */
package com.lornelor.appframework.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.authentication.AuthenticationClass;
import com.lornelor.appframework.helper.ApplicationHelper;
import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.coreapp.CoreappRows;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.User;
import com.lornelor.model.user.UserMgr;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of PermissionManager, DtePermission, InfoPermission and NetAdminPermission over the rows of
 * coreapp/rows.sql. Two logged-in users: "pt_carol" is the super user (rootID) and so holds every application,
 * "pt_alice" holds none. Alice sends data 1 (type 1) to carol; data 2 (type 4, dispatched to departments) goes to
 * both.
 */
public class PermissionRulesTest {

    /**
     * Shared by all tests and set only in logIn; the ids are the model users' object ids as
     * strings.
     */
    private static SessionUser carol;
    private static SessionUser alice;
    private static String carolId;
    private static String aliceId;

    @BeforeClass
    public static void logIn() throws Exception {
        CoreappRows.load();
        UserMgr users = (UserMgr) ModelFactory.getUserMgr(ParentAction.getProviderName());
        aliceId = modelUser(users, "pt_alice");
        carolId = modelUser(users, "pt_carol");
        // Set before either user authenticates, so rootID already names carol when the sessions
        // are built.
        Configuration.set("rootID", carolId);
        CoreappRows.execute("UPDATE TRANSFERED_DATA SET SENDER_ID = ?", aliceId);
        CoreappRows.execute("DELETE FROM TRANSFER_TO_USERS");
        // Data 1 has carol as its only receiver; data 2 has carol and alice.
        CoreappRows.execute("INSERT INTO TRANSFER_TO_USERS (DATA_ID, USER_ID) VALUES (1, ?), (2, ?), (2, ?)", carolId,
                carolId, aliceId);
        carol = new AuthenticationClass().authenticate("pt_carol", "secret");
        alice = new AuthenticationClass().authenticate("pt_alice", "secret");
    }

    private static String modelUser(UserMgr users, String loginName) throws Exception {
        User user = users.getUser(loginName);
        // Reuses an existing model user's id, otherwise creates the user with password "secret"
        // through CoreappRows.user, so reruns find the user instead of adding it again.
        return String.valueOf(user != null ? user.getObjectId() : CoreappRows.user(loginName, "secret"));
    }

    @After
    public void licenceOn() {
        // system.license.on is global; userCreationNeedsADepartmentWithLicencesLeft turns it off,
        // so it is put back after every test.
        Configuration.set("system.license.on", "true");
    }

    @Test
    public void applicationPermissionComesFromTheSessionUser() {
        assertTrue(PermissionManager.hasPermissionToApp(carol, "APP_ANY"));
        assertFalse(PermissionManager.hasPermissionToApp(alice, "APP_ANY"));
        // A null session user and an empty app key are both refused, even for the super user.
        assertFalse(PermissionManager.hasPermissionToApp(null, "APP_ANY"));
        assertFalse(PermissionManager.hasPermissionToApp(carol, ""));
    }

    @Test
    public void dataTransferRules() {
        // Carol may delete data type 3 but not 1, and alice, holding no application, is refused
        // type 3.
        assertTrue(DtePermission.hasPermissionToDeleteDataType(carol, "3"));
        assertFalse(DtePermission.hasPermissionToDeleteDataType(carol, "1"));
        assertFalse(DtePermission.hasPermissionToDeleteDataType(alice, "3"));

        assertTrue(DtePermission.isSelectorAndNotToDept("4", "1"));
        assertFalse(DtePermission.isSelectorAndNotToDept("4", "4"));
        assertFalse(DtePermission.isSelectorAndNotToDept("3", "1"));

        // Only the sender passes the sender check, and only a listed receiver passes the receiver
        // check for data 1.
        assertTrue(DtePermission.senderHasPermissionToData(alice, "1"));
        assertFalse(DtePermission.senderHasPermissionToData(carol, "1"));

        assertTrue(DtePermission.receiverHasPermissionToData(carol, "1"));
        assertFalse(DtePermission.receiverHasPermissionToData(alice, "1"));
        // dispatched to departments: a receiver also needs the data type's application
        assertTrue(DtePermission.receiverHasPermissionToData(carol, "2"));
        assertFalse(DtePermission.receiverHasPermissionToData(alice, "2"));

        // Same receiver rule, but given a user id string instead of a session user.
        assertTrue(DtePermission.isReceiverHasPermissionToData(carolId, "1"));
        assertFalse(DtePermission.isReceiverHasPermissionToData(aliceId, "1"));
    }

    @Test
    public void newsRules() {
        // Category 2 accepts news from carol, category 1 does not, and alice is refused even for
        // 2.
        assertTrue(InfoPermission.hasPermissionToAddNews(carol, "2"));
        assertFalse(InfoPermission.hasPermissionToAddNews(carol, "1"));
        assertFalse(InfoPermission.hasPermissionToAddNews(alice, "2"));

        // Only category 3 may be deleted; 0, 1 and 2 are refused even for the super user.
        assertTrue(InfoPermission.hasPermissionToDeleteNewsCategory(carol, "3"));
        assertFalse(InfoPermission.hasPermissionToDeleteNewsCategory(carol, "2"));
        assertFalse(InfoPermission.hasPermissionToDeleteNewsCategory(carol, "1"));
        assertFalse(InfoPermission.hasPermissionToDeleteNewsCategory(carol, "0"));

        assertTrue(InfoPermission.hasPermissionToCreateNewsCategory(carol, "1"));
        assertFalse(InfoPermission.hasPermissionToCreateNewsCategory(carol, "2"));
    }

    @Test
    public void userCreationNeedsADepartmentWithLicencesLeft() {
        // HQ: 10 licences, 3 used (Sales holds 2, carol 1); Sales: 2 licences, both used by alice and bob
        assertTrue(NetAdminPermission.hasPermissionToCreateNewUser(carol, "1"));
        // Sales, department 2, has no licences left, and alice, lacking the application, is
        // refused even HQ.
        assertFalse(NetAdminPermission.hasPermissionToCreateNewUser(carol, "2"));
        assertFalse(NetAdminPermission.hasPermissionToCreateNewUser(alice, "1"));
        Configuration.set("system.license.on", "false");
        // With licensing off the count no longer blocks Sales.
        assertTrue(NetAdminPermission.hasPermissionToCreateNewUser(carol, "2"));
        // users are no departments, and a department without a licence number is refused
        assertFalse(NetAdminPermission.hasPermissionToCreateNewUser(carol, "4"));
        assertFalse(NetAdminPermission.hasPermissionToCreateNewUser(carol, "8"));
    }

    @Test
    public void adminDeletionAndCreationRules() throws Exception {
        // Each delete check below allows one id and refuses others for carol, who holds every
        // application, so the refusals come from the rows themselves.
        assertTrue(NetAdminPermission.hasPermissionToDeleteRole(carol, "3"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteRole(carol, "2"));

        assertTrue(NetAdminPermission.hasPermissionToDeleteTemplate(carol, "2"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteTemplate(carol, "1"));

        assertTrue(NetAdminPermission.hasPermissionToAddNewRequestEvent(carol, "2"));
        assertFalse(NetAdminPermission.hasPermissionToAddNewRequestEvent(carol, "1"));

        assertTrue(NetAdminPermission.hasPermissionToDeleteEventCategory(carol, "3"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteEventCategory(carol, "2"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteEventCategory(carol, "1"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteEventCategory(carol, "0"));

        assertTrue(NetAdminPermission.hasPermissionToCreateNewEventCategory(carol, "1"));
        assertFalse(NetAdminPermission.hasPermissionToCreateNewEventCategory(carol, "2"));

        // hasPermissionToDeleteApp takes the Application row, so the ids are looked up first; 903
        // may be deleted, 902 and 901 may not.
        ApplicationHelper apps = new ApplicationHelper();
        assertTrue(NetAdminPermission.hasPermissionToDeleteApp(carol, apps.get("903")));
        assertFalse(NetAdminPermission.hasPermissionToDeleteApp(carol, apps.get("902")));
        assertFalse(NetAdminPermission.hasPermissionToDeleteApp(carol, apps.get("901")));

        assertTrue(NetAdminPermission.hasPermissionToDeleteDownloadType(carol, "6"));
        assertFalse(NetAdminPermission.hasPermissionToDeleteDownloadType(carol, "5"));
        // Alice is refused download type 6, which carol may delete, showing the application check
        // applies as well.
        assertFalse(NetAdminPermission.hasPermissionToDeleteDownloadType(alice, "6"));
    }
}
