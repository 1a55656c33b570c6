/*
 * Property change event whose name and values live in its own fields, so one instance can be
 * refilled and reused instead of built per change. The getters are overridden to read those
 * fields, and the initPropChangeParam overloads either update this instance or, when asked for a
 * safe copy, build a new event on the same source. An int action ID is stored as the propagation
 * ID.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.data.ParentObject;

import java.beans.PropertyChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性的事件对象，用于记录属性的change事件的参数信息
 * 
 */
public class PropChangeEvent extends PropertyChangeEvent implements Cloneable{
	private static final long serialVersionUID = 1L;
	private final static Logger logger = LoggerFactory.getLogger(ParentObject.class);
	private String m_strPropName = null;					//属性名
	private Object m_objOldValue = null;					//老属性值
	private Object m_objNewValue = null;					//新属性值

	public PropChangeEvent()
	{
		// A fresh Object serves as source because the superclass rejects a null source.
		this(new Object(), null, null, null);
	}

	public PropChangeEvent(Object objSource)
	{
		this(objSource, null, null, null);
	}

	public PropChangeEvent(Object objSource, String strPropName, Object objOldValue, Object objNewValue)
	{
		super(objSource, strPropName, objOldValue, objNewValue);
		m_strPropName = strPropName;
		m_objOldValue = objOldValue;
		m_objNewValue = objNewValue;
	}
	
	/**
	* 复制当前对象
	* @return		返回复制后的对象
	*/
	@Override
	public Object clone() 
	{
		try 
		{
			// super.clone already copies every field shallowly; the old and new values are shared,
			// not copied.
			PropChangeEvent obj = (PropChangeEvent) super.clone();
			obj.m_strPropName = m_strPropName;
			if(m_objOldValue != null)
			{
				obj.m_objOldValue = m_objOldValue;
			}
			if (m_objNewValue != null)
			{
				obj.m_objNewValue = m_objNewValue;
			}
			return obj;
		}
		catch (CloneNotSupportedException e)
		{
			logger.error("不支持克隆", e);
			return null;
		}
	}

	/**
	* 返回新的属性值
	* @return		返回新的属性值
	*/  
	@Override
	public Object getNewValue() 
	{
		return m_objNewValue;
	}

	/**
	* 返回老的属性值
	* @return		返回老的属性值
	*/ 
	@Override
	public Object getOldValue() 
	{
		return m_objOldValue;
	}

	/**
	* 返回属性名
	* @return		返回属性名
	*/ 
	@Override
	public String getPropertyName() 
	{
		return m_strPropName;
	}

	/**
	* 对当前对象的属性值进行设置
	* @param strPropName		属性名
	* @param objOldValue		老属性值
	* @param objNewValue		新属性值
	* @return					返回修改属性后的propertyChangeEvent对象
	*/ 
	public PropChangeEvent initPropChangeParam(String strPropName, Object objOldValue, Object objNewValue)
	{
		// Overwrites only the local fields; the superclass copies from construction stay as they
		// were, but the overridden getters never read them.
		m_strPropName = strPropName;
		m_objOldValue = objOldValue;
		m_objNewValue = objNewValue;
		return this;
	}

	public PropChangeEvent initPropChangeParam(String strPropName, Object objOldValue, Object objNewValue, boolean bIsSafe)
	{
		if(bIsSafe)
		{
			// With bIsSafe the current event is left untouched, so listeners still holding it keep
			// seeing the old values.
			return new PropChangeEvent(getSource(), strPropName, objOldValue, objNewValue);
		}
		else
		{
			return initPropChangeParam(strPropName, objOldValue, objNewValue);
		}
	}

	/**
	* 对当前对象的属性值和事件ID进行设置
	* @param strPropName		属性名
	* @param objOldValue		老属性值
	* @param objNewValue		新属性值
	* @param nActionID			当前事件ID号
	* @return					返回修改属性后的propertyChangeEvent对象
	*/ 
	public PropChangeEvent initPropChangeParam(String strPropName, Object objOldValue, Object objNewValue, int nActionID)
	{
		m_strPropName = strPropName;
		m_objOldValue = objOldValue;
		m_objNewValue = objNewValue;
		setPropagationId(new Integer(nActionID));
		return this;
	}

	public PropChangeEvent initPropChangeParam(String strPropName, Object objOldValue, Object objNewValue, int nActionID,
		boolean bIsSafe)
	{
		PropChangeEvent objChangeEvent = null;
		if(bIsSafe)
		{
			objChangeEvent = new PropChangeEvent(getSource(), strPropName, objOldValue, objNewValue);
		}
		else
		{
			objChangeEvent = this;
		}
		
		// The propagation ID goes on whichever event is returned; with bIsSafe false this mutates
		// the current event, e.g. action 5 becomes Integer 5 on this instance.
		objChangeEvent.setPropagationId(new Integer(nActionID));
		return objChangeEvent;
	}
}
