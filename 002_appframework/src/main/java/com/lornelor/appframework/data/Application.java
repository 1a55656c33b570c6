/*
 * Describes one application row of the APPLICATIONS table, with ids drawn from the
 * S_APPLICATION_ID sequence, as a node in a parent/child tree. Every column is kept as a string in
 * a parameter array indexed by the int constants, with a matching name array and SQL type array
 * set up by the constructor. Setters and getters are thin wrappers over that array, except the
 * allowed IP value, which is normalized on write and turned from blank to null on read. Equality
 * and hash code both derive from the application ID.
 */
package com.lornelor.appframework.data;

import com.lornelor.appframework.util.Utility;

import java.sql.Types;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 应用对象
 * 该对象描述单个应用的基本信息，由于应用的结构是树型所以应用对象继承父对象结构
 * 
 */
public class Application extends ParentObject
{
	public final static long serialVersionUID = 1L;

    //应用
	private int APP_ID                     = 0;
	/**
	 * Column indexes into the parameter arrays; each must match the position of its name in
	 * setParameterNames.
	 */
	private int PARENT_ID                  = 1;
	private int ROOT_REF                   = 2;
	private int CURRENT_LEVEL              = 3;
	private int IS_LAST_LEVEL              = 4;
	private int APP_NAME                   = 5;
	private int DESCRIPTION                = 6;
	private int LAST_MODIFIED_BY           = 7;
	private int LAST_MODIFIED_DATE         = 8;
	private int APP_KEY                    = 9;
	private int ALLOW_IP                   = 10;

	/**
	 * Array length for parameters and types; it must equal the number of column names, currently
	 * 11.
	 */
	private int NUMPARAMETERS              = 11;


	/**
	 * 构造应用对象，初始化应用参数名列表，应用参数列表，以及各个参数对应的数据类型
	 */
	public Application(){
		super();
		setTableName("APPLICATIONS");
		setSequenceName("S_APPLICATION_ID");
		
		setParameterNames(new String[]{"APP_ID","PARENT_ID","ROOT_REF",
			"CURRENT_LEVEL","IS_LAST_LEVEL","APP_NAME","DESCRIPTION",
			"LAST_MODIFIED_BY","LAST_MODIFIED_DATE","APP_KEY",
			"ALLOW_IP"
		});
		setParameters(new String[NUMPARAMETERS]);
		setParameterTypes(new int[NUMPARAMETERS]);
		// Must run after the type array is allocated, since it writes into it by index.
		setParameterTypes();
	}

	/**
	 * 设置各个参数的名称对应的数据类型
	 */
	private void setParameterTypes(){
		setParameterType(APP_ID,Types.INTEGER);
		setParameterType(PARENT_ID,Types.INTEGER);
		setParameterType(ROOT_REF,Types.INTEGER);
		setParameterType(CURRENT_LEVEL,Types.INTEGER);
		setParameterType(IS_LAST_LEVEL,Types.INTEGER);
		setParameterType(APP_NAME,Types.VARCHAR);
		setParameterType(DESCRIPTION,Types.VARCHAR);
		setParameterType(LAST_MODIFIED_BY,Types.INTEGER);
		setParameterType(LAST_MODIFIED_DATE,Types.DATE);
		setParameterType(APP_KEY,Types.VARCHAR);
		setParameterType(ALLOW_IP,Types.VARCHAR);
	}

	/**
	 * 重写equals方法，判断应用对象是否相等
	 * @param obj	应用对象
	 * @return boolean	以对象比较相等的参数来判断
	 */
	@Override
	public boolean equals(Object obj){
		if( obj == this ){
			return true;
		}
		else if( !(obj instanceof Application) ){
			return false;
		}
		else {
			// Compares only the APP_ID strings, so two objects with the same ID are equal even if
			// other columns differ; Objects.equals treats two null IDs as equal.
			return Objects.equals(((Application)obj).getParameter(APP_ID), getParameter(APP_ID));
		}
	}

