/*
 * Reads ROLE_APPLICATIONS, which links roles to applications: the applications of one role, and
 * whether an application is assigned to any role. Besides the inherited exists, it runs a raw row
 * query itself with the same log, wrap and close pattern as CoreHelper.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RoleApplicationHelper 用于查询角色可用的应用(ROLE_APPLICATIONS)。
 */
public class RoleApplicationHelper extends CoreHelper<ParentObject> {
    private static final Logger logger = LoggerFactory.getLogger(RoleApplicationHelper.class);

    public RoleApplicationHelper() {
        super();
    }

    /**
     * 获取角色可用的应用ID列表。
     */
    public List<String> getAppIdsOfRole(String roleId) throws FWException {
        try {
            List<String> appIds = new ArrayList<String>();
            // Each row is a String array of the selected columns; only APP_ID is selected, so
            // row[0] is the id. Ids come in ascending APP_ID order, and a role with no rows gives
            // an empty list.
            for (String[] row : get(makeQuery("SELECT APP_ID FROM ROLE_APPLICATIONS WHERE ROLE_ID=? ORDER BY APP_ID",
                    new String[]{roleId}, new int[]{Types.INTEGER}))) {
                appIds.add(row[0]);
            }
            return appIds;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            // Closes the connection on success as well as on failure, as CoreHelper does.
            close();
        }
    }

    /**
     * 应用已分配给角色时返回true。
     */
    public boolean isAppUsedByRole(String appId) throws FWException {
        // True when at least one role has this application.
        return exists("SELECT ROLE_ID FROM ROLE_APPLICATIONS WHERE APP_ID=?", appId, Types.INTEGER);
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
