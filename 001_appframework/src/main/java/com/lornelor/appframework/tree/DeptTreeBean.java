/*
 * Builds, caches and renders as an HTML form a collapsible tree of departments rooted at the user
 * keyed by deptId. populateJdbc loads the tree once per treeName unless reload is set; buildNode
 * recurses through UserHelper.getChildren, keeps only entries whose isDept is true, and turns
 * last-level departments into leaves. renderHTML merges the open-node state from the session,
 * oldopen and open, stores it back, and renderTree then draws only the children of open nodes.
 * Folder icons link back to treePage, with open set to the node ID or its negation to toggle it.
 * Name links call doSubmit with the department's primary key inside a form that posts to the
 * user-details command.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: UM
 * </p>
 * 
 */
public class DeptTreeBean {
	private static final Logger LOG = LoggerFactory
			.getLogger(DeptTreeBean.class);
	/**
	 * Primary key of the root department, loaded in populateJdbc through UserHelper.get; changing
	 * it does not rebuild a cached tree unless reload is true.
	 */
	private String deptId = "";

    /** Stores the loaded trees. Maps name(String)->Tree */
    private Hashtable trees = new Hashtable();

    /** Used during the JDBC loading to generate unique IDs for each node. */
    private int nodeCounter = 1;

    /** Contains IDs of all open nodes */
    private Hashtable openedNodes = new Hashtable();

    // Propertiest - the JSP writer fills in the sets ones
    private String treeName = "";
    private String treePage = "";
    private String leafPage = "";
    private String leafTarget = "";
    /**
     * Image paths are built once per bean from the system.app.map.name setting, so a value app
     * gives /app/images/zh_CN/fldo.gif; the setters below override them.
     */
    private String openImage = "/"+Configuration.get("system.app.map.name")+"/images/zh_CN/fldo.gif";
    private String closedImage = "/"+Configuration.get("system.app.map.name")+"/images/zh_CN/fldc.gif";
    private String leafImage = "/"+Configuration.get("system.app.map.name")+"/images/zh_CN/rgn.gif";
    private String treeStyle = "";
    /**
     * Zero or more adds that ID to the open set in renderHTML; a negative value removes its
     * absolute value, so -4 closes node 4.
     */
    private int    open = 0;
    /**
     * The absolute value of open, kept by setOpen; the node with this ID gets the anchor named A
     * that adjustScrollPosition jumps to.
     */
    private int    selectedId;
    /**
     * Colon-separated open node IDs such as "2:5:", read and rewritten by renderHTML and carried
     * in every toggle link.
     */
    private String oldopen = "";
    /**
     * Forces populateJdbc to rebuild even when a tree is already cached under treeName.
     */
    private boolean reload = false;

    /**
     * 获取机构
     */
    public String getDeptId() {
        return deptId;
    }
    public void setDeptId(String value) {
        deptId = value;
    }
    
    public String getTreeName() {
        return treeName;
    }
    public void setTreeName(String value) {
        treeName = value;
    }
    public String getTreePage() {
        return treePage;
    }

    public void setTreePage(String value) {
        treePage = value;
    }

    public String getLeafPage() {
        return leafPage;
    }
    public void setLeafPage(String value) {
        leafPage = value;
    }

    public String getLeafTarget() {
        return leafTarget;
    }
    public void setLeafTarget(String value) {
        leafTarget = value;
    }

    public String getTreeStyle() {
        return treeStyle;
    }
    public void setTreeStyle(String value) {
        treeStyle = value;
    }

    public int getOpen() {
        return open;
    }
    // selectedId is different to open because
    // open might be negative (to close)
    public void setOpen(int value) {
        open = value;
        // Calling setOpen(-4) gives selectedId 4, so the node being closed still carries the
        // anchor.
        if (open<0) selectedId = -open;
        else        selectedId = open;
    }
    public String getOldopen() {
        return oldopen;
    }
    public void setOldopen(String value) {
        oldopen = value;
    }

    public boolean getReload() {
        return reload;
    }
    public void setReload(boolean value) {
        reload = value;
    }

    public void setOpenImage(String value) {
        openImage = value;
    }

    public void setClosedImage(String value) {
        closedImage = value;
    }

    public void setLeafImage(String value) {
        leafImage = value;
    }

