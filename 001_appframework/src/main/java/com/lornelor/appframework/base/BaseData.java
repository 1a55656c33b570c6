/*
 * Wraps one persisted data object, loaded by numeric ID through the data manager named by the
 * provider, and passes every read, write, copy and delete to it. When no object is loaded, reads
 * return fallback values and writes fail with a stored error message. When logging is switched on
 * and the class has a base action ID, each change first fires a property-change event to the
 * system log listener. Each event's action ID is the class base ID plus an offset from BaseLog.
 * Property events fire only for property names listed in the display-name map.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;
import com.lornelor.model.user.UserMgr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseData implements BaseLog
{
  protected static final Logger logger = LoggerFactory.getLogger(BaseData.class);

  /**
   * Keyed by the runtime class name, so each subclass reads its own configured base ID; -1 turns
   * off every event below.
   */
  protected int            m_nClassBaseActionID = Configuration.get(getClass().getName(), -1);
  protected String         m_strClassShowName   = "";

  /**
   * Stays null unless a logging constructor or setPropertyChangeSupport supplies it, and a null
   * value silences all events.
   */
  protected PropertyChangeSupport m_objSupport  = null;

  /**
   * One event holder is created per object, and each fire re-initialises it with new parameters.
   */
  protected PropChangeEvent       m_objEvent    = new PropChangeEvent(this);

  private Map userActionMap   ;
  /**
   * Maps low-level property names to display names. It starts empty, so no property events fire
   * until setPropNameMap is called.
   */
  private Map propNameMap      = new HashMap();
  private Map propValueNameMap;

  private String errorMessage;
  protected Data        m_oData           = null;
  protected String      m_strProviderName = null;
  private DataMgr       dataMgr;
  private UserMgr       userMgr           = null;

  /**
   * When an object is loaded, a locally set message is returned once and then reset to "", so the
   * next call falls through to the data object's own message. When nothing is loaded, the local
   * message is returned and kept.
   */
  public final String getErrorMessage()
  {
    if (m_oData == null) return errorMessage;

    if(errorMessage != null && errorMessage.length() > 0){
      String msg = errorMessage;
      errorMessage = "";
      return msg;
    }else{
      return m_oData.getErrorMessage();
    }
  }

  public void setErrorMessage(String msg){
    this.errorMessage = msg;
  }
  
  /**
   * @return m_strProviderName
   */
  public String getProviderName()
  {
    return m_strProviderName;
  }

  /**
   * Looks up the manager on first use and caches it. The constructors rely on this call having
   * filled dataMgr before they read it directly.
   */
  public DataMgr getMgr()
  {
    if (this.dataMgr == null)
    {
      this.dataMgr = ModelFactory.getDataMgr(m_strProviderName);
    }
    return this.dataMgr;
  }

  /**
   * 创建一个空对象， 之后调用 copy 返回磁盘上的数据对象
   */
  public BaseData(String strProviderName)
  {
    this(strProviderName, -1L, null);
  }

  public BaseData(String strProviderName, boolean isNeedLog)
  {
    // The int -1 widens to long, so this call reaches the constructor that sets up logging, not
    // the one taking an Object.
    this(strProviderName, -1, null, isNeedLog);
  }

  public BaseData(String strProviderName, UserMgr userMgr)
  {
    this(strProviderName, -1L, userMgr);
  }

  public BaseData(String strProviderName, UserMgr userMgr, boolean isNeedLog)
  {
    this(strProviderName, -1, userMgr, isNeedLog);
  }

  public BaseData(String strProviderName, long objID)
  {
    this(strProviderName, objID, null);
  }

  public BaseData(String strProviderName, long objID, boolean isNeedLog)
  {
    this(strProviderName, objID, null, isNeedLog);
  }

  /**
   * Creates a wrapper without logging. An objID of 0 or less leaves nothing loaded; otherwise a
   * failed load stores the manager's error message.
   */
  public BaseData(String strProviderName, long objID, UserMgr userMgr)
  {
    m_strProviderName = strProviderName;

    this.userMgr = userMgr;

    if (objID > 0L)
    {
      this.m_oData = getMgr().get(new Long(objID));
      if (m_oData == null) this.errorMessage = this.dataMgr.getErrorMessage();
    }
  }

  public BaseData(String strProviderName, Object required, UserMgr userMgr, boolean isNeedLog)
  {
    logger.error("未实现BaseData(String, Object, UserMgr, boolean)");
  }

  public BaseData(String strProviderName, long objID, UserMgr userMgr, boolean isNeedLog)
  {
    m_strProviderName = strProviderName;

    this.userMgr = userMgr;

    // Registers the system log listener for the provider given by the "system.logdata.provider"
    // setting, or for this object's own provider if that setting is absent.
    if (isNeedLog) {
      m_objSupport = new PropertyChangeSupport(this);
      m_objSupport.addPropertyChangeListener(SystemLog.getInstance(Configuration.get("system.logdata.provider",m_strProviderName)));
    }

    if (objID > 0L)
    {
      this.m_oData = getMgr().get(new Long(objID));
      if (m_oData == null) this.errorMessage = this.dataMgr.getErrorMessage();
    }
  }

  /**
   * Both this object and the source must be loaded. The event fires before the copy, so the log
   * records the two IDs whether or not the copy succeeds.
   */
  public boolean copy(BaseData o)
  {
    if (m_oData == null) { setErrorMessage("数据未加载。");  return false; }
    if (o == null || o.getId() == null) { setErrorMessage("源对象无效！"); return false; }

    if((m_objSupport != null) && (m_nClassBaseActionID != -1))
      m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("复制对象", String.valueOf(getId()), String.valueOf(o.getId()), m_nClassBaseActionID+ACTIONID_COPY_FROM));

    return m_oData.copy(o.m_oData,false);
  }

  /**
   * The result is a new wrapper that reloads the copy by its ID under the target provider. That
   * wrapper has no UserMgr and no logging attached.
   */
  public BaseData copyTo(String strProviderName)
  {
    if (m_oData == null) {setErrorMessage("数据未加载。"); return null;}

    // Both copyTo overloads expect the copied object's ID to be a Long, because it is cast to Long
    // before the new wrapper is built.
    Data oDataNew = (Data) m_oData.copyTo(strProviderName);

    if (oDataNew != null){
      if((m_objSupport != null) && (m_nClassBaseActionID != -1))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("复制对象到", String.valueOf(getId()), strProviderName + '-' + String.valueOf(oDataNew.getObjectId()), m_nClassBaseActionID+ACTIONID_COPY_TO));

      return new BaseData(strProviderName, ((Long)oDataNew.getObjectId()).longValue());
     }
    else return null;
  }

  public BaseData copyTo(String strProviderName, boolean subs)
  {
    if (m_oData == null) {setErrorMessage("数据未加载。"); return null;}

    Data oDataNew = (Data) m_oData.copyTo(strProviderName, subs);

    if (oDataNew != null){
      if((m_objSupport != null) && (m_nClassBaseActionID != -1))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("复制对象到", String.valueOf(getId()), strProviderName + '-' + String.valueOf(oDataNew.getObjectId()), m_nClassBaseActionID+ACTIONID_COPY_TO));

      return new BaseData(strProviderName, ((Long)oDataNew.getObjectId()).longValue());
     }
    else return null;
  }

  /**
   * Returns null both when nothing is loaded and when the loaded object has no ID yet.
   */
  public final String getId()
  {
    if (m_oData != null)
    {
      Object objID = m_oData.getObjectId();

      if (objID != null) return objID.toString();
    }
    return null;
  }

  /**
   * Assumes object IDs are Long; the cast fails for any other ID type.
   */
  public final long getLongId()
  {
    if (m_oData != null) return ((Long)m_oData.getObjectId()).longValue();

    return -1L;
  }

  public long getGenTime()
  {
    if (m_oData != null) return m_oData.getGenTime();
    return -1L;
  }

  public String getGenTimeStr()
  {
    if (m_oData != null) return m_oData.getGenTimeStr();
    return "";
  }

  public String getGenTimeStr(String strDateTimeFormat)
  {
    if (m_oData != null) return m_oData.getGenTimeStr(strDateTimeFormat);
    return "";
  }

  public long getModTime()
  {
    if (m_oData != null) return m_oData.getModTime();

    return -1L;
  }

  public String getModTimeStr()
  {
    if (m_oData != null) return m_oData.getModTimeStr();
    return "";
  }

  public String getModTimeStr(String strDateTimeFormat)
  {
    if (m_oData != null) return m_oData.getModTimeStr(strDateTimeFormat);
    return "";
  }

  public int getStatus()
  {
    if (m_oData != null) return m_oData.getStatus();
    return -1;
  }

      /**
       * The event is fired before setStatus so that the old status can still be read for the log
       * entry.
       */
      public boolean setStatus(int nStatus)
      {
        if (m_oData != null) {
          if((m_objSupport != null) && (m_nClassBaseActionID != -1))
            m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("状态", String.valueOf(m_oData.getStatus()), String.valueOf(nStatus), m_nClassBaseActionID+ACTIONID_UPDATE_STATUS));
          return m_oData.setStatus(nStatus);
         }
        else {
          setErrorMessage("对象没有初始化。");
          return false;
        }
      }

  public long getUserID()
  {
    if (m_oData != null)
      return ((Long)m_oData.getUser().getObjectId()).longValue();
    return -1L;
  }

  public boolean setUserID(long userID)
  {
    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("所属用户", String.valueOf(m_oData.getUser().getObjectId()), String.valueOf(userID), m_nClassBaseActionID+ACTIONID_UPDATE_USERID));
      return m_oData.setUserID(new Long(userID));
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public String[] getProp(String name)
  {
    if (m_oData != null) return m_oData.getProp(name);
    return new String[0];
  }

  public boolean getPropBoolean(String name, boolean v)
  {
    if (m_oData != null) return m_oData.getPropBoolean(name, v);

    return v;
  }

  /**
   * Unlike getPropBoolean, this getter and the other numeric getters return -1 when nothing is
   * loaded and ignore the default v.
   */
  public double getPropDouble(String name, double v)
  {
    if (m_oData != null) return m_oData.getPropDouble(name, v);
    return -1.0D;
  }

  public int getPropInt(String name, int v)
  {
    if (m_oData != null) return m_oData.getPropInt(name, v);
    return -1;
  }

  public long getPropLong(String name, long v)
  {
    if (m_oData != null) return m_oData.getPropLong(name, v);
    return -1L;
  }

  public String getPropString(String name)
  {
    if (m_oData != null) return m_oData.getPropString(name);

    return "";
  }

  public String getPropString(String name, boolean enableQuotation)
  {
    if (m_oData != null) return m_oData.getPropString(name,enableQuotation);

    return "";
  }

  public String getPropText(String name, boolean enableQuotation)
  {
    if (m_oData != null) return m_oData.getPropText(name, enableQuotation);
    return "";
  }

  public int getPropTimeYear(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeYear(name);
    return -1;
  }

  public int getPropTimeMonth(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeMonth(name);
    return -1;
  }

  public int getPropTimeDay(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeDay(name);
    return -1;
  }

  public int getPropTimeHour(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeHour(name);
    return -1;
  }

  public int getPropTimeMinute(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeMinute(name);
    return -1;
  }

  public int getPropTimeSecond(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeSecond(name);
    return -1;
  }

  public String getPropTimeStr(String name)
  {
    if (m_oData != null) return m_oData.getPropTimeStr(name);
    return "";
  }

  public String getPropTimeStr(String name, boolean onlyDate)
  {
    if (m_oData != null) return m_oData.getPropTimeStr(name, onlyDate);
    return "";
  }

  public String getPropTimeStr(String name, String strDateTimeFormat)
  {
    if (m_oData != null) return m_oData.getPropTimeStr(name, strDateTimeFormat);
    return "";
  }

  public String getPropTimeStr(String name, String strDateTimeFormat, boolean onlyDate)
  {
    if (m_oData != null) return m_oData.getPropTimeStr(name, strDateTimeFormat, onlyDate);
    return "";
  }

  public boolean setProp(String name, String v)
  {
    if (m_oData != null) {
      // Fires only when the property has a display name. That name, not the raw key, becomes the
      // logged label.
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getPropString(name), v, m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
      return m_oData.setProp(name, v);
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public boolean setProp(String name, String[] v)
  {
    // PropertyChangeSupport compares old and new values with equals, which for arrays means
    // identity. The explicit Arrays.equals check is what stops an event when the contents have not
    // changed.
    if (m_oData != null) {//比较两个属性值是否相同
        boolean isEq = Arrays.equals(m_oData.getProp(name), v);
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null) && (!isEq))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getProp(name), v, m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
      return m_oData.setProp(name, v);
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public boolean setPropBoolean(String name, boolean v)
  {
    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), new Boolean(m_oData.getPropBoolean(name,false)), new Boolean(v), m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
      return m_oData.setPropBoolean(name, v);
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public boolean setPropDouble(String name, double v)
  {
    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), new Double(m_oData.getPropDouble(name,-1.0D)), new Double(v), m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
      return m_oData.setPropDouble(name, v);
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public boolean setPropInt(String name, int v)
  {
    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), new Integer(m_oData.getPropInt(name,-1)), new Integer(v), m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
      return m_oData.setPropInt(name, v);
    }
    else {
      setErrorMessage("对象没有初始化。");
      return false;
    }
  }

  public boolean setPropLong(String name, long v)
  {
        if (m_oData != null) {
          if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
            m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), new Long(m_oData.getPropLong(name,-1)), new Long(v), m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
            return m_oData.setPropLong(name, v);
          }
          else {
            setErrorMessage("对象没有初始化。");
            return false;
          }
  }

  public boolean setPropString(String name, String v)
  {
        if (m_oData != null) {
          if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
            m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getPropString(name), v, m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
          return m_oData.setPropString(name, v);
         }
        else {
          setErrorMessage("对象没有初始化。");
          return false;
        }
  }

  public boolean setPropText(String name, String v)
  {
        if (m_oData != null) {
          if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
            m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getPropText(name,true), v, m_nClassBaseActionID+ACTIONID_PROP_UPDATE));
          return m_oData.setPropText(name, v);
         }
        else {
          setErrorMessage("对象没有初始化。");
          return false;
        }
  }

   /**
    * On an unloaded object this returns false without setting an error message, unlike the
    * setters; deleteProp and deletePropText do the same.
    */
   public boolean addProp(String name, String v)
   {
    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getProp(name), v, m_nClassBaseActionID+ACTIONID_PROP_ADD));
      return m_oData.addProp(name, v);
    }
    return false;
  }

  public boolean deleteProp(String name)
  {    if (m_oData != null) {
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getProp(name), null, m_nClassBaseActionID+ACTIONID_PROP_DEL));
      return m_oData.deleteProp(name);
    }
    return false;
  }

  public boolean deletePropAll(String name)
  {    if (m_oData != null) {
      // The gate checks the exact name in propNameMap, but the logged label describes deleting
      // every property with this prefix.
      if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("删除属性前缀为："+name+" 的值", "", null, m_nClassBaseActionID+ACTIONID_PROP_DEL));
      return m_oData.deletePropAll(name);
    }
    return false;
  }

  public boolean deletePropText(String name)
   {    if (m_oData != null) {
     if((m_objSupport != null) && (m_nClassBaseActionID != -1) && (propNameMap.get(name) != null))
       m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam(propNameMap.get(name).toString(), m_oData.getPropText(name, true), null, m_nClassBaseActionID+ACTIONID_PROP_DEL));
     return m_oData.deletePropText(name);
   }
   return false;
 }

  public boolean delete()
  {
    // Requires a loaded object with a positive Long ID.
    if ((m_oData != null) && (((Long)m_oData.getObjectId()).longValue() > 0L))
    {
      boolean result = m_oData.delete();

      // The event fires after the delete is attempted, whether or not it succeeded.
      if((m_objSupport != null) && (m_nClassBaseActionID != -1))
        m_objSupport.firePropertyChange(this.m_objEvent.initPropChangeParam("删除对象操作", "", null, m_nClassBaseActionID+ACTIONID_DEL));

      if (!result) setErrorMessage(getMgr().getErrorMessage());

      return result;
    }

    setErrorMessage("未加载数据。");

    return false;
  }

  /**
   * Saves without firing an event or setting an error message.
   */
  public boolean save()
  {
    if (m_oData != null)
    {
      return m_oData.save();
    }

    return false;
  }

  /**
   * Creates a record through this object's own manager but under the given provider. The new
   * record is not attached to this wrapper, and its ID is returned, or -1 with the manager's error
   * message.
   */
  public long createData(long objID, long userID, String strProviderName)
  {
    Data oData = getMgr().create(strProviderName, new Long(objID), new Long(userID), null);

    if (oData == null)
    {
      setErrorMessage(getMgr().getErrorMessage());
      return -1L;
    }
    else
      return ((Long)oData.getObjectId()).longValue();
  }

  /**
   * @return m_strClassShowName
   */
  public String getClassShowName()
  {
    return m_strClassShowName;
  }

  /**
   * @return m_objSupport
   */
  public PropertyChangeSupport getPropertyChangeSupport()
  {
    return m_objSupport;
  }

  public Map getPropNameMap()
  {
    return null;
  }

  /**
   * @return propValueNameMap
   */
  public Map getPropValueNameMap()
  {
    return propValueNameMap;
  }

  /**
   * @return userActionMap
   */
  public Map getUserActionMap()
  {
    return userActionMap;
  }

  /**
   * @return m_nClassBaseActionID
   */
  public int getClassBaseActionID()
  {
    return m_nClassBaseActionID;
  }

  /**
   * The map is stored before its values are checked, so a rejected map stays in place. A null map
   * clears the field and is not checked.
   */
  public void setUserActionMap(Map map)throws FWException
  {
    Collection coll = map!= null ? map.values() : null;
    Iterator iter = coll!= null ? coll.iterator() : null;

    userActionMap = map;

    while(iter !=null && iter.hasNext())
    {
      long value = -1L;
      try{
        // A value that is not a Long is logged and left at -1. It then fails the range check below
        // and throws.
        value = ((Long)iter.next());
      }catch(Exception e){
        logger.error("事件ID格式有误", e);
      }

      // The allowed range is ACTIONID_BASE_MAX + ACTIONID_PROP_ADD = 199 to ACTIONID_USER_MAX =
      // 499, inclusive. For example, 150 throws, while 199 and 300 pass.
      if ((value < ACTIONID_BASE_MAX + ACTIONID_PROP_ADD) || (value > ACTIONID_USER_MAX))
       throw new FWException(USERACTIONID_CONFLICT_REASON,USERACTIONID_CONFLICT_ERRORCODE);
    }
  }

  public void setClassBaseActionID(int baseActionID) throws FWException {
  	this.m_nClassBaseActionID = baseActionID;
  }

  public void setPropNameMap(Map map)
  {
    propNameMap = map;
  }

  public void setPropValueNameMap(Map map)
  {
    propValueNameMap = map;
  }

  public void setClassShowName(String string)
  {
    m_strClassShowName = string;
  }

  public void setPropertyChangeSupport(PropertyChangeSupport support)
  {
    m_objSupport = support;
  }

  public PropertyChangeEvent getPropertyChangeEvent() {
    return null;
  }

  public void setPropertyChangeEvent(PropertyChangeEvent event) {
  }

}
