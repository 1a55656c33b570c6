/*
 * Shared static app-permission check that the other permission classes build on.
 */
package com.lornelor.appframework.permission;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.servlets.TableEntry;

/**
 * 基本的权限处理类，全部静态方法。
 */
public class PermissionManager {
	/**
	 * A null user, or a null or empty resource, gives false before the user is asked, so callers
	 * may pass resource lookups unchecked. Otherwise the resource string is wrapped in a
	 * TableEntry.ResourcePermission for the user's own check.
	 */
	public static boolean hasPermissionToApp(SessionUser sessionUser, String resource) {
		if (sessionUser == null)
			return false;

		if (resource == null || resource.length() == 0)
			return false;

		return sessionUser.hasPermission(new TableEntry.ResourcePermission(resource));
	}

	/**
	 * 判断当前用户是否有修改该角色的权限
	 * @param sessionUser
	 * @param roleId
	 * @return
	 */
	public static boolean hasPermissionToRole(SessionUser sessionUser, String roleId) {
		//TODO: 需要实现
		return false;
	}
}
