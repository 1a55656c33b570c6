/*
 * Represents one database table row as three parallel arrays: column names, JDBC type codes and
 * string values, with the first column treated as the primary key. The SQL builders turn those
 * arrays into INSERT, UPDATE, DELETE, SELECT and COUNT text with ? placeholders in column order,
 * so values must be bound in the same order. When any column is BLOB, BINARY, VARBINARY or DATE,
 * an Object value array is also kept, and the object accessors prefer it over the strings. System
 * logging is set up lazily: with the log flag on, the first call to getPropChangeEvent or
 * getPropertyChangeSupport builds both objects and registers a SystemLog listener. Index and name
 * lookups return null, -1 or VARCHAR on bad input rather than throwing.
 */
package com.lornelor.appframework.data;

import com.lornelor.appframework.base.BaseLog;
import com.lornelor.appframework.base.PropChangeEvent;
import com.lornelor.appframework.base.SystemLog;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Utility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.sql.Types;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description: 基础对象定义</p>
 */
public class ParentObject implements Serializable,Cloneable,BaseLog
{
    public static final long serialVersionUID = 1L;
    /**
     * One SLF4J logger keyed to ParentObject is shared by every instance and subclass, so subclass
     * messages appear under this class's name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ParentObject.class);
	protected String     m_tableName;																// 对应的表名称
	protected String     m_sequenceName;															// 主键的sequence的名字
    private   String     m_dbDataSource 		= null;												// 要查询的数据源(数据库)
    private   String     m_dbPoolName   		= null;												// 所用到的数据池
    protected String     m_providerName 		= null;												// 所用到的Provider名字(db.number)
    protected int[]      m_paramTypes;																// 字段类型
    protected String[]   m_paramNames;																// 字段名
                                                                                                    
    /**
     * String form of each column value, parallel to m_paramNames; the constructor sizes it to the
     * name count.
     */
    protected String[]   m_theParameters;															// 字段值

    /**
     * Object form of the values; it is allocated only when a binary or DATE column type exists,
     * otherwise null, and readers fall back to m_theParameters.
     */
    protected Object[]   m_theObjParameters;
    
   	private boolean                   m_isOpenLog    = false;										// 是否记录系统日志
	private PropertyChangeSupport     m_support      = null;										// PropertyChangeSupport
	private PropChangeEvent           m_event        = null;										// PropertyChangeEvent   
	/**
	 * Looked up in Configuration under the runtime class name, so each subclass reads its own
	 * entry; the value is -1 when no entry exists.
	 */
	private int                   	  m_classBaseActionID = Configuration.get(
			                            this.getClass().getName(), -1); 							// 记录系统日志时顶级ID支持

	private String 				 	  m_classShowName= "";												// 对象显示描述名称
	private String					  m_errorMessage = "";												// 出错时系统返回的错误信息

	protected int				      m_hashCode 	 = -1;
	
	//扩展Helper
	private ParentHelper              m_helper;
    
