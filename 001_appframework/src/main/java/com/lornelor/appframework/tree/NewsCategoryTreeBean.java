/*
 * Builds an in-memory tree of news categories, starting from key "0" and filtered by deptId, and
 * renders it as nested HTML tables inside a POST form. Built trees are cached per tree name.
 * renderHTML first calls populateJdbc, which builds a tree only when none is cached or reload is
 * set. It then merges the saved open-node ids with the toggle request from setOpen, stores the
 * result in the session, and renders recursively. Unlike leaves, nodes carry a doSubmit link on
 * their label: a single click follows that link and a double click toggles the node. Node ids are
 * assigned depth-first from 1 on each build, so the ids in oldopen only match positions in the
 * current build.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.NewsCategory;
import com.lornelor.coreapp.helper.NewsCategoryHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class NewsCategoryTreeBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewsCategoryTreeBean.class);

    /**
     * Passed as the first argument to every getChildren call. It is not part of the cache key, so
     * changing it does not rebuild an already cached tree unless reload is set.
     */
    private String deptId = "";
    /**
     * Cache of built Tree objects keyed only by treeName.
     */
    private Hashtable trees = new Hashtable();
    /**
     * Reset to 1 per build and incremented in pre-order, so the root category always gets id 1.
     */
    private int nextNodeId = 1;

    /**
     * Keys are the Integer ids of open nodes, and values are the same ids as strings. Entries
     * persist across renderHTML calls on this instance; only a negative open value removes one.
     */
    private Hashtable openIds = new Hashtable();
    private String treeName = "";
    private String treePage = "";
    private String leafPage = "";
    private String leafTarget = "";
    private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";
    private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";
    private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";
    private String treeStyle = "";
    private int openLevel = 0;
    private int absOpenLevel;
    /**
     * Colon-separated list of open ids, for example "2:5:".
     */
    private String oldopen = "";
    private boolean reload = false;


    public NewsCategoryTreeBean() {
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

    public String getTreePage() {
        return treePage;
    }

    public void setTreePage(String treePage) {
        this.treePage = treePage;
    }

    public String getLeafPage() {
        return leafPage;
    }

    public void setLeafPage(String leafPage) {
        this.leafPage = leafPage;
    }

    public String getLeafTarget() {
        return leafTarget;
    }

    public void setLeafTarget(String leafTarget) {
        this.leafTarget = leafTarget;
    }

    public String getTreeStyle() {
        return treeStyle;
    }

    public void setTreeStyle(String treeStyle) {
        this.treeStyle = treeStyle;
    }

    public int getOpen() {
        return openLevel;
    }

    /**
     * A zero or positive id opens that node and a negative id closes it. absOpenLevel keeps the
     * unsigned id for the anchor; for example, setOpen(-5) gives openLevel -5 and absOpenLevel 5.
     */
    public void setOpen(int openId) {
        this.openLevel = openId;
        absOpenLevel = (openId < 0 ? -openId : openId);
    }

    public String getOldopen() {
        return oldopen;
    }

    public void setOldopen(String oldopen) {
        this.oldopen = oldopen;
    }

    public boolean getReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setOpenImage(String openImage) {
        this.openImage = openImage;
    }

    public void setClosedImage(String closedImage) {
        this.closedImage = closedImage;
    }

    public void setLeafImage(String leafImage) {
        this.leafImage = leafImage;
    }

    /**
     * Synchronized so that builds do not interleave on nextNodeId. A null or empty name becomes
     * "default". Any exception discards the partly built tree, leaves the cache unchanged and
     * returns false, so the next call tries again.
     */
    public synchronized boolean populateJdbc() {
        boolean errorOccurred = false;

        if (treeName == null || treeName.length() == 0) {
            treeName = "default";
        }
        if (trees.get(treeName) != null && !reload) {
            return true;
        }
        Tree tree = new Tree("root");
        nextNodeId = 1;
        try {
            NewsCategory root = new NewsCategoryHelper().get("0");
            tree.addChild(buildNode(root));
        } catch (Exception e) {
            LOGGER.error("添加下级节点异常。", e);
            errorOccurred = true;
        }

        if (!errorOccurred) {
            trees.put(treeName, tree);
        }

        return !errorOccurred;
    }

    private TreeObject buildNode(NewsCategory newsCategory) throws FWException {
        // This local variable shadows the deptId field; the field is reached through this.deptId.
        String deptId = newsCategory.getPrimaryKey();
        // Every node, including the root, gets a doSubmit link built from its key, so renderNode
        // takes its linked-label branch.
        TreeNode node = new TreeNode(nextNodeId++, newsCategory.getCateName(), "javascript:doSubmit('" + deptId + "')");

        NewsCategoryHelper helper = new NewsCategoryHelper();
        // The raw-List cast means an element that is not a NewsCategory throws a
        // ClassCastException inside the loop. populateJdbc catches it.
        List<NewsCategory> children = (List<NewsCategory>) (List) helper.getChildren(this.deptId, deptId);
        for (NewsCategory dept : children) {
            if (dept.isLastLevel()) {
                node.addChild(buildLeaf(dept));
            } else {
                node.addChild(buildNode(dept));
            }
        }

        return node;
    }

    private TreeObject buildLeaf(NewsCategory newsCategory) {
        // renderLeaf HTML-escapes this link, and the browser decodes the entities back before it
        // runs the href.
        TreeLeaf leaf = new TreeLeaf(newsCategory.getCateName(), "javascript:doSubmit('" + newsCategory.getPrimaryKey() + "')");
        return leaf;
    }

    public final String renderHTML() {
        return renderHTML(null);
    }

    /**
     * Returns an error paragraph when the tree cannot be built. Otherwise it updates the open set
     * and emits the form.
     */
    public final String renderHTML(HttpServletRequest hsr) {
        if (!populateJdbc()) {
            return "<p><strong>The TreeBean has not been successfully " +
                    "initialised. Check the server's stdout for details." +
                    "</strong></p>";
        }

        if (hsr != null) {
            HttpSession session = hsr.getSession(false);
            // getSession(false) never creates a session. A non-empty saved value overrides
            // whatever setOldopen supplied.
            String tmpOldopen = (session != null ? (String) session.getAttribute(treeName + ".oldopen") : null);
            if (tmpOldopen != null && tmpOldopen.length() > 0) {
                oldopen = tmpOldopen;
            }
        }

        StringTokenizer st = new StringTokenizer(oldopen, ":");
        String id;
        while (st.hasMoreElements()) {
            try {
                id = st.nextToken();
                // Non-numeric tokens are skipped with a warning printed to stdout.
                openIds.put(Integer.valueOf(id), id);
            } catch (NumberFormatException e) {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }
        }
        // Example: with oldopen "2:5:", open=-5 leaves {2} and open=7 gives {2,5,7}. The default
        // open of 0 adds id 0, which no node has.
        if (openLevel >= 0) {
            openIds.put(new Integer(openLevel), String.valueOf(openLevel));
        } else {
            openIds.remove(new Integer(-openLevel));
        }
        StringBuffer openIdsStr = new StringBuffer();
        // Hashtable enumeration order is unspecified, so the ids may come out in a different
        // order; only which ids are present matters.
        Enumeration enum2 = openIds.elements();
        while (enum2.hasMoreElements()) {
            openIdsStr.append(enum2.nextElement()).append(":");
        }
        oldopen = openIdsStr.toString();

        if (hsr != null) {
            HttpSession session = hsr.getSession(false);
            if (session != null)
                session.setAttribute(treeName + ".oldopen", oldopen);
        }

        StringBuffer sb = new StringBuffer();

        // Clicking a linked node or leaf submits to the category-details command, and the response
        // opens in the window or frame named by leafTarget.
        sb.append("\n<Form method=\"post\" action=\"/" + Configuration.get("system.app.map.name") + "/command/ecIDPShowCategoryDetails\" name=\"menu\" target=\"" + escapeHtml(leafTarget) + "\">");

        sb.append(renderTree((Tree) trees.get(treeName)));

        sb.append("\n<table border=\"0\"><tr><td>\n");

        sb.append("<input type=\"hidden\" name=\"categoryId\" value=\"\" >\n");
        sb.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"" + oldopen + "\" >\n");

        sb.append("</td></tr></table>");
        sb.append("\n</Form>\n");

        return sb.toString();
    }

    private boolean isOpen(TreeNode node) {
        if (openIds.containsKey(new Integer(node.getId())))
            return true;
        else
            return false;
    }

    /**
     * Emits a row per child. An open node gets an extra indented row holding a nested table of its
     * children; a closed node's subtree is omitted.
     */
    private final String renderTree(Tree branch) {
        StringBuffer buff = new StringBuffer();
        buff.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if (treeStyle != null && treeStyle.length() > 0)
            buff.append(" class=\"").append(escapeHtml(treeStyle)).append("\"");
        buff.append(">\n");

        TreeObject branchObj;
        for (int i = 0; i < branch.size(); i++) {
            branchObj = branch.getChild(i);
            if (branchObj.getType() == Tree.NODE) {
                TreeNode node = (TreeNode) branchObj;
                buff.append(renderNode(node));
                if (isOpen(node)) {
                    buff.append("<tr><td>&nbsp;</td><td>").append(renderTree(node.getChildren())).append("</td></tr>");
                }
            } else {
                buff.append(renderLeaf((TreeLeaf) branchObj));
            }
        }
        buff.append("\n</TABLE>");

        return buff.toString();
    }

    /**
     * The folder icon reloads treePage with open=-id when the node is open and open=+id when it is
     * closed. For example, a closed node 3 links with open=3.
     */
    private final String renderNode(TreeNode node) {
        StringBuffer buff = new StringBuffer();

        boolean open = isOpen(node);

        buff.append("<tr><td><a ");

        // adjustScrollPosition scrolls to this anchor.
        if (absOpenLevel == node.getId()) {
            buff.append("name='A' ");
        }

        buff.append("href='").append(escapeHtml(treePage)).append("?");
        buff.append("oldopen=").append(oldopen).append("&open=").append(open ? -node.getId() : node.getId()).append("' target=\"_self\">");

        if (open) {
            buff.append("<img src='").append(escapeHtml(openImage)).append("' border='0'>");
        } else {
            buff.append("<img src='").append(escapeHtml(closedImage)).append("' border='0'>");
        }
        buff.append("</a>");

        buff.append("</td><td class=tree-item>");
        String link = node.getLink();
        if (link != null) {
            buff.append("<a href=\"");
            if (leafPage != null && leafPage.length() > 0)
                buff.append(escapeHtml(leafPage));
            buff.append(escapeHtml(link)).append("\" ");
            // treePage is JavaScript-escaped first and then HTML-escaped. The browser decodes the
            // attribute before running the script, so the script sees the JavaScript-escaped text.
            // For example, a"b becomes a\"b and then a\&quot;b.
            buff.append(" ondblclick='window.location=\"").append(escapeHtml(escapeJs(treePage))).append("?").append("oldopen=").append(oldopen).append("&open=").append(open ? -node.getId() : node.getId()).append("\";'");
            buff.append(">").append(escapeHtml(node.getName())).append("</a>");
        } else {
            // buildNode always supplies a link, so this plain-text branch is reached only for a
            // node whose link is null.
            buff.append(escapeHtml(node.getName()));
        }
        buff.append("</td></tr>");
        return buff.toString();
    }

    /**
     * When leafPage is set, it is prefixed to the leaf's link.
     */
    private final String renderLeaf(TreeLeaf leaf) {
        StringBuffer buff = new StringBuffer();

        buff.append("<tr><td>").append("<img src='").append(escapeHtml(leafImage)).append("' border='0'>").append("</td><td class=tree-item><a href=\"");
        if (leafPage != null && leafPage.length() > 0)
            buff.append(escapeHtml(leafPage));
        buff.append(escapeHtml(leaf.getLink())).append("\" ");
        buff.append(">").append(escapeHtml(leaf.getName())).append("</a></td></tr>");

        return buff.toString();
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped twice. A null result
     * is appended by StringBuffer as the text "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The backslash is replaced first so the backslashes added for the quotes are not doubled
     * again.
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    /**
     * Jumps to anchor A and then scrolls up 20 pixels. It has an effect only when some rendered
     * node's id equals absOpenLevel.
     */
    public String adjustScrollPosition() {
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
    }

}
