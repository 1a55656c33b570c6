/*
 * Runs SQL over JDBC: an instance resolves its connection source on first use (named provider,
 * pool or JNDI data source), keeps a read-write and a read-only connection, and executes plain or
 * prepared statements, updates and procedure calls. Each query's statement and result set go into
 * a nested DatabaseResult, which is kept as the current result and read row by row as string
 * arrays, object arrays or maps, with optional HTML escaping of VARCHAR values. A repeated SELECT
 * with equal values can reuse the old cursor through nextQueryMode. Transactions live on the
 * read-write connection, and close() releases results, rolls back an open transaction and closes
 * both connections.
 */
package com.lornelor.appframework.db;

import com.lornelor.appframework.db.pool.ConnectionPool;
import com.lornelor.appframework.db.pool.DBPoolManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.QueryObject;
import com.lornelor.appframework.util.Utility;
import com.lornelor.model.database.ConnectionManager;
import com.lornelor.model.database.DefaultConnectionProvider;
import com.lornelor.model.util.Globals;
import com.lornelor.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries mutable state from call to call: the two connections, the current result,
 * every result it created, the start index, the row limits and the filter flags. Callers run
 * perform*, execute or the transaction methods, read rows through the fetch* delegates, then call
 * close(). Only the by-index change of the per-column filter list takes a lock.
 */
public class DatabaseManager 
{
    private final static Logger logger = LoggerFactory.getLogger(DatabaseManager.class.getName());

    /**
     * Connection type codes. INVALID means not yet resolved: getConnectionType then derives the
     * type from whichever name is set and caches it in m_nConnectionType.
     */
    private final static int CONNECTION_TYPE_INVALID = 0;
    private final static int CONNECTION_TYPE_PROVIDER = 1;
    private final static int CONNECTION_TYPE_POOL = 2;
    private final static int CONNECTION_TYPE_DATASOURCE = 3;
    
    /**
     * Starts true, so the first data-source connection tries to set the session time zone through
     * the Oracle driver class. It is set to false on the first failure, so this instance skips the
     * attempt afterwards.
     */
    private boolean m_isOracleDataSource = true;
    /**
     * The reflected setSessionTimeZone method, looked up once and shared by all instances because
     * the field is static.
     */
    private static Method g_oracleSetSessionTimeZoneMethod;

    /**
     * Read-write and read-only connections. getConnection and startTransaction let one field take
     * the other's object, so both can refer to the same connection, and the close code closes each
     * field in turn.
     */
    private Connection m_rwConnection;
    private Connection m_roConnection;
    
    /**
     * The result that the fetch*, getCount and hasMoreRows methods delegate to. Each call through
     * the int-returning perform overloads replaces it, and reset() closes it.
     */
    private DatabaseResult m_databaseResult;
    /**
     * Every result created by the core perform methods is added here, so close(true) and finalize
     * can close its statement. Only close(true) clears the list.
     */
    private List<DatabaseResult> m_allDatabaseResults = new ArrayList<>();
    
    /**
     * Passed as maxRows to new results. Fetching stops at that many delivered rows only when the
     * value is above zero and m_bUseMaxRows is true.
     */
    private int m_nMaxRows = 0;
    /**
     * Copied to each initialized result as countTo. Once the row limit is hit, fetching keeps
     * advancing the cursor and raising the count until it passes this value. close(true) resets it
     * to 0.
     */
    private int m_nCountTo = 0;
    /**
     * Copied into each result that becomes current. Without it, the row limit is ignored when
     * fetching.
     */
    private boolean m_bUseMaxRows = false;

    // 数据参数
    private InitialContext m_ctx = null;

    
    /**
     * Cached connection type. The name setters write it directly, while getConnectionType fills it
     * lazily in the order provider, pool, data source.
     */
    private int m_nConnectionType;
    private String m_dbDataSource;           // 数据库应用服务器数据源
    private String m_dbPoolName;
    private String m_providerName;
    private String m_tablePrefix;
    /**
     * Database URL used in messages. setDBURL sets it, each pool connection replaces it with the
     * pool's URL, and the missing-table log line and toString show it.
     */
    private String m_strDBURL = null;
    
    // 当前记录的索引号扩展
    private int m_startIndex = 0;
    
    // 是否对查询到的数据进行HTML元素过滤的标志
    private boolean m_bFilterFlag = true;
    // 按照字段过滤
    private List<Boolean> m_lstFilterFlag = null;
    /**
     * Zero-length array used only as the lock for changes to m_lstFilterFlag by index.
     */
    private byte[] m_syncFilterFlag = new byte[0];
    /**
     * 此方法生成基于ROWNUM的分页查询SQL语句.
     * @param sql 原始查询语句
     * @param startRowNum 开始行号
     * @param endRowNum 结束行号
     */
    public String makePagingSql(String sql, int startRowNum, int endRowNum)
    {
        // A null query, or both bounds at zero or below, returns the input unchanged. The built
        // query adds a leading ROWNUM_ column to every row, so callers reading columns by position
        // see their own columns shifted by one.
        if(sql == null || (startRowNum <= 0 && endRowNum <= 0))
            return sql;

        StringBuffer res = new StringBuffer(sql.length() + 150);

        // Example: start 11 and end 20 give "SELECT * FROM(SELECT ROWNUM ROWNUM_, ROW_.* FROM(
        // <sql> ) ROW_ WHERE ROWNUM<=20) WHERE ROWNUM_>=11". With only an end row, the outer
        // wrapper is left off; with only a start row, the inner ROWNUM filter is left off.
        if(startRowNum > 0)
            res.append("SELECT * FROM(");

        res.append( "SELECT ROWNUM ROWNUM_, ROW_.* FROM( " )
        .append( sql )
        .append( " ) ROW_" );
        // Both bounds are inclusive, so a page of n rows needs an end row equal to the start row
        // plus n minus 1.
        if(endRowNum > 0)
            res.append(" WHERE ROWNUM<=").append(endRowNum);
        
        if(startRowNum > 0)
            res.append(") WHERE ROWNUM_>=").append(startRowNum);

        return res.toString();
    }

    /**
     * 此方法返回具有SQL语句格式的时间字符串.
     * @param date
     */
    public String makeToDateSql(String date)
    {
        StringBuffer sql = new StringBuffer();
        // The value is trimmed before its length picks the mask, and it goes into the literal as
        // given, except that a value of 21 to 23 characters drops its fractional seconds; null
        // throws NullPointerException. Example: " 2009-09-28 " is 10 characters after trimming
        // and yields TO_DATE('2009-09-28','YYYY-MM-DD').
        sql.append( "TO_DATE('" ).append( date = date.trim() ).append( "','" );
        
        // 判断时间格式
        switch ( date.length() )
        {
            case 7: // '\2009-08'
                sql.append( "YYYY-MM" );
                break;
            case 8: // '\09-09-28'
            case 9: // '\2009-9-28'
            case 10: // '\2009-09-28'
                sql.append( "YYYY-MM-DD" );
                break;
            case 21: // '\2009-09-28 10:12:35.12'
            case 22: // '\2009-09-28 10:12:35.120'
            case 23: // '\2009-09-28 10:12:35.120'
                // Lengths 21 to 23 carry fractional seconds. The buffer is rebuilt with only the
                // first 19 characters, and with no break the case falls into the 17 to 19 group to
                // append the datetime mask.
                sql.setLength( 0 );
                sql.append( "TO_DATE('" ).append( date, 0, 19 ).append( "','" );
            case 17: // '\09-09-28 10:12:35'
            case 18: // '\2009-9-28 08:22:38'
            case 19: // '\2009-09-28 10:12:35'
                sql.append( "yyyy-MM-dd hh24:mi:ss" );
                break;
            case 11: // '\ 2009-09-28 '
            case 12: // '\09-09-28 08:22:38 '
            case 13: // '\2009-9-28 08:22:38 '
            case 14: // '\2009-09-28 10:12:35 '
            case 15: // '\2009-9-28 08:22:38.'
            case 16: // '\2009-9-28 08:22:38.1'
            case 20: // '\2009-09-28 10:12:35.1'
            // Any length not listed above, as well as the listed 11 to 16 and 20, logs an error
            // but still appends the datetime mask. The method therefore returns a TO_DATE
            // expression for every non-null input.
            default:
                logger.error( "时间格式：{} 不能识别", date );
                sql.append( "yyyy-MM-dd hh24:mi:ss" );
                break;
        }
        sql.append( "')" );
        return sql.toString();
    }
    
    /**
     * Leaves all three names null, so getConnectionType stays INVALID. createConnection then
     * throws FWException code 1 until setProviderName, setDbPoolName or setDataSource supplies a
     * name. The info log carries a stack trace so the calling site shows up.
     */
    public DatabaseManager()
    {
        m_dbDataSource = null;
        m_dbPoolName = null;
        m_providerName = null;
        m_nConnectionType = CONNECTION_TYPE_INVALID;
        logger.info( "不建议使用此构造方法，请升级代码", new Exception( "不建议使用此构造方法，请升级代码" ) );
    }
    
    /**
     * 此构造函数用于访问数据提供者
     * @param strProviderName 数据库连接名称
     */
    public DatabaseManager(String strProviderName)
    {
        // A blank name only logs an error. The trimmed value (an empty string) or null is still
        // stored, and getConnectionType treats both as absent.
        if (strProviderName == null || (strProviderName = strProviderName.trim()).length() == 0) {
            logger.error("没有指定有效的数据库连接名称，请检查config.properties。");
        }
    
        m_dbDataSource = null;
        m_dbPoolName = null;
        m_providerName = strProviderName;
        m_nConnectionType = CONNECTION_TYPE_INVALID;
    }
    
    public DatabaseManager(String dataSource, String dbPoolName, String providerName)
    {
        this(dataSource, dbPoolName, providerName, null);
    }
    public DatabaseManager(String dataSource, String dbPoolName, String providerName, String tablePrefix)
    {
        // The error is logged only when every test passes. Because && stops at the first non-blank
        // name, the names after it are stored as given, without trimming. Blank input is logged
        // with a stack trace but not rejected.
        if ( 
          ( dataSource == null || ( dataSource = dataSource.trim() ).length() == 0 ) &&
          ( dbPoolName == null || ( dbPoolName = dbPoolName.trim() ).length() == 0 ) &&
          ( providerName == null || ( providerName = providerName.trim() ).length() == 0 )
          ) 
        {
            logger.error( "没有指定有效的数据库连接方式，请检查config.properties。", new Exception("没有指定有效的数据库连接方式，请检查config.properties。") );
        }

        m_dbDataSource = dataSource;
        m_dbPoolName = dbPoolName;
        m_providerName = providerName;

        // A null or blank prefix is ignored here, leaving m_tablePrefix null so that fixSQL passes
        // SQL through unchanged.
        setTablePrefix( tablePrefix );
        
        m_nConnectionType = CONNECTION_TYPE_INVALID;
    }
    
    // 判断SQL语句是否是SELECT语句 
    public final static boolean isSelect(String sql)
    {
        // Needs more than six characters, then compares the first six after trimming, ignoring
        // case. The result picks the read-only connection in the perform and execute paths.
        // "SELECT" alone, being only six characters, does not count as a query.
        if(sql != null && sql.length() > 6)
        return "SELECT".equalsIgnoreCase(sql.trim().substring(0, 6) );
        else
        return false;
    }
    
    /**
     * Last-resort cleanup when the garbage collector reaches an instance that was not closed.
     * Results close first. An open transaction is then rolled back before the read-write
     * connection closes, followed by the read-only connection and the naming context. Each step
     * logs an error naming the provider, pool and data source, since reaching it means the caller
     * skipped close().
     */
    @Override
    protected void finalize()
    {
        if(m_databaseResult != null){
            m_databaseResult.close();
        }
        for(DatabaseResult res:m_allDatabaseResults){
            try{
                res.close();
            }catch (Exception e) {
            }
        }
        
        if(m_rwConnection != null){
            try {
                if( !m_rwConnection.isClosed() && inTransaction() ){
                    rollbackTransaction();
                    logger.error("发现程序未提交或回滚数据库事务便关闭连接！事务已被自动回滚！连接名称："
                    + (m_providerName != null ? m_providerName : "")
                    + " 连接池名称："
                    + (m_dbPoolName != null ? m_dbPoolName : "")
                    + " 数据源名称："
                    + (m_dbDataSource != null ? m_dbDataSource : ""));
                }
            } catch (FWException e) {
                logger.error("自动回收关闭连接！连接名称：" + (m_providerName != null ? m_providerName : "") + " 连接池名称："
                + (m_dbPoolName != null ? m_dbPoolName : "") + " 数据源名称：" + (m_dbDataSource != null ? m_dbDataSource : "") + " 错误信息："
                + e.getMessage());
                // An FWException from inTransaction or the rollback resets the named pool. An
                // SQLException from isClosed is only logged at debug level.
                DBPoolManager.reset(m_dbPoolName);
            } catch (SQLException e) {
                logger.debug( "自动回收时异常：{}", e.getMessage() );
            }
        }
        if(m_rwConnection != null){
            try{
                if(!m_rwConnection.isClosed()){
                    m_rwConnection.close();
                    logger.error("发现程序未关闭连接！连接名称："
                    + (m_providerName != null ? m_providerName : "")
                    + " 连接池名称："
                    + (m_dbPoolName != null ? m_dbPoolName : "")
                    + " 数据源名称："
                    + (m_dbDataSource != null ? m_dbDataSource : ""));
                }
            }catch (SQLException e){
                logger.error("自动回收关闭连接！连接名称："
                + (m_providerName != null ? m_providerName : "")
                + " 连接池名称："
                + (m_dbPoolName != null ? m_dbPoolName : "")
                + " 数据源名称："
                + (m_dbDataSource != null ? m_dbDataSource : "")
                + " 关闭连接异常："
                + e.getMessage());
            }
            m_rwConnection = null;
        }
        if(m_roConnection != null){
            try {
                if( !m_roConnection.isClosed() ){
                    m_roConnection.close();
                    logger.error("发现程序未关闭只读连接！连接名称："
                    + (m_providerName != null ? m_providerName : "")
                    + " 连接池名称："
                    + (m_dbPoolName != null ? m_dbPoolName : "")
                    + " 数据源名称："
                    + (m_dbDataSource != null ? m_dbDataSource : ""));
                }
            } catch (SQLException e) {
                logger.error( "自动回收关闭连接！连接名称："
                + (m_providerName != null ? m_providerName : "") 
                + " 连接池名称："
                + (m_dbPoolName != null ? m_dbPoolName : "") 
                + " 数据源名称："
                + (m_dbDataSource != null ? m_dbDataSource : "")
                + " 关闭连接异常："
                + e.getMessage() );
            }
            m_roConnection = null;
        }

        if ( m_ctx != null ) {
            try {
                m_ctx.close();
                logger.error("关闭数据源！连接名称："
                + (m_providerName != null ? m_providerName : "")
                + " 连接池名称："
                + (m_dbPoolName != null ? m_dbPoolName : "")
                + " 数据源名称："
                + (m_dbDataSource != null ? m_dbDataSource : ""));
            } catch (NamingException e) {
                logger.error("自动回收关闭数据源！连接名称："
                + (m_providerName != null ? m_providerName : "")
                + " 连接池名称："
                + (m_dbPoolName != null ? m_dbPoolName : "")
                + " 数据源名称："
                + (m_dbDataSource != null ? m_dbDataSource : "")
                + " 关闭异常："
                + e.getMessage());
            }
            m_ctx = null;
        }
    }
    
    /**
     * 此方法返回内部的数据库结果对象
     */
    public DatabaseResult getDatabaseResult()
    {
        return m_databaseResult;
    }
    
