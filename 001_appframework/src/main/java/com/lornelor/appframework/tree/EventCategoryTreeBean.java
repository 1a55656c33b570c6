package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.EventCategory;
import com.lornelor.coreapp.helper.EventCategoryHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCategoryTreeBean {

  private final static Logger LOGGER = LoggerFactory.getLogger(EventCategoryTreeBean.class);

  //==========  Properties  ===========================================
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
  private String openImage = "/" + Configuration.get("system.app.map.name")
      + "/images/zh_CN/fldo.gif";//+节点1
  private String closedImage = "/" + Configuration.get("system.app.map.name")
      + "/images/zh_CN/fldc.gif";//+节点2
  private String leafImage = "/" + Configuration.get("system.app.map.name")
      + "/images/zh_CN/rgn.gif";//节点1
  private String treeStyle = ""; // CSS class to use for the TABLE object for this Tree.
  private int open = 0;
  private int absOpen; //展开节点键值的绝对值
  private String oldopen = "";//打开树中旧节点。在重新返回树时记忆树的状态。
  private boolean reload = false;

  //==========  Simple Getters and Setters  ===========================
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
    // The sign means expand (positive) or collapse (negative); renderNode compares node ids to the
    // magnitude, so open=-12 still marks node 12 with the anchor.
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

    if (treeName == null || treeName.length() == 0) {
      treeName = "default";
    }

    // The tree is built once per treeName and rebuilt only when reload is true. A failed build is
    // not cached, so later calls build it again.
    if (treeCache.get(treeName) != null && !reload) {
      return true;
    }

    Tree tree = new Tree("root");//构造一个带有根节点的树
    // Numbering restarts at 1 for each rebuild and runs depth-first, giving stable ids for
    // unchanged data so stored oldopen values keep pointing at the same categories.
    nodeCounter = 1;
    try {
      // The tree is always rooted at the category with primary key "0". If that lookup or any
      // descendant lookup throws, populateJdbc returns false.
      EventCategory root = new EventCategoryHelper().get("0");
      tree.addChild(this.buildCategoryNode(root));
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

  private TreeObject buildCategoryNode(EventCategory parentCategory) throws FWException {
    String categoryId = parentCategory.getPrimaryKey();
    // The parent takes its id before its children are built, so a parent's id is always smaller
    // than its descendants' ids.
    TreeNode deptNode = new TreeNode(nodeCounter++, parentCategory.getCategoryName(), "javascript:doSubmit('" + categoryId + "')");

    List subCategories = new EventCategoryHelper().getChildren(categoryId);
    // 添加下级分类
    for (Iterator it = subCategories.iterator(); it.hasNext();) {
      EventCategory subCategory = (EventCategory) it.next();

      // 最下级是叶子节点

      if (!subCategory.isLastLevel()) {
        // Every child is included. Only those not marked last-level are recursed into and get an
        // expandable node and an id.
        deptNode.addChild(buildCategoryNode(subCategory));
      }
      else {
        // Leaves have no id and cannot be opened, so they never enter openNodes.
        deptNode.addChild(buildLeaf(subCategory));
      }
    }
    return deptNode;
  }

  private TreeObject buildLeaf(EventCategory subCategory) {
    return new TreeLeaf(subCategory.getCategoryName(), "javascript:doSubmit('" + subCategory.getPrimaryKey() + "')");
  }

  public final String renderHTML() {
    return renderHTML(null);
  }

  public final String renderHTML(HttpServletRequest request) {
    // Runs on every render; when the tree is already cached this only performs the cache check.
    if (!populateJdbc()) {
      return "<p><strong>The TreeBean has not been successfully initialised. Check " +
          "the server's stdout for details.</strong></p>";
    }

    // Restore the open state remembered in the session
    if (request != null) {
      // Passing false means rendering never creates a session merely to restore tree state.
      HttpSession session = request.getSession(false);
      String aoldopen = null;
      if (session != null) {
        aoldopen = (String) session.getAttribute(this.treeName + ".oldopen");
      }
      // An empty or absent session value leaves the oldopen from the setter in place.
      if (aoldopen != null && aoldopen.length() > 0) {
        oldopen = aoldopen;
      }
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
        // Tokens are split on ':' with empty ones skipped. A non-integer token prints a warning
        // and is ignored while parsing continues.
        openNodes.put(Integer.valueOf(currCount), currCount);
      }
      catch (NumberFormatException nfe) {
        System.out.println("Warning: TreeBean was passed dodgy parameters!");
      }
    }

    // Remove this specific id from the cache if necessary:

    if (open >= 0) {
      openNodes.put(new Integer(open), String.valueOf(open));
    }
    else {
      openNodes.remove(new Integer( -open));
    }

    // Store the new open request in the bean instance:

    StringBuffer opensBuf = new StringBuffer();
    // Hashtable enumeration order decides the token order, and every token, including the last, is
    // followed by ':'. For ids 2 and 5 the result is "5:2:" or "2:5:".
    for (Enumeration e = openNodes.elements(); e.hasMoreElements(); ) {
      opensBuf.append(e.nextElement()).append(":");
    }

    // oldopen now holds the state written into each expand link and the myOldOpen hidden input.
    oldopen = opensBuf.toString();

    // Remember the open state in the session
    if (request != null) {
      HttpSession session = request.getSession(false);
      if (session != null) {
        // Stored under treeName + ".oldopen", so differently named trees in one session do not
        // share open state.
        session.setAttribute(this.treeName + ".oldopen", this.oldopen);
      }
    }

    // Render the Tree. This full Tree is represented by the TABLE object for the
    // first node, added as a child of an imaginary root by the constructor on the
    // Tree class. However, we cannot render the latter as well, otherwise there'd
    // be a node shown with a NULL name at the top of the tree, so we render its
    // children separately:

    StringBuffer output = new StringBuffer();
    output.append("\n<Form method=\"post\" action=\"/" + Configuration.get("system.app.map.name") + "/command/ecAdminECMShowCategoryDetails\" name=\"menu\" target=\"" + escapeHtml(leafTarget) + "\">");
    // Only the children of the synthetic "root" are rendered, so no blank top node appears.
    output.append(renderTree( ( (Tree) treeCache.get(treeName))));
    output.append("\n<table border=\"0\"><tr><td>\n");
    output.append("<input type=\"hidden\" name=\"categoryId\" value=\"\" >\n");
    output.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"" + escapeHtml(oldopen) + "\" >\n");
    output.append("</td></tr></table>");
    output.append("\n</Form>\n");


    // Finally, return the HTML code:
    return output.toString();
  }

  //==========  'Private' Methods  ====================================
  private boolean isOpen(TreeNode gNode) {
    if (openNodes.containsKey(new Integer(gNode.getId()))) {
      return true;
    }
    else {
      return false;
    }
  }

  private final String renderTree(Tree gTree) {
    StringBuffer output = new StringBuffer();
    TreeObject gTO;

    output.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");

    if (treeStyle != null && treeStyle.length() > 0) {
      output.append(" class=\"").append(escapeHtml(treeStyle)).append("\"");
    }

    output.append(">\n");

    for (int i = 0; i < gTree.size(); i++) {
      gTO = gTree.getChild(i);
      if (gTO.getType() == Tree.NODE) { //node
        TreeNode gTN = (TreeNode) gTO;
        output.append(renderNode(gTN)); //画出一个节点
        // A closed node's subtree is skipped entirely, so open ids of its descendants have no
        // effect until it is reopened.
        if (this.isOpen(gTN)) { //若节点打开，则在下一层画出(子)树
          output.append("<tr><td>&nbsp;</td><td>").append(
              renderTree(gTN.getChildren())).append("</td></tr>");
        }
      }
      else { //leaf
        output.append(renderLeaf( (TreeLeaf) gTO)); //画出一个节点
      }
    }
    output.append("\n</TABLE>");
    return output.toString();
  }

  private final String renderNode(TreeNode gNode) {
    boolean isOpen = isOpen(gNode);
    StringBuffer output = new StringBuffer();
    output.append("<tr><td><a ");
    // The anchor goes on the node named by absOpen, which is the scroll target of
    // adjustScrollPosition.
    if (absOpen == gNode.getId()) {
      output.append("name='A' ");
    }

    output.append("href='").append(escapeHtml(treePage)).append("?");
    // Open nodes emit the negated id so the next request collapses them; closed nodes emit the
    // positive id so it expands them. Node 3 open gives open=-3.
    output.append("oldopen=").append(escapeHtml(oldopen)).append("&open=").append(isOpen ?
        -gNode.getId() : gNode.getId()).
        append("' target=\"_self\">");

    if (isOpen) {
      output.append(
          "<img src='").append(escapeHtml(openImage)).append("' border='0'>");
    }
    else {
      output.append(
          "<img src='").append(escapeHtml(closedImage)).append("' border='0'>");
    }

    output.append("</a>");

    output.append(
        "</td><td class=tree-item>");

    String tempLink = gNode.getLink();

    if (tempLink != null) {
      output.append("<a href=\"");
      // leafPage, when set, is joined directly in front of the node link text.
      if (leafPage != null && leafPage.length() > 0) {
        output.append(escapeHtml(leafPage));
      }

      output.append(escapeHtml(tempLink)).append("\" ");
      // This text lands in a JS string inside a single-quoted HTML attribute. Script escaping is
      // applied first and HTML escaping last, so the attribute decodes back to valid script.
      output.append(" ondblclick='window.location=\"").append(escapeHtml(escapeScript(treePage))).append(
          "?").append(
          "oldopen=").append(escapeHtml(escapeScript(oldopen))).
          append("&open=").append(isOpen ? -gNode.getId() : gNode.getId()).append(
          "\";'");

      output.append(
          ">").append(escapeHtml(gNode.getName())).append("</a>");
    }
    else {
      output.append(escapeHtml(gNode.getName()));
    }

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
    // A null input yields null, which StringBuffer.append renders as "null".
    if (value == null) {
      return null;
    }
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
   * This makes text fit inside a quoted JavaScript literal; on its own it is not HTML escaping.
   */
  private static String escapeScript(String value) {
    if (value == null) {
      return null;
    }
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
    // Relies on renderNode having written name='A'; with no matching node the "#A" jump finds no
    // anchor.
    return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
  }

}
