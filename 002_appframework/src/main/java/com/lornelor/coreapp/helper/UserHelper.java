/*
 * Reads the combined user and department tree in USERS through the inherited CoreHelper queries.
 * Most methods hand a WHERE clause with one parent ID to the private find or exists wrappers.
 * These bind the ID as an integer and sort lists by USER_ID. getParents climbs PARENT_ID links
 * with one get per level until it reaches -1. getChildLicenseNumber sums the licenses of direct
 * children in a single query.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.User;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserHelper 用于查询用户与部门树(USERS)。
 *
 * 用户与部门在同一棵树中：IS_DEPT为1的是部门，根节点ID为0，其PARENT_ID为-1。
 * IS_VISIBLE为1的节点在数据传输的接收者选择树中可见。
 */
public class UserHelper extends CoreHelper<User> {
    private static final Logger logger = LoggerFactory.getLogger(UserHelper.class);

    /** 直接下级中可见部门的查询条件 */
    private static final String VISIBLE_DEPTS = " WHERE PARENT_ID=? AND IS_DEPT=1 AND IS_VISIBLE=1";

    /**
     * 构造函数，使用默认的数据库配置(app.db.*)。
     */
    public UserHelper() {
        super();
    }

    public User get(String userId) throws FWException {
        return getById(new User(), userId);
    }

    /**
     * 按条件查询用户，参数均为上级ID。
     */
    private List<User> find(String where, String id) throws FWException {
        return find(new User(), where + " ORDER BY USER_ID", new String[]{id}, new int[]{Types.INTEGER});
    }

    private boolean exists(String where, String id) throws FWException {
        return exists("SELECT USER_ID FROM USERS" + where, id, Types.INTEGER);
    }

    /**
     * 获取直接下级用户和部门。
     */
    public List<User> getChildren(String parentId) throws FWException {
        return find(" WHERE PARENT_ID=?", parentId);
    }

    /**
     * 获取所有上级，第一个是直接上级，最后一个是树的顶端（根节点）。不包括自身。
     */
    public List<User> getParents(String userId) throws FWException {
        List<User> parents = new ArrayList<User>();
        Set<String> seen = new HashSet<String>();
        User user = get(userId);
        // A user that is not found yields an empty list rather than an error.
        String parentId = user == null ? null : user.getParentId();
        // 上级ID重复出现时说明树中有回路，到此为止
        while (parentId != null && !"-1".equals(parentId) && seen.add(parentId)) {
            User parent = get(parentId);
            // A PARENT_ID with no matching row ends the climb and returns the parents found so
            // far.
            if (parent == null) {
                break;
            }
            parents.add(parent);
            parentId = parent.getParentId();
        }
        return parents;
    }

    /**
     * 获取自身及所有上级的ID，第一个是自身。
     */
    public List<String> getAllParentUserIds(String userId) throws FWException {
        List<String> ids = new ArrayList<String>();
        // The given ID is added as is, without a lookup, so an unknown user still yields a
        // one-element list.
        ids.add(userId);
        for (User parent : getParents(userId)) {
            ids.add(parent.getUserId());
        }
        return ids;
    }

    /**
     * 获取直接下级中可见的部门。
     */
    public List<User> getVisibleDepts(String id) throws FWException {
        return find(VISIBLE_DEPTS, id);
    }

    /**
     * 获取直接下级中可见的部门，与getVisibleDepts相同。
     */
    public List<User> getVisibleChildDepts(String id) throws FWException {
        return getVisibleDepts(id);
    }

    /**
     * 直接下级中没有可见部门时返回true。
     */
    public boolean isLastLevelVisibleDepts(String userId) throws FWException {
        return !exists(VISIBLE_DEPTS, userId);
    }

    /**
     * 获取直接下级中可见的用户（不含部门）。
     */
    public List<User> getVisibleUser(String userId) throws FWException {
        return find(" WHERE PARENT_ID=? AND IS_DEPT=0 AND IS_VISIBLE=1", userId);
    }

    /**
     * 获取直接下级中可见的用户和部门。
     */
    public List<User> getVisibleChildren(String id) throws FWException {
        return find(" WHERE PARENT_ID=? AND IS_VISIBLE=1", id);
    }

    public boolean hasVisibleChildren(String userId) throws FWException {
        return exists(" WHERE PARENT_ID=? AND IS_VISIBLE=1", userId);
    }

    /**
     * 直接下级中没有部门时返回true。
     */
    public boolean isLastLevelDept(String userId) throws FWException {
        return !exists(" WHERE PARENT_ID=? AND IS_DEPT=1", userId);
    }

    /**
     * 获取直接下级已占用的授权数：每个下级用户占用1个，每个下级部门占用分给它的授权数。
     */
    public long getChildLicenseNumber(String userId) throws FWException {
        try {
            // Users count 1 each and departments count their LICENSE_NUMBER, with a null license
            // counting 0. Example: two users, a department with 5 and a department with null give
            // 1+1+5+0 = 7.
            return getQueryLongNumber("SELECT SUM(CASE WHEN IS_DEPT=1 THEN COALESCE(LICENSE_NUMBER,0) ELSE 1 END)"
                    + " FROM USERS WHERE PARENT_ID=?", new String[]{userId}, new int[]{Types.INTEGER});
        } catch (Exception e) {
            // Any failure is logged and rethrown wrapped in FWException. close runs after the
            // query whether it succeeds or not.
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.User.class;
    }
}
