/*
 * Collects a user's permission keys once, in the constructor. It finds the relations owned by the
 * user, follows each one to its role data, and adds the lower-cased names of the catalogs that
 * data belongs to. hasPermission then answers from that set only.
 */
package com.lornelor.model.rbac;

import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.data.Data;
import com.lornelor.model.relation.Relation;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 一个用户的权限：用户的角色是其所拥有的关系（Relation）指向的资料（Data），
 * 角色的权限是该资料所在的类别（Catalog），类别名称即权限标识，也可写作“标识:操作”只许某种操作
 */
public class PermissionSession {
    private final Object userId;
    private final Set<String> keys = new HashSet<String>();

    PermissionSession(String providerName, Object userId) {
        this.userId = userId;
        // A null user gets an empty set, so every check fails.
        if (userId == null) {
            return;
        }
        FindResult fs = ModelFactory.getRelationMgr(providerName).find(new FindProperty("_owner", userId), null, true, 1, 0);
        if (fs == null) {
            return;
        }
        try {
            for (Object o : fs) {
                for (Data role : ((Relation) o).getData()) {
                    for (Catalog c : role.getCatalogs()) {
                        // Locale.ENGLISH keeps lower-casing independent of the default locale;
                        // "Admin" and "ADMIN" both become "admin".
                        keys.add(c.getName().toLowerCase(Locale.ENGLISH));
                    }
                }
            }
        } finally {
            // The result is closed even if reading a relation throws.
            fs.close();
        }
    }

    public Object getUserId() {
        return userId;
    }

    /**
     * 是否有资源的权限：有该标识（任何操作），或有“标识:操作”
     */
    public boolean hasPermission(String resourceKey, Operation operation) {
        if (resourceKey == null) {
            return false;
        }
        String key = resourceKey.toLowerCase(Locale.ENGLISH);
        // A plain key grants every operation; otherwise "key:op" must be present. With keys
        // {"report:read"}, hasPermission("Report", READ) is true and UPDATE is false, and a null
        // operation checks only the plain key.
        return keys.contains(key) || (operation != null && keys.contains(key + ':' + operation.name().toLowerCase(Locale.ENGLISH)));
    }
}