	/**
	 * Leaves the name, type and value arrays null, so they must be set through the setters before
	 * the SQL builders or value accessors are used.
	 */
	public ParentObject()
	{

	}
    /**
     * 构造函数
     * @param tableName   表名称
     * @param paramNames  字段名称
     * @param paramTypes  字段类型
     */
	public ParentObject(String tableName,String sequenceName,String[] paramNames,int[] paramTypes)
	{
		// Delegates with logging off and no display name; data source, pool and provider stay
		// null.
		this(tableName,sequenceName,paramNames,paramTypes,false,null);
	}
	public ParentObject(String tableName,String sequenceName,String[] paramNames,int[] paramTypes,boolean isAutoLog,String classShowName)
	{
        // A null or empty table name is logged and stored as an empty string instead of stopping
        // construction.
        if(tableName==null || tableName.length()==0 )
        {
            logger.error("表名不能为空！");
            m_tableName="";
        }
        else
        {
            m_tableName = tableName.trim();
        }
        
        if(sequenceName==null || sequenceName.length()==0 )
        {
            // Without an explicit sequence, the name comes from the key
            // db.use.oracle.sequence.<table>, defaulting to <table>_SEQ; for example, table ORDERS
            // with no entry gives ORDERS_SEQ, using the already trimmed table name.
            m_sequenceName=Configuration.get(
            	String.format("db.use.oracle.sequence.%s", m_tableName),
            	String.format("%s_SEQ", m_tableName));
        }
        else
        {
            m_sequenceName = sequenceName;
        }
        
        if(paramNames==null)
        {
            logger.error("必须指定字段名！");
            m_paramNames=new String[0];
            m_theParameters=new String[0];
        }
        else
        {
            m_paramNames=paramNames;
            // Values start as nulls, one per column name.
            m_theParameters=new String[m_paramNames.length];
        }
        
        if(paramTypes==null)
        {
            logger.error("必须指定字段类型！");
            m_paramTypes=new int[0];
            m_theObjParameters=null;
            return;
        }
        else
        {
            m_paramTypes=paramTypes;
            int n=0;
            // 含二进制或日期字段时需要对象形式的字段值
            for(n=0;n<m_paramTypes.length;n++)
            {
                // Stops n at the first binary or DATE type, or leaves it equal to the length if
                // there is none; for types {VARCHAR, DATE} the loop breaks at n=1, and since 1<2
                // the Object array is created.
                if(m_paramTypes[n]==Types.BLOB
                	|| m_paramTypes[n]==Types.BINARY
                	|| m_paramTypes[n]==Types.VARBINARY
                	|| m_paramTypes[n]==Types.DATE)
                {
                    break;
                }
            }
            if(n<m_paramTypes.length)
            {
                // Sized by the name count, not the type count, so it lines up index-for-index with
                // m_paramNames and m_theParameters.
                m_theObjParameters = new Object[paramNames.length];
            }
            else
            {
                m_theObjParameters=null;
            }
        }
        
        // A count mismatch is only logged and the arrays are kept as given, so getParameterType
        // returns VARCHAR for name indexes past the end of the type array.
        if(m_paramNames.length != m_paramTypes.length)
        {
            logger.error("字段名数量" + m_paramNames.length + "与字段类型数量" + m_paramTypes.length + "不等！");
        }        
        
		m_isOpenLog    = isAutoLog;	
		// A null display name keeps the empty default.
		if(classShowName!=null)
		{
			m_classShowName=classShowName;
		}		

	}	
	/**
	 * 带数据库的构造函数
	 * @param tableName   表名称
	 * @param paramNames  字段名称
	 * @param paramTypes  字段类型
	 * @param dataSource  数据库名称
	 * @param dbPoolName  数据池名称
	 * @param providerName 数据源Provider名称
	 */
	public ParentObject(String tableName,String sequenceName,String[] paramNames,int[] paramTypes,String dataSource,String dbPoolName,String providerName)
	{
		// Field initializers already ran during the delegated call, so these assignments are what
		// set the connection names.
		this(tableName, sequenceName, paramNames, paramTypes, false, null);
		m_dbDataSource = dataSource;
		m_dbPoolName   = dbPoolName;
		m_providerName = providerName; 
	}
	/**
	 * 指定是否自行记录日志
	 * @param tableName   表名称
	 * @param paramNames  字段名称
	 * @param paramTypes  字段类型
	 * @param isAutoLog   是否自行记录日志
	 * @param classShowName  日志中此对象的显示描述名称
	 */
	public ParentObject(String tableName,String sequenceName,String[] paramNames,int[] paramTypes,String dataSource,String dbPoolName,String providerName,boolean isAutoLog,String classShowName)
	{
		// Same as the previous constructor, except that the caller's logging flag and display name
		// are kept.
		this(tableName, sequenceName, paramNames, paramTypes, isAutoLog,  classShowName);
		m_dbDataSource = dataSource;
		m_dbPoolName   = dbPoolName;
		m_providerName = providerName;
	}
	/**
	 * 初始化日志处理
	 */
	private void initPropertyChange()
	{
		// The dedicated log-provider setting takes precedence over this object's own provider; if
		// both are empty, SystemLog is asked for a null or empty name, and the message records
		// that the default provider's database will hold the logs.
		String logProviderName = Configuration.get("system.logdata.provider",null);
		if(logProviderName==null || logProviderName.length() == 0 )
		{
				logProviderName = getProviderName();
		}
		if(logProviderName==null || logProviderName.length() == 0 )
		{
			logger.info(getClassShowName() + "数据连接没有设置ProviderName，也没有设置参数system.logdata.provider，日志信息将保存到默认Provider配置的数据库。");		
		}
        PropertyChangeSupport support = new PropertyChangeSupport(this); 
		PropChangeEvent       event   = new PropChangeEvent(this); 
		// The SystemLog instance for that provider is added as a listener on a new support object,
		// so property changes fired through it reach the log.
		SystemLog       logAdaptor      = SystemLog.getInstance(logProviderName); 
		support.addPropertyChangeListener(logAdaptor);
		// Both fields are set together, so a single call from either lazy getter initializes both.
		setPropertyChangeEvent(event);
		setPropertyChangeSupport(support);
	}	
	/**
	 * 返回出错时系统返回的错误信息
	 * @return String
	 */
	final public String getErrorMessage()
	{
	   return m_errorMessage;
	}
	/**
	 * 设置错误信息
	 * @param errorMessage String
	 */
	final public void setErrorMessage(String errorMessage)
	{
	   this.m_errorMessage = errorMessage;
	}
	/**
	 * 取对应的表名称
	 * @return String
	 */
	final public String getTableName()
	{
		return m_tableName;
	}    
    /**
     * 设置表名称
     * @param tableName String
     */
    final public void setTableName( String tableName )
    {
        // Unlike the constructor, this does not trim, and it leaves the sequence name that was
        // derived from the old table name unchanged.
        this.m_tableName = tableName;
    }
    /**
     * 取序列生成器名称
     * @return String
     */
    final public String getSequenceName()
    {
        return m_sequenceName;
    }    
    /**
     * 设置序列生成器名称
     * @param sequenceName String
     */
    final public void setSequenceName( String sequenceName )
    {
        this.m_sequenceName = sequenceName;
    }
	/**
	 * 取数据库名
	 * @return String
	 */
	final public String getDataSource()
	{
		return m_dbDataSource;
	}
	/**
	 * 取数据池名
	 * @return String
	 */
	final public String getDbPoolName()
	{
		return m_dbPoolName;
	}
	/**
	 * 取Provider名称
	 * @return String
	 */
	final public String getProviderName()
	{
		return m_providerName;	
	}
	final public void setDataSource(String dbDataSource)
	{
		m_dbDataSource = dbDataSource;
	}
	final public void setDbPoolName(String dbPoolName)
	{
		m_dbPoolName = dbPoolName;
	}
	final public void setProviderName(String providerName)
	{
		m_providerName = providerName;	
	}
	
