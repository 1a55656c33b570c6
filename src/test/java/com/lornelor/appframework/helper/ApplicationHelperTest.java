package com.lornelor.appframework.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.permission.Permission;
import com.lornelor.appframework.util.Configuration;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationHelperTest {

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    static Application app(String parentId, String level, String name, String key) {
        Application app = new Application();
        app.setParentId(parentId);
        app.setCurrentLevel(level);
        app.setIsLastLevel("0");
        app.setAppName(name);
        app.setAppKey(key);
        return app;
    }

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

        assertEquals(first, helper.get(first).getRootRef());
        assertTrue(helper.getChildren("0").contains(helper.get(first)));
        List<Application> children = helper.getChildren(first);
        assertEquals(1, children.size());
        assertEquals("Users", children.get(0).getAppName());
        assertEquals(first, helper.getParent(second).getAppId());
        assertEquals(Arrays.asList(second, first, "0"), helper.getAllParentAppIds(second));
        assertEquals("/ROOT/Admin/Users", helper.getPath(second));
        assertEquals(second, helper.getByKey("APP_TREE_USERS").getAppId());

        helper.delete(second);
        assertNull(helper.get(second));
        assertFalse(helper.hasChildren(first));
    }

    @Test
    public void readsRowsWhoseDateIsSet() throws Exception {
        Application dated = app("0", "1", "Dated", "APP_DATED");
        dated.setLastModifiedDate("2024-03-05");
        String id = add(dated);
        List<Application> children = new ApplicationHelper().getChildren("0");
        assertTrue(children.contains(new ApplicationHelper().get(id)));
    }

    @Test
    public void permissionRegistryLoadsKeysFromApplications() throws Exception {
        String id = add(app("0", "1", "Registry", "APP_REGISTRY_KEY"));
        Permission.load();
        assertTrue(Permission.isLoad());
        assertEquals(id, Permission.get("APP_REGISTRY_KEY"));
        assertEquals("APP_REGISTRY_KEY", Permission.getAppKey(id));
    }
}
