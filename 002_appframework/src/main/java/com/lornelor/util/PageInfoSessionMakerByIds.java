/*
 * Builds one page of results from a list of IDs. Subclasses supply the full ID list, which is
 * cached in the session together with the condition that produced it. Each page's objects are then
 * fetched one at a time through a named getter on the manager object, invoked by reflection.
 */
package com.lornelor.util;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按 ID 分页：子类给出全部匹配数据的 ID，本类把 ID 列表连同查询条件缓存在会话中，
 * 每次只用管理对象的取数方法（如 getData(String id)）取出当前页的数据。
 * 条件不变时翻页重用会话中的 ID；请求第一页或条件改变时重新取 ID。
 */
public abstract class PageInfoSessionMakerByIds {

    private static final Logger logger = LoggerFactory.getLogger(PageInfoSessionMakerByIds.class);

    private final HttpSession m_objSession;
    private final String m_strSessionName;
    private final int m_nPageSize;
    private final int m_nCurrentPage;
    private final PageInfoCondition m_objCondition;
    private final Object m_objManagerClass;
    private final String m_strGetterFunctionName;
    private final Class m_clsData;

    /**
     * @param objSession 缓存 ID 的会话，为 null 时不缓存
     * @param strSessionName 会话属性名
     * @param nPageSize 每页数据量
     * @param nCurrentPage 要显示的页码，超出范围时取最近的有效页
     * @param objCondition 查询条件，可为 null
     * @param objManagerClass 管理对象，提供按 ID 取数据的方法
     * @param strGetterFunctionName 取数据的方法名，参数为一个 String 类型的 ID
     * @param clsData 数据类，取到的不是此类实例的对象被略过；为 null 时不检查
     */
    protected PageInfoSessionMakerByIds(HttpSession objSession, String strSessionName, int nPageSize, int nCurrentPage,
            PageInfoCondition objCondition, Object objManagerClass, String strGetterFunctionName, Class clsData) {
        m_objSession = objSession;
        m_strSessionName = strSessionName;
        m_nPageSize = nPageSize;
        m_nCurrentPage = nCurrentPage;
        m_objCondition = objCondition != null ? objCondition : new PageInfoCondition();
        m_objManagerClass = objManagerClass;
        m_strGetterFunctionName = strGetterFunctionName;
        m_clsData = clsData;
    }

    /**
     * 取全部匹配数据的 ID，按显示顺序。
     */
    protected abstract StringList getDataIds() throws Exception;

    /**
     * 取 ID 之前调用，子类可在此向查询条件中加入固定的条件。
     */
    protected abstract void addCondition(PageInfoCondition objCondition);

    protected Object getManagerClass() {
        return m_objManagerClass;
    }

    protected PageInfoCondition getPageInfoCondition() {
        return m_objCondition;
    }

    /**
     * 生成当前页的分页信息。
     */
    public PageInfo getPageInfo() throws Exception {
        // addCondition runs on every call, before the cache check, so the fixed conditions take
        // part in the comparison with the cached condition.
        addCondition(m_objCondition);
        StringList lstIds = getIds();

        int nTotal = lstIds.size();
        // Ceiling division: 23 IDs with a page size of 10 give 3 pages, so a request for page 5
        // shows page 3, items 20 to 22. With no IDs the page is 1 and the range is empty. A page
        // size of 0 throws ArithmeticException here.
        int nMaxPage = (nTotal + m_nPageSize - 1) / m_nPageSize;
        int nPage = Math.max(1, Math.min(m_nCurrentPage, nMaxPage));
        int nStart = (nPage - 1) * m_nPageSize;
        int nEnd = Math.min(nStart + m_nPageSize, nTotal);

        List lstDatas = new ArrayList();
        // The getter must be public and take a single String; it is looked up on the manager's
        // runtime class on each call.
        Method objGetter = m_objManagerClass.getClass().getMethod(m_strGetterFunctionName, String.class);
        for (int i = nStart; i < nEnd; i++) {
            Object objData = objGetter.invoke(m_objManagerClass, lstIds.getString(i));
            // Null results and objects of the wrong class are logged and skipped, so a page can
            // hold fewer items than its range while the total still counts them.
            if (objData != null && (m_clsData == null || m_clsData.isInstance(objData))) {
                lstDatas.add(objData);
            } else {
                logger.warn("分页数据不存在或类型不符，ID：" + lstIds.getString(i));
            }
        }
        return new PageInfo(lstDatas, m_nPageSize, nPage, nTotal, nStart, System.currentTimeMillis());
    }

    private StringList getIds() throws Exception {
        // The cache is consulted only for pages after the first. Page 1, or a null session, always
        // refetches the IDs, and with a session the cached entry is replaced.
        if (m_objSession != null && m_nCurrentPage > 1) {
            Object objCached = m_objSession.getAttribute(m_strSessionName);
            if (objCached instanceof CachedIds && ((CachedIds) objCached).condition.equals(m_objCondition)) {
                return ((CachedIds) objCached).ids;
            }
        }
        StringList lstIds = getDataIds();
        // A null ID list from the subclass is treated as empty and is still cached.
        if (lstIds == null) {
            lstIds = new StringList();
        }
        if (m_objSession != null) {
            m_objSession.setAttribute(m_strSessionName, new CachedIds(m_objCondition, lstIds));
        }
        return lstIds;
    }

    /**
     * 会话中缓存的 ID 及取得它们时的条件。
     */
    private static class CachedIds implements Serializable {
        private static final long serialVersionUID = 1L;
        final PageInfoCondition condition;
        final StringList ids;

        CachedIds(PageInfoCondition objCondition, StringList lstIds) {
            condition = objCondition;
            ids = lstIds;
        }
    }
}
