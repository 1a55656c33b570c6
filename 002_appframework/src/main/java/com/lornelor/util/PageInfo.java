/*
 * Holds one page of results together with its page size, page number, total count, start index and
 * creation time. A null data list becomes an empty one, so getDatas never returns null.
 */
package com.lornelor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页信息：当前页的数据、每页数据量、当前页码、数据总数和当前页第一条数据的序号。
 */
public class PageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List m_lstDatas;
    private final int m_nPageSize;
    private final int m_nCurrentPage;
    private final int m_nTotal;
    private final int m_nStartIndex;
    // 生成时间（毫秒），0 表示未记录
    private final long m_lCreateTime;

    /**
     * @param lstDatas 当前页的数据（null 视为空）
     * @param nPageSize 每页数据量
     * @param nCurrentPage 当前页码，从 1 开始
     * @param nTotal 数据总数
     * @param nStartIndex 当前页第一条数据在全部数据中的序号，从 0 开始
     * @param lCreateTime 生成时间（毫秒），0 表示未记录
     */
    public PageInfo(List lstDatas, int nPageSize, int nCurrentPage, int nTotal, int nStartIndex, long lCreateTime) {
        // The caller's list is kept as given, not copied, so later changes to it show through
        // getDatas.
        m_lstDatas = lstDatas != null ? lstDatas : new ArrayList();
        m_nPageSize = nPageSize;
        m_nCurrentPage = nCurrentPage;
        m_nTotal = nTotal;
        m_nStartIndex = nStartIndex;
        m_lCreateTime = lCreateTime;
    }

    /**
     * 当前页的数据。
     */
    public List getDatas() {
        return m_lstDatas;
    }

    /**
     * 指定页的数据：当前页返回当前页的数据；其他页返回空列表。
     */
    public List getDatas(int nPage) {
        // Only the current page's data is held, so any other page number, even a valid one,
        // returns a fresh empty list.
        if (nPage == m_nCurrentPage) {
            return m_lstDatas;
        }
        return new ArrayList();
    }

    public int getTotal() {
        return m_nTotal;
    }

    public int getPageSize() {
        return m_nPageSize;
    }

    public int getCurrentPage() {
        return m_nCurrentPage;
    }
}
