/*
 * Builds and renders, as an HTML form, a collapsible tree that places a user's chain of superiors
 * under the root. Each superior holds the next one down, followed by leaves for the users
 * UserHelper reports as visible under it, and the chain ends in the user's own subtree of visible
 * children. populateJdbc builds the tree and caches it per treeName. renderHTML calls
 * populateJdbc, merges the previous open ids with the node just toggled, saves the list in the
 * session and renders through renderTree, renderNode and renderLeaf. renderNode also queries
 * UserHelper for every shown node on each render to decide which send buttons to draw.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 说明：与DataTransferUserTreeBean类似,只是在根下面多增加直系上级(直系上级的直系下级的所有用户)
 */
public class DataTransferMixedUserTreeBean {
    private final static Logger LOG = LoggerFactory.getLogger(DataTransferMixedUserTreeBean.class);

    /**
     * Empty by default; it is passed to UserHelper unchanged when the tree is built.
     */
    private String userId = "";
    private String postAction = "";
    /**
     * Trees keyed by treeName, so one bean can hold several; filled only by populateJdbc.
     */
    private Hashtable treeCache = new Hashtable();
    /**
     * Next node id; reset to 1 per rebuild and bumped once per TreeNode, so ids are positional and
     * leaves have none.
     */
    private int nodeCounter = 1;
    /**
     * Open node ids; as a field it keeps entries from earlier renders of the same instance.
     */
    private Hashtable openNodes = new Hashtable();
    private String treeName = "";
    private String treePage = ""; //本页
    private String leafPage = ""; //leaf返回的页面
    private String leafTarget = "";
    /**
     * Icon paths take the system.app.map.name setting at construction; the setters replace them.
     */
    private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";
    private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";
    private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";
    private String singleImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/single.gif";
    private String groupImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/group.gif";
    private String treeStyle = "";
    private int open = 0;
    /**
     * Magnitude of open, matched against node ids to place the anchor named A.
     */
    private int openAbs;
    private String oldopen = "";
    /**
     * While set, each populateJdbc call rebuilds the tree; it is never cleared here.
     */
    private boolean reload = false;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPostAction() {
        return postAction;
    }

    public void setPostAction(String value) {
        this.postAction = value;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String value) {
        this.treeName = value;
    }

    public String getTreePage() {
        return treePage;
    }

    public void setTreePage(String value) {
        this.treePage = value;
    }

    public String getLeafPage() {
        return leafPage;
    }

    public void setLeafPage(String value) {
        this.leafPage = value;
    }

    public String getLeafTarget() {
        return leafTarget;
    }

    public void setLeafTarget(String value) {
        this.leafTarget = value;
    }

    public String getTreeStyle() {
        return treeStyle;
    }

    public void setTreeStyle(String value) {
        this.treeStyle = value;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int newopen) {
        this.open = newopen;
        // Example: setOpen(-7) means close node 7, with openAbs 7.
        this.openAbs = (newopen < 0) ? -newopen : newopen; // abs(newopen)
    }

    public String getOldopen() {
        return oldopen;
    }

    public void setOldopen(String oldopen) {
        this.oldopen = oldopen;
    }

    public boolean getReload() {
        return this.reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void setOpenImage(String img) {
        openImage = img;
    }

    public void setClosedImage(String img) {
        closedImage = img;
    }

    public void setLeafImage(String img) {
        leafImage = img;
    }

    public synchronized boolean populateJdbc() {
        // Returns false only if building threw; the cache then keeps any earlier tree for this
        // name unchanged.
        boolean ok = true;

        if (treeName == null || treeName.length() == 0) {
            // A null or empty name becomes 'default', which is also used in the session key.
            treeName = "default";
        }

        if ((treeCache.get(treeName) == null) || this.reload) {
            {
                // First create the root node
                Tree tree = new Tree("root");
                // Ids restart so that open lists stay valid across rebuilds, provided the helper
                // returns the same order.
                nodeCounter = 1;

                try {
                    List parentList = new UserHelper().getParents(userId);
                    // The last entry of the parent list is placed directly under the root; an
                    // empty list yields index -1 and puts the user's own node there.
                    tree.addChild(buildParentChain(parentList, parentList.size() - 1));
                } catch (Exception e) {
                    LOG.error("添加下级节点异常。", e);
                    ok = false;
                }
                if (ok)
                    treeCache.put(treeName, tree);
            }
        }
        return ok;
    }

    /**
     * Each superior node holds, first, the node built for the next lower index and then one leaf
     * per visible user. Example: [A, B] gives root -> B (id 1) with children A (id 2) and B's
     * users; A in turn holds the user's node (id 3) and A's users.
     */
    private TreeObject buildParentChain(List parentList, int i) throws FWException {
        TreeObject node1 = null;
        if (i >= 0) {
            User user = (User) parentList.get(i);
            // The link is the superior's user id, which renderNode passes to UserHelper to decide
            // on buttons. The id is assigned before recursion, so upper levels get lower ids.
            TreeNode node = new TreeNode(nodeCounter++, user.getUserName(), user.getUserId());
            // Added before the leaves, so the nested chain always renders above the superior's own
            // users.
            node.addChild((TreeNode) buildParentChain(parentList, i - 1));

            List children = new UserHelper().getVisibleUser(user.getUserId());
            for (int j = 0; j < children.size(); j++) {
                User user1 = (User) children.get(j);
                TreeLeaf leaf = (TreeLeaf) buildLeaf(user1);
                node.addChild(leaf);
            }
            node1 = node;
        } else {
            // Recursion ends by loading the user named by userId and building that user's subtree.
            User user = new UserHelper().get(userId);
            node1 = (TreeNode) buildDeptNode(user);
        }
        return node1;
    }

    /**
     * Depth-first build over visible children. Last-level users become leaves; the others recurse
     * only when they have visible children themselves and are dropped otherwise, so no empty
     * folders appear.
     */
    private TreeObject buildDeptNode(User user) throws FWException {
        String pkey = user.getPrimaryKey();
        // The link is the primary key, which renderNode hands to UserHelper.
        TreeNode node = new TreeNode(nodeCounter++, user.getUserName(), pkey);

        List children = new UserHelper().getVisibleChildren(pkey);
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            User user1 = (User) it.next();
            if (user1.isLastLevel()) {
                node.addChild(buildLeaf(user1));
            } else {
                if (new UserHelper().hasVisibleChildren(user1.getUserId())) {
                    node.addChild(buildDeptNode(user1));
                }
            }
        }
        return node;
    }

