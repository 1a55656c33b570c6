/*
 * Row object for ROLES holding the id, the name and the template a role was made from. Only
 * getRoleId is exposed, and it returns the id as the string ParentObject stores.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 角色对象，角色由模板（TEMPLATE_ID）生成，用户与角色的关系存放在USER_ROLES中
 */
public class Role extends ParentObject
{
    public final static long serialVersionUID = 1L;

    /**
     * Indices follow the name order passed to setParameterNames.
     */
    private int ROLE_ID                    = 0;
    private int ROLE_NAME                  = 1;
    private int TEMPLATE_ID                = 2;

    private int NUMPARAMETERS              = 3;

    public Role(){
        super();
        setTableName("ROLES");
        setSequenceName("S_ROLE_ID");
        setParameterNames(new String[]{"ROLE_ID","ROLE_NAME","TEMPLATE_ID"});
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(ROLE_ID,Types.INTEGER);
        setParameterType(ROLE_NAME,Types.VARCHAR);
        setParameterType(TEMPLATE_ID,Types.INTEGER);
    }

    /**
     * 获取角色ID
     * @return 角色ID
     */
    public String getRoleId(){
        return getParameter(ROLE_ID);
    }
}
