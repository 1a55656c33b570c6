/*
 * Holds the one Handler created for a request event and gives the servlet the steps of that
 * request: initHandle, preHandle, handle and postHandle pass straight through to it.
 * checkPermission and checkParameter decide whether the request is turned away. When it is, they
 * return a ModelAndView built from a named forward of the TableEntry, and often set the request
 * attribute "msg". A null result from either check means the request may go on. The constructor
 * trims the event name and treats names ending in "_verify" as verify-only requests. It builds the
 * handler at once, so an unsupported controller fails there with a HandlerException.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.servlets.handler.ActionHandler;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.log.LogMgr;
import com.lornelor.model.login.Login;
import com.lornelor.model.login.LoginInfo;
import com.lornelor.util.MultipartHttpServletRequest;
import com.oreilly.servlet.MultipartRequest;

import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerExecutionChain {
	private static final Logger LOG = LoggerFactory.getLogger(HandlerExecutionChain.class.getName());

	private CommandInfo commandInfo;
	private String requestEvent;
	private boolean verifyRequest;
	private TableEntry entry;
	private boolean post;
	private Handler handler;

	public HandlerExecutionChain(String requestEvent, CommandInfo commandInfo, TableEntry entry, boolean isPostRequest) throws HandlerException {
		this.requestEvent = requestEvent != null ? requestEvent.trim() : "";
		this.commandInfo = commandInfo;
		this.entry = entry;
		this.post = isPostRequest;

		verifyRequest = this.requestEvent.endsWith("_verify");
		// Needs requestEvent already trimmed, since the error messages and handler use it.
		handler = createHandler(this.requestEvent, this.commandInfo, this.entry, isPostRequest);
	}

	private Handler createHandler(String requestEvent, CommandInfo commandInfo, TableEntry entry, boolean isPostRequest) throws HandlerException {
		Handler h = null;
		// The controller class is chosen with commandInfo.isPost(). isPostRequest is only passed
		// on to ActionHandler.
		boolean isPost = commandInfo.isPost();

		// Error code 5 is used when the entry has no class for this request method.
		if (entry.getClassName(isPost) == null)
			throw new HandlerException(String.format("不允许%s：%s", isPost ? "提交到" : "获取", requestEvent), 5, entry);

		try {
			Object obj = entry.getControllerInstance(isPost);
			// Action controllers are the only kind handled. Any other object gives a
			// HandlerException, and an FWException is rewrapped with its message and error code
			// kept.
			if (obj instanceof Action) {
				h = new ActionHandler(this, (Action) obj, commandInfo, entry, isPostRequest);
			} else {
				throw new HandlerException("不支持类：" + obj, entry);
			}
		} catch (FWException e) {
			throw new HandlerException(e, e.getMessage(), e.getErrorCode(), entry);
		}
		return h;
	}

	public boolean applyPreHandle(HttpServletRequest request, HttpServletResponse response, RequestSession session) throws HandlerException {
		return handler.preHandle(request, response, session);
	}

	public void applyPostHandle(HttpServletRequest request, HttpServletResponse response, RequestSession session, ModelAndView mView) throws HandlerException {
		handler.postHandle(request, response, session, mView);
	}

	public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, RequestSession session) throws HandlerException {
		return handler.handle(request, response, session);
	}

	public void initHandle(HttpServletRequest request, HttpServletResponse response, Servlet servlet) throws HandlerException {
		handler.initHandle(request, response, servlet);
	}

	public ModelAndView checkPermission(HttpServletRequest request, HttpServletResponse response, LoginInfo loginfo) throws HandlerException {
		ModelAndView mav = null;
		String loginIP = MultipartHttpServletRequest.getRemoteAddr(request);

		boolean access_deny = false;
		try {
			// A blocked IP is refused before any permission check. If the login classes cannot be
			// loaded, the NoClassDefFoundError is only logged and the IP check is skipped.
			access_deny = Login.isBlockIP(loginIP);
			if (access_deny) {
				LOG.error("{}拒绝已被屏蔽的IP访问：{}", new Object[] { commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "", loginIP });
				TableEntry.TableEntryForward forward = entry.getForward("permission.deny");
				mav = new ModelAndView(commandInfo, forward, null);
				return mav;
			}
		} catch (NoClassDefFoundError e) {
			LOG.info("无法加载类库：{}", e.getMessage());
		}
		// Non-public entries are checked against the login info. Public entries only use
		// hasPermission(request), whose failure is sorted out below.
		if (!entry.isPublicService()) {
			access_deny = !entry.hasPermission(request, loginfo);
			if (access_deny) {
				StringBuffer permission_msg = new StringBuffer();
				if (LOG.isDebugEnabled())
					LOG.debug("{}{}{}来自{} {}{}试图访问{}，要求{}{}权限。", new Object[] {
							commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
							loginfo.getUser() != null ? (new StringBuilder("用户“")).append(loginfo.getLoginName()).append('”').toString() : "",
							loginfo.getUserId() != null ? loginfo.getUserId() : "",
							loginIP,
							request.getScheme(),
							"",
							requestEvent,
							entry.isNeedSSL() ? "SSL连接及" : "", entry.getPermissionKey() });
				// The audit log uses the provider named by base.db.providername, or coreProvider
				// when that key is unset. A refused request is recorded with codes 201 and 1 when
				// a LogMgr is available.
				String coreDBProviderName = Configuration.get("base.db.providername", "coreProvider");
				LogMgr logger = ModelFactory.getLogMgr(coreDBProviderName, ModelFactory.getUserMgr(coreDBProviderName));
				if (logger != null) {
					if (loginfo.getUserId() != null) {
						permission_msg.append("用户：").append(loginfo.getUserId());
					}
					permission_msg.append("没有");
					if (entry.isNeedSSL())
						permission_msg.append("SSL连接或");
					permission_msg.append(entry.getPermissionKey()).append("权限，并试图访问").append(requestEvent);
					logger.add(201, 1, loginfo.getUserId() != null ? loginfo.getUserId() : null,
							permission_msg.toString(), loginfo.getSid(), request);
				}
			}
			if (access_deny) {
				TableEntry.TableEntryForward forward = null;
				request.setAttribute("msg", "无权访问");
				// A known user is sent to permission.deny. A request without a user id is sent to
				// session.timeout and asked to log in again.
				if (loginfo.getUserId() != null) {
					forward = entry.getForward("permission.deny");
					request.setAttribute("msg", "没有对该操作的访问权限，请联系系统管理员！");
					LOG.debug("{}完成并拒绝：{} IP:{} 请求地址：{}", new Object[] {
							commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
							loginfo.getLoginName(),
							loginIP, requestEvent });
				} else {
					forward = entry.getForward("session.timeout");
					if (loginfo.getUserId() == null) {
						request.setAttribute("msg", "由于您长时间未进行操作，为了数据安全，请重新登录！");
					} else {
						request.setAttribute("msg", (new StringBuilder("您的操作被拒绝！如果您确认有此系统的使用权，请联系并告诉系统管理员您的IP地址。您的IP地址是")).append(loginIP).toString());
					}
					LOG.debug("{}完成并超时：{}访问：{}", new Object[] {
							commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
							loginIP, requestEvent });
				}
				mav = new ModelAndView(commandInfo, forward, null);
				return mav;
			}
		} else if (!entry.hasPermission(request)) {
			TableEntry.TableEntryForward forward = null;
			// If the entry needs SSL and the scheme is not https, the request is refused as
			// lacking access. Otherwise the failure is handled as a session timeout.
			if (entry.isNeedSSL() && !"https".equalsIgnoreCase(request.getScheme())) {
				forward = entry.getForward("permission.deny");
				request.setAttribute("msg", "没有对该操作的访问权限，请联系系统管理员！");
				LOG.debug("{}完成并拒绝非SSL的请求。{}IP: {} 请求地址：{}", new Object[] {
						commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
						loginfo.getUserId() != null ? (new StringBuilder("用户：")).append(loginfo.getLoginName()).append('(').append(loginfo.getUserId()).append(')').toString() : "",
						loginIP, requestEvent });
			} else {
				forward = entry.getForward("session.timeout");
				request.setAttribute("msg", "由于您长时间未进行操作，为了数据安全，请重新登录！");
				LOG.debug("{}完成{}，用户超时IP：{}要求权限：", new Object[] {
						commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
						requestEvent, loginIP, entry.getPermissionKey() });
			}
			String forwardPage = forward != null ? forward.getRealPage() : "";
			// Avoid forwarding back to the page that was requested
			if (forwardPage.endsWith(requestEvent) || requestEvent.endsWith(forwardPage)) {
				LOG.error("{}页面跳转死循环，从{}跳到{}", new Object[] { commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "", requestEvent, forwardPage });
				mav = new ModelAndView(commandInfo, null, null);
			} else {
				mav = new ModelAndView(commandInfo, forward, null);
			}
			return mav;
		}
		// Null means access is allowed.
		return null;
	}

	public ModelAndView checkParameter(HttpServletRequest request, HttpServletResponse response) throws HandlerException {
		boolean pass = true;
		String verifyReturnPage = null;

		StringBuffer buff = null;
		try {
			// Each parameter is passed to handler.process_verify, and a non-empty message means
			// that parameter failed. Checking stops at the first failing parameter.
			for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
				String param = (String) e.nextElement();
				String values[] = request.getParameterValues(param);
				if (values == null)
					values = (new String[] { request.getParameter(param) });
				String msg = handler.process_verify(request, isVerifyRequest(), param, values);
				if (msg == null || msg.length() <= 0)
					continue;
				pass = false;
				String errorMsg = msg;
				// A message of the form page@&@&text names the forward to return to. For example,
				// editForm@&@&a message gives verifyReturnPage editForm, and the text after the
				// separator becomes msg.
				if (msg.indexOf("@&@&") >= 0) {
					String sp[] = msg.split("@&@&");
					if (sp.length >= 2) {
						verifyReturnPage = sp[0];
						errorMsg = sp[1];
					} else if (sp.length > 0) {
						errorMsg = sp[0];
					}
				}
				if (buff == null)
					buff = new StringBuffer();
				buff.append(errorMsg);
				request.setAttribute("msg", buff.toString());
				break;
			}

			// For normal requests, a further call with a null name and empty values checks
			// parameters common to the request. Its message is joined to any earlier msg with a
			// space.
			if (!isVerifyRequest()) {
				// AND ADDITIONALLY CHECK COMMON PARAMETERS
				String msg = handler.process_verify(request, false, null, new String[0]);
				if (msg != null && msg.length() > 0) {
					String last_errorMsg = (String) request.getAttribute("msg");
					pass = false;
					if (buff == null)
						buff = new StringBuffer();
					if (last_errorMsg != null) {
						buff.append(last_errorMsg).append(' ');
					}
					buff.append(msg);
					request.setAttribute("msg", buff.toString());
				}
			}
		} catch (ClassCastException cce) {
			String className = getMethodName();
			LOG.error("{}获取{}方法的服务器校验方法：{}{}(boolean, String, String[])异常。", new Object[] { commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "", className, className, "_verify", cce });
		} catch (NoSuchMethodError nsm) {
			String className = getMethodName();
			LOG.error("{}没有{}方法的服务器校验方法：{}{}(boolean, String, String[])异常。", new Object[] { commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "", className, className, "_verify", nsm });
		} catch (Exception e) {
			String className = getMethodName();
			pass = false;
			request.setAttribute("msg", "参数校验失败：" + e.getMessage());
			LOG.error("{}{}方法的服务器校验异常！请检查函数{}{}(boolean, String, String[])的实现代码。", new Object[] {
					commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
					className, className, "_verify", e });
		}
		if (isVerifyRequest() || !pass) {
			// A verify request always ends here. It gets verifyResult "true" or "false" and the
			// verifyComplete forward, whether or not it passed.
			if (isVerifyRequest()) {
				request.setAttribute("verifyResult", String.valueOf(pass));
				return getModelAndView("verifyComplete", -1);
			}
			LOG.debug("{}{}数据校验不通过：{}{}", new Object[] {
					commandInfo != null ? (new StringBuilder(String.valueOf(commandInfo.getId()))).append('\t').toString() : "",
					requestEvent,
					buff != null ? buff.toString() : "",
					verifyReturnPage != null && verifyReturnPage.length() > 0 ? (new StringBuilder(" 跳转到页面：")).append(verifyReturnPage).toString() : "" });
			// A failed normal request returns to the page named in the message if the entry has
			// that forward, and to verifyFail if not. The -1 keeps the forward's own error code.
			return getModelAndView(verifyReturnPage != null && verifyReturnPage.length() > 0 && entry.hasForward(verifyReturnPage) ? verifyReturnPage : "verifyFail", -1);
		}
		// Null means every check passed and handling may go on.
		return null;
	}

	public String getRequestEvent() {
		return requestEvent;
	}

	/**
	 * 当前请求事件表条目
	 * 
	 * @return 当前请求事件表条目
	 */
	public TableEntry getEntry() {
		return entry;
	}

	public final boolean isVerifyRequest() {
		return verifyRequest;
	}

	public final String getClassName() {
		// Uses the constructor's POST flag, which can differ from commandInfo.isPost() used in
		// createHandler.
		return entry.getClassName(post);
	}

	public final String getMethodName() {
		String m = entry.getMethodName(post);
		// With no configured method, the text after the first slash of the event is used, so
		// order/save gives save. The result is null when there is neither.
		if (m == null) {// GET CONTROL METHOD NAME FROM REQUEST
			int ind = 0;
			if ((ind = requestEvent.indexOf("/")) >= 0) {
				m = requestEvent.substring(ind + 1);
			}
		}
		return m;
	}

	public ModelAndView getModelAndView(String notExistsForwardName, int errorCode) {
		TableEntry.TableEntryForward forward = entry.getForward(notExistsForwardName, true);
		// The forward is cloned only for a positive code that differs from its own, so -1 keeps it
		// unchanged.
		if (forward != null && errorCode > 0 && forward.getErrorCode() != errorCode) {
			forward = forward.clone(errorCode);
		}
		ModelAndView mView = new ModelAndView(commandInfo, forward, null);
		return mView;
	}

	public MultipartRequest initMultipartRequest(HttpServletRequest httprequest) {
		return handler.initMultipartRequest(httprequest);
	}

	/**
	 * 是否要求禁止缓存
	 * 
	 * @return true - 禁止缓存
	 */
	public final boolean isNoCache() {
		return handler.isNoCache();
	}
}
