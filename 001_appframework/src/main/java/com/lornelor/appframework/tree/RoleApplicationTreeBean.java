/*
 * Builds a tree of applications from ApplicationHelper, starting at the application fetched with
 * key "0". Every node and leaf is rendered fully expanded as a row with a checkbox named appId,
 * inside a form that posts to the role-application update command. A checkbox is pre-checked when
 * its value is in appIds, the ids RoleApplicationHelper returns for roleId. appIds is loaded only
 * when populateJdbc builds the tree, so roleId must be set before the first render or together
 * with reload. The oldopen and session handling mirror the news tree, but rendering does not
 * consult openSet.
 */
package com.lornelor.appframework.tree;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.helper.ApplicationHelper;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.helper.RoleApplicationHelper;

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
 * 角色服务树。
 * 
 * <p>
 * 本类用于维护角色应用树。
 * <p>
 * 
 *
 */
public class RoleApplicationTreeBean
{

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(RoleApplicationTreeBean.class);
    
    /** 存储所有生成过的树。 */
    private Hashtable trees = new Hashtable();

    /** 节点ID计数 */
    private int nodeId = 1;

    /** 存储打开的节点。 */
    private Hashtable openSet = new Hashtable();

    /** 当前树的名字。 */
    private String treeName = "";
    
    /** 当前角色的ID名字。 */
    private String roleId = "";
    
    /** 已经拥有的服务ID。 */
    private List appIds = null;

    /** 树页面地址。 */
    private String treePage = "";

    /** 叶页面地址。 */
    private String leafPage = "";

    /** 叶邦定的目标框架。 */
    private String leafTarget = "";

    /** 树节点风格。 */
    private String treeStyle = "";

    /** 打开的节点ID。 */
    private int open = 0;

    /** 原有的节点打开集ID集。 */
    private String oldopen = "";

    /** 是否重新加载。 */
    private boolean reload = false;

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
     * 获取当前角色的ID名。
     * 
     * @return 角色ID
     */
    public String getRoleId()
    {
        return roleId;
    }

