/*
 * Turns paged result holders and other objects into json-lib JSONObjects. The paged forms wrap the
 * rows and the total in a two-key map, keyed rows and total unless the caller supplies other
 * names. Every path serializes with a JsonConfig from getJsonConfig, which hides the listed
 * base-class properties plus any names the caller adds. The single-argument Object form picks the
 * paged shape by the object's runtime type.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

/**
 * JSON工具类
 */
public class JSONUtils {
	/**
	 * 父类中不需要转换的属性
	 */
	private final static String[] PARENT_OBJECT_EXCLUDE = { "classBaseActionID", "classShowName", "countSqlString", "dataSource",
		"dbPoolName", "defaultSortBy", "defaultSortByDesc", "deleteSqlString", "errorMessage", 
		"helper", "insertSqlString", "objParameters", "openLog", "paramCount", "parameterNames", "parameterTypes", 
		"parameters", "primaryKey", "primaryKeyFieldName",  "primaryKeySqlString",
		"propChangeEvent", "propNameMap", "propValueNameMap","propertyChangeEvent", "propertyChangeSupport", 
		"providerName","selectAllByPkSqlString", "selectAllSqlString", "selectByPkSqlString", "sequenceName",
		"tableColumnsString", "tableName", "updateSqlString","userActionMap"
				};
	
	/**
	 * 默认展示数据的名称
	 */
	public static final String DEFAULT_ROWS_NAME = "rows";
	
	/**
	 * 默认数据总数的名称
	 */
	public static final String DEFAULT_TOTAL_NAME = "total";
	
	
	/**
	 * 将分页信息对象转换成JSON对象，
	 * 排除PARENT_OBJECT_EXCLUDE中列出的父类属性
	 * @param objPageInfo - 要转换成JSON对象的分页信息对象
	 * @return 返回转换后的JSON对象，JSON中包含属性
	 * "rows"代表展示的数据名称，"total"代表数据总数
	 */
	public final static JSONObject fromObject(PageInfo objPageInfo){
		// Passing null as the exclusion string leaves only the fixed PARENT_OBJECT_EXCLUDE list in
		// force.
		return fromObject(objPageInfo,null, DEFAULT_ROWS_NAME, DEFAULT_TOTAL_NAME);
	}
	
	/**
	 * 将分页信息对象转换成JSON对象
	 * @param objPageInfo - 要转换成JSON对象的分页信息对象
	 * @param strDataExcludeFieldName - 需要排除的属性名称
	 * @return 返回转换后的JSON对象，JSON中包含属性
	 * "rows"代表展示的数据名称，"total"代表数据总数
	 */
	public final static JSONObject fromObject(PageInfo objPageInfo, String strDataExcludeFieldName){
		return fromObject(objPageInfo,strDataExcludeFieldName, DEFAULT_ROWS_NAME, DEFAULT_TOTAL_NAME);
	}
	
	
	/**
	 * 将分页信息对象转换成JSON对象
	 * @param objPageInfo - 要转换成JSON对象的分页信息对象
	 * @param strDataExcludeFieldName - 需要排除的属性名称
	 * @param strDataRowsName - 自定义展示数据的属性名称
	 * @param strDataTotalName - 自定义数据总数属性名称
	 * @return 返回转换后的JSON对象，JSON中包含
	 * 展示数据属性和数据总数属性
	 */
	@SuppressWarnings("unchecked")
	public final static JSONObject fromObject(PageInfo objPageInfo, String strDataExcludeFieldName,
			                                   String strDataRowsName,  String strDataTotalName){

		// A null page still yields both keys, an empty list and a total of 0, so the JSON has the
		// same two keys either way.
		Map mapData = new HashMap();
		mapData.put(strDataRowsName, objPageInfo != null? objPageInfo.getDatas() : new ArrayList());
		mapData.put(strDataTotalName, objPageInfo != null? new Integer(objPageInfo.getTotal()) : new Integer(0));
		
		// A fresh JsonConfig is built on each call, so exclusions passed to one call never carry
		// into the next.
		return JSONObject.fromObject(mapData,getJsonConfig(strDataExcludeFieldName));
	}
	
	
	/**
	 *将内部列表子项转分页信息对象换成JSON对象
	 * @param objPaging - 要转换成JSON对象的分页信息对象
	 * @return 转换后的JSON对象
	 */
	public final static JSONObject fromObject(Paging objPaging) {
		return  fromObject(objPaging,null, DEFAULT_ROWS_NAME, DEFAULT_TOTAL_NAME);
	}
	
	
	/**
	 * 将内部列表子项转分页信息对象转换成JSON对象
	 * @param objPaging - 要转换成JSON对象的分页信息对象
	 * @param strDataExcludeFieldName - 需要排除的属性名称
	 * @return 返回转换后的JSON对象
	 */
	public final static JSONObject fromObject(Paging objPaging, String strDataExcludeFieldName){
		return  fromObject(objPaging,strDataExcludeFieldName, DEFAULT_ROWS_NAME, DEFAULT_TOTAL_NAME);
	}
	
	
	/**
	 * 将内部列表子项转分页信息对象换成JSON对象
	 * @param objPaging - 要转换成JSON对象的分页信息对象
	 * @param strDataExcludeFieldName - 需要排除的属性名称
	 * @param strDataRowsName - 自定义展示数据的属性名称
	 * @param strDataTotalName - 自定义数据总数属性名称
	 * @return 返回转换后的JSON对象
	 */
	@SuppressWarnings("unchecked")
	public final static JSONObject fromObject(Paging objPaging, String strDataExcludeFieldName,
			                                   String strDataRowsName,  String strDataTotalName){
		// Same shape as the PageInfo form, but rows come from getItems and the total from
		// getTotalItemsCount.
		Map mapData = new HashMap();
		mapData.put(strDataRowsName, objPaging != null? objPaging.getItems() : new ArrayList());
		mapData.put(strDataTotalName, objPaging != null? new Integer(objPaging.getTotalItemsCount()) : new Integer(0));
		
		return JSONObject.fromObject(mapData,getJsonConfig(strDataExcludeFieldName));
	}
	
	
	
	
	/**
	 * 将分页信息对象或其他对象转换成JSON对象
	 * @param objData - 要转换成JSON对象的分页信息对象
	 * @return 返回转换后的JSON对象
	 */
	public final static JSONObject fromObject(Object objData){
		
		// Overloads are chosen at compile time, so a PageInfo or Paging held in an Object variable
		// lands here; these checks route it to the rows and total shape instead of plain bean
		// serialization. A null matches neither test.
		if (objData instanceof PageInfo) {
			return fromObject((PageInfo) objData);
		}else if (objData instanceof Paging){
			return  fromObject((Paging) objData);
		}
		
		return JSONObject.fromObject(objData,getJsonConfig(null));
	}
	
	
	
