/*
 * Wraps a data object and its manager so callers work with typed objects instead of raw records. A
 * configured instance acts as a template: get(DataClass) clones it and binds the record, so the
 * manager, provider name and auto-log flag are shared with every object it produces. Query methods
 * ask the manager for a FindResult and turn each record into such a bound copy, closing the result
 * afterwards. save and delete act only on the bound record.
 */
package com.lornelor.appframework.base;

import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.FindProperty;
import com.lornelor.model.FindResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppFramework继承对象类<br>
 * 该类屏蔽数据存取对象，只提供核心方法给使用者
 *
 * @param <CurrentClass> 当前类的类型
 * @param <DataClass> 当前依赖的数据对象类型
 * @param <MgrClass> 当前依赖的数据对象管理器类型
 */
public class BasicObject<CurrentClass extends BasicObject, DataClass extends BaseObject, MgrClass extends BaseObjectMgr> implements Serializable, Cloneable{
	public static final long serialVersionUID = 1L;
	protected final static Logger logger = LoggerFactory.getLogger(BasicObject.class);
	protected String m_strProviderName;//当前数据源名
	protected boolean m_bAutoLog = false;//是否自动记录日志
	/**
	 * Set by subclasses; the query methods use it without a null check, so it must be assigned
	 * before they run.
	 */
	protected MgrClass m_objMgr;//数据库
	protected DataClass m_objData;//对象数据
	
	/**
	 * 构造函数，通常子类必须提供无参数构造函数
	 */
	public BasicObject(){
		super();
	}
	
	/**
	 * 构造函数，指定数据源名
	 *
	 * @param strProviderName
	 * @param bAutoLog
	 */
	public BasicObject(String strProviderName, boolean bAutoLog){
		m_strProviderName = strProviderName;
		m_bAutoLog = bAutoLog;
	}
	
	/**
	 * 删除（该方法不递归调用，需要递归操作需子类另行实现）
	 *
	 * @return
	 */
	public boolean delete(){
		if(m_objData != null && m_objData.delete()){
			// Unbinds after a successful delete, so later save calls return false and toString
			// falls back to the default form.
			m_objData = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * 保存或更新（该方法不递归调用，需要递归操作需子类另行实现）
	 *
	 * @return
	 */
	public boolean save(){
		if(m_objData != null){
			return m_objData.save();
		}
	
		return false;
	}
	
	/**
	 * 以数据对象获取当前类型对象（复制当前对象并绑定数据）
	 *
	 * @param objData
	 * @return
	 */
	public final CurrentClass get(DataClass objData){
		if(objData != null){
			try{
				// Object.clone makes a shallow copy: the manager reference and settings are
				// shared, and only m_objData is replaced.
				@SuppressWarnings("unchecked")
				CurrentClass objResult = (CurrentClass) clone();
				objResult.m_objData = objData;
				return objResult;
			}
			catch(Exception e){
				logger.error("获取对象异常：" + e.getMessage(), e);
			}
		}
		
		return null;
	}
	
	/**
	 * 以ID获取对象
	 *
	 * @param objID
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public CurrentClass get(Object objID){
		return get((DataClass)m_objMgr.get(objID));
	}
	
	/**
	 * 获取当前类型的所有数据
	 *
	 * @return
	 */
	public List<CurrentClass> getAll(){
		return getAll(m_objMgr.find(null, null, true, 1, 0));
	}
	
	/**
	 * 以结果集获取所有当前类型数据
	 *
	 * @param objResult
	 * @return
	 */
	protected final List<CurrentClass> getAll(FindResult<DataClass> objResult){
		if(objResult != null){
			try{
				// The result is closed in finally on every path, including the early return with
				// the built list; a null or empty result yields a new empty list.
				if(objResult.size() > 0){
					List<CurrentClass> lstData = new ArrayList<CurrentClass>(objResult.size());
					for(DataClass objData : objResult){
						if(objData != null){
							lstData.add(get(objData));
						}
					}
					
					return lstData;
				}
			}
			finally{
				objResult.close();
			}
		}
		
		return new ArrayList<CurrentClass>(0);
	}
	
	/**
	 * 获取指定用户创建的数据
	 *
	 * @param objUserID
	 * @return
	 */
	public List<CurrentClass> getByUserID(Object objUserID){
		return getAll(m_objMgr.find(new FindProperty("_owner", objUserID), 
				null, true, 1, 0));
	}
	
	/**
	 * 获取对象ID
	 *
	 * @return
	 */
	public Object getObjectID(){
		// Requires bound data; on an unbound template m_objData is null and this call fails.
		return m_objData.getObjectId();
	}
	
	/**
	 * 获取数据源名
	 *
	 * @return
	 */
	public String getProviderName(){
		return m_strProviderName;
	}

	/**
	 * 是否自动记录日志
	 *
	 * @return
	 */
	public boolean isAutoLog(){
		return m_bAutoLog;
	}
	
	@Override
	public String toString(){
		if(m_objData != null){
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode()) + ' ' + m_objData.toString();
		}
		
		return super.toString();
	}
}
