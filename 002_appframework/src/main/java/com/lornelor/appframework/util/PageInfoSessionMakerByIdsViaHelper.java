/*
 * Ties id-only session paging to a ParentHelper: the constructors pass the helper on as the
 * manager object and take the data class from its getDataClass(). Subclasses supply the ids
 * through getDataIds(Object), which the final no-argument getDataIds calls with getManagerClass().
 * addCondition is an empty hook, so subclasses need not add conditions.
 */
package com.lornelor.appframework.util;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.util.PageInfoCondition;
import com.lornelor.util.PageInfoSessionMakerByIds;
import com.lornelor.util.StringList;

import javax.servlet.http.HttpSession;

/**
 * 缓存文件（生成标准）无条件分页只传ID类，此版本与Helper结合使用。
 */
public abstract class PageInfoSessionMakerByIdsViaHelper extends PageInfoSessionMakerByIds {

	public PageInfoSessionMakerByIdsViaHelper(HttpSession objSession, String strSessionName, int nPageSize, int nCurrentPage, PageInfoCondition objCondition, Object objManagerClass, String strGetterFunctionName, Class clsData) {
		super(objSession, strSessionName, nPageSize, nCurrentPage, objCondition, objManagerClass, strGetterFunctionName, clsData);
	}

	public PageInfoSessionMakerByIdsViaHelper(HttpSession objSession, String strSessionName, int nPageSize, int nCurrentPage, PageInfoCondition objCondition, ParentHelper objManagerClass, String strGetterFunctionName) {
		super(objSession, strSessionName, nPageSize, nCurrentPage, objCondition, objManagerClass, strGetterFunctionName, objManagerClass.getDataClass());
	}

	/**
	 * The getter name defaults to "getData", so the helper is expected to have a method of that
	 * name.
	 */
	public PageInfoSessionMakerByIdsViaHelper(HttpSession objSession, String strSessionName, int nPageSize, int nCurrentPage, PageInfoCondition objCondition, ParentHelper objManagerClass) {
		super(objSession, strSessionName, nPageSize, nCurrentPage, objCondition, objManagerClass, "getData", objManagerClass.getDataClass());
	}

	/**
	 * Final so that subclasses always receive the stored manager object instead of overriding this
	 * hand-off.
	 */
	protected final StringList getDataIds() throws Exception {
		return getDataIds(getManagerClass());
	}
	
	protected abstract StringList getDataIds(Object objManagerClass) throws Exception;
	protected void addCondition(PageInfoCondition objCondition) { }
}
