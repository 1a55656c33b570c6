/*
 * Wraps one Catalog model object, loaded by ID through a CatalogMgr that ModelFactory supplies for
 * a provider name, and forwards reads and writes to it. When nothing is loaded, reads return -1,
 * "" or empty arrays, and several writes record an error message instead. Each change-making call
 * can first announce a property change event whose action ID is a fixed offset from a per-class
 * base ID. Those events are delivered only when a PropertyChangeSupport exists (installed by the
 * isLog constructor or by setPropertyChangeSupport) and the base ID is not -1. The loaded object,
 * the lazily cached manager and a one-shot error message are the state that all methods share.
 */
package com.lornelor.appframework.base;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.FindResult;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.catalog.CatalogDataRelation;
import com.lornelor.model.catalog.CatalogMgr;
import com.lornelor.model.data.Data;
import com.lornelor.model.user.UserMgr;
import com.lornelor.util.LongList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements BaseLog, whose getters below expose the show name, event support, base action ID and
 * the name maps. Subclasses get their own base action ID because the configuration lookup uses the
 * runtime class name.
 */
public class BaseCatalog implements BaseLog {
    
    /**
     * Static and shared by this class and every subclass, so log lines always carry the
     * BaseCatalog logger name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(BaseCatalog.class);

    /**
     * 类别动作日志的ID
     */
    protected int m_nClassBaseActionID = Configuration.get(getClass().getName(),
        -1);

    /**
     * 类别名称，用于日志表的对象名称
     */
    protected String m_strClassShowName = "";

    /**
     * 事件定义
     */
    protected PropertyChangeSupport m_objSupport = null;

    /**
     * 此处属性事件类
     */
    protected PropChangeEvent m_objEvent = new PropChangeEvent(this);


    /**
     * 属性名到日志中显示名称的映射
     */
    private Map propNameMap;

    /**
     * 用户自定义事件，事件ID须在199到499之间
     */
    private Map userActionMap;

    /**
     * 属性值名称的映射
     */
    private Map propValueNameMap;

    /**
     * The wrapped catalog. It stays null when the constructor got no positive ID or the manager
     * lookup failed, and every accessor checks it before delegating.
     */
    protected Catalog m_oData = null;
    /**
     * Created on the first getMgr call from m_strProviderName and reused afterwards; addDown reads
     * this field directly instead of calling getMgr.
     */
    private CatalogMgr catalogMgr;
    /**
     * Locally recorded error text. getErrorMessage gives it priority over the loaded object's own
     * message.
     */
    private String errorMessage;

    /**
     * Provider name used to obtain the manager, to build BaseData objects in addData and
     * deleteData, and as the default log provider.
     */
    protected String m_strProviderName = null;

    private UserMgr userMgr = null;

    /**
     * Resolves the message in three steps. With nothing loaded, the local text is returned and
     * kept. With data loaded, a non-empty local text is returned once and reset to "". Otherwise
     * the loaded catalog's own message is returned. For example, after setName on an unloaded
     * object, repeated calls keep returning the same text. After a failed setUp on a loaded
     * object, the first call returns the manager's text and the second returns m_oData's message.
     */
    public final String getErrorMessage() {
        if (m_oData == null) {
            return errorMessage;
        }
        // Null and "" are both treated as no local message, so the catalog's own message is used
        // instead.
        if (errorMessage != null && errorMessage.length() > 0) {
            final String err = errorMessage;
            errorMessage = "";
            return err;
        }
        return m_oData.getErrorMessage();
    }

    /**
     * The stored text is read by getErrorMessage and, when data is loaded, cleared there after one
     * read.
     */
    public void setErrorMessage(String errMessage) {
        errorMessage = errMessage;
    }

    public String getProviderName() {
        return m_strProviderName;
    }

    /**
     * Fetches the manager only once per instance. Because it is keyed by the provider name at the
     * time of the first call, later changes to m_strProviderName do not switch managers.
     */
    public CatalogMgr getMgr() {
        if (catalogMgr == null) {
            catalogMgr = ModelFactory.getCatalogMgr(m_strProviderName);
        }
        return catalogMgr;
    }

    /**
     * Passes -1 as the ID, which is not positive, so nothing is loaded. The three-argument
     * constructor used here creates no PropertyChangeSupport, so no change events fire unless one
     * is set later.
     */
    public BaseCatalog(String strProviderName) {
        this(strProviderName, -1L, null);
    }

    /**
     * Same empty start as the one-argument form, but with isLog true the four-argument constructor
     * registers the system log listener.
     */
    public BaseCatalog(String strProviderName, boolean isLog) {
        this(strProviderName, -1L, null, isLog);
    }