	public ParentHelper getHelper()
	{
		return m_helper;
	}
	public void setHelper(ParentHelper helper)
	{
		m_helper = helper;
	}
	
    /**
     * 取字段类型
     * @return int[] m_paramTypes
     */
    final public int[] getParameterTypes()
    {
        // Returns the internal array itself, so a caller that changes it alters this object's
        // column types.
        return this.m_paramTypes;
    }
    /**
     * 设置字段类型
     * @param paramTypes int[]
     */
    final public void setParameterTypes( int[] paramTypes )
    {
        this.m_paramTypes = paramTypes;
    }
    /**
     * 取字段名
     * @return String[] m_paramNames
     */
    final public String[] getParameterNames()
    {
        return this.m_paramNames;
    }
    /**
     * 设置字段名
     * @param paramNames String[]
     */
    final public void setParameterNames( String[] paramNames )
    {
        // Replacing the names does not resize m_theParameters or m_theObjParameters; the counts
        // must be kept in step by whoever calls this.
        this.m_paramNames = paramNames;
    }
    /**
     * 取字段值
     * @return String[] m_theParameters
     */
    final public String[] getParameters()
    {
        return m_theParameters;
    }
    /**
     * 设置字段值
     * @param theParameters String[]
     */
    final public void setParameters( String[] theParameters )
    {
        // Stores the caller's array directly; its length drives clearAllParameters, toString and
        // convertCharset.
        this.m_theParameters = theParameters;
    }    
    
