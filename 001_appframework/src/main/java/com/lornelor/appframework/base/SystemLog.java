/*
 * Turns bean property-change events into operation log records, with at most one listener per
 * provider name. getInstance hands out the shared listener. Before an event fires, callers put the
 * current request and session user on their own thread through the setters, and propertyChange
 * reads them back on that same thread. For each event it finds the source's id and display name by
 * reflection, flattens the old and new values into text, joins everything with INFO_SPLIT_LETTER
 * into one detail string and passes it to LogMgr.add. Failures are logged and never thrown back to
 * the event source.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.log.LogMgr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统日志管理类，负责记录系统操作日志
 */
public class SystemLog implements PropertyChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(SystemLog.class);
    /**
     * Maps each provider name to its single SystemLog; it is only read and written inside the
     * synchronized getInstance.
     */
    private static final Hashtable instances = new Hashtable();
    private final String providerName;
    /**
     * Unlike request and user, this value is shared by all threads; it is used as the client name
     * only when the current thread has no request.
     */
    private String defaultClientName;
    /**
     * Request and user are set through the synchronized setters and read by propertyChange. Each
     * thread keeps its own values, so concurrent requests on one provider do not mix them.
     */
    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
    private final ThreadLocal<SessionUser> sessionUser = new ThreadLocal<SessionUser>();
    /**
     * Separator between the five parts of the detail string: resource id, resource name, property
     * name, old value and new value.
     */
    public static final String INFO_SPLIT_LETTER = "@&#";

    /**
     * 唯一的构造函数
     * 
     * @param providerName
     * 
     */
    private SystemLog(String providerName) {
        this.providerName = providerName;
    }

    /**
     * 获取本类的实例，保证任何时候同一个providerName最多一个实例
     * 
     * @param providerName
     * @return
     */
    public synchronized static final SystemLog getInstance(
            String providerName) {
        // A null provider name is folded into the empty-string key, so null and "" share one
        // instance.
        if (providerName == null) {
            providerName = "";
        }

        if (!instances.containsKey(providerName)) {
            instances.put(providerName,
                    new SystemLog(providerName));
        }
        return (SystemLog) instances.get(providerName);
    }

    /**
     * 设置请求消息
     * 
     * @param request
     */
    public synchronized final void setRequest(HttpServletRequest request) {
        // The value stays on the calling thread until it is set again; a propertyChange running on
        // another thread does not see it.
        this.request.set(request);
    }

    /**
     * 设置上下文用户信息
     * 
     * @param sessionuser
     */
    public synchronized final void setSessionUser(SessionUser sessionuser) {
        this.sessionUser.set(sessionuser);
    }

    public final String getDefaultClientName() {
        return defaultClientName;
    }

    public final void setDefaultClientName(String defaultClientName) {
        this.defaultClientName = defaultClientName;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        HttpServletRequest request = this.request.get();
        SessionUser sessionUser = this.sessionUser.get();
        try {
            // The limits are read again for every event. Unless configured otherwise, property
            // names are cut to 15 characters and each value to 50.
            int maxpropname = Configuration.get(
                    "system.logdata.propname.length", 15);
            int maxvalueinfo = Configuration.get("system.logdata.value.length",
                    50);

            String strResourceID = "-1";
            String strResourceName = "";
            int intEventID = -1;
            StringBuffer oldStr = null;
            StringBuffer newStr = null;
            boolean bGetResourceID = false;
            boolean bGetResourceName = false;

            Object source = evt.getSource(); // 触发事件的类
            String propertyName = evt.getPropertyName(); // 属性名
            Object oldValue = evt.getOldValue(); // 原属性
            Object newValue = evt.getNewValue(); // 新属性
            Object propagationId = evt.getPropagationId(); // 事件ID
            String strOldValue = null;
            String strNewValue = null;

            oldStr = new StringBuffer();
            newStr = new StringBuffer();

            Method[] methods = source.getClass().getMethods(); // 获得触发事件的类的所有方法

            // The propagation id becomes the event id when it parses as an int; when it is absent
            // or does not parse, the event id stays -1.
            if (propagationId != null) {
                try {
                    intEventID = Integer.parseInt(propagationId.toString());
                } catch (Exception e) {
                }
            }

            // 获取当前类的的ID和类名称
            if (methods != null && methods.length > 0) {
                // Scans public methods for getID and getClassShowName, ignoring case, and calls
                // each with no arguments. The loop stops once both are found, and a missing one
                // leaves its default of "-1" or the empty name.
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i] != null) {
                        if ("getID".equalsIgnoreCase(methods[i].getName())) {
                            strResourceID = methods[i].invoke(source,
                                    (Object[]) null).toString();
                            bGetResourceID = true;
                        }
                        if ("getClassShowName".equalsIgnoreCase(methods[i]
                                .getName())) {
                            strResourceName = methods[i].invoke(source,
                                    (Object[]) null).toString();
                            bGetResourceName = true;
                        }
                        if (bGetResourceID && bGetResourceName) {
                            break;
                        }
                    }
                }
            }

            // 获取属性值
            if (oldValue instanceof Object[]) {
                // Array values are flattened with a semicolon after each non-null element, so
                // {"a", null, "b"} becomes "a;b;".
                Object[] oldArray = (Object[]) oldValue;
                for (int i = 0; i < oldArray.length; i++) {
                    if (oldArray[i] != null) {
                        oldStr.append(oldArray[i].toString()).append(";");
                    }
                }
                strOldValue = oldStr.toString();
            } else {
                strOldValue = oldValue != null ? oldValue.toString() : "";
            }

            if (newValue instanceof Object[]) {
                Object[] newArray = (Object[]) newValue;
                for (int i = 0; i < newArray.length; i++) {
                    if (newArray[i] != null) {
                        newStr.append(newArray[i].toString()).append(";");
                    }
                }
                strNewValue = newStr.toString();
            } else {
                strNewValue = newValue != null ? newValue.toString() : "";
            }

            // Each part is cut with min(length, limit), so a 12-character property name stays
            // whole while a 70-character value keeps only its first 50 characters.
            String strDetailInfo = strResourceID
                    + INFO_SPLIT_LETTER
                    + strResourceName
                    + INFO_SPLIT_LETTER
                    + propertyName.substring(0,
                            java.lang.Math.min(propertyName.length(),
                                    maxpropname))
                    + INFO_SPLIT_LETTER
                    + strOldValue.substring(0,
                            java.lang.Math.min(strOldValue.length(),
                                    maxvalueinfo))
                    + INFO_SPLIT_LETTER
                    + strNewValue.substring(0,
                            java.lang.Math.min(strNewValue.length(),
                                    maxvalueinfo));

            if (logger.isDebugEnabled()) {
                // When both values are empty, the event is reported as an add or delete rather
                // than as a property change.
                if (strOldValue.length() == 0 && strNewValue.length() == 0) {
                    logger.debug("对象：" + source.getClass().getName() + "有增删操作");
                    logger.debug("操作信息：" + propertyName);
                } else {
                    logger.debug("对象：" + source.getClass().getName() + "属性发生变化");
                    logger.debug("属性：" + propertyName + " 由“" + strOldValue
                            + "”变化为“" + strNewValue + "”");
                }

                logger.debug("资源ID：" + strResourceID);
                logger.debug("资源名称：" + strResourceName);
                logger.debug("触发者ID："
                        + (sessionUser != null ? sessionUser.getUserID()
                                : "-1"));
                logger.debug("事件ID：" + intEventID);
            }

            // 收集日志数据
            boolean isSuccess = false;
            // When this thread has a request, the request-based overload is used; otherwise the
            // default client name is passed instead. A missing session user sends null user and
            // session ids.
            if (request != null) {
                isSuccess = LogMgr.add(providerName, request, intEventID, 0,
                        sessionUser != null ? sessionUser.getUserID() : null,
                        sessionUser != null ? sessionUser.getUserSessionId()
                                : null, strDetailInfo);
            } else {
                isSuccess = LogMgr.add(providerName, intEventID, 0,
                        sessionUser != null ? sessionUser.getUserID() : null,
                        sessionUser != null ? sessionUser.getUserSessionId()
                                : null, strDetailInfo, null, defaultClientName,
                        null);
            }

            // A false result from LogMgr.add is only warned about and is not retried.
            if (isSuccess) {
                logger.debug("日志添加成功！");
            } else {
                logger.warn("日志添加失败");
            }
        } catch (Exception e) {
            // Every failure, including errors thrown by the reflectively invoked getters, is
            // logged here and not rethrown, so the firing bean never sees it.
            logger.error("日志添加异常", e);
        }
    }
}
