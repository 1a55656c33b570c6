/*
 * Static checks for managing news and news categories. Each one requires its app permission first,
 * runs category or news queries only when that passes, and returns false on any exception.
 */
package com.lornelor.appframework.permission;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.coreapp.helper.NewsCategoryHelper;
import com.lornelor.coreapp.helper.NewsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoPermission extends PermissionManager{
	private final static Logger logger = LoggerFactory.getLogger(InfoPermission.class);

	/**
	 * 判断当前用户是否有在<code>categoryId</code>目录下增加新闻的权限
	 * @param suser
	 * @param categoryId
	 * @return
	 */
	public static boolean hasPermissionToAddNews(SessionUser suser, String categoryId) {
		boolean result = hasPermissionToApp(suser, Permission.get("APP_IDP_NEWS_MGT_SAVE"));
		if(result) { //有此应用权限
			try {
				//判断当前栏目是否为末级
				NewsCategoryHelper categoryHelper = new NewsCategoryHelper();
				// News may only be added to a last-level category, for example a category with no
				// subcategories; an unknown category id throws in the chain and gives false.
				result = categoryHelper.get(categoryId).isLastLevel();
			}catch(Exception e) {
				logger.error("判断权限异常",e);
				result = false;
			}
		}
		return result;
	}
	

	/**
	 * 判断当前用户是否有删除新闻栏目权限
	 * @param suser
	 * @param categoryId
	 * @return
	 */
	public static boolean hasPermissionToDeleteNewsCategory(SessionUser suser, String categoryId) {
		boolean result = hasPermissionToApp(suser, Permission.get("APP_IDP_NEWS_CATEGORY_MGT_DEL"));
		if(result) {//有删除新闻栏目根权限
			try {
				//不是新闻根栏目，是新闻末级栏目，且没有新闻的，才能删除
				result = (!"0".equals(categoryId)) && new NewsCategoryHelper().IsLastLevel(categoryId) && (!new NewsHelper().isCategoryHasNews(categoryId));
			}catch(Exception e) {
				logger.error("判读权限异常",e);
				result = false;
			}			
		}
		return result;
	}
	

	/**
	 * 判断是否有添加新闻栏目权限
	 * @param suser
	 * @param categoryId
	 * @return
	 */
	public static boolean hasPermissionToCreateNewsCategory(SessionUser suser, String categoryId) {
		boolean result = hasPermissionToApp(suser, Permission.get("APP_IDP_NEWS_CATEGORY_MGT_SAVE"));
		if(result) {//有添加新闻栏目根权限
			try {				
				// A category that already holds news cannot get a subcategory, which matches the
				// add-news rule that news sits only in last-level categories.
				result = !new NewsHelper().isCategoryHasNews(categoryId);//栏目下不能有新闻
			}catch(Exception e) {
				logger.error("判断权限异常", e);
				result = false;
			}
		}
		return result;	
	}
}
