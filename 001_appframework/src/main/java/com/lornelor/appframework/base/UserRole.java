/*
 * Links a user to a role through a relation record. add passes the user and role ids to the
 * relation manager and wraps the result. getRole reads the first data element of the relation as
 * the role. getByUserID uses getRole to drop relations without a role from the list it returns.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.data.Data;
import com.lornelor.model.relation.Relation;
import com.lornelor.model.relation.RelationMgr;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用以管理用户与角色之间的关系<br>
 * 详细的说明参考Role类<br>
 * 
 * @see com.lornelor.appframework.base.Role
 */
public class UserRole extends
		BasicObject<UserRole, Relation, RelationMgr> implements
		Serializable {
	public static final long serialVersionUID = 1L;
	protected static final Logger logger = LoggerFactory.getLogger(UserRole.class);
	public static final String DATA_PROVIDER = Configuration.get("base.db.providername",
			"coreProvider");

	/**
	 * 唯一的构造函数
	 * 
	 * @param strProviderName
	 * @param isAutoLog
	 */
	public UserRole(String strProviderName, boolean isAutoLog) {
		super(strProviderName, isAutoLog);
		m_objMgr = ModelFactory.getRelationMgr(m_strProviderName);
	}

	public UserRole add(Object userID, Object roleID) {
		return this.get(m_objMgr.create(null,
				userID, roleID, null, 0));
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<UserRole> getByUserID(Object userID) {
		List<UserRole> l = super.getByUserID(userID);
		Iterator<UserRole> li = l.iterator();

		UserRole t;
		while (li.hasNext()) {
			t = li.next();
			if (t.getRole() == null) {
				logger
						.info("发现用户角色关系中没有关联角色，自动删除ID：" + t.getObjectID());
				// Only the returned list loses the entry; removing through the iterator lets the
				// loop keep going, and nothing here deletes the relation itself.
				li.remove();
			}
		}
		return l;
	}

	public Role getRole() {
		Data[] c = m_objData.getData();
		// Only the first element counts; a null or empty data array means there is no role.
		if((c != null) && (c.length > 0)) {
			return new Role(this.getProviderName(), this.isAutoLog()).get(c[0]);
		}
		return null;
	}
}
