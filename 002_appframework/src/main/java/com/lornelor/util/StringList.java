/*
 * A string list backed by ArrayList that adds constructors from arrays and collections, typed
 * access, null-tolerant sorting and conversion back to an array.
 */
package com.lornelor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * 字符串列表
 */
public class StringList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public StringList() {
        super();
    }

    public StringList(int nCapacity) {
        super(nCapacity);
    }

    /**
     * 以数组内容构造列表，null数组得到空列表
     * @param arrayItems
     */
    public StringList(String[] arrayItems) {
        // Capacity is sized to the array length; a null array leaves the list empty instead of
        // throwing.
        super(arrayItems != null ? arrayItems.length : 0);
        if (arrayItems != null) {
            for (String s : arrayItems) {
                add(s);
            }
        }
    }

    public StringList(Collection<String> items) {
        super(items);
    }

    /**
     * 取得指定位置的字符串
     * @param nIndex
     * @return
     */
    public String getString(int nIndex) {
        return get(nIndex);
    }

    /**
     * 追加文本（如StringBuffer）的当前内容
     * @param text
     * @return 是否加入
     */
    public boolean append(Object text) {
        // Any object is stored as its toString() at the moment of the call, so later changes to a
        // buffer are not seen; null is stored as a null entry.
        return add(text != null ? text.toString() : null);
    }

    /**
     * 按自然顺序排序，null排在最前
     */
    public void sort() {
        Collections.sort(this, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                // Nulls compare equal to each other and below every string; e.g. {"b", null, "a"}
                // sorts to {null, "a", "b"}.
                if (a == null) {
                    return b == null ? 0 : -1;
                }
                return b == null ? 1 : a.compareTo(b);
            }
        });
    }

    public String[] toStringArray() {
        return toArray(new String[size()]);
    }
}