    /**
     * 取Insert String
     * @return String
     */
    public String getInsertSqlString()
    {
        // Columns and placeholders come from the same name array, so for names {ID, NAME} this
        // gives INSERT INTO T(ID, NAME) VALUES(?, ?), and values bind in m_paramNames order.
        String strQuery = String.format("INSERT INTO %s(%s) VALUES(%s)",
        	m_tableName, getTableColumnsString(), getPreparedInsertString());
        
        return strQuery;
    }
    /**
     * 取Update String
     * @return String
     */
    public String getUpdateSqlString()
    {
        // The key is the first column: SET covers the other columns and the key goes last in
        // WHERE, so values bind as 1..n-1 then 0. For {ID, NAME, AGE} this gives UPDATE T SET
        // NAME=?, AGE=? WHERE ID=?.
        String query = String.format("UPDATE %s SET %s WHERE %s=?",
        	m_tableName, getPreparedUpdateString(), m_paramNames[0]);
        return query;
    }
    /**
     * 取Delete String
     * @return String
     */
    public String getDeleteSqlString()
    {
        // Filters on the first column name, so exactly one key value is bound.
        String strQuery = String.format("DELETE FROM %s WHERE %s=?",
        	m_tableName, m_paramNames[0] );
        return strQuery;
    }
    /**
     * 取Select All Str 用于通过主键取该记录(含所有字段)
     * @return String
     */
    public String getSelectAllByPkSqlString()
    {
        // Selects every column with no alias prefix and filters on the key column.
        return String.format("SELECT %s FROM %s WHERE %s=?",
        	getTableColumnsString(null), m_tableName, m_paramNames[0] );
    }
    /**
     * 取Select All Str
     * @return String
     */
    public String getSelectAllSqlString()
    {
        return this.getSelectAllSqlString(null,false);
    }

    /**
     * Delegates with no alias and no DISTINCT; a max of zero or less means no row limit.
     */
    public String getSelectAllSqlString(int max)
    {
        return this.getSelectAllSqlString(null,false, max);
    }

    /**
     * 取Select All Str
     * @param alias 取字段名前缀
     * @return String
     */
    public String getSelectAllSqlString(String alias)
    {
        return this.getSelectAllSqlString(alias,false);
    }

    public String getSelectAllSqlString(String alias, int max)
    {
        return this.getSelectAllSqlString(alias,false, max);
    }
    /**
     * 取Select All Str
     * @param alias 取字段名前缀
     * @param isDistinct 是否取不重复记录
     * @return String
     */
    public String getSelectAllSqlString(String alias, boolean isDistinct)
    {
        // With alias t and names {ID, NAME} this gives SELECT t.ID, t.NAME FROM T t; with no alias
        // the columns are bare and a trailing space follows the table name.
        String sql = String.format("SELECT %s%s FROM %s %s",
            (isDistinct? "DISTINCT " : ""),
            getTableColumnsString(alias), m_tableName, (alias==null ? "" : alias) );
        return sql;
    }

