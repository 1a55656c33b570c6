/*
 * Static checks that decide whether a session user may delete a data type, or may reach a
 * transferred data item as its sender or its receiver. Each check asks helper objects about
 * permissions, usage or ownership. Any exception raised along the way is logged and turns the
 * answer into false. Receiver checks branch on the isToDept flag of the item's data type. The
 * string-id variant loads the user, builds a SessionUser from the login name and delegates to the
 * SessionUser variant.
 */
package com.lornelor.appframework.permission;

import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.coreapp.data.DataType;
import com.lornelor.coreapp.data.TransferedData;
import com.lornelor.coreapp.helper.DataTypeHelper;
import com.lornelor.coreapp.helper.TransferToUserHelper;
import com.lornelor.coreapp.helper.TransferedDataHelper;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.user.UserMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtePermission extends PermissionManager {
	private final static Logger logger = LoggerFactory.getLogger(DtePermission.class);

	public static boolean hasPermissionToDeleteDataType(SessionUser user, String dataTypeId) {
		// Deletion needs both the app permission and that no transferred data uses the type; the
		// usage query runs only when the permission check passes.
		boolean result = hasPermissionToApp(user, Permission.get("APP_DTE_DATATYPE_MGT_DEL"));
		if (result) {
			try {
				TransferedDataHelper helper = new TransferedDataHelper();
				if (helper.isDataTypeUsed(dataTypeId)) {
					result = false;
				}
			} catch (Exception e) {
				logger.error("判断权限异常", e);
				result = false;
			}
		}
		return result;
	}

	public static boolean isSelectorAndNotToDept(String datatypeIdpExategory, String dataTypeId) {
		boolean result = false;
		try {
			// Only category "4" leads to a data type lookup; any other value gives false, and a
			// null category throws inside the try, so it also gives false.
			if (datatypeIdpExategory.equals("4")) {
				DataTypeHelper helper = new DataTypeHelper();
				DataType dataType = helper.get(dataTypeId);
				//如果是选择器类,但不是派发到机构，则返回true
				result = !dataType.isToDept();
			}
		} catch (Exception e) {
			logger.error("判断权限异常", e);
		}
		return result;
	}

	public static boolean senderHasPermissionToData(SessionUser user, String did) {
		boolean hasPermission = false;
		try {
			TransferedDataHelper dataHelper = new TransferedDataHelper();
			// 判定是否是当前用户的数据
			if (dataHelper.isOwnedByUser(did, String.valueOf(user.getUserID()))) {
				hasPermission = true;
			}
		} catch (Exception e) {
			logger.error("判断发送者权限异常", e);
			hasPermission = false;
		}
		return hasPermission;
	}

	/**
	 * 接受者是否有权限访问数据
	 * 
	 * @param user
	 * @param did
	 * @return
	 */
	public static boolean receiverHasPermissionToData(SessionUser user, String did) {
		boolean hasPermission = false;
		try {
			TransferedDataHelper helper = new TransferedDataHelper();
			// A data id with no record makes the calls below fail, which is caught and gives
			// false.
			TransferedData data = helper.get(did);

			DataTypeHelper dtHelper = new DataTypeHelper();
			DataType dt = dtHelper.get(data.getDataType());
			// The empty string stands in for a missing user, so the non-department branch still
			// runs its ownership query with it.
			String userId = "";
			if (user != null) {
				userId = String.valueOf(user.getUserID());
			}
			// 如果数据是派发给机构的，则先判断该用户是否有此类型的应用，再判断该用户是否是指定的接收者
			if (dt.isToDept()) {
				logger.error("未升级机构用户实现！");
				// A null user fails this app check, so the getUserID call below only runs with a
				// real user.
				hasPermission = PermissionManager.hasPermissionToApp(user, dt.getAppId());
				
				if (hasPermission) {
					// 判定是否是当前用户的数据
					TransferToUserHelper transferToUserHelper = new TransferToUserHelper();
					hasPermission = transferToUserHelper.isOwnedByUser(did, String.valueOf(user.getUserID()));
				}
			} else {
				TransferToUserHelper helper1 = new TransferToUserHelper();
				hasPermission = helper1.isOwnedByUser(did, userId);
			}
		} catch (Exception e) {
			logger.error("数据传输引擎权限处理异常：", e);
			hasPermission = false;
		}
		return hasPermission;
	}
	
	public static boolean isReceiverHasPermissionToData(String userId, String did) {
		try {
			// A user ID is no login SID, so the session user is built from the user's login name.
			UserMgr userMgr = ModelFactory.getUserMgr(ParentAction.getProviderName());
			// A user id with no matching user throws here, and the catch below turns that into
			// false.
			SessionUser sessionUser = new SessionUser(null, userMgr.get(userId).getLoginName());
			return receiverHasPermissionToData(sessionUser, did);
		} catch (Exception e) {
			logger.error("判断接收权限异常。", e);
		}
		return false;
	}
}
