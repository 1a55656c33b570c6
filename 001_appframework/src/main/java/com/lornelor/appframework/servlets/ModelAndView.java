/*
 * Carries a handler's result (command info, chosen forward and model) and turns the forward into a
 * View once, caching it for later calls. getView checks the forward type first, then resolves the
 * page through CentralServlet and picks redirect, XSLT, plain dispatch or JSP output in that order
 * of precedence.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.servlets.view.JsonView;
import com.lornelor.appframework.servlets.view.JspView;
import com.lornelor.appframework.servlets.view.RedirectView;
import com.lornelor.appframework.servlets.view.XsltView;
import com.lornelor.appframework.util.FWException;
import com.lornelor.util.FileOperation;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 处理结果：命令信息、转向及数据，并据转向选择输出的视图。
 */
public class ModelAndView {
	/**
	 * binary转向：处理方法已自行输出内容，视图不再输出。
	 */
	private static final View BINARY_VIEW = new View() {
		public void render(String appMapName, String encoding, ServletConfig config, Map<String, ?> model,
				HttpServletRequest request, HttpServletResponse response) {
		}
	};

	private CommandInfo commandInfo;
	private TableEntry.TableEntryForward forward;
	private Map<String, ?> model;
	private RequestSession requestSession;
	private View view;

	public ModelAndView(CommandInfo commandInfo, TableEntry.TableEntryForward forward, Map<String, ?> model) {
		this.commandInfo = commandInfo;
		this.forward = forward;
		this.model = model;
	}

	public static ModelAndView getModelAndView(CommandInfo commandInfo, TableEntry.TableEntryForward forward) {
		return new ModelAndView(commandInfo, forward, null);
	}

	/**
	 * 转向到指定页面，如错误页。
	 * @param commandInfo 命令信息
	 * @param page 页面
	 * @param errorCode HTTP状态码
	 * @param rs 请求环境
	 * @return ModelAndView
	 */
	public static ModelAndView getModelAndView(CommandInfo commandInfo, String page, int errorCode, RequestSession rs) {
		// Builds the forward spec from the status and page, e.g. code 404 with page /err.jsp gives
		// ":404=/err.jsp".
		ModelAndView mav = new ModelAndView(commandInfo, new TableEntry.TableEntryForward(":" + errorCode + "=" + page, null), null);
		mav.setRequestSession(rs);
		return mav;
	}

	public String getPageName() {
		return forward != null ? forward.getName() : null;
	}

	public String getRealPage() {
		return forward != null ? forward.getRealPage() : null;
	}

	public int getErrorCode() {
		return forward != null ? forward.getErrorCode() : 0;
	}

	public Map<String, ?> getModelInternal() {
		return model;
	}

	public void setRequestSession(RequestSession rs) {
		this.requestSession = rs;
	}

	/**
	 * 据转向选择视图：binary不输出；json为JsonView；redirect类型、redirect:页面或外部地址为RedirectView；
	 * .xsl页面为XsltView；.jsp页面为JspView；其它（如另一入口ecMsg.shtm）同CentralServlet.forwardPage，不查找文件而直接分派。
	 * @param request Http请求对象
	 * @return 视图，没有可显示的页面时为null
	 */
	public View getView(HttpServletRequest request) {
		// A cached view is returned as is; a null result below is not cached, so that case is
		// evaluated again on each call.
		if (view != null || forward == null) {
			return view;
		}
		switch (forward.getType()) {
		case TYPE_BINARY:
			return view = BINARY_VIEW;
		case TYPE_JSON:
			return view = new JsonView(commandInfo, forward.getPage());
		default:
			break;
		}
		String pageName = forward.getRealPage();
		// Blank text or the literal "null" means there is nothing to show.
		if (pageName == null || (pageName = pageName.trim()).length() == 0 || "null".equalsIgnoreCase(pageName)) {
			return null;
		}
		// One-element array lets getRealPage report a redirect flag besides its return value.
		boolean[] redirectFlags = new boolean[1];
		String realPage = CentralServlet.getRealPage(commandInfo, request, pageName, false, redirectFlags);
		int st = realPage.indexOf("://");
		if (st > 0) {
			// 外部地址，排除协议名前已有路径的情况
			int slash = realPage.indexOf('/');
			if (slash < 0 || slash >= st) {
				return view = new RedirectView(commandInfo, pageName);
			}
		}
		if (redirectFlags[0]) {
			return view = new RedirectView(commandInfo, pageName);
		}
		if (forward.getType() == TableEntry.ForwardType.TYPE_REDIRECT) {
			// Here RedirectView gets the resolved path prefixed with "redirect:", whereas the
			// other redirect cases pass the configured page name.
			return view = new RedirectView(commandInfo, "redirect:" + realPage);
		}
		if (forward.isXSLT()) {
			// The request attribute takes precedence; otherwise the request session's page is
			// used, created on first access.
			XMLPage page = (XMLPage) request.getAttribute(CentralServlet.ATTRIBUTE_NAME_XMLPAGE);
			if (page == null && requestSession != null) {
				page = requestSession.getXMLPage();
			}
			return view = new XsltView(commandInfo, page, realPage);
		}
		if (!"jsp".equalsIgnoreCase(FileOperation.getFileExtFromStr(realPage))) {
			// Non-JSP targets are dispatched without a file lookup; ServletException is wrapped as
			// FWException while IOException passes through.
			return view = (appMapName, encoding, config, model, req, resp) -> {
				try {
					req.getRequestDispatcher(realPage).forward(req, resp);
				} catch (ServletException e) {
					throw new FWException(e);
				}
			};
		}
		return view = new JspView(commandInfo, forward.getName(), realPage, forward.getDefRealPage());
	}
}
