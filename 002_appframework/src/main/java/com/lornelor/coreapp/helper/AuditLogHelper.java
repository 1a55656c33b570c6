/*
 * Binds ParentHelper to AuditLog through getDataClass; it adds no queries, so rows are saved with
 * the inherited add.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.coreapp.data.AuditLog;

/**
 * AuditLogHelper 用于保存审计日志(AUDIT_LOGS)，新增使用ParentHelper.add。
 */
public class AuditLogHelper extends ParentHelper<AuditLog> {

    public AuditLogHelper() {
        super();
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.AuditLog.class;
    }
}