    private String fixSQL(String sql)
    {
        // Without a table prefix the SQL is returned untouched; with one, the statement is rebuilt
        // token by token.
        if(m_tablePrefix == null)
            return sql;
        
        StringBuffer result = new StringBuffer(sql.length() + 10);
        // Splitting on single whitespace characters yields empty tokens for runs of whitespace.
        // These are dropped, so the rebuilt SQL has single spaces between tokens, including inside
        // quoted text.
        String[] sqlElement = sql.split(" |\t|\r|\n");
        String last = null;
        boolean isChange = false;
        int size = sqlElement.length;
        for(int n = 0; n < size; ++n) {
            String current = sqlElement[n];
            if (current.length() > 0) {
                if(result.length() > 0)
                    result.append(' ');
                // A token after FROM, JOIN, UPDATE or CALL gets the prefix unless it holds a '.'
                // or '(', and a token after INTO gets it unless it holds a '.'. Example with
                // prefix APP: "select * from users u join orders o" becomes "select * from
                // APP.users u join APP.orders o", while "from (select" is left alone.
                if ("from".equalsIgnoreCase(last) || "join".equalsIgnoreCase(last) || "update".equalsIgnoreCase(last) || "call".equalsIgnoreCase(last)) {
                    if(current.indexOf('.') < 0 && current.indexOf('(') < 0) {
                        result.append(m_tablePrefix).append('.');
                        isChange = true;
                    }
                } else if("into".equalsIgnoreCase(last) && current.indexOf('.') < 0) {
                    result.append(m_tablePrefix).append('.');
                    isChange = true;
                }
                last = current;
                result.append(current);
            }
        }

        if(isChange){
            logger.debug("SQL语句自动调整，从：" + sql + "\r\n调整为：" + result.toString());
        }
        return result.toString();
    }
    
    private static boolean isCallSQL(String sql)
    {
        // Scans an upper-cased copy for CALL but reads the neighbouring characters from the
        // original string. Only matches after position 0 are tested, since the loop stops when
        // indexOf returns 0 or -1. A match counts when the character before it is a space, tab,
        // '{', '=', CR or LF and the one after it is whitespace; "{call p(?)}" matches at index 1.
        // A match with nothing after it ends the scan with false.
        String uppper = sql.toUpperCase();
        for(int index = 0; (index = uppper.indexOf("CALL", index)) > 0; ++index)
        {
            char ch = sql.charAt(index - 1);
            if(index + 4 >= sql.length())
                break;
            if( ch == ' ' || ch == '\t' || ch == '{' || ch == '=' || ch == '\r' || ch == '\n')
                {
                    ch = sql.charAt(index + 4);
                    if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
                        return true;
                }
        }
        
        return false;
    }
    
    private static boolean isUpdateSQL(String sql)
    {
        // Only the first whitespace-separated token of the trimmed SQL decides, ignoring case.
        // "insert\tinto t" counts, while a statement starting with MERGE or with a comment does
        // not.
        String[] sqlElement = sql.trim().split(" |\t|\r|\n");
        String act = sqlElement[0];
        return act.equalsIgnoreCase("UPDATE") || act.equalsIgnoreCase("INSERT") || act.equalsIgnoreCase("DELETE");
    }
    
    private static Object fetchCallOutVal(CallableStatement stmt, int index, int type)
    throws SQLException
    {
        // Reads a procedure OUT value by its registered type. Binary types return the BLOB's
        // binary stream and CLOB returns an ASCII stream, not bytes or text. Numeric types return
        // boxed primitives, so a SQL NULL number reads as 0 under JDBC getter rules. Unlisted
        // types fall back to getString.
        switch(type)
        {
            default:
                return stmt.getString(index);
                
            case java.sql.Types.BLOB:
            case java.sql.Types.VARBINARY:
                {
                    Blob blob = stmt.getBlob(index);
                    return blob.getBinaryStream();
                }
    
            case java.sql.Types.CLOB:
                {
                    Clob clob = stmt.getClob(index);
                    return clob.getAsciiStream();
                }
    
            case java.sql.Types.DATE:
                return stmt.getDate(index);
    
            case java.sql.Types.DOUBLE:
            case java.sql.Types.NUMERIC:
                return stmt.getDouble(index);
    
            case java.sql.Types.FLOAT:
                return stmt.getFloat(index);
    
            case java.sql.Types.INTEGER:
                return stmt.getInt(index);
    
            case java.sql.Types.BINARY:
                return stmt.getByte(index);
            }
    }

    private static void setParameter(PreparedStatement stmt, int index, int type, String strValue, Object objValue)
    throws SQLException, UnsupportedEncodingException, FWException
    {
        // Binds one 1-based parameter according to its java.sql.Types code. For string-like and
        // numeric types, an empty or null string binds SQL NULL rather than an empty value.
        // Types.NULL is logged as a likely uninitialized type and then handled like any other
        // default type.
        switch(type)
        {
            default:
                if(type == Types.NULL)
                    logger.info( "第{}个输出参数类型为Types.NULL可能是没有初始化。", index );
                if(strValue != null && strValue.length() != 0)
                    stmt.setString(index, strValue);
                else
                    stmt.setNull(index, type);
                break;
    
            case Types.BINARY:
            case Types.BLOB:
            case Types.VARBINARY:
                {
                    // Binary types take the object value. A zero-length byte array goes through
                    // setBytes, a longer one goes as a stream of exactly its length, null binds
                    // NULL, and any other object raises FWException.
                    if ( objValue instanceof byte[] )
                    {
                        byte[] bytes = (byte[]) objValue;
                        if (bytes == null || bytes.length <= 0)
                            stmt.setBytes(index, bytes);
                        else
                        {
                            InputStream inputStream = new ByteArrayInputStream( bytes );
                            stmt.setBinaryStream(index, inputStream, bytes.length);
                        }
                    }
                    else
                    {
                        if (objValue == null)
                        {
                            stmt.setNull( index, type );
                        }
                        else
                        {
                            String strMsg = "执行SQL时发现第" + index + "个参数的值非二进制类型，无法完成操作，请升级相关类的实现。";
                            logger.error( strMsg );
                            throw new FWException( strMsg );
                        }
                    }
    
                }
                break;
                
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.DOUBLE:
                if(strValue != null && strValue.length() != 0)
                    stmt.setDouble(index, Utility.toDoubleWithException(strValue));
                else
                    stmt.setNull(index, Types.NUMERIC);
                break;
    
            case Types.INTEGER:
                // INTEGER values are parsed as long and bound with setLong, so values past the int
                // range are passed on as given.
                if(strValue != null && strValue.length() != 0)
                    stmt.setLong( index, Utility.toLongWithException(strValue) );
                else
                    stmt.setNull(index, Types.INTEGER);
                break;
    
            case Types.DATE:
                try
                {
                    // Besides empty input, the literal string "null" also binds NULL. Other values
                    // are converted by Utility.toTimestamp and bound as a timestamp, so any time
                    // of day in the value is kept.
                    if(strValue != null && strValue.length() != 0 && !strValue.equals( "null" ) )
                        stmt.setTimestamp( index, Utility.toTimestamp( strValue ) );
                    else
                        stmt.setNull( index, type );
                }
                catch ( SQLException e )
                {
                    logger.error( "设置第" + index + "个参数日期型值异常", e );
                    throw e;
                }
                break;
    
            case Types.CLOB:
                if(strValue != null && strValue.length() != 0)
                {
                    // CLOB text is encoded as UTF-8 and passed through setAsciiStream with its
                    // byte length, not its character count.
                    byte[] bytes = strValue.getBytes( "UTF-8" );
                    InputStream inputStream = new ByteArrayInputStream( bytes );
                    stmt.setAsciiStream( index, inputStream, bytes.length );
                }
                else
                    stmt.setNull(index, Types.CLOB);
                break;
            }
    }

    public final String getProviderName()
    {
        return m_providerName;
    }

    public final String getTablePrefix()
    {
        return m_tablePrefix;
    }

    public String getDBConfigInfo()
    {
        StringBuffer sbufMsg;

        sbufMsg = new StringBuffer( 50 );
        sbufMsg.append( "连接类型：" );
        // Calling getConnectionType here can resolve and cache the type as a side effect. Logging
        // the configuration before the first connection therefore fixes the type early.
        switch ( getConnectionType() )
        {
            case CONNECTION_TYPE_PROVIDER:
                sbufMsg.append( "CONNECTION_TYPE_PROVIDER 数据提供者名称：" ).append( getProviderName() );
                break;

            case CONNECTION_TYPE_POOL:
                sbufMsg.append( "CONNECTION_TYPE_POOL 连接池名称：" ).append( m_dbPoolName );
                break;

            case CONNECTION_TYPE_DATASOURCE:
                sbufMsg.append( "CONNECTION_TYPE_DATASOURCE 数据源名称：" ).append( m_dbDataSource );
                break;

            default:
                sbufMsg.append( "CONNECTION_TYPE_INVALID " ).append( getConnectionType() );
                break;
        }

        return sbufMsg.toString();
    }

    public final void setStartIndex(int nStartIndex)
    {
        // Used as the start row by every overload that does not take one. It stays in force for
        // later calls until changed; performSQL(QueryObject) sets it from the query each time.
        m_startIndex = nStartIndex;
    }
    
    /**
     * 是否对后续读取的数据库字段进行Html标签替换。默认值：true
     * @param bFilterFlag
     */
    public void setFilterFlag( boolean bFilterFlag )
    {
        m_bFilterFlag = bFilterFlag;
        // Overwrites every per-column entry with the new global value. The list object is shared
        // by reference with the current result (see initDatabaseResult), so its entries change
        // there too. The result's own global flag keeps its old value until the next
        // initialization.
        if ( m_lstFilterFlag != null )
        {
            for ( int n = 0; n < m_lstFilterFlag.size(); n++ )
                m_lstFilterFlag.set( n, new Boolean( bFilterFlag ) ); 
        }
    }

    /** 设置从0开始的指定字段是否滤除符号<>&"
    * @param bFilterFlag 是否滤除符号<>&"
    */
    public void setFilterFlag( int nIndex, boolean bFilterFlag )
    {
        // Negative indexes are ignored. Setting past the end pads the gap with the current global
        // flag: with an empty list and global true, setting index 3 to false gives true, true,
        // true, false.
        if ( nIndex < 0 )
            return;
        // Only this by-index change holds the lock; the boolean-only overload rewrites the list
        // without it.
        synchronized ( m_syncFilterFlag )
        {
            if ( m_lstFilterFlag == null )
                m_lstFilterFlag = new ArrayList<Boolean>();
            if ( nIndex < m_lstFilterFlag.size() )
                m_lstFilterFlag.set( nIndex, new Boolean( bFilterFlag ) );
            else
            {
                for (int n = m_lstFilterFlag.size(); n < nIndex; ++n)
                    m_lstFilterFlag.add(new Boolean( m_bFilterFlag));
                m_lstFilterFlag.add(new Boolean( bFilterFlag) );
            }
        }
    }
    
    public final void setDataSource(String strDataSource)
    {
        // A non-empty name makes this source the explicit connection type. Null or empty clears
        // the name and resets the type to INVALID, so getConnectionType re-resolves from the
        // remaining names. Connections that are already open are not touched.
        if(strDataSource != null && strDataSource.length() > 0)
        {
            m_nConnectionType = CONNECTION_TYPE_DATASOURCE;
            m_dbDataSource = strDataSource;
        }
        else
        {
            m_nConnectionType = CONNECTION_TYPE_INVALID;
            m_dbDataSource = null;
        }
    }

    public final void setDbPoolName(String strDBPoolName)
    {
        // Same rule as setDataSource, applied to the pool name.
        if(strDBPoolName != null && strDBPoolName.length() > 0)
        {
            m_nConnectionType = CONNECTION_TYPE_POOL;
            m_dbPoolName = strDBPoolName;
        }
        else
        {
            m_nConnectionType = CONNECTION_TYPE_INVALID;
            m_dbPoolName = null;
        }
    }
    
    public final void setDBURL(String strDBURL)
    {
        // Overwritten by the pool URL on the next pool connection.
        m_strDBURL = strDBURL;
    }

    public final void setProviderName(String strProviderName)
    {
        // Same rule as setDataSource, applied to the provider name. A provider name takes priority
        // when the type is re-resolved.
        if(strProviderName != null && strProviderName.length() > 0)
        {
            m_nConnectionType = CONNECTION_TYPE_PROVIDER;
            m_providerName = strProviderName;
        }
        else
        {
            m_nConnectionType = CONNECTION_TYPE_INVALID;
            m_providerName = null;
        }
    }
    
    public final void setTablePrefix(String tablePrefix)
    {
        // A null or blank value leaves the current prefix in place, so once a prefix is set this
        // method cannot remove it.
        if(tablePrefix != null && (tablePrefix = tablePrefix.trim()).length() > 0)
            m_tablePrefix = tablePrefix;
    }
    
    public Connection getConnection()
    throws FWException
    {
        // Creates the read-write connection on first use only. Unlike the boolean overload, it
        // neither checks for a closed connection nor reuses the read-only one.
        if(m_rwConnection == null)
            m_rwConnection = createConnection(false);

        return m_rwConnection;
    }

    public Connection getConnection(boolean readOnly)
    throws FWException
    {
        Connection conn;
        if(readOnly)
        {
            // Whichever connection exists is reused for the other mode. After a SELECT has created
            // a read-only connection, a following update runs on that same object. A new
            // connection is created with the requested mode only when neither exists.
            if(m_roConnection == null)
                m_roConnection = m_rwConnection != null ? m_rwConnection : createConnection( true );
            conn = m_roConnection;
        }
        else
        {
            if(m_rwConnection == null)
                m_rwConnection = m_roConnection != null ? m_roConnection : createConnection( false );
            conn = m_rwConnection;
        }
    
        try
        {
            // A closed connection is replaced only for the mode asked for. The other field is
            // cleared, and the old connection behind it is closed only if it is a different
            // object, except that a write connection with an open transaction is kept. Returns
            // null when the closed check itself fails.
            if(conn.isClosed())
            {
                logger.debug("数据库连接已关闭，自动重新连接");
                if(readOnly) //获取只读连接
                {
                    if(conn == m_rwConnection)
                        m_rwConnection = null;
                    m_roConnection = createConnection(true);
                    // After a closed read-only connection is replaced, a separate read-write
                    // connection is dropped and closed if it is itself closed or has auto-commit
                    // on. One with auto-commit off, which holds a transaction, is kept.
                    if((conn != m_rwConnection) && (m_rwConnection != null) && (m_rwConnection.isClosed() || m_rwConnection.getAutoCommit()))
                    {
                        try{
                            m_rwConnection.close();
                        } catch(Exception e) {}
                        m_rwConnection = null;
                    }
                    conn = m_roConnection;
                } else { //获取读写连接
                    // The read-write branch clears the read-only field in every case, closing it
                    // first when it is a distinct object. Afterwards only the new read-write
                    // connection is held.
                    if(conn == m_roConnection)
                        m_roConnection = null;
                    m_rwConnection = createConnection(false);
                    if((conn != m_roConnection) && (m_roConnection != null))
                        try{
                            m_roConnection.close();
                        } catch(Exception e) {}
                    m_roConnection = null;
                    conn = m_rwConnection;
                }
            }
    
            return conn;
        }
        catch (SQLException e)
        {
            logger.error( "获取数据库连接异常：{}", e );
        }
        return null;
    }

