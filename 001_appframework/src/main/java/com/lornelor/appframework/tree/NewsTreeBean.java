/*
 * Builds a tree of news categories from NewsCategoryHelper, starting at the category fetched with
 * key "0", caches it by tree name, and renders it as nested HTML tables inside a form that posts
 * to the show-news-of-category command. Callers set deptId, treeName, treePage, open and the other
 * properties, then call renderHTML, which calls populateJdbc itself before drawing. The
 * open/closed state is a colon-separated list of node ids (oldopen) merged with the single open
 * parameter: a positive id opens a node and a negative one closes it. The merged list is kept in
 * the HTTP session under treeName + ".oldopen" and is embedded in every toggle link and in a
 * hidden field, so the next request carries it back.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.NewsCategory;
import com.lornelor.coreapp.helper.NewsCategoryHelper;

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
 * 新闻树。
 * 
 * <p>
 * 本类用于维护新闻树。
 * <p>
 * 
 *
 */
public class NewsTreeBean
{

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(NewsTreeBean.class);
    
    /** 单位ID */
    private String deptId = "";

    /** 存储所有生成过的新闻树。 */
    private Hashtable trees = new Hashtable();

    /** 节点ID计数 */
    private int nodeId = 1;

    /** 存储打开的节点。 */
    private Hashtable openSet = new Hashtable();

    /** 当前树的名字。 */
    private String treeName = "";

    /** 树页面地址。 */
    private String treePage = "";

    /** 叶页面地址。 */
    private String leafPage = "";

    /** 叶邦定的目标框架。 */
    private String leafTarget = "";

    /** 节点打开时显示的图片。 */
    private String openImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldo.gif";

    /** 节点关闭时显示的图片。 */
    private String closedImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/fldc.gif";

    /** 叶显示的图片。 */
    private String leafImage = "/" + Configuration.get("system.app.map.name") + "/images/zh_CN/rgn.gif";

    /** 树节点风格。 */
    private String treeStyle = "";

    /** 打开的节点ID。 */
    private int open = 0;

    /** 绝对值 */
    private int absOpen;

    /** 原有的节点打开集ID集。 */
    private String oldopen = "";

    /** 是否重新加载。 */
    private boolean reload = false;

    /**
     * 获取单位ID。
     * 
     * @return 单位ID
     */
    public String getDeptId()
    {
        return deptId;
    }

    /**
     * 设置单位ID。
     * 
     * @param value
     *            单位ID
     */
    public void setDeptId(String value)
    {
        this.deptId = value;
    }

    /**
     * 获取树名。
     * 
     * @return 树名称
     */
    public String getTreeName()
    {
        return treeName;
    }

    /**
     * 设置树名称。
     * 
     * @param value
     *            树名称
     */
    public void setTreeName(String value)
    {
        this.treeName = value;
    }

    /**
     * 获取树页面地址。
     * 
     * @return 树页面地址
     */
    public String getTreePage()
    {
        return treePage;
    }

    /**
     * 设置树页面地址。
     * 
     * @param value
     *            树页面地址
     */
    public void setTreePage(String value)
    {
        this.treePage = value;
    }

    /**
     * 获取叶子页面地址。
     * 
     * @return 叶子页面地址
     */
    public String getLeafPage()
    {
        return leafPage;
    }

    /**
     * 设置叶子页面地址。
     * 
     * @param value
     *            叶子页面地址
     */
    public void setLeafPage(String value)
    {
        this.leafPage = value;
    }

    /**
     * 获取叶子目标框架。
     * 
     * @return 叶子目标框架
     */
    public String getLeafTarget()
    {
        return leafTarget;
    }

    /**
     * 设置叶子目标框架。
     * 
     * @param value
     *            叶子目标框架
     */
    public void setLeafTarget(String value)
    {
        this.leafTarget = value;
    }

    /**
     * 获取树风格。
     * 
     * @return 树风格
     */
    public String getTreeStyle()
    {
        return treeStyle;
    }

    /**
     * 设置树风格。
     * 
     * @param value
     *            树风格
     */
    public void setTreeStyle(String value)
    {
        this.treeStyle = value;
    }

    /**
     * 获取打开的节点ID。
     * 
     * @return 节点ID
     */
    public int getOpen()
    {
        return open;
    }

    /**
     * 设置打开的节点ID。
     * 
     * @param value
     *            节点ID
     */
    public void setOpen(int value)
    {
        this.open = value;
        // Keeps the magnitude of open so renderNodeRow can tag the toggled node with anchor 'A'
        // whether it was opened or closed; for example setOpen(-5) gives absOpen 5. Negating
        // Integer.MIN_VALUE overflows back to itself, so that value matches no node.
        this.absOpen = (value < 0) ? -value : value;
    }