    public BaseCatalog(String strProviderName, UserMgr userMgr) {
        this(strProviderName, -1L, userMgr);
    }

    public BaseCatalog(String strProviderName, UserMgr userMgr, boolean isLog) {
        this(strProviderName, -1L, userMgr, isLog);
    }

    public BaseCatalog(String strProviderName, long lId) {
        this(strProviderName, lId, null);
    }

    public BaseCatalog(String strProviderName, long lId, boolean isLog) {
        this(strProviderName, lId, null, isLog);
    }

    /**
     * Stores the provider and user manager and, for a positive ID, loads the catalog. It never
     * creates m_objSupport, so instances built this way announce no changes by default.
     */
    public BaseCatalog(String strProviderName, long lId, UserMgr userMgr) {
        m_strProviderName = strProviderName;
        this.userMgr = userMgr;
        // IDs of zero or below mean "no object": m_oData stays null and no error is recorded.
        if (lId > 0) {
            m_oData = getMgr().get(new Long(lId));
            // A failed lookup copies the manager's error text so that the caller can read it
            // through getErrorMessage.
            if (m_oData == null) {
                errorMessage = getMgr().getErrorMessage();
            }
        }
    }

    public BaseCatalog(String strProviderName, Object lId, UserMgr userMgr,
                       boolean isLog) {
        logger.error("未实现BaseCatalog(String, Object, UserMgr, boolean)");
    }

    /**
     * Constructor used by the boolean variants. The listener is registered before the catalog is
     * loaded, so the object is ready to announce changes as soon as construction ends.
     */
    public BaseCatalog(String strProviderName, long lId, UserMgr userMgr,
                       boolean isLog) {
        m_strProviderName = strProviderName;
        this.userMgr = userMgr;
        // The log provider is read from configuration key system.logdata.provider and falls back
        // to this catalog's provider when the key is absent.
        if (isLog == true) {
            m_objSupport = new PropertyChangeSupport(this);
            m_objSupport.addPropertyChangeListener(SystemLog.
                getInstance(Configuration.get("system.logdata.provider",
                strProviderName)));
        }

        // Same loading rule as the three-argument constructor: only IDs above zero are looked up,
        // and a miss copies the manager's message.
        if (lId > 0) {
            m_oData = getMgr().get(new Long(lId));
            if (m_oData == null) {
                errorMessage = getMgr().getErrorMessage();
            }
        }
    }

    /**
     * Returns the object ID's text form, or null when nothing is loaded or the ID itself is null.
     * copy uses this null to reject an unloaded source.
     */
    public final String getId() {
        if (m_oData != null) {
            Object id = m_oData.getObjectId();
            if (id != null) {
                return id.toString();
            }
        }
        return null;
    }

    /**
     * A Long ID is unboxed. A String ID is parsed, which throws NumberFormatException when it is
     * not numeric. Any other ID type, a null ID or no loaded data gives -1.
     */
    public final long getLongId() {
        if (m_oData != null) {
            Object id = m_oData.getObjectId();
            if (id instanceof Long) {
                return (Long) id;
            } else if (id instanceof String) {
                return Long.parseLong(id.toString());
            }
        }
        return -1;
    }

    public String getName() {
        if (m_oData != null) {
            return m_oData.getName();
        } else {
            return "";
        }
    }