    private Connection createConnection(boolean readOnly)
    throws FWException
    {
        Connection conn = null;
        
        try
        {
            long startTime = System.currentTimeMillis();
            // Dispatches on the resolved type. The elapsed time since entry is logged at trace
            // level for each source; in the pool case, failures are timed too through finally.
            switch ( getConnectionType() )
            {
                case CONNECTION_TYPE_PROVIDER:
                    // ConnectionManager returns the provider's connection; a null result becomes
                    // FWException code 2.
                    conn = ConnectionManager.getConnection( m_providerName, readOnly );

                    if ( logger.isTraceEnabled() )
                        logger.trace( "获取PROVIDER连接耗时：{}", StringUtils.timeToStr( System.currentTimeMillis() - startTime ) );

                    if ( conn == null )
                        throw new FWException( String.format("未建立数据库连接：%s", m_providerName), 2 );
                    
                    break;

                case CONNECTION_TYPE_POOL:
                    // DBPoolManager hands out the named pool. A failure from the pool is rethrown
                    // unchanged after logging which configuration keys to check.
                    ConnectionPool pool = DBPoolManager.get( m_dbPoolName );
                    try
                    {
                        conn = pool.getConnection( readOnly );
                    }
                    catch ( FWException eEC )
                    {
                        String poolName;
                        // The key stem drops a trailing POOL, ignoring case, from names longer
                        // than four characters. "mainPool" yields keys such as app.dbmain.url,
                        // while a name of just "POOL" is used whole.
                        if(m_dbPoolName.length() > 4 && "POOL".equalsIgnoreCase( m_dbPoolName.substring( m_dbPoolName.length() - 4 ) ) )
                            poolName = m_dbPoolName.substring( 0, m_dbPoolName.length() - 4 );
                        else
                            poolName = m_dbPoolName;
                        logger.error( "请检查连接池{}的以下参数是否正确配置：app.db{}.driver，app.db{}.url，app.db{}.url_readonly，app.db{}.username，app.db.password",
                            m_dbPoolName,
                            poolName,
                            poolName,
                            poolName,
                            poolName,
                            poolName
                            );
                        throw eEC;
                    }
                    finally
                    {
                        if ( logger.isTraceEnabled() )
                            logger.trace( "获取POOL连接耗时：{}", StringUtils.timeToStr( System.currentTimeMillis() - startTime ) );
                    }
                    // The pool's URL is kept for error messages and toString.
                    m_strDBURL = pool.getURL();
                    break;

                case CONNECTION_TYPE_DATASOURCE:
                    // A data source offers no separate read-only connection, so an existing
                    // connection of the other mode is returned instead of opening a second one.
                    if ( readOnly && m_rwConnection != null )
                        conn = m_rwConnection;
                    else if ( !readOnly && m_roConnection != null )
                        conn = m_roConnection;
                    else
                    {
                        // 数据源模式下只读连接无法单独获取
                        m_ctx = new InitialContext();
                        // The configured name is looked up under java:/comp/env/, so "jdbc/main"
                        // resolves as java:/comp/env/jdbc/main.
                        DataSource dataSource = (DataSource) m_ctx.lookup( String.format("java:/comp/env/%s", m_dbDataSource) );
                        conn = dataSource.getConnection();
                        // The session time zone is set to Globals.getTimeZoneId() through
                        // reflection, so this code compiles without the Oracle driver. The Method
                        // is cached in the static field after the first lookup.
                        if( m_isOracleDataSource )
                        {
                            try
                            {
                                if ( g_oracleSetSessionTimeZoneMethod == null )
                                {
                                    Class<?> classCall = Class.forName( "oracle.jdbc.driver.OracleConnection" );
                                    g_oracleSetSessionTimeZoneMethod = classCall.getMethod( "setSessionTimeZone", String.class );
                                }
                                g_oracleSetSessionTimeZoneMethod.invoke( conn, Globals.getTimeZoneId() ); 
                            }
                            catch ( Throwable e )
                            {
                                logger.info( "设置Oracle连接：{} 会话时区异常：{}", conn.getClass().getName(), e.getMessage() );
                                // Any failure, such as a missing driver class or a connection of
                                // another class, is logged at info and turns the attempt off for
                                // this instance. The connection itself is still returned.
                                m_isOracleDataSource = false;
                            }
                        }
                        if ( readOnly )
                            logger.debug( "数据源模式不支持只读数据库连接" );
                    }
                    if ( logger.isTraceEnabled() )
                        logger.trace( "获取DATASOURCE连接耗时：{}", StringUtils.timeToStr( System.currentTimeMillis() - startTime ) );
                    if ( conn == null )
                        throw new FWException( "未建立数据库连接", 2 );
                    
                    break;

                // No usable name was configured; code 1 distinguishes this case from the
                // missing-connection code 2.
                default:
                    throw new FWException( "Helper类初始化时没有指定有效的数据库连接参数！请检查Helper类构造函数和config.properties中的数据库配置项。", 1 );
            }
            
        }
        catch ( SQLException eSQL )
        {
            // Every SQLException is logged with the configuration summary and rethrown wrapped in
            // FWException; the error code and SQL state only choose the log text. FWException
            // passes through unchanged so its code survives, and anything else is wrapped.
            int nErrorCode = eSQL.getErrorCode();
            String strState = eSQL.getSQLState();
            if ( nErrorCode == 0 && "08001".equals( strState ) )
            {
                logger.error( "连接数据库{}({})失败：{}\r\n配置：", m_dbPoolName, m_providerName, eSQL.getMessage(), getDBConfigInfo() );
            }
            else
            if ( nErrorCode == 0 && "08S01".equals( strState ) )
            {
                logger.error( "连接数据库{}({})失败：{}\r\n配置：{}", m_dbPoolName, m_providerName, eSQL.getMessage(), getDBConfigInfo() );
            }
            else
            if ( nErrorCode == 17002 )
            {
                logger.error( "连接数据库{}({})失败：{}\r\n配置：{}", m_dbPoolName, m_providerName, eSQL.getMessage(), getDBConfigInfo() );
            }
            else
            if ( nErrorCode == 17008 )
            {
                logger.error( "连接数据库{}({})失败：{}\r\n配置：{}", m_dbPoolName, m_providerName, eSQL.getMessage(), getDBConfigInfo() );
            }
            else
            if ( nErrorCode == 0 && strState == null )
            {
                logger.error( "获取数据库连接失败：{}\r\n数据库配置：{}", eSQL.getMessage(), getDBConfigInfo() );
            }
            else
            {
                logger.error( "获取数据库连接SQL异常：{} State:{} {}\r\n数据库配置：{}", eSQL.getErrorCode(), eSQL.getSQLState(), eSQL.getMessage(), getDBConfigInfo() );
            }
            throw new FWException(eSQL);
        }
        catch ( FWException eEC )
        {
            // 防止FWException被误接
            throw eEC;
        }
        catch ( Exception e )
        {
            logger.error( "获取连接异常。", e );
            throw new FWException(e);
        }
        return conn;
    }
    
    private final int getConnectionType()
    {
        // A type set by a setter wins. Otherwise the first non-empty name in the order provider,
        // pool, data source is chosen and cached, so a constructor given all three uses the
        // provider.
        if ( m_nConnectionType != CONNECTION_TYPE_INVALID )
            return m_nConnectionType;
        if ( m_providerName != null && m_providerName.length() > 0 )
        {
            m_nConnectionType = CONNECTION_TYPE_PROVIDER;
            return CONNECTION_TYPE_PROVIDER;
        }
        else
        if ( m_dbPoolName != null && m_dbPoolName.length() > 0 )
        {
            m_nConnectionType = CONNECTION_TYPE_POOL;
            return CONNECTION_TYPE_POOL;
        }
        else
        if ( m_dbDataSource != null && m_dbDataSource.length() > 0 )
        {
            m_nConnectionType = CONNECTION_TYPE_DATASOURCE;
            return CONNECTION_TYPE_DATASOURCE;
        }
        else
        {
            return CONNECTION_TYPE_INVALID;
        }
    }
    
    private void initDatabaseResult(DatabaseResult databaseResult){
        // Copies the manager's settings into a result that becomes current. Results obtained from
        // the overloads that return DatabaseResult directly skip this step and keep their
        // defaults.
        databaseResult.setCountTo(m_nCountTo);
        // The per-column list is passed by reference, and its entries are kept as they were set.
        databaseResult.setFilterFlag(m_bFilterFlag, m_lstFilterFlag);
        databaseResult.setUseMaxRows(m_bUseMaxRows);
    }
    
    /** 关闭数据库连接，重置记录数计数器m_nCountTo */
    public final void close()
    {
        close(true);
    }

    /**
     * 关闭数据库连接
     * 
     * @param isResetCountTo
     *            是否重置记录数计数器m_nCountTo
     */
    public void close(boolean isResetCountTo)
    {
        // With isResetCountTo, every result this instance created is closed and forgotten, and the
        // count target returns to 0. Without it, only the current result is closed, and older
        // results stay in the list.
        if( isResetCountTo )
        {
            m_nCountTo = 0;
            for(DatabaseResult res:m_allDatabaseResults){
                try {
                    res.close();
                } catch (Exception e) {
                }
            }
            m_allDatabaseResults.clear();
        }
        
        try
        {
            reset ();
        } catch ( FWException e )
        {
        } 
        finally
        {
            try {
                // An open transaction is rolled back before the read-write connection is closed.
                // The error log includes a stack trace to show where close was reached with
                // uncommitted work.
                if (inTransaction()) {
                    logger.error(
                            "关闭时发现事务未提交或回滚，自动回滚",
                            new Exception("关闭时发现事务未提交或回滚"));
                    rollbackTransaction();
                }

                if (m_rwConnection != null) {
                    if (logger.isTraceEnabled())
                        logger.trace("关闭数据库连接{}重置数据计数器",
                                isResetCountTo ? "并" : "但不");
                    m_rwConnection.close();
                    m_rwConnection = null;
                }
                if (m_ctx != null) {
                    if (logger.isTraceEnabled())
                        logger.trace("关闭数据库上下文{}重置数据计数器",
                                isResetCountTo ? "并" : "但不");
                    m_ctx.close();
                    m_ctx = null;
                }
            } catch (FWException e) {
            } catch (SQLException e) {
                logger.warn("数据库异常：{}", e.getMessage(), e);
            } catch (NamingException e) {
                logger.warn("命名空间错误：{}", e.getMessage(), e);
            }
            // 清除只读连接
            try {
                // The read-only connection is closed in its own try, so a failure on the
                // read-write side does not keep it open. If both fields held one object it is
                // closed twice, and any exception here is ignored.
                if (m_roConnection != null) {
                    if (logger.isTraceEnabled())
                        logger.trace("关闭数据库连接{}重置数据计数器",
                                isResetCountTo ? "并" : "但不");
                    m_roConnection.close();
                    m_roConnection = null;
                }
            } catch (Exception e) {
            }
        }
    }
    
    public void close(DatabaseResult dr) 
    {
        close( null , null , dr , true );
    }

    // 关闭执行的Statement语句
    // rs ResultSet对象 stat Statement对象 
    public void close(Statement stat, ResultSet rs)
    {
        close( stat , rs , null , true );
    }

    // 关闭执行的Statement语句
    // rs ResultSet对象 stat Statement对象 
    public void close(Statement stat, ResultSet rs , boolean closeConnection)
    {
        close( stat , rs , null , closeConnection );
    }

    // 关闭执行的Statement语句
    // rs ResultSet对象 stat Statement对象 
    public void close(Statement stat, ResultSet rs , DatabaseResult dr , boolean closeConnection) 
    {
        // Closes in order result set, statement, then result wrapper, swallowing each failure so
        // that later steps still run. closeConnection then runs close(true).
        if ( rs != null )
        {
            try
            {
                rs.close();
            }
            catch ( Exception ex )
            {}
        }

        if ( stat != null )
        {
            try
            {
                stat.close();
            }
            catch ( Exception ex )
            {}
        }

        if(dr != null)
        {
            try
            {
                dr.close();
            }
            catch(Exception e)
            {}
        }

        if ( closeConnection )
            close( true );
    }

    // 关闭执行的Statement语句
    // rs ResultSet对象 stat Statement对象
    public static void close( Connection conn, Statement stat, ResultSet rs )
    {
        // Static helper for objects obtained outside an instance. It closes only what is passed
        // and leaves every manager field untouched.
        if ( rs != null )
        {
            try
            {
                rs.close();
            }
            catch ( Exception ex )
            {}
        }

        if ( stat != null )
        {
            try
            {
                stat.close();
            }
            catch ( Exception ex )
            {}
        }

        if ( conn != null )
        {
            try
            {
                logger.trace( "强行关闭数据库连接：{}", conn );
                conn.close();
            }
            catch ( Exception ex )
            {}
        }

    }

    // 重置数据库命令对象
    private void reset () throws FWException
    {
        try
        {
            // Closes the current result and clears the field even when closing fails. The failure
            // is logged at info and not rethrown.
            if( m_databaseResult != null ){
                m_databaseResult.close();
            }
        }
        catch ( Exception e )
        {
            logger.info( "关闭数据库对象异常：{}", e.getMessage() );
            return;
        }
        finally
        {
            m_databaseResult = null;
        }
    }

    // 启动事务
    public void startTransaction() throws FWException
    {
        try
        {
            // Without a read-write connection, the read-only one is adopted if present, so a
            // transaction can start on a connection first opened for reading. Otherwise one is
            // created through getConnection(false).
            if ( m_rwConnection == null )
            {
                m_rwConnection = m_roConnection != null ? m_roConnection : getConnection( false );
            }
            // Turning auto-commit off is what starts the transaction. A second call while it is
            // already off changes nothing, so calls do not nest.
            if(m_rwConnection.getAutoCommit())
                m_rwConnection.setAutoCommit( false );
        }
        catch ( SQLException e )
        {
            // A message containing "is closed" is taken as a dropped connection and resets the
            // pool before the error is rethrown.
            if ( e.getMessage().indexOf( "is closed" ) >= 0 )
            {
                logger.error( "启动事务时发现数据库连接已断！自动重置！请注意检查程序避免Helper作为类成员变量！", e );
                DBPoolManager.reset( m_dbPoolName );
            }
            else
            {
                logger.error( "启动事务时数据库错误！", e );
            }
            throw new FWException(e);
        }
    }

    // 事务提交函数
    // 释放事务锁
    public void commitTransaction() throws FWException
    {
        try
        {
            // Committing requires the read-write connection. Afterwards auto-commit goes back on,
            // which ends transaction mode, so inTransaction reports false.
            if(m_rwConnection == null)
            {
                String strMsg = "提交事务时发现数据库连接为空！";
                logger.error( strMsg );
                throw new FWException( strMsg );
            }
            m_rwConnection.commit();
            m_rwConnection.setAutoCommit( true );
        }
        catch ( SQLException e )
        {
            logger.warn( "数据库异常：{}", e.getMessage(), e );
            throw new FWException(e);
        }
    }

    /**
     * 事务回退函数 释放事务锁
     * @throws FWException
     */
    public void rollbackTransaction() throws FWException
    {
        try
        {
            // Without a read-write connection nothing can be rolled back, and FWException is
            // thrown after an info log.
            if(m_rwConnection == null){
                FWException e = new FWException( "没有创建写入的数据库连接，无法回滚！" );
                logger.info( "{}请执行写入SQL或调用getConnection(false)获取连接对象", "没有创建写入的数据库连接，无法回滚！", e );
                throw e;
            }
            // Rollback happens only while auto-commit is off. With auto-commit on nothing is
            // pending, and the call only traces.
            if ( !m_rwConnection.getAutoCommit() )
            {
                m_rwConnection.rollback();
                m_rwConnection.setAutoCommit( true );
            }
            else
            {
                // 自动提交开启
                if ( logger.isTraceEnabled() )
                    logger.trace( "自动提交功能设置为启用时无法回退" );
            }
        }
        catch ( SQLException e )
        {
            logger.warn( "回滚数据库异常：{}", e.getMessage(), e );
            throw new FWException(e);
        }
    }
    
    // 事务回退函数 释放事务锁
    public void rollbackTransactionNoException()
    {
        try
        {
            // Same steps as rollbackTransaction, but every problem, including a missing
            // connection, is logged instead of thrown, so this method can sit in finally blocks.
            if(m_rwConnection != null){
                if ( !m_rwConnection.getAutoCommit() )
                {
                    m_rwConnection.rollback();
                    m_rwConnection.setAutoCommit( true );
                }
                else
                {
                    // 自动提交开启
                    if ( logger.isTraceEnabled() )
                        logger.trace( "自动提交功能设置为启用时无法回退" );
                }
            }else{
                FWException e = new FWException( "没有创建写入的数据库连接，无法回滚！" );
                logger.info( "{}请执行写入SQL或调用getConnection(false)获取连接对象", "没有创建写入的数据库连接，无法回滚！", e );
            }
        }
        catch ( Exception e )
        {
            logger.warn( "回滚异常：{}", e.getMessage(), e );
        }
    }