    /**
     * 获取原有的节点打开集ID集。
     * 
     * @return 节点打开集ID集
     */
    public String getOldopen()
    {
        return oldopen;
    }

    /**
     * 设置原有的节点打开集ID集。
     * 
     * @param value
     *            节点打开集ID集
     */
    public void setOldopen(String value)
    {
        this.oldopen = value;
    }

    /**
     * 获取是否重新加载。
     * 
     * @return 是否重新加载的flag
     */
    public boolean getReload()
    {
        return reload;
    }

    /**
     * 设置是否重新加载。
     * 
     * @param value
     *            是否重新加载的flag
     */
    public void setReload(boolean value)
    {
        this.reload = value;
    }

    /**
     * 设置节点打开时显示的图片。
     * 
     * @param value
     *            图片路径
     */
    public void setOpenImage(String value)
    {
        this.openImage = value;
    }

    /**
     * 设置节点关闭时显示的图片。
     * 
     * @param value
     *            图片路径
     */
    public void setClosedImage(String value)
    {
        this.closedImage = value;
    }

    /**
     * 设置叶显示的图片。
     * 
     * @param value
     *            图片路径
     */
    public void setLeafImage(String value)
    {
        this.leafImage = value;
    }

    /**
     * 使得树可以立即显示。
     * 
     * @return boolean 是否成功
     */
    public synchronized boolean populateJdbc()
    {
        // The tree is built when none is cached under treeName or when reload is true. reload is
        // not reset here, so while it stays true every call rebuilds from the helper. A null or
        // empty name is replaced by "default", which also changes the session key renderHTML uses.
        boolean ok = true;
        if (treeName == null || treeName.length() == 0)
            treeName = "default";
        if (trees.get(treeName) == null || reload)
        {
            Tree rootTree = new Tree("root");
            // Node ids restart at 1 for each build and are handed out in preorder by
            // buildCategoryNode. The same category structure therefore yields the same ids, so ids
            // kept in oldopen keep pointing at the same nodes across rebuilds.
            nodeId = 1;
            try
            {
                NewsCategoryHelper helper = new NewsCategoryHelper();
                NewsCategory rootCategory = helper.get("0");
                TreeObject rootNode = buildCategoryNode(rootCategory);
                rootTree.addChild(rootNode);
            }
            catch (Exception e)
            {
                LOGGER.error("添加下级节点异常。", e);
                // Any exception from the helper or the recursive build, including FWException,
                // ends up here, and renderHTML then shows its error paragraph instead of the tree.
                // With reload true, a tree cached by an earlier call stays in trees but is not
                // drawn, because false is returned.
                ok = false;
            }
            // The tree is stored only after a successful build, so a failure is retried on the next call.
            if (ok)
                trees.put(treeName, rootTree);
        }
        return ok;
    }

    /**
     * 创建节点返回值。
     * 
     * @param aPCategory
     *            新闻分类
     * @return 树对象
     * @throws FWException
     *             抛出的异常
     */
    private TreeObject buildCategoryNode(NewsCategory aPCategory) throws FWException
    {
        String myId = aPCategory.getPrimaryKey();
        // The id is taken before the children are built, so a parent always has a smaller id than
        // its sub-categories. For example, root gets 1, its first non-leaf child gets 2, and that
        // child's first non-leaf child gets 3; leaves take no id. The link is null, so
        // renderNodeRow draws the name as another toggle link.
        TreeNode myNode = new TreeNode(nodeId++, aPCategory.getCateName(), null);

        NewsCategoryHelper myHelper = new NewsCategoryHelper();
        
        // Each child the helper returns for deptId and this category key becomes a leaf when
        // isLastLevel is true and a recursively built node otherwise, keeping the helper's order.
        List myList = myHelper.getChildren(deptId, myId);
        for (Iterator i = myList.iterator(); i.hasNext();)
        {
            NewsCategory myCategory = (NewsCategory) i.next();
            if (myCategory.isLastLevel())
            {
                myNode.addChild(buildLeaf(myCategory));
            }
            else
            {
                myNode.addChild(buildCategoryNode(myCategory));
            }
        }
        return myNode;
    }

    /**
     * 创建叶节点。
     * 
     * @param aPCategory
     *            新闻分类
     * @return 树对象
     */
    private TreeObject buildLeaf(NewsCategory aPCategory)
    {
        // The leaf link is a script call to doSubmit with the category's primary key in single
        // quotes; renderLeafRow prefixes leafPage to it when leafPage is non-empty.
        String myLink = "javascript:doSubmit('" + aPCategory.getPrimaryKey() + "')";

        TreeObject myObject = new TreeLeaf(aPCategory.getCateName(), myLink);
        return myObject;
    }

