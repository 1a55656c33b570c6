/*
 * Renders the request's data as one JSON object: request attributes first, then session
 * attributes, then request parameters if enabled, keeping the first value seen for each name. A
 * Setting parsed from a rule string decides which names appear; Settings are cached in a static
 * map keyed by that string, so views with the same string share one instance. The Setting is also
 * a fastjson PropertyPreFilter during serialisation, dropping bean properties by its rules and by
 * the static default sets the static block fills at class load. When serialisation fails the body
 * becomes a small JSON object holding only msg.
 */
package com.lornelor.appframework.servlets.view;

import com.lornelor.appframework.servlets.CommandInfo;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Json视图实现类。主要将请求属性值变成Json类的输出视图。
 */
public class JsonView implements com.lornelor.appframework.servlets.View {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(JsonView.class.getName());

	private static final Set<String> EXCLUDED_PROPERTIES = new HashSet<>();			// 使用内部规则默认不输出的属性
	private static final Set<String> INTERNAL_ATTRIBUTES = new HashSet<>();			// 内部使用，默认不输出的Request属性
	private static final Map<String, Setting> SETTINGS = new HashMap<>();			// 规则设置对象的集合

	private CommandInfo commandInfo;
	private Setting setting;


	/**
	 * Json视图实现类构造函数。
	 * @param commandInfo 命令分析实例类。
	 * @param settingVars 属性设置变量。
	 */
	public JsonView(CommandInfo commandInfo, String settingVars) {
		this.commandInfo = commandInfo;
		// Settings are cached per settings string, null included, which yields a Setting with no
		// rules; the HashMap is static and shared by all views.
		this.setting = SETTINGS.get(settingVars);
		if (this.setting == null) {
			this.setting = new Setting(settingVars);
			SETTINGS.put(settingVars, this.setting);
		}
	}