    /**
     * 事务判断函数
     * 
     * @throws FWException
     */
    public boolean inTransaction() throws FWException
    {
        // No read-write connection means no transaction. A
        // DefaultConnectionProvider.ConnectionWrapper that reports no uncommitted task answers
        // false even with auto-commit off. Otherwise, auto-commit off counts as an open
        // transaction.
        if ( m_rwConnection == null )
            return false;
        try
        {
            if ( m_rwConnection instanceof DefaultConnectionProvider.ConnectionWrapper )
            {
                DefaultConnectionProvider.ConnectionWrapper conn = (DefaultConnectionProvider.ConnectionWrapper) m_rwConnection;
                if ( !conn.hasUnCommitTask() )
                    return false;
            }
            return !m_rwConnection.getAutoCommit();
        }
        catch ( SQLException e )
        {
            // A closed-connection message or a recoverable error resets the pool. Every
            // SQLException is rethrown as FWException.
            if ( e.getMessage().indexOf( "is closed" ) >= 0 || e instanceof SQLRecoverableException )
            {
                logger.error( "判断事务时发现数据库连接已断！自动重置！请注意检查程序避免Helper作为类成员变量！", e );
                DBPoolManager.reset( m_dbPoolName );
            }
            else
            {
                logger.error( "判断事务时数据库错误！", e );
            }
            throw new FWException(e);
        }
    }
    
    public int performSQL(QueryObject query)
    throws FWException
    {
        try
        {
            // The query's start index is stored on the instance, so later calls without a start
            // row also begin there.
            setStartIndex(query.getStartIndex());
            String sql = query.getQueryString();
            int index;
            // A prepared query forces the parameter path. Otherwise a '?' anywhere after the first
            // character does, and a query without one runs as plain SQL.
            if(query.isPrepared())
                index = 1;
            else
                index = sql.indexOf("?");
            if(index > 0)
            {
                List<String> typs = query.getParaTypes();
                List<?> vals = query.getParaValues();
                int[] types = new int[typs.size()];
                // Each type string is parsed as an int java.sql.Types code. A non-numeric entry
                // throws NumberFormatException, which the catch below wraps in FWException.
                for(int n = 0; n < typs.size(); ++n)
                    types[n] = Integer.parseInt(typs.get(n));
    
                String[] strings = new String[types.length];
                Object val;
                int nLen = vals.size();
                // Values are converted with StringUtils.toString. Values beyond the length of the
                // type list are dropped, and missing ones stay null and bind as SQL NULL.
                for(int n = 0; n < nLen && n < strings.length; ++n)
                {
                    val = vals.get(n);
                    strings[n] = val != null ? StringUtils.toString(val) : null;
                }
    
                return performPreparedSQL(sql, strings, types);
            }
            else
            {
                return performSQL(sql);
            }
        }
        catch ( FWException eEC )
        {
            throw eEC;
        }
        catch ( Exception e )
        {
            logger.error( "执行SQL异常。", e );
            throw new FWException(e);
        }
    }

    /** 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param vals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     */
    public final int performPreparedSQL(String sql, String[] vals, Object[] ovals, int[] types, long startRow)
    throws FWException
    {
        // Uses the instance's row limit and cursor reuse, with no timeout.
        return performPreparedSQL( sql, vals, ovals, types, startRow, m_nMaxRows, 0, true );
    }
    
    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param strVals SQL语句中相应的参数
     * @param objVals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     * @param maxRows 设置Statement对象能够生成的 ResultSet对象最多包含的行数。如果超过此限制，多出的行将被默默地丢弃。
     * @param timeout 单位秒
     * @throws FWException 
     */
    public int performPreparedSQL(String sql, String[] strVals, Object[] objVals, int[] types, long startRow, long maxRows, int timeout, boolean optimize)
    throws FWException
    {
        try {
            // Connection choice, execution and result replacement. The returned int is the new
            // result's count, cast from long.
            long startTime = System.currentTimeMillis();
            Connection conn = getConnection( isSelect( sql ) ); // 此程序调用处已经进行只读判断，所以如此方式无碍
            if ( logger.isTraceEnabled() )
            {
                logger.trace( "获取数据库连接耗时：{}", StringUtils.timeToStr( System.currentTimeMillis() - startTime ) );
                startTime = System.currentTimeMillis();
            }
            DatabaseResult databaseResult = performPreparedSQL(conn, sql, strVals, objVals, types, startRow, maxRows, timeout, optimize, m_databaseResult);
            if ( logger.isTraceEnabled() )
                logger.trace( "查询耗时：{} SQL={}", StringUtils.timeToStr( System.currentTimeMillis() - startTime ), sql );
            // The previous result is closed before it is replaced, so only one current result
            // stays open. When nextQueryMode reused it, the new result shares its statement and
            // nothing is closed.
            if(databaseResult != m_databaseResult){
                if( m_databaseResult != null && m_databaseResult.getStatement() != databaseResult.getStatement()){
                    m_databaseResult.close();
                    m_databaseResult = null;
                }
                m_databaseResult = databaseResult;
                if (databaseResult != null){
                    initDatabaseResult(databaseResult);
                }
            }
            // For a SELECT the count holds the rows skipped to reach startRow; for an update, the
            // affected rows; for a procedure call, 0.
            return (int) databaseResult.getCount();
        }
        catch ( FWException e )
        {
            // Any failure runs close(), which closes every result, rolls back an open transaction
            // and closes both connections. An error inside a transaction therefore discards the
            // transaction's earlier statements.
            close();
            throw e;
        }
        catch ( Exception e )
        {
            close();
            throw new FWException(e);
        }
    }
    
    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待执行的SQL语句
     * @param strVals SQL语句中相应的参数
     * @param objVals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     * @param maxRows 设置Statement对象能够生成的 ResultSet对象最多包含的行数。如果超过此限制，多出的行将被默默地丢弃。
     * @return 此函数返回执行结果
     * @throws FWException 
     */
    public DatabaseResult performPreparedSQL(String sql, String[] strVals, Object[] objVals, int[] types, long startRow, long maxRows, int timeout, boolean optimize, DatabaseResult lastResult)
    throws FWException
    {
        // Always uses the read-write connection and returns the result to the caller without
        // making it current or applying initDatabaseResult. The caller is responsible for closing
        // it.
        Connection conn = getConnection(); // 此程序调用处已经进行只读判断，所以如此方式无碍
        return performPreparedSQL( conn, sql, strVals, objVals, types, startRow, maxRows, timeout, optimize, lastResult );
    }
    
    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param strVals SQL语句中相应的参数
     * @param objVals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     * @param maxRows 设置Statement对象能够生成的 ResultSet对象最多包含的行数。如果超过此限制，多出的行将被默默地丢弃。
     * @param timeout 单位秒
     * @throws FWException 
     */
    public DatabaseResult performPreparedSQL(Connection conn, String sql, String[] strVals, Object[] objVals, int[] types, long startRow, long maxRows, int timeout, boolean optimize, DatabaseResult lastResult)
    throws FWException
    {
        int n = 0;
        long count = 0;
        boolean isScrollInsensitive = false;
        ResultSet rs = null;
        PreparedStatement stat;
        // Null values mean no parameters; the empty array lets the binding loop and the stored
        // values treat the statement as parameterless.
        if(strVals == null)
            strVals = new String[0];
        InputStream[] inputStream = new InputStream[strVals.length];

        // The table prefix is applied before classification, so the reuse comparison and the
        // stored SQL both use the rewritten text.
        sql = fixSQL(sql);
        boolean isSelect, isCall;
        String sqlUpper = sql.toUpperCase().trim();
        // A statement counts as a query when its upper-cased text starts with SELECT, or has
        // SELECT right after a carriage return past its first character. Everything else goes to
        // executeUpdate, or to execute for a call.
        if(sqlUpper.startsWith("SELECT") || sqlUpper.indexOf("\rSELECT") > 0){
            isSelect = true;
            isCall = false;
            // Reuse is tried only with optimize on and a previous result given. nextQueryMode
            // writes the number of rows it skipped into the one-element countReturn array.
            if(optimize && lastResult != null)
            {
                long[] countReturn = new long[1];
                try
                {
                    // The count is taken in finally, so it is set on every path out of
                    // nextQueryMode. Mode 1 wraps lastResult's repositioned statement and result
                    // set in a new result, so its rows are read again from startRow; mode 2
                    // forces a scrollable statement.
                    switch(nextQueryMode(sql, strVals, startRow, lastResult.getSql(), lastResult.getValues(), lastResult.getResultSet(), countReturn))
                    {
                        default:
                            break;
                        case 1: // '\001'
                            return new DatabaseResult(lastResult.getStatement(), lastResult.getResultSet(), countReturn[0], startRow, maxRows, sql, strVals);
                        case 2: // '\002'
                            isScrollInsensitive = true;
                            break;
                    }
                }finally{
                    count = countReturn[0];
                }
            }else{
                count = 0;
            }
        }else{
            isSelect = false;
            isCall = isCallSQL(sqlUpper);
        }
        
        String[] lastValues;
        try
        {
            // A forward-only statement is enough when no rows must be skipped. A start row, or
            // reuse mode 2, asks for a scroll-insensitive, read-only statement so that absolute()
            // can position the cursor. Calls go through prepareCall, whose CallableStatement is
            // also a PreparedStatement.
            if(startRow <= 0L && !isScrollInsensitive)
                stat = isCall ? (PreparedStatement)conn.prepareCall( sql ) : conn.prepareStatement( sql );
            else
                stat = isCall ? (PreparedStatement)conn.prepareCall( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY ) : conn.prepareStatement( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            // The timeout is in seconds and is applied only when positive.
            if(timeout > 0)
                stat.setQueryTimeout( timeout );

            if(strVals != null)
            {
                int len = strVals.length;
                int objValLen = objVals != null ? objVals.length : 0;
                // Parameters bind in order from index 1, so types needs at least as many entries
                // as strVals. n is declared outside the loop so the error handlers below can name
                // the value being processed.
                for(n = 0; n < len; ++n)
                {
                    try {
                        // The object value at the same position is used when objVals is long
                        // enough; otherwise the string doubles as the object. A binding failure
                        // becomes FWException code 7.
                        setParameter(stat, n + 1, types[n], strVals[n], n < objValLen ? objVals[n] : strVals[n]);
                    } catch (Exception e) {
                        String msg = String.format("设置第%s个查询参数失败：%s。", n + 1, e.getMessage());
                        logger.error("{}SQL：{}", msg, sql, e);
                        throw new FWException(e, 7); 
                    }
                }
            }

            if(isSelect)
            {
                // Only queries keep their values, which gives the next call's reuse check
                // something to compare against.
                lastValues = strVals;
                rs = stat.executeQuery();
                if(startRow > 0L) // 说明此SQL为查询SQL语句
                    try
                    {
                        // absolute(startRow) leaves the cursor on row startRow, and the
                        // DatabaseResult constructor then calls next(). With startRow 10, the
                        // first delivered row is row 11 and the count starts at 10.
                        rs.absolute( (int)startRow );
                        count = startRow;
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            // If absolute is refused, rows are skipped with next(). The loop stops
                            // at the end of data, so count can end below startRow.
                            for(count = 0L; count < startRow && rs.next(); ++count);
                        }
                        catch (Exception ex)
                        {
                            logger.error( "跳过记录异常：{}", e.getMessage() );
                        }
                    }
            }
            else
            if(isCall)
            {
                // Calls run with execute() and yield no result set here, and count stays 0.
                count = 0;
                lastValues = null;
                stat.execute();
            }
            else
            {
                lastValues = null;
                // executeUpdate returns the affected row count, which becomes the result's count.
                count = stat.executeUpdate();
            }
        }
        catch (SQLRecoverableException e)
        {
            // A recoverable connection error resets the named pool before the exception is
            // rethrown.
            logger.error( "数据库异常，重置连接：{} {}", e.getClass().getName(), e.getMessage() );
            DBPoolManager.reset( m_dbPoolName );
            throw new FWException( e );
        }
        catch ( SQLException eSQL )
        {
            // Builds one log line with the data source, pool, SQL and parameters, then extends it
            // for specific codes. Code 2627, or a message containing "truncation", lists the
            // values; 17041 reports the parameter count; 1407 repeats both value arrays.
            int errorCode = eSQL.getErrorCode();
            String sqlState = eSQL.getSQLState();
            StringBuffer sbufMsg = new StringBuffer();
            boolean bTruncation = false;
            sbufMsg.append( m_dbDataSource ).append( ' ' ).append( m_dbPoolName ).append( " SQL 执行异常：" ).append(
            sql ).append( "\t参数：" ).append( StringUtils.toString( strVals ) );
            if ( objVals != null && objVals.length > 0 )
            {
                sbufMsg.append( StringUtils.toString( objVals ) );
            }
            sbufMsg.append( "\r\n" );
            if ( errorCode == 2627 || ( bTruncation = ( eSQL.getMessage().indexOf( "truncation" ) >= 0 ) ) )
            {
                if ( bTruncation )
                {
                    sbufMsg.append( "有字段的数据比表结构设计的要长！\r\n" );
                }
                if ( strVals != null )
                {
                    sbufMsg.append( "数据：" );
                    for ( int i = 0; i < strVals.length; i++ )
                    {
                        if ( i > 0 )
                        {
                            sbufMsg.append( '\t' );
                        }
                        sbufMsg.append( strVals[i] );
                    }
                    sbufMsg.append( "\r\n" );
                }
            }
            else
            if ( errorCode == 17041 )
            {
                sbufMsg.append( "参数个数为：" ).append( types != null ? types.length : 0 ).append( "与SQL语句中的?数量不匹配\r\n" );
            }
            else
            if ( errorCode == 1407 && sql.indexOf( '?' ) >= 0 )
            {
                sbufMsg.append( "字符串参数值：" ).append( StringUtils.toString( strVals ) ).append( "\r\n" );
                sbufMsg.append( "对象的参数值：" ).append( StringUtils.toString( objVals ) ).append( "\r\n" );
            }
            sbufMsg.append( "ErrorCode:" ).append( errorCode ).append( " State:" ).append( sqlState ).append( '\t' )
            .append( eSQL.getMessage() );
            if ( strVals != null && n < strVals.length )
            {
                sbufMsg.append( "\r\n错误发生在设置第" ).append( n + 1 )
                .append( "个值：" ).append( strVals[n] );
            }
            // For code 208, the note is inserted right after the data-source and pool names. With
            // data source null and pool "main", String.valueOf gives lengths 4 and 4, plus 1 for
            // the space, so the insert lands at offset 9, after "null main".
            if ( errorCode == 208 )
            {
                sbufMsg.insert( String.valueOf( m_dbDataSource ).length() + String.valueOf( m_dbPoolName ).length() + 1,
                " :操作的表不存在！" + m_strDBURL );
                logger.error( sbufMsg.toString() );
            }
            else
            {
                logger.error( sbufMsg.toString(), eSQL );
            }
            // Only these cases reset the pool: code 0 with state 08001 or 08S01, codes 17002 and
            // 17008, and code 604 with state 60000. Every SQLException is then rethrown as
            // FWException.
            if ( errorCode == 0 && "08001".equals( sqlState ) )
            {
                DBPoolManager.reset( m_dbPoolName );
            }
            else
                if ( errorCode == 0 && "08S01".equals( sqlState ) )
                {
                    try
                    {
                        if ( conn != null && conn.isClosed() )
                            logger.debug( "数据库连接已关闭。" );
                    }
                    catch ( SQLException sqle2 )
                    {
                        logger.error( "判断数据库是否关闭异常：" + sqle2.getErrorCode() + " State:" + sqle2.getSQLState()
                        + sqle2.getMessage() );
                    }
                    DBPoolManager.reset( m_dbPoolName );
                }
                else
                    if ( errorCode == 17002 )
                    {
                        DBPoolManager.reset( m_dbPoolName );
                    }
                    else
                        if ( errorCode == 17008 )
                        {
                            DBPoolManager.reset( m_dbPoolName );
                        }
                        else
                            if ( errorCode == 604 && "60000".equals( sqlState ) )
                            {
                                DBPoolManager.reset( m_dbPoolName );
                            }
            throw new FWException(eSQL);
        }
        catch ( NumberFormatException eNum )
        {
            StringBuffer sbufMsg = new StringBuffer();
            sbufMsg.append( m_dbDataSource ).append( ' ' ).append( m_dbPoolName ).append( " 执行SQL时发现第" ).append( n + 1 )
            .append( "个值:\"" ).append( strVals[n] ).append( "\"为非合法数字：" ).append( sql );
            logger.error( sbufMsg.toString() );
            throw new FWException( eNum );
        }
        catch ( Exception e )
        {
            logger.error( "执行SQL时异常：" + sql, e );
            throw new FWException(e);
        }
        finally
        {
            // Runs on every exit path, on success or failure.
            cleanupStreams( inputStream );
        }
        // Registered so that close(true) and finalize can close its statement. The reuse path
        // returned earlier, so a reused cursor is not registered a second time.
        DatabaseResult res = new DatabaseResult(stat, rs, count, startRow, maxRows, sql, lastValues);
        m_allDatabaseResults.add(res);
        return res;
    }

