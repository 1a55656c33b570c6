/*
 * Reads rows of one object table and turns them into BaseObject instances, and offers the static
 * SQL helpers that every model class uses. Each query or update goes through execute. If the
 * thread has a transaction from ModelFactory, execute borrows its connection; otherwise it opens
 * its own DatabaseManager and closes it afterwards. Subclasses supply the table and an empty
 * object, while get and find build the SELECT from that object's column list and call load on each
 * returned row. Database failures become ModelException; get and find catch it, keep the message
 * and return null.
 */
package com.lornelor.model;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据对象管理器：按ID获取、查找和新建一类数据对象。对象保存在数据提供者（providerName）的
 * 数据库表中，经框架的DatabaseManager访问；当前线程有事务（ModelFactory.genTran）时使用事务的连接。
 */
public abstract class BaseObjectMgr {
    private static final Logger logger = LoggerFactory.getLogger(BaseObjectMgr.class);

    protected final String m_strProviderName;
    /**
     * Holds the last failure text from get or find. ModelFactory keeps one manager per provider,
     * so this text is shared by all callers and reflects whichever call failed last.
     */
    private String errorMessage = "";

    /**
     * 在一个数据库连接上执行的操作
     */
    public interface Work<T> {
        /**
         * Receives an open DatabaseManager; any FWException thrown here is wrapped by execute into
         * a ModelException.
         */
        T run(DatabaseManager db) throws FWException;
    }

    protected BaseObjectMgr(String providerName) {
        m_strProviderName = providerName;
    }

    public String getProviderName() {
        return m_strProviderName;
    }

