/*
 * Exercises shared helper operations through ApplicationHelper: paged searches through Paging and
 * through a PageInfo maker built from an id query, copying a file into a BLOB column and back, id
 * generation from a sequence table and from a database sequence, and id generation inside a
 * caller's transaction. Rows added here stay in the shared database, so each test scopes its
 * queries to rows it created.
 */
package com.lornelor.appframework.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.PageInfoSessionMakerByIdsViaHelper;
import com.lornelor.appframework.util.Paging;
import com.lornelor.appframework.util.QueryObject;
import com.lornelor.util.PageInfo;
import com.lornelor.util.StringList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParentHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    @Test
    public void pagesThroughApplicationsWithPaging() throws Exception {
        // parent is final because the anonymous PageInfo maker below reads it.
        final String parent = ApplicationHelperTest.add(ApplicationHelperTest.app("0", "1", "Pages", "APP_PAGES"));
        List<String> ids = new ArrayList<String>();
        for (int n = 1; n <= 5; n++) {
            ids.add(ApplicationHelperTest.add(ApplicationHelperTest.app(parent, "2", "Page" + n, "APP_PAGE" + n)));
        }
        QueryObject query = new QueryObject();
        query.setQueryString(new Application().getSelectAllSqlString() + " WHERE PARENT_ID=? ORDER BY APP_ID");
        query.setParaValues(new String[] { parent });
        query.setParaTypes(new int[] { java.sql.Types.INTEGER });
        query.setIsPrepared(true);
        // With five children and two per page, page "2" is expected to hold the third and fourth
        // ids (indexes 2 and 3) in APP_ID order.
        Paging paging = new Paging("2", 5, 2);
        paging.setQueryObject(query);

        List<Application> page = new ApplicationHelper().search(paging);
        assertEquals(2, page.size());
        assertEquals(ids.get(2), page.get(0).getAppId());
        assertEquals(ids.get(3), page.get(1).getAppId());

        // getDataIds is overridden so the maker pages over this parent's ids only; it must report
        // all five as the total and produce the same page as search.
        PageInfo info = new PageInfoSessionMakerByIdsViaHelper(null, "apps", 2, 2, null, new ApplicationHelper()) {
            @Override
            protected StringList getDataIds(Object helper) throws Exception {
                return ((ApplicationHelper) helper).getQueryDataIds(
                        "SELECT APP_ID FROM APPLICATIONS WHERE PARENT_ID=? ORDER BY APP_ID", new String[] { parent });
            }
        }.getPageInfo();
        assertEquals(5, info.getTotal());
        assertEquals(page, info.getDatas());
    }

    @Test
    public void savesAFileIntoABlobAndTheBlobBackToAFile() throws Exception {
        File dir = tmp.getRoot();
        byte[] bytes = new byte[20000];
        // A fixed seed gives the same 20000 bytes every run, so a failure is reproducible.
        new Random(7).nextBytes(bytes);
        File in = new File(dir, "in.bin");
        Files.write(in.toPath(), bytes);
        ApplicationHelper helper = new ApplicationHelper();
        try {
            helper.getBroker().execute("CREATE TABLE IF NOT EXISTS PH_FILES (FILE_ID VARCHAR(20) PRIMARY KEY, CONTENT BLOB)",
                    new String[0], new int[0]);
            // The row with key f1 is created first, with CONTENT left empty, for saveFileToBlob to
            // fill.
            helper.getBroker().execute("INSERT INTO PH_FILES(FILE_ID) VALUES(?)", new String[] { "f1" },
                    new int[] { java.sql.Types.VARCHAR });
            assertTrue(helper.saveFileToBlob(in.getPath(), "PH_FILES", "CONTENT", "FILE_ID", "f1"));
            File out = new File(dir, "out.bin");
            assertTrue(helper.saveBlobToFile("PH_FILES", "CONTENT", "FILE_ID", "f1", out.getPath()));
            assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
            // A key with no row makes saveBlobToFile return false rather than throw.
            assertFalse(helper.saveBlobToFile("PH_FILES", "CONTENT", "FILE_ID", "none", new File(dir, "none").getPath()));
        } finally {
            helper.close();
        }
    }

    @Test
    public void idsComeFromTheSequenceTableAndFromASequence() throws Exception {
        ApplicationHelper helper = new ApplicationHelper();
        // The sequence table's counter is shared regardless of the name's case: "PH_IDS" then
        // "ph_ids" give 1 and 2.
        assertEquals("1", helper.generateNonOracleID("PH_IDS"));
        assertEquals("2", helper.generateNonOracleID("ph_ids"));
        // Each generateOracleId call advances S_APPLICATION_ID by one, and with
        // setUseOracleSequence(true) generateId is expected to draw its next value from that same
        // sequence, hence next + 2.
        long next = Long.parseLong(helper.generateOracleId("S_APPLICATION_ID"));
        assertEquals(next + 1, Long.parseLong(helper.generateOracleId("S_APPLICATION_ID")));
        helper.setUseOracleSequence(true);
        assertEquals(next + 2, Long.parseLong(helper.generateId(new Application())));
        helper.close();
    }

    @Test
    public void tableIdLeavesTheCallersTransactionOpen() throws Exception {
        ApplicationHelper helper = new ApplicationHelper();
        Application app = ApplicationHelperTest.app("0", "1", "RolledBack", "APP_ROLLED_BACK");
        // generateId runs inside the open transaction; the test expects it not to commit, so the
        // rollback also removes the row _add wrote and a fresh helper finds nothing.
        helper.startTransaction();
        app.setPrimaryKey(helper.generateId(app));
        helper._add(app);
        helper.rollbackTransaction();
        helper.close();
        assertNull(new ApplicationHelper().get(app.getAppId()));
    }
}