    /**
     * 设置当前角色的ID名。
     * 
     * @param value
     *            角色ID
     */
    public void setRoleId(String value)
    {
        this.roleId = value;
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
     * 使得树可以立即显示。
     * 
     * @return boolean 是否成功
     */
    public synchronized boolean populateJdbc()
    {
        // The tree is built when none is cached under treeName or when reload is true; reload is
        // not cleared here. A null or empty name becomes "default".
        boolean ok = true;
        if (treeName == null || treeName.length() == 0)
            treeName = "default";
        if (trees.get(treeName) == null || reload)
        {
            Tree rootTree = new Tree("root");
            nodeId = 1;
            try
            {
                RoleApplicationHelper raHelper = new RoleApplicationHelper();
                // The role's application ids are read before the tree is built and kept in a field
                // for the render methods. A cached tree is drawn with the appIds from the build
                // that produced it, so changing roleId alone does not change which boxes are
                // checked.
                appIds = raHelper.getAppIdsOfRole(roleId);
                
                ApplicationHelper helper = new ApplicationHelper();
                Application rootApp = helper.get("0");
                TreeObject rootNode = buildAppNode(rootApp);
                rootTree.addChild(rootNode);
            }
            catch (Exception e)
            {
                LOGGER.error("添加下级节点异常。", e);
                // Any exception, including FWException from the recursive build, lands here and
                // makes renderHTML show its error paragraph.
                ok = false;
            }
            // The tree is stored only after a successful build, so a failure is retried on the next call.
            if (ok)
                trees.put(treeName, rootTree);
            else
                trees.remove(treeName);
        }
        // On failure the cached tree for this name is removed, so a failed reload leaves no
        // earlier tree under that name and the next call rebuilds.
        return ok;
    }

    /**
     * 创建节点返回值。
     * 
     * @param aPApplication
     *            应用服务
     * @return 树对象
     * @throws FWException
     *             抛出的异常
     */
    private TreeObject buildAppNode(Application aPApplication) throws FWException
    {
        String myId = aPApplication.getPrimaryKey();
        // Unlike the news tree, the node's link is the application's primary key, which
        // renderNodeRow uses as the checkbox value. Ids are handed out in preorder starting at 1,
        // and leaves take none.
        TreeNode myNode = new TreeNode(nodeId++, aPApplication.getAppName(), myId);

        ApplicationHelper myHelper = new ApplicationHelper();
        
        // Children keep the helper's order; those marked isLastLevel become leaves, and the rest
        // recurse through this method.
        List myList = myHelper.getChildren(myId);
        for (Iterator i = myList.iterator(); i.hasNext();)
        {
            Application myApplication = (Application) i.next();
            if (myApplication.isLastLevel())
            {
                myNode.addChild(buildAppLeaf(myApplication));
            }
            else
            {
                myNode.addChild(buildAppNode(myApplication));
            }
        }
        return myNode;
    }

    /**
     * 创建叶节点。
     * 
     * @param aPApplication
     *            应用服务
     * @return 树对象
     */
    private TreeObject buildAppLeaf(Application aPApplication)
    {
        // A leaf's link is its getAppId value rather than its primary key, and renderLeafRow uses
        // it as the checkbox value that it compares with appIds.
        String myLink = aPApplication.getAppId();

        TreeObject myObject = new TreeLeaf(aPApplication.getAppName(), myLink);
        return myObject;
    }

    // ////////////////////////////////////////////////
    // 渲染
    // ////////////////////////////////////////////////

    /**
     * 渲染成HTML代码。
     * 
     * @return 生成的HTML代码
     * @throws Exception
     *             渲染时出错
     */
    public final String renderHTML() throws Exception
    {
        // A null request skips the session, so oldopen comes only from setOldopen.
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
     * @throws Exception
     *             渲染时出错
     */
    public final String renderHTML(HttpServletRequest aPRequest) throws Exception
    {
        // 检查树的正确性
        if (!populateJdbc())
            return "<p><strong>The TreeBean has not been successfully initialised. "
                    + "Check the server's stdout for details.</strong></p>";

        // 读取session
        if (aPRequest != null)
        {
            HttpSession session = aPRequest.getSession(false);
            // getSession(false) never creates a session; a non-empty stored value replaces the
            // oldopen given through the setter.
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
                openSet.put(Integer.valueOf(s), s);
            }
            catch (NumberFormatException nfe)
            {
                System.out.println("Warning: TreeBean was passed dodgy parameters!");
            }

        }
        // A non-negative open adds the id and a negative open removes its magnitude. For example,
        // oldopen "2:5:" with open -5 becomes "2:", and in longer lists the Hashtable's
        // enumeration order decides the order of ids.
        if (open >= 0)
            openSet.put(new Integer(open), String.valueOf(open));
        else
            openSet.remove(new Integer(-open));

        StringBuffer s = new StringBuffer();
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
        // The form has no target attribute, so it submits into the current window or frame; the
        // checked appId boxes and the escaped roleId are the fields it sends.
        sb.append("\n<Form method=\"post\" action=\""
                  + "/"
                  + Configuration.get("system.app.map.name") 
                  + "/command/ecAdminRMUpdateRoleAppsMethod0\" name=\"menu\">");
        // populateJdbc returned true, so the tree is cached under treeName here.
        sb.append(renderTable((Tree) trees.get(treeName)));
        sb.append("\n<table border=\"0\"><tr><td>").append("\n");
        sb.append("<input type=\"hidden\" name=\"roleId\" value=\"" + escapeHtml(roleId) + "\" >").append("\n");
        sb.append("</td></tr></table>");
        sb.append("\n</Form>\n");
        return sb.toString();
    }

    /**
     * 将文本转换为HTML属性中可用的形式。
     * 
     * @param aPValue
     *            文本
     * @return 转换后的文本
     */
    private static String escapeHtml(String aPValue)
    {
        // A null value yields an empty string, so a null roleId renders as value="".
        if (aPValue == null)
            return "";
        StringBuffer sb = new StringBuffer(aPValue.length());
        for (int i = 0; i < aPValue.length(); i++)
        {
            char c = aPValue.charAt(i);
            // Only these five characters are replaced; for a"b<c the result is a&quot;b&lt;c.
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

    /**
     * 渲染树的table。
     * 
     * @param aPTree
     *            树
     * @return 渲染后的table
     * @throws Exception
     *             渲染时出错
     */
    private final String renderTable(Tree aPTree) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n<TABLE border=\"0\" class=\"ldh-12-20\"");
        if (treeStyle != null && treeStyle.length() > 0)
            sb.append(" class=\"").append(treeStyle).append("\"");
        sb.append(">\n");
        for (int i = 0; i < aPTree.size(); i++)
        {
            TreeObject curObject = aPTree.getChild(i);

            if (curObject.getType() == Tree.NODE)
            {
                TreeNode curNode = (TreeNode) curObject;
                sb.append(renderNodeRow(curNode));
                // Every node's children are drawn in a nested table one cell in, regardless of
                // openSet, so every application's checkbox is on the page at once.
                sb.append("<tr><td>&nbsp;</td><td>").append(renderTable(curNode.getChildren())).append("</td></tr>");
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
     * @throws Exception
     *             渲染时出错
     */
    private final String renderNodeRow(TreeNode aPNode) throws Exception
    {
        String link = aPNode.getLink();
        
        StringBuffer sb = new StringBuffer();
        sb.append("<tr><td>");
        // A node whose link is "0", the key the root is fetched with, gets a slash instead of a
        // checkbox, so it is never sent as an appId.
        if (link.equals("0")) {
            sb.append("/");
        }
        else {
            // contains compares with equals, so the new String copy matches exactly as link itself
            // would; for example, link A01 is checked when appIds holds "A01".
            sb.append("<input type=\"checkbox\" name=\"appId\" value=\"" + escapeHtml(link) + "\" " 
                    + (appIds.contains(new String(link)) ? "checked" : "")
                    + ">");
        }
        sb.append("</td><td>");
        sb.append(escapeHtml(aPNode.getName()));
        sb.append("</td></tr>");
        return sb.toString();
    }

    /**
     * 渲染节点为Leaf的方法。
     * 
     * @param aPLeaf
     *            树的叶子
     * @return 生成的字符串
     * @throws Exception
     *             渲染时出错
     */
    private final String renderLeafRow(TreeLeaf aPLeaf) throws Exception
    {
        String link = aPLeaf.getLink();
        
        StringBuffer sb = new StringBuffer();
        sb.append("<tr><td>");
        // Leaves always get a checkbox, valued with the escaped appId and checked by the same
        // appIds test as nodes.
        sb.append("<input type=\"checkbox\" name=\"appId\" value=\"" + escapeHtml(link) + "\" " 
                + (appIds.contains(new String(link)) ? "checked" : "")
                + ">");
        sb.append("</td><td>");
        sb.append(escapeHtml(aPLeaf.getName()));
        sb.append("</td></tr>");
        return sb.toString();
    }

    /**
     * 调整滚动的位置。
     * 
     * @return 调整滚动位置的脚本
     */
    public String adjustScrollPosition()
    {
        // Returns a fixed script that jumps to anchor #A and then scrolls up by 20 pixels.
        return "<SCRIPT> window.location.href=\"#A\"; window.scrollBy(0, -20); </SCRIPT>";
    }
}