    public String getSelectAllSqlString(String alias, boolean isDistinct, int max)
    {
        // Non-positive limits fall through to the unlimited form, which does honour DISTINCT.
        if(max<=0)
        {
             return getSelectAllSqlString(alias,isDistinct);
        }
        // Limits rows with TOP n before the column list; for example, max 10 gives SELECT TOP 10
        // ID, NAME FROM T.
        String sql = String.format("SELECT TOP %s %s FROM %s %s",
        	max, getTableColumnsString(alias), m_tableName, (alias==null ? "" : alias) );
        // DISTINCT is dropped in the limited form; the logged Exception exists only to carry a
        // stack trace that shows the caller.
        if(isDistinct)
        {
            logger.error("DISTINCT 被忽略！",new Exception("getSelectAllSqlString()"));
        }
        return sql;
    }
    /**
     * 取做记录数SQL字符串
     * @return String
     */
    public String getCountSqlString()
    {
        // Counts every row of the table; the text has no WHERE clause.
        String sql = String.format("SELECT COUNT(1) FROM %s", m_tableName );
        return sql;
    }
    /**
     * 取主键SQL语句
     * @return String
     */
    public String getPrimaryKeySqlString()
    {
        // Falls back to a column literally named id when no names are set.
        String query = String.format("SELECT %s FROM %s",
            (m_paramNames != null&& m_paramNames.length>0 ?
             m_paramNames[0] : "id"), m_tableName );
        return query;
    }
   /**
    * 取表(不带前缀)中字段列表
    * @return String
    */
    public String getTableColumnsString()
    {
        return this.getTableColumnsString(null);
    }
   /**
    * 取表(带前缀)中字段列表
    * @param strPrefix 前缀
    * @return String
    */
    public String getTableColumnsString(String strPrefix)
    {
        StringBuffer sbufResult = new StringBuffer();
        // A non-empty prefix gets a dot appended, so t becomes t.; a null or empty prefix means
        // none.
        if( strPrefix != null && strPrefix.length()>0 )
        {
            strPrefix += ".";
        }else
        {
            strPrefix = "";
        }
        // Appends every name but the last with a comma separator, then the last without one; at
        // least one name is required, because an empty array makes index length-1 equal -1 and
        // throws.
        for( int n=0; n<m_paramNames.length-1; n++)
        {
            sbufResult.append(strPrefix).append(m_paramNames[n]);
            sbufResult.append(", ");
        }
        sbufResult.append(strPrefix).append(m_paramNames[m_paramNames.length - 1]);
        return sbufResult.toString();
    }
   /**
    * 取INSERT记录中字段值占位列表(以','分隔),用于构造SQL字符串
    * @return String
    */
    private String getPreparedInsertString()
    {
        StringBuffer sbufResult = new StringBuffer();
        // Emits one ? per column name, so three names give ?, ?, ?; as with the column list, at
        // least one name is required.
        for ( int n=0; n<m_paramNames.length-1; n++)
        {
            sbufResult.append("?, ");
        }
        sbufResult.append("?");
        return sbufResult.toString();
    }
   /**
    * 取UPDATE记录中字段值占位列表(以','分隔)用于构造SQL字符串
    * @return String
    */
    private String getPreparedUpdateString()
    {
        StringBuffer sbufResult = new StringBuffer();
        // Starts at index 1 to leave out the key and stops before the last name, which is appended
        // without a trailing comma; with a single name the loop is skipped and the result is that
        // key column's own KEY=?.
        for (int n=1; n<m_paramNames.length-1; n++)
        {
            sbufResult.append(m_paramNames[n]);
            sbufResult.append("=?, ");
        }
        sbufResult.append(m_paramNames[m_paramNames.length - 1]).append("=?");
        return sbufResult.toString();
    }
   /**
    * 缺省排序字段
    * @return String
    */
    public String getDefaultSortByDesc()
    {
        // Sorts on the key column, with a leading space so the text can be appended directly to a
        // SELECT string.
        return String.format(" ORDER BY %s DESC", m_paramNames[0]);
    }
   /**
    * 缺省排序字段
    * @return String
    */
    public String getDefaultSortBy()
    {
        return String.format(" ORDER BY %s", m_paramNames[0]);
    } 
     /**
     * 设置主键值
     * @param primaryKey String
     */
    final public void setPrimaryKey( String primaryKey )
    {
        // Index 0 holds the key value; setParameter swallows out-of-range errors, so an object
        // with no columns is left unchanged.
        this.setParameter(0,primaryKey);
    }
    /**
     * 返回主键值
     * @return String
     */
    final public String getPrimaryKey()
    {
        // Reads index 0 directly, so an object with no values throws here instead of returning
        // null.
        return m_theParameters[0];
    }
    /**
     * 取主键字段名称
     * @return String
     */
    public String getPrimaryKeyFieldName()
    {
        return m_paramNames[0];
    }
    /**
     * 清除所有参数信息
     */
    public void clearAllParameters()
    {
        try
        {
            // Values become empty strings, not null, and m_theObjParameters is left as it was.
            for (int n=0; n<m_theParameters.length;n++)
            {
                m_theParameters[n] = "";
            }
        }
        catch( Exception e )
        {
            logger.error("清除所有参数异常",e);
        }
    }
    /**
     * 取得字段名的个数
     * @return
     */
    final public int getParamCount()
    {
    	// Counts names, not values, and treats a null name array as zero.
    	return m_paramNames!=null? m_paramNames.length : 0;
    }
    /**
     * 取字段值
     * @param index int
     * @return String
     */
    final public String getParameter( int index )
    {
        try
        {
            // Any failure, such as a negative or too-large index or a null array, yields null
            // instead of an exception.
            return m_theParameters[index];
        }
        catch( Exception e )
        {
            return null;
        }
    }
    /**
     * 取字段值
     * @param name String
     * @return String
     */
    final public String getParameter( String name )
    {
        // An unknown name maps to -1, which getParameter turns into null.
        return this.getParameter(getNamedParameter(name));
    }
    /**
     * 取字段名
     * @param index int
     * @return String
     */
    public String getParameterName( int index )
    {
        try
        {
            return m_paramNames[index];
        }
        catch( Exception e )
        {
            return null;
        }
    }
    /**
     * 取字段类型
     * @param index int
     * @return int
     */
    public int getParameterType( int index )
    {
        try
        {
            return m_paramTypes[index];
        }
        catch( Exception e )
        {
            // Out-of-range indexes are reported as VARCHAR instead of failing.
            return Types.VARCHAR;
        }
    }
    public void setParameterType( int index,int type)
    {
        // Unlike the getter, this writes directly and throws on a bad index.
        m_paramTypes[index] = type; 
    }
    /**
     * 设置字段值
     * @param index int 字段索引号
     * @param val String字段值
     */
    final public void setParameter(int index, String val)
    {
        try
        {
            // Bad indexes, including the -1 returned for an unknown name, are ignored without any
            // message.
            m_theParameters[index] = val;
        } 
        catch( Exception e )
        {
        }
    }
    /**
     * 设置字段值
     * @param name String 字段名称
     * @param val String字段值
     */
    final public void setParameter(String name, String val)
    {
        this.setParameter(getNamedParameter(name), val);
    }
    /**
     * 取字段名位置
     * @param name String 字段名
     * @return int 位置索引号 -1表示未找到
     */
    public int getNamedParameter( String name )
    {
        try
        {
            // A linear search that returns the first exact, case-sensitive match; a null name
            // never matches, and a null entry in m_paramNames throws inside the loop, which the
            // catch turns into -1 even if a later entry would match.
            for( int n=0; n<m_paramNames.length; n++ )
            {
                if( m_paramNames[n].equals(name) )
                {
                    return n;
                }
            }
            return -1;
        }catch( Exception e )
        {
            return -1;
        }
    }
    /**
     * 取所有字段对象
     * @return Object[] 对象数组
     */
    final public Object[] getObjParameters()
    {
        // Prefers the Object array when it exists and otherwise returns the String array, so
        // callers get the values in either case.
        return m_theObjParameters == null ? m_theParameters : m_theObjParameters;
    }
    /**
     * 取指定索引号中字段对象
     * @param index int
     * @return Object 返回对象数据
     */
    final public Object getObjParameter( int index )
    {
        try
        {
            // Applies the same fallback for a single index; a bad index gives null.
            if( m_theObjParameters != null )
            {
                return m_theObjParameters[index];
            } 
            return m_theParameters[index];
        } 
        catch(Exception e)
        {
            return null;
        }
    }
    /**
     * 给全部字段赋对象值
     * @param datas Object[]
     */
    final public void setObjParameter(Object[] datas)
    {
        // Replaces the whole Object array, which getObjParameters then prefers over the strings;
        // passing null switches readers back to the String values.
        m_theObjParameters = datas;
    }
    /**
     * 给指定字段索引赋对象值
     * @param index int 索引值
     * @param data Object 对象值
     */
    final public void setObjParameter(int index,Object data)
    {
        try
        {
            // Only ArrayStoreException is handled here; a null array or a bad index propagates to
            // the caller.
            m_theObjParameters[index] = data;
        }
        catch (java.lang.ArrayStoreException e)
        {
        	logger.error(String.format("设置数据%s异常类型：%s 值：%s",
            		index,((data!=null)?data.getClass().getName():""), data));
            // byte[] data is copied element by element into a new array, which is then stored at
            // the index; any other type is rethrown after logging.
            if(data instanceof byte[])
            {
            	logger.error(String.format("设置数据%s为byte[]",index));
                //将数据复制到新的byte[]中
                byte[] datas=((byte[])data);
                int len=datas.length;
                m_theObjParameters[index]=new byte[len];
                for(int n=0;n<len;n++)
                {
                    ((byte[])m_theObjParameters[index])[n]=datas[n];
                }
                return;                
            }
            throw e;            
        }
    }

