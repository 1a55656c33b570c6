/*
 * Builds a tree of users for choosing a department, renders it as a nested HTML table inside a
 * post form, and remembers which nodes are expanded. populateJdbc builds the tree once per tree
 * name by recursing through buildNode and buildLeaf over UserHelper lookups, and keeps the result
 * in treeCache. renderHTML calls populateJdbc first. It then merges the saved open-node list with
 * the toggle in open, stores the list back in the session, and draws the tree through renderTree,
 * renderNode and renderLeaf. Node ids come from nodeIdCounter, which restarts on every build, so
 * saved open ids stay valid only while the data keeps the same shape.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransferSelectorDeptTreeBean {

	private final static Logger logger = LoggerFactory
		.getLogger(DataTransferSelectorDeptTreeBean.class);

	private String postAction = "";

	/**
	 * Read only when rootIds is empty; in that case this single user becomes the only top-level
	 * node.
	 */
	private String rootNodeId = "0";
	private List rootIds = new ArrayList();
	/**
	 * Maps a tree name to its built Tree. An entry is reused until reload is true, and a failed
	 * rebuild leaves any earlier entry in place.
	 */
	private Hashtable treeCache = new Hashtable();
	/**
	 * Gives TreeNode ids in depth-first build order, starting at 1. Leaves take no id, so only
	 * nodes can be opened.
	 */
	private int nodeIdCounter = 1;
	/**
	 * Keys are Integer node ids and values are their string form. The map is never cleared, so
	 * open nodes build up across renderHTML calls on the same bean.
	 */
	private Hashtable openNodes = new Hashtable();

	private String treeName = "";
	private String treePage = "";
	private String leafPage = "";
	private String leafTarget = "";
	private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";
	private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";
	private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";
	private String singleImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/single.gif";
	private String groupImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/group.gif";

	private String treeStyle = "";

	private int open = 0;
	private int absOpen;
	/**
	 * Colon-separated open ids with a trailing colon, for example "2:5:". It is rebuilt by every
	 * renderHTML call.
	 */
	private String oldopen = "";
	private boolean reload = false;

	public String getPostAction() {
		return postAction;
	}

	public void setPostAction(String postAction) {
		this.postAction = postAction;
	}

	public String getRootNodeId() {
		return rootNodeId;
	}

	public void setRootNodeId(String rootNodeId) {
		this.rootNodeId = rootNodeId;
	}

	public List getRootIds() {
		return this.rootIds;
	}

	public void setRootIds(List rootIds) {
		this.rootIds = rootIds;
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
		return open;
	}

	public void setOpen(int i) {
		open = i;
		// absOpen drops the sign, so setOpen(-4) still gives absOpen 4, and node 4 carries the
		// scroll anchor even while it is being closed.
		absOpen = i < 0 ? -i : i;
	}

	public String getOldopen() {
		return oldopen;
	}

	public void setOldopen(String s) {
		oldopen = s;
	}

	public boolean getReload() {
		return reload;
	}

	public void setReload(boolean b) {
		reload = b;
	}

	public void setOpenImage(String s) {
		openImage = s;
	}

	public void setClosedImage(String s) {
		closedImage = s;
	}

	public void setLeafImage(String s) {
		leafImage = s;
	}

	public void setSingleImage(String s) {
		singleImage = s;
	}

	public void setGroupImage(String s) {
		groupImage = s;
	}

	/**
	 * An empty name falls back to "default". A cached tree returns true without any lookup. Any
	 * exception during the build is logged and gives false, and nothing is cached.
	 */
	public synchronized boolean populateJdbc() {
		boolean err = false;
		if (treeName == null || treeName.length() == 0) {
			treeName = "default";
		}
		if (treeCache.get(treeName) != null && !reload) {
			return true;
		}

		Tree newRoot = new com.lornelor.appframework.tree.Tree("root");
		// Restarting at 1 makes a rebuild over unchanged data assign the same ids, so ids already
		// stored in oldopen still point at the same nodes.
		nodeIdCounter = 1;
		try {
			if (rootIds.size() > 0) {
        // Each root id becomes a separate top-level node, in list order. The entries must be
        // Strings, or the cast fails and the whole build is reported as failed.
        for (int i = 0; i < rootIds.size(); i++) {
          String rid = (String)rootIds.get(i);
					User user = new UserHelper().get(rid);
					TreeObject tn = buildNode(user);
					newRoot.addChild(tn);
        }
      }
			else {
        User user = new UserHelper().get(rootNodeId);
        TreeObject tn = buildNode(user);
        newRoot.addChild(tn);
      }
		}
		catch (Exception e) {
			logger.error("添加下级节点异常。", e);
			err = true;
		}
		if (!err) {
			treeCache.put(treeName, newRoot);
		}
		return !err;
	}

	/**
	 * The id is taken before the children are built, so a parent's id is always lower than its
	 * descendants' ids: the root gets 1, its first non-leaf child gets 2, and so on. A child
	 * becomes a leaf when isLastLevelVisibleDepts reports true for it; otherwise the method
	 * recurses.
	 */
	private TreeObject buildNode(User rootNode) throws FWException {
		String id = rootNode.getPrimaryKey();

		TreeNode tn = new TreeNode(nodeIdCounter++, rootNode.getUserName(), id);

		List list = new UserHelper().getVisibleDepts(id);

		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			User user = (User)iter.next();
			String uid = user.getUserId();
			if (new UserHelper().isLastLevelVisibleDepts(uid)) {
				TreeObject tl = buildLeaf(user);
				tn.addChild(tl);
			}
			else {
				TreeObject t = buildNode(user);
				tn.addChild(t);
			}
		}

		return tn;
	}

	private TreeObject buildLeaf(User user) {
		// A leaf's link is a script call carrying the user's primary key and submit type '1'.
		String action = "javascript:doSubmit('" + user.getPrimaryKey()
			+ "', '1')";

		return new TreeLeaf(user.getUserName(), action);
	}

	public final String renderHTML() {
		return renderHTML(null);
	}

	public final String renderHTML(HttpServletRequest request) {

		// The tree must exist before any rendering, because renderTree reads it back from
		// treeCache under treeName.
		if (!populateJdbc()) {
			return "<p><strong>The TreeBean has not been successfully initialised. Check the server's stdout for details.</strong></p>";
		}

		if (request != null) {
			HttpSession session = request.getSession(false);
    	String s = (session != null ?
          	(String) session.getAttribute(treeName + ".oldopen") : null);
    	// A non-empty session value replaces whatever setOldopen supplied, so the session wins
    	// whenever it holds a list.
    	if (s != null && (s.length() > 0)) {
      	oldopen = s;
    	}
    }

		// Reconstruct the users previous selections from the oldopen value
		StringTokenizer tokens = new StringTokenizer(oldopen, ":");
		while (tokens.hasMoreElements()) {
			try {
				// Tokens that are not integers are skipped with a warning, so "2:x:5" opens 2 and
				// 5.
				String num = tokens.nextToken();
				openNodes.put(new Integer(num), num);
			}
			catch (NumberFormatException nfe) {
				System.out
					.println("Warning: TreeBean was passed dodgy parameters!");
			}
		}

		// Work out which node the user is trying to toggle
		if (open >= 0) {
			// A positive open adds the node and a negative one removes its absolute value: open=3
			// opens node 3, and open=-3 closes it. The default 0 adds key 0, which matches no node
			// because ids start at 1.
			openNodes.put(new Integer(open), String.valueOf(open));
		}
		else {
			openNodes.remove(new Integer(-(open)));
		}

		// Save the users new selection list
		StringBuffer sb = new StringBuffer();
		// Hashtable enumeration order is unspecified, so the rebuilt list may not be sorted, for
		// example "5:2:".
		Enumeration e = openNodes.elements();
		while (e.hasMoreElements()) {
			sb.append(e.nextElement()).append(":");
		}
		oldopen = sb.toString();

		if (request != null) {
			HttpSession session = request.getSession(false);
    	if (session != null) {
      	// Stored under treeName plus ".oldopen", so that the next request restores the same
      	// expansion through the lookup above.
      	session.setAttribute(treeName + ".oldopen", oldopen);
    	}
    }

		StringBuffer buf = new StringBuffer();
		// The hidden fields appended after the tree carry the chosen node id, the submit type and
		// the current open list on each post.
		buf
			.append("\n<Form method=\"post\" action=\"" + postAction + "\" name=\"menu\" target=\""
			+ leafTarget + "\">");
		buf.append(
			renderTree(
			(Tree) treeCache.get(treeName)
		));
		buf.append("\n<table border=\"0\"><tr><td>\n");
		buf
			.append("<input type=\"hidden\" name=\"targetNodeId\" value=\"\" >\n");
		buf.append("<input type=\"hidden\" name=\"submitType\" value=\"\" >\n");
		buf
			.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""
			+ oldopen + "\" >\n");
		buf.append("</td></tr></table>");
		buf.append("\n</Form>\n");
		return buf.toString();
	}

	private boolean isOpen(TreeNode tn) {
		if (openNodes.containsKey(new Integer(tn.getId()))) {
			return true;
		}
		else {
			return false;
		}
	}

	private final String renderTree(final Tree t) {
		StringBuffer buf = new StringBuffer();
		// When treeStyle is set, a second class attribute is written after the fixed one.
		buf.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
		if (treeStyle != null && treeStyle.length() > 0) {
			buf.append(" class=\"").append(treeStyle).append("\"");
		}
		buf.append(">\n");
    // An open node is followed by an indented row that holds its children as a nested table. A
    // closed node renders only its own row, and its subtree is never visited.
    for (int i = 0; i < t.size(); i++) {
			TreeObject to = t.getChild(i);
      if (to.getType() == Tree.NODE) {
				TreeNode tn = (TreeNode) to;
				buf.append(renderNode(tn));
				if (isOpen(tn)) {
					buf
						.append("<tr><td>&nbsp;</td><td>")
						.append(renderTree(
							tn.getChildren()
						))
						.append("</td></tr>");;
				}
			}
      else {
				buf
					.append(renderLeaf(
						(TreeLeaf)to
					));
			}
		}

		buf.append("\n</TABLE>");
		return buf.toString();
	}

	private final String renderNode(TreeNode tn) {

		final StringBuffer buf = new StringBuffer();
		boolean o = isOpen(tn);

		buf.append("<tr><td><a ");
		// The anchor name 'A' marks the node that was just toggled; adjustScrollPosition jumps to
		// it.
		if (absOpen == tn.getId()) {
			buf.append("name='A' ");
		}
		buf.append("href='").append(treePage).append("?");
		// The link sends the current list plus this node's id, negated when the node is open, so
		// clicking node 4 while it is open sends open=-4 and closes it.
		buf
			.append("oldopen=").append(oldopen)
			.append("&open=").append(o ? -(tn.getId()) : tn.getId())
			.append("' target=\"_self\">");

		if (o) {
			buf
				.append("<img src='")
				.append(openImage).append("' border='0'>");
		}
		else {
			buf
				.append("<img src='")
				.append(closedImage).append("' border='0'>");
		}
		buf.append("</a>");
		buf.append("</td><td class=tree-item>");

		String id = tn.getLink();
		// Nodes with a link get their name as a toggle link, then two icons that submit the id
		// with type '1' (single) and '2' (group).
		if (id != null) {
			buf.append("<a href='").append(treePage).append("?");
			buf
				.append("oldopen=").append(oldopen)
				.append("&open=").append(o ? -(tn.getId()) : tn.getId())
				.append("' target=\"_self\">");
			buf.append(DataTransferTopUserTreeBean.escapeHtml(tn.getName())).append("</a>");
			buf
				.append("<a href=\"javascript:doSubmit('")
				.append(id)
				.append("','1');\" ").append("title='单发'");
			buf.append(">")
				.append("<img src='")
				.append(singleImage).append("' border='0'>")
				.append("</a>");
			buf
				.append("<a href=\"javascript:doSubmit('")
				.append(id)
				.append("','2');\" ").append("title='群发'");
			buf.append(">")
				.append("<img src='")
				.append(groupImage).append("' border='0'>")
				.append("</a>");
		}
		else {
			buf.append(DataTransferTopUserTreeBean.escapeHtml(tn.getName()));
		}

		buf.append("</td></tr>");
		return buf.toString();
	}

	private final String renderLeaf(TreeLeaf tl) {
		StringBuffer buf = new StringBuffer();

		buf
			.append("<tr><td>")
			.append("<img src='")
			.append(leafImage).append("' border='0'>")
			.append("</td><td class=tree-item><a href=\"");
		// leafPage, when set, is written directly in front of the leaf's own link inside the href.
		if (leafPage != null && leafPage.length() > 0) {
			buf.append(leafPage);
		}

		buf
			.append(tl.getLink()).append("\" ")
			.append(">")
			.append(DataTransferTopUserTreeBean.escapeHtml(tl.getName())).append("</a>" +
				"</td></tr>");
		return buf.toString();
	}

	/**
	 * Jumps to the 'A' anchor, then scrolls up 20 pixels so that the toggled row is not flush with
	 * the top edge.
	 */
	public String adjustScrollPosition() {
		return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
	}
}
