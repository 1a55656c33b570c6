/*
 * Tracks which page of a result set is shown and holds that page's rows. It derives the page
 * count, the first and last row index and the rows on the page from the total, the page size and
 * the requested page. Every constructor and reset method stores its input and then calls
 * calculate, which runs countMaxPage and clamps the current page before deriving the indexes. The
 * rows arrive through setData, and the class iterates over them itself by delegating hasNext and
 * next to a shared iterator that resetData rewinds. An optional QueryObject is carried along for
 * the caller.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.PageInfo;

import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: 数据分页</p>
 * <p>Description:
 *      用于进行分页处理
 * </p>
 */

public class Paging implements Iterator{
    // 当前页数
    private int m_nCurPage = 1;
    // 最大页数
    private int m_nMaxPage = 1;
    // 总记录数
    private int m_nTotalItemsCount = 0;
    // 每页记录数
    private int m_nItemsPerPage = 10;
    // 当前页开始序号
    private int m_nStartIndex = 0;
    // 当前页终止序号
    private int m_nEndIndex = 0;
    // 当前页记录数
    private int m_nCurPageItemsCount = 0;
    
    /**
     * Shared by hasNext, next and resetData; it stays null until setData runs, so iterating before
     * then throws NullPointerException.
     */
    private Iterator m_iterData = null;
    private List m_lstItem = null;
    private QueryObject m_objQuery = null;

    public int getCurPage() {
        return m_nCurPage;
    }

    public int getMaxPage() {
        return m_nMaxPage;
    }

    public int getTotalItemsCount() {
        return m_nTotalItemsCount;
    }

    public int getItemsPerPage() {
        return m_nItemsPerPage;
    }

    public int getStartIndex() {
        return m_nStartIndex;
    }

    public int getEndIndex() {
        return m_nEndIndex;
    }

    public int getCurPageItemsCount() {
        return m_nCurPageItemsCount;
    }

    public QueryObject getQueryObject() {
        return m_objQuery;
    }

    public void setQueryObject(QueryObject objQuery) {
        m_objQuery = objQuery;
    }

    /**
     * 判断当前页是否为最后一页
     *
     * @return boolean
     */
    public boolean isLastPage() {
      return m_nCurPage == m_nMaxPage;
    }

    /**
     * 判断当前页是否为第一页
     *
     * @return boolean
     */
    public boolean isFirstPage() {
      return m_nCurPage == 1;
    }

    /**
     * 计算总页数
     */
    public void countMaxPage() {
        // Ceiling division: 25 items at 10 per page gives 3 pages, 20 items gives 2 and 0 items
        // gives 0. A page size of zero throws ArithmeticException here, which reaches every caller
        // through calculate.
        if (m_nTotalItemsCount % m_nItemsPerPage == 0)
          m_nMaxPage = m_nTotalItemsCount / m_nItemsPerPage;
        else
          m_nMaxPage = m_nTotalItemsCount / m_nItemsPerPage + 1;
    }

    /**
     * 构造函数
     *
     * @param strReqPage String
     * @param nTotalItemsCount int
     * @param nItemsPerPage int
     */
    public Paging(String strReqPage, int nTotalItemsCount, int nItemsPerPage) {
        // 初始化
        if (strReqPage == null || strReqPage.length() == 0)
              strReqPage = "1";
        m_nItemsPerPage = nItemsPerPage;
        m_nTotalItemsCount = nTotalItemsCount;
        try {
            // A non-numeric page such as "abc" falls back to 1, and an out-of-range number is
            // clamped later by calculate.
            m_nCurPage = Integer.parseInt(strReqPage, 10);
        }
        catch (Exception e) {
            m_nCurPage = 1;
        }
        //计算分页参数
        calculate();
    }

    /**
     * 构造函数
     * @param objPageInfo
     */
    public Paging(PageInfo objPageInfo, QueryObject objQuery) {
        // 初始化
		if (objPageInfo != null) {
			// With a null PageInfo the defaults stay, so calculate sees 0 items and sets the page
			// to 0, and no iterator is set.
			m_nItemsPerPage = objPageInfo.getPageSize();
			m_nTotalItemsCount = objPageInfo.getTotal();
			m_nCurPage = objPageInfo.getCurrentPage();
			// Rows are fetched for the page number PageInfo reports, before calculate clamps it.
			setData(objPageInfo.getDatas(m_nCurPage));
		}
		
        setQueryObject(objQuery);
        //计算分页参数
        calculate();
    }

