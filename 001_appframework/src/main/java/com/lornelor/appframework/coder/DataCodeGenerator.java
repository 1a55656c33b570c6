/*
 * Builds the Java source text of an entity data class for one database table by appending to the
 * inherited m_sbufSourceCode buffer. The constructor fixes the target package and directory, and
 * setDataClassName then names the output and backup files inside that directory. generateHeader
 * writes the package line, imports, class Javadoc and class declaration, and generateMethod writes
 * the class body. That body holds the column index constants, the name and type arrays, the
 * constructor, accessors for each column and, for tree tables, level checks. Several emitted parts
 * must agree with each other, such as the Logger imports and field or the CLASS_SHOW_NAME constant
 * and the super call.
 */
package com.lornelor.appframework.coder;

import com.lornelor.appframework.util.Utility;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据类代码生成器。
 */
public class DataCodeGenerator extends CodeGenerator
{
	/**
	 * Logs only the absolute target directory chosen in the constructor, so a user can see where
	 * generated sources will be written.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataCodeGenerator.class);
	
	/**
	 * Passing null sends the constructor down its empty-base branch, so the package becomes
	 * com.lornelor.appframework.data.
	 */
	public DataCodeGenerator()
	{
		this(null);
	}
	
    /**
     * A non-empty base gets ".data" appended, so "com.example" gives package "com.example.data",
     * while null or "" falls back to the framework's own data package.
     */
    public DataCodeGenerator(String strBaseDir)
    {
    	if (strBaseDir != null && strBaseDir.length() > 0)
    	{
            m_strPackageName = strBaseDir + ".data";
    	}
    	else
    	{
    		m_strPackageName = "com.lornelor.appframework.data";
    	}

        // Every generated class extends ParentObject and uses the framework util helpers, so these
        // two imports are emitted into every class regardless of its columns.
        m_strImportString = "import com.lornelor.appframework.data.ParentObject;" + m_strEnterKey
        		+ "import com.lornelor.appframework.util.*;";

        // Dots in the package become path separators under m_strSourceDir, so package
        // "com.example.data" maps to directory <sourceDir>/com/example/data/; this directory is
        // reused by setDataClassName for both output files.
        m_objTargetPackage = new File(m_strSourceDir + File.separatorChar + m_strPackageName.replace('.', '/') + "/");
        LOGGER.info("源程序生成到：" + m_objTargetPackage.getAbsolutePath());
    }
    
    /**
     * Depends on m_objTargetPackage from the constructor, and reads m_strDataClassName only after
     * the superclass call, so the files are named from the newly set class name.
     */
    public void setDataClassName(String strDataClassName)
    {
        super.setDataClassName(strDataClassName);
        m_objTargetFile = new File(m_objTargetPackage, m_strDataClassName + ".java");
        // The backup name embeds the current time in milliseconds, for example "User" + millis +
        // ".bak", so backups from separate runs for the same class get distinct names.
        m_objBackupFile = new File(m_objTargetPackage, m_strDataClassName + System.currentTimeMillis() + ".bak");
    }