	/**
	 * 将分页信息对象或其他对象转换成JSON对象
	 * @param objData - 要转换成JSON对象的分页信息对象
	 * @param strDataExcludeFieldName - 自定义JSON转换忽略属性名称
	 * @return 返回转换后的JSON对象
	 */
	public final static JSONObject fromObject(Object objData, String strDataExcludeFieldName){
		// No runtime type check happens here, so a PageInfo or Paging passed through this overload
		// is serialized with its own bean properties, not as rows and total.
		return JSONObject.fromObject(objData,getJsonConfig(strDataExcludeFieldName));
	}
	
	
	/**
	 * 获取根据属性名称进行属性排除和重新合并后的JsonConfig
	 * @param strExcludeFieldName - 附加属性名称，多个属性使用逗号或分号分隔
	 * @return 返回排除和合并后的JsonConfig
	 */
	private final static JsonConfig getJsonConfig(String strExcludeFieldName){
		
		JsonConfig objConf = new JsonConfig();
		String[] arrayExclude = null;
		String[] arrayAllExclude = null;
		
		// The assignment inside the test keeps the trimmed string for the split below, so a blank
		// string counts the same as null.
		if (strExcludeFieldName == null || (strExcludeFieldName = strExcludeFieldName.trim()).length() == 0){
			objConf.setExcludes(PARENT_OBJECT_EXCLUDE);
		} else {
			// The regex splits on each comma or semicolon, but the parts are not trimmed: "a, b"
			// gives "a" and " b". Trailing empty parts are dropped, so ";" gives an empty array
			// and falls through to the fixed list.
			arrayExclude = strExcludeFieldName.split(",|;");
			if (arrayExclude != null && arrayExclude.length > 0){
				// Caller names come first, then the fixed list; for "a;b" the array holds a and b
				// followed by every PARENT_OBJECT_EXCLUDE entry.
				arrayAllExclude = new String[PARENT_OBJECT_EXCLUDE.length + arrayExclude.length];
				System.arraycopy(arrayExclude, 0, arrayAllExclude, 0, arrayExclude.length);
				System.arraycopy(PARENT_OBJECT_EXCLUDE, 0, arrayAllExclude, arrayExclude.length, PARENT_OBJECT_EXCLUDE.length);
				objConf.setExcludes(arrayAllExclude);
			} else {
				objConf.setExcludes(PARENT_OBJECT_EXCLUDE);
			}
		}
		
		return objConf;
	}
	
	
	public static void main(String[] arrayArg) {
		
		JsonConfig objConf = new JsonConfig();
		objConf.setExcludes(new String[] {"classBaseActionID- ", " classShowName-", "countSqlString", "dataSource",
				"dbPoolName", "defaultSortBy", "defaultSortByDesc", "deleteSqlString", "errorMessage", 
				"insertSqlString", "objParameters", "openLog", "paramCount", "parameterNames", "parameterTypes", 
				"parameters", "primaryKey", "primaryKeyFieldName",  "primaryKeySqlString",
				"propChangeEvent", "propNameMap", "propValueNameMap","propertyChangeEvent", "propertyChangeSupport", 
				"providerName","selectAllByPkSqlString", "selectAllSqlString", "selectByPkSqlString", "sequenceName",
				"tableColumnsString", "tableName", "updateSqlString","userActionMap","fromUser","toUser"
				});
		
		
	}
	
}
