/*
 * Reads a database table's column metadata and writes a Java source file for it, keeping a
 * hand-written block between two marker lines when the file is regenerated. The constructor
 * resolves the source, test and app directories from Configuration, falling back to relative
 * paths, and then picks connection settings through setDBConfName. generate() is the entry point:
 * initFromDBTable fills m_lstColField and the column flags, the subclass hooks generateHeader and
 * generateMethod append to m_sbufSourceCode, and generateEnd adds the kept or a fresh manual block
 * plus the closing brace. The buffer is then written to m_objTargetFile and generateOther runs. A
 * subclass must set m_objTargetFile, and m_objBackupFile when backing up, before generate is
 * called.
 */
package com.lornelor.appframework.coder;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成基类
 *
 */
public abstract class CodeGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(CodeGenerator.class);
	// 手工代码块的起止标记行，重新生成时按整行（去掉首尾空白）比较
	protected static final String START_OF_BLOCK = "// START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####";
	/**
	 * Written only into newly created files as a hint line; regeneration never compares against
	 * it, only against the two marker lines.
	 */
	protected static final String START_OF_BLOCK_MEMO = "// 手工编写的代码从这里开始";
	protected static final String END_OF_BLOCK = "// END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####";
	protected static final String END_OF_BLOCK_MEMO = "// 手工编写的代码不能超过此处";

	protected static final String COL_NAME_CREATE_TIME = "createtime"; // 保留字段名：创建时间
	protected static final String COL_NAME_LAST_MODIFIED_BY = "lastmodifiedby"; // 保留字段名：最后修改人员ID
	protected static final String COL_NAME_LAST_MODIFIED_DATE = "lastmodifieddate"; // 保留字段名：最后修改时间
	protected static final String COL_NAME_PIC_PREFIX = "PIC_";
	protected static final String COL_NAME_PIC_SUFFIX = "_PIC";
	protected static final String COL_NAME_FILE_PREFIX = "FILE_";
	protected static final String COL_NAME_FILE_SUFFIX = "_FILE";

	protected String m_strDBDataSource = ""; // 数据源
	protected String m_strDBPoolName = ""; // 数据池名
	protected String m_strDBProviderName = null; // Provider名称
	protected String m_strPackageName = ""; // 包名，域名反写
	protected String m_strImportString = ""; // import语句
	protected String m_strSourceTableName = ""; // 表名
	protected String m_strDataClassName = ""; // 数据类名
	/**
	 * Stays null until setClassShowName receives a non-blank value.
	 */
	protected String m_strClassShowName; // 类中文显示名称
	protected String m_strOracleSequenceName = ""; // sequence名（只用于Oracle数据库）
	protected String m_strDBConfName = null; // 数据库连接名称
	protected boolean m_bTreeObject = false; // 是否是树数据类
	protected boolean m_bHasTreeCol = false; // 是否有树结构字段
	protected boolean m_bBackup = false; // 是否将重新生成的文件备份
	protected boolean m_bKeepManualCode = true; // 重新生成时是否保持人工编码的内容
	protected boolean m_bMultiDelete = false; // 是否支持多条删除
	protected boolean m_bForApp = false; // 是否为此APP生成
	protected boolean m_bSetAfterGet = true; // 是否在Get方法中赋值
	protected boolean m_bUseMongoDBFile = false; // 是否是用MongoDB保存文件
	protected boolean m_bAutoLog = false; // 数据库和缓存的增删改数据是否自动记日志
	protected boolean m_bHasBinaryCol = false; // 是否有二进制字段
	protected boolean m_bHasDateCol = false; // 是否有日期型字段
	protected boolean m_bHasFileCol = false; // 是否有保存成的文件字段
	protected boolean m_bHasSearchCol = false; // 是否有可搜索字段
	protected String m_strAuthor = "";
	protected DatabaseManager m_objBroker = null;

	protected String m_strDataInstanceName = "Item";
	protected String m_strHelperClassName = "";
	protected String m_strCommandClassName = "";
    protected File m_objTargetPackage = null;
    protected File m_objTargetFile = null;
    protected File m_objBackupFile = null;

    protected String m_strSourceDir;
    protected String m_strTestSourceDir;
    protected String m_strAppSourceDir;
    /**
     * Every generated line ends with this platform separator, including lines copied from the
     * existing manual block, so regeneration normalises line endings.
     */
    protected final String m_strEnterKey = System.getProperty("line.separator");
    /**
     * Holds the whole output file; header, methods, demo code and the manual block are appended in
     * that order. Nothing here resets it, so each generate call appends to what the buffer already
     * holds.
     */
    protected StringBuffer m_sbufSourceCode = new StringBuffer();
    /**
     * Filled by initFromDBTable in result-set column order; index 1 of the metadata becomes the
     * first element.
     */
    protected List<CodeField> m_lstColField = new Vector<CodeField>(); // 字段列表

    protected boolean m_bNotEOF = true;
    protected boolean m_bHasCreateTimeCol = false;
    protected boolean m_bHasModifiedByCol = false;
    protected boolean m_bHasLastModifiedDateCol = false;

	protected String m_strErrorMessage;

    protected abstract void generateHeader() ; // 生成包名、Import部分和类定义行
	protected abstract void generateMethod() ; // 生成方法部分
	protected abstract void generateOther(); // 生成其它文件
	protected abstract void generateDemoMethod(); // 生成示例方法

	public CodeGenerator() {
		m_strSourceDir = Configuration.get("system.app.sources.dir");
		if (m_strSourceDir == null || (m_strSourceDir = m_strSourceDir.trim()).length() == 0 ) {
			// With the root dir "/srv/app" this gives "/srv/app/../src"; if the root dir is unset,
			// the "" default leaves just the separator-led "../src" path.
			m_strSourceDir = Configuration.get("system.app.root.dir", "") + File.separatorChar + ".." + File.separatorChar + "src";
			LOGGER.info("没有配置system.app.sources.dir，自动使用系统App目录的相对目录：" + m_strSourceDir);
		}

		m_strTestSourceDir = Configuration.get("system.app.test.sources.dir");
		if (m_strTestSourceDir == null || (m_strTestSourceDir = m_strTestSourceDir.trim()).length() == 0 ) {
			// A Maven-style "proj/src/main/java" maps to "proj/src/main/java/../../test/java",
			// which is proj/src/test/java; any other layout gets a sibling "test" directory.
			if (m_strSourceDir.endsWith(File.separatorChar + "java")) {
				m_strTestSourceDir = m_strSourceDir + File.separatorChar + ".." + File.separatorChar + ".." +
						File.separatorChar + "test" + File.separatorChar + "java";
			}else {
				m_strTestSourceDir = m_strSourceDir + File.separatorChar + ".." + File.separatorChar + "test";
			}
			LOGGER.info("没有配置system.app.test.sources.dir，自动使用源程序目录的相对目录："
					+ m_strTestSourceDir);
		}

		m_strAppSourceDir = Configuration.get("system.app.root.dir");
		if (m_strAppSourceDir == null || (m_strAppSourceDir = m_strAppSourceDir.trim()).length() == 0 ) {
			m_strAppSourceDir = File.separatorChar + "App";
			LOGGER.info("没有配置system.app.root.dir，自动使用App目录：" + m_strAppSourceDir);
		}

		LOGGER.info("源程序生成到：" +  m_strSourceDir + " "
				+ "测试代码生成到：" +  m_strTestSourceDir + " "
				+ "应用程序文件生成到：" + m_strAppSourceDir);

		// m_bForApp is still false here, so the base.db.* keys are read; the boolean result is
		// ignored, so missing settings only set m_strErrorMessage and the connection fields keep
		// their initial values.
		setDBConfName(null);

		// Only a starting broker; initFromDBTable builds a new one from the current fields, so
		// later setter changes still take effect.
		m_objBroker = new DatabaseManager(m_strDBDataSource, m_strDBPoolName, m_strDBProviderName);
	}

	public final String getErrorMessage() {
		return m_strErrorMessage;
	}

	public String getSourceDir() {
		return m_strSourceDir;
	}

	public void setSourceDir(String m_strSourceDir) {
		this.m_strSourceDir = m_strSourceDir;
	}


	public String getAppSourceDir() {
		return m_strAppSourceDir;
	}

	public void setAppSourceDir(String m_strAppSourceDir) {
		this.m_strAppSourceDir = m_strAppSourceDir;
	}

	public String getPackageName() {
		return m_strPackageName;
	}

	public void setPackageName(String m_strPackageName) {
		// Strips a single trailing dot, so "com.x." becomes "com.x"; a null or empty argument
		// selects the framework's default package.
		if (m_strPackageName != null && m_strPackageName.length() > 0) {
			if (m_strPackageName.charAt(m_strPackageName.length() - 1) == '.') {
			    this.m_strPackageName = m_strPackageName.substring(0, m_strPackageName.length() - 1);
			}else {
			    this.m_strPackageName = m_strPackageName;
			}
 	    }else {
 	        this.m_strPackageName = "com.lornelor.appframework";
 	    }
	}

	public String getSourceTableName() {
		return m_strSourceTableName;
	}

	public void setSourceTableName(String m_strSourceTableName) {
		this.m_strSourceTableName = m_strSourceTableName;
	}

	public String getOracleSequenceName() {
		return m_strOracleSequenceName;
	}

	public void setOracleSequenceName(String m_strOracleSequenceName) {
		this.m_strOracleSequenceName = m_strOracleSequenceName;
	}

	public String getDataClassName() {
		return m_strDataClassName;
	}

	/**
	 * 把名字转为类名：_ . - 之后的字母大写，其余字母小写，
	 * 开头的数字和其它非字母数字字符都被去掉
	 * n_admin_notice          - NAdminNotice
	 * nadminnotice            - Nadminnotice
	 * n.admin.notice          - NAdminNotice
	 * 1-admin-notice          - AdminNotice
	 * @param name 名字
	 * @return 类名，无法转换时返回null
	 */
	private String toClassName(String name) {
		// Blank input returns null straight away; the later check on nLen cannot fail after this.
		if (name == null || (name = name.trim()).length() == 0) {
			return null;
		}

		int nLen;
		final char cDot = '.', cLine = '_', cMinus = '-', cA = 'A', cZ = 'Z', ca = 'a', cz = 'z', c0 = '0', c9 = '9';
		boolean isFirstChar = true;
		char chr;
		if ((nLen = name.length()) > 0) {
			final StringBuffer sbufName = new StringBuffer(nLen);
			for (int i = 0; i < nLen; i++) {
				chr = name.charAt(i);

				// Separators are never emitted; they only make the next kept character upper case.
				if (chr == cLine || chr == cDot || chr == cMinus) { // 去掉_点
					isFirstChar = true;
					continue;
				}else if ((chr >= cA && chr <= cZ)
						|| (chr >= ca && chr <= cz)
						|| (chr >= c0 && chr <= c9)) {
					// Drops digits while nothing has been emitted yet, so "12abc" yields "Abc".
					// isFirstChar stays true across skipped digits, so the first letter is still
					// capitalised.
					if (isFirstChar && sbufName.length() == 0
							&& (chr < cA || chr > cZ) && (chr < ca || chr > cz) ) {
						continue;
					}else{
						// A digit after a separator, once the buffer is non-empty, is kept
						// unchanged and clears the flag: "a_1b" gives "A1b".
						if (isFirstChar) { // 大写
							if (chr >= ca && chr <= cz) {
								// Shifts ASCII letters by the fixed 32 gap between lower and upper
								// case; characters outside A-Z, a-z and 0-9 are dropped without
								// setting isFirstChar, so "a b" gives "Ab".
								chr -= 32;
							}
						}else { // 小写
							if (chr >= cA && chr <= cZ) {
								chr += 32;
							}
						}
						sbufName.append(chr);
						isFirstChar = false;
					}
				}
			}
			// Falls through to null when every character was dropped, for example "123" or "__".
			if (sbufName.length() > 0)
				return sbufName.toString();
		}

		return null;
	}

	public void setDataClassName(String m_strDataClassName) {
		// A name is derived only when the argument is blank and a table name is already set, so
		// setSourceTableName must be called first.
		if ((m_strDataClassName == null || (m_strDataClassName = m_strDataClassName.trim()).length() == 0) &&
			m_strSourceTableName != null && m_strSourceTableName.length() > 0) { // 没有指定class名，那就按表名转换
			// Only the first dot is cut, so "db.schema.tbl" leaves "schema.tbl", which toClassName
			// turns into "SchemaTbl".
			int nPos = m_strSourceTableName.indexOf('.');
			if (nPos >= 0) { // 含模式或库名，只用后面的部分
				m_strDataClassName = m_strSourceTableName.substring(nPos + 1);
			}else {
				m_strDataClassName = m_strSourceTableName;
			}
			m_strDataClassName = toClassName(m_strDataClassName);
		}
		// If no usable name results, the previous class name and the derived Action and Helper
		// names are left as they were.
		if (m_strDataClassName != null && m_strDataClassName.length() > 0) {
			this.m_strDataClassName = m_strDataClassName;
			// For "NAdminNotice" this yields "NAdminNoticeAction" and "NAdminNoticeHelper".
			m_strCommandClassName = this.m_strDataClassName + "Action";
			m_strHelperClassName = this.m_strDataClassName + "Helper";
		}
	}

	public String getClassShowName() {
		return m_strClassShowName;
	}

	public void setClassShowName(String classShowName) {
		if (classShowName != null && (classShowName = classShowName.trim()).length() > 0) {
			m_strClassShowName = classShowName;
		}
	}

	public String getDBConfName() {
		return m_strDBConfName;
	}

	public boolean setDBConfName(String dbConfName) {
		// m_strDBConfName is cleared before validation, so it stays null even when this branch
		// fails.
		if (dbConfName == null || (dbConfName = dbConfName.trim()).length() == 0) { // 没有数据库连接标识
			m_strDBConfName = null;
			String strConfHead;
			// Without a connection name the key prefix depends on m_bForApp: "app.db.*" for app
			// code, "base.db.*" otherwise.
			if (m_bForApp) {
				strConfHead = "app";
			}else{
				strConfHead = "base";
			}
			String strDataSource = Configuration.get(strConfHead + ".db.datasource");
			String strPoolName = Configuration.get(strConfHead + ".db.pool.name");
			String strProviderName = Configuration.get(strConfHead + ".db.providername");
			// At least one of the three settings must be non-empty; on failure the method returns
			// false and leaves the previous connection fields untouched.
			if (strDataSource != null && strDataSource.length() > 0 ||
					strPoolName != null && strPoolName.length() > 0 ||
					strProviderName != null && strProviderName.length() > 0) { // 主数据库连接
			}else {
				m_strErrorMessage = "必须设置有效数据库连接：" + strConfHead + ".db.datasource或" + strConfHead + ".db.pool.name或" + strConfHead + ".db.providername";
				return false;
			}

			m_strDBDataSource = strDataSource;
			m_strDBPoolName = strPoolName;
			m_strDBProviderName = strProviderName;
		}else {
			// A named connection reads "app.<name>.datasource", "app.<name>.pool.name" and
			// "app.<name>.providername".
			String strDataSource = Configuration.get("app." + dbConfName + ".datasource");
			String strPoolName = Configuration.get("app." + dbConfName + ".pool.name");
			String strProviderName = Configuration.get("app." + dbConfName + ".providername");

			if (strDataSource != null && strDataSource.length() > 0 ||
					strPoolName != null && strPoolName.length() > 0 ||
					strProviderName != null && strProviderName.length() > 0) { // 额外指定的数据库连接
			}else {
				m_strErrorMessage = "必须设置" + dbConfName + "的有效数据库连接：app." + dbConfName + ".datasource" + "或" + "app." + dbConfName + ".pool.name" + "或" + "app." + dbConfName + ".providername";
				return false;
			}
			m_strDBConfName = dbConfName;
			// A successful named connection always switches the generator into app mode.
			m_bForApp = true;

			m_strDBDataSource = strDataSource;
			m_strDBPoolName = strPoolName;
			m_strDBProviderName = strProviderName;
		}
		return true;
	}

	public boolean isTreeObject() {
		return m_bTreeObject;
	}

	public void setTreeObject(boolean isTreeObject) {
		this.m_bTreeObject = isTreeObject;
	}

	public boolean isBackup() {
		return m_bBackup;
	}

	public void setBackup(boolean isBackup) {
		this.m_bBackup = isBackup;
	}

	public boolean isForApp() {
		return m_bForApp;
	}

	public boolean setForApp(boolean isForApp) {
		// Acts only on a real change. m_bForApp is updated before the connection lookup, so it
		// stays changed even when setDBConfName then returns false.
		if (m_bForApp != isForApp) {
			m_bForApp = isForApp;
			if (isForApp) { // 重新确定数据库连接
				// Re-reads the stored connection name, or the app.db.* keys when no name is
				// stored.
				return setDBConfName(m_strDBConfName);
			}else {
				return setDBConfName(null);
			}
		}
		return true;
	}

	public boolean isSetAfterGet() {
		return m_bSetAfterGet;
	}

	public void setSetAfterGet(boolean isSetAfterGet) {
		this.m_bSetAfterGet = isSetAfterGet;
	}

	public boolean isUseMongoDBFile() {
		return m_bUseMongoDBFile;
	}

	/**
	 * 是否用MongoDB保存文件
	 * @param usePath
	 */
	public void setUseMongoDBFile(boolean usePath) {
		m_bUseMongoDBFile = usePath;
	}

	public boolean isAutoLog() {
		return m_bAutoLog;
	}

	public void setAutoLog(boolean autoLog) {
		m_bAutoLog = autoLog;
	}

	public String getAuthor() {
		return m_strAuthor;
	}

	public void setAuthor(String author) {
		this.m_strAuthor = author;
	}


	public String getDataSource() {
		return m_strDBDataSource;
	}

	public void setDataSource(String dataSource) {
		// Overrides the configured value; the next initFromDBTable builds its broker from these
		// fields.
		this.m_strDBDataSource = dataSource;
	}

	public String getDbPoolName() {
		return m_strDBPoolName;
	}

	public void setDbPoolName(String dbPoolName) {
		this.m_strDBPoolName = dbPoolName;
	}

	public String getProviderName() {
		return m_strDBProviderName;
	}

	public void setProviderName(String providerName) {
		this.m_strDBProviderName = providerName;
	}

	public boolean isKeepManualCode() {
		return m_bKeepManualCode;
	}

	public void setKeepManualCode(boolean isKeepManualCode) {
		this.m_bKeepManualCode = isKeepManualCode;
	}

	public boolean isMultiDelete() {
		return m_bMultiDelete;
	}

	public void setMultiDelete(boolean multiDelete) {
		this.m_bMultiDelete = multiDelete;
	}

	public boolean hasTreeCol() {
		return m_bHasTreeCol;
	}

	/**
	 * 从数据库表读取字段列表
	 */
	protected void initFromDBTable() throws Exception {
    	Connection conn = null;
    	Statement stmt = null;
    	String sql = null;
    	ResultSet rst = null;
    	boolean hasCurrentLevel = false;
		boolean hasRootRef = false;
		boolean hasIsLastLevel = false;
		try{
			// Only the list is cleared; the m_bHas* flags are never reset, so a flag set by an
			// earlier table stays true on later calls.
			m_lstColField.clear();

			// 生成目标包目录
	        if (m_objTargetPackage != null && !m_objTargetPackage.exists()) { // 如果目标包目录不存在则创建之
	        	// The package directory is created before the database is touched, so it exists
	        	// even if the query then fails.
	        	m_objTargetPackage.mkdirs();
	        }

	        m_objBroker = new DatabaseManager(m_strDBDataSource, m_strDBPoolName, m_strDBProviderName);
	        conn = m_objBroker.getConnection();
	        stmt = conn.createStatement();
	        // Only the result-set metadata is used; no rows are read.
	        sql = "SELECT * FROM " + m_strSourceTableName;
	        rst = stmt.executeQuery(sql);
	        ResultSetMetaData rstMeatData = rst.getMetaData();
	        int nColCount = rstMeatData.getColumnCount();

	        // 取结果集定义
	        int nColType;
	        for (int i = 1; i <= nColCount; i++) {
	        	// 0:字符串 1:浮点数 2:整数 3:日期 4:字符型大对象 5:二进制
	        	nColType = rstMeatData.getColumnType(i);
	        	switch(nColType) {
	        	case -101: // Oracle带时区的时间戳
	        	case java.sql.Types.TIMESTAMP:
	        	case java.sql.Types.DATE:
	        	case java.sql.Types.TIME:
	        		nColType = CodeField.TYPE_DATE;
	        		break;
	        	case java.sql.Types.BIGINT:
	        	case java.sql.Types.INTEGER:
	        		nColType = CodeField.TYPE_INTEGER;
	        		break;
	        	case java.sql.Types.VARBINARY:
	        	case java.sql.Types.BINARY:
	        	case java.sql.Types.BLOB:
	        		nColType = CodeField.TYPE_BINARY;
	        		break;
	        	// There is no break, so unknown types are logged and then fall into the
	        	// CHAR/VARCHAR case and become TYPE_VARCHAR. CHAR itself still matches its own
	        	// label, because case order does not affect matching.
	        	default:
	        		LOGGER.info("字段：" + rstMeatData.getColumnName(i)
                            + " 字段类型：" + rstMeatData.getColumnType(i) + "按字符串处理。");
	        		// 其它类型按字符串处理
	        	case java.sql.Types.CHAR:
	        	case java.sql.Types.VARCHAR:
	        		nColType = CodeField.TYPE_VARCHAR;
	        		break;
	        	case java.sql.Types.NUMERIC:
	        		// NUMERIC with scale 0, such as NUMBER(10), maps to integer; NUMBER(10,2) maps
	        		// to double.
	        		if (rstMeatData.getScale(i) == 0) {
	        			nColType = CodeField.TYPE_INTEGER;
	        		}else {
	        			nColType = CodeField.TYPE_DOUBLE;
	        		}
	        		break;
	        	case java.sql.Types.CLOB:
	        		nColType = CodeField.TYPE_CLOB; // 字符型大对象
	        		break;
	        	}
	        	// CodeField receives both the raw JDBC type and the mapped category, because the
	        	// switch overwrote nColType.
	        	CodeField objCodeField = new CodeField(i,
	        			rstMeatData.getColumnName(i),
	        			rstMeatData.getColumnType(i),
	        			nColType
	        			);

	        	m_lstColField.add(objCodeField);

	        	// The else-if chain records at most one special role per column, and the first
	        	// match wins; a column that is both binary and file sets only m_bHasBinaryCol.
	        	if (objCodeField.isBinaryCol()) {
		        	m_bHasBinaryCol = true;
	        	}else if (objCodeField.isFileCol()) {
	        		m_bHasFileCol = true;
	        	}else if (objCodeField.isCreateTimeCol()) {
	        		m_bHasCreateTimeCol = true;
	        		m_bHasDateCol = true;
	        	}else if (objCodeField.isLastModifyedByCol()) {
	        		m_bHasModifiedByCol = true;
	        	}else if (objCodeField.isLastModifyedDateCol()) {
	        		m_bHasLastModifiedDateCol = true;
	        		m_bHasDateCol = true;
	        	}else if (objCodeField.isCurrentLevelCol()) {
	        		hasCurrentLevel = true;
	        	}else if (objCodeField.isRootRefCol()) {
	        		hasRootRef = true;
	        	}else if (objCodeField.isIsLastLevelCol()) {
	        		hasIsLastLevel = true;
	        	}

	        	// A separate check, so any date column sets the flag even if the chain above
	        	// matched another role.
	        	if (objCodeField.isDateCol()) { // 日期型字段
	        		m_bHasDateCol = true;
	        	}

	        	// Only the first searchable column in column order gets true; every later one is
	        	// marked false.
	        	if (objCodeField.canSearch()) { // 第一个可搜索字段做标记
	        		objCodeField.setFirstSearchCol(!m_bHasSearchCol);
	        		m_bHasSearchCol = true;
	        	}
	        	// The first column is always treated as the ID, whatever its name.
	        	if (i == 1)
	        		objCodeField.setIsIDCol(true);
			 }
		}catch(SQLException ex){
			// SQL errors are logged with the query text and rethrown; other exceptions pass
			// through unchanged.
			LOGGER.error("读取数据库表结构时出错SQL：" + sql + "：" + ex);
			throw ex;
    	}catch(Exception ex){
    		throw ex;
    	} finally {
   		// Each close has its own try so that a failure in one does not skip the rest; close errors
   		// are discarded.
   		try{
			   if (rst != null)
				   rst.close();
		   } catch(Exception ex) {
		   }

		   try{
			   if (stmt != null)
				   stmt.close();
		   } catch(Exception ex) {
		   }

		   try{
			   if (conn != null)
				   conn.close();
		   } catch(Exception ex) {
		   }

		   try{
			   m_objBroker.close();
		   }catch(Exception ex) {
		   }
    	} // of "try"

    	// Runs only after a successful read. All three level columns must be present, and the flag
    	// is never set back to false.
    	if (hasCurrentLevel && hasRootRef && hasIsLastLevel) { // 满足树结构必须要有3个字段
    		m_bHasTreeCol = true;
    	}
	}

    protected void generateEnd() throws Exception {
		// 从现有文件中取人工编写的代码
        if (m_objTargetFile.exists()) {
        	BufferedReader objReader = new BufferedReader(new FileReader(m_objTargetFile));
        	StringBuffer sbBuf = new StringBuffer();
        	String strLine;
        	boolean isStart = false;
        	try {
	            while ((strLine = objReader.readLine()) != null) {
	            	// Markers are found by trimmed whole-line equality; lines before the start
	            	// marker are ignored.
	            	if (START_OF_BLOCK.equals(strLine.trim()))
	            		isStart = true;
	            	// Copies from the start marker through the end marker inclusive, keeping the
	            	// original indentation. Without an end marker it copies to the end of the
	            	// file; without a start marker nothing is copied, so no markers and no demo
	            	// code appear in the output.
	            	if (isStart) {
		            	sbBuf.append(strLine).append(m_strEnterKey);
			            if (END_OF_BLOCK.equals(strLine.toString().trim()))
			            	break;
	            	}
	            }/// of while strline
        	} finally {
        		objReader.close();
        	}
            m_sbufSourceCode.append(sbBuf); // 保持人工代码
        }else {
        	// A new file gets four-space-indented markers and memo lines, with the subclass's demo
        	// method between them.
        	m_sbufSourceCode.append("    ").append(START_OF_BLOCK).append(m_strEnterKey);
        	m_sbufSourceCode.append("    ").append(START_OF_BLOCK_MEMO).append(m_strEnterKey);
        	generateDemoMethod();// 生成示例代码
        	m_sbufSourceCode.append(m_strEnterKey);
        	m_sbufSourceCode.append("    ").append(m_strEnterKey).append(m_strEnterKey);
        	m_sbufSourceCode.append("    ").append(END_OF_BLOCK_MEMO).append(m_strEnterKey);
        	m_sbufSourceCode.append("    ").append(END_OF_BLOCK).append(m_strEnterKey);
        }

        // Closes the class that generateHeader opened.
        m_sbufSourceCode.append("}").append(m_strEnterKey);
	}

    /**
     * 生成源码的具体方法
     */
	public void generate() throws Exception {
        // Must run first: the header and method hooks depend on m_lstColField and the column flags
        // it fills.
        initFromDBTable(); // 从表里取元信息

        // 生成源码部分1，包名、Import部分和类定义行
        generateHeader();

        // -----------------------------------------------------------------------------------------------
        // 生成方法定义部分
        // -----------------------------------------------------------------------------------------------
        generateMethod();

        // -----------------------------------------------------------------------------------------------
        // 生成源码结束部分，包括人工代码、大括号
        // -----------------------------------------------------------------------------------------------
        generateEnd();

        // -----------------------------------------------------------------------------------------------
        // 根据需要备份文件并生成文件
        // -----------------------------------------------------------------------------------------------

        // 备份原文件
        if (m_bBackup && m_objTargetFile.exists()) {
       		// The copy happens after generateEnd has read the old file and before it is
       		// overwritten below.
       		Utility.copyFile(m_objTargetFile, m_objBackupFile);
        }

        // 生成文件
        PrintWriter objWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_objTargetFile)));
        // println adds one more line separator after the closing brace.
        objWriter.println(m_sbufSourceCode.toString());
        objWriter.flush();
        objWriter.close();

        // 生成其它文件
        generateOther();
	}

    /**
     * These three reflect the flags left by initFromDBTable, which are never reset between tables.
     */
    public boolean isHasCreateTime() {
    	return m_bHasCreateTimeCol;
    }
    public boolean isHasModifiedBy() {
    	return m_bHasModifiedByCol;
    }
    public boolean isHasLastModifiedDate() {
    	return m_bHasLastModifiedDateCol;
    }
}
