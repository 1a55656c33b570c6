/*
 * Wraps an already loaded list for iteration; a null list becomes empty, and after close the size
 * is zero and a new iterator yields nothing.
 */
package com.lornelor.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 查找结果。结果在查找时已全部读出，close只释放所持有的对象
 *
 * @param <T> 结果对象类型
 */
public class FindResult<T> implements Iterable<T> {
    private List<T> objects;

    public FindResult(List<T> objects) {
        this.objects = objects != null ? objects : new ArrayList<T>(0);
    }

    public int size() {
        return objects.size();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.iterator();
    }

    public void close() {
        objects = new ArrayList<T>(0);
    }
}
