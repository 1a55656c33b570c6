/*
 * Filters user-tree nodes down to users who hold one role. The role is resolved once at
 * construction and shared by all checks. Batch checks load each user's roles and keep, in input
 * order, the users whose role list contains the role id; a user whose roles fail to load is
 * dropped. With no role, the batch checks return their input unfiltered while the single-node
 * check returns false. Whether a node may be submitted depends only on its status.
 */
package com.lornelor.appframework.permission;

import com.lornelor.base.Organization;
import com.lornelor.base.ui.NodeChecker;
import com.lornelor.coreapp.data.Role;
import com.lornelor.coreapp.helper.RoleHelper;
import com.lornelor.util.StringList;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 权限指定检查，在返回节点的时候将节点过滤
 */
public class UserTreePermissionChecker implements NodeChecker{
	private final static Logger logger =  LoggerFactory.getLogger(UserTreePermissionChecker.class);
	/**
	 * Stays null when the constructor's lookup fails, which turns filtering off in the batch
	 * checks.
	 */
	private Role role = null;
	
	/**
	 * 构造函数 
	 * @param roleId 角色ID
	 */
	public UserTreePermissionChecker(String roleId){
		try {
			this.role = new RoleHelper().get(roleId);
		}catch(Exception e) {
			logger.error("无法获取角色："+roleId, e);
		}
	}
	
	/**
	 * 构造函数 
	 * @param role 角色
	 */
	public UserTreePermissionChecker(Role role){
			this.role = role;
	}
	
	public static void main(String[] args){
	}

	/**
	 * 批量节点检测
	 * @param nodesArray 节点列表
	 * @return 可用节点列表
	 */
	public StringList checkDownNode(StringList nodesArray) {
		// The same list is returned unfiltered for a null role or a null or empty input.
		if(this.role == null || nodesArray == null || nodesArray.size()<=0)
			return nodesArray;
		
		StringList sl = new StringList();	
		RoleHelper rh = new RoleHelper(); 
		
		logger.debug("检查下级节点个数："+nodesArray.size());
		for(int i = 0;i < nodesArray.size(); i++){
			try {
				// Each entry is read as a user id; the break after the first match adds each user
				// at most once.
				List lst = rh.getRolesOfUser(nodesArray.getString(i));
				//判断用户是否有此角色,如果有则加入到结果集中
				for(int j=0;j<lst.size();j++) {
					if(((Role)lst.get(j)).getRoleId().equals(this.role.getRoleId())) {
						sl.add(nodesArray.get(i));
						break;
					}
				}
			}catch(Exception e) {
				// Only this node is dropped; the loop goes on with the rest of the batch.
				logger.error("获取角色异常，用户："+nodesArray.get(i), e);
			}
		}
		return sl;
	}
	
	/**
	 * 批量节点检测
	 * @param nodesArray 节点列表
	 * @return 可用节点列表
	 */
	public Object[] checkDownNodeDatas(Object[] nodesArray) {
		if(this.role == null || nodesArray == null || nodesArray.length<=0)
			return nodesArray;
		
		List sl = new ArrayList();	
		RoleHelper rh = new RoleHelper(); 
		
		logger.debug("检查下级节点个数："+nodesArray.length);
		for(int i = 0;i < nodesArray.length; i++){
			try {
				// Each element's string form is used as the user id.
				List lst = rh.getRolesOfUser(String.valueOf(nodesArray[i]));
				//判断用户是否有此角色,如果有则加入到结果集中
				for(int j=0;j<lst.size();j++) {
					if(((Role)lst.get(j)).getRoleId().equals(this.role.getRoleId())) {
						sl.add(nodesArray[i]);
						break;
					}
				}
			}catch(Exception e) {
				logger.error("获取角色异常，用户："+nodesArray[i], e);
			}
		}
		return sl.toArray();
	}

	/**
	 * 单一节点检测
	 * @param node 节点
	 * @return 节点是否可用
	 */
	public boolean checkDownNodeData(Object node) {
		// The node must be an Organization; another type, or null, throws here before the try, so
		// the exception reaches the caller.
		String userID = String.valueOf(((Organization)node).getID());
		if(this.role == null || userID == null || userID.length()<=0)
			return false;
		
		RoleHelper rh = new RoleHelper(); 
		try {
			List lst = rh.getRolesOfUser(userID);
			//判断用户是否有此角色,如果有则返回true
			for(int j=0;j<lst.size();j++) {
				if(((Role)lst.get(j)).getRoleId().equals(this.role.getRoleId())) {
					return true;
				}
			}
		}catch(Exception e) {
			logger.error("获取角色异常，用户："+userID, e);
		}
		return false;
	}

	/**
	 * 判定该节点是否可被提交到表单
	 * @param node 节点
	 * @return 是否可用
	 */
	public boolean isCanSubmit(Object node) {
		try {
			//判断该节点是否是有效用户
			return (((Organization)node).getStatus() == 1);
		}catch(Exception e) {
			logger.error("检测用户是否激活异常。", e);
		}
		return false;
	}
}
