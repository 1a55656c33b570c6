/*
 * Compares objects by the value of a public no-argument method, found once by reflection on a
 * sample's class and invoked on each object compared. Null objects and null values sort first in
 * ascending order and last when descending, because the whole result is negated.
 */
package com.lornelor.util;

import java.lang.reflect.Method;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按对象的某个无参取值方法的返回值比较对象，返回值须为Comparable；null排在最前
 */
public class ObjectComparator implements Comparator<Object> {
    private static final Logger logger = LoggerFactory.getLogger(ObjectComparator.class);

    private final Method m_getter;
    private final boolean m_bDescending;

    /**
     * @param sample 样本对象，用于取得取值方法
     * @param strGetterName 取值方法名，如getKey
     * @param returnType 取值方法的返回类型
     * @param bDescending 是否倒序
     */
    public ObjectComparator(Object sample, String strGetterName, Class<?> returnType, boolean bDescending) {
        Method getter;
        try {
            getter = sample.getClass().getMethod(strGetterName);
            // A mismatched return type is only logged; a non-Comparable value fails later with
            // ClassCastException in compare.
            if (returnType != null && !returnType.isAssignableFrom(getter.getReturnType())) {
                logger.warn("方法{}的返回类型{}不是{}", strGetterName, getter.getReturnType(), returnType);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("找不到方法：" + sample.getClass().getName() + "." + strGetterName + "()", e);
        }
        m_getter = getter;
        m_bDescending = bDescending;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object o1, Object o2) {
        Object v1 = getValue(o1);
        Object v2 = getValue(o2);
        int result;
        if (v1 == null) {
            result = v2 == null ? 0 : -1;
        } else if (v2 == null) {
            result = 1;
        } else {
            result = ((Comparable) v1).compareTo(v2);
        }
        // Example: values 3 and 5 compare to -1, which is returned as 1 when descending.
        return m_bDescending ? -result : result;
    }

    private Object getValue(Object o) {
        if (o == null) {
            return null;
        }
        try {
            // An object not of the getter's declaring type, or a getter that throws, ends up as
            // IllegalStateException.
            return m_getter.invoke(o);
        } catch (Exception e) {
            throw new IllegalStateException("调用" + m_getter.getName() + "失败：" + e.getMessage(), e);
        }
    }
}
