/*
 * Row object for AUDIT_LOGS. The constructor registers the table, the sequence, five column names
 * and their SQL types with ParentObject, and each setter stores its value by column index. The
 * logon and logout flag lives in a plain field outside the parameter arrays, so it is never part
 * of the stored row.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 审计日志对象，记录用户访问的页面、IP地址及时间
 */
public class AuditLog extends ParentObject
{
    public final static long serialVersionUID = 1L;

    /**
     * Each index must equal the position of its name in the array passed to setParameterNames;
     * reordering one without the other binds values to the wrong column.
     */
    private int LOG_ID                     = 0;
    private int USER_ID                    = 1;
    private int IP_ADDRESS                 = 2;
    private int PAGE_VISITED               = 3;
    private int LOG_DATE                   = 4;

    /**
     * Sizes the value and type arrays, so it must equal the number of column names.
     */
    private int NUMPARAMETERS              = 5;

    /** 登录、注销页面是否记录，不入库 */
    private boolean m_logForLogonAndLogout = false;

    public AuditLog(){
        super();
        setTableName("AUDIT_LOGS");
        setSequenceName("S_AUDIT_LOG_ID");
        setParameterNames(new String[]{"LOG_ID","USER_ID","IP_ADDRESS","PAGE_VISITED","LOG_DATE"});
        // Both arrays must exist before the setParameterType calls below fill them.
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(LOG_ID,Types.INTEGER);
        setParameterType(USER_ID,Types.VARCHAR);
        setParameterType(IP_ADDRESS,Types.VARCHAR);
        setParameterType(PAGE_VISITED,Types.VARCHAR);
        // LOG_DATE is typed VARCHAR, so callers pass the timestamp already formatted as a string.
        setParameterType(LOG_DATE,Types.VARCHAR);
    }

    /**
     * 设置访问用户
     * @param userId 用户ID
     */
    public void setUserId(String userId){
        setParameter(USER_ID,userId);
    }

    /**
     * 设置访问IP
     * @param ipAddress IP地址
     */
    public void setIpAddress(String ipAddress){
        setParameter(IP_ADDRESS,ipAddress);
    }

    /**
     * 设置访问的页面
     * @param pageVisited 页面
     */
    public void setPageVisited(String pageVisited){
        setParameter(PAGE_VISITED,pageVisited);
    }

    /**
     * 获取访问的页面
     * @return 页面
     */
    public String getPageVisited(){
        return getParameter(PAGE_VISITED);
    }

    /**
     * 设置日志时间
     * @param logDate 时间戳字符串
     */
    public void setLogDate(String logDate){
        setParameter(LOG_DATE,logDate);
    }

    /**
     * 设置是否记录登录、注销页面
     * @param logForLogonAndLogout 是否记录
     */
    public void setLogForLogonAndLogout(boolean logForLogonAndLogout){
        m_logForLogonAndLogout = logForLogonAndLogout;
    }

    /**
     * 是否记录登录、注销页面
     * @return 是否记录
     */
    public boolean isLogForLogonAndLogout(){
        return m_logForLogonAndLogout;
    }
}