	/**
	 * 重写hascode方法，实现应用对象返回唯一的hashcode
	 */
	@Override
	public int hashCode(){
		// Returns the inherited m_hashCode, which setAppId fills from the numeric ID; objects
		// equal by ID share it when their IDs were set through setAppId.
		return m_hashCode;
	}

	/**
	 * 设置应用程序的ID，以parameter的形式存放
	 * @param appId	应用id
	 */
	public void setAppId(String appId){
		setParameter(APP_ID,appId);
		try{
			// A non-numeric or null ID is still stored, but the parse failure is swallowed and the
			// previous hash code kept.
			m_hashCode = Integer.parseInt(getParameter(APP_ID));
		}
		catch(Exception e){}
	}

	/**
	 * 设置该应用的上一级应用
	 * @param parentId	父应用
	 */
	public void setParentId(String parentId){
		setParameter(PARENT_ID,parentId);
	}

	/**
	 * 设置该应用的根应用
	 * @param rootRef	跟应用
	 */
	public void setRootRef(String rootRef){
		setParameter(ROOT_REF,rootRef);
	}

	/**
	 * 设置当前应用的级别
	 * @param currentLevel 当前级别
	 */
	public void setCurrentLevel(String currentLevel){
		setParameter(CURRENT_LEVEL,currentLevel);
	}

	/**
	 * 设置当前应用是否是最低级别0-否 1-是
	 * @param isLastLevel 是/否
	 */
	public void setIsLastLevel(String isLastLevel){
		setParameter(IS_LAST_LEVEL,isLastLevel);
	}

	/**
	 * 设置应用名称
	 * @param appName	应用名称
	 */
	public void setAppName(String appName){
		setParameter(APP_NAME,appName);
	}

	/**
	 * 设置应用描叙
	 * @param description	描叙
	 */
	public void setDescription(String description){
		setParameter(DESCRIPTION,description);
	}

	/**
	 * 设置此应用的拥有者
	 * @param lastModifiedBy	拥有者
	 */
	public void setLastModifiedBy(String lastModifiedBy){
		setParameter(LAST_MODIFIED_BY,lastModifiedBy);
	}

	/**
	 * 设置上次修改的日期
	 * @param lastModifiedDate	日期
	 */
	public void setLastModifiedDate(String lastModifiedDate){
		setParameter(LAST_MODIFIED_DATE,lastModifiedDate);
	}

	/**
	 * 设置应用的key
	 * @param appKey	key
	 */
	public void setAppKey(String appKey){
		setParameter(APP_KEY,appKey);
	}


	/**
	 * 设置应用的可访问权限，如果应用设置了可访问权限只有此IP才可以访问
	 * @param strMatchIP IP地址
	 */
	public void setAllowIP(String strMatchIP){
		if(strMatchIP != null){
			StringBuffer sbufSplit = new StringBuffer();
			char chCur;
			for(int n = 0; n < strMatchIP.length(); n++){
				chCur = strMatchIP.charAt(n);
				// Any character other than '.', ':', a digit or a hex letter counts as a
				// separator, so IPv4 and IPv6 text stay whole.
				if(chCur != '.' && chCur != ':' && (chCur < '0' || chCur > '9') && (chCur < 'a' || chCur > 'f') && (chCur < 'A' || chCur > 'F')){
					if(sbufSplit.length() > 0){
						sbufSplit.append('|');
					}
					sbufSplit.append(Pattern.quote(String.valueOf(chCur)));
				}
			}
			if(sbufSplit.length() > 0){
				String[] arrayIP = strMatchIP.split(sbufSplit.toString());
				sbufSplit.delete(0, sbufSplit.length());
				for(int n = 0; n < arrayIP.length; n++){
					if(arrayIP[n] != null && arrayIP[n].trim().length() != 0){
						if(sbufSplit.length() > 0){
							sbufSplit.append(',');
						}
						sbufSplit.append(arrayIP[n]);
					}
				}
				setParameter(ALLOW_IP, sbufSplit.toString());
				return;
			}
		}
		// Null input, or text with no separator characters, is stored unchanged.
		setParameter(ALLOW_IP, strMatchIP);
	}