    // ////////////////////////////////////////////////
    // 渲染
    // ////////////////////////////////////////////////

    /**
     * 渲染成HTML代码。
     * 
     * @return 生成的HTML代码
     */
    public final String renderHTML()
    {
        // With a null request the session is neither read nor written, so only the oldopen value
        // given through setOldopen is used.
        return renderHTML((HttpServletRequest) null);
    }

    /**
     * <p>
     * 显示对象
     * <p>
     * 
     * @param aPRequest
     *            请求对象
     * @return 生成的HTML代码
     */
    public final String renderHTML(HttpServletRequest aPRequest)
    {
        // 检查树的正确性
        if (!populateJdbc())
            return "<p><strong>The TreeBean has not been successfully initialised. "
                    + "Check the server's stdout for details.</strong></p>";

        // 读取session
        if (aPRequest != null)
        {
            HttpSession session = aPRequest.getSession(false);
            // getSession(false) does not create a session. A stored non-empty value overrides
            // whatever setOldopen supplied, so once a session exists it decides the starting open
            // set.
            String readBack = (session != null) ? (String) session.getAttribute(treeName + ".oldopen") : null;
            if (readBack != null && readBack.length() > 0)
                oldopen = readBack;
        }

        // 更新树的打开关闭数组
        StringTokenizer st = new StringTokenizer(oldopen, ":");
        while (st.hasMoreElements())
        {
            try
            {
                String s = st.nextToken();
                // Ids are keyed as Integer so that isOpen can look them up. openSet is a field, so
                // ids added on earlier calls of this bean stay in it until they are closed. A
                // token such as abc throws NumberFormatException and is skipped with a console
                // warning.
                openSet.put(Integer.valueOf(s), s);
            }
            catch (NumberFormatException nfe)
            {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }

        }
        // Example: oldopen "3:7:" with open -7 first gives openSet {3, 7}, then 7 is removed,
        // leaving "3:". An open of 0 adds 0, which matches no node because ids start at 1.
        if (open >= 0)
            openSet.put(new Integer(open), String.valueOf(open));
        else
            openSet.remove(new Integer(-open));

        StringBuffer s = new StringBuffer();
        // The rebuilt list follows Hashtable enumeration order, not the order in which ids were
        // opened, and every id is followed by a colon. StringTokenizer skips the empty token after
        // the last colon, so the string parses back to the same set.
        for (Enumeration e = openSet.elements(); e.hasMoreElements();)
            s.append(e.nextElement()).append(":");
        oldopen = s.toString();

        // 写回session
        if (aPRequest != null)
        {
            HttpSession session = aPRequest.getSession(false);
            if (session != null)
                session.setAttribute(treeName + ".oldopen", oldopen);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("\n<Form method=\"post\" action=\""
                  + "/"
                  + Configuration.get("system.app.map.name") 
                  + "/command/ecIDPShowNewsOfCategory\" name=\"menu\" target=\"" + leafTarget + "\">");
        // populateJdbc returned true, so a tree is cached under treeName and this lookup finds it.
        sb.append(renderTable((Tree) trees.get(treeName)));
        sb.append("\n<table border=\"0\"><tr><td>").append("\n");
        sb.append("<input type=\"hidden\" name=\"categoryId\" value=\"\" >").append("\n");
        // The merged oldopen is echoed in a hidden field so the posted form also carries the open
        // state; categoryId is written out empty.
        sb.append("<input type=\"hidden\" name=\"myOldOpen\" value=\"" + oldopen + "\" >").append("\n");
        sb.append("</td></tr></table>");
        sb.append("\n</Form>\n");
        return sb.toString();
    }

    /**
     * 判断节点是否打开。
     * 
     * @param aPNode
     *            节点
     * @return 打开为真，关闭为假
     */
    private boolean isOpen(TreeNode aPNode)
    {
        // A node counts as open only when its id is a key of openSet; the String values are used
        // only to rebuild oldopen.
        if (openSet.containsKey(new Integer(aPNode.getId())))
            return true;
        else
            return false;
    }

    /**
     * 渲染树的table。
     * 
     * @param aPTree
     *            树
     * @return 渲染后的table
     */
    private final String renderTable(Tree aPTree)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if (treeStyle != null && treeStyle.length() > 0)
            sb.append(" class=\"").append(treeStyle).append("\"");
        sb.append(">\n");
        // A node's children are drawn in a nested table one cell in, and only when the node is
        // open, so the whole subtree of a closed node is skipped. The top-level tree holds just
        // the root node, so until id 1 is opened only the root row appears.
        for (int i = 0; i < aPTree.size(); i++)
        {
            TreeObject curObject = aPTree.getChild(i);

            if (curObject.getType() == Tree.NODE)
            {
                TreeNode curNode = (TreeNode) curObject;
                sb.append(renderNodeRow(curNode));
                if (isOpen(curNode))
                {
                    sb.append("<tr><td>&nbsp;</td><td>").append(renderTable(curNode.getChildren())).append("</td></tr>");
                }
            }
            else
            {
                sb.append(renderLeafRow((TreeLeaf) curObject));
            }

        }
        sb.append("\n</TABLE>");
        return sb.toString();
    }

