package com.lornelor.appframework.servlets.view;

import java.util.Map;

/**
 * FreeMarker视图实现类。
 */
public class FreeMarkerView implements com.lornelor.appframework.servlets.View {

	/**
	 * 输出视图数据。
	 *
	 * @param viewName            请求的视图资源名称。
	 * @param encoding            输出的编码设置。
	 * @param servletConfig       当前的Servlet配置信息对象。
	 * @param model               输出数据及相关信息集合。
	 * @param httpServletRequest  请求的Http请求对象。
	 * @param httpServletResponse 请求的Http响应对象。
	 */
	public void render(String viewName, String encoding, javax.servlet.ServletConfig servletConfig, Map<String, ?> model, javax.servlet.http.HttpServletRequest httpServletRequest, javax.servlet.http.HttpServletResponse httpServletResponse) {

	}
}
