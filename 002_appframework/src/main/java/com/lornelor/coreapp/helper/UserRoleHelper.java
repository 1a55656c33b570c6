/*
 * Checks USER_ROLES for any user holding a given role, so callers can tell whether the role is
 * still assigned.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

/**
 * UserRoleHelper 用于查询用户与角色的关系(USER_ROLES)。
 */
public class UserRoleHelper extends CoreHelper<ParentObject> {

    public UserRoleHelper() {
        super();
    }

    /**
     * 角色已分配给用户时返回true。
     */
    public boolean isRoleUsedByUsers(String roleId) throws FWException {
        // roleId is passed without a type array.
        return exists("SELECT USER_ID FROM USER_ROLES WHERE ROLE_ID=?", new String[]{roleId});
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
