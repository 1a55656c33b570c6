/*
 * Keeps the APPLICATIONS rows as a tree in which each record points to its parent through
 * PARENT_ID; an upward walk ends when the parent ID is null or "-1". Single-record and list reads
 * build an empty Application as a template and pass it to the inherited ParentHelper calls.
 * Failures are logged and rethrown wrapped in FWException, and most read methods call close() in a
 * finally block. The tree methods build on getChildren: getAllChildren recurses downward, while
 * getAllParentAppIds, getAllParentApps and getPath walk upward through get(String).
 * getAccessableAppIds and getAccessableApps join the upward and downward results,
 * generateTreeJsInit and generateSubJs render the tree under parent "0" as nested JavaScript
 * arrays, and updateAllChildren pushes level and RootRef values down the tree.
 */
package com.lornelor.appframework.helper;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Paging;
import com.lornelor.appframework.util.QueryObject;
import com.lornelor.coreapp.helper.RoleApplicationHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ApplicationHelper 用于管理应用扩展信息(Application)的增删改查等操作。
 * 
 * 主要功能包括：
 * 1. 应用扩展信息(Application)的增删改查；
 * 2. 系统中应用扩展信息树的查找与检索；
 * 
 * 注意：
 * 应用扩展信息是一个树形结构，第一级应用扩展信息的当前级别为1，其RootRef
 * 为自身ID；父节点ID为-1表示已到达树的顶端。
 */
