package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.NewsCategory;

import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NewsCategoryHelper 用于查询新闻栏目树(NEWS_CATEGORIES)，栏目按部门区分，根栏目ID为0。
 */
public class NewsCategoryHelper extends ParentHelper<NewsCategory> {
    private static final Logger logger = LoggerFactory.getLogger(NewsCategoryHelper.class);

    public NewsCategoryHelper() {
        super();
    }

    public NewsCategory get(String categoryId) throws FWException {
        try {
            NewsCategory item = new NewsCategory();
            item.setPrimaryKey(categoryId);
            return get(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取部门deptId在parentId下的直接下级栏目。
     */
    public List<NewsCategory> getChildren(String deptId, String parentId) throws FWException {
        try {
            NewsCategory item = new NewsCategory();
            return (List<NewsCategory>) get(item, makeQuery(item.getSelectAllSqlString()
                    + " WHERE DEPT_ID=? AND PARENT_ID=? ORDER BY CATE_ID",
                    new String[]{deptId, parentId}, new int[]{Types.INTEGER, Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 栏目没有下级栏目时返回true。
     */
    public boolean IsLastLevel(String categoryId) throws FWException {
        try {
            return !exists(makeQuery("SELECT CATE_ID FROM NEWS_CATEGORIES WHERE PARENT_ID=?",
                    new String[]{categoryId}, new int[]{Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.NewsCategory.class;
    }
}