    /**
     * 返回对象值的表示
     * @return
     */
    @Override
    public String toString()
    {
        String res="";
        try
        {
            // The header uses the runtime class name and hashCode(); each column then adds name=
            // value|   to the text.
            res = String.format("%s@%s\r\n\t",this.getClass().getName(),this.hashCode());
            for(int i=0;i<m_theParameters.length;i++)
            {
                res += m_paramNames[i] + "= " + m_theParameters[i] +"|   ";
                // DATE columns also show the value parsed by Utility.toDate; any exception is
                // logged and the text built so far is returned.
                if(m_paramTypes[i]==Types.DATE)
                {
                    res += " DATE= " + Utility.toDate(m_theParameters[i]);
                }
            }
        }
        catch (Exception e)
        {
        	logger.error("转字符串异常",e);
        }
        return res;
    }
    /**
     * 进行字符编码转换
     * @param strFrom 源编码
     * @param strTo 目标编码
     */
     final public void convertCharset(String strFrom, String strTo)
     {
         // Replaces each string value in place through Utility.convertCharset; Object values are
         // not touched.
         for(int n=0; n<m_theParameters.length; n++)
         {
             m_theParameters[n] = Utility.convertCharset(
             	m_theParameters[n], strFrom, strTo);
         }
     }
     /**
      * 对象克隆实现<br>
     * 实际使用时根据情况可实现相应扩展功能。<br>
     * 本方法提供基本扩展：<br>
     * 1、调用Object.clone()<br>
     * 2、复制对象数据成员<br>
     * 3、复制对象内数组成员的副本(数组的数据成员)<br>
      */
     @Override
     public Object clone() 
     {
     	ParentObject obj = null;
          try 
          {
              // super.clone copies every field by reference, including m_support, m_helper and the
              // strings; the arrays are then cloned so the copy can change its own values without
              // affecting this object.
              obj = (ParentObject)super.clone();
              //复制对象内数组成员的副本
              obj.m_paramTypes = m_paramTypes.clone();
              obj.m_paramNames = m_paramNames.clone();
              obj.m_theParameters = m_theParameters.clone();
              if (m_theObjParameters != null) 
              {
                  //复制对象内数组成员的副本
                  obj.m_theObjParameters = m_theObjParameters.clone();
              }
              // The event is cloned only if it was already created, while m_support stays shared,
              // so both objects keep the same SystemLog listener.
              if (m_event != null) 
              {
                  //复制对象内数据成员的副本
                  obj.m_event= (PropChangeEvent)m_event.clone();
              }
          } catch (CloneNotSupportedException e) {
        	  logger.error("不支持克隆", e);
          }
          // The result would be null only if super.clone refused, which does not happen because
          // the class implements Cloneable.
          return obj;
     }

