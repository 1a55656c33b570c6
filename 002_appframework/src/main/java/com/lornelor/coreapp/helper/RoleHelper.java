/*
 * Reads roles through the inherited CoreHelper queries: a lookup by ID, the roles a user holds
 * through USER_ROLES, and whether any role refers to a template.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Role;

import java.sql.Types;
import java.util.List;

/**
 * RoleHelper 用于查询角色(ROLES)及用户的角色(USER_ROLES)。
 */
public class RoleHelper extends CoreHelper<Role> {

    public RoleHelper() {
        super();
    }

    public Role get(String roleId) throws FWException {
        return getById(new Role(), roleId);
    }

    /**
     * 获取用户拥有的角色。
     */
    public List<Role> getRolesOfUser(String userId) throws FWException {
        // The subquery picks the user's ROLE_IDs from USER_ROLES, and its single parameter is
        // bound as an integer. Results are sorted by ROLE_ID.
        return find(new Role(), " WHERE ROLE_ID IN (SELECT ROLE_ID FROM USER_ROLES WHERE USER_ID=?) ORDER BY ROLE_ID",
                new String[]{userId}, new int[]{Types.INTEGER});
    }

    /**
     * 有角色使用该模板时返回true。
     */
    public boolean isTemplateUsedByRole(String templateId) throws FWException {
        return exists("SELECT ROLE_ID FROM ROLES WHERE TEMPLATE_ID=?", templateId, Types.INTEGER);
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.Role.class;
    }
}
