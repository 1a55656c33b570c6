package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.FWException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 视图接口，将处理结果输出到响应。
 */
public interface View {
	/**
	 * 输出视图数据。
	 * @param appMapName 应用映射名称
	 * @param encoding 输出的编码
	 * @param config 当前的Servlet配置
	 * @param model 输出数据集合
	 * @param request Http请求对象
	 * @param response Http响应对象
	 * @throws FWException 输出异常
	 * @throws IOException 输出异常
	 */
	void render(String appMapName, String encoding, ServletConfig config, Map<String, ?> model,
			HttpServletRequest request, HttpServletResponse response) throws FWException, IOException;
}
