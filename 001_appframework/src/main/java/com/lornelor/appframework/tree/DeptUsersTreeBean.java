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

/**
 * 部门用户树
 */
public class DeptUsersTreeBean {

  private final static Logger LOGGER = LoggerFactory.getLogger(DeptUsersTreeBean.class);

  //==========  Properties  ===========================================
  private String deptId = "";//部门Id
  /**
   * 字符串>Tree文件名。此Cache以内存为空间保存多个tree。
   */
  private Hashtable treeCache = new Hashtable();
  private int nodeCounter = 1;//tree中内部节点号从1开始
  private Hashtable openNodes = new Hashtable(); // 展开 IDs
  private String treeName = "";
  private String treePage = "";//点击+返回的页面
  private String leafPage = "";//点击rgn时显示的页面
  private String leafTarget = "";
  private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";//+节点1
  private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";//+节点2
  private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";//节点1
  private String treeStyle = ""; // CSS class to use for the TABLE object for this Tree.
  private int open = 0;
  private int absOpen; //展开节点键值的绝对值
  private String oldopen = "";//打开树中旧节点。在重新返回树时记忆树的状态。
  private boolean reload = false;

  //==========  Simple Getters and Setters  ===========================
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

  public void setOpen(int value) {
    open = value;
    // absOpen drops the sign so renderNode can find the node just toggled either way, e.g. open=-7
    // gives absOpen=7.
    absOpen = value < 0 ? -value : value;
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

  //==========  'Public' Methods  =====================================
  /**
   * Fills a Tree object with the appropriate hierarchical data from JDBC.
   * Returns false if any errors occurred.
   * Also caches the Tree for future use. 参考renderHTML()的用法。
   */
  public synchronized boolean populateJdbc() {
    boolean failure = false;

    // Trees are effectively cached in a Hashtable indexed by their names into the
    // 'treeCache' object. One big, complicated and slow tree takes generating and
    // rendering, it's best to derive the maximum benefit from it.

    if (treeName == null || treeName.length() == 0)
      treeName = "default";

    // A cached tree is reused unless reload is set. A build that throws is not cached, so later
    // calls build it again.
    if (treeCache.get(treeName) != null && !reload)
      return true;

    Tree tree = new Tree("root");//构造一个带有根节点的树
    // Ids restart at 1 on every rebuild and are handed out depth-first, parent before children.
    // The same data therefore gives the same ids, which keeps a saved oldopen string meaningful
    // after a reload.
    nodeCounter = 1;
    try {
      tree.addChild(this.buildDeptNode(new UserHelper().get(deptId)));
    }
    catch (Exception ex) {
      LOGGER.error("添加下级节点异常。", ex);
      failure = true;
    }

    // Cache the new Tree:
    if (!failure)
      treeCache.put(treeName, tree);
    return !failure;
  }

  private TreeObject buildDeptNode(User dept) throws FWException {
    String deptId = dept.getPrimaryKey();
    // Only TreeNodes take an id; leaves never advance nodeCounter.
    TreeNode deptNode = new TreeNode(nodeCounter++, dept.getUserName(), "javascript:doSubmit('" + deptId + "')");

    List deptNodes = new UserHelper().getChildren(deptId);
    // 添加下级部门
    for (Iterator it = deptNodes.iterator(); it.hasNext(); ) {
      User subDept = (User) it.next();
      String subDeptId = subDept.getUserId();
      // Children that are not departments, such as plain users, never appear in this tree.
      if (!subDept.isDept()) {
        continue;
      }

      // 最下级是叶子节点

      if (new UserHelper().isLastLevelDept(subDeptId)) {
        // Last-level departments become leaves with no expand control, and their children are not
        // fetched.
        deptNode.addChild(buildLeaf(subDept));
      }
      else {
        deptNode.addChild(buildDeptNode(subDept));
      }
    }
    return deptNode;
  }

  private TreeObject buildLeaf(User subdept) {
    return new TreeLeaf(subdept.getUserName(), "javascript:doSubmit('" + subdept.getPrimaryKey() + "')");
  }

  public final String renderHTML() {
    return renderHTML(null);
  }

  public final String renderHTML(HttpServletRequest request) {
    // This runs on every render and is cheap once the tree is cached for treeName.
    if (!populateJdbc())
      return "<p><strong>The TreeBean has not been successfully initialised. Check " +
          "the server's stdout for details.</strong></p>";

    // Restore the open state remembered in the session
    if (request != null) {
      // getSession(false) avoids creating a session only to read the saved state.
      HttpSession session = request.getSession(false);
      String aoldopen = null;
      if (session != null) {
        aoldopen = (String) session.getAttribute(this.treeName + ".oldopen");
      }
      // The session value wins only when it is non-empty; otherwise the oldopen set through the
      // setter stays.
      if (aoldopen != null && aoldopen.length() > 0)
        oldopen = aoldopen;
    }

    // This bit of code stores the internal id of each currently-open-and-visible
    // node in a hash table (WHOA kinda). Such a data structure is ideal because
    // we then only need check to see if an id, extracted in renderNode(), is in
    // the table that I'm filling here to see if the node needs to be rendered
    // expanded or not. The "open" variable, is transient for each rendering
    // only; a cache is maintained in the bean instances themselves.

    StringTokenizer opens = new StringTokenizer(oldopen, ":");

    while (opens.hasMoreElements()) {
      try {
        String currCount = opens.nextToken();
        // StringTokenizer skips empty tokens, so "3::1:" yields 3 and 1. A non-numeric token is
        // logged and dropped, and the rest are still read.
        openNodes.put(Integer.valueOf(currCount), currCount);
      }
      catch (NumberFormatException nfe) {
        System.out.println("Warning: TreeBean was passed dodgy parameters!");
      }
    }

    // Remove this specific id from the cache if necessary:

    if (open >= 0)
      openNodes.put(new Integer(open), String.valueOf(open));
    else
      openNodes.remove(new Integer(-open));

    // Store the new open request in the bean instance:

    StringBuffer opensBuf = new StringBuffer();
    // The saved string follows Hashtable order, not click order, and always ends in ':', e.g.
    // "3:1:". The default open=0 adds key 0, which matches no node because ids start at 1.
    for (Enumeration e = openNodes.elements(); e.hasMoreElements(); )
      opensBuf.append(e.nextElement()).append(":");

    // This merged state goes into every expand link and into the myOldOpen hidden field.
    oldopen = opensBuf.toString();

    // Remember the open state in the session
    if (request != null) {
      HttpSession session = request.getSession(false);
      if (session != null) {
        // The key is prefixed with treeName so that trees with different names keep separate state
        // in one session.
        session.setAttribute(this.treeName + ".oldopen", this.oldopen);
      }
    }

    // Render the Tree. This full Tree is represented by the TABLE object for the
    // first node, added as a child of an imaginary root by the constructor on the
    // Tree class. However, we cannot render the latter as well, otherwise there'd
    // be a node shown with a NULL name at the top of the tree, so we render its
    // children separately:

    StringBuffer output = new StringBuffer();
    output.append("\n<Form method=\"post\" action=\"/" + Configuration.get("system.app.map.name") + "/command/ecAdminDUMShowUsersOfDept\" name=\"menu\" target=\"" + escapeHtml(leafTarget) + "\">");
    // The synthetic "root" is not drawn; only its children are rendered.
    output.append(renderTree(((Tree) treeCache.get(treeName))));
    output.append("\n<table border=\"0\"><tr><td>\n");
    output.append("<input type=\"hidden\" name=\"deptId\" value=\"\" >\n");
    output.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"" + escapeHtml(oldopen) + "\" >\n");
    output.append("</td></tr></table>");
    output.append("\n</Form>\n");


    // Finally, return the HTML code:
    return output.toString();
  }

