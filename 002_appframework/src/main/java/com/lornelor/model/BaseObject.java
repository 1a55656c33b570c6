/*
 * Base for persisted model objects. Each object is a row in its manager's table, with fixed
 * columns plus any columns a subclass adds. Its named properties live in M_PROP, keyed by the
 * one-character object type and the object ID. A property row has KIND V (many values per name,
 * ordered by SEQ) or T (one text value). Properties load lazily into two maps. Writes to a saved
 * object go to the database in a transaction before the maps change. Writes to an unsaved object
 * stay in the maps until save inserts the row and writes them out.
 */
package com.lornelor.model;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.user.User;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据对象：ID、名称、所有者、状态、生成及修改时间，以及按名称保存的属性（一个名称可有多个值）
 * 和文本属性。基本字段修改后须调用save写入；属性在对象已保存时立即写入，未保存时随save写入。
 */
public abstract class BaseObject implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The order matters: load reads these from row positions 0 to 5, and getColumnList puts them
     * first, so subclass columns start at index 6.
     */
    private static final String[] BASE_COLUMNS = {"ID", "NAME", "OWNER_ID", "STATUS", "GEN_TIME", "MOD_TIME"};

    /**
     * Left out of serialization. The provider name, table name and fallback error message are all
     * reached through it.
     */
    protected transient BaseObjectMgr m_objMgr;
    /**
     * Null until the object is inserted. save chooses between INSERT and UPDATE on it, and
     * property writes go to the database only when it is set.
     */
    protected Long m_id;
    protected String m_name = "";
    protected Long m_ownerId;
    protected int m_status;
    /**
     * Milliseconds since the epoch, with 0 meaning unset; formatTime turns 0 into "".
     */
    protected long m_genTime;
    protected long m_modTime;
    /**
     * Takes precedence over the manager's message when it is not empty.
     */
    private String errorMessage = "";
    /** 属性值，按名称，首次使用时读入 */
    private Map<String, List<String>> props;
    /** 文本属性，按名称 */
    private Map<String, String> texts;

    protected BaseObject(BaseObjectMgr mgr) {
        m_objMgr = mgr;
    }

    /** 属性表中区分对象种类的字符 */
    protected abstract char getObjectType();

    /** 本类在基本字段之外的字段 */
    protected String[] getExtraColumns() {
        return new String[0];
    }

    /** 本类在基本字段之外的字段值，与getExtraColumns对应 */
    protected Object[] getExtraValues() {
        return new Object[0];
    }

    /** 读入基本字段之外的字段，from为第一个的下标 */
    protected void loadExtra(String[] row, int from) {
    }

    /** 删除对象时一并删除的关联数据 */
    protected void deleteRelated(DatabaseManager db) throws FWException {
    }

    /** 查找时的默认次序 */
    protected String getDefaultOrder() {
        return "ID";
    }

    /**
     * 查找条件名（以下划线开头）对应的字段，不支持时返回null
     */
    protected String getColumn(String findName) {
        // Accepts names with or without a leading underscore and any letter case. Example:
        // "_owner" becomes "OWNER", is mapped to "OWNER_ID" and returned, while "_foo" gives null
        // because no base or extra column has that name.
        String column = findName.startsWith("_") ? findName.substring(1).toUpperCase() : findName.toUpperCase();
        if ("OWNER".equals(column)) {
            column = "OWNER_ID";
        }
        List<String> columns = new ArrayList<String>(Arrays.asList(BASE_COLUMNS));
        columns.addAll(Arrays.asList(getExtraColumns()));
        return columns.contains(column) ? column : null;
    }

    /**
     * Builds the select list whose positions load expects, for example
     * "ID,NAME,OWNER_ID,STATUS,GEN_TIME,MOD_TIME" followed by ",X" for each extra column X.
     */
    final String getColumnList() {
        StringBuilder buf = new StringBuilder();
        for (String c : BASE_COLUMNS) {
            buf.append(buf.length() > 0 ? "," : "").append(c);
        }
        for (String c : getExtraColumns()) {
            buf.append(',').append(c);
        }
        return buf.toString();
    }

    final void load(String[] row) {
        m_id = toLong(row[0]);
        m_name = row[1] != null ? row[1] : "";
        m_ownerId = toLong(row[2]);
        // Null status and time columns become 0, and a null name becomes "".
        m_status = row[3] != null ? Integer.parseInt(row[3]) : 0;
        m_genTime = row[4] != null ? Long.parseLong(row[4]) : 0L;
        m_modTime = row[5] != null ? Long.parseLong(row[5]) : 0L;
        loadExtra(row, BASE_COLUMNS.length);
        // The caches are dropped so properties are read again for the freshly loaded ID.
        props = null;
        texts = null;
    }

    /**
     * 转为Long，null或非数字时返回null
     */
    public static Long toLong(Object id) {
        if (id instanceof Long) {
            return (Long) id;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null) {
            try {
                return Long.valueOf(id.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Object getObjectId() {
        return m_id;
    }

    public BaseObjectMgr getObjectMgr() {
        return m_objMgr;
    }

    public String getProviderName() {
        return m_objMgr.getProviderName();
    }

    public String getErrorMessage() {
        // The object's own message wins; otherwise the manager's message is shown.
        return errorMessage != null && errorMessage.length() > 0 ? errorMessage : m_objMgr.getErrorMessage();
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 对象是否已在数据库中
     */
    public boolean isLoad() {
        return m_id != null;
    }

    public String getName() {
        return m_name;
    }

    public boolean setName(String name) {
        m_name = name != null ? name : "";
        return true;
    }

    public int getStatus() {
        return m_status;
    }

    public boolean setStatus(int status) {
        m_status = status;
        return true;
    }

    /**
     * 所有者（同一数据提供者中的用户），没有时返回null
     */
    public User getUser() {
        // The owner is looked up in the user manager of this object's own provider, not of any
        // other.
        return m_ownerId != null ? ModelFactory.getUserMgr(getProviderName()).get(m_ownerId) : null;
    }

    public boolean setUserID(Long userId) {
        m_ownerId = userId;
        return true;
    }

    public long getGenTime() {
        return m_genTime;
    }

    public String getGenTimeStr() {
        return getGenTimeStr(DEFAULT_TIME_FORMAT);
    }

    public String getGenTimeStr(String format) {
        return formatTime(m_genTime, format);
    }

    public long getModTime() {
        return m_modTime;
    }

    public String getModTimeStr() {
        return getModTimeStr(DEFAULT_TIME_FORMAT);
    }

    public String getModTimeStr(String format) {
        return formatTime(m_modTime, format);
    }

    protected static String formatTime(long time, String format) {
        // Builds a new formatter on every call, so no SimpleDateFormat instance is shared. A null
        // format falls back to DEFAULT_TIME_FORMAT.
        return time > 0 ? new SimpleDateFormat(format != null ? format : DEFAULT_TIME_FORMAT).format(new java.util.Date(time)) : "";
    }

    /**
     * 保存基本字段：新对象插入（同时写入已设置的属性），已有对象更新
     */
    public boolean save() {
        // One timestamp serves MOD_TIME and, on insert, GEN_TIME, so a new object gets equal
        // generation and modification times.
        final long now = System.currentTimeMillis();
        // Captured before the transaction because run assigns m_id; the catch block needs it to
        // undo a failed insert.
        final boolean isNew = m_id == null;
        try {
            BaseObjectMgr.executeInTransaction(getProviderName(), new BaseObjectMgr.Work<Object>() {
                public Object run(DatabaseManager db) throws FWException {
                    String[] extra = getExtraColumns();
                    Object[] values = getExtraValues();
                    // The order name, owner, status, MOD_TIME, extras matches both the INSERT
                    // column list and the UPDATE SET list. Example with one extra column X: INSERT
                    // INTO T(NAME,OWNER_ID,STATUS,MOD_TIME,X,GEN_TIME,ID) VALUES(?,?,?,?,?,?,?),
                    // with GEN_TIME and ID appended last.
                    List<Object> params = new ArrayList<Object>();
                    params.add(m_name);
                    params.add(m_ownerId);
                    params.add(m_status);
                    params.add(now);
                    params.addAll(Arrays.asList(values));
                    if (m_id == null) {
                        // The new ID is taken through the same db handle as the insert.
                        long id = BaseObjectMgr.nextId(db);
                        StringBuilder sql = new StringBuilder("INSERT INTO ").append(m_objMgr.getTableName())
                            .append("(NAME,OWNER_ID,STATUS,MOD_TIME");
                        for (String c : extra) {
                            sql.append(',').append(c);
                        }
                        sql.append(",GEN_TIME,ID) VALUES(?,?,?,?");
                        for (int n = 0; n < extra.length; n++) {
                            sql.append(",?");
                        }
                        sql.append(",?,?)");
                        params.add(now);
                        params.add(id);
                        BaseObjectMgr.update(db, sql.toString(), params.toArray());
                        // Must be set before writeProps, because insertValues binds m_id as
                        // OBJ_ID.
                        m_id = id;
                        m_genTime = now;
                        // Writes the properties and texts that were set while the object was
                        // unsaved and held only in the maps.
                        writeProps(db);
                    } else {
                        StringBuilder sql = new StringBuilder("UPDATE ").append(m_objMgr.getTableName())
                            .append(" SET NAME=?,OWNER_ID=?,STATUS=?,MOD_TIME=?");
                        for (String c : extra) {
                            sql.append(',').append(c).append("=?");
                        }
                        sql.append(" WHERE ID=?");
                        params.add(m_id);
                        // Zero updated rows means no row has this ID, so the work throws instead
                        // of reporting success.
                        if (BaseObjectMgr.update(db, sql.toString(), params.toArray()) == 0) {
                            throw new FWException("对象不存在：" + m_id);
                        }
                    }
                    return null;
                }
            });
            // Updated only after the transaction returns, so a failed save leaves the old
            // modification time.
            m_modTime = now;
            return true;
        } catch (ModelException e) {
            // A failed insert puts the object back to unsaved. Its property maps are dropped too,
            // and with m_id null the next read rebuilds them as empty maps.
            if (isNew) {
                m_id = null;
                props = null;
                texts = null;
            }
            setErrorMessage("保存失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 删除对象及其属性和关联
     */
    public boolean delete() {
        if (m_id == null) {
            setErrorMessage("对象未保存。");
            return false;
        }
        try {
            int rows = BaseObjectMgr.executeInTransaction(getProviderName(), new BaseObjectMgr.Work<Integer>() {
                public Integer run(DatabaseManager db) throws FWException {
                    // Order: related data first, then this object's M_PROP rows, then its own row.
                    // The row count of the last DELETE decides success.
                    deleteRelated(db);
                    BaseObjectMgr.update(db, "DELETE FROM M_PROP WHERE OBJ_TYPE=? AND OBJ_ID=?", String.valueOf(getObjectType()), m_id);
                    return BaseObjectMgr.update(db, "DELETE FROM " + m_objMgr.getTableName() + " WHERE ID=?", m_id);
                }
            });
            if (rows == 0) {
                setErrorMessage("对象不存在：" + m_id);
                return false;
            }
            // Clearing the ID makes isLoad false, and any later save inserts a new row.
            m_id = null;
            return true;
        } catch (ModelException e) {
            setErrorMessage("删除失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 从源对象复制名称、状态和属性到本对象并保存
     *
     * @param source 源对象，须为同类对象
     * @param recurse 是否同时复制下级对象（只对有下级的对象有效）
     */
    public boolean copy(BaseObject source, boolean recurse) {
        // Requires exactly the same class; a subclass or superclass instance is rejected.
        if (source == null || source.getClass() != getClass()) {
            setErrorMessage("源对象无效！");
            return false;
        }
        copyFields(source);
        // Saving before copying properties gives a new target its ID, so the property writes below
        // go straight to the database.
        if (!save()) {
            return false;
        }
        Map<String, List<String>> sp = source.getProps();
        // Removes names that the source lacks. It iterates over a copy of the keys because
        // deleteProp removes entries from the map.
        for (String name : new ArrayList<String>(getProps().keySet())) {
            if (!sp.containsKey(name) && !deleteProp(name)) {
                return false;
            }
        }
        for (Map.Entry<String, List<String>> e : sp.entrySet()) {
            // setProp replaces all existing values of the name, so the target ends with exactly
            // the source's values.
            if (!setProp(e.getKey(), e.getValue().toArray(new String[0]))) {
                return false;
            }
        }
        Map<String, String> st = source.getTexts();
        for (String name : new ArrayList<String>(getTexts().keySet())) {
            if (!st.containsKey(name) && !deletePropText(name)) {
                return false;
            }
        }
        for (Map.Entry<String, String> e : st.entrySet()) {
            if (!setPropText(e.getKey(), e.getValue())) {
                return false;
            }
        }
        // copyChildren runs only when recurse is true. Stopping at the first failure leaves any
        // earlier writes in place.
        return !recurse || copyChildren(source);
    }

    /**
     * 复制到另一个数据提供者，返回新对象，失败返回null
     */
    public Object copyTo(String providerName) {
        return copyTo(providerName, false);
    }

    /**
     * 复制到另一个数据提供者，可同时复制下级对象，返回新对象，失败返回null
     */
    public Object copyTo(String providerName, boolean recurse) {
        // The target keeps this object's owner ID. copy then saves it in the other provider, and
        // any error is reported on this object.
        BaseObject o = newCopyTarget(providerName);
        o.m_ownerId = m_ownerId;
        if (!o.copy(this, recurse)) {
            setErrorMessage("复制失败：" + o.getErrorMessage());
            return null;
        }
        return o;
    }

    /** 在指定数据提供者中建立同类的新对象 */
    protected abstract BaseObject newCopyTarget(String providerName);

    /** 复制基本字段（不含ID、所有者和时间） */
    protected void copyFields(BaseObject source) {
        // ID, owner and times are left alone, so a copy target keeps its own identity.
        m_name = source.m_name;
        m_status = source.m_status;
    }

    /** 复制下级对象 */
    protected boolean copyChildren(BaseObject source) {
        return true;
    }

    // ---------------------------------------------------------------- 属性

    private Map<String, List<String>> getProps() {
        if (props == null) {
            loadProps();
        }
        return props;
    }

    private Map<String, String> getTexts() {
        if (texts == null) {
            loadProps();
        }
        return texts;
    }

    /**
     * Both maps are filled from one query. Rows of KIND "T" go to texts, where the last row per
     * name wins; all other rows are appended per name in SEQ order. An unsaved object gets empty
     * maps.
     */
    private void loadProps() {
        Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
        Map<String, String> t = new LinkedHashMap<String, String>();
        if (m_id != null) {
            List<String[]> rows = BaseObjectMgr.query(getProviderName(),
                "SELECT NAME,KIND,PROP_VALUE FROM M_PROP WHERE OBJ_TYPE=? AND OBJ_ID=? ORDER BY NAME,SEQ",
                String.valueOf(getObjectType()), m_id);
            for (String[] row : rows) {
                String value = row[2] != null ? row[2] : "";
                if ("T".equals(row[1])) {
                    t.put(row[0], value);
                } else {
                    List<String> l = p.get(row[0]);
                    if (l == null) {
                        p.put(row[0], l = new ArrayList<String>());
                    }
                    l.add(value);
                }
            }
        }
        props = p;
        texts = t;
    }

    /**
     * Called only from the insert path of save; every name starts at SEQ 0.
     */
    private void writeProps(DatabaseManager db) throws FWException {
        if (props != null) {
            for (Map.Entry<String, List<String>> e : props.entrySet()) {
                insertValues(db, e.getKey(), "V", e.getValue(), 0);
            }
        }
        if (texts != null) {
            for (Map.Entry<String, String> e : texts.entrySet()) {
                insertValues(db, e.getKey(), "T", Arrays.asList(e.getValue()), 0);
            }
        }
    }

    /**
     * SEQ counts up from seq. Example: values [a, b] with seq 3 are written as SEQ 3 and 4.
     */
    private void insertValues(DatabaseManager db, String name, String kind, List<String> values, int seq) throws FWException {
        for (String v : values) {
            BaseObjectMgr.update(db, "INSERT INTO M_PROP(OBJ_TYPE,OBJ_ID,NAME,KIND,SEQ,PROP_VALUE) VALUES(?,?,?,?,?,?)",
                String.valueOf(getObjectType()), m_id, name, kind, seq++, v);
        }
    }

    /**
     * 写入一个属性：replace为真时先删除原有值，values为null表示只删除
     */
    private boolean writeProp(final String name, final String kind, final List<String> values, final boolean replace) {
        // An empty or null name is rejected before anything is written.
        if (name == null || name.length() == 0) {
            setErrorMessage("属性名为空。");
            return false;
        }
        if (m_id != null) {
            // An append continues after the values already held. Example: a name with 2 values
            // gets SEQ 2 for the next addProp, and a replace always starts at 0.
            final int seq = replace || !getProps().containsKey(name) ? 0 : getProps().get(name).size();
            try {
                BaseObjectMgr.executeInTransaction(getProviderName(), new BaseObjectMgr.Work<Object>() {
                    public Object run(DatabaseManager db) throws FWException {
                        if (replace) {
                            BaseObjectMgr.update(db, "DELETE FROM M_PROP WHERE OBJ_TYPE=? AND OBJ_ID=? AND NAME=? AND KIND=?",
                                String.valueOf(getObjectType()), m_id, name, kind);
                        }
                        if (values != null) {
                            insertValues(db, name, kind, values, seq);
                        }
                        return null;
                    }
                });
            } catch (ModelException e) {
                setErrorMessage("属性保存失败：" + e.getMessage());
                props = null;
                texts = null;
                return false;
            }
        }
        // The in-memory maps change only after the database write succeeded, or directly when the
        // object is unsaved.
        if ("T".equals(kind)) {
            if (values == null) {
                getTexts().remove(name);
            } else {
                // A text property keeps just the first of the given values.
                getTexts().put(name, values.get(0));
            }
        } else if (values == null) {
            getProps().remove(name);
        } else {
            // A replace starts a fresh list; an append adds to the existing list, or creates one
            // if the name is new.
            List<String> l = replace ? null : getProps().get(name);
            if (l == null) {
                getProps().put(name, l = new ArrayList<String>());
            }
            l.addAll(values);
        }
        return true;
    }

    /**
     * 属性的全部值，没有时返回空数组
     */
    public String[] getProp(String name) {
        // Returns a new array, so callers cannot change the cached values.
        List<String> l = getProps().get(name);
        return l != null ? l.toArray(new String[l.size()]) : new String[0];
    }

    private String getFirst(String name) {
        List<String> l = getProps().get(name);
        // The typed getters below read only this first value of a multi-valued property.
        return l != null && l.size() > 0 ? l.get(0) : null;
    }

    public boolean getPropBoolean(String name, boolean defaultValue) {
        String v = getFirst(name);
        if (v != null) {
            v = v.trim();
            // Example: " 1 " gives true and "FALSE" gives false, while "yes" falls back to
            // defaultValue.
            if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
                return true;
            }
            if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
                return false;
            }
        }
        return defaultValue;
    }

    public double getPropDouble(String name, double defaultValue) {
        try {
            String v = getFirst(name);
            // A missing value or text that fails to parse both return defaultValue.
            return v != null ? Double.parseDouble(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getPropInt(String name, int defaultValue) {
        try {
            String v = getFirst(name);
            return v != null ? Integer.parseInt(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getPropLong(String name, long defaultValue) {
        try {
            String v = getFirst(name);
            return v != null ? Long.parseLong(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 属性的第一个值，没有时返回""
     */
    public String getPropString(String name) {
        return getPropString(name, true);
    }

    /**
     * @param enableQuotation 为false时双引号转为&amp;quot;，以便放入HTML属性中
     */
    public String getPropString(String name, boolean enableQuotation) {
        String v = getFirst(name);
        return quote(v != null ? v : "", enableQuotation);
    }

    public String getPropText(String name, boolean enableQuotation) {
        String v = getTexts().get(name);
        return quote(v != null ? v : "", enableQuotation);
    }

    private static String quote(String v, boolean enableQuotation) {
        // Only double quotes are replaced. Example: a"b becomes a&quot;b when enableQuotation is
        // false.
        return enableQuotation ? v : v.replace("\"", "&quot;");
    }

    /**
     * 时间属性：值为毫秒数或yyyy-MM-dd[ HH:mm[:ss]]格式的时间，无法识别时返回null
     */
    private Calendar getPropTime(String name) {
        String v = getFirst(name);
        if (v == null || (v = v.trim()).length() == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        try {
            // A value made only of digits is always taken as milliseconds, never as formatted
            // text.
            c.setTimeInMillis(Long.parseLong(v));
            return c;
        } catch (NumberFormatException e) {
            // 按格式识别
        }
        // The longest pattern is tried first. SimpleDateFormat.parse may stop before the end of
        // the text, so "yyyy-MM-dd" tried first would accept a full timestamp and drop its time.
        for (String f : new String[] {DEFAULT_TIME_FORMAT, "yyyy-MM-dd HH:mm", DEFAULT_DATE_FORMAT}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                format.setLenient(false);
                c.setTime(format.parse(v));
                return c;
            } catch (ParseException e) {
                // 试下一个格式
            }
        }
        return null;
    }

    private int getPropTimeField(String name, int field) {
        Calendar c = getPropTime(name);
        // Calendar.MONTH counts from 0, so 1 is added (March gives 2, returned as 3). A missing or
        // unreadable value gives -1.
        return c != null ? c.get(field) + (field == Calendar.MONTH ? 1 : 0) : -1;
    }

    public int getPropTimeYear(String name) {
        return getPropTimeField(name, Calendar.YEAR);
    }

    public int getPropTimeMonth(String name) {
        return getPropTimeField(name, Calendar.MONTH);
    }

    public int getPropTimeDay(String name) {
        return getPropTimeField(name, Calendar.DAY_OF_MONTH);
    }

    public int getPropTimeHour(String name) {
        return getPropTimeField(name, Calendar.HOUR_OF_DAY);
    }

    public int getPropTimeMinute(String name) {
        return getPropTimeField(name, Calendar.MINUTE);
    }

    public int getPropTimeSecond(String name) {
        return getPropTimeField(name, Calendar.SECOND);
    }

    public String getPropTimeStr(String name) {
        return getPropTimeStr(name, DEFAULT_TIME_FORMAT, false);
    }

    public String getPropTimeStr(String name, boolean onlyDate) {
        return getPropTimeStr(name, DEFAULT_TIME_FORMAT, onlyDate);
    }

    public String getPropTimeStr(String name, String format) {
        return getPropTimeStr(name, format, false);
    }

    /**
     * @param onlyDate 为true时只取格式中第一个空格前的日期部分
     */
    public String getPropTimeStr(String name, String format, boolean onlyDate) {
        Calendar c = getPropTime(name);
        if (c == null) {
            return "";
        }
        if (format == null) {
            format = DEFAULT_TIME_FORMAT;
        }
        // Example: "yyyy-MM-dd HH:mm:ss" is cut to "yyyy-MM-dd". A format that begins with a space
        // is not cut, because the test needs an index above 0.
        if (onlyDate && format.indexOf(' ') > 0) {
            format = format.substring(0, format.indexOf(' '));
        }
        return new SimpleDateFormat(format).format(c.getTime());
    }

    public boolean setProp(String name, String value) {
        // A null value is stored as "", so the name stays present with one empty value.
        return writeProp(name, "V", Arrays.asList(value != null ? value : ""), true);
    }

    public boolean setProp(String name, String[] values) {
        // A null array deletes the property instead of storing nothing.
        return values == null ? deleteProp(name) : writeProp(name, "V", Arrays.asList(values), true);
    }

    public boolean setPropBoolean(String name, boolean value) {
        return setProp(name, String.valueOf(value));
    }

    public boolean setPropDouble(String name, double value) {
        return setProp(name, String.valueOf(value));
    }

    public boolean setPropInt(String name, int value) {
        return setProp(name, String.valueOf(value));
    }

    public boolean setPropLong(String name, long value) {
        return setProp(name, String.valueOf(value));
    }

    public boolean setPropString(String name, String value) {
        return setProp(name, value);
    }

    public boolean setPropText(String name, String value) {
        return writeProp(name, "T", Arrays.asList(value != null ? value : ""), true);
    }

    /**
     * 为属性增加一个值
     */
    public boolean addProp(String name, String value) {
        // Appends with replace false, so existing values keep their SEQ and the new value follows
        // them.
        return writeProp(name, "V", Arrays.asList(value != null ? value : ""), false);
    }

    public boolean deleteProp(String name) {
        // Null values with replace true deletes all V rows of the name and removes it from the
        // map.
        return writeProp(name, "V", null, true);
    }

    /**
     * 删除名称以prefix开头的全部属性
     */
    public boolean deletePropAll(String prefix) {
        // Iterates over a copy of the keys because deleteProp removes entries; a null prefix
        // matches every name. It stops at the first failure, and deletions already done remain.
        for (String name : new ArrayList<String>(getProps().keySet())) {
            if (name.startsWith(prefix != null ? prefix : "") && !deleteProp(name)) {
                return false;
            }
        }
        return true;
    }

    public boolean deletePropText(String name) {
        // Removes only the T rows of the name; value properties of the same name are untouched.
        return writeProp(name, "T", null, true);
    }

    @Override
    public String toString() {
        // Shows the ID and name, with "null" for the ID of an unsaved object.
        return getClass().getSimpleName() + '[' + m_id + ',' + m_name + ']';
    }
}
