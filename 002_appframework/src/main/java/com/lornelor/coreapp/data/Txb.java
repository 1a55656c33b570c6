/*
 * Row object for TXB, an address book tree in which groups and entries share one table. IS_GROUP
 * marks groups, OWNER separates each owner's rows, and PARENT_ID with the level columns places a
 * row in the tree. The boolean getters all compare the stored value with "1", so null or any other
 * value reads as false.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 通讯簿对象，通讯组（IS_GROUP为1）与通讯录条目存放在同一棵树中，按所有者（OWNER）区分
 */
public class Txb extends ParentObject
{
    public final static long serialVersionUID = 1L;

    private int TXB_ID                     = 0;
    private int PARENT_ID                  = 1;
    private int ROOT_REF                   = 2;
    private int CURRENT_LEVEL              = 3;
    private int IS_LAST_LEVEL              = 4;
    private int NAME                       = 5;
    /**
     * OWNER is VARCHAR while the tree id columns are INTEGER.
     */
    private int OWNER                      = 6;
    private int IS_GROUP                   = 7;

    private int NUMPARAMETERS              = 8;

    public Txb(){
        super();
        setTableName("TXB");
        setSequenceName("S_TXB_ID");
        setParameterNames(new String[]{"TXB_ID","PARENT_ID","ROOT_REF",
            "CURRENT_LEVEL","IS_LAST_LEVEL","NAME","OWNER","IS_GROUP"
        });
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(TXB_ID,Types.INTEGER);
        setParameterType(PARENT_ID,Types.INTEGER);
        setParameterType(ROOT_REF,Types.INTEGER);
        setParameterType(CURRENT_LEVEL,Types.INTEGER);
        setParameterType(IS_LAST_LEVEL,Types.INTEGER);
        setParameterType(NAME,Types.VARCHAR);
        setParameterType(OWNER,Types.VARCHAR);
        setParameterType(IS_GROUP,Types.INTEGER);
    }

    /**
     * 获取名称（组名或联系人名）
     * @return 名称
     */
    public String getName(){
        return getParameter(NAME);
    }

    /**
     * 是否最底层节点
     * @return true-最底层
     */
    public boolean isLastLevel(){
        return "1".equals(getParameter(IS_LAST_LEVEL));
    }

    /**
     * 是否通讯组
     * @return true-通讯组 false-通讯录条目
     */
    public boolean isGroup(){
        // Independent of isLastLevel: a group with no children can be true for both.
        return "1".equals(getParameter(IS_GROUP));
    }
}