	//  系统日志使用的属性
	/**
	 * 返回是否自行记录日志
	 * @return boolean
	 */
	final public boolean isOpenLog()
	{
		return m_isOpenLog ;
	}
	/**
	 * 设置是否自行记录日志
	 * @param openLog boolean
	 */
	final public void setOpenLog(boolean openLog)
	{
		m_isOpenLog = openLog;
	}
    /**
     * 返回日志中此对象的顶级ID
     * @return int
     */
    final public int getClassBaseActionID() 
    {
    	return m_classBaseActionID;
    }
    /**
     * 返回日志中此对象的显示描述名称
     * @return String
     */
    final public String getClassShowName() 
    {
    	return m_classShowName;
    }
	/*
	 *  获取Transfer对象Id
	 * @return Id
	 */
	public String getId()
	{
		// Returns the same value as getPrimaryKey, the string value at index 0.
		return m_theParameters[0];
	}
	/**
	 * 取ID
	 * @return long
	 */
	public long getLongId()
	{
		String id = m_theParameters[0];
		// Null, empty or non-numeric ids all give -1: 42 gives 42L, while A1 gives -1.
		if(id != null && id.length() > 0)
		{
			try 
			{
				return Long.parseLong(id);
			} catch(Exception e)
			{
				return -1;
			}
		}
		return -1;
	}
	
