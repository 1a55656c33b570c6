/*
 * Builds, caches and renders as checkbox rows a tree of the users under the user keyed "0". It
 * keeps only users whose IDs are in the list UserHelper.getAllParentUserIds returns for userId.
 * populateJdbc loads the tree once per treeName into the trees table and rebuilds it only when
 * reload is set: addChildren reads the direct children of "0", and buildNode recurses into the
 * deeper levels. renderHTML calls populateJdbc first, then merges the open-node list from the
 * session, oldopen and open, and writes it back to the session. renderTree then draws every node's
 * children whatever that list holds, each row being a checkbox named toUser whose value is the
 * node's link.
 */
package com.lornelor.appframework.tree;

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

/**
 * <p>
 * Title: 显示根上级机构下属用户树（用于系统信息接收方选择时使用）
 * </p>
 * 
 */
public class DataTransferTopUserTreeBean {
	private static final Logger LOG = LoggerFactory
			.getLogger(DataTransferTopUserTreeBean.class);
	/**
	 * This user's parent chain filters the tree; set it before the first populateJdbc, because a
	 * cached tree is not rebuilt when it changes unless reload is true.
	 */
	private String userId = "";
	/** 项目经理愿意接收数据的机构 */
	private List parentUserIds = null;

    /** Stores the loaded trees. Maps name(String)->Tree */
    private Hashtable trees = new Hashtable();

    /** Used during the JDBC loading to generate unique IDs for each node. */
    private int nodeCounter = 1;

    /** Contains IDs of all open nodes */
    private Hashtable openedNodes = new Hashtable();

    // Propertiest - the JSP writer fills in the sets ones
    private String treeName = "";
    /**
     * treePage, leafPage and leafTarget are only stored and returned by their accessors here; the
     * renderers read treeStyle and the open-node state.
     */
    private String treePage = "";
    private String leafPage = "";
    private String leafTarget = "";
    private String treeStyle = "";
    /**
     * Read by renderHTML: zero or more adds that node ID to the open set, while a negative value
     * such as -7 removes key 7.
     */
    private int    open = 0;
    /**
     * Colon-separated node IDs such as "3:7:", parsed and then rewritten by renderHTML.
     */
    private String oldopen = "";
    /**
     * Forces populateJdbc to rebuild even when a tree is already cached under treeName.
     */
    private boolean reload = false;

