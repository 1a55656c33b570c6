/*
 * ArrayList of Long whose constructors copy a long array or any collection of numbers with
 * presized capacity, treating a null source as empty.
 */
package com.lornelor.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 长整型列表
 */
public class LongList extends ArrayList<Long> {
    private static final long serialVersionUID = 1L;

    public LongList() {
        super();
    }

    /**
     * 以数组内容构造列表，null数组得到空列表
     * @param arrayValues
     */
    public LongList(long[] arrayValues) {
        super(arrayValues != null ? arrayValues.length : 0);
        if (arrayValues != null) {
            for (long l : arrayValues) {
                add(l);
            }
        }
    }

    /**
     * 以数值集合构造列表，null集合得到空列表
     * @param values
     */
    public LongList(Collection<? extends Number> values) {
        super(values != null ? values.size() : 0);
        if (values != null) {
            for (Number n : values) {
                // Null elements are kept as null entries; other numbers go through longValue, so
                // 2.9 becomes 2.
                add(n != null ? n.longValue() : null);
            }
        }
    }

    /**
     * 转为长整型数组，null元素记为0
     * @return
     */
    public long[] toLongArray() {
        long[] result = new long[size()];
        for (int i = 0; i < result.length; i++) {
            Long l = get(i);
            // Example: [1, null, 3] gives {1, 0, 3}.
            result[i] = l != null ? l.longValue() : 0L;
        }
        return result;
    }
}
