/*
 * Row object for EVENT_CATEGORIES, one node of a category tree linked by PARENT_ID, with ROOT_REF,
 * CURRENT_LEVEL and IS_LAST_LEVEL stored on each row. Only the name and the leaf flag have
 * getters, and EventCategoryHelper loads and lists these rows.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 事件分类对象，树型结构，根分类的CATEGORY_ID为0
 */
public class EventCategory extends ParentObject
{
    public final static long serialVersionUID = 1L;

    /**
     * Positions match the column name array; PARENT_ID links a node to its parent category.
     */
    private int CATEGORY_ID                = 0;
    private int PARENT_ID                  = 1;
    private int ROOT_REF                   = 2;
    private int CURRENT_LEVEL              = 3;
    private int IS_LAST_LEVEL              = 4;
    private int CATEGORY_NAME              = 5;

    private int NUMPARAMETERS              = 6;

    public EventCategory(){
        super();
        setTableName("EVENT_CATEGORIES");
        setSequenceName("S_EVENT_CATEGORY_ID");
        setParameterNames(new String[]{"CATEGORY_ID","PARENT_ID","ROOT_REF",
            "CURRENT_LEVEL","IS_LAST_LEVEL","CATEGORY_NAME"
        });
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(CATEGORY_ID,Types.INTEGER);
        setParameterType(PARENT_ID,Types.INTEGER);
        setParameterType(ROOT_REF,Types.INTEGER);
        setParameterType(CURRENT_LEVEL,Types.INTEGER);
        setParameterType(IS_LAST_LEVEL,Types.INTEGER);
        setParameterType(CATEGORY_NAME,Types.VARCHAR);
    }

    /**
     * 获取分类名称
     * @return 分类名称
     */
    public String getCategoryName(){
        return getParameter(CATEGORY_NAME);
    }

    /**
     * 是否最底层分类
     * @return true-最底层
     */
    public boolean isLastLevel(){
        // Reads only the stored flag, whereas EventCategoryHelper.IsLastLevel checks whether any
        // child row exists, so the two can differ if the column is not kept in step.
        return "1".equals(getParameter(IS_LAST_LEVEL));
    }
}