    private TreeObject buildLeaf(User user) {
        return new TreeLeaf(user.getUserName(), "javascript:doSubmit('" + user.getPrimaryKey() + "', '1')");
    }

    /**
     * Renders the tree without access to a request.
     */
    public final String renderHTML() throws FWException {
        // Without a request, only the oldopen property is read and no session is touched.
        return renderHTML(null);
    }

    /**
     * Renders the tree, keeping the oldopen parameter
     * in the user's session if there is one.
     */
    public final String renderHTML(HttpServletRequest req) throws FWException {
        // Building comes first because rendering fetches the tree from treeCache by name.
        if (!populateJdbc()) {
            // The init failed fairly drastically.
            // We still return a string, as we don't want to break
            // any JSPs that head this way, but the page no longer
            // functions!
            return "<p><strong>The TreeBean has not been successfully initialised. Check the server's stdout for details.</strong></p>";
        }

        // If we've been passed a request, then snoop around to see if
        // oldopen has been set there.
        if (null != req) {
            // getSession(false) does not create a session.
            HttpSession sess = req.getSession(false);
            String sessopen = null;
            if (null != sess)
                sessopen = (String) sess.getAttribute(treeName + ".oldopen");

            // A non-empty session value replaces the oldopen property; an empty one is ignored.
            if (null != sessopen && sessopen.length() > 0) {
                oldopen = sessopen;
            }
        }

        // Work out which nodes are open and closed.
        // Use the knowledge of what was previously open, what the state is now, and which
        // node was just clicked on to work out what should be open and what should be closed.

        // First load the set of nodes that were open last time
        StringTokenizer nodes = new StringTokenizer(oldopen, ":");
        while (nodes.hasMoreElements()) {
            try {
                String openstr = nodes.nextToken();
                // Non-numeric tokens are skipped with a stdout warning. Example: '3:?:6' opens 3
                // and 6.
                openNodes.put(Integer.valueOf(openstr), openstr);
            } catch (NumberFormatException nfe) {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }
        }

        // Then add or remove the currently opened or closed node type
        if (open >= 0) {
            // Node currently open
            openNodes.put(new Integer(open), String.valueOf(open));
        } else {
            // Node currently closed.
            openNodes.remove(new Integer(-open));
        }

        // The set of nodes that will be used on the next run. These are the set that were
        // previously open (all still opened unless we've just closed one) plus the one we've
        // just opened if this has been the case.
        StringBuffer newopen = new StringBuffer();
        // The toggle has been applied by now: an open of 0 or more adds that id, and a negative
        // open removes its magnitude. Example: '2:5:' with open -5 becomes {2}; the default open 0
        // adds id 0, which no node uses.
        Enumeration elements = openNodes.elements();
        while (elements.hasMoreElements()) {
            newopen.append(elements.nextElement()).append(":");
        }
        // Each id gets a trailing ':'; Hashtable order is not fixed, so the sequence of ids may
        // vary.
        oldopen = newopen.toString();

        // Save oldopen into the session if there is one.
        if (null != req) {
            // Stored as treeName + '.oldopen' and read back at the start of the next render.
            HttpSession sess = req.getSession(false);
            if (null != sess)
                sess.setAttribute(treeName + ".oldopen", oldopen);
        }

        StringBuffer html = new StringBuffer();

        html.append("\n<Form method=\"post\" action=\"" + postAction + "\" name=\"menu\" target=\"" + leafTarget + "\">");
        html.append(renderTree(((Tree) treeCache.get(treeName))));
        html.append("\n<table border=\"0\"><tr><td>\n");
        html.append("<input type=\"hidden\" name=\"targetNodeId\" value=\"\" >\n");
        html.append("<input type=\"hidden\" name=\"submitType\" value=\"\" >\n");
        // The merged list is also posted back in myOldOpen.
        html.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"" + oldopen + "\" >\n");//+得到的新oldopen
        html.append("</td></tr></table>");
        html.append("\n</Form>\n");

