/*
 * Manages function permissions stored as catalog entries, each permission being one catalog node
 * identified by its name. An unbound instance works at the top level, while an instance bound to a
 * catalog creates and lists child nodes under it. load reads every catalog into two in-memory maps
 * between name and object ID, filled through put. add checks for an existing name and then creates
 * the node, all under one lock shared by every instance.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.catalog.CatalogMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能权限<br>
 * 应用系统功能权限的管理集合，支持功能权限方式的扩展<br>
 * 
 */
@SuppressWarnings("rawtypes")
public class Permission extends BasicObject<Permission, Catalog, CatalogMgr> implements Serializable{
	public final static long serialVersionUID = 1L;
	protected final static Logger logger = LoggerFactory.getLogger(Permission.class);
	/**
	 * Read from configuration under base.db.providername, falling back to coreProvider when unset.
	 */
	public final static String DATA_PROVIDER = Configuration.get("base.db.providername", "coreProvider");
	
	private boolean g_bIsLoad = false;
	private Map g_mapKeyToID;
	private Map g_mapIDToKey;
	/**
	 * Static, so the duplicate check and creation in add are serialized across all Permission
	 * instances in this JVM.
	 */
	private static byte[] g_objSync = new byte[0];
	
	/**
	 * 构造函数，指定数据源名
	 *
	 * @param strProviderName
	 * @param bAutoLog
	 */
	public Permission(String strProviderName, boolean bAutoLog){
		super(strProviderName, bAutoLog);
		m_objMgr = ModelFactory.getCatalogMgr(m_strProviderName);
	}

	/**
	 * 新增功能权限
	 * 
	 * @param strPermissionKey
	 * @return
	 * @throws FWException 
	 */
	public Permission add(String strPermissionKey) throws FWException{
		synchronized(g_objSync){
			FindResult<Catalog> objResult = m_objMgr.find(new FindProperty("_name", strPermissionKey) , null, true, 1, 0);
			if(objResult != null){
				try{
					if(objResult.size() > 0){
						// A catalog already found under this name rejects the new key with
						// FWException.
						throw new FWException("权限已存在：" + strPermissionKey);
					}
				}
				finally{
					objResult.close();
				}
			}
			
			if(m_objData != null){//存在分类
				return get(m_objData.createDown(strPermissionKey));
			}
			else{
				Catalog down = m_objMgr.newObject();
				down.setName(strPermissionKey);
				
				// If saving fails the method falls through and returns null.
				if(down.save()){
					return get(down);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 判断是否装载了权限列表
	 * 
	 * @return
	 */
	public boolean isLoad(){
		return g_bIsLoad;
	}
	
	/**
	 * 装载功能权限列表
	 * 
	 * @throws FWException
	 */
	public void load() throws FWException {
		String strMsg;

		try {
			CatalogMgr objMgr = m_objMgr;
			logger.debug("开始装载权限...");
			// Each load replaces both maps with fresh Hashtables, so earlier entries are dropped;
			// Hashtable rejects null keys and values, so a null object ID would throw and be
			// logged by the catch below.
			g_mapKeyToID = new Hashtable<String, Object>();
			g_mapIDToKey = new Hashtable<Object,String>();
			System.out.println("开始装载权限...");
			FindResult<Catalog> objResult = objMgr.find(null, null,
					true, 1, 0);
			if (objResult != null && objResult.size() > 0) {
				strMsg = "共有应用:" + objResult.size();
				System.out.println(strMsg);
				logger.debug(strMsg);
				String strAppKey;

				for (Catalog objPermission : objResult) {
					strAppKey = objPermission.getName();
					if (strAppKey != null && strAppKey.length() > 0)
						put(strAppKey, objPermission.getObjectId());
				}

				objResult.close();
				// Set only when at least one catalog was read; an empty store leaves isLoad false.
				g_bIsLoad = true;
			}
		} catch (Exception e) {
			logger.error("装载权限异常。" + e, e);
		}
	}
	
	/**
	 * 保存应用权限索引
	 * @param strAppKey
	 * @param objAppID
	 */
	public void put(String strAppKey, Object objAppID){
		// The first ID seen for a name wins: put("a", 1) then put("a", 2) leaves a mapped to 1 and
		// only 1 mapped back to a. Depends on the maps created by load.
		if(g_mapKeyToID.get(strAppKey) == null){//应用未加入
			g_mapKeyToID.put(strAppKey, objAppID);
			g_mapIDToKey.put(objAppID, strAppKey);
		}
	}
	
	/**
	 * 按名称获取功能权限
	 * 
	 * @param strPermissionKey
	 * @return
	 */
	public Permission getByKey(String strPermissionKey){
		FindResult<Catalog> objResult = m_objMgr.find(new FindProperty("_name", strPermissionKey), null, true, 1, 0);
		if(objResult != null){
			try{
				if(objResult.size() > 0){
					// Only the first match is used.
					return get(objResult.iterator().next());
				}
			}
			finally{
				objResult.close();
			}
		}
		
		return null;
	}
	
	/**
	 * 获取级次为1的下层功能列表
	 * 
	 * @return
	 */
	public List<Permission> getDown(){
		if(m_objData != null){
			Catalog[] arrayDown = m_objData.findDown(1);
			List<Permission> lstResult = new ArrayList<Permission>(arrayDown.length);
			for(Catalog objData : arrayDown){
				lstResult.add(get(objData));
			}
			return lstResult;
		}
		else{
			return getAll(m_objMgr.find(null, null, true, 1, 0));
		}
	}
	
	/**
	 * 获取功能权限标识
	 * @return
	 */
	public String getKey(){
		return m_objData.getName();
	}
}
