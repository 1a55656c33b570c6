package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Role;

import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RoleHelper 用于查询角色(ROLES)及用户的角色(USER_ROLES)。
 */
public class RoleHelper extends ParentHelper<Role> {
    private static final Logger logger = LoggerFactory.getLogger(RoleHelper.class);

    public RoleHelper() {
        super();
    }

    public Role get(String roleId) throws FWException {
        try {
            Role item = new Role();
            item.setPrimaryKey(roleId);
            return get(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取用户拥有的角色。
     */
    public List<Role> getRolesOfUser(String userId) throws FWException {
        try {
            Role item = new Role();
            return (List<Role>) get(item, makeQuery(item.getSelectAllSqlString()
                    + " WHERE ROLE_ID IN (SELECT ROLE_ID FROM USER_ROLES WHERE USER_ID=?) ORDER BY ROLE_ID",
                    new String[]{userId}, new int[]{Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 有角色使用该模板时返回true。
     */
    public boolean isTemplateUsedByRole(String templateId) throws FWException {
        try {
            return exists(makeQuery("SELECT ROLE_ID FROM ROLES WHERE TEMPLATE_ID=?",
                    new String[]{templateId}, new int[]{Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.Role.class;
    }
}
