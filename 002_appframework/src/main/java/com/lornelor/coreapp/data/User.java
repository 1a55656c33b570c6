/*
 * Row object for USERS, where users and departments share one tree. IS_DEPT marks departments,
 * PARENT_ID links a node to its parent, and ORG_TYPE and FACT_ORG_ID describe departments. The
 * constructor registers twelve columns with their SQL types at fixed indices, and each getter
 * reads one column as a string. Organization builds on these getters, comparing flags with "1" and
 * parsing ids and status as numbers.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 用户对象
 * 用户与部门（机构）存放在同一棵树中，IS_DEPT为1的记录是部门，其余是用户。
 * 根节点的USER_ID为0。
 */
public class User extends ParentObject
{
    public final static long serialVersionUID = 1L;

    /**
     * Each index is the position of its name in the array set at construction. Adding a column
     * means appending a name, adding the next index, raising NUMPARAMETERS and setting its type.
     */
    private int USER_ID                    = 0;
    private int PARENT_ID                  = 1;
    private int ROOT_REF                   = 2;
    private int CURRENT_LEVEL              = 3;
    private int IS_LAST_LEVEL              = 4;
    private int USER_NAME                  = 5;
    private int IS_DEPT                    = 6;
    private int STATUS                     = 7;
    private int IS_VISIBLE                 = 8;
    private int LICENSE_NUMBER             = 9;
    private int ORG_TYPE                   = 10;
    private int FACT_ORG_ID                = 11;

    /** 字段个数 */
    private int NUMPARAMETERS              = 12;

    /**
     * 构造用户对象，初始化参数名列表、参数列表及参数对应的数据类型
     */
    public User(){
        super();
        setTableName("USERS");
        setSequenceName("S_USER_ID");

        setParameterNames(new String[]{"USER_ID","PARENT_ID","ROOT_REF",
            "CURRENT_LEVEL","IS_LAST_LEVEL","USER_NAME","IS_DEPT","STATUS",
            "IS_VISIBLE","LICENSE_NUMBER","ORG_TYPE","FACT_ORG_ID"
        });
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(USER_ID,Types.INTEGER);
        setParameterType(PARENT_ID,Types.INTEGER);
        setParameterType(ROOT_REF,Types.INTEGER);
        setParameterType(CURRENT_LEVEL,Types.INTEGER);
        setParameterType(IS_LAST_LEVEL,Types.INTEGER);
        setParameterType(USER_NAME,Types.VARCHAR);
        setParameterType(IS_DEPT,Types.INTEGER);
        setParameterType(STATUS,Types.INTEGER);
        setParameterType(IS_VISIBLE,Types.INTEGER);
        setParameterType(LICENSE_NUMBER,Types.INTEGER);
        setParameterType(ORG_TYPE,Types.VARCHAR);
        setParameterType(FACT_ORG_ID,Types.INTEGER);
    }

    /**
     * 获取用户ID
     * @return 用户ID
     */
    public String getUserId(){
        return getParameter(USER_ID);
    }

    /**
     * 获取上级（部门）ID，根节点为-1
     * @return 上级ID
     */
    public String getParentId(){
        return getParameter(PARENT_ID);
    }

    /**
     * 获取用户（部门）名称
     * @return 名称
     */
    public String getUserName(){
        return getParameter(USER_NAME);
    }

    /**
     * 获取状态，1为激活
     * @return 状态
     */
    public String getStatus(){
        // Returned raw; Organization.getStatus parses it and yields 0 when it is null or not a
        // number.
        return getParameter(STATUS);
    }

    /**
     * 获取授权数（下级可创建的用户数）
     * @return 授权数
     */
    public String getLicenseNumber(){
        return getParameter(LICENSE_NUMBER);
    }

    /**
     * 获取机构类型代码
     * @return 机构类型代码
     */
    public String getOrgType(){
        return getParameter(ORG_TYPE);
    }

    /**
     * 获取部门对应的实际机构ID，未设置时为空
     * @return 实际机构ID
     */
    public String getFactOrgId(){
        // The INTEGER column comes back as a string, and Organization.getFactOrg treats null, an
        // empty string or the node's own id as having no fact organization.
        return getParameter(FACT_ORG_ID);
    }

    /**
     * 是否最底层（用户）节点
     * @return true-最底层
     */
    public boolean isLastLevel(){
        return "1".equals(getParameter(IS_LAST_LEVEL));
    }

    /**
     * 是否部门
     * @return true-部门 false-用户
     */
    public boolean isDept(){
        // Only "1" marks a department; null and "0" both mean a user.
        return "1".equals(getParameter(IS_DEPT));
    }

    /**
     * 是否激活
     * @return true-激活
     */
    public boolean isActive(){
        // Compares text, while Organization.getStatus parses a number: a status of "01" gives 1
        // there but false here.
        return "1".equals(getParameter(STATUS));
    }
}
