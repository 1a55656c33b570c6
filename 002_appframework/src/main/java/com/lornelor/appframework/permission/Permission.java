/*
 * Keeps a static two-way map between application keys and application ids, filled by load() from
 * every Application that ApplicationHelper.getAll() returns. load() must run before put, get or
 * remove, since those dereference the tables it creates. getAppKey and getAllAppKey instead fall
 * back to a default when load has not run. A failed load leaves isLoad() false, but the tables
 * already exist and may be partly filled.
 */
package com.lornelor.appframework.permission;

import com.lornelor.appframework.data.Application;
import com.lornelor.appframework.helper.ApplicationHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.util.StringList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Permission
{
    private final static Logger logger = LoggerFactory.getLogger(Permission.class.getName());
	/**
	* 所有应用的Key与ID映像表：
	*  key : 应用键 -> value : 应用id
	*  key : 应用id -> value : 应用键
	*/
	private static Hashtable m_lstApps = null;//所有应用信息
	/**
	 * Reverse table from id to key, kept in step with m_lstApps by put and remove.
	 */
	private static Hashtable m_lstAppID = null;//所有应用id信息
	private static boolean m_bIsLoad = false;

	/**
	* 获取所有应用的应用id
	* @throws com.lornelor.appframework.util.FWException
	*/
	public static void load() throws FWException
	{
		try
		{
			logger.debug( "开始装载权限..." );
			// The tables are replaced rather than cleared, so a reload discards every earlier put.
			m_lstApps = new Hashtable();
			m_lstAppID = new Hashtable();
			System.out.println( "开始装载权限..." );

			List lstItems = new ApplicationHelper().getAll();
			String strMsg = "共有应用:" + (lstItems == null ? -1 : lstItems.size());
			System.out.println( strMsg );
			logger.debug(strMsg);

			for( int i = 0; i < lstItems.size(); i++ )
			{
				Application objItem = (Application)lstItems.get( i );
				String strAppKey = objItem.getAppKey();

				// Applications with a null or empty key are skipped; for duplicate keys the first
				// one wins, because put ignores a key already present.
				if( strAppKey != null && strAppKey.length() > 0 ) {
					put(strAppKey, objItem.getAppId());
				}
			}
			m_bIsLoad = true;
		}
		catch( FWException eEC )
		{
			// 错误码 1：未配置基础数据库连接
			if( eEC.getErrorCode() == 1 )
			{
				logger.info("没有配置基础数据库连接，无法装载权限信息。");
			}
			else
			{
				logger.error("装载权限异常。" + eEC);
			}
		}
		catch ( Exception e )
		{
			logger.error("装载权限异常。" + e, e);
		}
	}

    /**
	* 存入应用的应用键和应用id
	* @param strAppKey 应用键
	* @param strAppID 应用id
	*/
	public static void put( String strAppKey, String strAppID )
	{
		// First registration wins: a later put with the same key changes neither table, so its id
		// never reaches the reverse table.
		if( m_lstApps.get( strAppKey ) == null )
		{
			m_lstApps.put( strAppKey, strAppID );
			m_lstAppID.put( strAppID, strAppKey );
		}
	}

	/**
	* 获取应用的应用键对应的应用id
	* @param appKey 应用键
	* @return String 应用id
	*/
	public static String get( String appKey )
	{
		return (String)m_lstApps.get( appKey );
	}

	/**
	* 删除指定的应用键及其应用id
	* @param strAppKey 应用键
	*/
	public static void remove( String strAppKey )
	{
		m_lstApps.remove( strAppKey );
		// The loop runs only when some id maps to exactly this key. It then also drops ids mapped
		// to the same key in other letter case, e.g. removing "Crm" also drops an id mapped to
		// "CRM".
		if(strAppKey != null && m_lstAppID.containsValue(strAppKey))
		{
			Enumeration enuKey = m_lstAppID.keys();
			String strID = null;

			while(enuKey.hasMoreElements())
			{
				strID = (String)enuKey.nextElement();
				if(strAppKey.equalsIgnoreCase((String)m_lstAppID.get(strID)))
				{
					m_lstAppID.remove(strID);
				}
			}
		}
	}

	/**
	* 获取应用id对应的应用键
	* @param strAppID String 应用id
	* @return String 应用键
	*/
	public static String getAppKey( String strAppID )
	{
		// Before load() the id is handed back unchanged; after it, an unknown id gives null.
		if(m_lstAppID != null)
		{
			return (String)m_lstAppID.get( strAppID );
		}
		else
		{
			return strAppID;
		}
	}
    /**
	* 是否载入权限
	* @return boolean 权限是否已经存入
	*/
	public static boolean isLoad()
	{
		return m_bIsLoad;
	}
    /**
     * 获取所有应用的Key
     * @return StringList 所有应用Key
     */
    public static StringList getAllAppKey()
    {
        // Keys come in Hashtable enumeration order, not load order; before load() the result is an
        // empty list.
        if(m_lstApps != null)
        {
            StringList lstAppKey = new StringList(m_lstApps.size()+1);
            Enumeration enuKey = m_lstApps.keys();

            while(enuKey.hasMoreElements())
            {
                lstAppKey.add((String)enuKey.nextElement());
            }
            return lstAppKey;
        }
        else
        {
            return new StringList(0);            
        }

    }
}