    /**
     * Emits everything up to and including the opening brace of the class, plus the
     * CLASS_SHOW_NAME constant when needed; the fields written by generateFieldConstants follow
     * directly after it.
     */
    protected void generateHeader()
    {
        m_sbufSourceCode.append("package ").append(m_strPackageName).append(";").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        if (m_strClassShowName != null)
        {
	        m_sbufSourceCode.append(" * ").append(m_strClassShowName).append("数据类。").append(m_strEnterKey);
	        m_sbufSourceCode.append(" *").append(m_strEnterKey);
        }

        // The author line stamps the generation time in yyyy-MM-dd form, followed by the literal
        // pattern text so readers know how the date is laid out.
        m_sbufSourceCode.append(" * @author ").append(m_strAuthor).append(" ").append(Utility.formatDate(Utility.getTimeStamp(),
                "yyyy-MM-dd")).append(" (yyyy-MM-dd)").append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        
        m_sbufSourceCode.append(m_strEnterKey);
        // These wildcard imports cover File and the file streams used by the generated exists,
        // save and FromFile methods, and are emitted even for tables without such columns.
        m_sbufSourceCode.append("import java.lang.reflect.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.util.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.io.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.sql.*;").append(m_strEnterKey);
        
        // The Logger imports are tied to the same binary-or-file-column condition as the logger
        // field in generateFieldConstants. Keep both under one condition.
        if (m_bHasBinaryCol || hasFileCol())
        {
            m_sbufSourceCode.append(m_strEnterKey);
            m_sbufSourceCode.append("import org.slf4j.Logger;").append(m_strEnterKey);
            m_sbufSourceCode.append("import org.slf4j.LoggerFactory;").append(m_strEnterKey);
        }
        // FileOperation is only referenced by the generated save method, which is emitted for
        // binary columns alone, so the import follows m_bHasBinaryCol rather than the wider
        // file-column check.
        if (m_bHasBinaryCol)
        {
            m_sbufSourceCode.append(m_strEnterKey);
            m_sbufSourceCode.append("import com.lornelor.util.FileOperation;").append(m_strEnterKey);
        }
        
        // The framework imports from the constructor come after any Logger and FileOperation
        // imports.
        m_sbufSourceCode.append(m_strImportString).append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        // With a display name the class Javadoc reads "<name>（数据表：<table>）的实体数据类", otherwise it
        // reads "针对数据表<table>的实体数据类"; both branches end on the same suffix appended below.
        if (m_strClassShowName != null)
        {
        	m_sbufSourceCode.append(" * ").append(m_strClassShowName).append("（数据表：").append(m_strSourceTableName)
        			.append("）");
        }
        else
        {
        	m_sbufSourceCode.append(" * 针对数据表").append(m_strSourceTableName);
        }
        m_sbufSourceCode.append("的实体数据类。").append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        // The generated class always extends ParentObject, whose getParameter, setParameter,
        // getObjParameter and setObjParameter methods the emitted accessors call.
        m_sbufSourceCode.append("public class ").append(m_strDataClassName).append(" extends ParentObject").append(
                m_strEnterKey);
        m_sbufSourceCode.append("{").append(m_strEnterKey);
        
        // CLASS_SHOW_NAME is emitted when a display name exists or auto-logging is on; with
        // auto-logging alone it is the empty string. The generated constructor references this
        // constant under the same condition, so the two conditions must stay identical or the
        // generated class will not compile.
        if (m_strClassShowName != null || m_bAutoLog)
        {
            m_sbufSourceCode.append("    public static final ").append("String CLASS_SHOW_NAME = \"");
            if (m_strClassShowName != null)
            {
            	m_sbufSourceCode.append(m_strClassShowName);
            }
            m_sbufSourceCode.append("\"; // 类显示名称。").append(m_strEnterKey).append(m_strEnterKey);
        }
    }