  //==========  'Private' Methods  ====================================
  private boolean isOpen(TreeNode gNode) {
    if (openNodes.containsKey(new Integer(gNode.getId())))
      return true;
    else
      return false;
  }

  private final String renderTree(Tree gTree) {
    StringBuffer output = new StringBuffer();
    TreeObject gTO;

    output.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");

    if (treeStyle != null && treeStyle.length() > 0)
      output.append(" class=\"").append(escapeHtml(treeStyle)).append("\"");

    output.append(">\n");

    for (int i = 0; i < gTree.size(); i++) {
      gTO = gTree.getChild(i);
      if (gTO.getType() == Tree.NODE) { //node
        TreeNode gTN = (TreeNode) gTO;
        output.append(renderNode(gTN));//画出一个节点
        // Closed nodes are not descended into, so ids opened beneath them stay in openNodes but
        // only show once the parent is open again.
        if (this.isOpen(gTN)) {//若节点打开，则在下一层画出(子)树
          output.append("<tr><td>&nbsp;</td><td>").append(
              renderTree(gTN.getChildren())).append("</td></tr>");
        }
      }
      else { //leaf
        output.append(renderLeaf((TreeLeaf) gTO));//画出一个节点
      }
    }
    output.append("\n</TABLE>");
    return output.toString();
  }

