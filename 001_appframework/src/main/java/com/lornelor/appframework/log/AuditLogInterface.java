package com.lornelor.appframework.log;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.AuditLog;

/**
 * 审计日志接口
 */
public interface AuditLogInterface {
    /**
     * 记录一条审计日志
     * @param auditLog 审计日志
     * @throws FWException 记录异常
     */
    public void log(AuditLog auditLog) throws FWException;
}
