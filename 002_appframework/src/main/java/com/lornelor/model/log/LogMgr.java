/*
 * Writes audit rows to M_LOG through BaseObjectMgr.update. The instance method and the
 * request-based method only gather arguments, such as the provider name, remote address and
 * User-Agent header. Both end in the full static add, which cuts the detail, resolves the provider
 * name through the factory and inserts one row. Failures are logged and returned as false rather
 * than thrown.
 */
package com.lornelor.model.log;

import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操作日志：每条记录含事件ID、级别、用户ID、SID、IP、客户端名称、内容和时间，保存在M_LOG表中
 */
public class LogMgr {
    private static final Logger logger = LoggerFactory.getLogger(LogMgr.class);
    private static final int MAX_DETAIL_LENGTH = 4000;

    private final String providerName;

    public LogMgr(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * 写入一条日志，IP和客户端（User-Agent）取自请求
     */
    public boolean add(int eventId, int level, Object userId, String message, String sid, HttpServletRequest request) {
        // Message and sid swap places here to match the static signature.
        return add(providerName, request, eventId, level, userId, sid, message);
    }

    public static boolean add(String providerName, HttpServletRequest request, int eventId, int level, Object userId, String sid, String detail) {
        // Without a request, the IP and client name are both stored as null; the null logTime
        // selects the current time.
        return add(providerName, eventId, level, userId, sid, detail,
            request != null ? request.getRemoteAddr() : null,
            request != null ? request.getHeader("User-Agent") : null, null);
    }

    /**
     * 写入一条日志
     *
     * @param logTime 日志时间，null表示当前时间
     * @return 是否成功
     */
    public static boolean add(String providerName, int eventId, int level, Object userId, String sid, String detail,
                              String ip, String clientName, Date logTime) {
        // Longer details keep only their first 4000 characters, so a 5000-character detail keeps
        // characters 0 to 3999.
        if (detail != null && detail.length() > MAX_DETAIL_LENGTH) {
            detail = detail.substring(0, MAX_DETAIL_LENGTH);
        }
        try {
            // The name passed in is replaced by the factory's provider name before the insert.
            providerName = ModelFactory.getProviderName(providerName);
            // The ID comes from the M_OBJECT_SEQ sequence, and LOG_TIME is stored as epoch
            // milliseconds.
            BaseObjectMgr.update(providerName,
                "INSERT INTO M_LOG(ID,EVENT_ID,LOG_LEVEL,USER_ID,SID,IP,CLIENT_NAME,DETAIL,LOG_TIME) VALUES(M_OBJECT_SEQ.NEXTVAL,?,?,?,?,?,?,?,?)",
                eventId, level, userId, sid, ip, clientName, detail, logTime != null ? logTime.getTime() : System.currentTimeMillis());
            return true;
        } catch (ModelException e) {
            logger.error("写入日志失败：{}", e.getMessage());
            return false;
        }
    }
}