    /* --|| JDBC ||-----------------------------------------------------
      Reads the database
     */
    /**
     * 机构结构初始化
     */
    public synchronized boolean populateJdbc() {
        boolean failed = false;

        // A null or empty name falls back to the cache key "default".
        if (treeName == null || treeName.length()==0) {treeName="default";}
        // A cached tree ends the load at once; with reload true the new tree replaces that entry.
        if (trees.get(treeName) != null && !reload) {return true;}
        
        Tree newTree = new Tree("root");
        // IDs restart at 1 on every rebuild, so IDs kept in oldopen follow the same counting order
        // after a rebuild.
        nodeCounter=1;
        try {
            // The root is built with buildNode, so it is always a branch node with ID 1, even when
            // it has no department children.
            newTree.addChild(buildNode(new UserHelper().get(deptId)));
        } catch (Exception e) {
        	LOG.error("添加下级节点异常。", e);
            // Any exception while loading is logged and makes the method return false; an older
            // cache entry, if any, stays in place.
            failed = true;
        }
        // Only a fully built tree is cached, so a partly built tree is never rendered.
        if (!failed) trees.put(treeName, newTree);

        return !failed;
    }

    /**
     * Builds a node with the next counter ID and walks its children depth-first, so branch IDs
     * follow pre-order: root 1, first sub-department 2, its first sub-department 3. Entries that
     * are not departments are skipped before the last-level check, so their children are never
     * read.
     */
    private TreeObject buildNode(User user) throws FWException {
        String ID = user.getPrimaryKey();
        // The link is a javascript: URL; a non-empty leafPage is written directly in front of it
        // in the rendered href.
        TreeNode NewNode = new TreeNode(nodeCounter++,user.getUserName(),"javascript:doSubmit('"+ID+"')");
        Iterator E;
        E = new UserHelper().getChildren(ID).iterator();
        while (E.hasNext()) { 
            User newUser = (User) E.next();
            String userId = newUser.getUserId();
            if (!newUser.isDept()) continue; // only departments are shown in this tree
            
            if (new UserHelper().isLastLevelDept(userId)) {  // last-level department, shown as a leaf
                NewNode.addChild(createLeaf(newUser));
            }else{
                NewNode.addChild(buildNode(newUser)); // found another node!
            }
        }
        return NewNode;
    }

    private TreeObject createLeaf(User user) {
    	// Leaves take no counter ID, so they can never be opened or selected.
    	return new TreeLeaf(user.getUserName(),"javascript:doSubmit('"+user.getPrimaryKey()+"')");
    }

    /* --|| RENDER ||-----------------------------------------------------
      Draws out the HTML
     */
    // Clever recursive renderer
    public final String renderHTML() {
        return renderHTML(null);
    }

    public final String renderHTML(HttpServletRequest request) {
        // A failed load returns a fixed HTML message instead of throwing.
        if (!populateJdbc())
            return "<p><strong>The TreeBean has not been successfully initialised. " +
                   "Check the server's stdout for details.</strong></p>";

        if (request!=null) {
            // Check to see if we have any previous open nodes in session
            HttpSession sess = request.getSession(false);
            String tmp = null;
            // getSession(false) never creates a session. The key is treeName plus ".oldopen", so
            // beans with different tree names keep separate state.
            if (sess!=null) tmp = (String) sess.getAttribute(treeName+".oldopen");
            if (tmp!=null && tmp.length()>0) oldopen = tmp;
        }
        
        StringTokenizer toks = new StringTokenizer(oldopen,":");
        while (toks.hasMoreElements()) {
            try {
                String Which = toks.nextToken();
                // openedNodes lives as long as this bean, so IDs pile up across calls. A token "3"
                // becomes key 3; non-numeric tokens are reported on stdout and skipped.
                openedNodes.put(Integer.valueOf(Which),Which);
            } catch (NumberFormatException ex) {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }
        }
        // With open at 0, key 0 is added, which matches no node because counting starts at 1.
        if (open>=0) {
            openedNodes.put(new Integer(open), String.valueOf(open));
        } else {
            openedNodes.remove(new Integer(-open));
        }

        // Convert opened nodes into a tokenized string to return to caller
        StringBuffer outOldOpen = new StringBuffer();
        // Hashtable enumeration order is not defined, so the rebuilt string may list IDs in any
        // order; StringTokenizer ignores the trailing colon.
        Enumeration EE = openedNodes.elements();
        while (EE.hasMoreElements()) outOldOpen.append(EE.nextElement()).append(":");

        oldopen = outOldOpen.toString();

        if (request!=null) {
            // Store the opened nodes back in the session
            HttpSession sess = request.getSession(false);
            if (sess!=null) sess.setAttribute(treeName+".oldopen", oldopen);
        }

        StringBuffer msg = new StringBuffer();
        
        // The form posts to the user-details command under the configured application path, in the
        // window named by leafTarget.
        msg.append("\n<Form method=\"post\" action=\"/"+Configuration.get("system.app.map.name")+"/command/ecAdminUMShowUserDetails\" name=\"menu\" target=\""+escapeHtml(leafTarget)+"\">");
        msg.append(renderTree((Tree) trees.get(treeName)));
		msg.append("\n<table border=\"0\"><tr><td>\n");
		msg.append("<input type=\"hidden\" name=\"userId\" value=\"\" >\n");  
		// myOldOpen carries the merged open-node string with the post, next to the initially empty
		// userId field.
		msg.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""+ oldopen + "\" >\n");
		msg.append("</td></tr></table>");
	    msg.append("\n</Form>\n");

