/*
 * Provides a generic data-access base for ParentObject entities, where each subclass names its
 * entity class and every operation runs through one DatabaseManager broker held by the instance.
 * Public operations such as add, update, delete, get, getAll and the getQuery* family run their
 * statement on the broker, read the rows, copy each row into a clone of a template entity through
 * convert or fetchNextObject, and close the broker in a finally block. The variants whose names
 * start with an underscore do the same work but never start, commit or close anything, so a caller
 * can chain several of them between startTransaction and commitTransaction or rollbackTransaction
 * and then close. m_dataSum and m_errorMessage are instance fields that each call overwrites, so
 * their values describe only the most recent operation on that instance. New primary keys come
 * from an Oracle sequence or from SequenceHelper, depending on the sequence flag fixed at
 * construction.
 */
package com.lornelor.appframework.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Paging;
import com.lornelor.appframework.util.QueryObject;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the entity type that the typed get, getAll and getData methods return; the unchecked casts
 * from ParentObject to T hold only when getDataClass and the items passed in really are T.
 */
@SuppressWarnings("unchecked")
public abstract class ParentHelper<T extends ParentObject> {

    private static final Logger logger = LoggerFactory.getLogger(ParentHelper.class);

    /**
     * Default page size, read from configuration with a fallback of 10. Nothing else in this class
     * reads it: get(Paging) takes its size from the Paging object instead.
     */
    private int m_itemsPerPage = Configuration.get("system.display.records.per.page", 10);
    /**
     * Every statement, fetch and transaction call goes through this one broker. The no-argument
     * fetch methods read from whatever statement the broker performed last, so on one instance the
     * perform and fetch steps of two queries must not interleave.
     */
    private DatabaseManager m_broker;
    /**
     * Chooses the key generator in generateId: true calls generateOracleId with the item's
     * sequence name, false calls generateNonOracleID with its table name.
     */
    private boolean m_isUseOracleSequence;
    // 查询、删除、更新、新增受影响的数据条数
    private long m_dataSum = 0;
    // 记录操作时产生的异常信息
    private String m_errorMessage = "";


    /**
     * 实际的业务实体类，用于指定业务实体的Class实例，由子类的helper类指定提供
     */
    public abstract Class<?> getDataClass();

    /**
     * Builds a broker from the app.db.* configuration keys. The sequence flag first tries
     * app.db.use.oracle.sequence, then the global db.use.oracle.sequence, and finally false.
     */
    public ParentHelper() {
        m_broker = new DatabaseManager(Configuration.get("app.db.datasource"), Configuration.get("app.db.pool.name"),
                Configuration.get("app.db.providername"), Configuration.get("app.db.tablename.prefix"));
        m_isUseOracleSequence = Configuration.get("app.db.use.oracle.sequence", Configuration.get("db.use.oracle.sequence", false));
        if (logger.isDebugEnabled()) {
            logger.debug("{}使用Oracle的Sequence", m_isUseOracleSequence ? "" : "不");
        }
    }

    /**
     * Reuses a broker passed in by the caller, so several helpers can work inside the same broker
     * transaction. Because close() closes this broker, closing any one of those helpers also
     * closes the broker they share.
     */
    public ParentHelper(DatabaseManager broker) {
        m_broker = broker;
        m_isUseOracleSequence = Configuration.get("app.db.use.oracle.sequence", Configuration.get("db.use.oracle.sequence", false));
        if (logger.isDebugEnabled()) {
            logger.debug("{}使用Oracle的Sequence", m_isUseOracleSequence ? "" : "不");
        }
    }

    /**
     * A null or empty dbConfName selects the prefix "db". For example, "report" reads
     * app.report.datasource, app.report.pool.name, app.report.providername and
     * app.report.tablename.prefix. The sequence flag falls back to the global
     * db.use.oracle.sequence key.
     */
    public ParentHelper(String dbConfName) {
        this(Configuration.get("app." + (dbConfName != null && dbConfName.length() > 0 ? dbConfName : "db") + ".datasource"),
                Configuration.get("app." + (dbConfName != null && dbConfName.length() > 0 ? dbConfName : "db") + ".pool.name"),
                Configuration.get("app." + (dbConfName != null && dbConfName.length() > 0 ? dbConfName : "db") + ".providername"),
                Configuration.get("app." + (dbConfName != null && dbConfName.length() > 0 ? dbConfName : "db") + ".tablename.prefix"),
                Configuration.get("app." + (dbConfName != null && dbConfName.length() > 0 ? dbConfName : "db") + ".use.oracle.sequence", Configuration.get("db.use.oracle.sequence", false)));
    }

    /**
     * Same as the five-argument constructor with a null table prefix.
     */
    public ParentHelper(String dataSourceName, String dbPoolName, String providerName, boolean isUseOracleSequence) {
        this(dataSourceName, dbPoolName, providerName, null, isUseOracleSequence);
    }

    /**
     * Creates a broker of its own from explicit settings rather than from configuration, so only
     * the caller's flag decides which key generator is used.
     */
    public ParentHelper(String dataSourceName, String dbPoolName, String providerName, String tablePrefix, boolean isUseOracleSequence) {
        m_broker = new DatabaseManager(dataSourceName, dbPoolName, providerName, tablePrefix);
        m_isUseOracleSequence = isUseOracleSequence;
        if (logger.isDebugEnabled()) {
            logger.debug("{}使用Oracle的Sequence", m_isUseOracleSequence ? "" : "不");
        }
    }

    /**
     * Only drops the reference to the broker and never closes it, so callers still have to call
     * close() or one of the closeWithNoException methods themselves.
     */
    @Override
    protected void finalize() {
        m_broker = null;
    }

    /**
     * 获取最后一次操作产生的异常信息
     */
    public final String getErrorMessage() {
        return m_errorMessage;
    }

    public final void setErrorMessage(String errorMessage) {
        this.m_errorMessage = errorMessage;
    }

    /**
     * The event's property name is propName followed by the item's class show name, and its action
     * id is the item's base action id plus actionId. _add passes 1 and _delete passes 2, so adding
     * a record on an entity with base 100 produces action 101.
     */
    public final void firePropertyChange(ParentObject item, String propName, Object oldValue, Object newValue, int actionId) {
        item.getPropertyChangeSupport().firePropertyChange(item.getPropChangeEvent()
                .initPropChangeParam(propName + item.getClassShowName(), oldValue, newValue, item.getClassBaseActionID()
                        + actionId));
    }

    /**
     * With no parameter values the query is marked not prepared, and any types passed in are
     * ignored. Otherwise the type array is made exactly as long as the values. Missing types
     * become VARCHAR and extra types are dropped: three values with types [INTEGER] give [INTEGER,
     * VARCHAR, VARCHAR]. When the lengths already match, the caller's own array is stored as it
     * is.
     */
    protected final QueryObject makeQuery(String strSQL, String[] paraValues, int[] paraTypes) {
        QueryObject objQuery = new QueryObject();
        objQuery.setQueryString(strSQL);
        if (paraValues != null && paraValues.length > 0) {
            objQuery.setParaValues(paraValues);
            int[] arrayTypes = null;
            if (paraTypes == null || paraTypes.length != paraValues.length) {
                // 保证参数类型数组与参数值数组一一对应
                arrayTypes = new int[paraValues.length];
                for (int i = 0; i < arrayTypes.length; i++) {
                    if (paraTypes != null && i < paraTypes.length) {
                        arrayTypes[i] = paraTypes[i];
                    } else {
                        arrayTypes[i] = Types.VARCHAR;
                    }
                }
            } else {
                arrayTypes = paraTypes;
            }
            objQuery.setParaTypes(arrayTypes);
            objQuery.setIsPrepared(true);
        } else {
            objQuery.setIsPrepared(false);
        }
        return objQuery;
    }

    /**
     * 启动一个事务控制。<br>
     *
     * 要进行事务控制，必须首先调用此方法。<br>
     * 系统进行事务控制时，要严格保证这些方法的调用次序：
     * <pre>
     *     startTransaction()
     *         ...
     *     commitTransaction() / rollbackTransaction()
     *     broker.close()
     * </pre>
     */
    public final void startTransaction() throws FWException {
        // Must come first in the order startTransaction, work, commit or rollback, close. Every
        // public write method (add, update, delete, importData) calls it itself.
        m_broker.startTransaction();
    }

    /**
     * 提交在事务中进行的操作。<br>
     *
     * 系统进行事务控制时，要严格保证这些方法的调用次序：
     * <pre>
     *     startTransaction()
     *         ...
     *     commitTransaction() / rollbackTransaction()
     *     broker.close()
     * </pre>
     */
    public final void commitTransaction() throws FWException {
        m_broker.commitTransaction();
    }