        return html.toString();
    }

    /**
     * Returns true iff a node is currently marked as open.
     */
    private boolean isOpen(TreeNode node) {
        if (openNodes.containsKey(new Integer(node.getId())))
            return true;
        else
            return false;
    }

    /**
     * Returns a string rendering of a whole tree of nodes
     */

    private final String renderTree(Tree node) throws FWException {
        // Only open nodes have their child tables emitted, nested in a second cell; a closed node
        // contributes a single row.
        StringBuffer buf = new StringBuffer();

        buf.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if ((null != treeStyle) && (treeStyle.length() > 0)) {
            buf.append(" class=\"").append(treeStyle).append("\"");
        }
        buf.append(">\n");

        for (int i = 0; i < node.size(); i++) {
            // All nodes, leaves and trees are TreeObjects
            TreeObject obj = node.getChild(i);

            if (obj.getType() == Tree.NODE) {
                // Show a node and, if it's open, its children
                TreeNode n = ((TreeNode) obj);

                buf.append(renderNode(n));
                if (isOpen(n)) {
                    // We have to open the node!
                    buf.append("<tr><td>&nbsp;</td><td>").append(renderTree(n.getChildren())).append("</td></tr>");
                }
            } else {
                // Leaf
                TreeLeaf l = ((TreeLeaf) obj);
                buf.append(renderLeaf(l));
            }
        }
        buf.append("\n</TABLE>");
        return buf.toString();
    }

    /**
     * Returns a string rendering of a single node in the tree
     */
    private final String renderNode(TreeNode node) throws FWException {
        StringBuffer buf = new StringBuffer();
        // This local open is the node's own state and hides the field of the same name.
        boolean open = isOpen(node);
        buf.append("<tr><td><a ");

        // When the tree is scrolled down, an open/close returns you
        // to the top of the page. Adding a portal ensures that you
        // get directed to the most recent node action, instead of
        // back to the top of the page (which is where the TreeBean
        // is).
        if (openAbs == node.getId())
            buf.append("name='A' ");

        buf.append("href='").append(treePage).append("?");
        // Sends -id for an open node and id for a closed one, so a click toggles it: with node 2
        // open, the link carries open=-2.
        buf.append("oldopen=").append(oldopen).append("&open=").append(open ? -node.getId() : node.getId()).append("' target=\"_self\">");
        if (open) {
            buf.append("<img src='").append(openImage).append("' border='0'>");
        } else {
            buf.append("<img src='").append(closedImage).append("' border='0'>");
        }
        buf.append("</a>");

        buf.append("</td><td class=tree-item>");

        // Nodes with a link also get send buttons.

        String link = node.getLink();
        if (link != null) {
            buf.append("<a href='").append(treePage).append("?");
            // The name is a second toggle link with the same parameters as the icon.
            buf.append("oldopen=").append(oldopen).append("&open=").append(open ? -node.getId() : node.getId()).append("' target=\"_self\">");
            buf.append(DataTransferTopUserTreeBean.escapeHtml(node.getName())).append("</a>");

            // Two UserHelper lookups run per rendered node. The single '1' button appears only for
            // an active user and the group '2' button only when visible children exist, so a node
            // may show either, both or none. An FWException from these lookups propagates out of
            // renderHTML.
            if (new UserHelper().get(link).isActive()) {
                buf.append("<a href=\"javascript:doSubmit('").append(link).append("','1');\" ").append("title='单发'");
                buf.append(">").append("<img src='").append(singleImage).append("' border='0'>").append("</a>");
            }

            if (new UserHelper().hasVisibleChildren(link)) {
                buf.append("<a href=\"javascript:doSubmit('").append(link).append("','2');\" ").append("title='群发'");
                buf.append(">").append("<img src='").append(groupImage).append("' border='0'>").append("</a>");
            }
        } else {
            buf.append(DataTransferTopUserTreeBean.escapeHtml(node.getName()));
        }

        buf.append("</td></tr>");

        return buf.toString();
    }

    private final String renderLeaf(TreeLeaf leaf) {
        StringBuffer buf = new StringBuffer();
        // A non-empty leafPage is prepended to the leaf's javascript link.
        buf.append("<tr><td>").append("<img src='").append(leafImage).append("' border='0'>").append("</td><td class=tree-item><a href=\"");
        if (leafPage != null && leafPage.length() > 0)
            buf.append(leafPage);
        buf.append(leaf.getLink()).append("\" ");
        buf.append(">").append(DataTransferTopUserTreeBean.escapeHtml(leaf.getName())).append("</a></td></tr>");
        return buf.toString();
    }

    /**
     * We might want to adjust the vertical scroll position; this code
     * will do it.
     */
    public String adjustScrollPosition() {
        // Jumps to anchor A, which renderNode sets on the node matching openAbs, then scrolls 20
        // pixels up; it has to be emitted after the tree HTML.
        String senddata = "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
        return senddata;
    }
}