	/**
	 * 输出视图数据。
	 * @param viewName 请求的视图资源名称。
	 * @param encoding 输出的编码设置。
	 * @param servletConfig 当前的Servlet配置信息对象。
	 * @param model 输出数据及相关信息集合。
	 * @param request 请求的Http请求对象。
	 * @param response 请求的Http响应对象。
	 * @throws com.lornelor.appframework.util.FWException 输出异常。
	 */
	public void render(
			String viewName,
			String encoding,
			ServletConfig servletConfig,
			Map<String, ?> model,
			HttpServletRequest request,
			HttpServletResponse response) throws com.lornelor.appframework.util.FWException, java.io.IOException {
		com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject(); // 包括在返回结果中的对象

		// Type and encoding are set before getWriter, since the writer's encoding is fixed once it
		// is obtained.
		response.setContentType("application/json; charset=" + encoding);
		response.setCharacterEncoding(encoding);

		// 先放入request上范围的内容
		Enumeration<String> enumer = request.getAttributeNames();
		while (enumer.hasMoreElements()) {
			String attrName = enumer.nextElement();
			// 去掉对象名称中可能存在的“.”符号，防止有非法字符无法解析
			String objName = com.lornelor.util.StringUtils.replace(attrName, ".", "");
			// A name already taken is skipped before the filter is consulted.
			if (!object.containsKey(objName)) {
				if (setting.isShowObject(objName))
					object.put(objName, request.getAttribute(attrName));
			}
		}

		// 放入Session上范围的内容
		javax.servlet.http.HttpSession sess = request.getSession(false);
		if (sess != null) {
	        enumer = sess.getAttributeNames();
	    	while (enumer.hasMoreElements()) {
	            String attrName = enumer.nextElement();
				// 去掉对象名称中可能存在的“.”符号，防止有非法字符无法解析
				String objName = com.lornelor.util.StringUtils.replace(attrName, ".", "");
	            if (!object.containsKey(objName)) {
	                if (setting.isShowObject(objName))
		                object.put(objName, sess.getAttribute(attrName));
	            }
	        }
		}

		// 接着放入Request上的参数，已有同名对象时不放入请求参数值
		if (setting.isShowRequestParameter()) {
			// Parameters go in as String arrays, even single-valued ones, and never replace an
			// attribute of the same name.
			for (String paramName : request.getParameterMap().keySet()) {
				// 去掉对象名称中可能存在的“.”符号，防止有非法字符无法解析
				String parameterName = com.lornelor.util.StringUtils.replace(paramName, ".", "");
				if (!object.containsKey(parameterName)) {
					if (setting.isShowObject(parameterName))
						object.put(parameterName, request.getParameterValues(paramName));
				}
			}
		}

		PrintWriter out = response.getWriter();
		try {
			// Serialising into a separate buffer first means nothing reaches the response until
			// the whole object is written, so any fallback JSON below forms the entire body.
			com.alibaba.fastjson.serializer.SerializeWriter serializerWriter = new com.alibaba.fastjson.serializer.SerializeWriter();
			com.alibaba.fastjson.serializer.JSONSerializer serializer = new com.alibaba.fastjson.serializer.JSONSerializer(serializerWriter);
			// The Setting is consulted for every property name the serializer visits.
			serializer.getPropertyPreFilters().add(setting);
			serializer.write(object);
			out.write(serializerWriter.toString());
			out.flush();
		} catch(StackOverflowError e) {
			LOGGER.error("{}输出属性：{} 的json时内存溢出。",
					commandInfo != null ? commandInfo.getId() + "\t" : "",
					setting.getLastPropertyName(),
					e);
			// A stack overflow is answered with a generic message; the logged last accepted
			// property name hints at where serialisation had reached.
			com.alibaba.fastjson.JSONObject tempObject = new com.alibaba.fastjson.JSONObject();
			tempObject.put("msg", "服务器处理异常，请联系管理员！");
			out.write(tempObject.toJSONString());
			out.flush();
		} catch(Throwable e) {
			LOGGER.error("{}输出属性：{} 的json异常：{}",
					commandInfo != null ? commandInfo.getId() + "\t" : "",
					setting.getLastPropertyName(),
					e.getMessage(),
					e);
			// Other failures send the exception message to the client inside msg.
			com.alibaba.fastjson.JSONObject tempObject = new com.alibaba.fastjson.JSONObject();
			tempObject.put("msg", "服务器处理异常：" + e.getMessage());
			out.write(tempObject.toJSONString());
			out.flush();
		} finally {
			// The writer is closed on every path, so nothing more can be written to the response
			// after render.
			out.close();
		}
	}