  private final String renderNode(TreeNode gNode) {
    boolean isOpen = isOpen(gNode);
    StringBuffer output = new StringBuffer();
    output.append("<tr><td><a ");
    // Anchor 'A' marks the node just toggled; adjustScrollPosition jumps to "#A".
    if (absOpen == gNode.getId())
      output.append("name='A' ");

    output.append("href='").append(escapeHtml(treePage)).append("?");
    // An open node links with its negated id to collapse it, and a closed one with its plain id to
    // expand it, e.g. open node 4 sends open=-4.
    output.append("oldopen=").append(escapeHtml(oldopen)).append("&open=").append(isOpen ? -gNode.getId() : gNode.getId()).
        append("' target=\"_self\">");

    if (isOpen)
      output.append(
          "<img src='").append(escapeHtml(openImage)).append("' border='0'>");
    else
      output.append(
          "<img src='").append(escapeHtml(closedImage)).append("' border='0'>");

    output.append("</a>");

    output.append(
        "</td><td class=tree-item>");

    String tempLink = gNode.getLink();

    if (tempLink != null) {
      output.append("<a href=\"");
      // leafPage is prefixed to the node link by plain concatenation, with no separator added.
      if (leafPage != null && leafPage.length() > 0)
        output.append(escapeHtml(leafPage));

      output.append(escapeHtml(tempLink)).append("\" ");
      // The value sits in a JS double-quoted string inside a single-quoted attribute. It is
      // script-escaped first, then HTML-escaped, so the browser's entity decoding restores the
      // script-escaped text.
      output.append(" ondblclick='window.location=\"").append(escapeHtml(escapeScript(treePage))).append("?").append(
          "oldopen=").append(escapeHtml(escapeScript(oldopen))).
          append("&open=").append(isOpen ? -gNode.getId() : gNode.getId()).append(
          "\";'");

      output.append(
          ">").append(escapeHtml(gNode.getName())).append("</a>");
    }
    else
      output.append(escapeHtml(gNode.getName()));

    output.append("</td></tr>");

    return output.toString();
  }

  private final String renderLeaf(TreeLeaf gLeaf) {
    StringBuffer output = new StringBuffer();
    output.append("<tr><td>").append("<img src='")
        .append(escapeHtml(leafImage)).append("' border='0'>")
        .append("</td><td class=tree-item><a href=\"");
    if (leafPage != null && leafPage.length() > 0) {
      output.append(escapeHtml(leafPage));
    }
    output.append(escapeHtml(gLeaf.getLink())).append("\" ");
    output.append(">").append(escapeHtml(gLeaf.getName()) + "</a></td></tr>");
    return output.toString();
  }

  private static String escapeHtml(String value) {
    // null comes back as null, and StringBuffer.append then writes the text "null".
    if (value == null)
      return null;
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
   * This escapes for a JavaScript string literal only; it does not make the text HTML-safe.
   */
  private static String escapeScript(String value) {
    if (value == null)
      return null;
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\'': sb.append("\\'"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // This is used to ensure that Internet Explorer accurately refocuses the window.
  public String adjustScrollPosition() {
    // This only has an effect when renderNode emitted name='A', which happens when absOpen equals
    // a visible node's id.
    return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
  }

}
