package com.lornelor.appframework.base;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用以管理系统角色<br>
 * 当一个系统存在角色的概念时：<br>
 *  1. 系统的角色管理由Role类执行；<br>
 *  2. 用户角色的赋予由UserRole类执行。<br>
 * 
 * Role类提供了系统角色管理中的一般功能：<br>
 *  1. 增加系统角色；<br>
 *  2. 为角色增加、删除、查询权限；<br>
 *  3. 判断某项权限是否存在于某角色中。<br>
 *  
 * @see com.lornelor.appframework.base.UserRole
 * @see com.lornelor.appframework.base.Permission
 *
 */
public class Role extends BasicObject<Role, Data, DataMgr> implements Serializable {
	/**
	 * Role data lives in a Data record, and each permission is a Catalog attached to it.
	 */
	public static final long serialVersionUID = 1L;
	protected static final Logger logger = LoggerFactory.getLogger(Role.class);
	public static final String DATA_PROVIDER = Configuration.get("base.db.providername",
		"coreProvider");
	/**
	 * Filled on the first hasPermission call with catalog object ids as keys. Later calls read
	 * this map until a permission is added or removed.
	 */
	private Map permissionIds;

	/**
	 * 构建Role对象
	 * 
	 * @param strProviderName
	 * @param isAutoLog
	 */
	public Role(String strProviderName, boolean isAutoLog) {
		super(strProviderName, isAutoLog);
		m_objMgr = ModelFactory.getDataMgr(strProviderName);
	}

	/**
	 * 增加角色
	 * 
	 * @param name 角色名
	 * @return
	 */
	public Role add(String name) {
		// Returns null when the new record cannot be saved.
		Data data = m_objMgr.newObject();
		data.setName(name);
		if (data.save()) {
			return this.get(data);
		}

		return null;
	}

	/**
	 * 在该角色中增加某项权限
	 * 
	 * @param permission 权限对象
	 * @return
	 */
	public boolean addPermission(Permission permission) {
		permissionIds = null;
		return m_objData.addCatalog(permission.m_objData);
	}

	/**
	 * 从角色中删除某项权限
	 * 
	 * @param permission
	 * @return
	 */
	public boolean removePermission(Permission permission) {
		permissionIds = null;
		return m_objData.removeCatalog(permission.m_objData);
	}

	public String getName() {
		return m_objData.getName();
	}

	/**
	 * 获取该角色所拥有的权限列表
	 * 
	 * @return
	 */
	public List<Permission> getPermission() {
		Catalog[] priv = m_objData.getCatalogs();
		List<Permission> l = new ArrayList<Permission>(priv.length);

		// One Permission instance wraps every catalog through get.
		Permission t = new Permission(this.getProviderName(), this.isAutoLog());
		Catalog c;
		for (int i = 0; i < priv.length; i++) {
			c = priv[i];
			// Null slots are skipped, so the list can be shorter than the catalog array.
			if (c != null) {
				l.add(t.get(c));
			}
		}
		return l;
	}

	/**
	 * 判断该角色是否拥有某项权限
	 * 
	 * @param t 权限
	 * @return
	 */
	public boolean hasPermission(Permission t) {
		if ((m_objData == null) || (t == null)) {
			return false;
		}

		// Built on demand and reused until a permission is added or removed.
		if (permissionIds == null) {
			Catalog[] priv = m_objData.getCatalogs();
			permissionIds = new Hashtable();
			for (int i = 0; i < priv.length; i++) {
				if (priv[i] != null) {
					permissionIds.put(priv[i].getObjectId(), "T");
				}
			}
		}
		return permissionIds.containsKey(t.getObjectID());
	}

}
