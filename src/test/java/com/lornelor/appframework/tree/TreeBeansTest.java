/*
 * Renders each kind of tree bean over the coreapp fixture rows and checks its HTML by substring:
 * form actions, node names, doSubmit calls, icons and open/close links. Every bean is set up
 * through its setters, usually with a starting department, user or owner, and with ALL_OPEN as the
 * old open list so deeper levels show. What each tree must leave out, such as users in department
 * trees, hidden departments or other entries, is checked with hasNot.
 */
package com.lornelor.appframework.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornelor.coreapp.CoreappRows;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tree beans render their trees from the rows of coreapp/rows.sql
 * (ROOT > HQ > {Sales > {alice, bob(inactive), Desk > erin}, Secret(hidden) > dan, carol}).
 */
public class TreeBeansTest {

    /** Node ids are handed out depth first from 1, so this opens every node of these small trees. */
    private static final String ALL_OPEN = "1:2:3:4:5:6:7:8:9:10:11:12:";

    @BeforeClass
    public static void rows() throws Exception {
        // The beans query the loaded rows, so these must be in place before any renderHTML.
        CoreappRows.load();
    }

    /** Some beans escape the quotes of their doSubmit links; a browser reads both forms alike. */
    private static void has(String html, String... parts) {
        html = html.replace("&#39;", "'");
        for (String part : parts) {
            assertTrue("missing " + part + " in " + html, html.contains(part));
        }
    }

    /**
     * Applies the same quote normalisation as has, so an escaped quote cannot hide an unwanted
     * part.
     */
    private static void hasNot(String html, String... parts) {
        html = html.replace("&#39;", "'");
        for (String part : parts) {
            assertFalse("unexpected " + part + " in " + html, html.contains(part));
        }
    }

    @Test
    public void departmentTreeOpensAndClosesAndPostsTheChosenDepartment() throws Exception {
        DeptTreeBean closed = new DeptTreeBean();
        closed.setDeptId("0");
        closed.setTreePage("tree.jsp");
        // With nothing open only ROOT shows, with a closed-folder icon and a link that keeps the
        // old open list and opens node 1.
        String html = closed.renderHTML();
        has(html, "action=\"/ctx/command/ecAdminUMShowUserDetails\"", "ROOT", "src='/ctx/images/zh_CN/fldc.gif'",
                "tree.jsp?oldopen=0:&open=1");
        hasNot(html, "HQ");

        DeptTreeBean open = new DeptTreeBean();
        open.setDeptId("0");
        open.setTreePage("tree.jsp");
        // Opens every node, so all departments become visible.
        open.setOldopen(ALL_OPEN);
        html = open.renderHTML();
        // departments only; Desk has no sub-department, so it is a leaf
        has(html, "fldo.gif", "HQ", "Sales", "Secret", "javascript:doSubmit('2')", "rgn.gif'", ">Desk</a>", "&open=-1");
        hasNot(html, "alice", "carol");
        // closing node 1 hides its children again
        open.setOpen(-1);
        html = open.renderHTML();
        hasNot(html, "HQ");
    }

    @Test
    public void userTreesShowUsersAndDepartments() throws Exception {
        BindUserTreeBean bind = new BindUserTreeBean();
        bind.setDeptId("2");
        bind.setOldopen(ALL_OPEN);
        // User links pass both the id and the name to doSubmit, and the form posts userId.
        has(bind.renderHTML(), "Sales", "doSubmit('4', 'alice')", "doSubmit('9', 'erin')", "name=\"userId\"");

        UserTreeBean users = new UserTreeBean();
        // Starting from two root departments, both of which appear.
        users.setRootIds(Arrays.asList("2", "3"));
        users.setOldopen(ALL_OPEN);
        has(users.renderHTML(), "Sales", "Secret", "doSubmit('5')", "doSubmit('7')");

        DeptUsersTreeBean deptUsers = new DeptUsersTreeBean();
        deptUsers.setDeptId("1");
        deptUsers.setOldopen(ALL_OPEN);
        String html = deptUsers.renderHTML();
        has(html, "/ctx/command/ecAdminDUMShowUsersOfDept", "name=\"deptId\"", "Sales", "Desk", "doSubmit('8')");
        // carol sits directly under HQ and is expected absent from this tree.
        hasNot(html, "carol");

        VisibleDomainsTreeBean visible = new VisibleDomainsTreeBean();
        visible.setDeptId("1");
        visible.setOldopen(ALL_OPEN);
        html = visible.renderHTML();
        has(html, "doSubmit('2', 'Sales')", "doSubmit('8', 'Desk')");
        // The hidden Secret department is left out of the visible-domains tree.
        hasNot(html, "Secret");
    }