    public String getErrorMessage() {
        // A null set through setErrorMessage reads back as an empty string.
        return errorMessage != null ? errorMessage : "";
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 对象所在的表
     */
    protected abstract String getTableName();

    /**
     * 建立属于本管理器的空对象
     */
    protected abstract BaseObject createObject();

    /**
     * 新建一个未保存的对象，所有者为当前事务的用户；调用save后写入数据库
     */
    public BaseObject newObject() {
        BaseObject o = createObject();
        // The owner comes from the innermost transaction on this thread; outside genTran it is
        // null.
        o.m_ownerId = ModelFactory.getTranUserId();
        return o;
    }

    /**
     * 按ID获取对象，不存在或ID无效时返回null，原因见getErrorMessage
     */
    public BaseObject get(Object id) {
        // If toLong gives null, the id is reported as invalid without touching the database.
        Long lid = BaseObject.toLong(id);
        if (lid == null) {
            setErrorMessage("无效的对象ID：" + id);
            return null;
        }
        BaseObject o = createObject();
        try {
            // The columns come from the object's own column list, so load can read them by
            // position; if several rows match, only the first is used.
            List<String[]> rows = query(m_strProviderName, "SELECT " + o.getColumnList() + " FROM " + getTableName() + " WHERE ID=?", lid);
            if (rows.isEmpty()) {
                setErrorMessage("对象不存在：" + id);
                return null;
            }
            o.load(rows.get(0));
            return o;
        } catch (ModelException e) {
            setErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * 查找对象
     *
     * @param where 条件，null表示全部
     * @param order 排序字段（如"_name"），null按对象的默认次序
     * @param asc 是否升序
     * @param start 从第几个（1起）开始
     * @param count 最多个数，0表示不限
     * @return 结果，条件无效时返回null
     */
    public FindResult find(FindProperty where, Object order, boolean asc, int start, int count) {
        // This throwaway instance supplies the column list, the column mapping and the type code;
        // each result row later gets its own new instance.
        BaseObject o = createObject();
        StringBuilder sql = new StringBuilder("SELECT ").append(o.getColumnList()).append(" FROM ").append(getTableName());
        List<Object> params = new ArrayList<Object>();
        if (where != null) {
            String name = where.getName();
            // Names starting with an underscore map to a table column through getColumn; an
            // unmapped name stops the search with null before any query runs.
            if (name != null && name.startsWith("_")) {
                String column = o.getColumn(name);
                if (column == null) {
                    setErrorMessage("不支持的查找条件：" + name);
                    return null;
                }
                // A null value needs IS NULL, because "= ?" with a null parameter matches no row
                // in SQL.
                if (where.getValue() == null) {
                    sql.append(" WHERE ").append(column).append(" IS NULL");
                } else {
                    sql.append(" WHERE ").append(column).append("=?");
                    params.add(where.getValue());
                }
            } else {
                // Any other name is looked up in M_PROP: an object matches if one of its 'V' rows
                // for that name equals the value, compared as text because every parameter is
                // bound as VARCHAR. For example, FindProperty("color", "red") binds the type code,
                // "color" and "red".
                sql.append(" WHERE ID IN (SELECT OBJ_ID FROM M_PROP WHERE OBJ_TYPE=? AND NAME=? AND KIND='V' AND PROP_VALUE=?)");
                params.add(String.valueOf(o.getObjectType()));
                params.add(name);
                params.add(where.getValue());
            }
        }
        // An order name that getColumn does not know silently falls back to the default order.
        // After an explicit column, ID is appended so that rows with equal keys keep the same
        // order between calls.
        String column = order != null ? o.getColumn(order.toString()) : null;
        sql.append(" ORDER BY ").append(column != null ? column : o.getDefaultOrder()).append(asc ? " ASC" : " DESC");
        if (column != null) {
            sql.append(", ID");
        }
        try {
            List<String[]> rows = query(m_strProviderName, sql.toString(), params.toArray());
            List<BaseObject> objects = new ArrayList<BaseObject>(rows.size());
            // Paging happens in memory after every matching row has been read. start is 1-based
            // and values below 1 count as 1; a count of 0 or less means no limit. Example: start 3
            // and count 2 over 5 rows loads the rows at indexes 2 and 3.
            for (int n = Math.max(start, 1) - 1; n < rows.size() && (count <= 0 || objects.size() < count); n++) {
                BaseObject obj = createObject();
                obj.load(rows.get(n));
                objects.add(obj);
            }
            return new FindResult<BaseObject>(objects);
        } catch (ModelException e) {
            setErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * 取得数据库访问对象：当前事务中的共用对象，或新建的对象（用后须close）
     */
    private static DatabaseManager open(String providerName, boolean[] own) {
        // A transaction connection belongs to ModelFactory and is closed by releaseTran, so own[0]
        // tells execute whether it must close the connection itself.
        DatabaseManager db = ModelFactory.getTranDatabase(providerName);
        own[0] = db == null;
        if (db == null) {
            db = new DatabaseManager(providerName);
        }
        db.setFilterFlag(false);
        return db;
    }

    /**
     * 在一个数据库连接上执行操作，数据库异常转为ModelException
     */
    public static <T> T execute(String providerName, Work<T> work) {
        // A one-element array lets open report ownership back alongside the connection it returns.
        boolean[] own = new boolean[1];
        DatabaseManager db = open(providerName, own);
        try {
            return work.run(db);
        } catch (FWException e) {
            throw new ModelException(e.getMessage(), e);
        } finally {
            if (own[0]) {
                db.close();
            }
        }
    }

    /**
     * 在一个数据库事务中执行操作，失败时回滚
     */
    public static <T> T executeInTransaction(String providerName, final Work<T> work) {
        return execute(providerName, new Work<T>() {
            public T run(DatabaseManager db) throws FWException {
                // If a transaction is already open on this connection, for example an outer
                // executeInTransaction on the same genTran connection, the work joins it and
                // commit or rollback is left to whoever started it.
                boolean started = !db.inTransaction();
                if (started) {
                    db.startTransaction();
                }
                try {
                    T result = work.run(db);
                    if (started) {
                        db.commitTransaction();
                    }
                    return result;
                } catch (FWException e) {
                    if (started) {
                        db.rollbackTransactionNoException();
                    }
                    throw e;
                } catch (RuntimeException e) {
                    if (started) {
                        db.rollbackTransactionNoException();
                    }
                    throw e;
                }
            }
        });
    }

    /**
     * 执行查询，返回各行（字段值为字符串，可为null）
     */
    public static List<String[]> query(String providerName, final String sql, final Object... params) {
        // The rows are fully read inside the work, before execute can close a temporary
        // connection.
        return execute(providerName, new Work<List<String[]>>() {
            public List<String[]> run(DatabaseManager db) throws FWException {
                return query(db, sql, params);
            }
        });
    }

    /**
     * 执行更新，返回影响的行数
     */
    public static int update(String providerName, final String sql, final Object... params) {
        return execute(providerName, new Work<Integer>() {
            public Integer run(DatabaseManager db) throws FWException {
                return update(db, sql, params);
            }
        });
    }

    public static List<String[]> query(DatabaseManager db, String sql, Object... params) throws FWException {
        // Without optimizing, so a repeated query on a shared connection is run again and not
        // answered from the exhausted earlier result.
        db.performPreparedSQL(sql, toStrings(params), null, toTypes(params), 0, 0, 0, false);
        List<String[]> rows = new ArrayList<String[]>();
        String[] row;
        // fetchNextRow is polled until it returns null, so the whole result is held in memory.
        while ((row = db.fetchNextRow(true)) != null) {
            rows.add(row);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("{} 参数：{} 行数：{}", sql, params, rows.size());
        }
        return rows;
    }

    public static int update(DatabaseManager db, String sql, Object... params) throws FWException {
        // Callers such as Catalog.removeData treat the returned number as the count of affected
        // rows.
        return db.performPreparedSQL(sql, toStrings(params), null, toTypes(params), 0, 0, 0, false);
    }

    /**
     * 取新的对象ID（各类对象共用一个序列）
     */
    public static long nextId(DatabaseManager db) throws FWException {
        // One sequence serves every object type, so ids are unique across tables; the statement
        // uses Oracle's DUAL and NEXTVAL syntax.
        List<String[]> rows = query(db, "SELECT M_OBJECT_SEQ.NEXTVAL FROM DUAL");
        return Long.parseLong(rows.get(0)[0]);
    }

    private static String[] toStrings(Object[] params) {
        // Parameters reach the driver as strings: a null array gives no parameters, a null element
        // stays null, and a Long 42 becomes "42".
        String[] vals = new String[params != null ? params.length : 0];
        for (int n = 0; n < vals.length; n++) {
            vals[n] = params[n] != null ? params[n].toString() : null;
        }
        return vals;
    }

    private static int[] toTypes(Object[] params) {
        int[] types = new int[params != null ? params.length : 0];
        for (int n = 0; n < types.length; n++) {
            // Every parameter is declared VARCHAR whatever its Java type, so numbers and times
            // reach the database as text and are converted there.
            types[n] = Types.VARCHAR;
        }
        return types;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + m_strProviderName + ']';
    }
}