    public final int performPreparedSQL(String sql, String[] vals, Object[] ovals, int[] types)
    throws FWException
    {
        // The start row comes from setStartIndex or the last QueryObject, and the row limit from
        // setMaxRows.
        return performPreparedSQL( sql, vals, ovals, types, m_startIndex, m_nMaxRows, 0, true );
    }

    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param vals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @throws FWException 
     */
    public final int performPreparedSQL(String sql, String[] vals, int[] types)
    throws FWException
    {
        // Without object values, each parameter's string is also passed as its object value.
        return performPreparedSQL(sql, vals, null, types, m_startIndex, m_nMaxRows, 0, true);
    }
    
    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param vals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     * @throws FWException 
     */
    public final int performPreparedSQL(String sql, String[] vals, int[] types, long startRow)
    throws FWException
    {
        return performPreparedSQL(sql, vals, null, types, startRow, m_nMaxRows, 0, true);
    }

    /**
     * 此函数为预处理SQL语句的执行提供方便
     * @param sql 待检查的SQL语句
     * @param vals SQL语句中相应的参数
     * @param types SQL语句中相应的类型
     * @param startRow 记录的开始索引
     * @param timeout 秒
     * @throws FWException 
     */
    public final int performPreparedSQL(String sql, String[] vals, int[] types, long startRow, int timeout)
    throws FWException
    {
        return performPreparedSQL(sql, vals, null, types, startRow, m_nMaxRows, timeout, true);
    }

    public final int performSQL(String sql)
    throws FWException
    {
        // Plain SQL with the instance's row limit, start index and cursor reuse.
        return performSQL(sql, m_nMaxRows, true);
    }
    
    /**
     * 此函数为SQL语句的执行提供方便
     * @param strSQL 待检查的SQL语句
     * @param nMaxRows 要执行SQL语句查询表时允许返回的最大行数
     * @throws FWException 
     */
    public int performSQL(String strSQL, int nMaxRows)
    throws FWException
    {
        return performSQL(strSQL, nMaxRows, true);
    }
    
    public int performSQL(String sql, int maxRows, boolean optimize)
    throws FWException
    {
        try {
            // Same connection choice and current-result replacement as the prepared path, starting
            // at m_startIndex.
            Connection conn = getConnection( isSelect( sql ) ); // 此程序调用处已经进行只读判断，所以如此方式无碍
            DatabaseResult databaseResult = performSQL(conn, sql, m_startIndex, maxRows, optimize, m_databaseResult);
            if(databaseResult != m_databaseResult){
                if(m_databaseResult != null && m_databaseResult.getStatement() != databaseResult.getStatement()){
                    m_databaseResult.close();
                    m_databaseResult = null;
                }
                m_databaseResult = databaseResult;
                if(databaseResult != null){
                    initDatabaseResult(databaseResult);
                }
            }
            return (int) databaseResult.getCount();
        } catch (FWException e) {
            // A "Connection reset" in the message resets the pool before cleanup. close() then
            // releases everything, as in the prepared path.
            if(e.getMessage().indexOf("Connection reset") >= 0){
                DBPoolManager.reset(m_dbPoolName);
            }
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new FWException(e);
        }
    }

    /**
     * 此函数为SQL语句的执行提供方便
     * @param sql 待执行的SQL语句
     * @param startRow 记录的开始索引
     * @param optimize 是否需要优化
     * @param lastResult 上次的查询结果
     * @throws FWException 
     */
    public DatabaseResult performSQL(String sql, int startRow, int maxRows, boolean optimize, DatabaseResult lastResult)
    throws FWException
    {
        // Uses the read-write connection and leaves the returned result to the caller.
        Connection conn = getConnection(); // 此程序调用处已经进行只读判断，所以如此方式无碍
        return performSQL( conn, sql, startRow, maxRows, optimize, lastResult );
    }

    /**
     * 此函数为SQL语句的执行提供方便
     * @param sql 待执行的SQL语句
     * @param startRow 记录的开始索引
     * @throws FWException 
     */
    public DatabaseResult performSQL(Connection conn, String sql, int startRow, int maxRows, boolean optimize, DatabaseResult lastResult)
    throws FWException
    {
        boolean isScrollInsensitive = false;
        long count = 0;
        ResultSet rs = null;
        Statement stat;
        // 过滤SQL语句
        sql = fixSQL(sql);

        // 区分查询语句与非查询语句
        boolean isSelect, isCall;
        String sqlUpper = sql.toUpperCase().trim();
        // Here a statement takes the non-query path only if it does not start with SELECT, has no
        // "\rSELECT", and either starts with UPDATE, INSERT or DELETE in any case or contains the
        // upper-case word VALUES after its first character. Anything else runs through executeQuery.
        if(!sqlUpper.startsWith("SELECT") && sqlUpper.indexOf("\rSELECT") <= 0 && (isUpdateSQL(sql) || sql.trim().indexOf("VALUES") >= 1)){
            isSelect = false;
            isCall = isCallSQL(sqlUpper);
        }else{
            isSelect = true;
            isCall = false;
            if(optimize && lastResult != null)
            {
                long[] countReturn = new long[1];
                try
                {
                    // Reuse compares with no values, so it applies only when the previous result
                    // also had none.
                    switch(nextQueryMode(sql, null, startRow, lastResult.getSql(), lastResult.getValues(), lastResult.getResultSet(), countReturn))
                    {
                        default:
                            break;
                        case 1: // '\001'
                            // The reused result starts with count 0, even though nextQueryMode
                            // moved the cursor to startRow.
                            if(countReturn != null && countReturn.length > 0)
                                countReturn[0] = 0;
                            return new DatabaseResult(lastResult.getStatement(), lastResult.getResultSet(), countReturn[0], startRow, maxRows, sql, null);
                        case 2: // '\002'
                            isScrollInsensitive = true;
                            break;
                    }
                }finally{
                    count = countReturn[0];
                }
            }else{
                count = 0;
            }
        }
        try
        {
            // A call gets prepareCall but runs without bound parameters. A query needs a
            // scroll-insensitive statement when it starts past row 0 or when reuse asked for one.
            if(isCall){
                stat = conn.prepareCall( sql );
            }else if( startRow <= 0 && !isScrollInsensitive ){
                stat = conn.createStatement();
            }else{
                stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }
            if ( isSelect )
            {
                rs = stat.executeQuery( sql );
                if( startRow > 0 ){
                    // The cursor goes to row startRow with no next()-based fallback. count is not
                    // advanced here, so it stays 0 for a query.
                    rs.absolute( startRow );
                }
            }else if( isCall ){
                ((PreparedStatement)stat).execute();
            }else{
                count = stat.executeUpdate( sql );
            }
        }
        catch ( SQLRecoverableException e )
        {
            logger.error( "数据库异常，重置连接：{} {}", e.getClass().getName(), e.getMessage() );
            DBPoolManager.reset( m_dbPoolName );
            throw new FWException( e );
        }
        catch ( SQLException e )
        {
            // Code 604 with state 60000 is only traced; other errors are logged with the SQL, code
            // and state. In either case the exception is rethrown as FWException.
            if((e.getErrorCode() == 604) && ("60000".equals(e.getSQLState())))
            {
                if ( logger.isTraceEnabled() )
                    logger.trace( "序列不存在：%s", sql );
            }
            else
            {
                logger.error( String.format( "执行SQL：%s异常。ErrorCode:%s SQLState:%s", sql, e.getErrorCode(), e.getSQLState() ), e );
                if((e.getErrorCode() == 604) && ("60000".equals(e.getSQLState())))
                    DBPoolManager.reset( m_dbPoolName );
            }
            throw new FWException(e);
        }
        // Registered for close(true), as in the prepared path.
        DatabaseResult res = new DatabaseResult(stat, rs, count, startRow, maxRows, sql, null);
        m_allDatabaseResults.add(res);
        return res;
    }

    /**
     * 此函数为SQL语句的执行提供方便
     * @param sql 待执行的SQL语句
     * @param vals SQL语句中相应的参数
     * @throws FWException
     */
    public final int performSQL(String sql, String[] vals) throws FWException
    {
        return performSQL( sql, vals, m_nMaxRows );
    }
    
    /**
     * 此函数为SQL语句的执行提供方便
     * @param strSQL 待检查的SQL语句
     * @param vals SQL语句中相应的参数
     * @param mr 要执行SQL语句查询表时允许返回的最大行数
     * @throws FWException
     */
    public final int performSQL(String strSQL, String[] vals, int mr)
        throws FWException
    {
        // Every parameter is typed VARCHAR, so values bind as strings, or as NULL when empty. Two
        // values give two VARCHAR types.
        int[] types = new int[vals.length];
        for(int i = 0; i < vals.length; i++)
        {
            types[i] = Types.VARCHAR;
        }

        return performPreparedSQL(strSQL, vals, null, types, m_startIndex, mr, 0, true);
    }

    /**
     * 此函数返回查询到的暂时存放在Blob字段的图象数据
     * @param columnIndex 从0开始的字段索引号
     * @return 图象数据
     * @throws FWException
     */
    public final byte[] fetchBinaryColumn(int columnIndex)
        throws FWException
    {
        // This and the following fetch delegates log and return null when nothing has been queried
        // yet, rather than throwing.
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        return m_databaseResult.fetchBinaryColumn(columnIndex);
    }
    
    /**
     * 此函数返回查询到的暂时存放在Blob字段的图象数据
     * @param columnIndex 从0开始的字段索引号
     * @return 图象数据
     * @throws FWException
     */
    public final InputStream fetchInputStreamColumn(int columnIndex)
        throws FWException
    {
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        return m_databaseResult.fetchInputStreamColumn(columnIndex);
    }
    
    /**
     * 此函数返回查询到的暂时存放在Blob字段的图象数据
     * @param columnName 字段名称
     * @return 图象数据
     * @throws FWException
     */
    public final InputStream fetchInputStreamColumn(String columnName)
        throws FWException
    {
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        return m_databaseResult.fetchInputStreamColumn(columnName);
    }
    
    /**
     * 此函数返回查询到的暂时存放在Blob字段的图象数据
     * @param columnIndex 从0开始的字段索引号
     * @return 图象数据
     * @throws FWException
     */
    public final byte[] fetchCurrentBinaryColumn(int columnIndex)
        throws FWException
    {
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        return m_databaseResult.fetchCurrentBinaryColumn(columnIndex);
    }

    /**
     * 此函数返回后续的查询结果
     * @param nRowSize -1表示不限制
     * @return 查询到的行
     * @throws FWException 
     */
    public List<String[]> fetchRows(int nRowSize) throws FWException
    {
        List<String[]> items = new ArrayList<>();

        String[] item;
        // A count of -1 reads until fetchNextRow returns null. Any other count reads at most that
        // many rows, and zero or a negative count other than -1 returns an empty list.
        if ( nRowSize != -1 )
        {
            for ( int i = 0; i < nRowSize; i++ ) 
            {
                item = null;
                if ( ( item = fetchNextRow() ) == null ) break;
                items.add( item );
            }
        }
        else
        {
            item = null;
            while ( ( item = fetchNextRow() ) != null )
            {
                items.add( item );
            }
        }
        return items;
    }

    /**
     * 此函数返回后续的查询结果
     * @param nRowSize -1表示不限制
     * @return 查询到的行
     * @throws FWException 
     */
    public List<Object[]> fetchObjRows(int nRowSize) throws FWException
    {
        List<Object[]> items = new ArrayList<>();

        Object[] arrayItem;
        // Same counting rule, with object rows. The no-argument fetchNextObjRow used here closes
        // the current result once it runs out of rows.
        if ( nRowSize != -1 )
        {
            for ( int i = 0; i < nRowSize; i++ ) 
            {
                arrayItem = null;
                if ( ( arrayItem = fetchNextObjRow() ) == null ) break;
                items.add( arrayItem );
            }
        }
        else
        {
            while ( ( arrayItem = fetchNextObjRow() ) != null )
            {
                items.add( arrayItem );
            }
        }
        return items;
    }

    /**
     * 此函数返回查询数据的下一行对象
     * @return null，没有指定行
     * @throws FWException 
     */
    public final String[] fetchNextRow() throws FWException
    {
        // Columns in database order, with SQL NULL turned into empty strings.
        return fetchNextRow( null, false );
    }

    /**
     * 此函数返回查询数据的下一行对象
     * @return null，没有指定行
     * @throws FWException 
     */
    public final Object[] fetchNextObjRow() throws FWException
    {
        // All columns, nulls kept, and auto-close on: at the end of data, the current result's
        // statement and result set are closed.
        return fetchNextObjRow( null, true, null, true );
    }
    
    /**
     * 此函数返回查询数据的下一行对象
     * @return null，没有指定行
     * @throws FWException 
     */
    public final String[] fetchNextRow(boolean bAllowNulls) throws FWException
    {
        return fetchNextRow( null, bAllowNulls );
    }
    
    /**
     * 此函数返回查询数据的下一行对象
     * @return null，没有指定行
     * @throws FWException 
     */
    public final Object[] fetchNextObjRow(boolean bAllowNulls) throws FWException
    {
        return fetchNextObjRow( null, bAllowNulls, null, true );
    }
    
    /**
     * 此函数返回查询数据的下一行对象
     * @param columnNames 待处理的字段名称，即结果字段为columnNames的顺序和子集。可为null表示到下一个记录时，是数据库返回的字段顺序和内容
     * @param allowNulls 是否数组允许null,设为false，则数组中不存在null
     * @throws FWException 
     */
    public String[] fetchNextRow(String[] columnNames, boolean allowNulls) throws FWException
    {
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        // Delegates to the current result, which throws FWException if its result set is null and
        // no row was read.
        return m_databaseResult.fetchNextRow( columnNames, allowNulls );
    }
    
    /**
     * 此函数返回查询数据的下一个对象数组
     * @param arrayColumnName 待处理的字段名称，即结果字段为arrayColumnName的顺序和子集
     * @param allowNulls 是否数组允许null,设为false，则数组中不存在null
     * @return null，没有指定行
     * @throws FWException 
     */
    public final Object[] fetchNextObjRow(String[] arrayColumnName, boolean allowNulls) throws FWException
    {
        return fetchNextObjRow( arrayColumnName, allowNulls, null, true );
    }

    /**
     * 此函数返回查询数据的下一个对象数组
     * @param arrayColumnName 待处理的字段名称，即结果字段为arrayColumnName的顺序和子集
     * @param arrayAllowNull 是否数组允许null,设为false，则数组中不存在null
     * @param arrayReturnIsAllStr 用于返回本次取数据是否全为String类型
     * @return null，没有指定行
     * @throws FWException 
     */
    public Object[] fetchNextObjRow(String[] arrayColumnName, boolean arrayAllowNull, boolean[] arrayReturnIsAllStr) throws FWException
    {
        return fetchNextObjRow( arrayColumnName, arrayAllowNull, arrayReturnIsAllStr, true );
    }