    public Paging(PageInfo objPageInfo) {
    	this(objPageInfo, null);
    }
    
    /**
     * 重置当前页
     *
     * @param nCurPage int
     */
    public void resetCurPage(int nCurPage) {
        m_nCurPage = nCurPage;

        // 重新计算分页参数
        calculate();
    }

    /**
     * 重置当前页
     *
     * @param strReqPage String
     */
    public void resetCurPage(String strReqPage) {
        // 初始化
        if (strReqPage == null || strReqPage.length() == 0) strReqPage = "1";

        try {
          // As in the constructor, unparsable text becomes page 1; "99" with 3 pages ends up as
          // page 3 after calculate.
          m_nCurPage = Integer.parseInt(strReqPage, 10);
        }
        catch (Exception e) {
          m_nCurPage = 1;
        }

        // 重新计算分页参数
        calculate();
    }

    /**
     * 重置总记录数
     *
     * @param nTotalItemsCount int
     */
    public void resetTotalItemsCount(int nTotalItemsCount) {
        // 初始化
        m_nTotalItemsCount = nTotalItemsCount;

        // 重新计算分页参数
        calculate();
    }

    /**
     * 改变每页记录数
     *
     * @param nItemsPerPage int
     */
    public void resetItemsPerPage(int nItemsPerPage) {
        m_nItemsPerPage = nItemsPerPage;

        // 重新计算分页参数
        calculate();
    }

    /**
     * 计算分页参数
     */
    public void calculate() {
        // 计算总页数
        countMaxPage();

        // 判断当前页码
        if (m_nCurPage < 1)
          m_nCurPage = 1;
        // This runs after the lower bound, so with 0 pages the current page ends at 0, not 1.
        if (m_nCurPage > m_nMaxPage) {
          m_nCurPage = m_nMaxPage;
        }

        // 计算当前页开始序号 (page 0 with no items starts at 0, giving 0 items on the page)
        m_nStartIndex = Math.max(0, (m_nCurPage - 1) * m_nItemsPerPage);

        // 计算endrow
        if (isLastPage()) {
          // The last page ends at the final item: 25 items at 10 per page on page 3 gives indexes
          // 20 to 24, which is 5 items. With no items this is -1, so the count comes out as 0.
          m_nEndIndex = m_nTotalItemsCount - 1;
        }
        else {
          // A full page: page 2 at 10 per page runs from index 10 to 19.
          m_nEndIndex = m_nCurPage * m_nItemsPerPage - 1;
        }

        // 计算当前页记录数
        m_nCurPageItemsCount = m_nEndIndex - m_nStartIndex + 1;
    }

    /**
     * 设置当前页数据
     *
     * @param lstItem List
     */
    public void setData(List lstItem) {
        // A null list throws NullPointerException here. The list is kept so that resetData can
        // start a fresh iterator over it.
        m_iterData = lstItem.iterator();
        m_lstItem = lstItem;
    }

    /**
     * 得到当前页数据
     *
     * @return Iterator
     */
    public Iterator getData() {
        return m_iterData;
    }
    
    public void setItems(List lstItem) {
    	setData(lstItem);
    }
    
    public List getItems() {
    	return m_lstItem;
    }

    /**
     * 当前页是否还有数据
     *
     * @return boolean
     */
    public boolean hasNext() {
        return m_iterData.hasNext();
    }

    /**
     * 获取下一个对象
     *
     * @return Object
     */
    public Object next() {
        return m_iterData.next();
    }
    
    public void resetData() {
    	// Rewinds iteration to the first row of the stored list; this fails if setData has not
    	// run.
    	m_iterData = m_lstItem.iterator();
    }

    /**
     * 不支持删除，不做任何处理
     */
    public void remove() {
    }
    
    public PageInfo getPageInfo() {
    	// Builds a new PageInfo from the current state, passing the start index and a fixed 0L as
    	// the last argument.
    	PageInfo objPI = new PageInfo(m_lstItem, 
    			m_nItemsPerPage, 
    			m_nCurPage, 
    			m_nTotalItemsCount, 
    			m_nStartIndex, 
    			0L);
    	return objPI;
    }

}