    /**
     * 渲染节点的行。
     * 
     * @param aPNode
     *            树节点
     * @return 渲染后的行
     */
    private final String renderNodeRow(TreeNode aPNode)
    {
        StringBuffer sb = new StringBuffer();
        boolean isOpen = isOpen(aPNode);
        // Render the open/close icon.
        sb.append("<tr><td><a ");
        // Marks the row of the node whose id equals |open| with anchor 'A', which is the target of
        // the script from adjustScrollPosition.
        if (absOpen == aPNode.getId())
            sb.append("name='A' ");
        // The toggle link sends the node's id negated when the node is open, so clicking it closes
        // the node. For example, an open node 4 links with open=-4 and a closed node 4 with
        // open=4.
        sb.append("href='").append(treePage).append("?");

        // If this node is already open then remove it from the current oldopen settings.

        sb.append("oldopen=").append(oldopen).append("&open=").append(isOpen ? -aPNode.getId() : aPNode.getId()).append(
                "' target=\"_self\">");

        if (isOpen)
            sb.append("<img src='").append(openImage).append("' border='0'>");
        else
            sb.append("<img src='").append(closedImage).append("' border='0'>");
        sb.append("</a>");
        sb.append("</td><td class=tree-item>");
        // Render the name of the node.
        String link = aPNode.getLink();
        // News nodes are built with a null link, so they take the else branch, where the name
        // becomes a second toggle link identical to the icon's.
        if (link != null)
        {
            // Treat it as a leaf page.
            sb.append("<a href=\"");
            if (leafPage != null && leafPage.length() > 0)
                sb.append(leafPage);
            sb.append(link).append("\" ");
            sb.append(">").append(escapeHtml(aPNode.getName())).append("</a>");
        }
        else
        {
            // Not a leaf page, so just add the openSet information.
            sb.append("<a href='").append(treePage).append("?");
            sb.append("oldopen=").append(oldopen).append("&open=").append(isOpen ? -aPNode.getId() : aPNode.getId()).append(
                    "' target=\"_self\">");
            sb.append(escapeHtml(aPNode.getName()));
            sb.append("</a>");
        }
        sb.append("</td></tr>");
        return sb.toString();
    }

    /**
     * 渲染节点为Leaf的方法。
     * 
     * @param aPLeaf
     *            树的叶子
     * @return 生成的字符串
     */
    private final String renderLeafRow(TreeLeaf aPLeaf)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<tr><td>");
        sb.append("<img src='").append(leafImage).append("' border='0'>");
        sb.append("</td><td class=tree-item>");
        sb.append("<a href=\"");
        // Leaves have no open state and always show leafImage; the href is leafPage, when set,
        // followed by the leaf's link.
        if (leafPage != null && leafPage.length() > 0)
            sb.append(leafPage);
        sb.append(aPLeaf.getLink()).append("\" ");
        sb.append(">").append(escapeHtml(aPLeaf.getName())).append("</a></td></tr>");
        return sb.toString();
    }

    /**
     * 调整滚动的位置。
     * 
     * @return 调整滚动位置的脚本
     */
    public String adjustScrollPosition()
    {
        // Returns a fixed script that jumps to anchor #A, which renderNodeRow places on the last
        // toggled node, then scrolls up by 20 pixels.
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
    }

    /**
     * 转义HTML特殊字符。
     * 
     * @param aPText
     *            原始文本
     * @return 转义后的文本
     */
    private static String escapeHtml(String aPText)
    {
        // A null text becomes an empty string; for example Tom & "Jerry" becomes Tom &amp;
        // &quot;Jerry&quot;.
        if (aPText == null)
            return "";
        StringBuffer sb = new StringBuffer(aPText.length());
        for (int i = 0; i < aPText.length(); i++)
        {
            char c = aPText.charAt(i);
            switch (c)
            {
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
}