    /**
     * Writes the static members of the generated class: serialVersionUID, an optional logger, one
     * int index constant per column, NUMPARAMETERS, the PARAMETER_NAMES and PARAMETER_TYPES
     * arrays, and DATA_FILE_DIR. The index constants and both arrays follow the order of
     * m_lstColField, so index i, name i and type i all describe the same column.
     */
    private void generateFieldConstants()
    {
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 序列号版本号。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // serialVersionUID is fixed at 1L for every generated class.
        m_sbufSourceCode.append("     private static final long serialVersionUID = 1L;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        
        // Declared only when the table has a binary or file column, matching the imports added in
        // generateHeader.
        if (m_bHasBinaryCol || hasFileCol())
        {
        	m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        	m_sbufSourceCode.append("     * 日志对象。").append(m_strEnterKey);
        	m_sbufSourceCode.append("     */").append(m_strEnterKey);
            m_sbufSourceCode.append("     private static final Logger logger = LoggerFactory.getLogger(")
            		.append(m_strDataClassName).append(".class);").append(m_strEnterKey);
            m_sbufSourceCode.append(m_strEnterKey);
        }
        
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 字段序号定义常量。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);

        // Columns A, B and C produce "public static final int A = 0," then "B = 1," then "C = 2;",
        // all as one comma-separated declaration, followed by a separate "NUMPARAMETERS = 3;". The
        // loop therefore runs nSize + 1 times: one pass per column and one extra pass for the
        // count.
        int nSize = m_lstColField.size();

        for (int i = 0; i <= nSize; i++)
        {
            if (i == 0)
            {
            	// 第一个字段的序号为0。
                m_sbufSourceCode.append("    public static final int ").append(
                		m_lstColField.get(i).getColNameAllUpperCase()).append(" = ").append(i);

                // With a single column the first constant is also the last, so it must close the
                // declaration with a semicolon instead of a comma.
                if (nSize == 1)
                {
                    m_sbufSourceCode.append(';');
                }
                else
                {
                    m_sbufSourceCode.append(',');
                }
                m_sbufSourceCode.append(m_strEnterKey);
            }
            else if (i == nSize)
            {
                // 定义常量的最后一项为参数数量。
                m_sbufSourceCode.append(m_strEnterKey).append("    public static final int NUMPARAMETERS = ").append(
                        i).append("; // 字段总数常量。").append(m_strEnterKey);
            }
            else
            {
                // Later constants are continuation entries of the same int declaration, so they
                // carry only indentation and name, with no type keyword.
                m_sbufSourceCode.append("                ").append(m_lstColField.get(i).getColNameAllUpperCase())
                        .append(" = ").append(i);

                // 最后一项使用分号
                if (i == nSize - 1)
                {
                    m_sbufSourceCode.append(';');
                }
                else
                {
                    m_sbufSourceCode.append(',');
                }

                m_sbufSourceCode.append(m_strEnterKey);
            }
        }

        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 字段名称列表常量。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        nSize = m_lstColField.size();

        // Names are emitted as string literals, four to a line: a new line starts before the
        // entries at indices 4, 8 and so on, so ten columns give lines of 4, 4 and 2 names.
        for (int i = 0; i < nSize; i++)
        {
            if (i == 0)
            {
                m_sbufSourceCode.append("    private static final String[] PARAMETER_NAMES = new String[]").append(
                        m_strEnterKey).append("        { \"").append(m_lstColField.get(i).getColName()).append("\"");
            }
            else
            {
            	// 每4个字段进行换行
                if (i % 4 == 0)
                {
                    m_sbufSourceCode.append(',').append(m_strEnterKey).append("         \"");
                }
                else
                {
                    m_sbufSourceCode.append(", \"");
                }

                m_sbufSourceCode.append(m_lstColField.get(i).getColName()).append("\"");
            }

        }

        // The closing " };" is written only when at least one column produced the opening of the
        // array.
        if (m_lstColField.size() > 0)
        {
            m_sbufSourceCode.append(" };").append(m_strEnterKey);
        }

        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 字段类型列表常量。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        nSize = m_lstColField.size();

        for (int i = 0; i < nSize; i++)
        {
            // getColTypeName supplies the source text of a type expression, which is copied
            // verbatim into the int array, so it must be valid Java in the generated class;
            // wrapping follows the same every-four rule as PARAMETER_NAMES.
            String strType = m_lstColField.get(i).getColTypeName();

            if (i == 0)
            {

                m_sbufSourceCode.append("    private static final int[] PARAMETER_TYPES = new int[]").append(
                        m_strEnterKey).append("        { ").append(strType);

            }
            else
            {
                if (i % 4 == 0)
                {
                    m_sbufSourceCode.append(',').append(m_strEnterKey).append("         ");
                }
                else
                {
                    m_sbufSourceCode.append(", ");
                }

                m_sbufSourceCode.append(strType);
            }
        }

        if (m_lstColField.size() > 0)
        {
            m_sbufSourceCode.append(" };").append(m_strEnterKey);
        }
        
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 数据文件本地保存目录。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // DATA_FILE_DIR is the base directory that generated exists methods use to resolve
        // relative file paths stored in file columns.
        m_sbufSourceCode.append("    public static final String DATA_FILE_DIR = Configuration.get(\"system.runtime.data.dir\");").append(m_strEnterKey);
        
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * Scans every column and stops at the first file column; an empty column list gives false, so
     * no logger is emitted for such a table.
     */
    private boolean hasFileCol()
    {
        for (CodeField field : m_lstColField)
        {
            if (field.isFileCol())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits a no-argument constructor that passes the table name, the sequence name and the two
     * parameter arrays to the ParentObject constructor.
     */
    private void generateConstructor()
    {
        StringBuffer buf = new StringBuffer();
        int nSize = m_lstColField.size();

        for (int i = 0; i < nSize; i++)
        {
            if (i > 0)
            {
                buf.append(", ");

                // 每2个字段换一次行
                if (i % 2 == 0)
                {
                    buf.append(m_strEnterKey).append("                                        ");
                }

            }

            buf.append("\"").append(m_lstColField.get(i).getColName()).append('"');
        }

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 构造函数。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * Constructor.").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public ").append(m_strDataClassName).append("()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        // The sequence name is inserted inside quotes as given, so a null m_strOracleSequenceName
        // becomes the literal "null" in the generated code.
        m_sbufSourceCode.append("        super(\"").append(m_strSourceTableName).append("\", ").append("\"").append(
                m_strOracleSequenceName).append("\", ").append("PARAMETER_NAMES, PARAMETER_TYPES");

        // The auto-log flag is written as the literal true or false, followed by CLASS_SHOW_NAME;
        // this branch must match the condition that decides whether generateHeader declared that
        // constant.
        if (m_strClassShowName != null || m_bAutoLog)
        {
            m_sbufSourceCode.append(", ").append(m_bAutoLog).append(", ").append("CLASS_SHOW_NAME");
        }

        m_sbufSourceCode.append(");").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * Returns, in a fresh buffer, the getter for one column and, when the column is binary or
     * file-backed, an isXxxExists method; binary columns also get a saveXxx(String) method. The
     * caller decides where the buffer is appended, which lets generateAccessors place getters
     * before or alongside the setters.
     */
    private StringBuffer buildGetterMethod(String strColName, String strUpCaseColName, int nColType, boolean bFileCol)
    {
        StringBuffer sbufMethod = new StringBuffer();
        sbufMethod.append("    /**").append(m_strEnterKey);
        
        sbufMethod.append("     * 获取").append(strUpCaseColName).append("的值（数据库表").append(strColName).append("字段）。<br/>").append(m_strEnterKey);
        sbufMethod.append("     *").append(m_strEnterKey);
        // Date getters document that the returned string follows the display date format set in
        // configuration, because the body converts the stored value.
        if (nColType == CodeField.TYPE_DATE)
        {
        	sbufMethod.append("     * @return 返回时间字符串。时间格式由config.properties中的system.display.dateformat设置决定。").append(m_strEnterKey);
        }
        else
        {
        	sbufMethod.append("     * @return ").append(m_strEnterKey);
        }
        sbufMethod.append("     */").append(m_strEnterKey);

        sbufMethod.append("    public ");
        
        // Binary columns are exposed as byte[] and all others as String, and the matching setter
        // in generateAccessors uses the same type split.
        if (nColType == CodeField.TYPE_BINARY)
        {
        	// 二进制类型
        	sbufMethod.append("byte[]");
        }
        else
        {
        	sbufMethod.append("String");
        }
        sbufMethod.append(" get").append(strUpCaseColName);

        // 如果方法名称为Id，则在方法名后加String
        if ("Id".equals(strUpCaseColName))
        {
        	sbufMethod.append("String");
        }
        sbufMethod.append("()").append(m_strEnterKey);
        sbufMethod.append("    {").append(m_strEnterKey);
        
        // Date values go through Utility.convertToDefaultDateFormat, binary values are cast from
        // the object store, and all other types return the string stored under the column index.
        if (nColType == CodeField.TYPE_DATE)
        {
        	// 日期类型，将获得的日期值转换为默认日期格式。
        	sbufMethod.append("        return Utility.convertToDefaultDateFormat(getParameter(").append(strColName.toUpperCase()).append("));").append(m_strEnterKey);
        }
        else if (nColType == CodeField.TYPE_BINARY)
        {
        	// 二进制类型
        	sbufMethod.append("        return (byte[])getObjParameter(").append(strColName.toUpperCase()).append(");").append(m_strEnterKey);
        }
        else
        {
        	// The index constant is named by upper-casing the column name here, so this only
        	// compiles if that spelling equals what getColNameAllUpperCase emitted for the
        	// constant in generateFieldConstants.
        	sbufMethod.append("        return getParameter(").append(strColName.toUpperCase()).append(");").append(m_strEnterKey);
        }
        
        sbufMethod.append("    }").append(m_strEnterKey);

        sbufMethod.append(m_strEnterKey);
        
        // 二进制类型或文件字段
        if (nColType == CodeField.TYPE_BINARY || bFileCol)
        {
	        // A file column stores a path string while a binary column stores the bytes
	        // themselves, so the exists method tests different things for each.
	        sbufMethod.append("    /**").append(m_strEnterKey);
	        
	        sbufMethod.append("     * 判断").append(strUpCaseColName).append("的文件是否存在（数据库表").append(strColName).append("字段）。<br/>").append(m_strEnterKey);
	        sbufMethod.append("     * @return 数据库中没有值");
	        // The extra clause about the local file no longer existing appears only for non-binary
	        // file columns, matching the only branch that checks the filesystem.
	        if (nColType != CodeField.TYPE_BINARY && bFileCol)
	        {
	        	sbufMethod.append("或本地文件已不存在");
	        }
	        sbufMethod.append("返回false，否则返回true。").append(m_strEnterKey);
	        
	        sbufMethod.append("     */").append(m_strEnterKey);
	        sbufMethod.append("    public boolean is").append(strUpCaseColName).append("Exists()").append(m_strEnterKey);
	        sbufMethod.append("    {").append(m_strEnterKey);
	        // For a file column, an empty or null path gives false, a true
	        // system.upload.use.mongodb setting (defaulting to true when unset) gives true without
	        // touching disk, and only otherwise is the local file checked.
	        if (nColType != CodeField.TYPE_BINARY)
	        {
		        sbufMethod.append("        String strPath = get").append(strUpCaseColName).append("();").append(m_strEnterKey);
		        sbufMethod.append(m_strEnterKey);
		        sbufMethod.append("        if (strPath == null || strPath.length() == 0)").append(m_strEnterKey);
		        sbufMethod.append("        {").append(m_strEnterKey);
		        sbufMethod.append("            return false;").append(m_strEnterKey);
		        sbufMethod.append("        }").append(m_strEnterKey);

		        // 开启使用MongoDB时，认为文件一定存在。
		        sbufMethod.append("        else if (Configuration.get(\"system.upload.use.mongodb\", true))").append(m_strEnterKey);
		        sbufMethod.append("        {").append(m_strEnterKey);
		        sbufMethod.append("            return true;").append(m_strEnterKey);
		        sbufMethod.append("        }").append(m_strEnterKey);
		        
		        sbufMethod.append("        else").append(m_strEnterKey);
		        sbufMethod.append("        {").append(m_strEnterKey);
		        // The stored path is resolved relative to DATA_FILE_DIR, so a value "a/b.png" is
		        // looked up as DATA_FILE_DIR/a/b.png, and a missing file is logged through the
		        // generated logger before returning false.
		        sbufMethod.append("            File objFile = new File(DATA_FILE_DIR, strPath);").append(m_strEnterKey);
		        sbufMethod.append(m_strEnterKey);
		        sbufMethod.append("            if (!objFile.exists())").append(m_strEnterKey);
		        sbufMethod.append("            {").append(m_strEnterKey);
		        sbufMethod.append("                logger.error(\"本地文件已经不存在：\" + objFile.getAbsolutePath());").append(m_strEnterKey);
		        sbufMethod.append("                return false;").append(m_strEnterKey);
		        sbufMethod.append("            }").append(m_strEnterKey);
		        sbufMethod.append("            return true;").append(m_strEnterKey);
		        sbufMethod.append("        }").append(m_strEnterKey);
	        }
	        else
	        {
		        // For a binary column, existence means the stored byte array is non-null and has
		        // at least one byte.
		        sbufMethod.append("        byte[] arrayData = (byte[])getObjParameter(").append(strColName.toUpperCase()).append(");").append(m_strEnterKey);
		        sbufMethod.append(m_strEnterKey);
		        sbufMethod.append("        return arrayData != null && arrayData.length > 0;").append(m_strEnterKey);
	        }

	        sbufMethod.append("    }").append(m_strEnterKey);

	        sbufMethod.append(m_strEnterKey);
        }

        // 二进制类型
        if (nColType == CodeField.TYPE_BINARY)
        {
	        // The save method returns false at once when there is no data. On
	        // FileNotFoundException it creates the parent directory and tries the write one more
	        // time, logging and returning false if that also fails.
	        sbufMethod.append("    /**").append(m_strEnterKey);
	        
	        sbufMethod.append("     * 保存").append(strUpCaseColName).append("的数据到指定文件（数据库表").append(strColName).append("字段）。<br/>").append(m_strEnterKey);
	        sbufMethod.append("     *").append(m_strEnterKey);
	        sbufMethod.append("     * @param strFilePath 保存到的全路径文件名。").append(m_strEnterKey);
	        sbufMethod.append("     * @return 成功返回true，失败返回false。").append(m_strEnterKey);
	        sbufMethod.append("     */").append(m_strEnterKey);
	        sbufMethod.append("    public boolean save").append(strUpCaseColName).append("(String strFilePath)").append(m_strEnterKey);
	        sbufMethod.append("    {").append(m_strEnterKey);
	        sbufMethod.append("        File objFile = new File(strFilePath);").append(m_strEnterKey);
	        sbufMethod.append("        byte[] arrayData = (byte[])getObjParameter(").append(strColName.toUpperCase()).append(");").append(m_strEnterKey);
	        sbufMethod.append(m_strEnterKey);
	        sbufMethod.append("        if (arrayData == null || arrayData.length == 0)").append(m_strEnterKey);
	        sbufMethod.append("        {").append(m_strEnterKey);
	        sbufMethod.append("            return false;").append(m_strEnterKey);
	        sbufMethod.append("        }").append(m_strEnterKey);
	        sbufMethod.append("        try").append(m_strEnterKey);
	        sbufMethod.append("        {").append(m_strEnterKey);
	        sbufMethod.append("            FileOutputStream objOutStream = new FileOutputStream(objFile);").append(m_strEnterKey);
	        sbufMethod.append(m_strEnterKey);
	        sbufMethod.append("            objOutStream.write(arrayData, 0, arrayData.length);").append(m_strEnterKey);
	        sbufMethod.append("            objOutStream.close();").append(m_strEnterKey);
	        sbufMethod.append("            return true;").append(m_strEnterKey);
	        sbufMethod.append("        }").append(m_strEnterKey);
	        sbufMethod.append("        catch (FileNotFoundException eNotFound)").append(m_strEnterKey);
	        sbufMethod.append("        {").append(m_strEnterKey);
	        // The parent of strFilePath is created through FileOperation, which is why
	        // generateHeader imports that class whenever a binary column exists.
	        sbufMethod.append("            new FileOperation().createDir(new File(strFilePath).getParent());").append(m_strEnterKey);
	        sbufMethod.append("            try").append(m_strEnterKey);
	        sbufMethod.append("            {").append(m_strEnterKey);
	        sbufMethod.append("                FileOutputStream objOutStream = new FileOutputStream(new File(strFilePath));").append(m_strEnterKey);
	        sbufMethod.append(m_strEnterKey);
	        sbufMethod.append("                objOutStream.write(arrayData, 0, arrayData.length);").append(m_strEnterKey);
	        sbufMethod.append("                objOutStream.close();").append(m_strEnterKey);
	        sbufMethod.append("                return true;").append(m_strEnterKey);
	        sbufMethod.append("            }").append(m_strEnterKey);
	        sbufMethod.append("            catch (FileNotFoundException exNotFound)").append(m_strEnterKey);
	        sbufMethod.append("            {").append(m_strEnterKey);
	        sbufMethod.append("                logger.error(\"文件不存在:\" + objFile.getAbsolutePath(), exNotFound);").append(m_strEnterKey);
	        sbufMethod.append("                return false;").append(m_strEnterKey);
	        sbufMethod.append("            }").append(m_strEnterKey);
	        sbufMethod.append("            catch (IOException exIO)").append(m_strEnterKey);
	        sbufMethod.append("            {").append(m_strEnterKey);
	        sbufMethod.append("                logger.error(\"写入文件异常:\" + objFile.getAbsolutePath(), exIO);").append(m_strEnterKey);
	        sbufMethod.append("                return false;").append(m_strEnterKey);
	        sbufMethod.append("            }").append(m_strEnterKey);
	        sbufMethod.append("        }").append(m_strEnterKey);
	        sbufMethod.append("        catch (IOException eIO)").append(m_strEnterKey);
	        sbufMethod.append("        {").append(m_strEnterKey);
	        sbufMethod.append("            logger.error(\"写入文件异常:\" + objFile.getAbsolutePath(), eIO);").append(m_strEnterKey);
	        sbufMethod.append("            return false;").append(m_strEnterKey);
	        sbufMethod.append("        }").append(m_strEnterKey);
	        sbufMethod.append("    }").append(m_strEnterKey);
	
	        sbufMethod.append(m_strEnterKey);
        }

        return sbufMethod;
    }

    /**
     * Emits the getters and setters for every column, plus setXxxFromFile overloads for binary
     * columns. With columns A and B, m_bSetAfterGet false gives getA, getB, setA, setB, while true
     * gives getA, setA, getB, setB.
     */
    private void generateAccessors()
    {
        // When getters are not paired with setters, every getter is written in one pass first, so
        // the second loop below writes only setters.
        if (!m_bSetAfterGet)
        {
            String strColName;
            String strUpCaseColName;
            int nColType;
            boolean bFileCol;

            int nSize = m_lstColField.size();

            for (int i = 0; i < nSize; i++)
            {
                CodeField field = m_lstColField.get(i);

                strColName = field.getColName();
                strUpCaseColName = field.getUpperCaseColName();
                nColType = field.getColType();
                bFileCol = field.isFileCol();
                m_sbufSourceCode.append(buildGetterMethod(strColName, strUpCaseColName, nColType, bFileCol));
            }
        }

        String strColName;
        String strUpCaseColName;
        int nColType;
        boolean bFileCol;

        int nSize = m_lstColField.size();

        for (int i = 0; i < nSize; i++)
        {
            CodeField field = m_lstColField.get(i);

            strColName = field.getColName();
            strUpCaseColName = field.getUpperCaseColName();
            nColType = field.getColType();
            bFileCol = field.isFileCol();

            // Paired mode writes each column's getter just before its setter, inside the same
            // loop.
            if (m_bSetAfterGet)
            {
                m_sbufSourceCode.append(buildGetterMethod(strColName, strUpCaseColName, nColType, bFileCol));
            }

            // 生成赋值方法
            m_sbufSourceCode.append("    /**").append(m_strEnterKey);
            m_sbufSourceCode.append("     * 设置").append(strUpCaseColName).append("的值（数据库表").append(strColName).append("字段）。<br/>").append(m_strEnterKey);
            m_sbufSourceCode.append("     *").append(m_strEnterKey);
            m_sbufSourceCode.append("     * @param str").append(strUpCaseColName).append(' ').append(m_strEnterKey);
            m_sbufSourceCode.append("     */").append(m_strEnterKey);

            // As with the getter, an upper-cased name of exactly "Id" becomes setIdString, so each
            // accessor pair keeps matching names.
            m_sbufSourceCode.append("    public void set").append(strUpCaseColName);

            // 如果方法名称为Id，则在方法名后加String
            if ("Id".equals(strUpCaseColName))
            {
            	m_sbufSourceCode.append("String");
            }
            
            m_sbufSourceCode.append("(");
            // The parameter name is built from the type prefix plus the upper-cased column name,
            // for example "array" + name for binary or "str" + name otherwise, and the body must
            // use the same spelling.
            if (nColType == CodeField.TYPE_BINARY)
            {
            	// 二进制类型
            	m_sbufSourceCode.append("byte[] array");
            }
            else
            {
            	m_sbufSourceCode.append("String str");
            }
            m_sbufSourceCode.append(strUpCaseColName).append(")").append(m_strEnterKey);
            m_sbufSourceCode.append("    {").append(m_strEnterKey);
        	if (nColType == CodeField.TYPE_BINARY)
        	{
        		// 二进制类型
            	m_sbufSourceCode.append("        setObjParameter(").append(strColName.toUpperCase()).append(", array");
        	}
        	else
        	{
        		// Non-binary values are stored as strings through setParameter, while binary ones
        		// go through setObjParameter under the same index constant.
        		m_sbufSourceCode.append("        setParameter(").append(strColName.toUpperCase()).append(", str");
        	}
            m_sbufSourceCode.append(strUpCaseColName).append(");").append(m_strEnterKey);
            m_sbufSourceCode.append("    }").append(m_strEnterKey);

            m_sbufSourceCode.append(m_strEnterKey);

            // 二进制类型
            if (nColType == CodeField.TYPE_BINARY)
            {
		        // 从本地文件读取
		        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
		        
		        // The String overload only wraps the path in a File and delegates, so all reading
		        // and error handling live in the File overload.
		        m_sbufSourceCode.append("     * 从文件读取数据。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * @param strFilePath 全路径文件名。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * @return 操作成功返回true，否则返回false。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     */").append(m_strEnterKey);
		        
		        m_sbufSourceCode.append("    public boolean set").append(strUpCaseColName).append("FromFile(String strFilePath)").append(m_strEnterKey);
		        m_sbufSourceCode.append("    {").append(m_strEnterKey);
		        m_sbufSourceCode.append("        File objFile = new File(strFilePath);").append(m_strEnterKey);
		        m_sbufSourceCode.append(m_strEnterKey);
		        m_sbufSourceCode.append("        return set").append(strUpCaseColName).append("FromFile(objFile);").append(m_strEnterKey);
		        m_sbufSourceCode.append("    }").append(m_strEnterKey);
		        
		        m_sbufSourceCode.append(m_strEnterKey);
		        
		        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * 从文件读取数据。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * @param objFile 加载的文件对象。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     * @return 操作成功返回true，否则返回false。").append(m_strEnterKey);
		        m_sbufSourceCode.append("     */").append(m_strEnterKey);
		        // A null File returns false. Otherwise the whole file is read into one array sized
		        // from File.length(), and missing-file or I/O errors are logged and end in false.
		        m_sbufSourceCode.append("    public boolean set").append(strUpCaseColName).append("FromFile(File objFile)").append(m_strEnterKey);
		        m_sbufSourceCode.append("    {").append(m_strEnterKey);
		        m_sbufSourceCode.append("        if (objFile == null)").append(m_strEnterKey);
		        m_sbufSourceCode.append("        {").append(m_strEnterKey);
		        m_sbufSourceCode.append("            return false;").append(m_strEnterKey);
		        m_sbufSourceCode.append("        }").append(m_strEnterKey);
		        m_sbufSourceCode.append(m_strEnterKey);
		        m_sbufSourceCode.append("        try").append(m_strEnterKey);
		        m_sbufSourceCode.append("        {").append(m_strEnterKey);
		        m_sbufSourceCode.append("            InputStream objInputStream = new FileInputStream(objFile);").append(m_strEnterKey);
		        m_sbufSourceCode.append("            byte[] arrayContent;").append(m_strEnterKey);
		        m_sbufSourceCode.append(m_strEnterKey);
		        m_sbufSourceCode.append("            if (objFile.length() > Integer.MAX_VALUE)").append(m_strEnterKey);
		        m_sbufSourceCode.append("            {").append(m_strEnterKey);
		        m_sbufSourceCode.append("                logger.error(\"发现二进制数据过，大直接映射数据的模式不支持数据大于\" + Integer.MAX_VALUE + \"请改用Helper的saveFileToBlob()方法实现。\");").append(m_strEnterKey);
		        m_sbufSourceCode.append("            }").append(m_strEnterKey);
		        m_sbufSourceCode.append("            arrayContent = new byte[(int)objFile.length()];").append(m_strEnterKey);
		        m_sbufSourceCode.append(m_strEnterKey);
		        // A single read call fills the array; unless it returns -1 the bytes are stored in
		        // the column and true is returned, and an empty file reaches the final return
		        // false.
		        m_sbufSourceCode.append("            if (objInputStream.read(arrayContent, 0, arrayContent.length) != -1)").append(m_strEnterKey);
		        m_sbufSourceCode.append("            {").append(m_strEnterKey);
		        m_sbufSourceCode.append("                setObjParameter(").append(strColName.toUpperCase()).append(", arrayContent);").append(m_strEnterKey);
		        m_sbufSourceCode.append("                objInputStream.close();").append(m_strEnterKey);
		        m_sbufSourceCode.append("                return true;").append(m_strEnterKey);
		        m_sbufSourceCode.append("            }").append(m_strEnterKey);
		        m_sbufSourceCode.append("            objInputStream.close();").append(m_strEnterKey);
		        m_sbufSourceCode.append("        }").append(m_strEnterKey);
		        m_sbufSourceCode.append("        catch (FileNotFoundException eNotFound)").append(m_strEnterKey);
		        m_sbufSourceCode.append("        {").append(m_strEnterKey);
		        m_sbufSourceCode.append("            logger.error(\"文件不存在:\" + objFile.getAbsolutePath(), eNotFound);").append(m_strEnterKey);
		        m_sbufSourceCode.append("        }").append(m_strEnterKey);
		        m_sbufSourceCode.append("        catch (IOException eIO)").append(m_strEnterKey);
		        m_sbufSourceCode.append("        {").append(m_strEnterKey);
		        m_sbufSourceCode.append("            logger.error(\"读取文件异常：\" + objFile.getAbsolutePath(), eIO);").append(m_strEnterKey);
		        m_sbufSourceCode.append("        }").append(m_strEnterKey);
		        m_sbufSourceCode.append("        return false;").append(m_strEnterKey);
		        m_sbufSourceCode.append("    }").append(m_strEnterKey);

		        m_sbufSourceCode.append(m_strEnterKey);
            }
        }
    }

    /**
     * The generated isLastLevel is true only when the IS_LAST_LEVEL parameter equals the string
     * "1"; it relies on the class having a constant of that name.
     */
    private void generateIsLastLevel()
    {
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 判断是否最后一层。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * isLastLevel()").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey).append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public boolean isLastLevel()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        return (\"1\".equals(getParameter(IS_LAST_LEVEL)));").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * The generated isFirstLevel compares the CURRENT_LEVEL parameter with "1", so level numbering
     * for this check starts at one.
     */
    private void generateIsFirstLevel()
    {
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 判断是否第一层。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * isFirstLevel()").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public boolean isFirstLevel()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        return (\"1\".equals(getParameter(CURRENT_LEVEL)));").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * The generated isRoot reads the column at index 0, the first column in m_lstColField, and
     * treats the value "0" as the root.
     */
    private void generateIsRoot()
    {
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 判断是否为根。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * isRoot()").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public boolean isRoot()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        return (\"0\".equals(getParameter(0)));").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * Order matters: the constants must be written before the constructor and accessors because
     * those emitted methods name PARAMETER_NAMES, PARAMETER_TYPES and the per-column index
     * constants.
     */
    protected void generateMethod()
    {
    	// 产生字段输出相关常量
        generateFieldConstants();
        
        // 生成构造函数部分
        generateConstructor();

        // 产生getter和setter部分。
        generateAccessors();

        // 树形对象产生层级判断方法
        if (m_bTreeObject && m_bHasTreeCol)
        {
            // The three level methods are added only when the table is both marked as a tree
            // object and has the tree columns they read.
            generateIsFirstLevel();
            generateIsLastLevel();
            generateIsRoot();
        }
    }

    /**
     * No extra members are generated for data classes, so this hook emits nothing.
     */
    protected void generateOther()
    {
    }

    /**
     * Data classes get no demo method, so this hook also leaves the buffer unchanged.
     */
    protected void generateDemoMethod()
    {
    }
}