    /**
     * 获取项目经理
     */
    public String getUserId() {
        return userId;
    }
    public void setUserId(String value) {
        userId = value;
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

    /* --|| JDBC ||-----------------------------------------------------
      Reads the database
     */
    /**
     * 初始化树结构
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
            // Loaded before any node is built, because addChildren and buildNode filter every
            // child against this list.
            parentUserIds = new UserHelper().getAllParentUserIds(userId);
        	
            // This mad code handles building the tree recursively
            newTree.addChild(addChildren(new TreeNode(nodeCounter++,new UserHelper().get("0").getUserName(),"0")));
        } catch (Exception e) {
        	LOG.error("添加下级节点异常。", e);
            // Any exception while loading is logged and makes the method return false; an older
            // cache entry, if any, stays in place.
            failed = true;
        }
        // Only a fully built tree is cached, so a partly built tree from a failed load is never
        // rendered.
        if (!failed) trees.put(treeName, newTree);

        return !failed;
    }

    /**
     * Fills N with those children of user "0" that pass the parentUserIds filter, whatever N
     * holds. Last-level users become leaves; the others recurse through buildNode.
     */
    private TreeNode addChildren(TreeNode N) throws FWException {
        Iterator E;
        E = new UserHelper().getChildren("0").iterator();
        while (E.hasNext()) { 
            User user = (User) E.next();
            if (!parentUserIds.contains(user.getUserId())) continue; // skip users outside the current user's parent chain

            if (user.isLastLevel()) {  // this children is user, won't have any sub structure
                N.addChild(createLeaf(user));
            }else{
                N.addChild(buildNode(user)); // found another node!
            }
        }
        return N;
    }

    /**
     * Creates a node with the next counter value, labelled with the user's name and linked to its
     * primary key, then walks the children depth-first. A filtered-out child drops its whole
     * subtree, since its descendants are never visited. Branch IDs therefore follow pre-order:
     * root 1, first branch 2, that branch's first sub-branch 3.
     */
    private TreeObject buildNode(User deptUser) throws FWException {
        String ID = deptUser.getPrimaryKey();
        TreeNode NewNode = new TreeNode(nodeCounter++,deptUser.getUserName(),ID);
        Iterator E;
        E = new UserHelper().getChildren(ID).iterator();
        while (E.hasNext()) { 
            User newUser = (User) E.next();
            if (!parentUserIds.contains(newUser.getUserId())) continue; // skip users outside the current user's parent chain
            if (newUser.isLastLevel()) {  // this children is user, won't have any sub structure
                NewNode.addChild(createLeaf(newUser));
            }else{
                NewNode.addChild(buildNode(newUser)); // found another node!
            }
        }
        return NewNode;
    }

    private TreeObject createLeaf(User user) {
    	// Leaves take no counter ID, so only branch nodes can appear in the open-node list.
    	return new TreeLeaf(user.getUserName(),user.getPrimaryKey());
    }

    /* --|| RENDER ||-----------------------------------------------------
      Draws out the HTML
     */
    // Clever recursive renderer
    public final String renderHTML() throws Exception {
        return renderHTML(null);
    }

    public final String renderHTML(HttpServletRequest request) throws Exception {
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
            // The session value replaces the oldopen property only when it is non-empty.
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
        // order, such as "5:2:"; StringTokenizer ignores the trailing colon.
        Enumeration EE = openedNodes.elements();
        while (EE.hasMoreElements()) outOldOpen.append(EE.nextElement()).append(":");

        oldopen = outOldOpen.toString();

        if (request!=null) {
            // Store the opened nodes back in the session
            HttpSession sess = request.getSession(false);
            if (sess!=null) sess.setAttribute(treeName+".oldopen", oldopen);
        }

        return(renderTree((Tree) trees.get(treeName)));
    }

    /**
     * Draws one table per tree level. Each branch row is followed by a row whose second cell nests
     * the table of its children, so indentation grows one cell per level and every subtree is
     * drawn.
     */
    private final String renderTree(Tree T) throws Exception {
        StringBuffer msg = new StringBuffer();
        
        msg.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        // A non-empty treeStyle adds a second class attribute after the fixed one.
        if (treeStyle!=null && treeStyle.length()>0) msg.append(" class=\"").append(escapeHtml(treeStyle)).append("\"");
        msg.append(">\n");
        for (int I=0; I<T.size(); I++) {
            TreeObject O = T.getChild(I);
            if (O.getType() == Tree.NODE) {
                TreeNode N = (TreeNode) O;
                msg.append(renderNode(N));
                // display all of the node's children, indented by a table
                msg.append("<tr><td>&nbsp;</td><td>").append(renderTree(N.getChildren())).append("</td></tr>");
            } else {
                msg.append(renderLeaf((TreeLeaf) O));
            }
        }
        msg.append(  "\n</TABLE>");
        return msg.toString();
    }

    /**
     * The checkbox value is the node's link, which buildNode set to the user's primary key.
     */
    private final String renderNode(TreeNode N) throws Exception {
        String ID = N.getLink();
        StringBuffer msg = new StringBuffer();
        msg.append("<tr><td>");
        msg.append("<input type=\"checkbox\" name=\"toUser\" value=\""+ ID +"\"" + ">");
        msg.append("</td><td>");
        msg.append(escapeHtml(N.getName()));
        msg.append("</td></tr>");

        return msg.toString();
    }

    private final String renderLeaf(TreeLeaf L) throws Exception {
        String ID = L.getLink();
        StringBuffer msg = new StringBuffer();
        msg.append("<tr><td>");
        msg.append("<input type=\"checkbox\" name=\"toUser\" value=\""+ ID +"\" " + ">");
        msg.append("</td><td>");
        msg.append(escapeHtml(L.getName()));
        msg.append("</td></tr>");
        return msg.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, so Tom & "Jo" becomes Tom &amp;
     * &quot;Jo&quot;; null is returned unchanged.
     */
    static String escapeHtml(String s) {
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
     * The script jumps to the anchor named A, then scrolls up 20 pixels so that row does not sit
     * flush against the top of the window.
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
