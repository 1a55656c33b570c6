/*
 * Ordered map of field names to values with value-based equals and hashCode, used to tell whether
 * cached IDs came from the same query.
 */
package com.lornelor.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 分页查询条件：字段名与条件值的集合。两组条件相同时，缓存在会话中的分页数据可以重用。
 */
public class PageInfoCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> m_mapCondition = new LinkedHashMap<String, String>();

    /**
     * 添加一个条件。
     * @param strName 字段名
     * @param strValue 条件值，可为 null
     * @return 本对象，便于连续添加
     */
    public PageInfoCondition add(String strName, String strValue) {
        // Adding an existing name replaces its value, and null values compare equal to each other.
        // Insertion order does not affect equals.
        m_mapCondition.put(strName, strValue);
        return this;
    }

    /**
     * 取一个字段的条件值，没有时返回 null。
     */
    public String getOneCondition(String strName) {
        return m_mapCondition.get(strName);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PageInfoCondition && m_mapCondition.equals(((PageInfoCondition) obj).m_mapCondition);
    }

    @Override
    public int hashCode() {
        return m_mapCondition.hashCode();
    }
}
