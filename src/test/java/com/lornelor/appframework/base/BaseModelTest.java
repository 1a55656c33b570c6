/*
 * Exercises the base model classes against a live database reached through the "coreProvider"
 * provider: catalog properties and trees, data records and copies, roles with permissions, and
 * change logging. Class setup loads the test config and database configuration once, and every
 * test then builds fresh rows through the model and the CoreappRows helper. Most checks re-read a
 * row through a new wrapper object, so each assertion shows what was stored, not what an in-memory
 * object still holds.
 */
package com.lornelor.appframework.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.coreapp.CoreappRows;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.catalog.CatalogMgr;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The base classes over the model of the core provider.
 */
public class BaseModelTest {
    /**
     * Provider name passed to every model, wrapper and DatabaseManager in this class.
     */
    static final String P = "coreProvider";

    @BeforeClass
    public static void loadPools() throws Exception {
        // The config file has to be in memory before DatabaseConfiguration.load() runs, since the
        // pools it builds are described there.
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    /**
     * Creates and saves a catalog through CatalogMgr and returns its id; a null up makes a
     * top-level catalog, otherwise the parent is looked up by id first. A failed save fails the
     * test with the model's error message.
     */
    static long newCatalog(String name, Long up) {
        CatalogMgr mgr = ModelFactory.getCatalogMgr(P);
        Catalog c = mgr.newObject();
        c.setName(name);
        if (up != null) {
            c.setUp(mgr.get(up));
        }
        assertTrue(c.getErrorMessage(), c.save());
        return (Long) c.getObjectId();
    }

    @Test
    public void catalogsAndDataKeepPropertiesTreesRelationsAndCopies() throws Exception {
        long root = newCatalog("D4 root", null);
        BaseCatalog cat = new BaseCatalog(P, root);
        // The && chain stops at the first setter that returns false, so a single assertTrue covers
        // all four calls.
        assertTrue(cat.setName("D4 renamed") && cat.setStatus(3) && cat.setOrder(7) && cat.save());
        assertTrue(cat.setPropInt("size", 12));
        // addProp appends to the stored list rather than replacing it, so tags reads back as a, b,
        // c.
        assertTrue(cat.setProp("tags", new String[] {"a", "b"}) && cat.addProp("tags", "c"));

        BaseCatalog read = new BaseCatalog(P, root);
        assertEquals("D4 renamed", read.getName());
        assertEquals(3, read.getStatus());
        assertEquals(7, read.getOrder());
        assertEquals(12, read.getPropInt("size", -1));
        assertArrayEquals(new String[] {"a", "b", "c"}, read.getProp("tags"));
        assertTrue(read.deleteProp("tags"));
        // Once deleted, a multi-valued property reads back as an empty array, not null.
        assertArrayEquals(new String[0], new BaseCatalog(P, root).getProp("tags"));

        long first = newCatalog("first", root);
        long second = newCatalog("second", null);
        BaseCatalog child = new BaseCatalog(P, second);
        // Moving second under root with the largest order sorts it after first, so first's next
        // sibling is second and second's previous sibling is first.
        assertTrue(child.setUp(root) && child.setOrder(Integer.MAX_VALUE) && child.save());
        assertEquals(second, new BaseCatalog(P, first).getNextCatalogID());
        assertEquals(first, new BaseCatalog(P, second).getPreviousCatalogID());
        long grandChild = newCatalog("grand child", second);
        // getAllUpID(true) lists the chain from the top down, including the catalog itself: root,
        // second, grand child.
        assertTrue(Arrays.equals(new long[] {root, second, grandChild}, new BaseCatalog(P, grandChild).getAllUpID(true)));
        // Root has three catalogs below it (first, second, grand child), so the count of 4
        // includes root itself.
        assertEquals(4, new BaseCatalog(P, root).findDownIDs(0, null).length);

        BaseData data = new BaseData(P);
        long userId = CoreappRows.user("d4owner", "secret");
        long dataId = data.createData(0, userId, P);
        assertTrue(dataId > 0);
        BaseData loaded = new BaseData(P, dataId);
        assertEquals(userId, loaded.getUserID());
        assertTrue(loaded.setPropString("title", "Hello"));
        assertNotNull(cat.addData(dataId));
        assertTrue(Arrays.equals(new long[] {dataId}, new BaseCatalog(P, root).getDataIDs()));
        assertNotNull(cat.getDataRelation(dataId));

        BaseData copy = loaded.copyTo(P);
        assertEquals("Hello", copy.getPropString("title"));
        BaseCatalog treeCopy = new BaseCatalog(P, root).copyTo(P, true);
        // Copying with the flag true brings the whole subtree (again 4 ids) and the catalog's own
        // properties, such as size = 12.
        assertEquals(4, treeCopy.findDownIDs(0, null).length);
        assertEquals(12, treeCopy.getPropInt("size", -1));

        assertTrue(cat.deleteData(dataId));
        assertEquals(0, new BaseCatalog(P, root).getDataIDs().length);
        assertTrue(new BaseCatalog(P, root).delete());
        // Deleting root also removes its descendants, so a wrapper on grand child finds no row.
        assertNull(new BaseCatalog(P, grandChild).getId());
        assertTrue(loaded.delete());
    }

    @Test
    public void rolesHoldPermissionsAndUsersHoldRoles() throws Exception {
        Permission permission = new Permission(P, false);
        Permission read = permission.add("D4_PERM_READ");
        Permission write = permission.add("D4_PERM_WRITE");
        assertEquals(read.getObjectID(), permission.getByKey("D4_PERM_READ").getObjectID());
        permission.load();
        assertTrue(permission.isLoad());

        // Role, Permission and UserRole are built with false and used as factories: add creates
        // and stores a row and returns a wrapper for it.
        Role role = new Role(P, false).add("D4 editor");
        assertTrue(role.addPermission(read) && role.addPermission(write));
        assertTrue(role.hasPermission(write));
        assertTrue(role.removePermission(write));
        assertFalse(role.hasPermission(write));
        // Reading the role again shows that both the addition and the removal of a permission were
        // stored.
        Role reloaded = new Role(P, false).get(role.getObjectID());
        assertTrue(reloaded.hasPermission(read));
        assertFalse(reloaded.hasPermission(write));
        assertEquals(Arrays.asList("D4_PERM_READ"), Arrays.asList(reloaded.getPermission().get(0).getKey()));

        Object userId = CoreappRows.user("d4roles", "secret");
        UserRole link = new UserRole(P, false).add(userId, role.getObjectID());
        assertNotNull(link);
        List<UserRole> roles = new UserRole(P, false).getByUserID(userId);
        assertEquals(1, roles.size());
        assertEquals("D4 editor", roles.get(0).getRole().getName());

        assertTrue(new Role(P, false).get(role.getObjectID()).delete());
        // Deleting the role also drops the user-role link made above.
        assertTrue(new UserRole(P, false).getByUserID(userId).isEmpty());
    }

    @Test
    public void eachLoggedChangeWritesOneLogRecord() throws Exception {
        // The created data row's id goes straight into the wrapper used for the logged changes.
        BaseData data = new BaseData(P, new BaseData(P).createData(0, CoreappRows.user("d4log", "secret"), P), true);
        data.setClassBaseActionID(1000);
        // This write happens before the name map is set, and the query below finds exactly two
        // records, so it leaves no matching log row.
        assertTrue("a property is written before any names are mapped", data.setPropString("size", "9"));
        Map<String, String> names = new HashMap<String, String>();
        names.put("title", "Title");
        data.setPropNameMap(names);
        // each request thread's own request goes into its records
        SystemLog log = SystemLog.getInstance(Configuration.get("system.logdata.provider", P));
        log.setRequest(request("10.0.0.1"));
        Thread other = new Thread(() -> log.setRequest(request("10.0.0.2")));
        other.start();
        other.join();
        try {
            assertTrue(data.setStatus(2));
        } finally {
            // Clears this thread's request so later log records on the thread carry no stale
            // request.
            log.setRequest(null);
        }
        assertTrue(data.setPropString("title", "New"));

        DatabaseManager db = new DatabaseManager(P);
        db.setFilterFlag(false);
        try {
            // DETAIL starts with the data id followed by the @&# separator, so the LIKE pattern
            // matches only this record's entries.
            db.performPreparedSQL("SELECT EVENT_ID, DETAIL, IP FROM M_LOG WHERE DETAIL LIKE ? ORDER BY ID", new String[] {data.getId() + "@&#%"}, new int[] {java.sql.Types.VARCHAR});
            List<String[]> rows = db.fetchRows(10);
            assertEquals(2, rows.size());
            assertEquals("10.0.0.1", rows.get(0)[2]);
            assertEquals("1005", rows.get(0)[0]);
            // The fields are the id, an empty field, the changed name, the old value and the new
            // value; status goes from 0 to 2.
            assertEquals(data.getId() + "@&#@&#状态@&#0@&#2", rows.get(0)[1]);
            assertEquals("1102", rows.get(1)[0]);
            // The map turns property title into the logged name Title; the old value is empty
            // because title was never set before.
            assertEquals(data.getId() + "@&#@&#Title@&#@&#New", rows.get(1)[1]);
        } finally {
            db.close();
        }
    }

    /**
     * Builds a request proxy that answers getRemoteAddr with the given ip and returns null for
     * every other method.
     */
    private static HttpServletRequest request(String ip) {
        return (HttpServletRequest) Proxy.newProxyInstance(BaseModelTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? ip : null);
    }
}
