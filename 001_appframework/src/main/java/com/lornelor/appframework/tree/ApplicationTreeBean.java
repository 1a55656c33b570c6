/*
 * Builds an expandable HTML tree of Application records and remembers which folders are open
 * between requests. populateJdbc loads the record with key "0" and, recursively, its children
 * through ApplicationHelper into a Tree, cached under the tree name and reused unless reload is
 * set. renderHTML calls populateJdbc first. It then merges the colon-separated open-id list, taken
 * from oldOpen or the session attribute "<treeName>.oldopen", with the toggle in openLevel, and
 * writes the merged list back. Finally it renders nested tables inside a form whose hidden field
 * carries that list. Node ids follow depth-first build order, so a stored open list matches the
 * same nodes only while the data keeps its shape.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.helper.ApplicationHelper;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationTreeBean {
    private static final Logger LOG = LoggerFactory.getLogger(ApplicationTreeBean.class);
    /**
     * Built trees keyed by tree name; each is built once and replaced only when reload is true.
     */
    private Hashtable treeCache = new Hashtable();
    /**
     * Next node id to hand out during a build; reset to 1 before every build, so the root gets 1
     * and its first non-leaf child gets 2.
     */
    private int nextNodeId = 1;
    /**
     * Open node ids as Integer key mapped to the decimal string; filled from oldOpen and openLevel
     * and kept across renderHTML calls on this bean.
     */
    private Hashtable openIds = new Hashtable();

    // configuration parameters
    private String treeName = "";
    private String treePage = "";
    private String leafPage = "";
    private String leafTarget = "";
    /**
     * Image paths are built once per bean from the configured application map name; the setters
     * below replace them.
     */
    private String openImage = "/"+ Configuration.get("system.app.map.name")+ "/images/zh_CN/fldo.gif";
    private String closedImage = "/"+ Configuration.get("system.app.map.name")+ "/images/zh_CN/fldc.gif";
    private String leafImage = "/"+ Configuration.get("system.app.map.name")+ "/images/zh_CN/rgn.gif";
    private String treeStyle = "";

    private int openLevel = 0;   // negative means close that one
    /**
     * Absolute id of the node last toggled; renderNode gives that node the anchor name 'A' for
     * adjustScrollPosition.
     */
    private int openId;
    /**
     * Colon-separated open ids such as "1:3:"; rebuilt on each render and echoed into every toggle
     * link and the hidden myOldOpen field.
     */
    private String oldOpen = "";

    private boolean reload = false;

    public ApplicationTreeBean() {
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
     * For example, setOpen(-5) asks renderHTML to close node 5 while openId stays 5, so the scroll
     * anchor still lands on it; 0 adds id 0, which no node has because ids start at 1.
     */
    public void setOpen(int open) {
        openLevel = open;
    
        openId = open < 0 ? -open : open;

    }

    public String getOldopen() {
        return oldOpen;
    }

    public void setOldopen(String oldopen) {
        oldOpen = oldopen;
    
    }

    public boolean getReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setOpenImage(String openImage){ this.openImage = openImage; }
    public void setClosedImage(String closedImage){ this.closedImage = closedImage; }
    public void setLeafImage(String leafImage){ this.leafImage = leafImage; }

    /**
     * 该方法负责生成树木数据Tree,放置在treecache中
     */
    public synchronized boolean populateJdbc() {
        boolean found = true;
        Application app;
        Tree tree;
        if (treeName == null || treeName.length() == 0)
            treeName = "default";

        // does a tree with this name already exist?
        if (treeCache.get(treeName) != null && !reload)
            return true;

        // The root Tree has one child, the node for key "0"; every other record hangs below it.
        tree = new Tree("root");
        nextNodeId = 1;

        // create a Tree instance + cache it in this bean's Hashtable
        try {
            // Any exception from loading or from the recursive build fails the whole build and
            // drops the partial tree.
            app = new ApplicationHelper().get("0");
            tree.addChild( buildNode(app) );
        } catch (Exception e) {
            LOG.error("生成树异常", e);
            found = false;
        }

        if (found)
            treeCache.put(treeName, tree);
        return found;
    }

    // builds a node and, recursively, all of its children
    private TreeObject buildNode(Application app) throws FWException {
        // The node takes its id before its children are built, so ids run in pre-order; the label
        // gets the allowIP value in parentheses when it is not null, e.g. "Portal" with "A" gives
        // "Portal(A)".
        String appId = app.getPrimaryKey();
        TreeNode n;
        String appName = "";
        if(app.getAllowIP()==null) appName = app.getAppName();
        else appName = app.getAppName() + "(" + app.getAllowIP() + ")";
        // create returned value (not last level, so it is a node)
        n = new TreeNode(nextNodeId++, appName,
                         "javascript:doSubmit('" + escapeJs(appId) + "')");
    
        // Children are loaded per node. A child flagged last level becomes a leaf; any other child
        // recurses as a node, so a non-last-level record with no children still shows as an empty
        // folder.
        ApplicationHelper appHelper = new ApplicationHelper();
        List<Application> appList = (List<Application>)(List)appHelper.getChildren(appId);
        for(Application app2: appList){
           if(app2.isLastLevel()){
              n.addChild( buildLeaf(app2) );
           }else{
              n.addChild( buildNode(app2) );
           }
        }

        return n;
    }

    /**
     * Leaves take no id, so they can never be opened; their link submits the primary key in the
     * same form as node links.
     */
    private TreeObject buildLeaf(Application app) {
        // create returned value (last level, so it is a leaf)
        String appName = "";
        if(app.getAllowIP()==null) appName = app.getAppName();
        else appName = app.getAppName() + "(" + app.getAllowIP() + ")";
        return new TreeLeaf(appName,
                            "javascript:doSubmit('" + escapeJs(app.getPrimaryKey()) + "')");
    }

    private static String escapeJs(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '&' || c == '%' || c == '/' || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities for names shown as text; null
     * returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    

    /**
     * With no request, only the bean's own oldOpen is used and no session is read or written.
     */
    public final String renderHTML() {
        return renderHTML(null);
    }

    public final String renderHTML(HttpServletRequest request) {

        // On a failed build it returns a fixed message and leaves the open state untouched.
        if (!populateJdbc())
            return "<p><strong>The TreeBean has not been successfully initialised. Check the server's stdout for details.</strong></p>";

        // take the oldopen kept in the session attribute "<treeName>.oldopen", if any
        if (request != null) {
            // getSession(false) never creates a session; a non-empty stored list wins over the
            // oldOpen set from the request.
            HttpSession session = request.getSession(false);
            String softOldOpen = session != null ? (String) session.getAttribute(treeName + ".oldopen") : null;
            if (softOldOpen != null && softOldOpen.length() > 0) oldOpen = softOldOpen;
        }

        // break apart the path of opened dirs
        StringTokenizer st = new StringTokenizer(oldOpen, ":");
        // Tokens that are not integers are skipped with a warning; repeated ids collapse into one
        // key.
        while (st.hasMoreElements()) {
            try {
                String str = st.nextToken();
                Integer newInt = Integer.valueOf(str);
                openIds.put(newInt,
                            str);
            } catch (NumberFormatException e) {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }
        }

        // For example, "1:3:" with openLevel -3 leaves {1}, and with openLevel 4 gives {1, 3, 4}.
        if (openLevel >= 0)
            openIds.put(new Integer(openLevel),
                        String.valueOf(openLevel));
        else
            openIds.remove(new Integer(-openLevel));

        // rebuild the oldOpen String
        StringBuffer strBuf = new StringBuffer();
        // Hashtable enumeration order is unspecified, so the ids may come out in any order; each
        // is followed by ':', and an empty set gives "".
        for (Enumeration e = openIds.elements(); e.hasMoreElements(); )
            strBuf.append(e.nextElement()).append(":");
        oldOpen = strBuf.toString();
        // renew session attribute "oldopen" at server side

        if (request != null) {
            // The merged list is stored only when a session already exists, so the next render can
            // restore it.
            HttpSession session = request.getSession(false);
            if (session != null){
                session.setAttribute(treeName + ".oldopen", oldOpen);
           }
        }

        // generate html for page
        strBuf = new StringBuffer();
        // The form is named menu and posts into leafTarget; hidden appId starts empty and
        // myOldOpen carries the merged list.
        strBuf.append("\n<Form method=\"post\" action=\""+"/"+Configuration.get("system.app.map.name")+"/command/ecAdminAMShowAppDetails"+"\"");
        strBuf.append(" name=\"menu\" target=\"" + leafTarget + "\">");

        // The cached entry is present here because populateJdbc returned true.
        strBuf.append(renderTree( (Tree) treeCache.get(treeName) ));

        strBuf.append("\n<table border=\"0\"><tr><td>\n");
        strBuf.append("<input type=\"hidden\" name=\"appId\" value=\"\" >\n");
        strBuf.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""+oldOpen+"\" >\n");
        strBuf.append("</td></tr></table>");
        strBuf.append("\n</Form>\n");
        return strBuf.toString();
    }

    private boolean isOpen(TreeNode node) {
        // see if this dir is open
        if (openIds.containsKey(new Integer(node.getId()))) return true;
        return false;
    }

    /**
     * Renders one level as a table. Nodes get a row from renderNode and, when open, a further row
     * holding their children's table built by recursion. Leaves get a row from renderLeaf. A
     * closed node's subtree is not rendered at all.
     */
    private final String renderTree(Tree tree) {
        TreeNode node;
        TreeLeaf leaf;
        StringBuffer strBuf = new StringBuffer();

        strBuf.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if (treeStyle != null && treeStyle.length() > 0)
            strBuf.append(" class=\"").append(treeStyle).append("\"");

        strBuf.append(">\n");

        for (int i = 0; i < tree.size(); i++) {
            TreeObject obj = tree.getChild(i);
            if (obj.getType() == Tree.NODE) {
                node = (TreeNode) obj;
                strBuf.append(renderNode(node));
                // render this directory's children, if open
                if (isOpen(node))
                    strBuf.append("<tr><td>&nbsp;</td><td>")
                            .append(renderTree(node.getChildren())).append("</td></tr>");
            } else {
                leaf = (TreeLeaf) obj;
                strBuf.append(renderLeaf(leaf));
            }
        }

        strBuf.append("\n</TABLE>");
        return strBuf.toString();
    }

    /**
     * First cell: a folder icon linking back to treePage with the current oldopen and the node id,
     * negated when open, so one click closes an open folder and opens a closed one. Second cell:
     * the escaped name, linked through leafPage when the node has a link.
     */
    private final String renderNode(TreeNode node) {
        StringBuffer strBuf = new StringBuffer();
        boolean isDirOpen = isOpen(node);


        strBuf.append("<tr><td><a ");
        if (openId == node.getId())
            strBuf.append("name='A' ");
        strBuf.append("href='").append(treePage).append('?').append("oldopen=").append(oldOpen).
                append("&open=")
                .append((isDirOpen ? -node.getId() : node.getId()))
                .append("' target=\"_self\">");

        // render the open or closed folder image
        if (isDirOpen)
            strBuf.append("<img src='").append(openImage).append("' border='0'>");
        else
            strBuf.append("<img src='").append(closedImage).append("' border='0'>");

        strBuf.append("</a>");
        strBuf.append("</td><td class=tree-item>");


        // render link + name of current directory
        String link = node.getLink();
        if (link != null) {
            strBuf.append("<a href=\"");
            if (leafPage != null && leafPage.length() > 0) strBuf.append(leafPage);

            strBuf.append(link).append("\" ");
            // double click reloads the tree page with this node toggled
            strBuf.append(" ondblclick='window.location=\"").append(treePage)
                    .append("?").append("oldopen=").append(oldOpen).append("&open=")
                    .append((isDirOpen?-node.getId():node.getId()))
                    .append("\";'");

            strBuf.append(">").append(escapeHtml(node.getName())).append("</a>");
        } else {
            strBuf.append(escapeHtml(node.getName()));
        }

        strBuf.append("</td></tr>");

        return strBuf.toString();
    }

    private final String renderLeaf(TreeLeaf leaf) {
        StringBuffer strBuf = new StringBuffer();

        // render leaf image
        strBuf.append("<tr><td>")
                .append("<img src='")
                .append(leafImage)
                .append("' border='0'>");

        strBuf.append("</td><td class=tree-item><a href=\"");
        if (leafPage != null && leafPage.length() > 0) strBuf.append(leafPage);


        strBuf.append(leaf.getLink()).append("\" ");

        strBuf.append(">").append(escapeHtml(leaf.getName())).append("</a></td></tr>");

        return strBuf.toString();
    }

    /**
     * Jumps to anchor A and then scrolls up 20 pixels; this has an effect only when a rendered
     * node's id equals openId.
     */
    public String adjustScrollPosition() {
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
    }
}
