/*
 * Checks rules of the model layer through ModelFactory under one provider: login timeout and IP
 * binding, a single login per account, case-insensitive permission keys with an optional
 * operation, finding by field or property, catalog cycles, and ownership of objects made in a
 * transaction. Users are inserted through CoreappRows with password "pw" and then read back
 * through the user manager. Tests that change Configuration restore the value in a finally, so
 * later tests see the usual setting.
 */
package com.lornelor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.authentication.AuthenticationClass;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.coreapp.CoreappRows;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.catalog.CatalogMgr;
import com.lornelor.model.data.Data;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.model.rbac.Operation;
import com.lornelor.model.rbac.PermissionMgr;
import com.lornelor.model.rbac.PermissionSession;
import com.lornelor.model.user.User;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModelRulesTest {
    /**
     * Provider name passed to every ModelFactory lookup.
     */
    static final String P = "coreProvider";

    @BeforeClass
    public static void loadPools() throws Exception {
        // CoreappRows reads the app.db settings loaded here, so the users it inserts use the same
        // config as the pools.
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    static User user(String loginName) throws Exception {
        // Each test passes its own login name so the inserted rows don't collide.
        CoreappRows.user(loginName, "pw");
        return ModelFactory.getUserMgr(P).getUser(loginName);
    }

    static LoginInfo login(User user, String ip) {
        Login login = ModelFactory.getLogin(P);
        // Gets a fresh LoginInfo with no request or session and sets only its IP. user.login then
        // fills it in, including the sid used afterwards.
        LoginInfo info = login.getLoginInfo(null, null, false);
        info.setLoginIp(ip);
        assertTrue(user.login(null, user.getLoginName(), "pw", info, 0, null));
        return info;
    }

    @Test
    public void loginsTimeOutAndAreBoundToTheirIp() throws Exception {
        Login login = ModelFactory.getLogin(P);
        LoginInfo info = login(user("rules-ip"), "10.0.0.1");
        assertTrue(login.isLogin(info.getSid(), "10.0.0.1"));
        // The same sid from another address is not logged in, because a login is bound to its IP.
        assertFalse(login.isLogin(info.getSid(), "10.0.0.2"));
        // A 1 ms timeout lets the 10 ms sleep expire the login. The finally puts back 1800000 ms,
        // which is 30 minutes, for the other tests.
        Configuration.set("singleSignOn.defaultTimeout", "1");
        try {
            Thread.sleep(10);
            assertNull(login.getLoginInfo(info.getSid()));
        } finally {
            Configuration.set("singleSignOn.defaultTimeout", "1800000");
        }
        // Logging out the expired sid reports false, since the login is already gone.
        assertFalse(login.logout(info.getSid()));
    }

    @Test
    public void onlyOneLoginPerAccountLogsOutTheOthers() throws Exception {
        User user = user("rules-once");
        LoginInfo first = login(user, "10.0.0.3");
        Configuration.set("system.login.once.with.same.login.name", "true");
        try {
            AuthenticationClass auth = new AuthenticationClass();
            auth.authenticate("rules-once", "pw");
            assertTrue(auth.getMessage(), auth.getMessage().contains("10.0.0.3"));
        } finally {
            Configuration.set("system.login.once.with.same.login.name", "false");
        }
        // The first sid no longer resolves, leaving exactly one login, the new one, for this user.
        assertNull(ModelFactory.getLogin(P).getLoginInfo(first.getSid()));
        assertEquals(1, ModelFactory.getLogin(P).getLoginInfos(user.getObjectId()).size());
    }

    @Test
    public void permissionKeysIgnoreCaseAndMayNameOneOperation() throws Exception {
        CatalogMgr catalogs = ModelFactory.getCatalogMgr(P);
        Data role = ModelFactory.getDataMgr(P).create(null, null, null, null);
        // "Rules_Any" names a whole key, while "RULES_ONE:read" grants only the read operation on
        // RULES_ONE.
        for (String key : new String[] {"Rules_Any", "RULES_ONE:read"}) {
            Catalog c = catalogs.newObject();
            c.setName(key);
            assertTrue(c.save() && role.addCatalog(c));
        }
        User user = user("rules-perm");
        // The relation links the user to the role object that holds both catalogs, and that link
        // is how the permission session finds the keys.
        assertNotNull(ModelFactory.getRelationMgr(P).create(null, user.getObjectId(), role.getObjectId(), null, 0));
        PermissionSession session = PermissionMgr.getInstance(P).getPermissionSession(user.getObjectId());
        // Lower-case lookups match mixed-case keys, and a key without an operation grants any
        // operation, here DELETE.
        assertTrue(session.hasPermission("rules_any", Operation.DELETE));
        assertTrue(session.hasPermission("rules_one", Operation.READ));
        assertFalse(session.hasPermission("rules_one", Operation.UPDATE));
        // A null operation does not match a key limited to read, and a user with no role has no
        // permission at all.
        assertFalse(session.hasPermission("rules_one", null));
        assertFalse(PermissionMgr.getInstance(P).getPermissionSession(user("rules-none").getObjectId()).hasPermission("rules_any", null));
    }

    @Test
    public void findsByFieldOrPropertyAndRejectsUnknownFields() {
        Data data = ModelFactory.getDataMgr(P).newObject();
        data.setName("rules-find");
        assertTrue(data.setProp("colour", "teal"));
        assertTrue(data.save());
        // A plain name is looked up as a property of the data.
        FindResult byProp = ModelFactory.getDataMgr(P).find(new FindProperty("colour", "teal"), null, true, 1, 0);
        assertEquals(1, byProp.size());
        assertEquals("teal", ((Data) byProp.iterator().next()).getPropString("colour"));
        // A leading underscore names a field of the object instead, so "_name" finds by name. An
        // unknown field such as "_colour" gives null rather than an empty result.
        assertEquals(1, ModelFactory.getDataMgr(P).find(new FindProperty("_name", "rules-find"), null, true, 1, 0).size());
        assertNull(ModelFactory.getDataMgr(P).find(new FindProperty("_colour", "teal"), null, true, 1, 0));
    }

    @Test
    public void aCatalogCannotMoveBelowItsOwnDescendant() {
        Catalog top = ModelFactory.getCatalogMgr(P).newObject();
        top.setName("rules-top");
        assertTrue(top.save());
        Catalog down = top.createDown("rules-down");
        // down is top's child, so making top a child of down is refused from either side, and top
        // keeps no parent.
        assertFalse(down.addDown(top));
        assertFalse(top.setUp(down));
        assertNull(ModelFactory.getCatalogMgr(P).get(top.getObjectId()).getUp());
    }

    @Test
    public void objectsMadeInATransactionBelongToItsUser() throws Exception {
        User user = user("rules-tran");
        // genTran ties objects created after it to the user until that transaction is released.
        Long tran = ModelFactory.genTran(user);
        try {
            Data data = ModelFactory.getDataMgr(P).newObject();
            assertTrue(data.save());
            assertEquals(user.getObjectId(), data.getUser().getObjectId());
            // Releasing a different id leaves this transaction in force, so new objects still
            // belong to the user.
            ModelFactory.releaseTran(tran + 1);
            assertEquals(user.getObjectId(), ModelFactory.getDataMgr(P).newObject().getUser().getObjectId());
        } finally {
            ModelFactory.releaseTran(tran);
        }
        // Once its own id is released, new objects have no user.
        assertNull(ModelFactory.getDataMgr(P).newObject().getUser());
    }
}