	/**
	 * 静态初始化，设置默认不显示的Request范围内的对象和默认不显示的JavaBeans属性对象名称。
	 */
	static {
		// 设置内部需要默认不显示的属性值
		INTERNAL_ATTRIBUTES.add("CS_cc");
		// Request attributes hidden by isShowObject unless the settings give an object include
		// list.
		INTERNAL_ATTRIBUTES.add("CS_ce");
		INTERNAL_ATTRIBUTES.add("CS_cp");
		INTERNAL_ATTRIBUTES.add("CS_cq");
		INTERNAL_ATTRIBUTES.add("CS_cu");
		INTERNAL_ATTRIBUTES.add("CS_ri");
		INTERNAL_ATTRIBUTES.add("appMapName");
		INTERNAL_ATTRIBUTES.add("LOGINFO");

		// 设置一般情况需要过滤掉的属性对象
		EXCLUDED_PROPERTIES.add("allProp");
		// Bean property names dropped by apply unless property includes are configured; names
		// ending in Mgr are dropped the same way.
		EXCLUDED_PROPERTIES.add("prop");
		EXCLUDED_PROPERTIES.add("propText");
		EXCLUDED_PROPERTIES.add("provider");
		EXCLUDED_PROPERTIES.add("tableNameMain");
		EXCLUDED_PROPERTIES.add("dB");
		EXCLUDED_PROPERTIES.add("collection");
		EXCLUDED_PROPERTIES.add("config");
		EXCLUDED_PROPERTIES.add("operator");
		EXCLUDED_PROPERTIES.add("userMgr");
		EXCLUDED_PROPERTIES.add("transactionID");
		EXCLUDED_PROPERTIES.add("realObject");
		EXCLUDED_PROPERTIES.add("objectMgr");
		EXCLUDED_PROPERTIES.add("mgr");
		EXCLUDED_PROPERTIES.add("inputDocument");

		EXCLUDED_PROPERTIES.add("lastModifiedBy");
		EXCLUDED_PROPERTIES.add("creator");
		EXCLUDED_PROPERTIES.add("data");
		EXCLUDED_PROPERTIES.add("emptyArray");
		EXCLUDED_PROPERTIES.add("genTime");
		EXCLUDED_PROPERTIES.add("modTime");

		EXCLUDED_PROPERTIES.add("classBaseActionID");
		EXCLUDED_PROPERTIES.add("classShowName");
		EXCLUDED_PROPERTIES.add("countSqlString");
		EXCLUDED_PROPERTIES.add("dataSource");
		EXCLUDED_PROPERTIES.add("dbPoolName");
		EXCLUDED_PROPERTIES.add("defaultSortBy");
		EXCLUDED_PROPERTIES.add("defaultSortByDesc");
		EXCLUDED_PROPERTIES.add("deleteSqlString");
		EXCLUDED_PROPERTIES.add("errorMessage");
		EXCLUDED_PROPERTIES.add("insertSqlString");
		EXCLUDED_PROPERTIES.add("objParameters");
		EXCLUDED_PROPERTIES.add("openLog");
		EXCLUDED_PROPERTIES.add("paramCount");
		EXCLUDED_PROPERTIES.add("parameterNames");
		EXCLUDED_PROPERTIES.add("parameterTypes");
		EXCLUDED_PROPERTIES.add("parameters");
		EXCLUDED_PROPERTIES.add("primaryKey");
		EXCLUDED_PROPERTIES.add("primaryKeyFieldName");
		EXCLUDED_PROPERTIES.add("primaryKeySqlString");
		EXCLUDED_PROPERTIES.add("propChangeEvent");
		EXCLUDED_PROPERTIES.add("propNameMap");
		EXCLUDED_PROPERTIES.add("propValueNameMap");
		EXCLUDED_PROPERTIES.add("propertyChangeEvent");
		EXCLUDED_PROPERTIES.add("propertyChangeSupport");
		EXCLUDED_PROPERTIES.add("providerName");
		EXCLUDED_PROPERTIES.add("selectAllByPkSqlString");
		EXCLUDED_PROPERTIES.add("selectAllSqlString");
		EXCLUDED_PROPERTIES.add("selectByPkSqlString");
		EXCLUDED_PROPERTIES.add("sequenceName");
		EXCLUDED_PROPERTIES.add("tableColumnsString");
		EXCLUDED_PROPERTIES.add("tableName");
		EXCLUDED_PROPERTIES.add("updateSqlString");
		EXCLUDED_PROPERTIES.add("userActionMap");
	}


	/**
	 * Holds the parsed rules; it serves both render, for top-level names through isShowObject, and
	 * the serializer, for property names through apply.
	 */
	protected static class Setting implements com.alibaba.fastjson.serializer.PropertyPreFilter {
		private Set<String> propertyIncludes;	// null为不启用
		private Set<String> propertyExcludes;	// null为不启用

		private Set<String> objectIncludes; // null为不启用，内部默认不输出的Request属性对象也可以由此项再次添加转变
		private Set<String> objectExcludes; // null为不启用

		private boolean showRequestParameter = false;	// 是否也输出请求参数值

		/**
		 * Last name apply let through; read only for error logs, and shared by every view using
		 * the same settings string.
		 */
		private String lastPropertyName;

