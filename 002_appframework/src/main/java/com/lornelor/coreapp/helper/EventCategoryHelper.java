/*
 * Reads the EVENT_CATEGORIES tree through CoreHelper: one node by id, the direct children of a
 * node, and whether a node has any children.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.EventCategory;

import java.sql.Types;
import java.util.List;

/**
 * EventCategoryHelper 用于查询事件分类树(EVENT_CATEGORIES)，根分类ID为0。
 */
public class EventCategoryHelper extends CoreHelper<EventCategory> {

    public EventCategoryHelper() {
        super();
    }

    public EventCategory get(String categoryId) throws FWException {
        return getById(new EventCategory(), categoryId);
    }

    /**
     * 获取直接下级分类。
     */
    public List<EventCategory> getChildren(String parentId) throws FWException {
        // Children come ordered by CATEGORY_ID; passing "0" lists the top-level categories under
        // the root.
        return find(new EventCategory(), " WHERE PARENT_ID=? ORDER BY CATEGORY_ID",
                new String[]{parentId}, new int[]{Types.INTEGER});
    }

    /**
     * 分类没有下级分类时返回true。
     */
    public boolean IsLastLevel(String categoryId) throws FWException {
        // Decided by the absence of any child row, not by the stored IS_LAST_LEVEL column.
        return !exists("SELECT CATEGORY_ID FROM EVENT_CATEGORIES WHERE PARENT_ID=?", categoryId, Types.INTEGER);
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.EventCategory.class;
    }
}
