/*
 * Saves one audit entry through AuditLogHelper.add after stamping it with the current time, but
 * only when the system.audit.log.on setting is true and RequestEventHelper allows the visited
 * page. Storage errors raised as FWException are logged and swallowed, while any other exception
 * is logged and rethrown wrapped in FWException.
 */
package com.lornelor.appframework.log;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Utility;
import com.lornelor.coreapp.data.AuditLog;
import com.lornelor.coreapp.helper.AuditLogHelper;
import com.lornelor.coreapp.helper.RequestEventHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogManager implements AuditLogInterface {

    private static final Logger logger = LoggerFactory
            .getLogger(AuditLogManager.class);

    @Override
    public void log(AuditLog auditLog) throws FWException {
        try {
            boolean bLogLogonLogout = auditLog.isLogForLogonAndLogout();
            String strPageVisited = auditLog.getPageVisited().trim();

            // False only for the two logon/logout paths, compared after trimming, so "
            // /ecAdminLogout " also counts as logout.
            boolean bNotLogonOrLogout = !"/ecAdminAuthenticate"
                    .equals(strPageVisited)
                    && !"/ecAdminLogout".equals(strPageVisited);
            if (!Configuration.get("system.audit.log.on", false))
                return;

            // logon/logout pages are only logged when the entry asks for it
            if ((!new RequestEventHelper(null)
                    .allowAuditlogOn(strPageVisited)) || (!bLogLogonLogout 
                    && !bNotLogonOrLogout))
                return;

            auditLog.setLogDate(Utility.getTimeStamp());

            AuditLogHelper auditLogHelper = new AuditLogHelper();
            auditLogHelper.add(auditLog);
        } catch (FWException e) {
            // Swallowed here, so the caller carries on as if the entry had been written.
            this.logger.error("日志信息写库异常！请检查数据库相关设置！", e);
        } catch (Exception e) {
            this.logger.error("写日志异常！", e);
            throw new FWException(e);
        }
    }
}
