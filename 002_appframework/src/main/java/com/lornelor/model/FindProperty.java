/*
 * Holds an immutable name and value pair that BaseObjectMgr.find uses as its single condition; a
 * null value makes find test the column with IS NULL.
 */
package com.lornelor.model;

/**
 * 查找条件：以下划线开头的名称指对象的基本字段（_id、_name、_owner、_status、_up），
 * 其他名称指对象的同名属性（属性值之一等于value即符合）
 */
public class FindProperty {
    private final String name;
    private final Object value;

    public FindProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}
