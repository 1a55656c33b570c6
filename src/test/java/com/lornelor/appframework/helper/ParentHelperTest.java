package com.lornelor.appframework.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.Paging;
import com.lornelor.appframework.util.QueryObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParentHelperTest {

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
    }

    @Test
    public void pagesThroughApplicationsWithPaging() throws Exception {
        String parent = ApplicationHelperTest.add(ApplicationHelperTest.app("0", "1", "Pages", "APP_PAGES"));
        List<String> ids = new ArrayList<String>();
        for (int n = 1; n <= 5; n++) {
            ids.add(ApplicationHelperTest.add(ApplicationHelperTest.app(parent, "2", "Page" + n, "APP_PAGE" + n)));
        }
        QueryObject query = new QueryObject();
        query.setQueryString(new Application().getSelectAllSqlString() + " WHERE PARENT_ID=? ORDER BY APP_ID");
        query.setParaValues(new String[] { parent });
        query.setParaTypes(new int[] { java.sql.Types.INTEGER });
        query.setIsPrepared(true);
        Paging paging = new Paging("2", 5, 2);
        paging.setQueryObject(query);

        List<Application> page = new ApplicationHelper().search(paging);
        assertEquals(2, page.size());
        assertEquals(ids.get(2), page.get(0).getAppId());
        assertEquals(ids.get(3), page.get(1).getAppId());
    }

    @Test
    public void idsComeFromTheSequenceTableAndFromASequence() throws Exception {
        ApplicationHelper helper = new ApplicationHelper();
        assertEquals("1", helper.generateNonOracleID("PH_IDS"));
        assertEquals("2", helper.generateNonOracleID("ph_ids"));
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
        helper.startTransaction();
        app.setPrimaryKey(helper.generateId(app));
        helper._add(app);
        helper.rollbackTransaction();
        helper.close();
        assertNull(new ApplicationHelper().get(app.getAppId()));
    }
}
