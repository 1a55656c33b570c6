package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.EventCategory;

import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventCategoryHelper 用于查询事件分类树(EVENT_CATEGORIES)，根分类ID为0。
 */
public class EventCategoryHelper extends ParentHelper<EventCategory> {
    private static final Logger logger = LoggerFactory.getLogger(EventCategoryHelper.class);

    public EventCategoryHelper() {
        super();
    }

    public EventCategory get(String categoryId) throws FWException {
        try {
            EventCategory item = new EventCategory();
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
     * 获取直接下级分类。
     */
    public List<EventCategory> getChildren(String parentId) throws FWException {
        try {
            EventCategory item = new EventCategory();
            return (List<EventCategory>) get(item, makeQuery(item.getSelectAllSqlString()
                    + " WHERE PARENT_ID=? ORDER BY CATEGORY_ID", new String[]{parentId}, new int[]{Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 分类没有下级分类时返回true。
     */
    public boolean IsLastLevel(String categoryId) throws FWException {
        try {
            return !exists(makeQuery("SELECT CATEGORY_ID FROM EVENT_CATEGORIES WHERE PARENT_ID=?",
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
        return com.lornelor.coreapp.data.EventCategory.class;
    }
}
