/*
 * Row object for NEWS_CATEGORIES, a tree of news sections linked by PARENT_ID, where each row also
 * names its owning department in DEPT_ID. NewsCategoryHelper filters children by both DEPT_ID and
 * PARENT_ID, so a section is listed under its parent only for its own department.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 新闻栏目对象，树型结构，每个栏目属于一个部门（DEPT_ID），根栏目的CATE_ID为0
 */
public class NewsCategory extends ParentObject
{
    public final static long serialVersionUID = 1L;

    private int CATE_ID                    = 0;
    private int PARENT_ID                  = 1;
    private int ROOT_REF                   = 2;
    private int CURRENT_LEVEL              = 3;
    private int IS_LAST_LEVEL              = 4;
    private int CATE_NAME                  = 5;
    /**
     * Typed INTEGER, which matches the integer binding NewsCategoryHelper uses when it queries by
     * department.
     */
    private int DEPT_ID                    = 6;

    private int NUMPARAMETERS              = 7;

    public NewsCategory(){
        super();
        setTableName("NEWS_CATEGORIES");
        setSequenceName("S_NEWS_CATEGORY_ID");
        setParameterNames(new String[]{"CATE_ID","PARENT_ID","ROOT_REF",
            "CURRENT_LEVEL","IS_LAST_LEVEL","CATE_NAME","DEPT_ID"
        });
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(CATE_ID,Types.INTEGER);
        setParameterType(PARENT_ID,Types.INTEGER);
        setParameterType(ROOT_REF,Types.INTEGER);
        setParameterType(CURRENT_LEVEL,Types.INTEGER);
        setParameterType(IS_LAST_LEVEL,Types.INTEGER);
        setParameterType(CATE_NAME,Types.VARCHAR);
        setParameterType(DEPT_ID,Types.INTEGER);
    }

    /**
     * 获取栏目名称
     * @return 栏目名称
     */
    public String getCateName(){
        return getParameter(CATE_NAME);
    }

    /**
     * 是否最底层栏目
     * @return true-最底层
     */
    public boolean isLastLevel(){
        // Reads the stored flag, whereas NewsCategoryHelper.IsLastLevel decides from the child
        // rows that exist.
        return "1".equals(getParameter(IS_LAST_LEVEL));
    }
}
