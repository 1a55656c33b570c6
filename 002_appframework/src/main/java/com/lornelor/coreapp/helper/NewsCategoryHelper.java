/*
 * Reads the NEWS_CATEGORIES tree through CoreHelper: a section by id, the children of a section
 * within one department, and whether a section has children.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.NewsCategory;

import java.sql.Types;
import java.util.List;

/**
 * NewsCategoryHelper 用于查询新闻栏目树(NEWS_CATEGORIES)，栏目按部门区分，根栏目ID为0。
 */
public class NewsCategoryHelper extends CoreHelper<NewsCategory> {

    public NewsCategoryHelper() {
        super();
    }

    public NewsCategory get(String categoryId) throws FWException {
        return getById(new NewsCategory(), categoryId);
    }

    /**
     * 获取部门deptId在parentId下的直接下级栏目。
     */
    public List<NewsCategory> getChildren(String deptId, String parentId) throws FWException {
        // Both filters apply, so the same parentId can have different children for different
        // departments; values bind in order, deptId first and parentId second.
        return find(new NewsCategory(), " WHERE DEPT_ID=? AND PARENT_ID=? ORDER BY CATE_ID",
                new String[]{deptId, parentId}, new int[]{Types.INTEGER, Types.INTEGER});
    }

    /**
     * 栏目没有下级栏目时返回true。
     */
    public boolean IsLastLevel(String categoryId) throws FWException {
        // Counts children in every department, because DEPT_ID is not part of this query.
        return !exists("SELECT CATE_ID FROM NEWS_CATEGORIES WHERE PARENT_ID=?", categoryId, Types.INTEGER);
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.NewsCategory.class;
    }
}
