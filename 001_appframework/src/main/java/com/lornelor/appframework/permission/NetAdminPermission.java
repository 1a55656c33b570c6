/*
 * Static checks for network administration: creating users, deleting roles, templates,
 * applications and download types, and adding or deleting request events and event categories.
 * Each check combines an app permission with a data condition, such as the resource not being in
 * use, a last-level category, or spare license capacity. Any exception is logged and gives false.
 * Where the data query follows result with &&, it runs only when the permission is held. The
 * user-creation check loads its data even when the permission is denied.
 */
package com.lornelor.appframework.permission;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.coreapp.data.User;
import com.lornelor.coreapp.helper.EventCategoryHelper;
import com.lornelor.coreapp.helper.FileDownloadHelper;
import com.lornelor.coreapp.helper.RequestEventHelper;
import com.lornelor.coreapp.helper.RoleApplicationHelper;
import com.lornelor.coreapp.helper.RoleHelper;
import com.lornelor.coreapp.helper.UserHelper;
import com.lornelor.coreapp.helper.UserRoleHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetAdminPermission extends PermissionManager{
	private final static Logger logger = LoggerFactory.getLogger(NetAdminPermission.class);

	/**
	 * 判断是否有在用户Id下创建用户的权限
	 */
	public static boolean hasPermissionToCreateNewUser(SessionUser user, String userId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_USER_MGT_SAVE"));
		
		try {
			//【下级授权码】判断,没用升级授权则不判断
			User u = new UserHelper().get(userId);
			// The license number is parsed as a long; a null or non-numeric value throws and
			// refuses creation even when licensing is off.
			long selfLicenseNumber = Long.parseLong(u.getLicenseNumber());
			long childsLicenseNumber = new UserHelper().getChildLicenseNumber(userId);
			
			// The target must be a department user. With system.license.on "false" that alone is
			// enough. With "true" there must be spare licenses: 10 granted and 10 used by children
			// gives 0 and is refused, while 10 and 9 gives 1 and is allowed. Any other setting
			// refuses.
			result = result && u.isDept() && (("false".equals(Configuration.get("system.license.on"))) ||
					(("true".equals(Configuration.get("system.license.on"))) && selfLicenseNumber - childsLicenseNumber > 0)) ;
		}catch(Exception e) {
			logger.error("判断权限异常", e);
			result = false;
		}
				
		return result;
	}
	

	/**
	 * 判断是否有删除<code>roleId</code>角色的权限
	 * @param user
	 * @param roleId
	 * @return
	 */
	public static boolean hasPermissionToDeleteRole(SessionUser user, String roleId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_ROLE_MGT_DEL"));
		if(result) {
			//当前角色没有用户使用才能删除
			try {
				// A role held by any user cannot be deleted.
				result = !(new UserRoleHelper().isRoleUsedByUsers(roleId));
			}catch(Exception e) {
				logger.error("判断权限异常", e);
				result = false;
			}
		}
		return result;
	}
	

	/**
	 * 判断是否有删除<code>templateId</code>模板权限
	 * @param user
	 * @param templateId
	 * @return
	 */
	public static boolean hasPermissionToDeleteTemplate(SessionUser user, String templateId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_TEMPLATE_MGT_DEL"));
		if(result) {
			//没有角色使用模板的情况下才能删除
			try {
				// A template used by any role cannot be deleted.
				result = !(new RoleHelper().isTemplateUsedByRole(templateId));
			}catch(Exception e) {
				logger.error("判断权限异常", e);
				result = false;
			}
		}
		return result;
	}
	

	/**
	 * 判断在<code>categoryId</code>目录下新增事件的权限
	 * @param user
	 * @param categoryId
	 * @return
	 */
	public static boolean hasPermissionToAddNewRequestEvent(SessionUser user, String categoryId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_EVENT_MGT_SAVE"));
		try {
			// The category lookup only runs when the permission is held; an unknown category
			// throws and gives false.
			result = result && new EventCategoryHelper().get(categoryId).isLastLevel();//必须是最后一级才能添加	
		}catch(Exception e) {
			logger.error("判断权限异常", e);
			result = false;
		}
		return result;
	}
	

	/**
	 * 判断有对<code>categoryId</code>的事件分类删除的权限
	 * @param user
	 * @param categoryId
	 * @return
	 */
	public static boolean hasPermissionToDeleteEventCategory(SessionUser user, String categoryId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_EVENT_CATEGORY_MGT_DEL"));
		try {
			// The root id "0" is never deletable, and a null id throws and is caught. The category
			// must also be last-level and hold no events, each query running only if the previous
			// condition passed.
			result = result && (!categoryId.equals("0")) && (new EventCategoryHelper().IsLastLevel(categoryId)) && (!new RequestEventHelper(null).isCategoryHasEvents(categoryId));
		}catch(Exception e) {
			logger.error("判断是否有删除事件栏目权限异常："+e.getMessage(), e);
			result = false;
		}
		return result;
	}
	

	/**
	 * 判断是否有在<code>parentCategoryId</code>目录下添加事件分类的权限
	 * @param user
	 * @param parentCategoryId
	 * @return
	 */
	public static boolean hasPermissionToCreateNewEventCategory(SessionUser user, String parentCategoryId) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_EVENT_CATEGORY_MGT_SAVE"));
		try {
			// No subcategory may be created under a category that already holds events.
			result = result && !(new RequestEventHelper(null).isCategoryHasEvents(parentCategoryId));
		}catch(Exception e) {
			logger.error("获取是否有创建事件栏目时异常："+e.getMessage(), e);
			result = false;
		}
		return result;
	}
	

	/**
	 * 判断是否有对当前应用删除的权限
	 * @param user
	 * @param application
	 * @return
	 */
	public static boolean hasPermissionToDeleteApp(SessionUser user, Application application) {
		boolean result = hasPermissionToApp(user, Permission.get("APP_NETADMIN_APPLICATION_MGT_DEL"));
		try {
			// The root application "0" is never deletable; the application must also be last-level
			// and not referenced by any role.
			result = result && (!application.getAppId().equals("0")) && (application.isLastLevel()) && (!new RoleApplicationHelper().isAppUsedByRole(application.getAppId()));
		}catch(Exception e) {
			logger.error("判断权限异常", e);
			result = false;
		}
		return result;
	}

	public static boolean hasPermissionToDeleteDownloadType(SessionUser sessionUser, String id) {
		boolean result = hasPermissionToApp(sessionUser, Permission.get("APP_NETADMIN_DOWNLOAD_TYPE_MGT_DEL"));
		try {
			// A download type used by any file download cannot be deleted.
			result = result && !(new FileDownloadHelper().isTypeUsed(id));
		}catch(Exception e) {
			logger.error("判断权限异常", e);
			result = false;
		}
		return result;
	}

}