    /**
     * 设置对象的名称
     *
     * @param strName String
     * @return boolean
     */
    public boolean setName(String strName) {
        if (m_oData != null) {
            // Every change event in this class is gated the same way: a PropertyChangeSupport must
            // exist and the base ID must not be -1. Renames use offset 3, so a configured base of
            // 1000 produces action 1003, with the old and new names as values.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "类别名称", m_oData.getName(), strName,
                    m_nClassBaseActionID + 3));
            }
            return m_oData.setName(strName);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * 获取对象的描述
     *
     * @return String
     */
    public String getNote() {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return "";
    }

    /**
     * 设置对象的描述
     *
     * @param strNote String
     * @return boolean
     */
    public boolean setNote(String strNote) {
        if (m_oData != null) {
            //TODO 子类没有实现
        }
        setErrorMessage("对象没有初始化。");
        return false;
    }

    /**
     * -1 here, and in the other long getters, signals that no catalog is loaded.
     */
    public long getGenTime() {
        if (m_oData != null) {
            return m_oData.getGenTime();
        }
        return -1;
    }

    public String getGenTimeStr() {
        if (m_oData != null) {
            return m_oData.getGenTimeStr();
        }
        return "";
    }

    public String getGenTimeStr(String strFormat) {
        if (m_oData != null) {
            return m_oData.getGenTimeStr(strFormat);
        }
        return "";
    }

    public long getModTime() {
        if (m_oData != null) {
            return m_oData.getModTime();
        }
        return -1;
    }

    public String getModTimeStr() {
        if (m_oData != null) {
            return m_oData.getModTimeStr();
        }
        return "";
    }

    public String getModTimeStr(String strFormat) {
        if (m_oData != null) {
            return m_oData.getModTimeStr(strFormat);
        }
        return "";
    }

    public long getOrder() {
        if (m_oData != null) {
            return m_oData.getOrder();
        }
        return -1;
    }

    /**
     * 设置对象的排序值
     *
     * @param lOrder int
     * @return boolean
     */
    public boolean setOrder(int lOrder) {
        if (m_oData != null) {
            // Old and new orders are sent as strings with offset 11. For example, changing order 5
            // to 7 logs "5" → "7".
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "排列次序", String.valueOf(m_oData.getOrder()),
                    String.valueOf(lOrder), m_nClassBaseActionID + 11));
            }
            return m_oData.setOrder(lOrder);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * Returns the next sibling's ID, which is assumed to be a Long. The method returns -1 when
     * nothing is loaded or when there is no next catalog.
     */
    public long getNextCatalogID() {
        if (m_oData != null) {
            Catalog o = m_oData.getNextCatalog();
            if (o != null) {
                return (Long) o.getObjectId();
            }
        }

        return -1;
    }

    /**
     * Mirrors getNextCatalogID for the previous catalog, with the same Long assumption and the
     * same -1 fallback.
     */
    public long getPreviousCatalogID() {
        if (m_oData != null) {
            Catalog o = m_oData.getPreviousCatalog();
            if (o != null) {
                return (Long) o.getObjectId();
            }
        }
        return -1;
    }

    // TODO 没有实现
    public long getStartTime() {
        return -1;
    }

    // TODO 没有实现
    public String getStartTimeStr() {
        return "";
    }

    // TODO 没有实现
    public String getStartTimeStr(String strFormat) {
        return "";
    }

    /**
     * 设置对象的启用时间
     *
     * @param lTime long
     * @return boolean
     */
    public boolean setStartTime(long lTime) {
        if (m_oData != null) {
            // TODO 没有实现
        }
        setErrorMessage("对象没有初始化。");
        return false;
    }

    public long getEndTime() {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return -1;
    }

    public String getEndTimeStr() {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return "";
    }

    public String getEndTimeStr(String strFormat) {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return "";
    }

    /**
     * 设置对象的失效时间
     *
     * @param lTime long
     * @return boolean
     */
    public boolean setEndTime(long lTime) {
        if (m_oData != null) {
            // TODO 没有实现
        }
        setErrorMessage("对象没有初始化。");
        return false;
    }

    /**
     * Returns the loaded status, or -1 when nothing is loaded.
     */
    public int getStatus() {
        if (m_oData != null) {
            return m_oData.getStatus();
        }
        return -1;
    }

    /**
     * 设置对象的状态值
     *
     * @param lStatus int
     * @return boolean
     */
    public boolean setStatus(int lStatus) {
        if (m_oData != null) {
            // Status changes use offset 5, and both values are sent as strings.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "状态", String.valueOf(m_oData.getStatus()),
                    String.valueOf(lStatus), m_nClassBaseActionID + 5));
            }
            return m_oData.setStatus(lStatus);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public String getType() {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return "";
    }

    public boolean setType(String sType) {
        if (m_oData != null) {
            // TODO 没有实现
        }
        setErrorMessage("对象没有初始化。");
        return false;
    }

    /**
     * 获取父对象的ID，尚未实现，总是返回-1
     *
     * @return long
     */
    public long getUpID() {
        if (m_oData != null) {
            // TODO 没有实现
        }
        return -1;
    }

    /**
     * 设置对象的父对象
     *
     * @param lUpID long
     * @return boolean
     */
    public boolean setUp(long lUpID) {
        // Re-parents the catalog. The event (offset 13) is sent before the change is tried, so it
        // is logged even when the lookup or the setter fails.
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "当前对象的上级ID",
                    String.valueOf(m_oData.getUp()),
                    String.valueOf(lUpID),
                    m_nClassBaseActionID + 13));
            }

            try {
                // A parent ID of zero or below detaches the catalog by passing a null parent.
                if (lUpID <= 0) {
                    m_oData.setUp(null);
                } else {
                    Catalog upCata = getMgr().get(new Long(lUpID));
                    if (upCata != null) {
                        m_oData.setUp(upCata);
                    } else {
                        setErrorMessage(getMgr().getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * 获取对象所属的用户ID，尚未实现，总是返回-1
     *
     * @return long
     */
    public long getUserID() {
        if (m_oData != null) {
            // FIXME 没有userid
        }
        return -1;
    }

    /**
     * 设置对象所属的用户
     *
     * @param lUserID long
     * @return boolean
     */
    public boolean setUserID(long lUserID) {
        if (m_oData != null) {

            // Uses offset 10. The old value is the current user's toString, or "" when there is no
            // user, and the new value is the raw ID as text.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "所属用户",
                    String.valueOf(m_oData.getUser() != null ? m_oData.getUser().
                                   toString() : ""),
                    String.valueOf(lUserID),
                    m_nClassBaseActionID + 10));
            }
            return m_oData.setUserID(new Long(lUserID));
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * 获得属性的值
     *
     * @param strName String
     * @return String[]
     */
    public String[] getProp(String strName) {
        // Returns all values of a multi-valued property, or an empty array when nothing is loaded,
        // so callers can iterate without a null check.
        if (m_oData != null) {
            return m_oData.getProp(strName);
        } else {
            return new String[0];
        }
    }

    /**
     * With nothing loaded, the caller's default is returned unchanged.
     */
    public boolean getPropBoolean(String strName, boolean bDefault) {
        if (m_oData != null) {
            return m_oData.getPropBoolean(strName, bDefault);
        } else {
            return bDefault;
        }
    }

    public double getPropDouble(String strName, double dDefault) {
        if (m_oData != null) {
            return m_oData.getPropDouble(strName, dDefault);
        } else {
            return -1;
        }
    }

    public int getPropInt(String strName, int dDefault) {
        if (m_oData != null) {
            return m_oData.getPropInt(strName, dDefault);
        } else {
            return -1;
        }
    }

    public long getPropLong(String strName, long lDefault) {
        if (m_oData != null) {
            return m_oData.getPropLong(strName, lDefault);
        } else {
            return -1;
        }
    }

    public String getPropString(String strName) {
        if (m_oData != null) {
            return m_oData.getPropString(strName);
        } else {
            return "";
        }
    }

    public String getPropString(String strName, boolean bDefault) {
        if (m_oData != null) {
            return m_oData.getPropString(strName, bDefault);
        } else {
            return "";
        }
    }

    public String getPropText(String strName, boolean bDefault) {
        if (m_oData != null) {
            return m_oData.getPropText(strName, bDefault);
        } else {
            return "";
        }
    }

    /**
     * 获得指定属性年份
     *
     * @param strName String
     * @return int 对象未加载时返回-1
     */
    public int getPropTimeYear(String strName) {
        // This method and the other getPropTime* field getters return -1 when nothing is loaded,
        // so -1 cannot be told apart from a missing catalog.
        if (m_oData != null) {
            return m_oData.getPropTimeYear(strName);
        } else {
            return -1;
        }
    }

    public int getPropTimeMonth(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeMonth(strName);
        } else {
            return -1;
        }
    }

    public int getPropTimeDay(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeDay(strName);
        } else {
            return -1;
        }
    }

    public int getPropTimeHour(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeHour(strName);
        } else {
            return -1;
        }
    }

    public int getPropTimeMinute(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeMinute(strName);
        } else {
            return -1;
        }
    }

    public int getPropTimeSecond(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeSecond(strName);
        } else {
            return -1;
        }
    }

    public String getPropTimeStr(String strName) {
        if (m_oData != null) {
            return m_oData.getPropTimeStr(strName);
        } else {
            return "";
        }
    }

    public String getPropTimeStr(String strName, boolean bDefault) {
        if (m_oData != null) {
            return m_oData.getPropTimeStr(strName, bDefault);
        } else {
            return "";
        }
    }

    public String getPropTimeStr(String strName, String strFormat) {
        if (m_oData != null) {
            return m_oData.getPropTimeStr(strName, strFormat);
        } else {
            return "";
        }
    }

    public String getPropTimeStr(String strName, String strFormat,
                                 boolean bDefault) {
        if (m_oData != null) {
            return m_oData.getPropTimeStr(strName, strFormat, bDefault);
        } else {
            return "";
        }
    }

    /**
     * 设置一个属性
     *
     * @param strName String
     * @param strValue String
     * @return boolean
     */
    public boolean setProp(String strName, String strValue) {
        if (m_oData != null) {
            // For property setters, the event also needs a display name in propNameMap for
            // strName. That name is used as the event label, and all setters share offset 102.
            // Properties without a mapped name change silently.
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getPropString(strName),
                    strValue, m_nClassBaseActionID + 102));
            }
            return m_oData.setProp(strName, strValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * 设置一个属性
     *
     * @param strName String
     * @param arrValue String[]
     * @return boolean
     */
    public boolean setProp(String strName, String[] arrValue) {
        if (m_oData != null) {
            // Compares the stored and new arrays element by element, so writing the same values
            // again, such as ["a","b"] over ["a","b"], sends no event. The model setter is still
            // called in that case.
            boolean equals = Arrays.equals( m_oData.getProp(
                strName), arrValue);
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null && !equals) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getProp(strName),
                    arrValue, m_nClassBaseActionID + 102));
            }
            return m_oData.setProp(strName, arrValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropBoolean(String strName, boolean bValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                // The old value is read with a default of false, so a property that did not exist
                // yet is logged as changing from false.
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    new Boolean(m_oData.getPropBoolean(strName, false)),
                    new Boolean(bValue),
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropBoolean(strName, bValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropDouble(String strName, double dValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                // The old value is read with a default of -1, so a missing property is logged as
                // -1. The int and long setters below follow the same rule.
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    new Double(m_oData.getPropDouble(strName, -1)),
                    new Double(dValue),
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropDouble(strName, dValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropInt(String strName, int dValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    new Integer(m_oData.getPropInt(strName, -1)),
                    new Integer(dValue),
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropInt(strName, dValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropLong(String strName, long lValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    new Long(m_oData.getPropLong(strName, -1)),
                    new Long(lValue),
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropLong(strName, lValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropString(String strName, String strValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {

                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getPropString(strName), strValue,
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropString(strName, strValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    public boolean setPropText(String strName, String strValue) {
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {

                // The old text is read with a second argument of true before writing, so the
                // logged value comes from that same call.
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getPropText(strName, true), strValue,
                    m_nClassBaseActionID + 102));
            }
            return m_oData.setPropText(strName, strValue);
        } else {
            setErrorMessage("对象没有初始化。");
            return false;
        }
    }

    /**
     * 添加一个属性
     *
     * @param strName String
     * @param strValue String
     * @return boolean
     */
    public boolean addProp(String strName, String strValue) {
        if (m_oData != null) {
            // Adding a value uses offset 100. The old value is the whole current array, and the
            // new value is the single added string.
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getProp(strName), strValue, m_nClassBaseActionID +
                    100));
            }
            return m_oData.addProp(strName, strValue);
        } else {
            // Unlike the setters, an unloaded object makes this method return false without
            // recording an error message. deleteProp, deletePropAll and deletePropText do the
            // same.
            return false;
        }
    }

    /**
     * 删除一个属性所有值的属性表中所有这个属性
     *
     * @param strName String
     * @return boolean
     */
    public boolean deleteProp(String strName) {
        if (m_oData != null) {
            // Deletions use offset 101, with the current values as the old value and null as the
            // new value.
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getProp(strName), null, m_nClassBaseActionID + 101));
            }
            return m_oData.deleteProp(strName);

        } else {
            return false;
        }
    }

    public boolean deletePropAll(String strName) {
        if (m_oData != null) {
            // The gate still requires strName itself to have a mapped display name, but the label
            // is built from strName as a prefix description rather than from the mapped name.
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "删除属性前缀为：" + strName + " 的值",
                    "", null, m_nClassBaseActionID + 101));
            }
            return m_oData.deletePropAll(strName);

        } else {
            return false;
        }
    }

    /**
     * delete the Text data on attribute
     *
     * @param strName String
     * @return boolean
     */
    public boolean deletePropText(String strName) {
        if (m_oData != null) {
            // Logs the text value that is about to be removed, read with a second argument of
            // true, at offset 101.
            if (m_objSupport != null && m_nClassBaseActionID != -1 &&
                propNameMap.get(strName) != null) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    propNameMap.get(strName).toString(),
                    m_oData.getPropText(strName, true), null,
                    m_nClassBaseActionID + 101));
            }
            return m_oData.deletePropText(strName);

        } else {
            return false;
        }
    }

    /**
     * 把一个对象复制到另一个对象中
     *
     * @param objSource BaseCatalog
     * @return boolean
     */
    public boolean copy(BaseCatalog objSource) {
        // Both sides must be loaded: this one for m_oData to be non-null, and the source for getId
        // to be non-null. Each failure records its own message.
        if (m_oData == null) {
            setErrorMessage("数据未加载。");
            return false;
        }

        if (objSource == null || objSource.getId() == null) {
            setErrorMessage("源对象无效！");
            return false;
        }

        if (m_objSupport != null && m_nClassBaseActionID != -1) {
            // Sends this object's ID as the old value and the source ID as the new value, with
            // offset 16.
            m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                "复制对象", String.valueOf(getId()),
                String.valueOf(objSource.getId()), m_nClassBaseActionID + 16));
        }
        // Copies from the source's wrapped catalog, not through its public accessors, with a fixed
        // second argument of false.
        return m_oData.copy(objSource.m_oData, false);
    }

    /**
     * 把对象复制到某个数据源中,并返回复制后的新对象
     * @param strProviderName String
     * @return BaseCatalog
     */
    public BaseCatalog copyTo(String strProviderName) {
        if (m_oData == null) {
            setErrorMessage("数据未加载。");
            return null;
        }

        // A null copy result is returned as null, without an event or an error message.
        Catalog object = (Catalog) m_oData.copyTo(strProviderName);
        if (object == null) {
            return null;
        }
        if (m_objSupport != null && m_nClassBaseActionID != -1) {
            // Uses offset 17, and the new value is formatted as provider-id, for example
            // "other-42".
            m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                "复制对象到", String.valueOf(getId()),
                strProviderName + '-' + String.valueOf(object.getObjectId()),
                m_nClassBaseActionID + 17));
        }
        // The returned wrapper loads the copy by its ID, which is assumed to be a Long, through
        // the two-argument constructor. It therefore has no event support and no UserMgr, whatever
        // this instance had.
        return new BaseCatalog(strProviderName, ( (Long) object.getObjectId()).
                               longValue());
    }

    /**
     * 把对象复制到某个数据源中,并返回复制后的新对象,同时可选是否复制子对象
     * @param strProviderName String
     * @param bRecurse boolean
     * @return BaseCatalog
     */
    public BaseCatalog copyTo(String strProviderName, boolean bRecurse) {
        if (m_oData == null) {
            setErrorMessage("数据未加载。");
            return null;
        }

        // Same flow as copyTo(String), with bRecurse passed on to the model copy.
        Catalog object = (Catalog) m_oData.copyTo(strProviderName, bRecurse);
        if (object == null) {
            return null;
        }
        if (m_objSupport != null && m_nClassBaseActionID != -1) {
            m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                "复制对象到", String.valueOf(getId()),
                strProviderName + '-' + String.valueOf(object.getObjectId()),
                m_nClassBaseActionID + 17));
        }
        return new BaseCatalog(strProviderName, ( (Long) object.getObjectId()).
                               longValue());

    }

    /**
     * 把一个资料放到该目录下
     *
     * @param lID long
     * @return CatalogDataRelation
     */
    public CatalogDataRelation addData(long lID) {
        // Links a data item by ID, sending its ID as the new value at offset 14. The item is
        // loaded through a BaseData for the same provider, and its wrapped object is passed to the
        // model.
        if (m_oData != null) {
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "添加马上生效对象", null, String.valueOf(lID),
                    m_nClassBaseActionID + 14));
            }
            return m_oData.addData(new BaseData(getProviderName(), lID).m_oData);
        } else {
            return null;
        }
    }

    /**
     * 返回本对象下所有的数据关联
     *
     * @return CatalogDataRelation[]
     */
    public CatalogDataRelation[] getDataRelation() {
        // Drains the FindResult into an array. The finally block closes the result even when a
        // cast fails. No data loaded or a null result gives an empty array.
        if (m_oData != null) {
            final FindResult fs = m_oData.findData();
            if (fs != null) {
                try {
                    final List ls = new ArrayList(fs.size());
                    final Iterator it = fs.iterator();
                    for (CatalogDataRelation rel; it.hasNext(); ) {
                        rel = (CatalogDataRelation)it.next();
                        ls.add(rel);
                    }
                    return (CatalogDataRelation[])ls.toArray(new CatalogDataRelation[0]);
                } finally {
                    fs.close();
                }
            }
        }
        return new CatalogDataRelation[0];
    }

    /**
     * 查找该对象下的指定的对象
     * @param lID long
     * @return CatalogDataRelation
     */
    public CatalogDataRelation getDataRelation(long lID) {
        if (m_oData != null) {
            // Looks up the relation by the data ID boxed as a Long. It returns null when nothing
            // is loaded.
            return m_oData.getDataRelation(new Long(lID));
        } else {
            return null;
        }
    }

    /**
     * Performs the same lookup as getDataRelation(long).
     */
    public CatalogDataRelation getDataRelationByID(long lID) {
        if (m_oData != null) {
            return m_oData.getDataRelation(new Long(lID));
        } else {
            return null;
        }
    }

    /**
     * 返回本对象下所有数据对象的ID
     *
     * @return long[]
     */
    public long[] getDataIDs() {
        // Builds the IDs of all linked data items in two passes. The first pass collects Data
        // objects while the FindResult is open. The second pass converts their IDs after it has
        // been closed.
        if (m_oData != null) {
            Data[] dtrcs = null;
            final FindResult fs = m_oData.findData();
            if (fs != null) {
                try {
                    if (fs.size() > 0) {
                        // The array is sized from fs.size() before iterating, so iteration is
                        // expected to yield exactly that many relations.
                        dtrcs = new Data[fs.size()];
                        int i = 0;
                        final Iterator it = fs.iterator();
                        for (CatalogDataRelation rel; it.hasNext(); ) {
                            rel = (CatalogDataRelation)it.next();
                            dtrcs[i++] = rel.getData();
                        }
                    }
                } finally {
                    fs.close();
                }
            }
            if (dtrcs != null) {
                long[] datas = new long[dtrcs.length];
                // Only Long IDs are copied. Any other ID type is logged and leaves 0 in that slot.
                // For example, three items whose second ID is a String give [id1, 0, id3].
                for (int i = 0; i < datas.length; i++) {
                    Object id = dtrcs[i].getObjectId();
                    if (id instanceof Long) {
                        datas[i] = (Long)id;
                    } else {
                        logger.error("数据对象只支持数据库实现：" + dtrcs[i].getClass());
                    }
                }
                return datas;
            }
        }
        return new long[0];
    }

    /**
     * 返回本对象下所有数据对象的ID
     *
     * @return long[]
     */
    public long[] getDataIDs(String providerName) {
        // Follows the same steps as getDataIDs(), but collects into a list, so the array length
        // comes from the items actually iterated.
        if (m_oData != null) {
            Data[] dtrcs = null;
            final FindResult fs = m_oData.findData();
            if (fs != null) {
                try {
                    if (fs.size() > 0) {
                        final List ls = new ArrayList(fs.size());
                        final Iterator it = fs.iterator();
                        for (CatalogDataRelation rel; it.hasNext(); ) {
                            rel = (CatalogDataRelation)it.next();
                            ls.add(rel.getData());
                        }
                        dtrcs = (Data[])ls.toArray(new Data[0]);
                    }
                } finally {
                    fs.close();
                }
            }
            if (dtrcs != null) {
                long[] datas = new long[dtrcs.length];
                for (int i = 0; i < datas.length; i++) {
                    Object id = dtrcs[i].getObjectId();
                    if (id instanceof Long) {
                        datas[i] = (Long)id;
                    } else {
                        logger.error("数据对象只支持数据库实现：" + dtrcs[i].getClass());
                    }
                }
                return datas;
            }
        }
        return new long[0];
    }

    /**
     * 把一个资料从该目录下删除
     *
     * @param lID long
     * @return boolean
     */
    public boolean deleteData(long lID) {
        if (m_oData != null) {
            // Unlinking uses offset 2, the same action as deleting the catalog itself, with the
            // data ID as the old value.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "删除对象", String.valueOf(lID), null,
                    m_nClassBaseActionID + 2));
            }
            return m_oData.removeData(new BaseData(m_strProviderName, lID).
                                      m_oData);
        } else {
            return false;
        }
    }

    /**
     * 为该对象添加一个下级
     *
     * @param lID long
     * @return boolean
     */
    public boolean addDown(long lID) {
        if (m_oData != null) {
            // Adds a child catalog at offset 15. The child is fetched through the cached
            // catalogMgr field rather than through getMgr.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "添加下级类别", null, String.valueOf(lID),
                    m_nClassBaseActionID + 15));
            }
            return m_oData.addDown( catalogMgr.get(new Long(lID)));
        } else {
            return false;
        }
    }

    /**
     * 获得本对象的所有上级对象的ID
     *
     * @param bSelf boolean
     * @return long[]
     */
    public long[] getAllUpID(boolean bSelf) {
        // Returns the IDs of the ancestor chain in the order the model gives it, including this
        // catalog when bSelf is true. Each ID is cast to Long.
        if (m_oData != null) {
            Catalog[] arrCata = m_oData.getAllUp(bSelf);
            if (arrCata != null) {
                long[] arr = new long[arrCata.length];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = ( (Long) arrCata[i].getObjectId()).longValue();
                }
                return arr;
            }
        }
        return new long[0];
    }

    /**
     * 当前和所有下级的ID
     *
     * @return long[]
     */
    public long[] findDownIDs(int level, final long[][] filter) {
        // Forwards level and filter to the model, then converts the result through LongList into a
        // primitive array.
        if (m_oData != null) {
            return new LongList(m_oData.findDownIDs(level, filter)).
                toLongArray();
        }
        return new long[0];
    }

    /**
     * 删除该对象
     *
     * @return boolean
     */
    public boolean delete() {
        boolean rslt = false;
        // Requires both a wrapped object and a loaded state, otherwise it records "未加载数据。" and
        // returns false.
        if (m_oData != null && m_oData.isLoad()) {
            rslt = m_oData.delete();
            // The event (offset 2) is sent after the delete call, whether or not it succeeded.
            if (m_objSupport != null && m_nClassBaseActionID != -1) {
                m_objSupport.firePropertyChange(m_objEvent.initPropChangeParam(
                    "删除对象", "", null, m_nClassBaseActionID + 2));
            }
            if (rslt == false) {
                // A failed delete exposes the manager's message, not the catalog's.
                setErrorMessage(getMgr().getErrorMessage());
            }
        } else {
            setErrorMessage("未加载数据。");
        }
        return rslt;
    }

    /**
     * 保存该对象的最基本的信息
     *
     * @return boolean
     */
    public boolean save() {
        // Returns false when nothing is loaded, without recording an error message.
        if (m_oData != null) {
            return m_oData.save();
        } else {
            return false;
        }
    }

    public long[] search(long lID, LinkedList llCondition) {
        return null;
    }

    /**
     * 创建目录，尚未实现，总是返回-1
     *
     * @param lID long
     * @param strName String
     * @param strNote String
     * @param strType String
     * @param lStartTime long
     * @param lEndTime long
     * @param nStatus int
     * @param htProp Hashtable
     * @param lUpID long
     * @return long
     */
    public long createCatalog(long lID, String strName, String strNote,
                              String strType, long lStartTime, long lEndTime,
                              int nStatus, Hashtable htProp, long lUpID) {
        Catalog oCatalog = null;

        if (oCatalog == null) {
            setErrorMessage(getMgr().getErrorMessage());
            return -1;
        } else {
            return (Long) oCatalog.getObjectId();
        }
    }

    public String getClassShowName() {
        return m_strClassShowName;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return m_objSupport;
    }

    public int getClassBaseActionID() {
        return m_nClassBaseActionID;
    }

    /**
     * Maps property names to display names. Besides labelling events, a non-null entry is what
     * allows any property-change event to fire.
     */
    public Map getPropNameMap() {
        return propNameMap;
    }

    public Map getPropValueNameMap() {
        return propValueNameMap;
    }

    public Map getUserActionMap() {
        return userActionMap;
    }

    /**
     * Accepts any value. Setting -1 turns off every change event of this instance, and other
     * values shift all the offsets used above.
     */
    public void setClassBaseActionID(int classBaseActionID) throws
        FWException {
        this.m_nClassBaseActionID = classBaseActionID;

    }

    /**
     * Every value must be a Long between 199 and 499 inclusive. For example, 200 passes, while 500
     * or 150 throws FWException with code 100.
     */
    public void setUserActionMap(Map userActionMap) throws FWException {
        Collection c = userActionMap != null ? userActionMap.values() : null;
        Iterator it = c != null ? c.iterator() : null;

        // The map is stored before the values are checked, so it stays in place even when the
        // exception is thrown.
        this.userActionMap = userActionMap;

        long l = -1;
        while (it != null && it.hasNext()) {
            try {
                // A value that is not a Long is logged and treated as -1, which then fails the
                // range check and throws.
                l = ( (Long) it.next()).longValue();
            } catch (Exception ex) {
                l = -1;
                logger.error("事件ID格式有误", ex);
            }
            if ( (l < 199) || (l > 499)) {
                throw new FWException("用户自定义事件ID冲突", 100);
            }
        }
    }

    /**
     * Determines which properties produce change events and what label they carry.
     */
    public void setPropNameMap(Map propertieNameMap) {
        this.propNameMap = propertieNameMap;

    }

    public void setPropValueNameMap(Map propValueNameMap) {
        this.propValueNameMap = propValueNameMap;

    }

    public void setClassShowName(String classShowName) {
        this.m_strClassShowName = classShowName;
    }

    /**
     * Lets instances built without isLog start announcing changes, subject to the base action ID
     * not being -1.
     */
    public void setPropertyChangeSupport(PropertyChangeSupport support) {
        this.m_objSupport = support;
    }

    public PropertyChangeEvent getPropertyChangeEvent() {
        return null;
    }

    public void setPropertyChangeEvent(PropertyChangeEvent event) {}

}