    /**
     * 返回属性与属性英文名称对象
     */
    public Map getPropNameMap()
    {
    	// Returns null here, and setPropNameMap stores nothing, so the value stays null unless a
    	// subclass overrides both.
    	return null;
    }
    /**
     * 返回属性值与属性值英文对象
     */
    public Map getPropValueNameMap()
    {
    	return null;
    }	
    /**
     * 返回日志中此对象的PropertyChangeEvent
     * @return PropertyChangeEvent
     */
    final public PropertyChangeEvent getPropertyChangeEvent() 
    {
    	// Unlike getPropChangeEvent, this does not trigger lazy initialization and may return
    	// null.
    	return m_event;
    }    
    /**
     * 返回日志中此对象的PropChangeEvent(实现了clone的)
     * @return PropertyChangeEvent
     */
    final public PropChangeEvent getPropChangeEvent() 
    {
    	// Builds the logging objects on first use only when logging is on; with logging off the
    	// result stays null unless it was set explicitly.
    	if(m_event == null && m_isOpenLog)
    	{
    		initPropertyChange();
    	}
    	return m_event;
    }    
    /**
     * 返回日志中此对象的PropertyChangeSupport
     * @return PropertyChangeSupport
     */
    final public PropertyChangeSupport getPropertyChangeSupport() 
    {
    	// Uses the same lazy rule as getPropChangeEvent; either call initializes both the event
    	// and the support object.
    	if(m_support == null && m_isOpenLog)
    	{
    		initPropertyChange();
    	}    	
    	return m_support;
    }
    /**
     * 返回不同的用户动作，描述对象的用户动作与英文返回名称对应关系
     */
    public Map getUserActionMap()
    {
    	return null;
    }
    /**
     * 设置日志中此对象的顶级ID
     */
    final public void setClassBaseActionID(int classBaseActionID) throws FWException
	{
		// Stores the value directly; nothing in this body throws the declared FWException.
		this.m_classBaseActionID = classBaseActionID;
	}
    /**
     * 设置日志中此对象的显示描述名称
     */
    final public void setClassShowName(String classShowName)
	{
		this.m_classShowName = classShowName;
	}	
	/**
	 * 设置属性与属性英文名称对象
	 */
	public void setPropNameMap(Map propNames)
	{
	}
	/**
	 * 设置属性值与属性值英文对象
	 */
	public void setPropValueNameMap(Map propValueNames)
	{
	}	
	/**
	 * 设置日志中此对象的PropertyChangeEvent
	 */
	final public void setPropertyChangeEvent(PropertyChangeEvent event) 
	{
		// The cast requires a PropChangeEvent; passing a plain PropertyChangeEvent throws
		// ClassCastException.
		this.m_event = (PropChangeEvent)event;
	}
	/**
	 * 设置日志中此对象的PropertyChangeSupport
	 */
	final public void setPropertyChangeSupport(PropertyChangeSupport support) 
	{
		this.m_support = support;
	}	
	/**
	 * 设置不同的用户动作，描述对象的用户动作与英文返回名称对应关系
	 */
	public void setUserActionMap(Map userActions) throws FWException
	{
	}

}
