/*
 * Wraps one node of the user and department tree. The constructor loads the node's User through
 * UserHelper; when the load fails or finds nothing it records an error message instead of
 * throwing. The status and department checks read that User and fall back to 0 or false when it is
 * missing. getUpOrganization walks the parents from UserHelper.getParents, skips nodes that are
 * not departments, and builds a new Organization for the first match; getFactOrg follows
 * FACT_ORG_ID. Failures write m_errorMessage, which this class only ever overwrites and never
 * clears, so read getErrorMessage right after the call whose outcome matters.
 */
package com.lornelor.base;

import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.UserHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机构，即用户与部门树(USERS)中的一个节点。
 * 部门(IS_DEPT为1)带机构类型代码(ORG_TYPE)，可指定对应的实际机构(FACT_ORG_ID)。
 */
public class Organization {
    private static final Logger logger = LoggerFactory.getLogger(Organization.class);

    private final String m_providerName;
    private final long m_id;
    private User m_user;
    /**
     * Starts empty and stays empty only while no load or lookup on this instance has failed.
     */
    private String m_errorMessage = "";

    /**
     * 构造函数，读取ID为id的节点；读取失败时记录错误信息。
     * @param providerName 数据提供者名称
     * @param id 节点ID
     */
    public Organization(String providerName, long id) {
        m_providerName = providerName;
        m_id = id;
        try {
            // m_user stays null on both the not-found path and the exception path, and every
            // reader below checks for that or catches it.
            m_user = new UserHelper().get(String.valueOf(id));
            if (m_user == null) {
                m_errorMessage = "机构不存在：" + id;
            }
        } catch (Exception e) {
            logger.error("读取机构异常：" + id, e);
            m_errorMessage = e.getMessage();
        }
    }

    public long getID() {
        return m_id;
    }

    /**
     * 状态，1为激活；节点不存在时为0
     * @return 状态
     */
    public int getStatus() {
        try {
            // A null m_user throws NullPointerException and a non-numeric status throws
            // NumberFormatException; both are caught here and give 0.
            return Integer.parseInt(m_user.getStatus());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 是否部门
     * @return true-部门
     */
    public boolean isDeptEntity() {
        return m_user != null && m_user.isDept();
    }

    /**
     * 获取直接上级部门
     * @return 上级部门，没有时返回null
     */
    public Organization getUpOrganization() {
        return getUpOrganization(null, false);
    }

    /**
     * 获取指定机构类型的上级部门，由近到远查找
     * @param orgType 机构类型代码，为空时取直接上级部门
     * @param exact true-机构类型代码相同 false-机构类型代码以orgType开头
     * @return 上级部门，没有时返回null
     */
    public Organization getUpOrganization(String orgType, boolean exact) {
        try {
            List<User> parents = new UserHelper().getParents(String.valueOf(m_id));
            // The first qualifying entry, in the order getParents returns them, wins.
            for (User parent : parents) {
                if (!parent.isDept()) {
                    continue;
                }
                String type = parent.getOrgType();
                // Example: with orgType "01" and exact false, a parent typed "0102" matches, while
                // exact true needs "01" itself. A null or empty orgType accepts the first
                // department parent, and a parent with a null type never matches a non-empty
                // orgType.
                if (orgType == null || orgType.length() == 0
                        || (type != null && (exact ? type.equals(orgType) : type.startsWith(orgType)))) {
                    // Long.parseLong throws on a non-numeric USER_ID; the catch below turns that
                    // into null.
                    return new Organization(m_providerName, Long.parseLong(parent.getUserId()));
                }
            }
            // Also reached when getParents returns an empty list.
            m_errorMessage = "没有符合条件的上级机构：" + m_id;
        } catch (Exception e) {
            logger.error("获取上级机构异常：" + m_id, e);
            m_errorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * 获取部门对应的实际机构
     * @return 实际机构，没有指定时返回null
     */
    public Organization getFactOrg() {
        String factId = m_user == null ? null : m_user.getFactOrgId();
        // Treating a FACT_ORG_ID equal to the node's own id as unset keeps a node that points to
        // itself from returning a copy of itself.
        if (factId == null || factId.length() == 0 || factId.equals(String.valueOf(m_id))) {
            return null;
        }
        // A non-numeric FACT_ORG_ID throws NumberFormatException here, and nothing in this method
        // catches it.
        return new Organization(m_providerName, Long.parseLong(factId));
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }
}