		/**
		 * 过滤规则设置构造函数。
		 * @param settingsVars 设置变量，组合格式如：属性过滤设置/对象过滤设置/是否显示请求参数值
		 * 如：abc|cd/!aa/false
		 */
		public Setting(String settingsVars) {
			if (settingsVars != null && (settingsVars = settingsVars.trim()).length() > 0) {
				// split drops trailing empty parts, so missing sections just shorten the array:
				// abc|cd gives only property rules, and //true only turns on parameters.
				String[] temp = settingsVars.split("/");
				String v;
				if (temp.length >= 3) {
					v = temp[2];
					if (v != null)
						showRequestParameter = com.lornelor.util.StringUtils.toBool(v.trim(), false);
				}
				if (temp.length >= 2) {
					v = temp[1];
					if (v != null && (v = v.trim()).length() > 0) {
						Set<String> include = new HashSet<>();
						Set<String> exclude = new HashSet<>();
						// A section mixing included and excluded names is rejected: an error is
						// logged and that section's fields stay null, so it filters nothing.
						if (!parseRules(v, include, exclude)) {
							LOGGER.error("Json返回的DoAction配置有误：{} 其中的对象过滤规则有误：{}",
									settingsVars, v);
						} else {
							objectIncludes = include.size() > 0 ? include : null;
							objectExcludes = exclude.size() > 0 ? exclude : null;
						}
					}
				}
				if (temp.length >= 1) {
					v = temp[0];
					if (v != null && (v = v.trim()).length() > 0) {
						Set<String> include = new HashSet<>();
						Set<String> exclude = new HashSet<>();
						if (!parseRules(v, include, exclude)) {
							LOGGER.error("Json返回的DoAction配置有误：{} 其中的对象过滤规则有误：{}",
									settingsVars, v);
						} else {
							propertyIncludes = include.size() > 0 ? include : null;
							propertyExcludes = exclude.size() > 0 ? exclude : null;
						}
					}
				}
			}
		}

		private boolean parseRules(String rules, Set<String> include, Set<String> exclude) {
			// Rules are separated by |, spaces inside a rule are removed, a leading ! marks an
			// exclusion and a bare ! is ignored; e.g. "id | !name" yields include {id} and exclude
			// {name}, which the return value then rejects.
			String[] subRules = rules.split("\\|");
			if (subRules.length > 0) {
				for (String rule : subRules) {
					if ((rule = rule.trim()).length() > 0) {
						rule = rule.replace(" ", "");
						if (rule.charAt(0) != '!') {
							include.add(rule);
						} else if (rule.length() > 1) {
							exclude.add(rule.substring(1));
						}
					}
				}
			}

			// 包含和排除集合要么都为空，要么一个为空
			return !(include.size() > 0 && exclude.size() > 0);
		}

		public final boolean isShowObject(String objectName) {
			// Internal attributes are hidden only while no include list exists; with an include
			// list only listed names show, internal ones included, e.g. objects CS_cc|data shows
			// exactly those two.
			return (objectIncludes == null || objectIncludes.contains(objectName))
					&& (objectExcludes == null || !objectExcludes.contains(objectName))
					&& !(objectIncludes == null && INTERNAL_ATTRIBUTES.contains(objectName));
		}


		public final boolean isShowRequestParameter() {
			return showRequestParameter;
		}


		public boolean apply(com.alibaba.fastjson.serializer.JSONSerializer serializer, Object source, String name) {
			// Request上的属性对象专门处理
			if (objectIncludes != null && objectIncludes.contains(name))
				return true;
			// Bean对象属性的处理
			if (propertyIncludes != null) {	// 显示包含属性优先于排除
				// With property includes set, only those names pass and neither the default
				// exclusions nor property excludes are checked.
				if (!propertyIncludes.contains(name))
					return false;
				else {
					lastPropertyName = name;
					return true;
				}
			}
			// For example userMgr, or any other name ending in Mgr.
			if (EXCLUDED_PROPERTIES.contains(name) || name.endsWith("Mgr")) // 内部默认不显示的属性
				return false;
			if (propertyExcludes != null && propertyExcludes.contains(name))
				return false;
			lastPropertyName = name;
			return true;
		}


		protected String getLastPropertyName() {
			return lastPropertyName;
		}

	}

}