    /**
     * 此函数返回查询数据的下一个对象数组
     * @param arrayColumnName 待处理的字段名称，即结果字段为arrayColumnName的顺序和子集
     * @param arrayAllowNull 是否数组允许null,设为false，则数组中不存在null
     * @param returnIsAllStringValue 用于返回本次取数据是否全为String类型
     * @param isAutoCloseConnection 如果处理完毕，查询结果集是否自动关闭
     * @return null，没有指定行
     * @throws FWException 
     */
    public Object[] fetchNextObjRow(String[] arrayColumnName, boolean arrayAllowNull, boolean[] returnIsAllStringValue, boolean isAutoCloseConnection) throws FWException
    {
        return (m_databaseResult != null) ? m_databaseResult.fetchNextObjRow( arrayColumnName, arrayAllowNull, returnIsAllStringValue, isAutoCloseConnection ) : null;
    }

    /**
     * 此函数返回查询数据的下一个对象
     * @param columnNames 待处理的字段名称，即结果字段为columnNames的顺序和子集
     * @param isArrayAllowNull 是否允许null值
     * @param returnIsAllStringValue 用于返回本次取数据是否全为String类型
     * @param isAutoCloseConnection 如果处理完毕，查询结果集是否自动关闭
     * @return null，没有指定行
     * @throws FWException 
     */
    public Map<String, Object> fetchNextObjs(String[] columnNames, boolean isArrayAllowNull, boolean[] returnIsAllStringValue, boolean isAutoCloseConnection) throws FWException
    {
        return (m_databaseResult != null) ? m_databaseResult.fetchNextObjs( columnNames, isArrayAllowNull, returnIsAllStringValue, isAutoCloseConnection ) : null;
    }

    /**
     * 此函数返回查询数据的下一个对象
     * @return null，没有指定行
     * @throws FWException 
     */
    public Map<String, Object> fetchNextObjs() throws FWException
    {
        // Unlike the column-name overload below, this one passes auto-close off, so the result
        // stays open after the last row.
        return (m_databaseResult != null) ? m_databaseResult.fetchNextObjs() : null; 
    }
    
    /**
     * 此函数返回查询数据的下一个对象
     * @return null，没有指定行
     */
    public Map<String, Object> fetchNextObjs(String[] columnNames) throws FWException
    {
        // Auto-close is on here, so the current result closes once its rows run out.
        return (m_databaseResult != null) ? m_databaseResult.fetchNextObjs(columnNames, true, null, true) : null; 
    }

    /**
     * 此函数返回查询数据的当前行对象
     * @return null，没有指定行
     */
    public String[] fetchRow()
    {
        // Reads the current row without moving the cursor.
        if(m_databaseResult == null)
        {
            logger.info("未查询");
            return null;
        }
        return m_databaseResult.fetchRow();
    }
    
