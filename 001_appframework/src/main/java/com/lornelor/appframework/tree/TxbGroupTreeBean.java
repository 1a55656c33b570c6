/*
 * Builds a tree of groups for one owner from TxbHelper queries, caches it per tree name, and
 * renders it as nested HTML tables inside a post form. renderHTML first calls populateJdbc, which
 * rebuilds the cached tree only when none is stored or reload is set. It then merges the open-node
 * list held in oldopen, and the session when a request is given, with the single toggle in open
 * before drawing. Only children of open nodes are emitted, so the set of open ids decides how much
 * of the tree appears. Setters such as setOwner, setTreeName, setOpen and setOldopen must be
 * called before renderHTML, since it reads them all.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Txb;
import com.lornelor.coreapp.helper.TxbHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxbGroupTreeBean {
    private static final Logger LOGGER           = LoggerFactory
                                                     .getLogger(TxbGroupTreeBean.class);
	private String owner = "";
	private String postAction = "";
	/**
	 * Keyed by treeName; each Tree persists across calls on the same bean until a call with reload
	 * set rebuilds it.
	 */
	private Hashtable trees = new Hashtable(); // multiple tree objects, one for
												// each tree
	private int nodeId = 1;
	/**
	 * Key is a node id and value its decimal string, which renderHTML joins back into oldopen;
	 * entries stay between calls on the same bean, since renderHTML only adds or removes one id at
	 * a time.
	 */
	private Hashtable<Integer, String> openNodes = new Hashtable(); // currently open
																// nodes
	private String treeName = "";
	private String treePage = "";
	private String leafPage = "";
	private String leafTarget = "";
	/**
	 * Image paths are "/" plus the system.app.map.name value read from Configuration when the bean
	 * is constructed.
	 */
	private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";
	private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";
	private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";
	private String treeStyle = "";
	private int open = 0; // automatically open this node (if positive), or
							// close it (if negative)
	private int openAbs; // if open is positive then this is same, if open
							// negative then this is positive not negative!
	private String oldopen = ""; // list of all open nodes
	private boolean reload = false; // rebuild list of nodes from database (the
									// tree is stored between page views)

	public TxbGroupTreeBean() {
	}

	public void setOwner(String arg) {
		owner = arg;
	}
	public String getOwner() {
		return owner;
	}
	public void setPostAction(String arg) {
		postAction = arg;
	}
	public String getPostAction() {
		return postAction;
	}

	public void setTreeName(String arg) {
		treeName = arg;
	}
	public String getTreeName() {
		return treeName;
	}

	public void setTreePage(String arg) {
		treePage = arg;
	}
	public String getTreePage() {
		return treePage;
	}

	public void setLeafPage(String arg) {
		leafPage = arg;
	}	
	public String getLeafPage() {
		return leafPage;
	}

	public void setLeafTarget(String arg) {
		leafTarget = arg;
	}
	public String getLeafTarget() {
		return leafTarget;
	}

	public void setTreeStyle(String arg) {
		treeStyle = arg;
	}
	public String getTreeStyle() {
		return treeStyle;
	}

	/**
	 * open keeps the sign that tells renderHTML to add or remove the id, and openAbs keeps the
	 * magnitude that renderNode compares with node ids to place the scroll anchor; setOpen(-4)
	 * gives open -4 and openAbs 4.
	 */
	public void setOpen(int arg) {
		open = arg;
		openAbs = (arg < 0 ? -arg : arg);
	}
	public int getOpen() {
		return open;
	}

	public void setOldopen(String arg) {
		oldopen = arg;
	}
	public String getOldopen() {
		return oldopen;
	}

	public void setReload(boolean arg) {
		reload = arg;
	}
	public boolean getReload() {
		return reload;
	}
	
	public void setOpenImage(String arg) {
		openImage = arg;
	}
	
	public void setClosedImage(String arg) {
		closedImage = arg;
	}
	
	public void setLeafImage(String arg) {
		leafImage = arg;
	}

	// builds the in-memory tree
	public synchronized boolean populateJdbc() {
		// Synchronized because the build writes the shared nodeId counter and trees map. Returns
		// true when a tree is cached or the rebuild finished; on any exception nothing is stored,
		// so an older tree under the same name is kept and false is returned.
		boolean failure = false;
		if (treeName == null || treeName.length() == 0) {
			treeName = "default";
		}

		// reload is not cleared here, so while it stays true every call rebuilds from the helper.
		if (trees.get(treeName) == null || reload == true) {
			Tree t = new Tree("root");
			// Restarting at 1 makes the same data produce the same ids on each rebuild, so ids
			// saved in oldopen keep pointing at the same groups.
			nodeId = 1;// reset node counter
			try {
				// The root always takes id 1 and its link submits '0' rather than a group key.
				TreeNode node = new TreeNode(nodeId++, "通讯组", "javascript:doSubmit('0')");
				node = addFirstLevelGroups(node);
				t.addChild(node);
			} catch (Exception e) {
				failure = true;
				LOGGER.error("添加下级节点异常。", e);
			}
			if (!failure)
				trees.put(treeName, t);
		}
		return !failure;
	}

	/**
	 * 添加组织节点下的所有分组内容。
	 * @param node 组织节点
	 * @return 添加了分组的组织节点
	 * @throws FWException 
	 */
	private TreeNode addFirstLevelGroups(TreeNode node) throws FWException {
		// Each first-level group costs one more helper query, isLastLevelGroup, to choose between
		// a leaf and a subtree built by buildGroup.
		List<Txb> groups = new TxbHelper().getFirstLevelTxbGroup(owner);
		for (Txb group : groups) {
			if (new TxbHelper().isLastLevelGroup(group.getPrimaryKey())) {
				node.addChild(buildLeaf(group));
			} else {
				node.addChild(buildGroup(group));				
			}
		}
		return node;
	}

	/**
	 * 为节点添加分组。
	 * @param group 组
	 * @return 分组节点
	 * @throws FWException 
	 */
	private TreeObject buildGroup(Txb group) throws FWException {
		// Recurses once per nesting level and takes its id before building children: for the first
		// group under the root, the group gets 2 and its first non-last-level child 3.
		String groupId = group.getPrimaryKey();
		TreeNode node = new TreeNode(nodeId++, group.getName(), "javascript:doSubmit('" + groupId + "')");
		List<Txb> subGroups = new TxbHelper().getChildGroups(groupId);
		for (Txb subGroup : subGroups) {
			String subGroupId = subGroup.getPrimaryKey();
			if (new TxbHelper().isLastLevelGroup(subGroupId)) {
				node.addChild(buildLeaf(subGroup));
			} else {
				node.addChild(buildGroup(subGroup));
			}
		}
		return node;
	}

	/**
	 * 构建叶子节点。
	 * @param leaf 最末级分组
	 * @return 叶子节点
	 */
	private TreeObject buildLeaf(Txb leaf) {
		// Leaves carry no id, so they can never be opened; their link submits the group key.
		TreeObject to = new TreeLeaf(leaf.getName(), "javascript:doSubmit('" + leaf.getPrimaryKey() + "')");
		return to;
	}

	// renders HTML output using a number of optional parameters
	public final String renderHTML() {
		// Without a request the session is neither read nor written, so open state comes only from
		// oldopen and open.
		return renderHTML((HttpServletRequest) null);
	}

	public final String renderHTML(HttpServletRequest req) {
		// populateJdbc also sets treeName to "default" when it is empty, and the session key below
		// is formed from that name.
		if (!populateJdbc()) {
			return "<p><strong>The TreeBean has not been "
					+ "successfully initialised. Check the server's "
					+ "stdout for details.</strong></p>";
		}

		// Stage 1: Deal with any nodes that have been opened or closed and
		// update
		// (a) The HttpSession, to remember the set of open nodes between page
		// views
		// (b) oldopen & openNodes so renderTree can use it to determine which
		// nodes are currently open

		// (a): retrieve from the session (if necessary!)
		if (req != null) {
			// getSession(false) never creates a session; when there is none, the stored list is
			// skipped.
			HttpSession session = req.getSession(false);
			String storedOpen = session != null ? (String) session
					.getAttribute(treeName + ".oldopen") : null;
			// An empty stored value leaves the oldopen given by setOldopen in place.
			if (storedOpen != null && storedOpen.length() > 0) {
				oldopen = storedOpen;
			}
		}

		// (b): initialise openNodes from oldopen, by moving the data from one
		// to the other
		StringTokenizer tokenizer = new StringTokenizer(oldopen, ":");
		// StringTokenizer drops empty tokens, so the trailing ":" yields nothing; "1:3:" gives 1
		// and 3, while "1:x:" gives 1 and skips x with a console warning.
		while (tokenizer.hasMoreElements()) {
			// Try-catch clause in case someone passes dodgy parameters!
			try {
				String nodeIdStr = tokenizer.nextToken();
				openNodes.put(Integer.valueOf(nodeIdStr), nodeIdStr);
			} catch (NumberFormatException e) {
				System.out
						.println("Warning: TreeBean was passed dodgy parameters!");
			}
		}

		// Now, if open is not negative then add it to the set, otherwise remove it
		if (open >= 0) {
			// With open left at its default 0 this adds id 0, which no node carries since ids
			// start at 1, so oldopen then always includes "0:".
			openNodes.put(new Integer(open), String.valueOf(open));
		} else {
			// Removing an id that is not present changes nothing, so a repeated close request is
			// harmless.
			openNodes.remove(new Integer(-open));
		}

		// Build up a list of all currently open nodes from openNodes to put
		// back into oldopen. Note the trailing ":"!
		StringBuffer buff = new StringBuffer();
		// Hashtable enumeration order is unspecified, so the ids can come out in any order; only
		// membership matters to isOpen.
		Enumeration el = openNodes.elements();
		while (el.hasMoreElements()) {
			Object val = el.nextElement();
			buff.append(val).append(":");
		}
		// Example: an open set of 1, 3 and 0 may give "3:1:0:".
		oldopen = buff.toString();

		// (a) again (we couldn't do it until the above block)
		if (req != null) {
			HttpSession session = req.getSession(false);
			if (session != null) {
				// Written back only after the merge, so the next request starts from the set that
				// includes this toggle.
				session.setAttribute(treeName + ".oldopen", oldopen);
			}
		}

		// Stage 3: Build output string
		StringBuffer buffer = new StringBuffer();
		buffer
				.append("\n<Form method=\"post\" action=\""
						+ postAction
						+ "\" name=\"menu\" target=\""
						+ leafTarget + "\">");
		// populateJdbc returned true, so a tree is stored under treeName at this point.
		Tree t = (Tree) trees.get(treeName);
		buffer.append(renderTree(t));
		buffer.append("\n<table border=\"0\"><tr><td>\n");
		buffer.append("<input type=\"hidden\" name=\"itemId\" value=\"\" >\n");
		// myOldOpen carries the merged list back with the posted form.
		buffer.append("<input type=\"hidden\" name=\"myOldOpen\" value=\""
				+ oldopen + "\" >\n");
		buffer.append("</td></tr></table>");
		buffer.append("\n</Form>\n");
		return buffer.toString();
	}

	// returns true if the given node is currently open
	private boolean isOpen(TreeNode pNode) {
		// Looks up by id alone; leaves have no id and are never passed here.
		if (openNodes.containsKey(new Integer(pNode.getId()))) {
			return true;
		} else {
			return false;
		}
	}

	// renders an expandable representation of the given tree
	private final String renderTree(Tree t) {
		// Recursive: each open node's children are drawn as a nested table in the second cell of
		// an extra row, adding one indent column per open level.
		StringBuffer b = new StringBuffer();
		b.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
		// Check for styles
		if (treeStyle != null && treeStyle.length() > 0) {
			b.append(" class=\"").append(treeStyle).append("\"");
		}
		b.append(">\n");
		for (int i = 0; i < t.size(); i++) {
			TreeObject to = t.getChild(i);
			// Any child not of type Tree.NODE is cast to TreeLeaf.
			if (to.getType() == Tree.NODE) {
				TreeNode n = (TreeNode) to;
				b.append(renderNode(n));
				if (isOpen(n)) { // is this node currently open?
					b.append("<tr><td>&nbsp;</td><td>").append(
							renderTree(n.getChildren())).append("</td></tr>");
				}
			} else {
				b.append(renderLeaf((TreeLeaf) to));
			}
		}
		b.append("\n</TABLE>");
		return b.toString();
	}

	// renders a non-Leaf node in the tree
	private final String renderNode(TreeNode n) {
		StringBuffer buff = new StringBuffer();
		boolean open = isOpen(n);

		// open/closed image
		buff.append("<tr><td><a ");
		// add name for Jump to Open/Closed node
		if (openAbs == n.getId()) {
			// Only the node whose id equals openAbs gets anchor A, which adjustScrollPosition
			// jumps to, whether that node was just opened or just closed.
			buff.append("name='A' ");
		}
		buff.append("href='").append(treePage).append("?");
		// The toggle link flips the sign: closed node 4 links with open=4, open node 4 with
		// open=-4, and the current oldopen goes along so the next request starts from it.
		buff.append("oldopen=").append(oldopen).append("&open=").append(
				(open) ? -n.getId() : n.getId()).append(
				"' target=\"_self\">");

		if (open) {
			buff.append("<img src='").append(openImage).append("' border='0'>");
		} else {
			buff.append("<img src='").append(closedImage).append("' border='0'>");
		}
		buff.append("</a>");

		buff.append("</td><td class=tree-item>");

		String link = n.getLink();
		if (link != null) {
			// title with link
			buff.append("<a href=\"");
			// leafPage is placed directly before the link text, which here starts with
			// javascript:.
			if (leafPage != null && leafPage.length() > 0) {
				buff.append(leafPage);
			}

			buff.append(link).append("\" ");
			// A double-click loads the tree page with the same toggle as the folder image.
			buff.append(" ondblclick='window.location=\"").append(treePage)
					.append("?").append("oldopen=").append(oldopen)
					.append("&open=").append(
							(open) ? -n.getId() : n.getId()).append("\";'");
			buff.append(">").append(escapeHtml(n.getName())).append("</a>");
		} else {
			// title without link
			buff.append(escapeHtml(n.getName())); // no link
		}
		buff.append("</td></tr>");

		return buff.toString();
	}

	// renders a Leaf node in the tree
	private final String renderLeaf(TreeLeaf l) {
		StringBuffer buff = new StringBuffer();

		// Leaves always show leafImage and have no toggle link.
		buff.append("<tr><td>").append("<img src='").append(leafImage)
				.append("' border='0'>").append("</td>");

		buff.append("<td class=tree-item><a href=\"");

		// target page
		if (leafPage != null && leafPage.length() > 0) {
			buff.append(leafPage);
		}

		buff.append(l.getLink()).append("\" ");

		buff.append(">").append(escapeHtml(l.getName())).append("</a></td></tr>");

		return buff.toString();
	}

	private static String escapeHtml(String s) {
		// Returns null for null; otherwise replaces the five HTML special characters, so a<b&'c
		// becomes a&lt;b&amp;&#39;c.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String adjustScrollPosition() {
		// Jumps to anchor A, then scrolls 20 pixels up so that row is not flush with the top edge.
		return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
	}
}
