/*
 * Carries a query string together with the settings a query run needs: a start index, a block
 * size, parameter types kept as strings and parameter values, plus a flag that marks the query as
 * prepared. Setting a non-empty list of parameter types turns the flag on, while setIsPrepared can
 * set it either way. It is Serializable, so an instance can be stored or sent as a whole.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.StringList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryObject implements Serializable {
    public static final long serialVersionUID = 1L;

    private int m_startIndex = 0;
    /**
     * Stays -1 until setBlockSize is called; nothing here derives a value from it.
     */
    private int m_blockSize  = -1;
    private String m_queryString = new String();
    private List<String> m_paraTypes = new ArrayList<>();
    private List<?> m_paraValues = new ArrayList<>();
    private boolean m_isPrepared = false;

    public QueryObject() {
    }

    public void setStartIndex(int startIndex) {
        m_startIndex = startIndex;
    }
    public void setBlockSize(int blockSize) {
        m_blockSize = blockSize;
    }
    public void setQueryString(String sql) {
        m_queryString = sql;
    }
    public synchronized void setParaTypes(List<String> paraTypes) {
        this.m_paraTypes = paraTypes;
        // A null or empty list leaves the prepared flag as it was instead of clearing it.
        if (m_paraTypes != null && m_paraTypes.size() > 0) setIsPrepared(true);
    }
    public synchronized void setParaTypes(int[] parameterTypes) {
        m_paraTypes = new StringList((parameterTypes != null) ? parameterTypes.length : 1);
        if (parameterTypes != null) {
            for (int n = 0; n < parameterTypes.length; n++) {
                // Each type code becomes its decimal string, so {4, 12} is stored as "4" and "12".
                m_paraTypes.add(String.valueOf(parameterTypes[n]));
            }
        }
        // With a null array nothing is added, and the flag is left unchanged.
        if (m_paraTypes.size() > 0) setIsPrepared(true);
    }
    public void setParaValues(List<?> paraValues) {
        this.m_paraValues = paraValues;
    }
    public void setParaValues(Object[] paraValues) {
        List<Object> res = new ArrayList<>();
        if (paraValues != null) {
            // The values are copied element by element into a new list, and a null array leaves an
            // empty list.
            for (Object val: paraValues) res.add(val);
        }
        m_paraValues = res;
    }
    public void setParaValues(String[] parameterValues) {
        m_paraValues = new StringList(parameterValues);
    }
    public void setIsPrepared(boolean isPrepared) {
        this.m_isPrepared = isPrepared;
    }

    public int getStartIndex() {
        return m_startIndex;
    }
    public int getBlockSize() {
        return m_blockSize;
    }
    public String getQueryString() {
        return m_queryString;
    }
    public List<String> getParaTypes() {
        return m_paraTypes;
    }
    public List<?> getParaValues() {
        return m_paraValues;
    }
    public boolean isPrepared() {
        return m_isPrepared;
    }
}