    @Test
    public void dataTransferPickersOfferSingleAndGroupSends() throws Exception {
        DataTransferMixedDeptTreeBean mixedDept = new DataTransferMixedDeptTreeBean();
        mixedDept.setUserId("1");
        mixedDept.setPostAction("send.do");
        mixedDept.setOldopen(ALL_OPEN);
        String html = mixedDept.renderHTML();
        // Each department offers a single-send and a group-send link, titled in Chinese, and the
        // form posts the target node and the kind of send.
        has(html, "action=\"send.do\"", "ROOT", "HQ", "Sales", "Desk", "title='单发'", "title='群发'",
                "name=\"targetNodeId\"", "name=\"submitType\"");
        // Hidden departments and users are both left out of this department picker.
        hasNot(html, "Secret", "alice");

        DataTransferMixedUserTreeBean mixedUser = new DataTransferMixedUserTreeBean();
        mixedUser.setUserId("2");
        mixedUser.setOldopen(ALL_OPEN);
        html = mixedUser.renderHTML();
        // HQ lists its visible user carol; Sales shows its users and the Desk with erin
        has(html, "HQ", "doSubmit('6', '1')", "Sales", "doSubmit('4', '1')", "doSubmit('5', '1')", "Desk",
                "doSubmit('9', '1')", "doSubmit('8','2')");

        DataTransferSelectorDeptTreeBean selDept = new DataTransferSelectorDeptTreeBean();
        selDept.setRootNodeId("0");
        selDept.setOldopen(ALL_OPEN);
        html = selDept.renderHTML();
        has(html, "HQ", "Sales", "Desk");
        hasNot(html, "Secret", "alice");

        DataTransferSelectorUserTreeBean selUser = new DataTransferSelectorUserTreeBean();
        selUser.setRootIds(Arrays.asList("2"));
        selUser.setOldopen(ALL_OPEN);
        html = selUser.renderHTML();
        has(html, "Sales", "doSubmit('4', '1')", "erin");
        // an inactive user is still offered as a leaf
        has(html, "bob");

        DataTransferTopUserTreeBean top = new DataTransferTopUserTreeBean();
        top.setUserId("4");
        html = top.renderHTML();
        // Lists ROOT, HQ, Sales and alice with their values, posted as toUser, and leaves out
        // other users; no form of its own is rendered.
        has(html, "ROOT", "value=\"1\"", "HQ", "value=\"2\"", "Sales", "value=\"4\"", "alice", "name=\"toUser\"");
        hasNot(html, "carol", "bob", "<Form");
    }

    @Test
    public void categoryAndApplicationTreesPostTheChosenItem() throws Exception {
        EventCategoryTreeBean eventCategories = new EventCategoryTreeBean();
        eventCategories.setOldopen(ALL_OPEN);
        has(eventCategories.renderHTML(), "/ctx/command/ecAdminECMShowCategoryDetails", "System",
                "doSubmit('1')", "Login", "doSubmit('2')");

        EventTreeBean events = new EventTreeBean();
        events.setOldopen(ALL_OPEN);
        has(events.renderHTML(), "/ctx/command/ecAdminALMShowEventsOfCategory", "System", "doSubmit('3')");

        NewsCategoryTreeBean newsCategories = new NewsCategoryTreeBean();
        newsCategories.setDeptId("2");
        newsCategories.setOldopen(ALL_OPEN);
        String html = newsCategories.renderHTML();
        has(html, "/ctx/command/ecIDPShowCategoryDetails", "Notices", "Daily", "doSubmit('3')");
        // The news categories of department 2 leave out Other, which shows for department 1
        // instead.
        hasNot(html, "Other");

        NewsTreeBean news = new NewsTreeBean();
        news.setDeptId("1");
        news.setOldopen(ALL_OPEN);
        html = news.renderHTML();
        has(html, "/ctx/command/ecIDPShowNewsOfCategory", "Other", "doSubmit('4')");
        hasNot(html, "Notices");

        ApplicationTreeBean apps = new ApplicationTreeBean();
        apps.setOldopen(ALL_OPEN);
        has(apps.renderHTML(), "/ctx/command/ecAdminAMShowAppDetails", "Admin", "UserMgt", "doSubmit('903')");
    }

    @Test
    public void roleApplicationTreeChecksTheRolesApplications() throws Exception {
        RoleApplicationTreeBean bean = new RoleApplicationTreeBean();
        bean.setRoleId("1");
        String html = bean.renderHTML();
        // The role's applications are rendered as checked boxes in a form that updates them, while
        // 903 is listed unchecked.
        has(html, "/ctx/command/ecAdminRMUpdateRoleAppsMethod0", "value=\"902\" checked", "UserMgt", "AppDel");
        hasNot(html, "value=\"903\" checked");
    }

    @Test
    public void addressBookTreesShowTheOwnersGroupsAndEntries() throws Exception {
        TxbTreeBean txb = new TxbTreeBean();
        txb.setOwner("alice");
        txb.setPostAction("send.do");
        txb.setOldopen(ALL_OPEN);
        String html = txb.renderHTML();
        has(html, "Friends", "Bob B", "Club", "Cy C", "Family", "doSubmit('1','2')");
        // Mine and the doSubmit for item 5 are expected absent from alice's tree.
        hasNot(html, "Mine", "doSubmit('5','2')");

        TxbGroupTreeBean groups = new TxbGroupTreeBean();
        groups.setOwner("alice");
        groups.setPostAction("pick.do");
        groups.setOldopen(ALL_OPEN);
        html = groups.renderHTML();
        has(html, "name=\"itemId\"", "Friends", "doSubmit('3')", "Family");
        // The group tree lists groups only, not their entries.
        hasNot(html, "Bob B", "Mine");
    }
}