public class ApplicationHelper extends ParentHelper<Application> implements
        Cloneable {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationHelper.class);
    
    /**
     * <p>构造函数。</p>
     * 构造函数，使用默认的DatabaseManager。
     */
    public ApplicationHelper() {
        super();
    }
    
    /**
     * <p>构造函数。</p>
     * 构造函数，使用传入的DatabaseManager。
     * 
     * @param objBroker 传入的DatabaseManager。
     */
    public ApplicationHelper(DatabaseManager objBroker) {
        super(objBroker);
    }
    
    /**
     * The ID comes from generateId inside the transaction and is set as the primary key before
     * _add. A record at level "1" becomes its own root: a new ID "A12" at level "1" gets RootRef
     * "A12". Deeper levels keep whatever RootRef the caller set. On any failure the transaction is
     * rolled back, the exception is rethrown wrapped, and the caller gets no ID.
     */
    public String add(Application objItem) throws FWException {
        String strItemID = null;
        try {
            startTransaction();
            strItemID = generateId(objItem);
            objItem.setPrimaryKey(strItemID);
            // The level is compared as the exact string "1", so a value such as "01" does not
            // count as first level.
            if ("1".equals(objItem.getCurrentLevel())) {
                objItem.setRootRef(strItemID);
            }
            _add(objItem);
            commitTransaction();
            return strItemID;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rollbackTransaction();
            throw new FWException(e);
        }
    }

    /**
     * Runs _delete(String) inside its own transaction, so a failure rolls back the delete before
     * the wrapped exception is thrown.
     */
    public void delete(String strItemID) throws FWException {
        try {
            startTransaction();
            _delete(strItemID);
            commitTransaction();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            rollbackTransaction();
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Builds a template Application that carries only the primary key and hands it to the
     * inherited _delete(Application). It opens no transaction of its own, so it takes part in
     * whatever transaction the caller has started, as delete does.
     */
    public void _delete(String itemId) throws FWException {
        try {
            Application item = new Application();
            item.setPrimaryKey(itemId);
            _delete(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        }
    }

    /**
     * Looks up one record by primary key, using a template that carries only that key, through the
     * inherited get(Application).
     */
    public Application get(String strItemID) throws FWException {
        try {
            Application objItem = new Application();
            objItem.setPrimaryKey(strItemID);
            return get(objItem);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Counts the rows of the table that Application reports through getTableName.
     */
    public int getTotalNumber() throws FWException {
        try {
            Application item = new Application();
            return getTotalNumber(item.getTableName());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Passes a null sort order on to getAll(String).
     */
    public List<Application> getAll() throws FWException {
        try {
            String strSortBy = null;
            return getAll(strSortBy);
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    public List<Application> getAll(String sortBy) throws FWException {
        try {
            Application objItem = new Application();
            return getAll(objItem, sortBy);
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Passes a null sort order on to the paged getAll overload.
     */
    public List<Application> getAll(int startIndex, int blockSize) throws FWException {
        try {
            String strSortBy = null;
            return getAll(startIndex, blockSize, strSortBy);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    public List<Application> getAll(int startIndex, int blockSize,
            String sortBy) throws FWException {
        try {
            Application objItem = new Application();

            return getAll(objItem, startIndex, blockSize, sortBy);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Passes a null sort order on to getAll(Paging, String).
     */
    public List<Application> getAll(Paging paging) throws FWException {
        try {
            String strSortBy = null;

            return getAll(paging, strSortBy);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Turns the Paging object into a start index and a page size, then uses the index-based
     * getAll.
     */
    public List<Application> getAll(Paging paging, String sortBy) throws FWException {
        try {
            return getAll(paging.getStartIndex(), paging.getItemsPerPage(),
                    sortBy);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Runs the caller's QueryObject against the Application template; the result is cast to a list
     * of Application without a check.
     */
    public List<Application> search(QueryObject qo) throws FWException {
        try {
            Application item = new Application();
            return (List<Application>) get(item, qo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Passes the Paging object straight to the inherited get, unlike getAll(Paging), which first
     * splits it into an index and a size.
     */
    public List<Application> search(Paging objPaging) throws FWException {
        try {
            Application objItem = new Application();

            return (List<Application>) get(objItem, objPaging);
        } catch (Exception e) {
            logger.error("查询权限异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取直接子节点。</p>
     * 获取指定应用扩展信息的直接子节点列表，不包括非直接子节点。
     * 
     * @param parentId 指定的父级应用ID。
     * @return 指定应用信息的直接子信息列表。
     * @throws FWException 当获取应用扩展信息时出现异常的时候就抛出此异常。
     */
    public List<Application> getChildren(String parentId) throws FWException {
        try {
            Application item = new Application();
            // The filter is appended to Application's select-all SQL, so the rows come back with
            // the same columns and mapping as the other reads; the query has no ORDER BY.
            String query = item.getSelectAllSqlString() +
                           " WHERE PARENT_ID=?";
            QueryObject qo = new QueryObject();
            List<String> paraTypes = new ArrayList<String>(), paraValues = new ArrayList<String>();
            // Type code "4" is the same code that hasChildren and updateIsLastLevelStatus use for
            // ID parameters.
            paraTypes.add("4");
            paraValues.add(parentId);
            qo.setQueryString(query);
            qo.setParaTypes(paraTypes);
            qo.setParaValues(paraValues);
            return (List<Application>) get(item, qo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * <p>获取所有ID子级别的应用扩展信息，包括非直接子级。</p>
     * 
     * @param strAppID 应用扩展信息ID。
     * @return 返回子级别的应用扩展信息列表，包括非直接子级。
     * @throws FWException
     */
    public List<Application> getAllChildren(String strAppID) throws FWException {
    	try {
            // The result lists the direct children first, followed by the descendants of each
            // child in turn. Example: if A has children B and C and B has child D, then
            // getChildren(A) is [B, C] and nDirectCount is 2. At i=0 it appends getAllChildren(B)
            // = [D], giving [B, C, D]; at i=1 it appends an empty list, so the result stays [B, C,
            // D].
            List<Application> lstChildren = getChildren(strAppID);
            // 只遍历直接子节点，已追加的后代由递归处理。
            int nDirectCount = lstChildren.size();
    
            for(int i=0; i<nDirectCount; i++) {
            	String strChildAppID = lstChildren.get(i).getAppId();
                List<Application> lstAllChildren = getAllChildren(strChildAppID);
                lstChildren.addAll(lstAllChildren);
            }
            return lstChildren;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取可访问的应用扩展信息ID列表。</p>
     * <p>获取可访问的应用扩展信息ID列表，包括传入ID的父级应用ID和所有子级的ID。其中，
     * 父级应用也包括本身的ID。</p>
     * 
     * @param strAppID 应用ID。
     * @return 可以访问的应用扩展信息ID列表，包括传入ID的父级应用扩展信息ID和所有子级的ID。其中，
     * 父级应用扩展信息还包括本身的ID。
     * @throws FWException
     */
    public List<String> getAccessableAppIds(String strAppID) throws FWException {
    	try {
            // The result holds the ancestor IDs, starting with strAppID itself, followed by all
            // descendant IDs. Example: if C's parent is B, B's parent is A, A's parent is "-1",
            // and C has child D, the result is [C, B, A, D].
            List<String> lstAccessableAppID = new ArrayList<String>();
            List<String> lstAllParentAppID = getAllParentAppIds(strAppID);
            List<?> lstAllChildren = getAllChildren(strAppID);
    
            // 先添加所有父级应用ID。
            lstAccessableAppID.addAll(lstAllParentAppID);
    
            // 再添加所有子级。
            for(int i=0; i<lstAllChildren.size(); i++) {
                // Descendant IDs are read from each record's getAppId, while the ancestor list
                // already holds plain ID strings.
                String strChildAppID = ((Application)lstAllChildren.get(i)).getAppId();
    
                lstAccessableAppID.add(strChildAppID);
            }
    
            return lstAccessableAppID;
        } catch (FWException ecex) {
            throw ecex;
        } catch (Exception e) {
            logger.error("获取可访问应用扩展异常！", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取可访问的应用扩展信息列表。</p>
     * <p>获取可访问的应用扩展信息列表，包括传入ID的所有父级应用和所有子级。其中，
     * 父级应用也包括本身。</p>
     * 
     * @param strAppID 应用ID。
     * @return 可以访问的应用扩展信息列表，包括传入ID的父级应用扩展信息和所有子级。其中，
     * 父级应用扩展信息还包括本身。
     * @throws FWException 当获取应用信息扩展失败时抛出此异常。
     */
    public List<Application> getAccessableApps(String strAppID) throws FWException {
    	try {
            List<Application> lstAccessableApps = new ArrayList<Application>();
            // Same ordering as getAccessableAppIds, but it holds records: the given record and its
            // ancestors as returned by getAllParentApps, followed by every descendant from
            // getAllChildren.
            List<Application> lstAllParentApps = getAllParentApps(strAppID);
            List<Application> lstAllChildren = getAllChildren(strAppID);
    
            // 先添加所有父级应用。
            lstAccessableApps.addAll(lstAllParentApps);
            // 再添加所有子级。
            lstAccessableApps.addAll(lstAllChildren);
    
            return lstAccessableApps;
        } catch (FWException ecex) {
            throw ecex;
        } catch (Exception e) {
            logger.error("获取可访问应用扩展异常！", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * <p>检查给定的应用信息扩展里面是否有子应用信息扩展。</p>
     * 根据给定的应用ID，检查应用扩展信息的表中是否有子应用。
     * 
     * @param parentId 给定的应用ID。
     * @return 如果应用扩展信息里面有子应用，就返回True，否则就返回False。
     * @throws FWException 当检查子应用时出现异常的时候就抛出此异常。
     */
    public boolean hasChildren(String parentId) throws FWException {
        try {
            QueryObject qo = new QueryObject();
            List<String> paraTypes = new ArrayList<String>(), paraValues = new ArrayList<String>();
            // Queries the APPLICATIONS table by name rather than through Application's select
            // string, and only checks whether any row exists.
            String query = "SELECT APP_ID FROM APPLICATIONS WHERE PARENT_ID=?";
            paraTypes.add("4");
            paraValues.add(parentId);
            qo.setQueryString(query);
            qo.setParaTypes(paraTypes);
            qo.setParaValues(paraValues);
            return exists(qo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取应用的整个路径，用斜线连接。</p>
     * 获取给定的应用ID在应用扩展信息树中的完整路径，不同应用信息扩展间
     * 用斜线"/"连接。
     * 
     * @param appId 要获取路径的应用ID。
     * @return 返回整个路径的连接信息。
     * @throws FWException 当获取应用路径的时候就出现异常的时候就抛出此异常。
     */
    public String getPath(String appId) throws FWException {
        // The path is built from the given node upward, with each parent's name placed in front.
        // Example: C under B under A, where A's parent is "-1", gives "/C", then "/B/C", then
        // "/A/B/C". The Hashtable records every parent ID already followed. If one appears again,
        // the method logs it and stops, returning the partial path instead of looping without end.
        try {
            Application app = get(appId);
            String appPath = "/" + app.getAppName();
            Hashtable<String, String> lstParentId = new Hashtable<String, String>();

            while((app.getParentId()!= null) && 
                  (!app.getParentId().equals("-1"))) {
            	if(lstParentId.containsKey(app.getParentId())) {
            		logger.error("获取App路径发现" + app.getAppName() + " ID=" + app.getAppId() + 
                        				   "父节点中重复出现" + app.getParentId());
                break;
            	} else {
            		lstParentId.put(app.getParentId(), app.getParentId());
            	}
                // A parent that get cannot resolve ends the method through the exception handler,
                // not with a partial path.
                app = get(app.getParentId());
                appPath = "/" + app.getAppName() + appPath;
            }

            return appPath;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取指定结点的直接父节点。</p>
     * 
     * @param appId 指定结点的应用扩展信息ID。
     * @return 指定结点的直接父节点。
     * @throws FWException 当获取父结点信息时出现异常的时候就抛出此异常。
     */
    public Application getParent(String appId) throws FWException {
        try {
            Application parent = null;

            // Reads the record first to learn its PARENT_ID, then reads that parent record in a
            // second lookup.
            parent = get(get(appId).getParentId());

            return parent;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Writes IS_LAST_LEVEL directly through the broker with a prepared statement, with both
     * parameters bound as type 4. No transaction is opened here.
     */
    public void updateIsLastLevelStatus(String appId, String status) throws FWException {
        try {
            String strSQL = "UPDATE APPLICATIONS SET IS_LAST_LEVEL=? WHERE APP_ID=?";
            int[] ia = { 4, 4 };
            String[] sa = new String[ia.length];
            sa[0] = status;
            sa[1] = appId;

            getBroker().performPreparedSQL(strSQL, sa, ia);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * <p>获取应用在扩展信息树中的上级所有节点应用ID列表。</p>
     * <p>获取某个应用信息扩展在应用扩展信息树中的上级所有节点应用扩展信息ID列表，包括本身的ID。</p>
     * 
     * @param strAppID 应用扩展信息ID。
     * @return 传入应用信息扩展的上级所有应用扩展信息ID列表。
     * @throws FWException 当获取父结点信息时出现异常的时候就抛出此异常。
     */
    public List<String> getAllParentAppIds(String strAppID) throws FWException {
        // The given ID goes into the list before its record is read, so it always comes first.
        // Example: C→B→A, with A's parent "-1", gives [C, B, A]. The self-parent check stops the
        // walk when a record names itself as its parent, after that ID has been added once.
        try {
            List<String> lstAllParentAppIds = new ArrayList<String>();
            Application objApp = null;
    
            // 先把本身ID增加进去。
            lstAllParentAppIds.add(strAppID);

            objApp = get(strAppID);
            while(true) {
                String strParentID = objApp.getParentId();
    
                if( strParentID == null || "-1".equals(strParentID) ) {
                    break;
                } else {
                    lstAllParentAppIds.add(strParentID);
                    // 间接父级应用扩展信息。
                    objApp = get(strParentID);
    
                    // 如果父级结点的父ID就是其自身，要防止出现死循环。
                    if(strParentID.equals(objApp.getParentId())) {
                        break;
                    }
                }
            }
    
            return lstAllParentAppIds;
        } catch (FWException ecex) {
            throw ecex;
        } catch (Exception e) {
            logger.error("获取所有父级应用扩展异常！", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>获取应用在扩展信息树中的上级所有节点应用扩展信息列表。</p>
     * <p>获取某个应用信息扩展在应用扩展信息树中的上级所有节点应用扩展信息列表，包括本身。</p>
     * 
     * @param strAppID 应用ID。
     * @return 传入应用信息扩展的上级所有应用信息扩展列表。
     * @throws FWException 当获取父结点扩展信息时出现异常的时候就抛出此异常。
     */
    public List<Application> getAllParentApps(String strAppID) throws FWException {
        // Follows the same upward walk as getAllParentAppIds, but stores each record through
        // clone(), starting with the given record itself. The walk stops when the parent ID is
        // null or "-1", or when a parent names itself as its own parent.
        try {
            List<Application> lstAllParentApps = new ArrayList<Application>();
            Application objApp = null;
    
            objApp = get(strAppID);
            // 先把本身增加进去。
            lstAllParentApps.add((Application) objApp.clone());
    
            while(true) {
                String strParentID = objApp.getParentId();
    
                if( strParentID == null || "-1".equals(strParentID) ) {
                    break;
                } else {
                    objApp = get(strParentID);
                    lstAllParentApps.add((Application) objApp.clone());
    
                    // 如果父级结点的父ID就是其自身，要防止出现死循环。
                    if(strParentID.equals(objApp.getParentId())) {
                        break;
                    }
                }
            }
    
            return lstAllParentApps;
        } catch (FWException ecex) {
            throw ecex;
        } catch (Exception e) {
            logger.error("获取所有父级应用扩展异常！", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * <p>生成应用扩展信息树的JavaScript代码。</p>
     * <p>生成应用扩展信息树的JavaScript代码。根据角色可用的应用扩展信息ID，在
     * 生成JavaScript的时候判断结点是否应该被选中。</p>
     * 
     * @param prefix 生成应用扩展信息树的JavaScript的前缀名。
     * @param roleId 用于判断某个应用扩展信息ID是否有权限的角色ID。
     * @return 返回应用扩展信息树的JavaScript代码。
     * @throws FWException 如果在树信息JavaScript生成中出现异常的话，就会抛出此异常，
     * 比如检测子结点是否存在时出现错误等。
     */
    public String generateTreeJsInit(String prefix, String roleId) throws FWException {
        // The top level is the set of children whose parent is "0". For each node it writes the
        // lines caption, checkboxName ("appId" followed by the ID), isOpen, and isChecked when the
        // role holds the ID, then the node's subtree. Example with prefix "tree":
        // "tree[0]['caption'] = \"Name\";". Names are placed between double quotes as they are,
        // and lines end with the platform line separator.
        try {
            StringBuffer strJSCode = new StringBuffer();
            String strEnterKey = System.getProperty("line.separator");
            List<String> roleAppIds = new RoleApplicationHelper().getAppIdsOfRole(roleId);
            strJSCode.append("var ").append(prefix).append(" = new Array;").append(strEnterKey);
            roleAppIds = new RoleApplicationHelper().getAppIdsOfRole(roleId);
            List<Application> items = getChildren("0");

            for (int i = 0; i < items.size(); i++) {
                Application item = items.get(i);
                strJSCode.append(prefix + "[" + i + "] = new Array;").append(strEnterKey);
                strJSCode.append(prefix + "[" + i + "]['caption'] = \"").append(
                            item.getAppName()).append("\";")
                         .append(strEnterKey);
                strJSCode.append(prefix + "[" + i + "]['checkboxName'] = \"appId").append(
                            item.getAppId()).append("\";")
                         .append(strEnterKey);
                strJSCode.append(prefix + "[" + i + "]['isOpen'] = true;").append(strEnterKey);

                // contains uses String.equals, so a node is checked only when its ID matches a
                // role ID exactly.
                if (roleAppIds.contains(new String(item.getAppId()))) {
                    strJSCode.append(prefix + "[" + i + "]['isChecked'] = 1;").append(strEnterKey);
                }

                strJSCode.append(generateSubJs(prefix + "[" + i + "]", item.getAppId(), 
                						       roleAppIds));
            }

            return strJSCode.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>生成应用扩展信息子树的JavaScript代码。</p>
     * <p>生成应用扩展信息子树的JavaScript代码。需要传入可用应用扩展信息ID，用于在
     * 生成JavaScript的时候判断其子结点是否应该被选中。</p>
     * 
     * @param prefix 生成应用扩展信息树的JavaScript的前缀名。
     * @param parentId 父级应用扩展信息ID。
     * @param roleAppIds 可用应用扩展信息ID列表。
     * @return 返回应用扩展信息子树的JavaScript代码。
     * @throws FWException 如果在树信息JavaScript生成中出现异常的话，就会抛出此异常，
     * 比如检测子结点是否存在时出现错误等。
     */
    private String generateSubJs(String prefix, String parentId, 
                                 List<String> roleAppIds) throws FWException {
        // The "['children']" suffix is added only when the parent has children, so nested entries
        // look like tree[0]['children'][1]['caption']. Before recursing, the method asks
        // hasChildren, and the recursive call then fetches the children itself, so each non-leaf
        // node is queried twice.
        try {
            StringBuffer sbufJSCode = new StringBuffer();
            String strEnterKey = System.getProperty("line.separator");
            List<Application> strItem = getChildren(parentId);

            if (strItem.size() > 0) {
                // 构造树形下拉列表的子菜单项。
                prefix = prefix + "['children']";
                sbufJSCode.append(prefix).append(" = new Array;").append(strEnterKey);

                for (int i = 0; i < strItem.size(); i++) {
                    Application item = strItem.get(i);

                    sbufJSCode.append(prefix + "[" + i + "] = new Array;").append(strEnterKey);
                    sbufJSCode.append(prefix + "[" + i + "]['caption'] = \"").append(
                                   item.getAppName()).append("\";")
                              .append(strEnterKey);
                    sbufJSCode.append(prefix + "[" + i + "]['checkboxName'] = \"appId").append(
                                   item.getAppId()).append("\";")
                              .append(strEnterKey);
                    sbufJSCode.append(prefix + "[" + i + "]['isOpen'] = true;").append(strEnterKey);

                    if (roleAppIds.contains(new String(item.getAppId()))) {
                        sbufJSCode.append(prefix + "[" + i + "]['isChecked'] = 1;")
                                  .append(strEnterKey);
                    }
                    
                    // 如果有子应用扩展信息，则继续生成子树代码。
                    if (hasChildren(item.getAppId())) {
                        sbufJSCode.append(generateSubJs(prefix + "[" + i + "]", 
                                                        item.getAppId(), roleAppIds));
                    }
                }
            }

            return sbufJSCode.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>递归更新所有子级应用扩展信息。</p>
     * <p>按父级的当前级别和RootRef重新设置所有子级应用扩展信息的当前级别和
     * RootRef，并保存。</p>
     * 
     * @param parent 父级应用扩展信息。
     * @throws FWException 如果在更新过程中出现异常的话，就会抛出此异常。
     */
    public void updateAllChildren(Application parent) throws FWException {
        // Each child's level is its parent's level plus one, parsed as an int, so the parent's
        // level must be a numeric string; otherwise the NumberFormatException ends up wrapped in
        // FWException. Example: a parent at level "2" with RootRef "R1" gives children at level
        // "3" with RootRef "R1". Each child is saved with _update, and no transaction is opened
        // here.
        try {
            List<Application> children = getChildren(parent.getPrimaryKey());

            for (int i = 0; i < children.size(); i++) {
                Application objItem = children.get(i);

                objItem.setCurrentLevel("" + (Integer.parseInt(parent.getCurrentLevel()) + 1));
                objItem.setRootRef(parent.getRootRef());

                // 如果是第一级应用扩展信息。
                if ("1".equals(objItem.getCurrentLevel())) {
                    objItem.setRootRef(objItem.getPrimaryKey());
                }

                _update(objItem);

                // 不是最后一级则继续更新其子级。
                if (!objItem.isLastLevel())
                    updateAllChildren(objItem);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * <p>按应用扩展信息标识key获取有效的应用扩展信息。</p>
     * 
     * @param strKey 应用扩展信息标识key。
     * @return 应用扩展信息对象；找不到时返回新的空应用扩展信息对象。
     * @throws FWException
     */
    public Application getByKey(String strKey) throws FWException {
        // Never returns null: it returns the first match, or a new empty Application when no row
        // has the key. It has no try block, so the FWException from the array version reaches the
        // caller unchanged.
        List<?> lstApp = getByKey(new String[]{strKey});

        if(lstApp.size() > 0) {
            return (Application)lstApp.get(0);
        } else {
            return new Application();
        }
    }
    
    /**
     * <p>按应用扩展信息标识key获取有效的应用扩展信息列表。</p>
     * 
     * @param arrayKey 应用扩展信息标识key的数组。
     * @return 返回应用扩展信息列表。
     * @throws FWException 获取应用扩展信息列表时出错抛出的异常。
     */
    public List<Application> getByKey(String[] arrayKey) throws FWException {
        // Adds one placeholder for each non-null key, binds the trimmed value with type code "12",
        // and skips null keys. Example: ["a", null, " b "] gives "... WHERE APP_KEY in(?,?)" with
        // the values "a" and "b". With an empty array or only null keys, no placeholders are
        // added.
        try {
            Application objApp = new Application();
            boolean bAddComma = false;
            StringBuffer sbufSQL = new StringBuffer(objApp.getSelectAllSqlString() + 
                                                    " WHERE APP_KEY in("); 
            List<String> paraTypes = new ArrayList<String>(), paraValues = new ArrayList<String>();
    
            // 组织SQL语句。
            for(int n=0; n<arrayKey.length; n++) {
            	if(arrayKey[n] != null) {
                    if(bAddComma) {
                    	sbufSQL.append(',');
                    } else {
                    	bAddComma = true;
                    }
      
                    sbufSQL.append('?');
                    paraTypes.add("12");
                    paraValues.add(arrayKey[n].trim());
            	}
            }
    
            sbufSQL.append(')');
    
            QueryObject objQuery = new QueryObject();
            objQuery.setQueryString(sbufSQL.toString());
            objQuery.setParaTypes(paraTypes);
            objQuery.setParaValues(paraValues);
            // Only this query sets the prepared flag explicitly; the other QueryObjects in this
            // class leave it at its default.
            objQuery.setIsPrepared(true);
    
            return (List<Application>)get(objApp, objQuery);
        } catch (Exception e) {
            logger.error("getByKey异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }
    
    /**
     * Tells ParentHelper which data class this helper handles.
     */
    @Override
    public final Class<?> getDataClass() {
    	return com.lornelor.appframework.data.Application.class;
    }
}
