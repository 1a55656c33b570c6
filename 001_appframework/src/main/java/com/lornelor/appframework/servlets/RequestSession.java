/*
 * Per-request state handed through processing: login info, transaction id and request number fixed
 * at construction, plus an XMLPage that exists only once something asks for it.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.model.login.LoginInfo;

/**
 * 一次请求的处理环境：登录信息、事务标识、请求序号及XML页面。
 */
public class RequestSession {
	private LoginInfo loginInfo;
	private Object tranId;
	private int requestId;
	private XMLPage xmlPage;

	public RequestSession(LoginInfo loginInfo, Object tranId, int requestId) {
		this.loginInfo = loginInfo;
		this.tranId = tranId;
		this.requestId = requestId;
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/**
	 * @return ModelFactory.genTran得到的事务标识，请求结束时交给ModelFactory.releaseTran
	 */
	public Object getTranId() {
		return tranId;
	}

	public int getRequestId() {
		return requestId;
	}

	/**
	 * 本次请求的XML页面，首次调用时创建。
	 * @return XML页面
	 */
	public XMLPage getXMLPage() {
		// Every later call returns this same instance, so all writers share one page.
		if (xmlPage == null) {
			xmlPage = new XMLPage();
		}
		return xmlPage;
	}
}