	//------------------------------------------------------------------------
	//-- 取参数值方法
	//------------------------------------------------------------------------
	/**
	 * 获取应用ID
	 * @return 应用id
	 */
	public String getAppId(){
		return getParameter(APP_ID);
	}

	/**
	 * 获取父级应用
	 * @return 父级应用ID
	 */
	public String getParentId(){
		return getParameter(PARENT_ID);
	}

	/**
	 * 获取根应用
	 * @return 根应用ID
	 */
	public String getRootRef(){
		return getParameter(ROOT_REF);
	}

	/**
	 * 获取当前应用的级别
	 * @return 当前级别
	 */
	public String getCurrentLevel(){
		return getParameter(CURRENT_LEVEL);
	}

	/**
	 * 获取到此应用是否是最低级别 0-否 1-是
	 * @return 是/否
	 */
	public String getIsLastLevel(){
		return getParameter(IS_LAST_LEVEL);
	}

	/**
	 * 获取应用名称
	 * @return 名称
	 */
	public String getAppName(){
		return getParameter(APP_NAME);
	}

	/**
	 * 获取应用描叙
	 * @return 描叙
	 */
	public String getDescription(){
		return getParameter(DESCRIPTION);
	}

	/**
	 * 获取此应用的拥有者
	 * @return 应用拥有者
	 */
	public String getLastModifiedBy(){
		return getParameter(LAST_MODIFIED_BY);
	}

	/**
	 * 获取最后修改时间
	 * @return 最后修改时间
	 */
	public String getLastModifiedDate(){
		// The raw stored date string is reformatted by Utility on every read.
		return Utility.convertToDefaultDateFormat(getParameter(LAST_MODIFIED_DATE));
	}

	/**
	 * 获取应用的key 
	 * @return key
	 */
	public String getAppKey(){
		return getParameter(APP_KEY);
	}

	/**
	 * 获取应用可访问权限 
	 * 该IP只能访问此权限，否则拒绝访问
	 * @return IP
	 */
	public String getAllowIP(){
		// A blank stored value is reported as null, so callers need only test for null.
		if(getParameter(ALLOW_IP) != null
		   && getParameter(ALLOW_IP).trim().length() == 0){
			return null;
		}
		else{
			return getParameter(ALLOW_IP);
		}
	}

	/**
	 * 判断当前应用是否是最底层应用
	 * @return boolean true-最底层 false-不是最底层
	 */
	public boolean isLastLevel(){
		return "1".equals(getParameter(IS_LAST_LEVEL));
	}

	/**
	 * 判断当前应用是否是第一级应用
	 * @return boolean true-是第一级 false-不是第一级
	 */
	public boolean isFirstLevel(){
		return "1".equals(getParameter(CURRENT_LEVEL));
	}

	/**
	 * 判断此应用是否为根应用（应用ID为0）
	 * @return boolean true-是根应用 false 不是根应用
	 */
	public boolean isRoot(){
		// The root is recognized by the literal ID 0, not by PARENT_ID or level.
		return ("0".equals(getParameter(APP_ID)));
	}


	/**
	 * 是否允许访问，未配置可访问IP时允许访问
	 * 
	 * @param request
	 * @return
	 */
	public boolean isAllowAccess(HttpServletRequest request){
		String strAllowIP = getAllowIP();
		// Access is granted only when no allowed IP value is set or it is blank; the request
		// itself is not otherwise consulted.
		if(strAllowIP == null ||
			(strAllowIP = strAllowIP.trim()).length() == 0){
			return true;
		}
		//IP范围匹配未实现......
		return false;
	}
}