        return msg.toString();
    }

    /**
     * Checks the node's counter ID against the keys of openedNodes, so it reflects the state
     * merged by the latest renderHTML.
     */
    private boolean isOpen(TreeNode N) {
            if (openedNodes.containsKey(new Integer (N.getId())))
                return true;
        return false;
    }

    /**
     * A branch node's children are nested in a second cell only when isOpen holds; closed nodes
     * draw just their own row, and leaves are always drawn.
     */
    private final String renderTree(Tree T) {
        StringBuffer msg = new StringBuffer();
        
        msg.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if (treeStyle!=null && treeStyle.length()>0) msg.append(" class=\"").append(escapeHtml(treeStyle)).append("\"");
        msg.append(">\n");
        for (int I=0; I<T.size(); I++) {
            TreeObject O = T.getChild(I);
            if (O.getType() == Tree.NODE) {
                TreeNode N = (TreeNode) O;
                msg.append(renderNode(N));
                // Only display all of the node's children if it's open!
                if (isOpen(N))
                    msg.append("<tr><td>&nbsp;</td><td>").append(renderTree(N.getChildren())).append("</td></tr>");
            } else {
                msg.append(renderLeaf((TreeLeaf) O));
            }
        }
        msg.append(  "\n</TABLE>");
        return msg.toString();
    }

    /**
     * The first cell is an icon link back to treePage carrying oldopen plus a toggle. That toggle
     * is the negated ID when the node is open and the positive ID when closed, so open node 3
     * links with open=-3.
     */
    private final String renderNode(TreeNode N) {
        StringBuffer msg = new StringBuffer();
        boolean isOpen = isOpen(N);
        msg.append("<tr><td><a ");
        // Only the selected node gets the anchor named A.
        if (selectedId==N.getId()) msg.append("name='A' ");
        msg.append("href='").append(escapeHtml(treePage)).append("?");
        msg.append("oldopen=").append(oldopen).append("&open=").append(isOpen?-N.getId():N.getId()).append("' target=\"_self\">");
        if (isOpen) msg.append("<img src='").append(escapeHtml(openImage)).append("' border='0'>");
        else        msg.append("<img src='").append(escapeHtml(closedImage)).append("' border='0'>");
        msg.append("</a>"); 
        msg.append("</td><td class=tree-item>");
        String link = N.getLink();
        if (link!=null) {
            msg.append("<a href=\"");
            if (leafPage != null && leafPage.length()>0) msg.append(escapeHtml(leafPage));
            msg.append(link).append("\" ");
            // treePage is escaped for JavaScript and then for HTML, because it sits inside a
            // quoted script string that is itself inside a single-quoted attribute.
            msg.append(" ondblclick='window.location=\"").append(escapeHtml(escapeJs(treePage))).
                                      append("?").
                                      append("oldopen=").append(oldopen).
                                      append("&open=").append(isOpen?-N.getId():N.getId()).
                                      append("\";'");
            msg.append(">").append(escapeHtml(N.getName())).append("</a>");
        } else {
            msg.append(escapeHtml(N.getName()));
        }
        msg.append("</td></tr>");

        return msg.toString();
    }

    /**
     * Leaves show the leaf image and a link made of leafPage, when non-empty, followed by the
     * leaf's doSubmit link.
     */
    private final String renderLeaf(TreeLeaf L) {
        StringBuffer msg = new StringBuffer();
        msg.append("<tr><td>").append("<img src='").append(escapeHtml(leafImage)).append("' border='0'>").append("</td><td class=tree-item><a href=\"");
        if (leafPage != null && leafPage.length()>0) msg.append(escapeHtml(leafPage));
        msg.append(L.getLink()).append("\" ");
        msg.append(">").append(escapeHtml(L.getName())).append("</a></td></tr>");
        return msg.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null is
     * returned unchanged.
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

    private static String escapeJs(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The script jumps to the anchor named A, written only on the selected node, then scrolls up
     * 20 pixels.
     */
    public String adjustScrollPosition() {
        StringBuffer msg = new StringBuffer();
        msg.append("<SCRIPT>");
        msg.append(" window.location.href=\"#A\";");
        msg.append(" window.scrollBy(0, -20);");
        msg.append(" </SCRIPT>");
        return msg.toString();
    }
}
