/*
 * Exercises ApplicationHelper against the pools named in the test configuration: building and
 * walking a two-level application tree, reading dated rows, rendering the JavaScript tree for a
 * role, and loading the Permission registry from APP_KEY values. The database is shared across
 * tests and not cleared, so each assertion looks for its own rows rather than exact totals.
 */
package com.lornelor.appframework.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.permission.Permission;
import com.lornelor.appframework.util.Configuration;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationHelperTest {

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    /**
     * Builds an unsaved application with isLastLevel "0"; the id is left unset and comes back from
     * add.
     */
    static Application app(String parentId, String level, String name, String key) {
        Application app = new Application();
        app.setParentId(parentId);
        app.setCurrentLevel(level);
        app.setIsLastLevel("0");
        app.setAppName(name);
        app.setAppKey(key);
        return app;
    }

    /**
     * Returns the id add gives the new row and closes the helper even when add throws, so no
     * connection is left open.
     */
    static String add(Application app) throws Exception {
        ApplicationHelper helper = new ApplicationHelper();
        try {
            return helper.add(app);
        } finally {
            helper.close();
        }
    }

    @Test
    public void buildsFindsAndPrunesTheApplicationTree() throws Exception {
        String first = add(app("0", "1", "Admin", "APP_TREE_ADMIN"));
        String second = add(app(first, "2", "Users", "APP_TREE_USERS"));
        ApplicationHelper helper = new ApplicationHelper();

        // A level-1 node under parent "0" is expected to be its own root reference.
        assertEquals(first, helper.get(first).getRootRef());
        assertTrue(helper.getChildren("0").contains(helper.get(first)));
        List<Application> children = helper.getChildren(first);
        assertEquals(1, children.size());
        assertEquals("Users", children.get(0).getAppName());
        assertEquals(first, helper.getParent(second).getAppId());
        // Ancestor ids run from the node itself upward, ending with "0".
        assertEquals(Arrays.asList(second, first, "0"), helper.getAllParentAppIds(second));
        // The path starts at /ROOT and adds each ancestor's name, e.g. "0", then Admin, then Users
        // gives /ROOT/Admin/Users.
        assertEquals("/ROOT/Admin/Users", helper.getPath(second));
        assertEquals(second, helper.getByKey("APP_TREE_USERS").getAppId());

        helper.delete(second);
        // After deleting the only child, get returns null and the parent reports no children.
        assertNull(helper.get(second));
        assertFalse(helper.hasChildren(first));
    }

    @Test
    public void readsRowsWhoseDateIsSet() throws Exception {
        Application dated = app("0", "1", "Dated", "APP_DATED");
        dated.setLastModifiedDate("2024-03-05");
        String id = add(dated);
        // Fetching the children of "0" must not fail on the date column, and the dated row must be
        // among them; contains relies on Application's equals.
        List<Application> children = new ApplicationHelper().getChildren("0");
        assertTrue(children.contains(new ApplicationHelper().get(id)));
    }

    @Test
    public void jsTreeNestsChildrenAndChecksTheRolesApplications() throws Exception {
        String top = add(app("0", "1", "JsAdmin", "APP_JS_ADMIN"));
        String child = add(app(top, "2", "JsUsers", "APP_JS_USERS"));
        DatabaseManager broker = new DatabaseManager(null, "appPool", null);
        try {
            // Grants role 77 only the child application, so the tree should mark the child checked
            // and leave its parent unchecked.
            broker.execute("INSERT INTO ROLE_APPLICATIONS(ROLE_ID, APP_ID) VALUES(?, ?)", new String[] { "77", child },
                    new int[] { Types.INTEGER, Types.INTEGER });
        } finally {
            broker.close();
        }
        String js = new ApplicationHelper().generateTreeJsInit("tree", "77");
        assertTrue(js, js.startsWith("var tree = new Array;"));
        // Other tests add top-level rows too, so the node's index is not fixed; the regex finds
        // the array slot whose checkbox name is appId plus the top id and reuses it for the
        // following checks.
        Matcher m = Pattern.compile("(tree\\[\\d+\\])\\['checkboxName'\\] = \"appId" + top + "\";").matcher(js);
        assertTrue(js, m.find());
        String node = m.group(1);
        assertTrue(js, js.contains(node + "['caption'] = \"JsAdmin\";"));
        assertFalse(js, js.contains(node + "['isChecked']"));
        assertTrue(js, js.contains(node + "['children'][0]['caption'] = \"JsUsers\";"));
        assertTrue(js, js.contains(node + "['children'][0]['isChecked'] = 1;"));
    }

    @Test
    public void permissionRegistryLoadsKeysFromApplications() throws Exception {
        String id = add(app("0", "1", "Registry", "APP_REGISTRY_KEY"));
        // load reads keys from the rows, so it runs after add has written the new one.
        Permission.load();
        assertTrue(Permission.isLoad());
        assertEquals(id, Permission.get("APP_REGISTRY_KEY"));
        assertEquals("APP_REGISTRY_KEY", Permission.getAppKey(id));
    }
}
