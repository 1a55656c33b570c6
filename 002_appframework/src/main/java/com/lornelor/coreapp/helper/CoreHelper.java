/*
 * Shared base for this package's helpers. getById, find and exists wrap ParentHelper's get and
 * exists and turn any exception into a logged FWException. Each of them calls close in finally, so
 * one call is one unit of work, and no connection is kept open between calls. The shorter exists
 * overloads all pass through the three-array form, supplying a single-value type array or an
 * all-VARCHAR one.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CoreHelper 是本包各Helper共用的查询：按主键获取、按条件获取列表和存在性查询。
 * 出错时记录日志并抛出FWException，最后关闭连接。
 */
@SuppressWarnings("unchecked")
abstract class CoreHelper<T extends ParentObject> extends ParentHelper<T> {
    /**
     * Per-instance logger built from getClass, so log entries carry the concrete subclass name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    CoreHelper() {
        super();
    }

    CoreHelper(String dbConfName) {
        super(dbConfName);
    }

    /**
     * 获取主键为id的记录，item为要填充的实例。
     */
    protected final T getById(T item, String id) throws FWException {
        try {
            // Sets the key on the passed item, which get then fills, so callers pass a fresh
            // instance.
            item.setPrimaryKey(id);
            return get(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 获取item的表中满足条件where(以" WHERE"开头，可含ORDER BY)的记录。
     */
    protected final List<T> find(T item, String where, String[] values, int[] types) throws FWException {
        try {
            // where is appended directly to the select-all SQL, so it must begin with a space, as
            // in " WHERE PARENT_ID=?". values and types must have the same length and follow the
            // order of the ? marks.
            return (List<T>) get(item, makeQuery(item.getSelectAllSqlString() + where, values, types));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行带参数的存在性查询。
     */
    protected final boolean exists(String sql, String[] values, int[] types) throws FWException {
        try {
            return exists(makeQuery(sql, values, types));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 执行带一个参数的存在性查询。
     */
    protected final boolean exists(String sql, String value, int type) throws FWException {
        return exists(sql, new String[]{value}, new int[]{type});
    }

    /**
     * 执行参数均为VARCHAR的存在性查询。
     */
    protected final boolean exists(String sql, String[] values) throws FWException {
        // Example: values {"7"} gives types {Types.VARCHAR}; use the three-array form when a
        // parameter needs another type.
        return exists(sql, values, varchars(values.length));
    }

    /**
     * 返回count个Types.VARCHAR。
     */
    static int[] varchars(int count) {
        // A count of 0 gives an empty array.
        int[] types = new int[count];
        for (int i = 0; i < types.length; i++) {
            types[i] = Types.VARCHAR;
        }
        return types;
    }
}
