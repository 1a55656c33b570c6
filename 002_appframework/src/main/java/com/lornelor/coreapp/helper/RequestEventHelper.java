/*
 * Queries REQUEST_EVENTS on the database named by the constructor argument. It answers whether a
 * visited path should be audit-logged and whether an event category still holds events.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;

/**
 * RequestEventHelper 用于查询请求事件(REQUEST_EVENTS)。
 * 每个请求事件对应一个请求路径(REQUEST_EVENT，如"/ecAdminLogout")，属于一个事件分类，
 * 并说明访问该路径时是否记录审计日志(AUDIT_LOG_ON)。
 */
public class RequestEventHelper extends CoreHelper<ParentObject> {

    /**
     * 构造函数。
     *
     * @param dbConfName 数据库配置名，为空时使用app.db.*配置。
     */
    public RequestEventHelper(String dbConfName) {
        super(dbConfName);
    }

    /**
     * 访问页面pageVisited是否记录审计日志。只有请求事件设置为不记录(AUDIT_LOG_ON为0)时返回false，
     * 未登记的页面均记录。
     */
    public boolean allowAuditlogOn(String pageVisited) throws FWException {
        // Example: a path registered with AUDIT_LOG_ON=0 returns false, and an unregistered path
        // or one with AUDIT_LOG_ON=1 returns true. A query failure throws FWException instead of
        // falling back to either answer.
        return !exists("SELECT EVENT_ID FROM REQUEST_EVENTS WHERE REQUEST_EVENT=? AND AUDIT_LOG_ON=0",
                pageVisited, Types.VARCHAR);
    }

    /**
     * 事件分类下有请求事件时返回true。
     */
    public boolean isCategoryHasEvents(String categoryId) throws FWException {
        return exists("SELECT EVENT_ID FROM REQUEST_EVENTS WHERE CATEGORY_ID=?", categoryId, Types.INTEGER);
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
