/*
 * Pairs a JDBC type code from java.sql.Types with its value and renders both as text. getTypeName
 * turns a code into its constant name, which toString uses to describe the value, while getString
 * gives a text form of the value alone.
 */
package com.lornelor.appframework.db;

import java.sql.Types;

import com.lornelor.util.StringUtils;

/**
 * 数据库值
 *
 */
public class DatabaseValue {

    /**
     * 类型
     */
    private int type;
    /**
     * 值
     */
    private Object value;

    /**
     * 获得类型名称（int常量名称）
     *
     * @param type int常量
     * @return 类型名称
     */
    public static String getTypeName(int type) {
        // Matches the code against the listed java.sql.Types constants; for example Types.VARCHAR
        // returns "Types.VARCHAR" and Types.INTEGER returns "Types.INTEGER".
        switch (type) {
            case Types.ARRAY:
                return "Types.ARRAY";
            case Types.BIGINT:
                return "Types.BIGINT";
            case Types.BINARY:
                return "Types.BINARY";
            case Types.BIT:
                return "Types.BIT";
            case Types.BLOB:
                return "Types.BLOB";
            case Types.BOOLEAN:
                return "Types.BOOLEAN";
            case Types.CHAR:
                return "Types.CHAR";
            case Types.CLOB:
                return "Types.CLOB";
            case Types.DATALINK:
                return "Types.DATALINK";
            case Types.DATE:
                return "Types.DATE";
            case Types.DECIMAL:
                return "Types.DECIMAL";
            case Types.DISTINCT:
                return "Types.DISTINCT";
            case Types.DOUBLE:
                return "Types.DOUBLE";
            case Types.FLOAT:
                return "Types.FLOAT";
            case Types.INTEGER:
                return "Types.INTEGER";
            case Types.JAVA_OBJECT:
                return "Types.JAVA_OBJECT";
            case Types.LONGVARBINARY:
                return "Types.LONGVARBINARY";
            case Types.LONGVARCHAR:
                return "Types.LONGVARCHAR";
            case Types.NCHAR:
                return "Types.NCHAR";
            case Types.NCLOB:
                return "Types.NCLOB";
            case Types.NULL:
                return "Types.NULL";
            case Types.NUMERIC:
                return "Types.NUMERIC";
            case Types.NVARCHAR:
                return "Types.NVARCHAR";
            case Types.OTHER:
                return "Types.OTHER";
            case Types.REAL:
                return "Types.REAL";
            case Types.REF:
                return "Types.REF";
            case Types.ROWID:
                return "Types.ROWID";
            case Types.SMALLINT:
                return "Types.SMALLINT";
            case Types.SQLXML:
                return "Types.SQLXML";
            case Types.STRUCT:
                return "Types.STRUCT";
            case Types.TIME:
                return "Types.TIME";
            case Types.TIMESTAMP:
                return "Types.TIMESTAMP";
            case Types.TINYINT:
                return "Types.TINYINT";
            case Types.VARBINARY:
                return "Types.VARBINARY";
            case Types.VARCHAR:
                return "Types.VARCHAR";
        }

        // Any code not listed in the switch yields null, which toString replaces with 未知类型
        // followed by the number.
        return null;
    }

    /**
     * @param type 类型
     * @param value 值
     */
    public DatabaseValue(int type, String value) {
        // Both constructors store type and value unchanged; this String overload is chosen at
        // compile time for String arguments and ends in the same state as the Object one.
        this.type = type;
        this.value = value;
    }

    /**
     * @param type 类型
     * @param value 值
     */
    public DatabaseValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * 获得类型
     *
     * @return 类型
     */
    public int getType() {
        return type;
    }

    /**
     * 获得字符串值
     *
     * @return 字符串值
     */
    public String getString() {
        // A String value is returned as is and null stays null; any other object is first turned
        // into text by its own toString and that text is passed through StringUtils.toString, so
        // an Integer 5 goes in as "5".
        return value instanceof String ? (String) value : (value == null ? null : StringUtils.toString(value.toString()));
    }

    /**
     * 获得值
     *
     * @return 值
     */
    public Object getObject() {
        return value;
    }

    @Override
    public String toString() {
        String typeName = getTypeName(type);
        // Joins the simple class name, the hash code in hex, the type name and the value formatted
        // by StringUtils.toString, as in DatabaseValue@hash Types.VARCHAR : value; an unknown code
        // such as 9999 shows as 未知类型9999, and a null value prints as null.
        return String.format("%s@%s %s : %s", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()),
                typeName != null ? typeName : String.format("未知类型%s", type), value != null ? StringUtils
                        .toString(value) : null);
    }
}