    /**
     * 回滚事务中进行的操作。<br>
     *
     * 系统进行事务控制时，要严格保证这些方法的调用次序：
     * <pre>
     *     startTransaction()
     *         ...
     *     commitTransaction() / rollbackTransaction()
     *     broker.close()
     * </pre>
     */
    public final void rollbackTransaction() throws FWException {
        m_broker.rollbackTransaction();
    }

    /**
     * 关闭此数据库操作对象，必须在操作结束后调用该接口
     *
     * @exception FWException 当连接产生错误时抛出此异常
     */
    public void close() throws FWException {
        // Closes only the broker. It is a no-op when the broker is null.
        if (m_broker != null) {
            m_broker.close();
        }
    }

    /**
     * 关闭与此数据库操作中建立的数据库连接及创建的数据集和语句对象，必须在每次操作结束后调用。
     */
    public void close(ResultSet rs, Statement statement) throws FWException {
        // Each close runs in its own try block, so a failure closing the result set is only logged
        // and does not stop the statement from being closed. A failure closing the broker is not
        // caught and reaches the caller as FWException.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            logger.error("关闭数据集异常。", e);
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception e) {
            logger.error("关闭Statement异常。", e);
        }
        if (m_broker != null) {
            m_broker.close();
        }
    }

    /**
     * 无异常关闭与此数据库操作中建立的数据库连接及创建的数据集和语句对象，必须在每次操作结束后调用
     *
     * @return 关闭成功，返回true，否则返回false
     */
    public boolean closeWithNoException(ResultSet rs, Statement stmt) {
        // Only a failure while closing the broker makes the result false. Failures closing the
        // result set or the statement are logged and still allow true.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            logger.error("关闭数据集异常。", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            logger.error("关闭Statement异常。", e);
        }
        try {
            if (m_broker != null) {
                m_broker.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 无异常关闭与此数据库操作中建立的数据库连接，必须在每次操作结束后调用
     *
     * @return 关闭成功，返回true，否则返回false
     */
    public boolean closeWithNoException() {
        try {
            if (m_broker != null) {
                m_broker.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Exposes the shared broker, so a caller can run raw operations inside the same transaction as
     * this helper.
     */
    public final DatabaseManager getBroker() {
        return m_broker;
    }

    /**
     * 创建数据类的新实例。
     */
    protected final ParentObject getData() throws FWException {
        // Instantiates getDataClass() through its no-argument constructor, wrapping any reflective
        // failure in FWException. If the instance is not a ParentObject, it throws with the class
        // name in the message.
        try {
            final Object objItem = getDataClass().newInstance();
            if (objItem instanceof ParentObject) {
                return (ParentObject) objItem;
            }
        } catch (Exception e) {
            throw new FWException(e);
        }
        throw new FWException("数据类：" + getDataClass() + "非ParentObject子类。");
    }

    public final int getItemsPerPage() {
        return m_itemsPerPage;
    }

    public final void setItemsPerPage(int itemsPerPage) {
        this.m_itemsPerPage = itemsPerPage;
    }

    /**
     * Like the other accessors below, this delegates to the broker and reports its current
     * settings.
     */
    public final String getDataSource() {
        return m_broker.getDataSource();
    }

    public final String getDbPoolName() {
        return m_broker.getDbPoolName();
    }

    public final String getProviderName() {
        return m_broker.getProviderName();
    }

    public final void setProviderName(String providerName) {
        m_broker.setProviderName(providerName);
    }

    /**
     * The number of rows affected or read by the last operation that sets it. A failed call can
     * leave it at 0 or at a value from an earlier call.
     */
    public final long getDataSum() {
        return m_dataSum;
    }

    public final void setDataSum(long m_dataSum) {
        this.m_dataSum = m_dataSum;
    }

    public final boolean isUseOracleSequence() {
        return m_isUseOracleSequence;
    }

    public final void setUseOracleSequence(boolean isUseOracleSequence) {
        this.m_isUseOracleSequence = isUseOracleSequence;
    }

    /**
     * 采用Oracle的SEQUENCE的NextVal生成下一个序列主键值，序列不存在时改用_SEQ与_SEQUENCE的另一种命名重试
     *
     * @param sequenceName 序列名称
     */
    public final String generateOracleId(String sequenceName) throws FWException {
        // Builds a NEXTVAL query for the sequence. If the first attempt throws FWException, the
        // name is switched between its _SEQ and _SEQUENCE forms and retried once. A name with
        // neither suffix, or a failing retry, ends in FWException.
        try {
            String sql = "SELECT " + sequenceName + ".NEXTVAL SEQ FROM DUAL";
            DatabaseManager.DatabaseResult dr = null;
            try {
                dr = m_broker.performSQL(m_broker.getConnection(false), sql, -1, -1, false, null);
            } catch (FWException e) {
                // 序列不存在时处理
                if (sequenceName.endsWith("_SEQ")) {
                    // The text up to the last underscore is kept and the other suffix is added:
                    // ORDER_SEQ becomes ORDER_SEQUENCE, and ORDER_SEQUENCE becomes ORDER_SEQ.
                    sequenceName = String.format("%s_SEQUENCE", sequenceName.substring(0, sequenceName.lastIndexOf('_')));
                } else if (sequenceName.endsWith("_SEQUENCE")) {
                    sequenceName = String.format("%s_SEQ", sequenceName.substring(0, sequenceName.lastIndexOf('_')));
                } else {
                    throw e;
                }
                sql = "SELECT " + sequenceName + ".NEXTVAL SEQ FROM DUAL";
                dr = m_broker.performSQL(m_broker.getConnection(false), sql, -1, -1, false, null);
            }
            // Reads the column aliased SEQ from the first row and returns it as text, for example
            // "1024".
            return dr.fetchNextObjs().get("SEQ").toString();
        } catch (Exception e) {
            // After a rename, the name logged here is the second form that was tried.
            logger.error("生成Oracle中{}的下ID值异常：{}", sequenceName, e.getMessage(), e);
            throw new FWException(e);
        }
    }

    /**
     * 获取指定表的下一个可用主键的值
     *
     * @param tableName 指定使用自定义的序列号（SEQUENCE）表
     *
     * @return 返回分配的下一个可用值的字符串表现形式
     */
    public final String generateNonOracleID(String tableName) throws FWException {
        try {
            // Allocates the key through a second DatabaseManager built from the same data source,
            // pool, provider and prefix, so SequenceHelper never uses m_broker or its transaction.
            final DatabaseManager objBroker = new DatabaseManager(m_broker.getDataSource(), m_broker.getDbPoolName(), m_broker.getProviderName(), m_broker.getTablePrefix());
            SequenceHelper objSH = new SequenceHelper(objBroker);
            return objSH.generateID(tableName);
        } catch (Exception e) {
            logger.error("generateNonOracleID异常。", e);
            throw new FWException(e);
        }
    }

    /**
     * 根据项目配置自动生成主键
     *
     * @param item 新添加的数据对象实例
     *
     * @return 返回分配的下一个可用值的字符串表现形式
     */
    public final String generateId(ParentObject item) throws FWException {
        // Any failure rolls back this helper's transaction before FWException is thrown. Inside
        // add, that means the insert transaction ends before add's own catch block runs.
        try {
            String itemId = "";
            if (m_isUseOracleSequence) {
                itemId = generateOracleId(item.getSequenceName());
            } else {
                itemId = generateNonOracleID(item.getTableName());
            }
            return itemId;
        } catch (Exception e) {
            logger.error("generateID异常。", e);
            rollbackTransaction();
            throw new FWException(e);
        }
    }

    /**
     * 在指定的表中加入一条记录
     *
     * @param item 将被加入到数据库中的对象实例。
     *
     * @return 此记录的主键值。
     *
     * @throws FWException 当数据库操作出现问题时，抛出此异常。
     */
    public String add(ParentObject item) throws FWException {
        // Inserts the item inside its own transaction and returns the key assigned to it. The
        // broker is closed in finally on every path, including success.
        try {
            String itemId = null;
            String lastId = null;
            startTransaction();
            // Counts insert attempts and appears only in the log messages for duplicate-key
            // retries.
            int n = 1;
            // 主键冲突时重新生成ID再添加，直到生成的ID不再变化
            while (true) {
                // The loop stops when the generator returns the same key as the previous pass. For
                // example, a first pass gets "101" and fails as a duplicate; if the next pass gets
                // "101" again, the loop ends and "101" is returned without another insert.
                lastId = itemId;
                itemId = generateId(item);
                if (itemId.equals(lastId)) {
                    break;
                }
                // The key is set on the item before _add, because the insert SQL and its
                // parameters are read from the item.
                item.setPrimaryKey(itemId);
                try {
                    // The transaction is committed only when a row was inserted. A zero count
                    // still leaves the loop, with nothing committed at this point.
                    if (_add(item) > 0) {
                        commitTransaction();
                    }
                    break;
                } catch (FWException eSQL) {
                    String msg = eSQL.getMessage();
                    // A duplicate key is recognised when "PRIMARY KEY" appears after the first
                    // character of the message, or when the message begins with ORA-00001. Such
                    // errors start another pass with a new key; any other FWException is rethrown
                    // and leads to rollback.
                    if (msg.indexOf("PRIMARY KEY") > 0 || msg.indexOf("ORA-00001") == 0) {
                        if (n == 1) {
                            logger.info("第1次以ID：{}插入对象：{} 失败", itemId, item);
                        } else {
                            logger.info("第{}次以ID：{}插入对象失败", n, itemId);
                        }
                        n++;
                        continue;
                    }
                    throw eSQL;
                }
            }
            return itemId;
        } catch (Exception e) {
            logger.error("add异常。", e);
            rollbackTransaction();
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 在指定的表中加入一条记录
     *
     * @param item 将被加入到数据库中的对象
     *
     * @return 用整数表示的实际影响的记录条数
     *
     * @throws FWException 当数据库操作出现问题或数据对象为空时，抛出此异常
     */
    public int _add(ParentObject item) throws FWException {
        // Resets the counter so a failure reports 0 rows. The three parameter arrays are copied so
        // the broker gets arrays separate from the item's own. All three copies take types.length
        // elements, so the item's value arrays must be at least as long as its type array.
        m_dataSum = 0;
        try {
            String sql = item.getInsertSqlString();
            int[] types = new int[item.getParameterTypes().length];
            String[] strValues = new String[item.getParameters().length];
            Object[] objValues = new Object[item.getObjParameters().length];
            System.arraycopy(item.getParameterTypes(), 0, types, 0, types.length);
            System.arraycopy(item.getParameters(), 0, strValues, 0, types.length);
            System.arraycopy(item.getObjParameters(), 0, objValues, 0, types.length);
            m_dataSum = m_broker.performPreparedSQL(sql, strValues, objValues, types);
            // A property-change event with action offset 1 is fired only for items whose logging
            // is switched on.
            if (item.isOpenLog()) {
                firePropertyChange(item, "增加", "", null, 1);
            }
        } catch (Exception e) {
            // A message containing "PRIMARY" gets an extra hint pointing at the SEQUENCE row for
            // this table, whose counter has to stay above the table's largest key.
            if (e.getMessage().indexOf("PRIMARY") > 0) {
                logger.error("_add异常，请确认表SEQUENCE中字段SEQNAME='" + item.getTableName() + "'的记录字段SEQNUMBER的值大于表"
                        + item.getTableName() + "中的最大的主键值。", e);
            } else {
                logger.error("_add异常。", e);
            }
            throw new FWException(e);
        }
        return (int) m_dataSum;
    }

    /**
     * 更新指定表中的一条记录
     */
    public final int update(ParentObject item) throws FWException {
        // Runs _update inside its own transaction. Any failure rolls back and is rethrown as
        // FWException, and the broker is closed in every case.
        int result = 0;
        try {
            startTransaction();
            result = _update(item);
            commitTransaction();
        } catch (Exception e) {
            logger.error("update异常。", e);
            rollbackTransaction();
            throw new FWException(e);
        } finally {
            close();
        }
        return result;
    }

    /**
     * 使用指定对象中的字段值来更新数据库表中主键为id的记录
     *
     * @param item 更新用的对象
     *
     * @return 用整数表示的实际影响的记录条数
     *
     * @throws FWException 当数据库操作出现问题或数据对象为空时，抛出此异常
     */
    public int _update(ParentObject item) throws FWException {
        // A null item is rejected with code 6 before anything else is touched.
        if (item == null) {
            throw new FWException("更新的记录为空", 6);
        }
        m_dataSum = 0;
        try {
            String sql = item.getUpdateSqlString();
            int[] types = new int[item.getParameterTypes().length];
            String[] strValues = new String[types.length];
            Object[] objValues = new Object[types.length];
            // 将首位的主键移到最后，用于作为条件
            System.arraycopy(item.getParameterTypes(), 1, types, 0, types.length - 1);
            System.arraycopy(item.getParameterTypes(), 0, types, types.length - 1, 1);

            System.arraycopy(item.getParameters(), 1, strValues, 0, types.length - 1);
            System.arraycopy(item.getParameters(), 0, strValues, types.length - 1, 1);
            System.arraycopy(item.getObjParameters(), 1, objValues, 0, types.length - 1);
            System.arraycopy(item.getObjParameters(), 0, objValues, types.length - 1, 1);
            // The affected-row count comes straight from the broker. A key that matches no row
            // gives 0, not an exception.
            m_dataSum = m_broker.performPreparedSQL(sql, strValues, objValues, types);
        } catch (Exception e) {
            logger.error("_update 记录：{}异常：{}", item.getId(), e.getMessage(), e);
            throw new FWException(e);
        }
        return (int) m_dataSum;
    }

    /**
     * 删除指定表中的记录
     */
    public final int delete(ParentObject item) throws FWException {
        // Runs _delete inside its own transaction with the same rollback and close handling as
        // update.
        int result = 0;
        try {
            startTransaction();
            result = _delete(item);
            commitTransaction();
        } catch (Exception e) {
            logger.error("delete异常。", e);
            rollbackTransaction();
            throw new FWException(e);
        } finally {
            close();
        }
        return result;
    }

    /**
     * 执行指定的修改数据的查询
     *
     * @param query 查询对象
     *
     * @return 用整数表示的实际影响的记录条数，否则执行出错时返回-1
     */
    public final int executeUpdate(QueryObject query) {
        // Never throws. A null query or any failure gives -1, and failures are logged together
        // with the SQL text.
        if (query == null) {
            return -1;
        }
        try {
            return m_broker.performSQL(query);
        } catch (Exception e) {
            logger.error("执行SQL异常：" + query.getQueryString(), e);
            return -1;
        } finally {
            // The broker is always closed, even after success. For several statements in one
            // transaction, _executeUpdate leaves the broker open.
            closeWithNoException();
        }
    }

    /**
     * Unlike executeUpdate, this neither catches nor closes, so errors reach the caller and the
     * transaction stays open. A null query still gives -1.
     */
    public final int _executeUpdate(QueryObject query) throws FWException {
        if (query == null) {
            return -1;
        }
        return m_broker.performSQL(query);
    }

    /**
     * 执行指定的修改数据的SQL语句，如果语句比较简短，则使用此方法，否则推荐使用executeUpdate(QueryObject query)方法。
     *
     * @param strSQL 指定的修改语句
     *
     * @return 用整数表示的实际影响的记录条数，否则执行出错时返回-1
     */
    public final int executeUpdate(String strSQL) {
        return executeUpdate(strSQL, null, null);
    }

    /**
     * A prepared statement is used only when both arrays are non-empty. If either is null or
     * empty, the SQL runs as plain text and any values passed are ignored. A null or empty SQL
     * string gives -1.
     */
    public final int executeUpdate(String strSQL, String[] paraValues, int[] paraTypes) {
        if (strSQL == null || strSQL.length() == 0) {
            return -1;
        }
        try {
            if (paraValues != null && paraTypes != null && paraValues.length > 0 && paraTypes.length > 0) {
                return m_broker.performPreparedSQL(strSQL, paraValues, paraTypes);
            } else {
                return m_broker.performSQL(strSQL);
            }
        } catch (Exception e) {
            logger.error("执行SQL异常：" + strSQL, e);
            return -1;
        } finally {
            closeWithNoException();
        }
    }

    /**
     * Same choice between prepared and plain execution as executeUpdate, but exceptions propagate
     * and the broker is left open for the caller's transaction.
     */
    public final int _executeUpdate(String strSQL, String[] paraValues, int[] paraTypes) throws FWException {
        if (strSQL == null || strSQL.length() == 0) {
            return -1;
        }
        if (paraValues != null && paraTypes != null && paraValues.length > 0 && paraTypes.length > 0) {
            return m_broker.performPreparedSQL(strSQL, paraValues, paraTypes);
        } else {
            return m_broker.performSQL(strSQL);
        }
    }

    /**
     * 删除指定的数据对象实体在数据库中相应的记录
     *
     * @param item 将被从数据库中删除的数据对象实例。
     *
     * @return 实际对数据库产生影响的行数。
     *
     * @throws FWException 如果在数据库删除时出现异常，则抛出此异常。
     */
    public int _delete(ParentObject item) throws FWException {
        // Binds only the primary key, typed with the item's first parameter type, so the delete
        // SQL must hold exactly one placeholder for the key. A delete that matches nothing returns
        // 0. Logged items fire action offset 2.
        m_dataSum = 0;
        try {
            String sql = item.getDeleteSqlString();
            int[] types = new int[]{item.getParameterType(0)};
            String[] vals = new String[]{item.getPrimaryKey()};
            m_dataSum = m_broker.performPreparedSQL(sql, vals, types);
            if (item.isOpenLog()) {
                firePropertyChange(item, "删除", "", null, 2);
            }
        } catch (Exception e) {
            logger.error("_delete异常。", e);
            throw new FWException(e);
        }
        return (int) m_dataSum;
    }

    /**
     * 从结果集中读取下一行并填充到item的副本中，没有数据时返回null
     */
    private ParentObject fetchNextObject(ParentObject item, String[] columns) throws FWException {
        // Reads the next broker row as objects and returns a clone of the template item filled
        // from it, or null when the rows are used up. The broker sets the one-element flag array
        // to say whether every value in the row came back as a String.
        final boolean[] returnIsAllStr = new boolean[1];
        boolean hasError = false;
        Object[] objs = null;
        if ((objs = m_broker.fetchNextObjRow(columns, false, returnIsAllStr)) != null) {
            final ParentObject dataItem = (ParentObject) item.clone();
            dataItem.setHelper(this);
            Object[] objParameters = dataItem.getObjParameters();
            if (objs.length == objParameters.length && !hasError) {
                // If every value is a String, the row is copied into the object parameters. It is
                // also copied into the string parameters when those are a separate array, so that
                // both stay in step.
                if (returnIsAllStr[0]) {
                    System.arraycopy(objs, 0, objParameters, 0, objParameters.length);
                    if (objParameters != dataItem.getParameters()) {
                        System.arraycopy(objs, 0, dataItem.getParameters(), 0, dataItem.getParameters().length);
                    }
                } else {
                    final int len = objs.length;
                    // If the object parameters are not a String[], the raw values are kept there
                    // and their text forms, built by convert, go into the string parameters. If
                    // they are a String[], only the converted text can be stored in them.
                    if (!(objParameters instanceof String[])) {
                        final String[] parameters = dataItem.getParameters();
                        System.arraycopy(objs, 0, objParameters, 0, objParameters.length);
                        for (int n = 0; n < len; n++) {
                            parameters[n] = convert(objs[n]);
                        }
                    } else {
                        for (int n = 0; n < len; n++) {
                            objParameters[n] = convert(objs[n]);
                        }
                    }
                }
            } else {
                // When the column count and the field count differ, the shorter length is copied
                // and the mismatch is logged. For example, 5 columns read into a 4-field entity
                // fill the 4 fields and drop the last column.
                String[] parameters = dataItem.getParameters();
                int size;
                if ((size = objs.length) != objParameters.length) {
                    size = objs.length < objParameters.length ? objs.length : objParameters.length;
                    logger.error("数据类名：{} 数据库字段数：{} 与程序字段数：{} 不一致", dataItem.getClass().getName(), objs.length,
                            objParameters.length);
                }
                for (int n = 0; n < size; n++) {
                    objParameters[n] = objs[n];
                    parameters[n] = convert(objParameters[n]);
                }
            }
            return dataItem;
        }
        return null;
    }

    /**
     * 从指定的表中获得与item主键值相同的记录。
     */
    public final T get(T item) throws FWException {
        // Looks up the row whose primary key equals item's key and returns a new clone holding it,
        // or null when there is none; the argument itself is not filled. The counter ends at 1 or
        // 0, and the broker is closed on every path.
        m_dataSum = 0;
        try {
            String sql = item.getSelectAllByPkSqlString();
            int[] types = new int[]{item.getParameterType(0)};
            String[] strVals = new String[]{item.getPrimaryKey()};
            Object[] objVals = new Object[types.length];
            boolean hasError = false;
            // If the first attempt throws FWException, the SQL is rebuilt and the statement runs
            // once more. A second failure goes to the outer catch and is wrapped.
            try {
                // Reading starts from the first row, whatever start index an earlier query left on
                // the broker.
                m_broker.setStartIndex(0);
                m_broker.performPreparedSQL(sql, strVals, objVals, types);
            } catch (FWException exEC) {
                hasError = true;
                logger.error("数据库结构可能不正确");
                sql = item.getSelectAllByPkSqlString();
                m_broker.performPreparedSQL(sql, strVals, objVals, types);
            }
            if ((item = (T) fetchNextObject(item, item.getParameterNames())) == null) {
                return null;
            }
            m_dataSum++;
            if (item.isOpenLog()) {
                item.getPropertyChangeSupport();
            }
            return item;
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Table and column names are concatenated into the SQL. MAX over an empty table yields no
     * value, which getQueryLongNumber turns into 0.
     */
    public final long getMaxID(String tableName, String IdFieldName) throws FWException {
        try {
            String strSQL = "SELECT MAX(" + IdFieldName + ") FROM " + tableName;
            QueryObject objQueryObject = new QueryObject();
            objQueryObject.setQueryString(strSQL);
            return getQueryLongNumber(objQueryObject);
        } catch (Exception e) {
            logger.error("获取" + tableName + "的" + IdFieldName + "字段最大值异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取表中主键的最大值
     */
    public final long getMaxID(ParentObject item) throws FWException {
        return getMaxID(item.getTableName(), item.getPrimaryKeyFieldName());
    }

    /**
     * 获取表中的全部数据条数
     */
    public final int getTotalNumber(final String tableName) throws FWException {
        // Counts every row with COUNT(1). The count is read as an int, so it has to fit in int
        // range.
        QueryObject query = new QueryObject();
        try {
            query.setQueryString("SELECT COUNT(1) FROM " + tableName);
            return getQueryNumber(query);
        } catch (Exception e) {
            logger.error("getTotalNumber异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取数据表中所有的数据
     */
    public final List<T> getAll(ParentObject item) throws FWException {
        // Returns every row in the default sort order. Failures reach the caller as FWException,
        // and the broker is closed afterwards.
        try {
            return getAll(item, null);
        } catch (Exception e) {
            logger.error("getAll异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取数据表中所有的数据
     */
    @SuppressWarnings("rawtypes")
    public final List<T> getAll(ParentObject item, String sortBy) throws FWException {
        // An empty sortBy falls back to the entity's default descending clause. The clause is
        // appended after a single space, so it must be a complete SQL fragment that can follow the
        // select statement, such as an ORDER BY clause.
        try {
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = item.getDefaultSortByDesc();
            }
            String sql = item.getSelectAllSqlString() + " " + sortBy;
            QueryObject query = new QueryObject();
            logger.debug(toString() + "获取所有数据：" + sql);
            query.setQueryString(sql);
            // The query is marked prepared but carries no parameter values.
            query.setIsPrepared(true);
            // The double cast through the raw List turns the wildcard list from get into List<T>.
            // It is correct only when the item's clones are really T.
            return (List<T>) (List) get(item, query);
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error("getAll异常。", e);
            throw new FWException(e);
        } finally {
            close();
            logger.debug(toString() + "完成操作");
        }
    }

    /**
     * 对数据表进行分块访问
     *
     * @param skipRow   第一条记录在数据表中的序号
     * @param blockSize 数据块的记录数
     *
     * @return 记录数为blockSize或小于blockSize的结果集
     */
    public final List<T> getAll(ParentObject item, int skipRow, int blockSize) throws FWException {
        try {
            return getAll(item, skipRow, blockSize, null);
        } catch (Exception e) {
            logger.error("getAll异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 对数据表进行分块访问
     *
     * @param skipRow   第一条记录在数据表中的序号
     * @param blockSize 数据块的记录数
     *
     * @return 记录数为blockSize或小于blockSize的结果集
     */
    @SuppressWarnings("rawtypes")
    public final List<T> getAll(ParentObject item, int skipRow, int blockSize, String sortBy) throws FWException {
        // Offset and size are not applied in this method: they are set on the QueryObject and
        // passed on through get and getObj to the broker's fetchObjRows. A skipRow of 20 with a
        // blockSize of 10 asks for rows 21 to 30.
        try {
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = item.getDefaultSortByDesc();
            }
            String querySql = item.getSelectAllSqlString() + " " + sortBy;
            QueryObject query = new QueryObject();
            query.setQueryString(querySql);
            query.setStartIndex(skipRow);
            query.setBlockSize(blockSize);
            query.setIsPrepared(true);
            return (List<T>) (List) get(item, query);
        } catch (Exception e) {
            logger.error("getAll异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取对象表中的所有对象ID
     */
    public final StringList getAllStringID() throws FWException {
        // Returns the first column of every row of the entity's primary-key query.
        return getQueryDataIds();
    }

    /**
     * 执行查询语句并将每条记录以列名到值的Map放入List中返回
     *
     * @param query 预编译执行的SQL语句
     *
     * @return 满足条件的记录列表，没有记录时返回空列表
     *
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final List<Map<String, String>> getQueryData(QueryObject query) throws FWException {
        // A skipRow and blockSize of 0 return all rows.
        return getQueryData(query, 0, 0);
    }

    /**
     * 执行查询语句并将每条记录以列名到值的Map放入List中返回
     *
     * @param queryString 执行的SQL语句
     *
     * @return 满足条件的记录列表，没有记录时返回空列表
     *
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final List<Map<String, String>> getQueryData(String queryString) throws FWException {
        return getQueryData(makeQuery(queryString, null, null), 0, 0);
    }

    /**
     * 执行查询语句并将每条记录以列名到值的Map放入List中返回
     *
     * @param queryString  prepared sql语句，其中包含参数名，程序会从parameterValues中取值替换参数名
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     *
     * @return 满足条件的记录列表，没有记录时返回空列表
     *
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final List<Map<String, String>> getQueryData(String queryString, String[] parameterValues) throws FWException {
        return getQueryData(makeQuery(queryString, parameterValues, null), 0, 0);
    }

    /**
     * 执行查询语句并将每条记录以列名到值的Map放入List中返回
     *
     * @param queryString  prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @param parameterTypes  参数类型数组，数组顺序与queryString中参数名顺序对应
     *
     * @return 满足条件的记录列表，没有记录时返回空列表
     *
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final List<Map<String, String>> getQueryData(String queryString, String[] parameterValues, int[] parameterTypes)
            throws FWException {
        return getQueryData(makeQuery(queryString, parameterValues, parameterTypes), 0, 0);
    }

    /**
     * 获取表中的所有ID值
     * 
     * @return 表中的所有ID
     */
    public final StringList getQueryDataIds() throws FWException {
        // Creates a throwaway instance of the entity only to get its primary-key SQL. Only the two
        // reflective exceptions are wrapped here; FWException from the query passes through
        // unchanged.
        try {
            Object item = getDataClass().newInstance();
            if ((item instanceof ParentObject) == false) {
                String strMsg = "指定的数据类：" + getDataClass() + " 不是ParentObject的子类！";
                logger.error(strMsg);
                throw new FWException(strMsg);
            }
            ParentObject objParentObject = (ParentObject) item;
            QueryObject objQuery = new QueryObject();
            objQuery.setQueryString(objParentObject.getPrimaryKeySqlString());
            objQuery.setIsPrepared(true);
            return getQueryDataIds(objQuery);
        } catch (IllegalAccessException e) {
            throw new FWException(e);
        } catch (InstantiationException e) {
            throw new FWException(e);
        }
    }

    /**
     * 执行查询语句并将所有记录的第一个属性值作为一个字符串放入到一个StringList中返回
     *
     * @param query 查询语句
     * @return 满足条件的记录的第一个属性值，没有记录时返回空列表
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final StringList getQueryDataIds(QueryObject query) throws FWException {
        // Collects the first column of each row, in result order. An FWException is logged with
        // the SQL and rethrown as it is, other failures are wrapped, and the broker is closed in
        // all cases.
        final StringList res = new StringList();
        try {
            m_broker.performSQL(query);
            String[] arrayData;
            while ((arrayData = m_broker.fetchNextRow()) != null) {
                res.add(arrayData[0]);
            }
        } catch (FWException e) {
            logger.error("数据库操作异常：" + e + "\r\nSQL:" + query.getQueryString());
            throw e;
        } catch (Exception e) {
            logger.error("getQueryDataID异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
        return res;
    }

    /**
     * 执行查询语句并将所有记录的第一个属性值作为一个字符串放入到一个StringList中返回
     *
     * @param queryString  执行的SQL语句
     * @return 满足条件的记录的第一个属性值，没有记录时返回空列表
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final StringList getQueryDataIds(String queryString) throws FWException {
        return getQueryDataIds(makeQuery(queryString, null, null));
    }

    /**
     * 执行查询语句并将所有记录的第一个属性值作为一个字符串放入到一个StringList中返回
     *
     * @param queryString  预编译执行的SQL语句
     * @param parameterValues 预编译SQL语句中参数值数组
     * @return 满足条件的记录的第一个属性值，没有记录时返回空列表
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final StringList getQueryDataIds(String queryString, String[] parameterValues) throws FWException {
        return getQueryDataIds(makeQuery(queryString, parameterValues, null));
    }

    /**
     * 执行查询语句并将所有记录的第一个属性值作为一个字符串放入到一个StringList中返回
     *
     * @param queryString  预编译执行的SQL语句
     * @param parameterValues 预编译SQL语句中参数值数组
     * @param parameterTypes  预编译SQL语句中参数类型数组
     * @return 满足条件的记录的第一个属性值，没有记录时返回空列表
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final StringList getQueryDataIds(String queryString, String[] parameterValues, int[] parameterTypes)
            throws FWException {
        return getQueryDataIds(makeQuery(queryString, parameterValues, parameterTypes));
    }

    /**
     * 执行查询语句并将每条记录以列名到值的Map放入List中返回
     *
     * @param query     查询条件
     * @param skipRow   前面跳过的记录数
     * @param blockSize 返回记录的最大条数，不大于0时不限制
     *
     * @return 满足条件的记录列表，没有记录时返回空列表
     *
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final List<Map<String, String>> getQueryData(QueryObject query, int skipRow, int blockSize) throws FWException {
        // Skipping is done here, not in SQL: the first skipRow rows are read and thrown away. With
        // skipRow 20 and blockSize 10 the list holds rows 21 to 30, and a blockSize of 0 or less
        // means no limit.
        List<Map<String, String>> items = new ArrayList<>();
        try {
            String[] arrayColumnName = null;
            String[] arrayData = null;
            int nSkip = 0, nSize = 0;
            m_broker.performSQL(query);
            while ((arrayData = m_broker.fetchNextRow()) != null) {
                if (nSkip < skipRow) {
                    nSkip++;
                    continue;
                }
                // Column names are read once, on the first row kept, and reused for every later
                // row.
                if (arrayColumnName == null) {
                    arrayColumnName = m_broker.getCurrentColumName();
                }
                final Map<String, String> mapData = new HashMap<>();
                // Pairs columns and values up to the shorter of the two arrays. If two columns
                // share a name, the later value replaces the earlier one in the map.
                for (int n = 0; n < arrayData.length && n < arrayColumnName.length; n++) {
                    mapData.put(arrayColumnName[n], arrayData[n]);
                }
                items.add(mapData);
                nSize++;
                if (blockSize > 0 && nSize >= blockSize) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("getQueryData异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
        return items;
    }

    public final List<Map<String, String>> getQueryData(String queryString, int skipRow, int blockSize) throws FWException {
        return getQueryData(makeQuery(queryString, null, null), skipRow, blockSize);
    }

    public final List<Map<String, String>> getQueryData(String queryString, int skipRow, int blockSize, String[] parameterValues)
            throws FWException {
        return getQueryData(makeQuery(queryString, parameterValues, null), skipRow, blockSize);
    }

    public final List<Map<String, String>> getQueryData(String queryString, int skipRow, int blockSize, String[] parameterValues,
            int[] parameterTypes) throws FWException {
        return getQueryData(makeQuery(queryString, parameterValues, parameterTypes), skipRow, blockSize);
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param query 查询条件
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final long getQueryLongNumber(QueryObject query) throws FWException {
        // The first column of the first row is trimmed and parsed as a base-10 long, so " 42 "
        // gives 42. No rows, a null value or a blank value give 0. Text that is not a number fails
        // with NumberFormatException, which is logged with the SQL and its parameters and wrapped.
        try {
            long res = 0;
            String[] items = null;
            m_broker.performSQL(query);
            if ((items = m_broker.fetchNextRow()) != null && items[0] != null && (items[0] = items[0].trim()).length() != 0) {
                // 将字符串按十进制转换成长整型
                res = Long.parseLong(items[0], 10);
            }
            return res;
        } catch (Exception e) {
            logger.error("getQueryLongNumber异常：{} SQL：{} 参数：{}", e.getMessage(), query.getQueryString(),
                    StringUtils.toString(query.getParaValues()), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param queryString  执行的SQL语句
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final long getQueryLongNumber(String queryString) throws FWException {
        return getQueryLongNumber(makeQuery(queryString, null, null));
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param queryString  prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final long getQueryLongNumber(String queryString, String[] parameterValues) throws FWException {
        return getQueryLongNumber(makeQuery(queryString, parameterValues, null));
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param queryString  prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @param parameterTypes  参数类型数组，数组顺序与queryString中参数名顺序对应
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final long getQueryLongNumber(String queryString, String[] parameterValues, int[] parameterTypes) throws FWException {
        return getQueryLongNumber(makeQuery(queryString, parameterValues, parameterTypes));
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param query 查询条件
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final int getQueryNumber(QueryObject query) throws FWException {
        // Same rules as getQueryLongNumber, but parsed as an int, so values outside int range fail
        // instead of being returned.
        try {
            int res = 0;
            String[] items = null;
            m_broker.performSQL(query);
            if ((items = m_broker.fetchNextRow()) != null && items[0] != null && (items[0] = items[0].trim()).length() != 0) {
                // 将字符串按十进制转换成整型
                res = Integer.parseInt(items[0], 10);
            }
            return res;
        } catch (Exception e) {
            logger.error("getQueryNumber异常：{} SQL:{} 参数：{}", e.getMessage(), query.getQueryString(),
                    StringUtils.toString(query.getParaValues()), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Same parsing as getQueryNumber without catching or closing, so it can run inside a
     * caller-managed transaction.
     */
    public final int _getQueryNumber(QueryObject query) throws FWException {
        int res = 0;
        String[] items = null;
        m_broker.performSQL(query);
        if ((items = m_broker.fetchNextRow()) != null && items[0] != null && (items[0] = items[0].trim()).length() != 0) {
            // 将字符串按十进制转换成整型
            res = Integer.parseInt(items[0], 10);
        }
        return res;
    }

    /**
     * The SQL runs as a plain, unprepared statement.
     */
    public final int getQueryNumber(String queryString) throws FWException {
        return getQueryNumber(makeQuery(queryString, null, null));
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param queryString  prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final int getQueryNumber(String queryString, String[] parameterValues) throws FWException {
        return getQueryNumber(makeQuery(queryString, parameterValues, null));
    }

    /**
     * 执行查询语句并将第一条记录的第一个属性值作为一个数字返回
     *
     * @param queryString  prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @param parameterTypes  参数类型数组，数组顺序与queryString中参数名顺序对应
     * @return 第一条记录的第一个属性值，没有记录或值为空时返回0
     * @throws FWException 查询出现异常时，抛出此异常
     */
    public final int getQueryNumber(String queryString, String[] parameterValues, int[] parameterTypes) throws FWException {
        return getQueryNumber(makeQuery(queryString, parameterValues, parameterTypes));
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item  要执行查询的对象实例
     * @param query 要执行的查询
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, QueryObject query) throws FWException {
        // Paging comes only from the start index and block size already set on the query.
        return get(item, query);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item      要执行查询的对象实例
     * @param query     要执行的查询
     * @param skipRow   前面跳过的记录数
     * @param blockSize 返回记录的最大条数
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, QueryObject query, int skipRow, int blockSize)
            throws FWException {
        // The rows are skipped by advancing the broker cursor skipRow times before the first
        // fetch. Afterwards up to blockSize rows are read, or all of them when blockSize is 0 or
        // less, and the counter is set to the number returned.
        List<ParentObject> items = new ArrayList<>();
        try {
            int size = 0;
            m_broker.performSQL(query);
            String[] colNames = item.getParameterNames();
            for (int skip = 0; skip < skipRow; skip++) {
                m_broker.next();
            }
            ParentObject dataItem = null;
            // Each row becomes its own clone of item, mapped by the item's parameter names, until
            // the cursor runs out or the block is full.
            while ((dataItem = fetchNextObject(item, colNames)) != null) {
                items.add(dataItem);
                size++;
                if (blockSize > 0 && size >= blockSize) {
                    break;
                }
            }
            m_dataSum = size;
        } catch (Exception e) {
            logger.error("getQueryData异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
        return items;
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item        要执行查询的对象实例
     * @param queryString 要执行的查询语句
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString) throws FWException {
        // Unprepared SQL with no paging returns every matching row.
        return getQueryObject(item, makeQuery(queryString, null, null), 0, 0);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item        要执行查询的对象实例
     * @param queryString 要执行的查询语句
     * @param skipRow     前面跳过的记录数
     * @param nBlockSize  返回记录的最大条数
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString, int skipRow, int nBlockSize)
            throws FWException {
        return getQueryObject(item, makeQuery(queryString, null, null), skipRow, nBlockSize);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item            要执行查询的对象实例
     * @param queryString     要执行的预编译查询语句
     * @param skipRow         前面跳过的记录数
     * @param blockSize       返回记录的最大条数
     * @param parameterValues 要执行的预编译查询语句中的参数值
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString, int skipRow, int blockSize,
            String[] parameterValues) throws FWException {
        // Binding the values makes the query prepared, with every parameter typed VARCHAR because
        // no types are given.
        return getQueryObject(item, makeQuery(queryString, parameterValues, null), skipRow, blockSize);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item            要执行查询的对象实例
     * @param queryString     要执行的预编译查询语句
     * @param skipRow         前面跳过的记录数
     * @param blockSize       返回记录的最大条数
     * @param parameterValues 要执行的预编译查询语句中的参数值
     * @param parameterTypes  要执行的预编译查询语句中的参数类型
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString, int skipRow, int blockSize,
            String[] parameterValues, int[] parameterTypes) throws FWException {
        // Types shorter than the values are padded with VARCHAR by makeQuery.
        return getQueryObject(item, makeQuery(queryString, parameterValues, parameterTypes), skipRow, blockSize);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item            要执行查询的对象实例
     * @param queryString     要执行的预编译查询语句
     * @param parameterValues 要执行的预编译查询语句中的参数值
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString, String[] parameterValues)
            throws FWException {
        return getQueryObject(item, makeQuery(queryString, parameterValues, null), 0, 0);
    }

    /**
     * 执行查询语句并将查询结果转换成业务对象列表返回
     *
     * @param item 要执行查询的对象实例
     * @param queryString   要执行的预编译查询语句
     * @param parameterValues  要执行的预编译查询语句中的参数值
     * @param parameterTypes   要执行的预编译查询语句中的参数类型
     *
     * @return 业务对象列表，没有记录时返回空列表
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final List<? extends ParentObject> getQueryObject(ParentObject item, String queryString, String[] parameterValues,
            int[] parameterTypes) throws FWException {
        return getQueryObject(item, makeQuery(queryString, parameterValues, parameterTypes), 0, 0);
    }

    /**
     * 执行一条返回一个String值的查询
     *
     * @param query 要执行的查询
     *
     * @return 返回查询的值，如果此查询没有记录返回，则返回""。
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final String getQueryString(QueryObject query) throws FWException {
        // Returns the first column of the first row, or "" when there are no rows. Any further
        // rows are not read.
        try {
            String[] sa = null;
            m_broker.performSQL(query);
            if ((sa = m_broker.fetchNextRow()) == null) {
                return "";
            }
            return sa[0];
        } catch (Exception e) {
            logger.error("getQueryString异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * The same lookup as getQueryString, without catching or closing.
     */
    public final String _getQueryString(QueryObject query) throws FWException {
        String[] sa = null;
        m_broker.performSQL(query);
        if ((sa = m_broker.fetchNextRow()) != null) {
            return sa[0];
        }
        return "";
    }

    /**
     * 执行一条返回一个String值的查询
     *
     * @param queryString 要执行的查询语句
     *
     * @return 返回查询的值，如果此查询没有记录返回，则返回""。
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final String getQueryString(String queryString) throws FWException {
        return getQueryString(makeQuery(queryString, null, null));
    }

    /**
     * 执行一条返回一个String值的查询
     *
     * @param queryString prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     *
     * @return 返回查询的值，如果此查询没有记录返回，则返回""。
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final String getQueryString(String queryString, String[] parameterValues) throws FWException {
        return getQueryString(makeQuery(queryString, parameterValues, null));
    }

    /**
     * 执行一条返回一个String值的查询
     *
     * @param queryString prepared sql语句，需要将prepared sql语句中的参数名用参数的值来替换
     * @param parameterValues 参数值数组，数组顺序与queryString中参数名顺序对应
     * @param parameterTypes  参数类型数组，数组顺序与queryString中参数名顺序对应
     *
     * @return 返回查询的值，如果此查询没有记录返回，则返回""。
     *
     * @throws FWException 当查询出现异常时，抛出此异常
     */
    public final String getQueryString(String queryString, String[] parameterValues, int[] parameterTypes) throws FWException {
        return getQueryString(makeQuery(queryString, parameterValues, parameterTypes));
    }

    /**
     * 执行一个有条件的查询，如果返回一条记录，那么就返回true
     *
     * @param query 要执行的查询
     *
     * @return 如果此查询跟数据库有一条记录相适应，则返回true，否则返回false
     */
    public final boolean exists(QueryObject query) throws FWException {
        // Only one row is fetched, so the result is true as soon as any row matches, however many
        // exist.
        try {
            boolean bResult = false;
            m_broker.performSQL(query);
            if (m_broker.fetchNextRow() != null) {
                bResult = true;
            }
            return bResult;
        } catch (Exception e) {
            logger.error("exists异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行一条返回多条记录的查询，并将结果放到一个List中
     *
     * @param query 要执行的查询
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<String[]> get(QueryObject query) throws FWException {
        // Rows come back as String arrays. The query's block size sets how many are fetched, and
        // its start index has already been applied by the broker's perform call.
        try {
            m_broker.performSQL(query);
            List<String[]> items = m_broker.fetchRows(query.getBlockSize());
            return items;
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行一条返回多条记录的查询，并将结果放到一个List中
     *
     * @param query 要执行的查询
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<Object[]> getObj(QueryObject query) throws FWException {
        // The same as get(QueryObject), but the values keep their JDBC object types instead of
        // being turned into text.
        try {
            m_broker.performSQL(query);
            List<Object[]> lstData = m_broker.fetchObjRows(query.getBlockSize());
            return lstData;
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Object-row fetch without catching or closing, for use inside a caller-managed transaction.
     */
    public final List<Object[]> _findObjs(QueryObject query) throws FWException {
        m_broker.performSQL(query);
        List<Object[]> lstData = m_broker.fetchObjRows(query.getBlockSize());
        return lstData;
    }

    /**
     * 执行一条返回多条记录的查询，并将结果调用转换接口
     *
     * @param query 要执行的查询
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<? extends ParentObject> get(ParentObject item, QueryObject query) throws FWException {
        // getObj reads and closes before convert runs, so the conversion works only on rows
        // already held in memory.
        try {
            List<Object[]> items = getObj(query);
            return convert(item, items);
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行一条返回多条记录的查询，并将结果调用转换接口
     *
     * @param item 创建将结果集转换成业务对象列表的实例
     * @param query    要执行的查询
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<? extends ParentObject> _find(ParentObject item, QueryObject query) throws FWException {
        // The transaction-friendly form of get(item, query): no catch and no close.
        List<Object[]> items = _findObjs(query);
        return convert(item, items);
    }

    /**
     * 执行一条返回多条记录的查询，并将结果调用转换接口
     *
     * @param datas 创建将结果集转换成业务对象列表的实例数组
     * @param query 要执行的查询
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<? extends ParentObject[]> get(ParentObject[] datas, QueryObject query) throws FWException {
        // Each string row is split across a set of entity clones, one clone per template in datas.
        // See convert(ParentObject[], List).
        try {
            List<?> items = get(query);
            return convert(datas, items);
        } catch (FWException eEC) {
            throw eEC;
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * Turns a raw column value into the text stored in an entity's string parameters. Null becomes
     * "". A Date is formatted as "yyyy-MM-dd HH:mm:ss.S", with a new formatter made on every call
     * rather than shared. Numbers and other objects use their string form.
     */
    private final String convert(Object val) {
        if (val instanceof String) {
            return (String) val;
        }
        if (val instanceof Date) {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            return formatter.format((Date) val);
        }
        if (val instanceof Number) {
            return val.toString();
        }
        if (val != null) {
            return String.valueOf(val);
        }
        return "";
    }

    /**
     * 将数据库查询结果列表转换成业务对象列表
     *
     * @param item  用于复制生成结果对象的业务对象实例
     * @param datas 从数据库中查询返回的结果数据集合
     *
     * @return 业务对象列表
     */
    public List<? extends ParentObject> convert(ParentObject item, List<?> datas) throws FWException {
        // Every element of datas must be an Object[], and each one becomes a clone of item linked
        // back to this helper. The counter ends at the number of entities built.
        int index = 0;
        final int len = datas.size();
        Object[] arrayItem = null;
        Object[] arrayObjTargetPar = null;
        m_dataSum = 0;
        try {
            List<ParentObject> lstResult = new ArrayList<ParentObject>();
            for (; index < len; index++) {
                final ParentObject target = (ParentObject) item.clone();
                final String[] arrayTargetPar = target.getParameters();
                target.setHelper(this);
                arrayItem = (Object[]) datas.get(index);
                arrayObjTargetPar = target.getObjParameters();
                // When the object and string parameters are the same array, the raw values go into
                // a separate array instead. Only their converted text then reaches the target, so
                // String parameters never receive a non-String object.
                if (arrayObjTargetPar == arrayTargetPar) {
                    arrayObjTargetPar = new Object[arrayTargetPar.length];
                }
                int srcSize, destSize;
                if ((srcSize = arrayItem.length) == (destSize = arrayObjTargetPar.length)) {
                    System.arraycopy(arrayItem, 0, arrayObjTargetPar, 0, destSize);
                    for (int i = 0; i < arrayObjTargetPar.length; i++) {
                        arrayTargetPar[i] = convert(arrayObjTargetPar[i]);
                    }
                } else {
                    // When a row's width differs from the entity's field count, the shorter length
                    // is used. The mismatch is logged only for the first row, so the log gets one
                    // message per call, not one per row.
                    int nSize = srcSize < (destSize = arrayTargetPar.length) ? srcSize : destSize;
                    if (index == 0) {
                        logger.error("{}实际数据字段数：{}" + " 程序设计字段数：{} 不一致！请检查表结构或SQL语句！" + "对象:{}", target.getTableName(),
                                srcSize, destSize, target.getClass().getName());
                    }
                    for (int i = 0; i < nSize; i++) {
                        arrayObjTargetPar[i] = arrayItem[i];
                        arrayTargetPar[i] = convert(arrayObjTargetPar[i]);
                    }
                }
                lstResult.add(target);
                m_dataSum++;
            }
            return lstResult;
        } catch (ArrayStoreException ex) {
            logger.error("{} 表成功获取数据但转换失败！请检查表结构是否正确！记录总数:{}\t当前位置:{}\t源数据：{}\t复制后数据：{}", item != null ? item.getTableName() : "", len,
                    index, arrayItem, arrayObjTargetPar, ex);
            throw new FWException(ex);
        } catch (Exception e) {
            logger.error("记录总数:{}\t当前位置:{}convert异常：{}", len, index, e.getMessage(), e);
            throw new FWException(e);
        }
    }

    /**
     * 将数据库查询结果列表转换成业务对象列表
     *
     * @param items 用于复制生成结果对象的业务对象实例数组
     * @param datas 从数据库中查询返回的结果数据集合
     *
     * @return 业务对象数组列表
     */
    public List<ParentObject[]> convert(ParentObject[] items, List<?> datas) throws FWException {
        // Splits each String[] row across clones of the templates, in order, filling only their
        // string parameters. For example, templates with 3 and 2 fields and a 5-column row give
        // columns 0 to 2 to the first clone and columns 3 and 4 to the second.
        int index = 0;
        final int len = datas.size();
        m_dataSum = 0;
        try {
            List<ParentObject[]> res = new ArrayList<ParentObject[]>();
            for (; index < len; index++) {
                final int destSize = items.length;
                String[] arrayItem = (String[]) datas.get(index);
                ParentObject[] arrayTarget = new ParentObject[destSize];
                int nIndex = 0;
                final int srcSize = arrayItem.length;
                for (int i = 0; i < destSize; i++) {
                    ParentObject target = (ParentObject) items[i].clone();
                    String[] arrayTargetPar = target.getParameters();
                    int parSize = arrayTargetPar.length;
                    target.setHelper(this);

                    int nLen;
                    // If fewer columns remain than a template needs, that template takes only what
                    // is left and the shortfall is logged with the counts.
                    if (srcSize >= nIndex + parSize) {
                        nLen = parSize;
                    } else {
                        nLen = srcSize - nIndex;
                        logger.error("同时获取{}个对象的数据表：{}" + "实际数据字段数：{} 程序设计字段数：{} 不一致！请检查表结构或SQL语句！" + "对象:{}", destSize,
                                items[i].getTableName(), srcSize - nIndex, parSize, items[i].getClass().getName());
                    }
                    System.arraycopy(arrayItem, nIndex, arrayTargetPar, 0, nLen);

                    nIndex += nLen;
                    arrayTarget[i] = target;
                }
                res.add(arrayTarget);
                m_dataSum++;
            }
            return res;
        } catch (Exception e) {
            logger.error("convert异常", e);
            throw new FWException(e);
        }
    }

    /**
     * 分页查询
     *
     * @param item   创建将结果集转换成业务对象列表的实例
     * @param paging 提供查询条件的分页对象
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<? extends ParentObject> get(ParentObject item, Paging paging) throws FWException {
        // Fetches one page of string rows, then turns each row into a clone of item.
        try {
            List<String[]> items = get(paging);
            return convert(item, items);
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 从指定的表中获得主键值为id的数据记录。
     *
     * @param id 数据对象的主键值
     *
     * @return 是表中id的记录所映射的数据对象实例
     */
    public final T getData(String id) {
        // Never throws: a class that is not a ParentObject, any failure and a missing row all give
        // null. The broker is closed afterwards without raising errors.
        T objParentObject = null;
        try {
            final Object objItem = getDataClass().newInstance();
            if (objItem instanceof ParentObject) {
                objParentObject = (T) objItem;
                objParentObject.setPrimaryKey(id);
                return get(objParentObject);
            } else {
                logger.error("指定的数据类：" + getDataClass() + " 不是ParentObject的子类！");
                return null;
            }
        } catch (Exception e) {
            logger.error("获取数据异常：" + id, e);
            return null;
        } finally {
            closeWithNoException();
        }
    }

    /**
     * 分页查询
     *
     * @param paging 提供查询条件的分页对象
     *
     * @return 返回结果集，如果查询不到相应的纪录，则返回空的List
     */
    public final List<String[]> get(Paging paging) throws FWException {
        // Writes the page's start index and size into the QueryObject that paging holds, so that
        // object keeps these values after the call.
        try {
            final QueryObject qo = paging.getQueryObject();
            qo.setStartIndex(paging.getStartIndex());
            qo.setBlockSize(paging.getItemsPerPage());
            return get(qo);
        } catch (Exception e) {
            logger.error("get异常。", e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 导入
     *
     * @WARNING 导入参数的ID必须跟数据表中的ID一致
     */
    public boolean importData(ParentObject item) throws FWException {
        // Inserts the item if no row with its key exists, otherwise updates it, and commits inside
        // one transaction. Any other failure rolls back and is rethrown.
        boolean isSuccess = true;
        try {
            QueryObject query = new QueryObject();
            startTransaction();
            do {
                try {
                    // A WHERE clause for the key is appended to the entity's primary-key select,
                    // so that select must not already contain its own WHERE. The key is always
                    // bound as VARCHAR.
                    String sql = item.getPrimaryKeySqlString() + " WHERE " + item.getPrimaryKeyFieldName() + "=?";
                    query.setQueryString(sql);
                    query.setParaValues(new String[]{item.getPrimaryKey()});
                    query.setParaTypes(new int[]{Types.VARCHAR});
                    query.setIsPrepared(true);
                    if (getQueryData(query) == null || getQueryData(query).size() == 0) {
                        _add(item);
                    } else {
                        _update(item);
                    }
                    commitTransaction();
                    break;
                } catch (FWException eSQL) {
                    // A message with "PRIMARY KEY" after its first character sends the loop round
                    // to check again whether the key exists. Any other FWException goes to the
                    // outer handler.
                    if (eSQL.getMessage().indexOf("PRIMARY KEY") > 0) {
                        continue;
                    } else {
                        throw eSQL;
                    }
                }
            } while (true);
        } catch (Exception e) {
            isSuccess = false;
            logger.error("import异常。", e);
            rollbackTransaction();
            throw new FWException(e);
        }
        return isSuccess;
    }

    /**
     * 保存二进制文件到数据库中表的指定LOB字段
     *
     * @param filePath   文件的路径
     * @param tableName  指定表的名称
     * @param colName    要保存到的字段
     * @param keyColName 记录关键字列名
     * @param key        记录关键字
     *
     * @return 如果文件成功更新到表的字段，则返回true，否则返回false
     */
    public boolean saveFileToBlob(String filePath, String tableName, String colName, String keyColName, String key) {
        // Streams the file into a Blob in 8 KB chunks, then binds the Blob and the key as a string
        // in an UPDATE built from the given table and column names. Returns true when at least one
        // row was updated. Every failure is logged and gives false, and the statement and broker
        // are closed in finally.
        CallableStatement stmt = null;
        File file = new File(filePath);
        try {
            InputStream input = new FileInputStream(file);
            Connection conn = m_broker.getConnection();
            stmt = conn.prepareCall("UPDATE " + tableName + " SET " + colName + " = ? WHERE " + keyColName + " = ?");
            byte[] contents = new byte[1024 * 8];
            Blob blob = conn.createBlob();
            OutputStream output = blob.setBinaryStream(1);
            int by;
            while ((by = input.read(contents, 0, contents.length)) != -1) {
                output.write(contents, 0, by);
            }
            output.close();
            input.close();
            stmt.setBlob(1, blob);
            stmt.setString(2, key);
            return stmt.executeUpdate() >= 1;
        } catch (SQLException eSQL) {
            logger.error("读取表" + tableName + "中字段" + keyColName + "值为" + key + "的列字段" + colName + "数据时错误。", eSQL);
            return false;
        } catch (FWException eEC) {
            logger.error("读取表" + tableName + "中字段" + keyColName + "值为" + key + "的列字段" + colName + "数据时错误。", eEC);
            return false;
        } catch (FileNotFoundException eNotFound) {
            logger.error("文件不存在:" + file.getAbsolutePath(), eNotFound);
            return false;
        } catch (IOException eIO) {
            logger.error("读取文件异常：" + file.getAbsolutePath(), eIO);
            return false;
        } finally {
            closeWithNoException(null, stmt);
        }
    }

    /**
     * 从数据库表中读取二进制文件并保存到指定文件
     *
     * @param tableName  指定表的名称
     * @param colName    要读取的字段
     * @param keyColName 记录关键字列名
     * @param key        记录关键字
     * @param filePath   文件的路径
     *
     * @return 如果字段内容成功保存到文件，则返回true，否则返回false
     */
    public boolean saveBlobToFile(String tableName, String colName, String keyColName, String key, String filePath) {
        // Reads the Blob column of the row whose key column equals key and writes it to filePath
        // in 8 KB chunks. Returns false when there is no row or the column is null. Errors are
        // logged and give false, and the result set, statement and broker are closed in finally.
        ResultSet rs = null;
        PreparedStatement stmt = null;
        File file = new File(filePath);
        try {
            String query = "SELECT " + colName + " FROM " + tableName + " WHERE " + keyColName + " = ?";
            stmt = m_broker.getConnection().prepareStatement(query);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            Blob blob = null;
            if (rs.next()) {
                blob = rs.getBlob(1);
            } else {
                blob = null;
            }
            if (blob == null) {
                return false;
            }
            InputStream input = blob.getBinaryStream();
            int by = 0;
            byte[] contents = new byte[1024 * 8];
            // FileOutputStream creates the file or replaces what it held before.
            FileOutputStream output = new FileOutputStream(file);
            while ((by = input.read(contents, 0, contents.length)) != -1) {
                output.write(contents, 0, by);
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            return true;
        } catch (SQLException eSQL) {
            logger.error("读取表" + tableName + "中字段" + keyColName + "值为" + key + "的列字段" + colName + "数据时错误。", eSQL);
            return false;
        } catch (FWException eEC) {
            logger.error("读取表" + tableName + "中字段" + keyColName + "值为" + key + "的列字段" + colName + "数据时错误。", eEC);
            return false;
        } catch (FileNotFoundException eNotFound) {
            logger.error("文件不存在:" + file.getAbsolutePath(), eNotFound);
            return false;
        } catch (IOException eIO) {
            logger.error("读取文件异常：" + file.getAbsolutePath(), eIO);
            return false;
        } finally {
            closeWithNoException(rs, stmt);
        }
    }
}