    // 强制关闭输入流
    private void cleanupStreams(InputStream[] in)
        throws FWException
    {
        try
        {
            // Closes each non-null stream. A failure is logged, not thrown.
            for(int n = 0; n < in.length; n++)
                if(in[n] != null)
                    in[n].close();

        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e );
        }
    }
    
    /**
     * 此方法以只读方式返回内部SQL执行以后，第一条结果集中包含的记录数量
     */
    public final long getCount()
    {
        // Count of the current result: skipped rows plus rows read for a query, affected rows for
        // an update, and 0 before any query.
        return m_databaseResult != null ? m_databaseResult.getCount() : 0;
    }
    /**
     * 此方法返回显示的记录总数
     */
    public final int getCountTo()
    {
        return m_nCountTo;
    }
    // 此方法返回数据源名称
    public final String getDataSource()
    {
        return m_dbDataSource;
    }
    // 此方法返回连接池名称
    public final String getDbPoolName()
    {
        return m_dbPoolName;
    }
    /**
     * 此方法以只读方式返回内部当前处理到第几条数据
     */
    public final long getDoneRows()
    {
        // Rows delivered by the row-fetch methods of the current result. Binary and stream column
        // fetches do not add to it.
        return m_databaseResult != null ? m_databaseResult.getDoneRows() : 0;
    }
    // 此方法返回最大记录条数
    public final int getMaxRows()
    {
        return m_nMaxRows;
    }

    
    /**
     * 此方法返回内部结果集中是否还有记录
     */
    public final boolean hasMoreRows()
    {
        // False when no query ran or when the current result has no result set.
        return m_databaseResult != null && m_databaseResult.getResultSet() != null ? m_databaseResult.hasMoreRows() : false;
    }
    /**
     * 此方法返回最大记录条数是否有效
     */
    public final boolean isUseMaxRows()
    {
        return m_bUseMaxRows;
    }
    
    /**
     * 此方法设置显示的记录总数
     */
    public final void setCountTo(int nCountTo)
    {
        // Takes effect on the next result that becomes current.
        m_nCountTo = nCountTo;
    }

    /**
     * 此方法设置最大记录条数
     */
    public final void setMaxRows(int nMaxRows)
    {
        // Applies to results created after the call; results that already exist keep their limit.
        m_nMaxRows = nMaxRows;
    }
    
    /**
     * 此方法设置最大记录条数是否有效
     */
    public final void setUseMaxRows(boolean bUseMaxRows)
    {
        m_bUseMaxRows = bUseMaxRows;
    }

    // 此方法对字符串中的HTML特殊字符进行转义
    private static String filter(String strData)
    {
        // Escapes ", &, < and > as HTML entities; other characters, including single quotes, pass
        // through. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if(strData == null || strData.length() == 0)
            return strData;

        char chData;
        StringBuffer sbufResult = new StringBuffer(strData.length());
        for(int n = 0; n < strData.length(); n++)
            switch(chData = strData.charAt(n))
            {
                default:
                    sbufResult.append(chData);
                    break;

                case 34: // '"'
                    sbufResult.append("&quot;");
                    break;

                case 38: // '&'
                    sbufResult.append("&amp;");
                    break;

                case 60: // '<'
                    sbufResult.append("&lt;");
                    break;

                case 62: // '>'
                    sbufResult.append("&gt;");
                    break;
            }

        return sbufResult.toString();
    }
    
    public int execute(String sql, String[] vals, int[] types)
    throws FWException
    {
        // needsUpdate follows the leading keyword. INSERT, UPDATE or DELETE return the affected
        // row count; anything else runs through execute().
        return execute( sql, vals, types, null, null, isUpdateSQL( sql ) );
    }
    
    public int execute(String sql, String[] parameterVals, int[] parameterTypes, Object[] callOutVals, int[] callOutTypes, boolean needsUpdate)
    throws FWException
    {
        // A SELECT is sent to the read-only connection, and everything else to the read-write one.
        Connection conn = getConnection( isSelect( sql ) ); // 此程序调用处已经进行只读判断，所以如此方式无碍
        return execute( conn, sql, parameterVals, parameterTypes, callOutVals, callOutTypes, needsUpdate );
    }
    
    /**
     * 用于执行INSERT/DELETE/UPDATE语句或存储过程操作
     * 
     * @param sql
     * @param parameterVals
     * @param parameterTypes
     * @param callOutVals
     * @param callOutTypes
     * @param needsUpdate
     *            如果设置为false，则表示需要返回值的类型为数值型。
     * @return
     * @throws FWException
     */
    public int execute(Connection conn, String sql, String[] parameterVals, int[] parameterTypes, Object[] callOutVals, int[] callOutTypes, boolean needsUpdate)
    throws FWException
    {
        int nRowProcessed = 0;
        
        InputStream[] arrayStream = new InputStream[parameterVals!=null?parameterVals.length:0];
        Statement stat = null;
        // Closes and drops the current result first, so any query result held by this instance can
        // no longer be fetched from after execute.
        reset ();
        
        try
        {
            sql = fixSQL(sql);
            // Calls are detected on the prefixed SQL and always run through execute(), so they
            // return 1 or 0, not a row count.
            boolean isCall = isCallSQL(sql);
            if(isCall)
                needsUpdate = false;
            
            stat = isCall ? (PreparedStatement)conn.prepareCall( sql ) : conn.prepareStatement( sql );
            int parIndex = 0;
            // Inputs bind only when both arrays are given, and the string value is passed as both
            // the string and the object.
            if(parameterVals != null && parameterTypes != null)
            {
                for(int parameterSize=parameterVals.length; parIndex < parameterSize; parIndex++)
                {
                    try {
                        setParameter((PreparedStatement)stat, parIndex + 1, parameterTypes[parIndex], parameterVals[parIndex], parameterVals[parIndex]);
                    } catch (Exception e) {
                        String msg = String.format("设置第%s个查询参数失败：%s。", parIndex + 1, e.getMessage());
                        logger.error("{}SQL：{}", msg, sql, e);
                        throw new FWException(e, 7); 
                    }
                }
            }
            
            int outValSize;
            // OUT parameters are registered only for calls with non-empty output values and types.
            // A shorter type array is logged, and the missing types default to VARCHAR.
            boolean needOutVal = isCall && callOutVals != null && callOutVals.length > 0 && callOutTypes != null && callOutTypes.length > 0;
            if(needOutVal)
            {
                if(callOutTypes.length < callOutVals.length) {
                    logger.error("输出类型数量与输出值数量不一致！");
                }
                // 输出参数紧跟在输入参数之后，参数索引从1开始
                parIndex++;
                // After the input loop, parIndex equals the number of inputs, and the increment
                // just above makes it the first OUT index. Two inputs put the OUT parameters at 3
                // and 4; no inputs put the first at 1.
                outValSize = callOutVals.length;
                for(int n = 0; n < outValSize; ++n)
                {
                    int type = n < callOutTypes.length ? callOutTypes[n] : Types.VARCHAR;
                    if(type == Types.NULL)
                        logger.info( "第{}个输出参数类型为Types.NULL可能是没有初始化。", n + 1 );
                    ((CallableStatement)stat).registerOutParameter(parIndex + n, type);
                }
            }
            else
            {
                outValSize = 0;
            }
            // execute() yields 1 when the first result is a result set, and 0 for an update count
            // or no result.
            nRowProcessed = needsUpdate ? ((PreparedStatement)stat).executeUpdate() : (((PreparedStatement)stat).execute() ? 1 : 0);
            if(needOutVal)
            {
                // OUT values are written back into the caller's callOutVals array, which is how
                // the method returns them. The statement closes in finally right after.
                for(int n = 0; n < outValSize; ++n)
                    callOutVals[n] = fetchCallOutVal((CallableStatement)stat, parIndex + n, callOutTypes[n]);
            }
        } catch (Exception e) {
            logger.error("执行更新异常：{} SQL={} 参数值：{} 参数类型：{}", e.getMessage(), sql, StringUtils.toString(parameterVals), StringUtils.toString(parameterTypes), e);
            throw new FWException(e);
        } finally {
            // Closes the statement but keeps the connection, so a surrounding transaction
            // continues.
            close(stat, null, false);
            cleanupStreams(arrayStream);
        }
        return nRowProcessed;
    }
    
    /**
     * 游动指针
     * @return 是否移到了有效记录
     */
    public boolean next() {
        // Moves the current result's cursor directly, without touching its counters or its
        // end-of-data flag.
        if(m_databaseResult != null){
            return m_databaseResult.next(); 
        }else{
            return false;
        }
    }

	/**
     * 比较当前的查询是否和上次的查询一样
     * @param strSQL 将要比较的SQL语句
     * @param arrayVal 将要比较的SQL参数
     * @param lStartRow 开始记录
     * @param resultSet 上次查询的结果集
     * @return 0-需要重新查询 1-使用上次的结果集 2-需要可滚动的结果集
     */
    private static int nextQueryMode(String strSQL, String[] arrayVal, long lStartRow, String oldSQL, String[] lastValues, ResultSet resultSet, long[] countReturn)
    {
        // Returns 0 (run again) when the SQL text differs, there is no previous result set, or
        // exactly one of the two calls has values. The XOR of the two emptiness tests is 1 only in
        // that last case.
        if(!strSQL.equals(oldSQL) || resultSet == null || ((lastValues == null || lastValues.length == 0 ? 1 : 0) ^ (arrayVal == null || arrayVal.length == 0 ? 1 : 0)) == 1)
            return 0;
        boolean bNotQuery = true;
        // Values are compared position by position, with null matching only null. Any difference
        // means a new query.
        if(arrayVal != null && arrayVal.length > 0)
        {
            for(int n = 0; n < arrayVal.length; ++n)
                if(arrayVal[n] == null && lastValues[n] != null)
                    bNotQuery = false;
                else if(arrayVal[n] != null && !arrayVal[n].equals(lastValues[n]))
                    bNotQuery = false;
        }
        if(!bNotQuery)
            return 0;
        try
        {
            long count = 0;
            // Reuse repositions the old cursor. absolute(n) puts it on row n, absolute(0) puts
            // it before the first row, and count reports how many rows were skipped. Example:
            // the same SQL and values with lStartRow 20 return 1 with countReturn[0] = 20. A
            // cursor that cannot move back throws here and is answered by the catch below.
            if(lStartRow > 0L)
            {
                resultSet.absolute( (int)lStartRow );
                count = lStartRow;
            }
            else
            {
                resultSet.absolute( 0 );
                count = 0;
            }
            if(countReturn != null && countReturn.length > 0)
                countReturn[0] = count;
            return 1;
        }
        catch ( SQLException e )
        {
            // SQLState 24000 maps to 2, which tells the caller to prepare a
            // TYPE_SCROLL_INSENSITIVE statement instead of reusing. The 17075 / 99999 pair asks
            // for a fresh query. Any other error, such as H2's 90128 on a forward-only cursor, is
            // logged and also yields 0.
            if("24000".equals(e.getSQLState()))
                return 2;
            else
                if( (e.getErrorCode() == 17075) && "99999".equals( e.getSQLState() ) )
                    return 0;
                else
                    logger.error( "获取上次的查询结果异常：" + strSQL + " 开始记录" + lStartRow + "错误码" + e.getErrorCode() + " SQLState:" + e.getSQLState(), e );
        }
        return 0;
    }
    /**
     * A copy of the current result's column labels, or an empty array when no result is current.
     */
    public String[] getCurrentColumName(){
        return m_databaseResult != null ? m_databaseResult.getColumNames() : new String[0];
    }
    
    /**
     * Owns one statement and, for queries, its result set. The constructor reads the column
     * metadata and moves to the first row, so each fetch reads the current row and then advances.
     * m_count and m_doneRows count rows, and m_isNoMoreData marks the end.
     */
    public static class DatabaseResult{
        private Statement m_statement;
        private ResultSet m_resultSet;
        /**
         * Whether the constructor's first next() found a row; hasMoreRows requires it.
         */
        private boolean m_hasData;
        /**
         * Set once a fetch moves past the last row.
         */
        private boolean m_isNoMoreData = false;
        /**
         * SQL and bound values, kept so that nextQueryMode can decide whether the next call may
         * reuse this cursor.
         */
        private String m_sql;
        private String[] m_values;
        /**
         * Starts at the rows skipped before the first fetch, or at the update count, and grows by
         * one per fetched row. reset() lowers it again.
         */
        private long m_count;
        private long m_countTo;
        private long m_startIndex = 0;
        /**
         * Rows delivered by fetchNextRow, fetchNextObjRow and fetchNextObjs. It is compared with
         * m_maxRows and rewound by reset().
         */
        private long m_doneRows = 0;
        private long m_maxRows;

        private boolean m_isUseMaxRows = false;
        private boolean m_isFilterFlag = true;
        /**
         * Per-column escape flags, indexed from 0. setFilterFlag with a list stores the caller's
         * list object itself, which is shared with the manager.
         */
        private List<Boolean> m_filterFlags = null;
        private byte[] m_syncFilterFlags = new byte[0];

        private ResultSetMetaData m_meta;
        private int m_columnCount = 0;
        private int[] m_columnTypes;
        private String[] m_columnNames;
        /**
         * Maps each column label to its 0-based index; with duplicate labels, the last column
         * wins.
         */
        private Map<String, Integer> m_columnNameMapIndex;
        /**
         * Metadata is read before the first next(), since an empty result set is closed right
         * away. SQL exceptions are logged, not thrown, leaving the result in whatever state it had
         * reached.
         */
        public DatabaseResult(Statement statement, ResultSet resultSet, long count, long startIndex, long maxRows, String sql, String[] values){
            m_statement = statement;
            m_resultSet = resultSet;
            m_count = count;
            m_startIndex = startIndex;
            m_maxRows = maxRows;
            m_sql = sql;
            m_values = values;
            
            try {
                if(m_resultSet != null){
                    m_meta = m_resultSet.getMetaData();
                    m_columnCount = m_meta.getColumnCount();
                    m_columnTypes = new int[m_columnCount];
                    m_columnNames = new String[m_columnCount];
                    m_columnNameMapIndex = new HashMap<String, Integer>(m_columnCount);
                    for(int n = 0; n < m_columnCount; ++n)
                    {
                        m_columnTypes[n] = m_meta.getColumnType(n + 1);
                        // Labels, not table column names, are stored, so the aliases from the SQL
                        // are what fetchNextObjs keys on.
                        m_columnNames[n] = m_meta.getColumnLabel(n + 1);
                        m_columnNameMapIndex.put(m_columnNames[n], n);
                    }
                    // Pre-advances to row one, or to startRow plus 1 after positioning.
                    m_hasData = m_resultSet.next();
                    if(!m_hasData){
                        if ( logger.isTraceEnabled() )
                        {
                            logger.trace( "查询无结果：{}\t参数：{}", m_sql, StringUtils.toString( values ) );
                        }
                        m_resultSet.close();
                    }
                }else{
                    m_hasData = false;
                }
            } catch (SQLException e) {
                // Code 1002 logs whether the SQL began with SELECT; other codes log the parameters
                // and the stack trace.
                switch ( e.getErrorCode() )
                {
                    case 1002:
                        logger.error( "初始化结果集异常：{} ErrorCode={} SQLState={} SQL={} {}", new Object[] { e.getMessage(), e.getErrorCode(), e.getSQLState(), sql,  sql.toUpperCase().startsWith( "SELECT" ) ? "" : "非查询语句！" } );
                        break;
                        default:
                        logger.error("初始化结果集异常：{} ErrorCode={} SQLState={} SQL={} 参数：{}", e.getMessage(), e.getErrorCode(), e.getSQLState(), sql, StringUtils.toString(values), e);
                }
            } catch (Exception e) {
                logger.error("初始化结果集异常：{} SQL={} 参数：{}", e.getMessage(), sql, StringUtils.toString(values), e);
            }
        }
        
        /**
         * Closes the statement and result set if the owner never did.
         */
        @Override
        protected void finalize(){
            close();
        }
        // 将结果集游标退回到已读取的起始位置
        public void reset () throws FWException
        {
            // Steps the cursor back once per delivered row, lowering m_doneRows and m_count each
            // time, so the next fetch repeats the first delivered row. After three rows the cursor
            // sits on row four, and three previous() calls return it to row one. This needs a
            // scrollable, open result set: a refused step throws FWException code 7, and a closed
            // set is only logged.
            if(m_resultSet != null){
                while(m_doneRows > 0){
                    try
                    {
                        if(!m_resultSet.previous()){
                            logger.error( "数据集迁移失败" );
                        }
                    }
                    catch ( SQLException e )
                    {
                        switch ( e.getErrorCode() )
                        {
                            case 17075:
                                logger.error("分页模式查询才支持充值结果集游标！", e);
                                break;
                            default:
                                logger.error("重置结果集异常：{} ErrorCode={} SQLState={}", e.getMessage(), e.getErrorCode(), e.getSQLState());
                                break;
                        }
                        throw new FWException( e, 7 );
                    }
                    --m_doneRows;
                    --m_count;
                }
            }else{
                logger.error( "结果集已关闭，不能重置状态，请获取数据时指定isAutoCloseConnection参数为false。");
            }
        }
        
        public Statement getStatement(){return m_statement;}
        public ResultSet getResultSet(){return m_resultSet;}
        public long getCount(){return m_count;}
        public long getStartIndex(){return m_startIndex;}
        public String getSql(){return m_sql;}
        public String[] getValues(){return m_values;}
        /**
         * Each field is cleared only when its close succeeds; failures are swallowed.
         */
        public void close(){
            if(m_resultSet != null){
                try {
                    m_resultSet.close();
                    m_resultSet = null;
                } catch (Exception e) {
                }
            }
            if(m_statement != null){
                try {
                    m_statement.close();
                    m_statement = null;
                } catch (Exception e) {
                }
            }
        }
        public final boolean isUseMaxRows(){return m_isUseMaxRows;}
        public final void setUseMaxRows(boolean bUseMaxRows){m_isUseMaxRows = bUseMaxRows;}
        public final long getCountTo(){return m_countTo;}
        public final void setCountTo(long nCountTo){m_countTo = nCountTo;}
        
        public final long getDoneRows(){ return m_doneRows; }
        /**
         * With a list, the caller's list object is stored. With null, the entries of an existing
         * list are rewritten to the new global flag.
         */
        public void setFilterFlag(boolean bFilterFlag, List<Boolean> filterFlags){
            m_isFilterFlag = bFilterFlag;
            if(filterFlags != null){
                m_filterFlags = filterFlags;
            }else if(m_filterFlags != null){
                for ( int n = 0; n < m_filterFlags.size(); n++ ){
                    m_filterFlags.set( n, new Boolean( bFilterFlag ) );
                }
            }
        }
        /**
         * Same padding rule as the manager's by-index setter, guarded by this result's own lock.
         */
        public void setFilterFlag(int nIndex, boolean bFilterFlag){
            if ( nIndex < 0 ){
                return;
            }
            synchronized ( m_syncFilterFlags ){
                if ( m_filterFlags == null ){
                    m_filterFlags = new ArrayList<Boolean>();
                }
                if ( nIndex < m_filterFlags.size() ){
                    m_filterFlags.set( nIndex, new Boolean( bFilterFlag ) );
                }else{
                    for (int n = m_filterFlags.size(); n < nIndex; ++n){
                        m_filterFlags.add(new Boolean( m_isFilterFlag));
                    }
                    m_filterFlags.add(new Boolean( bFilterFlag) );
                }
            }
        }
        /**
         * Reads the 0-based column of the current row as bytes and advances. m_count grows but
         * m_doneRows does not, and the row limit is not checked. Errors are logged and yield null.
         */
        public final byte[] fetchBinaryColumn(int columnIndex) throws FWException{
            byte[] bytes = null;
            if(hasMoreRows())
            {
                try
                {
                    bytes = m_resultSet.getBytes( columnIndex + 1 );
                    ++m_count;
                    if ( !m_resultSet.next() )
                        m_isNoMoreData = true; // 取完数据
                }
                catch (Exception e){
                    logger.error( "获取二进制数据异常：{}", e.getMessage(), e );
                }
            }
            return bytes;
        }
        
        /**
         * Current row only, with no cursor move or count change.
         */
        public final byte[] fetchCurrentBinaryColumn(int columnIndex)
        throws FWException
        {
            if(hasMoreRows())
            {
                try
                {
                    return m_resultSet.getBytes( columnIndex + 1 );
                }
                catch (Exception e){
                    logger.error( "获取二进制数据异常：{}", e.getMessage(), e );
                }
            }
            return null;
        }
        
        /**
         * Takes the column's binary stream, then advances the cursor, counting as
         * fetchBinaryColumn does.
         */
        public final InputStream fetchInputStreamColumn(int columnIndex)
        throws FWException
        {
            InputStream input = null;
            if(hasMoreRows())
            {
                try
                {
                    input = m_resultSet.getBinaryStream( columnIndex + 1 );
                    ++m_count;
                    if ( !m_resultSet.next() )
                        m_isNoMoreData = true; // 取完数据
                }
                catch (Exception e){
                    logger.error( "获取输入流异常：{}", e.getMessage(), e );
                }
            }
            return input;
        }
        
        public final InputStream fetchInputStreamColumn(String columnName)
        throws FWException
        {
            InputStream input = null;
            if(hasMoreRows())
            {
                try
                {
                    input = m_resultSet.getBinaryStream( columnName );
                    ++m_count;
                    if ( !m_resultSet.next() )
                        m_isNoMoreData = true; // 取完数据
                }
                catch (Exception e){
                    logger.error( "获取输入流异常：{}", e.getMessage(), e );
                }
            }
            return input;
        }
        
        public String[] fetchNextRow(String[] columnNames, boolean allowNulls) throws FWException{
            int n = 0;
            String[] theVars = null;
            boolean hasData = false;
            // A null result set with no rows read means the statement returned no result set, and
            // FWException is thrown.
            if ( m_resultSet == null && m_doneRows == 0 )
            {
                String msg = "未查询数据";
                FWException ex = new FWException( msg );
                logger.error( msg, ex );
                throw ex;
            }
            // Returns null at the end of data without throwing.
            if(!hasMoreRows())
                return null;
            try
            {
                // Row limit reached: instead of returning more rows, the cursor keeps advancing
                // while m_count is at or below m_countTo, counting rows without delivering them.
                // The result is then marked finished and null is returned. Example: with maxRows
                // 10, useMaxRows on and countTo 0, the 11th call advances once and returns null.
                if((m_maxRows > 0) && (m_doneRows >= m_maxRows) && m_isUseMaxRows)
                {
                    hasData = m_resultSet.next();
                    if(hasData && m_countTo > 0L)
                    {
                        ++m_count;
                        while(m_count <= m_countTo)
                        {
                            hasData = m_resultSet.next();
                            if (!hasData)
                                break;
                            ++m_count;
                        }
                    }
                    m_isNoMoreData = true;
                    return null;
                }
                ResultSetMetaData meta = m_resultSet.getMetaData();
                int columnCount = meta.getColumnCount();
                boolean isGetByIndex;
                // With '*' in the SQL after position 0, the supplied column names pick and order
                // the columns. Without '*', columns are always read by position and the names are
                // ignored.
                if( m_sql.indexOf('*') > 0){
                    isGetByIndex = false;
                }else{
                    isGetByIndex = true;
                }
                if ( ( isGetByIndex ) || ( columnNames == null || columnNames.length == 0 ) )
                {
                    theVars = new String[columnCount];
                }
                else if ( columnNames != null && columnNames.length > 0 )
                {
                    // The array is as long as the names, capped at the column count, so extra
                    // names are ignored.
                    theVars = new String[columnNames.length <= columnCount ? columnNames.length : columnCount];
                }
                else
                {
                    theVars = new String[columnCount];
                    logger.error( "获取表所有字段需要指定字段名作为参数获取数据" );
                }
                // If no names are given, columns are read by position even for '*' queries.
                if ( !isGetByIndex && ( columnNames == null || columnNames.length == 0 ) )
                    isGetByIndex = true;
                for(n = 0; n < theVars.length; n++)
                {
                    try
                    {
                        switch(meta.getColumnType(n + 1))
                        {
                            // A CLOB is read whole with getSubString(1, length), with the length
                            // cast to int.
                            case Types.CLOB:
                                Clob clob;
                                if ( isGetByIndex )
                                    clob = m_resultSet.getClob( n + 1 );
                                else
                                    clob = m_resultSet.getClob( columnNames[n] );
                                if(clob != null)
                                    theVars[n] = clob.getSubString( 1, (int)clob.length() );
                                break;

                            case Types.LONGVARCHAR:
                                // LONGVARCHAR starts as empty text. An exception with state HY000
                                // keeps the empty text silently; any other state is logged.
                                theVars[n] = "";
                                try
                                {
                                    if ( isGetByIndex )
                                        theVars[n] = m_resultSet.getString( n + 1 );
                                    else
                                        theVars[n] = m_resultSet.getString( columnNames[n] );
                                }
                                catch ( SQLException eSQL )
                                {
                                    if(!"HY000".equals(eSQL.getSQLState()))
                                        logger.error( "获取TEXT数据异常:"+eSQL.getSQLState()+"Code"+eSQL.getErrorCode()+eSQL.getMessage(), eSQL );
                                }
                                break;
                                
                            default:
                                if ( isGetByIndex )
                                    theVars[n] = m_resultSet.getString( n + 1 );
                                else
                                    theVars[n] = m_resultSet.getString( columnNames[n] );
                                break;
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        logger.error( "获取第{}个字段{} ArrayIndexOutOfBoundsException异常：{}", n + 1, isGetByIndex ? "" : String.format( "(字段名：%s)", columnNames[n] ), e.getMessage(), e );
                    }
                    catch (Exception e)
                    {
                        logger.error( "获取第{}个字段{}异常：{} {}", n + 1, isGetByIndex ? "" : String.format( "(字段名：%s)", columnNames[n] ), e.getClass().getName(), e.getMessage(), e );
                    }
                    // SQL NULL becomes "" when nulls are not allowed. Otherwise a VARCHAR value is
                    // escaped by filter when the column's list entry is true, or, for columns past
                    // the list or with no list, when the global flag is on. Example: with list
                    // [false] and global true, column 0 stays raw and column 1 is escaped.
                    if(theVars[n] == null && !allowNulls)
                        theVars[n] = "";
                    else if(meta.getColumnType(n + 1) == Types.VARCHAR && ((m_filterFlags == null && m_isFilterFlag) || (m_filterFlags != null && ((n < m_filterFlags.size() && m_filterFlags.get( n ).booleanValue()) || (n >= m_filterFlags.size() && m_isFilterFlag)))))
                        theVars[n] = DatabaseManager.filter(theVars[n]);
                }

                // The counters move only after the whole row is read. If next() finds no row, the
                // result is marked finished but stays open.
                ++m_doneRows;
                ++m_count;
                if ( !m_resultSet.next() )
                    m_isNoMoreData = true; // 取完数据
            }
            catch ( Exception e )
            {
                // Any failure is also reported through Utility.sendSystemErrorMessage before being
                // rethrown as FWException.
                logger.error( String.format( "获取下一行数据异常:%s", e.getMessage() ), e );
                Utility.sendSystemErrorMessage( "获取数据库记录异常", e.getMessage(), false );
                throw new FWException(e);
            }
            return theVars;
        }
    
        /**
         * Like fetchNextRow, but values keep their types through getColumnObject. With
         * isAutoCloseConnection, the statement and result set are closed at the end of data, when
         * the row limit stops reading, and on errors.
         */
        public Object[] fetchNextObjRow(String[] columnNames, boolean isArrayAllowNull, boolean[] returnIsAllStringValue, boolean isAutoCloseConnection) throws FWException
        {
            Object[] theVars = null;
            boolean hasData = false;
            if ( m_resultSet == null && m_doneRows == 0 )
            {
                String msg = "未查询数据";
                FWException ex = new FWException( msg );
                logger.error( msg, ex );
                throw ex;
            }
            if ( m_resultSet != null && hasMoreRows() )
            {
                try
                {
                    if((m_maxRows > 0) && (m_doneRows >= m_maxRows) && m_isUseMaxRows)
                    {
                        hasData = m_resultSet.next();
                        if(hasData && m_countTo > 0L)
                        {
                            ++m_count;
                            while(m_count <= m_countTo)
                            {
                                hasData = m_resultSet.next();
                                if (!hasData)
                                    break;
                                ++m_count;
                            }
                        }
                        if ( isAutoCloseConnection )
                            close();
                        return null;
                    }

                    if ( columnNames != null && columnNames.length > 0 )
                    {
                        theVars = new Object[columnNames.length];
                        int len = columnNames.length;
                        for ( int n = 0; n < len; ++n )
                        {
                            // Names are matched exactly against column labels; an unknown name
                            // gives null in its slot.
                            Integer index = m_columnNameMapIndex.get( columnNames[n] );
                            theVars[n] = ( index == null ) ? null : getColumnObject( index , isArrayAllowNull, returnIsAllStringValue );
                        }
                    } else {
                        theVars = new Object[m_columnCount];
                        for(int n = 0; n < m_columnCount; ++n)
                        {
                            theVars[n] = getColumnObject( n , isArrayAllowNull, returnIsAllStringValue );
                        }
                    }
                    ++m_doneRows;
                    ++m_count;
                    // At the end of data, the close happens before m_isNoMoreData is set.
                    if ( !m_resultSet.next() )
                    {
                        if ( isAutoCloseConnection )
                            close();
                        m_isNoMoreData = true; // 取完数据
                    }
                }
                catch ( SQLException e )
                {
                    switch ( e.getErrorCode() )
                    {
                        case 17011:
                            logger.error( "获取下一行数据库异常:{}", e.getMessage(), e );
                            break;
    
                        default:
                            logger.error( "获取下一行数据库异常:{} code={} SQLState={}", e.getMessage(), e.getErrorCode(), e.getSQLState(), e );
                            break;
                    }
                    if ( isAutoCloseConnection )
                        close();
                    Utility.sendSystemErrorMessage( "获取数据库记录异常", e.getMessage(), false );
                    throw new FWException(e);
                }
                catch ( Exception e )
                {
                    logger.error( "获取下一行数据异常:{}", e.getMessage(), e );
                    if ( isAutoCloseConnection )
                        close();
                    Utility.sendSystemErrorMessage( "获取数据库记录异常", e.getMessage(), false );
                    throw new FWException(e);
                }
            }
            return theVars;
        }

        /**
         * Reads the next row as a map, without closing at the end.
         */
        public Map<String, Object> fetchNextObjs() throws FWException
        {
            return fetchNextObjs( null, true, null, false );
        }

        /**
         * Map keys are the requested names or, when none are given, the column labels. A repeated
         * label keeps only its last column's value.
         */
        public Map<String, Object> fetchNextObjs(String[] columnNames, boolean isArrayAllowNull, boolean[] returnIsAllStringValue, boolean isAutoCloseConnection) throws FWException
        {
            boolean hasData = false;
            if ( m_resultSet == null && m_doneRows == 0 )
            {
                String msg = "未查询数据";
                FWException ex = new FWException( msg );
                logger.error( msg, ex );
                throw ex;
            }
            if ( m_resultSet != null && hasMoreRows() )
            {
                try
                {
                    if((m_maxRows > 0) && (m_doneRows >= m_maxRows) && m_isUseMaxRows)
                    {
                        hasData = m_resultSet.next();
                        if(hasData && m_countTo > 0L)
                        {
                            ++m_count;
                            while(m_count <= m_countTo)
                            {
                                hasData = m_resultSet.next();
                                if (!hasData)
                                    break;
                                ++m_count;
                            }
                        }
                        if ( isAutoCloseConnection )
                            close();
                        m_isNoMoreData = true;
                        return null;
                    }

                    Map<String, Object> theVars;
                    if ( columnNames != null && columnNames.length > 0 )
                    {
                        theVars = new HashMap<String, Object>(columnNames.length);
                        int len = columnNames.length;
                        for ( int n = 0; n < len; ++n )
                        {
                            String name = columnNames[n];
                            // The name is looked up as given, then upper-cased; the map key keeps
                            // the caller's spelling.
                            Integer index = m_columnNameMapIndex.get( name );
                            if ( index == null )
                                index = m_columnNameMapIndex.get( name.toUpperCase() );
                            theVars.put(name, ( index == null ) ? null : getColumnObject( index, isArrayAllowNull, returnIsAllStringValue ));
                        }
                    } else {
                        theVars = new HashMap<String, Object>(m_columnCount);
                        for(int n = 0; n < m_columnCount; ++n)
                        {
                            theVars.put(m_columnNames[n], getColumnObject( n, isArrayAllowNull, returnIsAllStringValue ));
                        }
                    }
                    ++m_doneRows;
                    ++m_count;
                    try
                    {
                        if ( !m_resultSet.next() )
                        {
                            if ( isAutoCloseConnection )
                                close();
                            m_isNoMoreData = true; // 取完数据
                        }
                    }
                    catch ( SQLException eSQL )
                    {
                        logger.error( "获取第{}条数据后数据集后移异常：{}，请检查是否中途数据库连接被关闭", m_doneRows, eSQL.getMessage(), eSQL );
                        // If advancing after a row fails, code 1002 with at least a fetch size of
                        // rows read is taken as the end of data: the result set is closed and the
                        // row is still returned. Anything else is rethrown to the handler below,
                        // which drops the row.
                        if ( eSQL.getErrorCode() != 1002 || m_doneRows < m_resultSet.getFetchSize() )
                            throw eSQL;
                        m_resultSet.close();
                        if ( isAutoCloseConnection )
                            close();
                        m_isNoMoreData = true; // 取完数据
                    }
                    return theVars;
                }
                catch ( SQLException e )
                {
                    switch ( e.getErrorCode() )
                    {
                        case 1002:
                            logger.error( "获取第{}条数据后数据集后移异常：{}，请检查是否中途数据库连接被关闭", m_doneRows, e.getMessage(), e );
                            break;
                            
                        case 17011:
                            logger.error( "获取下一行数据库异常:{}", e.getMessage(), e );
                            break;
    
                        default:
                            logger.error( "获取下一行数据库异常:{} code={} SQLState={}", e.getMessage(), e.getErrorCode(), e.getSQLState(), e );
                            break;
                    }
                    if ( isAutoCloseConnection )
                        close();
                    Utility.sendSystemErrorMessage( "获取数据库记录异常", e.getMessage(), false );
                    throw new FWException( e );
                }
                catch ( Exception e )
                {
                    logger.error( "获取下一行数据异常:{}", e.getMessage(), e );
                    if ( isAutoCloseConnection )
                        close();
                    Utility.sendSystemErrorMessage( "获取数据库记录异常", e.getMessage(), false );
                    throw new FWException( e );
                }
            }
            return null;
        }
        
        /**
         * Converts one 0-based column of the current row according to its recorded type.
         * returnIsAllStringValue[0] is only ever set to false here, so callers set it to true
         * beforehand.
         */
        private Object getColumnObject(int index, boolean isArrayAllowNull, boolean[] returnIsAllStringValue)
        throws SQLException, IOException
        {
            ByteArrayOutputStream outputStream = null;
            InputStream inputStream = null;
            Object val = null;
            try
            {
                // VARCHAR, and every type without its own case, is read with getString.
                switch(m_columnTypes[index])
                {
                    case Types.VARCHAR:
                    default:
                        val = m_resultSet.getString( index + 1 );
                        break;
                        
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.BLOB:
                    {
                        outputStream = new ByteArrayOutputStream();
                        // The stream is copied one byte per read. A NULL column yields no stream,
                        // and so an empty byte array rather than null, which the null-replacement
                        // rule below does not touch.
                        byte[] bytes = new byte[1];
                        inputStream = m_resultSet.getBinaryStream( index + 1 );
                        if ( inputStream != null )
                        {
                            while(inputStream.read(bytes) != -1){
                                outputStream.write( bytes );
                            }
                            inputStream.close();
                            inputStream = null;
                        }
                        val = outputStream.toByteArray();
                        outputStream.close();
                        outputStream = null;
                        if ( returnIsAllStringValue != null && returnIsAllStringValue.length > 0 )
                            returnIsAllStringValue[0] = false;
                    }
                    break;
                        
                    case Types.LONGVARCHAR:
                    {
                        val = "";
                        try
                        {
                            val = m_resultSet.getString( index + 1 );
                        }
                        catch ( SQLException eSQL )
                        {
                            if(!"HY000".equals(eSQL.getSQLState()))
                                logger.error( "获取TEXT数据异常:"+eSQL.getSQLState()+"Code"+eSQL.getErrorCode()+eSQL.getMessage(), eSQL );
                        }
                    }
                    break;
                    
                    case Types.CLOB:
                    {
                        Clob clob = m_resultSet.getClob( index + 1 );
                        if(clob != null)
                            val = clob.getSubString( 1, (int)clob.length() );
                    }
                    break;
                    
                    case Types.TIMESTAMP:
                    {
                        Timestamp timestamp;
                        timestamp = m_resultSet.getTimestamp( index + 1 );
                        // Timestamps, times and dates are returned as java.util.Date values
                        // holding the same millisecond value.
                        val = (timestamp != null) ? new java.util.Date( timestamp.getTime() ) : null;
                        if ( returnIsAllStringValue != null && returnIsAllStringValue.length > 0 )
                            returnIsAllStringValue[0] = false;
                    }
                    break;
                    
                    case Types.TIME:
                    {
                        Time time = m_resultSet.getTime( index + 1 );
                        val = (time != null) ? new java.util.Date( time.getTime() ) : null;
                        if ( returnIsAllStringValue != null && returnIsAllStringValue.length > 0 )
                            returnIsAllStringValue[0] = false;
                    }
                    break;
                    
                    case Types.DATE:
                    {
                        Date date = m_resultSet.getDate( index + 1 );
                        val = (date != null) ? new java.util.Date( date.getTime() ) : null;
                        if ( returnIsAllStringValue != null && returnIsAllStringValue.length > 0 )
                            returnIsAllStringValue[0] = false;
                    }
                    break;
                    
                    case Types.NUMERIC:
                        // NUMERIC comes back as whatever object the driver's getObject returns.
                        val = m_resultSet.getObject( index + 1 );
                        if ( returnIsAllStringValue != null && returnIsAllStringValue.length > 0 )
                            returnIsAllStringValue[0] = false;
                        break;
                }
                
                // Same replacement and escaping rules as fetchNextRow, applied only to String
                // values of VARCHAR columns.
                if(val == null && !isArrayAllowNull)
                    val = "";
                else if(m_columnTypes[index] == Types.VARCHAR && ((m_filterFlags == null && m_isFilterFlag) || (m_filterFlags != null && ((index < m_filterFlags.size() && m_filterFlags.get( index ).booleanValue()) || (index >= m_filterFlags.size() && m_isFilterFlag)))))
                {
                    if ( val instanceof String )
                        val = DatabaseManager.filter((String)val);
                }
                
                return val;
            }
            finally
            {
                // Streams left open by an exception during the copy are closed here.
                if ( outputStream != null )
                    outputStream.close();
                if ( inputStream != null )
                    inputStream.close();
            }
        }

        // 此方法获取结果集的当前行
        public String[] fetchRow()
        {
            // Reads the current row without advancing. Binary columns become empty strings,
            // nothing is escaped, and an SQLException returns null.
            int i = 0;
            String[] theVars = null;
            try
            {
                ResultSetMetaData meta = m_resultSet.getMetaData();
                theVars = new String[meta.getColumnCount()];
                for(i = 0; i < theVars.length; i++)
                    if( meta.getColumnType(i + 1) != Types.BINARY
                            && meta.getColumnType(i + 1) != Types.VARBINARY
                            && meta.getColumnType(i + 1) != Types.LONGVARBINARY)
                    {
                        theVars[i] = m_resultSet.getString(i + 1);
                    }
                    else{
                        theVars[i] = new String();
                    }
            }
            catch (SQLException e)
            {
                logger.warn( "数据库异常：{}", e.getMessage(), e );
                theVars = null;
            }

            return theVars;
        }
        
        /**
         * 此函数返回后续的查询结果
         * @param nRowSize -1表示不限制
         * @return 查询到的行
         * @throws FWException 
         */
        public List<String[]> fetchRows(int nRowSize) throws FWException
        {
            List<String[]> items = new ArrayList<>();

            String[] item;
            // Checks hasMoreRows before each fetch, with the same count rules as the manager
            // version. The inner fetches here keep the result open.
            if ( nRowSize != -1 )
            {
                for ( int i = 0; i < nRowSize; i++ ) 
                {
                    item = null;
                    if (!hasMoreRows() || ( item = fetchNextRow() ) == null )
                        break;
                    items.add( item );
                }
            }
            else
            {   
                item = null;
                while ( hasMoreRows() && ( item = fetchNextRow() ) != null )
                {
                    items.add( item );
                }
            }
            return items;
        }

        /**
         * 此函数返回后续的查询结果
         * @param nRowSize -1表示不限制
         * @return 查询到的行
         * @throws FWException 
         */
        public List<Object[]> fetchObjRows(int nRowSize) throws FWException
        {
            List<Object[]> items = new ArrayList<>();

            Object[] arrayItem;
            if ( nRowSize != -1 )
            {
                for ( int i = 0; i < nRowSize; i++ ) 
                {
                    arrayItem = null;
                    if (!hasMoreRows() || ( arrayItem = fetchNextObjRow() ) == null )
                        break;
                    items.add( arrayItem );
                }
            }
            else
            {   
                while ( hasMoreRows() )
                {
                    if ( ( arrayItem = fetchNextObjRow() ) != null )
                        items.add( arrayItem );
                }
            }
            return items;
        }

        /**
         * Nulls become empty strings, and columns come in the order the database returns them.
         */
        public final String[] fetchNextRow() throws FWException
        {
            return fetchNextRow( null, false );
        }

        public final Object[] fetchNextObjRow() throws FWException
        {
            // These overloads pass isAutoCloseConnection false, unlike the manager's own
            // fetchNextObjRow overloads, so the result stays open after its last row.
            return fetchNextObjRow( null, true, null, false );
        }

        public final String[] fetchNextRow(boolean bAllowNulls) throws FWException
        {
            return fetchNextRow( null, bAllowNulls );
        }

        public final Object[] fetchNextObjRow(boolean bAllowNulls) throws FWException
        {
            return fetchNextObjRow( null, bAllowNulls, null, false );
        }

        public final Object[] fetchNextObjRow(String[] arrayColumnName, boolean allowNulls) throws FWException
        {
            return fetchNextObjRow( arrayColumnName, allowNulls, null, false );
        }

        public Object[] fetchNextObjRow(String[] arrayColumnName, boolean arrayAllowNull, boolean[] arrayReturnIsAllStr) throws FWException
        {
            return fetchNextObjRow( arrayColumnName, arrayAllowNull, arrayReturnIsAllStr, false );
        }
        
        /**
         * 此方法返回结果集中是否还有未读取的记录
         */
        public final boolean hasMoreRows()
        {
            try
            {
                // While rows remain and the result set is open, only isAfterLast answers false. A
                // cursor on or before a row counts as having more.
                if ( m_hasData && m_resultSet != null && !m_isNoMoreData )
                {
                    if ( m_resultSet.isAfterLast() )
                    {
                        return false;
                    }
                    if ( !m_resultSet.isBeforeFirst() )
                    {
                        return true;
                    }

                    return true;
                }
                // Rows existed but the result set is gone: this is logged with a stack trace and
                // reported through Utility.sendSystemErrorMessage before false is returned.
                if ( m_hasData && m_resultSet == null )
                {
                    if ( logger.isErrorEnabled() )
                    {
                        String msg = "数据库结果集已被关闭，无法读取后面的数据";
                        logger.error( String.format( "%s，%s存在数据，结果集%s为空，%s取完数据", msg, m_hasData ? "" : "不", m_resultSet == null ? "" : "不", m_isNoMoreData ? "已" : "未" ), new RuntimeException( msg ) );
                        Utility.sendSystemErrorMessage( "数据库代码异常", msg, false );
                    }
                }
            }
            catch ( SQLException e )
            {
                logger.info( "判断是否存在数据异常：{}", e.getMessage(), e );
            }
            return false;
        }
        
        /**
         * Raw cursor move with no counter update. An SQLException is logged and gives false.
         */
        public boolean next() {
            try {
                return m_resultSet.next();
            } catch (SQLException e) {
                logger.error("移到下条记录异常", e);
            }
            return false;
        }
        public String[] getColumNames(){
            // Returns a copy, so callers cannot change the stored labels.
            return m_columnNames.clone();
        }
        public String getColumnName(int index){
            // Indexes at or past the column count give null.
            return (index < m_columnCount) ? m_columnNames[index] : null;
        }
        public int getColumnIndex(String columnName){
            // Exact label match; returns -1 when the label is absent.
            Integer index = m_columnNameMapIndex.get(columnName);
            return (index != null) ? index : -1;
        }
    }

    @Override
    public String toString()
    {
        // Identity hash plus the provider, data source, pool, URL and prefix, for log lines.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append( this.getClass().getSimpleName() )
        .append('@').append( Integer.toHexString( this.hashCode() ) )
        .append( " ProviderName=" ).append( m_providerName )
        .append( " DataSource=" ).append( m_dbDataSource )
        .append( " PoolName=" ).append( m_dbPoolName )
        .append( " URL=" ).append( m_strDBURL )
        .append( " TableNamePrefix=" ).append( m_tablePrefix )
        ;
        
        return sbuf.toString();
    }
}
