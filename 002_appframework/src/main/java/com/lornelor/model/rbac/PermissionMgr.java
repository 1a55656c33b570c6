/*
 * Hands out one PermissionMgr per provider name from a static map, after resolving the name
 * through ModelFactory. Each getPermissionSession call builds a new PermissionSession, so
 * permissions are read again from the relations every time rather than cached here.
 */
package com.lornelor.model.rbac;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限管理：为用户建立权限会话
 */
public class PermissionMgr {
    private static final Map<String, PermissionMgr> instances = new ConcurrentHashMap<String, PermissionMgr>();

    private final String providerName;

    private PermissionMgr(String providerName) {
        this.providerName = providerName;
    }

    public static PermissionMgr getInstance(String providerName) {
        providerName = com.lornelor.model.ModelFactory.getProviderName(providerName);
        PermissionMgr mgr = instances.get(providerName);
        if (mgr == null) {
            instances.put(providerName, mgr = new PermissionMgr(providerName));
        }
        return mgr;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * 用户的权限会话，含建立时用户各角色的全部权限
     */
    public PermissionSession getPermissionSession(Object userId) {
        // No caching here; LoginInfo keeps the session it receives.
        return new PermissionSession(providerName, userId);
    }
}
