package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserRoleHelper 用于查询用户与角色的关系(USER_ROLES)。
 */
public class UserRoleHelper extends ParentHelper<ParentObject> {
    private static final Logger logger = LoggerFactory.getLogger(UserRoleHelper.class);

    public UserRoleHelper() {
        super();
    }

    /**
     * 角色已分配给用户时返回true。
     */
    public boolean isRoleUsedByUsers(String roleId) throws FWException {
        return exists("SELECT USER_ID FROM USER_ROLES WHERE ROLE_ID=?", new String[]{roleId});
    }

    /**
     * 执行带参数的存在性查询。
     */
    private boolean exists(String sql, String[] values) throws FWException {
        try {
            int[] types = new int[values.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = Types.VARCHAR;
            }
            return exists(makeQuery(sql, values, types));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
