/*
 * Generates the Java source text of a database helper class for one table, extending ParentHelper.
 * The constructor fixes the target package, the import block and the output folder.
 * setDataClassName then fixes the .java and .bak file names from the helper class name.
 * generateHeader, generateMethod, generateDemoMethod and generateOther write into the shared
 * inherited m_sbufSourceCode buffer. They read naming, table, column and flag fields held by the
 * CodeGenerator base. The emitted class body is opened by generateHeader and filled by the later
 * generate methods, so their calling order decides the layout of the produced file.
 */
package com.lornelor.appframework.coder;

import com.lornelor.appframework.util.Utility;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper类代码自动生成器。
 * 
 */
public class HelperClassCodeGenerator extends CodeGenerator
{
    /**
     * 日志对象。
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(HelperClassCodeGenerator.class);
    
    /**
     * 缺省构造函数。<br/>
     * Constructor HelperClassCodeGenerator()
     */
    public HelperClassCodeGenerator()
    {
        // Passing null selects the built-in helper package, so a generator made this way writes
        // into the framework's own helper folder.
        this(null);
    }

    /**
     * 构造函数。<br/>
     * Constructor HelperClassCodeGenerator(String strBaseName)
     * 
     * @param strBaseName 基础包名。
     */
    public HelperClassCodeGenerator(String strBaseName)
    {
        // Holds the package prefix up to and including its last dot. It is used only to decide and
        // build the sibling data-package import below.
        String strParentPackage;

        // A null base and an empty base are treated alike: both fall through to the framework
        // default package rather than producing a package that starts with a dot.
        if (strBaseName != null && strBaseName.length() > 0)
        {
            // The helper package is always the base plus a fixed suffix; for example base "x.y"
            // gives "x.y.helper", and that same string later becomes the folder path x/y/helper.
            m_strPackageName = strBaseName + ".helper";
        }
        else
        {
            m_strPackageName = "com.lornelor.appframework.helper";
        }
        // With the suffix appended above and a non-empty base, the last dot sits after at least
        // one character, so the substring branch is the one taken in practice. For "x.y.helper"
        // the index is 3, giving "x.y." with the dot kept so "data.*" can be appended directly.
        if (m_strPackageName.lastIndexOf('.') <= 0)
        {
            strParentPackage = "";
        }
        else
        {
            strParentPackage =
                m_strPackageName.substring(0,
                                           m_strPackageName.lastIndexOf('.') + 1);
        }
        // The sibling "data" package is imported only when it differs from the framework data
        // package, which is always imported below. With the default package the parent is
        // "com.lornelor.appframework.", so the extra line is skipped to avoid a duplicate import.
        // With base "x.y" it adds "import x.y.data.*;".
        m_strImportString =
            "import org.slf4j.Logger;" + m_strEnterKey +
            "import org.slf4j.LoggerFactory;" + m_strEnterKey + m_strEnterKey +
            "import com.lornelor.b2c.util.LongList;" + m_strEnterKey +
            "import com.lornelor.b2c.util.StringList;" + m_strEnterKey +
            (!"com.lornelor.appframework.".equals(strParentPackage) ?
             "import " + strParentPackage + "data.*;" + m_strEnterKey + m_strEnterKey :
             "") +
            "import com.lornelor.appframework.data.*;" + m_strEnterKey +
            "import com.lornelor.appframework.db.*;" + m_strEnterKey +
            "import com.lornelor.appframework.helper.*;" + m_strEnterKey +
            "import com.lornelor.appframework.util.*;";

        // Dots in the package become '/' so the folder mirrors the package; for example a source
        // dir "src" and package "x.y.helper" give src/x/y/helper/. m_strSourceDir is read once
        // here, so the folder is fixed when the generator is constructed.
        m_objTargetPackage =
            new File(m_strSourceDir + File.separatorChar +
                     m_strPackageName.replace('.', '/') + "/");
        // Logs the absolute output folder so the operator can see where generated helpers land
        // before any file is written.
        LOG.info("源程序生成到：" + m_objTargetPackage.getAbsolutePath());
    }

    /**
     * 设定数据类名称。<br/>
     * method setDataClassName(String strClassName) is a Set accessor used for setting the data class name of related table.
     * 
     * @param strClassName 数据类名称。
     */
    @Override
    public void setDataClassName(String strClassName)
    {
        // The superclass call runs first because the file names below read m_strHelperClassName.
        // Building them before that call would use whatever helper name was present earlier.
        super.setDataClassName(strClassName);
        
        // The target file sits in the package folder computed by the constructor and is named
        // after the helper class, e.g. FooHelper.java for a helper named FooHelper.
        m_objTargetFile =
            new File(m_objTargetPackage, m_strHelperClassName + ".java");
        // The backup name embeds the current time in milliseconds, so successive runs get distinct
        // .bak names; at clock value 12345 a helper FooHelper would get FooHelper12345.bak. The
        // value is captured when setDataClassName is called, not when the file is written.
        m_objBackupFile =
            new File(m_objTargetPackage,
                     m_strHelperClassName + System.currentTimeMillis() +
                     ".bak");
    }

    /**
     * 生成类文件头部。
     */
    @Override
    protected void generateHeader()
    {
        // 以下生成整个类程序内容：
        // 包名
        m_sbufSourceCode.append("package ").append(m_strPackageName).append(";")
                    .append(m_strEnterKey);
        // A blank line separates the package statement from the file-level Javadoc, matching the
        // layout of hand-written sources in the framework.
        m_sbufSourceCode.append(m_strEnterKey);
        // 注释
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        // When no display name is set the summary line and its spacer are left out entirely, so
        // the file Javadoc then holds only the author tag.
        if (m_strClassShowName != null)
        {
            m_sbufSourceCode.append(" * ").append(m_strClassShowName)
                        .append("数据逻辑处理类。").append(m_strEnterKey);
            m_sbufSourceCode.append(" *").append(m_strEnterKey);
        }
        // The author tag carries the generator's author field plus the generation date formatted
        // as yyyy-MM-dd. The literal "(yyyy-MM-dd)" after it spells out the pattern so readers
        // know the field order.
        m_sbufSourceCode.append(" * @author ").append(m_strAuthor).append(" ")
                    .append(Utility.formatDate(Utility.getTimeStamp(),
                                               "yyyy-MM-dd")).append(" (yyyy-MM-dd)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        // Wildcard imports of java.util, java.io, java.sql and java.text are always emitted.
        // Generated members rely on them: List, ArrayList, Map and Hashtable come from java.util,
        // and Types from java.sql.
        m_sbufSourceCode.append("import java.util.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.io.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.sql.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.text.*;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Appends the framework and logging imports assembled once in the constructor. Every
        // generated helper in one generator run shares the same import block regardless of which
        // table it serves.
        m_sbufSourceCode.append(m_strImportString).append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        
        // 类名称和类的说明注释
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        // The class comment names both the display name and the table when a display name exists.
        // Otherwise it falls back to naming only the table; both variants end with the same
        // closing phrase appended next.
        if (m_strClassShowName != null)
        {
            m_sbufSourceCode.append(" * ").append(m_strClassShowName)
                        .append("（数据表：").append(m_strSourceTableName)
                        .append("）");
        }
        else
        {
            m_sbufSourceCode.append(" * 针对数据表")
                        .append(m_strSourceTableName);
        }
        m_sbufSourceCode.append("的数据库操作处理类。").append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        // Every generated helper extends ParentHelper and implements Cloneable. The inherited
        // calls used by the generated bodies (startTransaction, _add, get, getAll, close and so
        // on) resolve against that parent class.
        m_sbufSourceCode.append("public class ")
                    .append(m_strHelperClassName)
                    .append(" extends ParentHelper implements Cloneable")
                    .append(m_strEnterKey);
        // Only the opening brace of the class body is written here. The members appended later by
        // generateMethod and generateDemoMethod end up inside it.
        m_sbufSourceCode.append("{").append(m_strEnterKey);
        // logger member
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 日志对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // The logger is keyed on the generated helper's own class literal, so its log lines carry
        // that helper's name rather than ParentHelper's.
        m_sbufSourceCode.append("    private static final Logger logger = LoggerFactory.getLogger("
                + m_strHelperClassName + ".class);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        // instance variable
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 所有实例。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // Emitted as a static raw-typed Hashtable shared by all instances of the generated helper,
        // in the same pre-generics style as the other generated collections.
        m_sbufSourceCode.append("    private static Map g_mapInstance = new Hashtable();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成构造函数。
     */
    private void appendConstructors()
    {
        // Writes three constructors: a no-argument one whose database settings depend on generator
        // flags, one that picks settings by a name given at run time, and one that wraps an
        // existing DatabaseManager.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 构造函数。<br/>").append(m_strEnterKey)
                    .append("     * Constructor ")
                    .append(m_strHelperClassName).append("()").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public ").append(m_strHelperClassName)
                    .append("()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        // m_bForApp decides whether the no-argument constructor reads its data source, pool and
        // provider names from Configuration or just calls the parent's no-argument constructor.
        if (m_bForApp)
        {
            // With no database configuration name the generated code reads the three fixed keys
            // app.db.datasource, app.db.pool.name and app.db.providername.
            if (m_strDBConfName == null)
            {
                // 没有设定特殊的数据库名称，使用缺省的数据库。
                m_sbufSourceCode.append("        super(Configuration.get(\"app.db.datasource\"),")
                            .append(m_strEnterKey)
                            .append("              Configuration.get(\"app.db.pool.name\"),")
                            .append(m_strEnterKey)
                            .append("              Configuration.get(\"app.db.providername\"));")
                            .append(m_strEnterKey);
            }
            else
            {
                // The configured name is spliced into each key. For m_strDBConfName "order" the
                // generated code reads app.order.datasource, app.order.pool.name and
                // app.order.providername, and the choice is frozen into the source at generation
                // time.
                m_sbufSourceCode.append("        super(Configuration.get(\"app.")
                            .append(m_strDBConfName)
                            .append(".datasource\"),").append(m_strEnterKey)
                            .append("              Configuration.get(\"app.")
                            .append(m_strDBConfName)
                            .append(".pool.name\"),")
                            .append(m_strEnterKey)
                            .append("              Configuration.get(\"app.")
                            .append(m_strDBConfName)
                            .append(".providername\"));")
                            .append(m_strEnterKey);
            }
        }
        else
        {
            // Without m_bForApp the generated helper leaves connection setup entirely to the
            // parent's no-argument constructor.
            m_sbufSourceCode.append("        super();").append(m_strEnterKey);
        }
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 构造函数。<br/>").append(m_strEnterKey)
                    .append("     * Constructor ")
                    .append(m_strHelperClassName).append("()").append(m_strEnterKey);
        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param strDBConfName 数据库配置名称。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public ").append(m_strHelperClassName)
                    .append("(String strDBConfName)").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        // Unlike the no-argument constructor, this one is emitted unconditionally and chooses the
        // key prefix at run time. A null or empty name falls back to "db", so helper(null) and
        // helper("") read the same app.db.* keys as the default case above.
        m_sbufSourceCode.append("        super(Configuration.get(\"app.\"")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                + (strDBConfName != null")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                   && strDBConfName.length() > 0")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                        ? strDBConfName : \"db\") + \".datasource\"),")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("              Configuration.get(\"app.\"")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                + (strDBConfName != null")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                   && strDBConfName.length() > 0")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                        ? strDBConfName : \"db\") + \".pool.name\"),")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("              Configuration.get(\"app.\"")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                + (strDBConfName != null")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                   && strDBConfName.length() > 0")
                    .append(m_strEnterKey);
        // The provider-name key is emitted across two lines of generated code, but it builds the
        // same app.<name or db>.providername string as the two keys before it.
        m_sbufSourceCode.append("                                        ? strDBConfName : \"db\")")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("                                + \".providername\"));")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 构造函数。<br/>").append(m_strEnterKey)
                    .append("     * Constructor ")
                    .append(m_strHelperClassName).append("(DatabaseManager broker)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objBroker 数据库处理对象。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // The DatabaseManager overload hands an existing manager straight to the parent. This lets
        // a caller run the helper on a manager it already holds instead of one built from
        // configuration keys.
        m_sbufSourceCode.append("    public ").append(m_strHelperClassName)
                    .append("(DatabaseManager objBroker)").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        super(objBroker);")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成获取当前Helper类所处理数据类型的方法。
     */
    private void appendGetDataClass()
    {
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取当前Helper类所处理的数据的类型。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 所有Helper类必须实现此方法。返回的类类型一般为 ParentObject 的子类。").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // getDataClass is declared final in the generated class and returns the data class
        // literal. Subclasses of the helper cannot change which data type it reports.
        m_sbufSourceCode.append("    public final Class getDataClass()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        return ").append(m_strDataClassName).append(".class;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }
    
    /**
     * 生成添加数据方法。<br/>
     * <i>该方法只适用于树结构类型的数据表。</i><br/>
     */
    private void appendAdd()
    {
        // 创建用于增加数据的方法。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 添加数据。<br/>").append(m_strEnterKey).append("     * method add() is used for adding data into database and return the primary key with transaction.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // add takes the data object and returns the generated primary key as a String. The whole
        // insert runs inside one transaction opened and closed by the generated body.
        m_sbufSourceCode.append("    public String add(")
                    .append(m_strDataClassName).append(" obj")
                    .append(m_strDataClassName).append(") throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            String str")
                    .append(m_strDataInstanceName).append("Id;")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // The transaction is opened before the key is generated, so key generation and the insert
        // below commit or roll back together.
        m_sbufSourceCode.append("            startTransaction();")
                    .append(m_strEnterKey);
        // generateID runs before setPrimaryKey and setRootRef, because both of those need the new
        // key. Reordering would store a row without its key or root reference.
        m_sbufSourceCode.append("            str").append(m_strDataInstanceName)
                    .append("Id = generateID(obj")
                    .append(m_strDataClassName).append(");")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            obj").append(m_strDataClassName)
                    .append(".setPrimaryKey(str")
                    .append(m_strDataInstanceName).append("Id);")
                    .append(m_strEnterKey);
        // A node at level "1" is a root, and its root reference is set to its own new key; for
        // example a level-1 node given key "42" gets root "42". The constant-first equals means a
        // null level just skips this branch.
        m_sbufSourceCode.append("            if (\"1\".equals(obj")
                    .append(m_strDataClassName).append(".getCurrentLevel()))")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                obj").append(m_strDataClassName)
                    .append(".setRootRef(str")
                    .append(m_strDataInstanceName).append("Id);").append(m_strEnterKey);
        m_sbufSourceCode.append("            }").append(m_strEnterKey);
        // The inherited _add performs the insert without its own transaction handling. Commit
        // follows only after it returns normally.
        m_sbufSourceCode.append("            _add(obj")
                    .append(m_strDataClassName).append(");")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            commitTransaction();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            return str").append(m_strDataInstanceName)
                    .append("Id;").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"添加数据异常。\", e);").append(m_strEnterKey);
        // Any failure after startTransaction is logged, rolled back and rethrown wrapped in
        // FWException. A caller sees either a committed insert with a returned key or an
        // exception.
        m_sbufSourceCode.append("            rollbackTransaction();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成删除数据方法。
     */
    private void appendDelete()
    {
        // 创建删除数据的方法。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 删除数据。<br/>").append(m_strEnterKey).append("     * method delete() is used for deleting data from database by primary key with transaction.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param str").append(m_strDataInstanceName).append("Id 需要删除的对象ID。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 被删除的记录数。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库等错误时抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // delete is the transactional entry point: it opens a transaction, delegates to _delete by
        // key, commits, and returns the row count reported by _delete.
        m_sbufSourceCode.append("    public int delete(String str")
                    .append(m_strDataInstanceName).append("Id) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        int nResult = 0;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            startTransaction();").append(m_strEnterKey);
        // The count from _delete is kept in nResult and returned after commit. A key matching no
        // row yields 0 rather than an exception, as far as the inherited _delete reports it.
        m_sbufSourceCode.append("            nResult = _delete(str").append(m_strDataInstanceName)
                .append("Id);").append(m_strEnterKey);
        m_sbufSourceCode.append("            commitTransaction();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"删除数据异常。\", " +
        		"e);").append(m_strEnterKey);
        // A failure anywhere inside the try rolls back before rethrowing, so a partial delete is
        // not committed.
        m_sbufSourceCode.append("            rollbackTransaction();").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return nResult;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        // 创建删除数据的方法。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 删除数据。<br/>").append(m_strEnterKey).append("     * method _delete() is used for deleting data from database by primary key without transaction.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param str").append(m_strDataInstanceName).append("Id 需要删除的对象ID。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 被删除的记录数。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库等错误时抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // _delete by key runs without starting a transaction of its own. It is meant to be called
        // by delete or by callers that manage the transaction themselves.
        m_sbufSourceCode.append("    public int _delete(String str")
                    .append(m_strDataInstanceName).append("Id) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        int nResult = 0;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // A fresh data object serves only as a key carrier; only its primary key is set before it
        // is passed on.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            obj").append(m_strDataClassName)
                    .append(".setPrimaryKey(str")
                    .append(m_strDataInstanceName).append("Id);").append(m_strEnterKey);
        // Passing the object, not the string, selects the inherited _delete overload that takes a
        // data object. The generated String overload above would otherwise call itself.
        m_sbufSourceCode.append("            nResult = _delete(obj")
                    .append(m_strDataClassName).append(");").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"删除数据异常。\", " +
        		"e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        // The finally block calls close() whether the delete succeeds or fails.
        m_sbufSourceCode.append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return nResult;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成获取数据方法。
     */
    private void appendGet()
    {
        // 创建一个方法来读取指定数据。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取指定数据。<br/>").append(m_strEnterKey).append("     * method get() is used for geting data from database by primary key.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param str").append(m_strDataInstanceName).append("Id 需要获取的对象ID。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 返回数据的").append(m_strDataClassName)
            .append("对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库等错误时抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // get by key returns the typed data object. The cast below narrows the parent's generic
        // result to this helper's data class.
        m_sbufSourceCode.append("    public ").append(m_strDataClassName)
                    .append(" get(String str").append(m_strDataInstanceName)
                    .append("Id) throws FWException").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // As in _delete, an empty object with only its primary key set acts as the lookup template
        // for the inherited get.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            obj").append(m_strDataClassName)
                    .append(".setPrimaryKey(str")
                    .append(m_strDataInstanceName).append("Id);").append(m_strEnterKey);
        // The inherited get is called with the key-carrying object, and its result is cast to the
        // data class. The generated class only compiles when m_strDataClassName names a real type
        // visible through the imports.
        m_sbufSourceCode.append("            return (").append(m_strDataClassName)
                    .append(")get(obj").append(m_strDataClassName).append(");")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取数据异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        // close() in finally runs on both the normal return and the exception path. A later call
        // on the same helper therefore starts from a closed state.
        m_sbufSourceCode.append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成获取数据总数方法。
     */
    private void appendGetTotalNumber()
    {
        // 创建一个方法来统计该表中数据的总数。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取数据总数。<br/>").append(m_strEnterKey).append("     * method getTotalNumber() is used for geting the data numbers of related table from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 返回总记录数。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库操作错误等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public int")
                    .append(" getTotalNumber() throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // A new data object is created only to read its table name. No data is loaded into it.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // The table name comes from the data object, so the count query targets the data class's
        // own table rather than a name hard-coded into the helper.
        m_sbufSourceCode.append("            return getTotalNumber(obj")
                    .append(m_strDataClassName).append(".getTableName());")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取数据总数异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }
    
    /**
     * 生成获取所有数据方法。
     */
    private void appendGetAll()
    {
        // 创建一个方法来读取所有数据。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting all the data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll() throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // The typed local is needed because getAll(null) would be ambiguous between the generated
        // getAll(String) and getAll(Paging) overloads. Declaring a null String picks the
        // sort-by-name overload.
        m_sbufSourceCode.append("            String strSortBy = null;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // getAll() forwards to getAll(String) with no sort column. Both layers wrap errors and
        // call close() in finally, so close() runs once per layer.
        m_sbufSourceCode.append("            return getAll(strSortBy);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting all the data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param strSortBy 排序的字段名。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll(String strSortBy) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Every unpaged getAll overload ends here, passing a blank data object so the inherited
        // getAll knows which table and type to map rows to.
        m_sbufSourceCode.append("            return getAll(obj").append(m_strDataClassName)
                    .append(", strSortBy);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting the specified data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param nStartIndex 指定从第几个数据开始返回（开始记录数）。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param nBlockSize 每次返回的数据数量（每页大小）。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll(int nStartIndex, int nBlockSize) throws FWException")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // The same typed-null device keeps the call below bound to the three-argument
        // int/int/String overload generated next.
        m_sbufSourceCode.append("            String strSortBy = null;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // getAll(start, size) is getAll(start, size, null): the same page without ordering.
        m_sbufSourceCode.append("            return getAll(nStartIndex, nBlockSize, strSortBy);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting the specified data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param nStartIndex 指定从第几个数据开始返回（开始记录数）。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param nBlockSize 每次返回的数据数量（每页大小）。")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param strSortBy 排序的字段名。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll(int nStartIndex, int nBlockSize, ")
            .append("String strSortBy) throws FWException")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // All paged forms end in the inherited four-argument getAll, with the blank data object
        // first and start index, block size and sort column after it.
        m_sbufSourceCode.append("            return getAll(obj").append(m_strDataClassName)
                    .append(", nStartIndex, nBlockSize, strSortBy);")
                    .append(m_strEnterKey);

        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting the specified data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objPaging 数据库分页查询处理对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll(Paging objPaging) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // A typed null is again needed here: the two-argument calls available include
        // getAll(Paging, String), and the String-typed local keeps that overload selected.
        m_sbufSourceCode.append("            String strSortBy = null;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // getAll(Paging) is just getAll(Paging, null), adding no sort.
        m_sbufSourceCode.append("            return getAll(objPaging, strSortBy);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获取所有数据对象。<br/>").append(m_strEnterKey).append("     * method getAll() is used for geting the specified data from database.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objPaging 数据库分页查询处理对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param strSortBy 排序的字段名。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List getAll(Paging objPaging, String strSortBy) throws FWException")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // A Paging object is unpacked into its start index and page size, so paged access by
        // Paging and by raw numbers shares one code path. For example a Paging with start 20 and
        // 10 items per page becomes getAll(20, 10, strSortBy).
        m_sbufSourceCode.append("            return getAll(objPaging.getStartIndex(),")
            .append(" objPaging.getItemsPerPage(), strSortBy);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取所有数据对象异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        // Because this overload calls another generated overload that also closes in finally,
        // close() runs twice on the normal path.
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }
    
    /**
     * 生成查找数据方法。
     */
    private void appendSearch()
    {
        String strColName;
        String strUpperColName;
        String strColTypeName;
        int nColType;
        int nColCount;
        int nColIndex;
        int nParamIndex;
        CodeField objColField;

        // 创建查找数据的方法。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 数据查询。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
        // The Javadoc pass lists one @param per searchable column. When m_bHasSearchCol is false,
        // the count is zero and no column parameters are documented or generated.
        nColCount = m_bHasSearchCol ? m_lstColField.size() : 0;
        // The Javadoc, signature and body loops all walk m_lstColField with the same canSearch
        // filter. They must stay in step or the documented parameters, declared parameters and
        // query conditions would disagree.
        for (nColIndex = 0; nColIndex < nColCount; nColIndex++)
        {
            objColField = m_lstColField.get(nColIndex);
            if (!objColField.canSearch())
            {
                continue;
            }

            strUpperColName = objColField.getUpperCaseColName();
            
            m_sbufSourceCode.append("     * @param str").append(strUpperColName)
                        .append(m_strEnterKey);
        }
        m_sbufSourceCode.append("     * @return nOrderByCol 排序的字段序号。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有匹配数据的ID列表。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public StringList searchAll(");
        // Second pass over the same columns, this time emitting the searchAll parameter list, one
        // String per searchable column in list order.
        nColCount = m_bHasSearchCol ? m_lstColField.size() : 0;
        nParamIndex = 0;
        for (nColIndex = 0; nColIndex < nColCount; nColIndex++)
        {
            objColField = m_lstColField.get(nColIndex);
            if (!objColField.canSearch())
            {
                continue;
            }

            strUpperColName = objColField.getUpperCaseColName();
            // nParamIndex counts only emitted parameters, not skipped columns, so separators
            // depend on output position. With searchable columns A, B, C the list reads "String
            // strA, String strB," then a line break and indent before "String strC".
            if (nParamIndex > 0)
            {
                // Every even position after the first starts a new indented line, so the
                // declaration wraps after every two parameters.
                if (nParamIndex % 2 == 0)
                {
                    m_sbufSourceCode.append(',').append(m_strEnterKey).append("            ");
                }
                else
                {
                    m_sbufSourceCode.append(", ");
                }
            }
            m_sbufSourceCode.append("String str")
                        .append(strUpperColName);
            nParamIndex++;
        }
        // The sort index is always the last parameter. With no searchable columns it becomes the
        // only one and needs no leading comma, giving searchAll(int nOrderByCol).
        m_sbufSourceCode.append(nParamIndex > 0 ? ", int nOrderByCol)" : "int nOrderByCol)")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("            throws FWException").append(m_strEnterKey);
        
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        StringBuffer sbufSQL = new StringBuffer(100);").append(m_strEnterKey);
        m_sbufSourceCode.append("        StringList lstVal = new StringList();").append(m_strEnterKey);
        m_sbufSourceCode.append("        LongList lstType = new LongList();").append(m_strEnterKey);
        // The generated body takes its data object from the inherited getData() and casts it. That
        // object supplies the column names for ORDER BY and the leading SELECT of primary keys.
        m_sbufSourceCode.append("        ").append(m_strDataClassName)
                    .append(" objItem = (").append(m_strDataClassName)
                    .append(")getData();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Third pass: for each searchable column, one guarded block that adds a condition, a bound
        // value and a type to three parallel builders. Their order must match the order of the ?
        // marks.
        nColCount = m_bHasSearchCol ? m_lstColField.size() : 0;
        for (nColIndex = 0; nColIndex < nColCount; nColIndex++)
        {
            objColField = m_lstColField.get(nColIndex);
            if (!objColField.canSearch())
            {
                continue;
            }

            // 字段的原始名称。
            strColName = objColField.getColName();
            strUpperColName = objColField.getUpperCaseColName();
            strColTypeName = objColField.getColTypeName();
            nColType = objColField.getColType();

            // Null and empty arguments both skip the column at run time, so callers pass "" or
            // null for columns they do not want to filter on.
            m_sbufSourceCode.append("        if (str")
                        .append(strUpperColName)
                        .append(" != null && str")
                        .append(strUpperColName)
                        .append(".length() > 0)")
                        .append(m_strEnterKey);
            m_sbufSourceCode.append("        {").append(m_strEnterKey);
            // " AND" is inserted only when an earlier condition already exists. This avoids a
            // leading AND no matter which columns the caller actually fills.
            m_sbufSourceCode.append("            if (sbufSQL.length() > 0)")
                        .append(m_strEnterKey);
            m_sbufSourceCode.append("            {").append(m_strEnterKey);
            m_sbufSourceCode.append("                sbufSQL.append(\" AND\");")
                        .append(m_strEnterKey);
            m_sbufSourceCode.append("            }").append(m_strEnterKey);

            // The raw column name goes into the SQL text. Only the value is bound through a ?
            // parameter.
            m_sbufSourceCode.append("            sbufSQL.append(\" ").append(strColName).append(' ');

            // 按字段类型选择比较运算符。
            switch (nColType)
            {
            // VARCHAR columns match by substring with LIKE; the wildcards are added to the bound
            // value below, not to the SQL.
            case CodeField.TYPE_VARCHAR:
                m_sbufSourceCode.append("LIKE");
                break;

            // Date columns act as a lower bound with ">=", returning rows on or after the given
            // value rather than one exact date.
            case CodeField.TYPE_DATE:
                m_sbufSourceCode.append(">=");
                break;

            // All other column types use exact equality.
            default:
                m_sbufSourceCode.append('=');
                break;
            }
            m_sbufSourceCode.append(" ?\");").append(m_strEnterKey);
            if (nColType == CodeField.TYPE_VARCHAR)
            {
                // The generated expression wraps the value in '%' on both sides; a char plus a
                // String concatenates, so "abc" binds as "%abc%".
                m_sbufSourceCode.append("            lstVal.add('%' + str")
                            .append(strUpperColName).append(" + '%');")
                            .append(m_strEnterKey);
            }
            else
            {
                m_sbufSourceCode.append("            lstVal.add(str")
                            .append(strUpperColName).append(");")
                            .append(m_strEnterKey);
            }
            // colTypeName is emitted as code, not quoted, so it must be an expression valid inside
            // the generated class. It pairs each bound value with its SQL type at the same index.
            m_sbufSourceCode.append("            lstType.add(")
                        .append(strColTypeName).append(");")
                        .append(m_strEnterKey);

            m_sbufSourceCode.append("        }").append(m_strEnterKey);
        }
        // WHERE is prepended only when at least one condition was added. With every argument empty
        // the query has no filter and returns all IDs.
        m_sbufSourceCode
                .append("        if (sbufSQL.length() > 0)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode
                .append("            sbufSQL.insert(0, \" WHERE\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        // 排序").append(m_strEnterKey);
        // The sort index must lie in [0, NUMPARAMETERS) of the data class. Any other value, such
        // as -1, simply leaves the result unordered.
        m_sbufSourceCode.append("        if (nOrderByCol >= 0 && nOrderByCol < ")
            .append(m_strDataClassName).append(".NUMPARAMETERS)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // The column name is taken from the data object by index rather than from the caller, so
        // only the data class's own parameter names can appear after ORDER BY.
        m_sbufSourceCode.append("            sbufSQL.append(\" ORDER BY \" + objItem.getParameterName(nOrderByCol));").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        
        // The primary-key SELECT is prepended last, after WHERE. With a NAME filter "abc" and a
        // date filter given, the final text is that SELECT, then " WHERE NAME LIKE ? AND CREATED
        // >= ?", then any ORDER BY, with values "%abc%" and the date.
        m_sbufSourceCode
                .append("        sbufSQL.insert(0, objItem.getPrimaryKeySqlString());")
                    .append(m_strEnterKey);
        // searchAll returns only matching IDs, as a StringList. Callers load full objects
        // afterwards, e.g. through the generated get by key.
        m_sbufSourceCode.append("        return getQueryDataID(sbufSQL.toString(),")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                              lstVal.toStringArray(),")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                              lstType.toIntArray());")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 查找数据。<br/>").append(m_strEnterKey).append("     * method search(QueryObject objQuery) is used for searching data from database in data object format.")
            .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objQuery 数据库查询处理对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // search(QueryObject) runs a caller-built query through the inherited get, with a blank
        // data object naming the type to map rows into.
        m_sbufSourceCode.append("    public List search(QueryObject objQuery) throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
            .append(" obj").append(m_strDataClassName).append(" = new ")
            .append(m_strDataClassName).append("();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            return get(obj").append(m_strDataClassName).append(", objQuery);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"查找数据异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 查找数据。<br/>").append(m_strEnterKey).append("     * method search(Paging objPaging) is used for searching data from database in data object format.")
                .append(m_strEnterKey).append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objPaging 数据库分页查询处理对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public List search(Paging objPaging) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
            .append(" obj").append(m_strDataClassName).append(" = new ")
            .append(m_strDataClassName).append("();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // The Paging variant hands the paging object to the inherited get, so page position and
        // size come from the Paging rather than from separate arguments.
        m_sbufSourceCode.append("            return get(obj").append(m_strDataClassName).append(", objPaging);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"查找数据异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey).append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 通过关键字查询。").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param strKey 查询关键字。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 所有数据的List对象，List每个元素为")
            .append(m_strDataClassName).append("对象。")
            .append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // search(String) builds its own QueryObject with one VARCHAR parameter bound to strKey.
        // The types list holds String.valueOf of the java.sql.Types code, the same form the demo
        // method uses.
        m_sbufSourceCode.append("    public List search(String strKey) throws FWException")
                    .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        QueryObject objQuery;").append(m_strEnterKey);
        m_sbufSourceCode.append("        String strSQL;").append(m_strEnterKey);
        m_sbufSourceCode.append("        ").append(m_strDataClassName)
                    .append(" objData = new ").append(m_strDataClassName)
                    .append("();").append(m_strEnterKey);
        m_sbufSourceCode.append("        List lstParaType = new ArrayList(); // SQL语句中 ? 对应的字段的数据类型").append(m_strEnterKey);
        m_sbufSourceCode.append("        List lstParaValue = new ArrayList(); // 查询语句 ? 设置的条件数据值").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("        objQuery = new QueryObject();").append(m_strEnterKey);
        m_sbufSourceCode.append("        strSQL = objData.getSelectAllSqlString() + \" WHERE 查询的字段名=?\";").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Parameter types and values go into two parallel lists, and index n of each describes the
        // n-th ? in the SQL. Here both lists hold one entry for the single ?.
        m_sbufSourceCode.append("        lstParaType.add(String.valueOf(Types.VARCHAR));").append(m_strEnterKey);
        m_sbufSourceCode.append("        lstParaValue.add(strKey);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("        objQuery.setQueryString(strSQL);").append(m_strEnterKey);
        m_sbufSourceCode.append("        objQuery.setParaTypes(lstParaType);").append(m_strEnterKey);
        m_sbufSourceCode.append("        objQuery.setParaValues(lstParaValue);").append(m_strEnterKey);
        // super.get is called explicitly on the parent's (data, QueryObject) overload. The
        // generated search(QueryObject) would add logging and close(), which this path does not
        // use.
        m_sbufSourceCode.append("        return super.get(objData, objQuery);").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }
    
    /**
     * Emits export(), a sample method showing batch reads, a parameterised count, and a paged ID
     * query followed by per-ID loads. The text is written straight into the buffer with a leading
     * blank line.
     */
    @Override
    protected void generateDemoMethod()
    {
        // 创建演示数据库操作的方法。
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * ＜演示数据库操作的方法，实际程序请删除！＞。").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 处理成功返回true。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 数据库出错等情况抛出异常。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public boolean export() throws FWException").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                    .append(" obj").append(m_strDataClassName).append(" = new ")
                    .append(m_strDataClassName).append("();").append(m_strEnterKey);
        m_sbufSourceCode.append("            Paging objPaging;").append(m_strEnterKey);
        m_sbufSourceCode.append("            QueryObject objQuery = new QueryObject();").append(m_strEnterKey);
        m_sbufSourceCode.append("            List lstParaType = new ArrayList();").append(m_strEnterKey);
        m_sbufSourceCode.append("            List lstParaValue = new ArrayList();").append(m_strEnterKey);
        m_sbufSourceCode.append("            List lstData;").append(m_strEnterKey);
        m_sbufSourceCode.append("            StringBuffer sbufSQL = new StringBuffer();").append(m_strEnterKey);
        m_sbufSourceCode.append("            String strName;").append(m_strEnterKey);
        m_sbufSourceCode.append("            int nType;").append(m_strEnterKey);
        m_sbufSourceCode.append("            int nCurrentPage, nTotalNumber, nPageSize, nTotalPage;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Page size 10 drives both the block size of the unprepared batch read and the Paging used
        // later, so all three steps share one figure.
        m_sbufSourceCode.append("            nPageSize = 10;").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 获取数据表总记录数。").append(m_strEnterKey);
        // The total comes from the generated getTotalNumber, which itself closes in finally. The
        // following query therefore starts on a fresh state.
        m_sbufSourceCode.append("            nTotalNumber = this.getTotalNumber();").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 计算数据页数。").append(m_strEnterKey);
        // The page count is rounded up: 25 rows with size 10 give 25/10 = 2, and the remainder 5
        // makes it 3. Zero rows give 0 pages and the fetch loop never runs.
        m_sbufSourceCode.append("            nTotalPage = nTotalNumber / nPageSize;").append(m_strEnterKey);
        m_sbufSourceCode.append("            if (nTotalNumber % nPageSize > 0)").append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                nTotalPage++;").append(m_strEnterKey);
        m_sbufSourceCode.append("            }").append(m_strEnterKey);
        // Each query reuses one StringBuffer, cleared before use, so earlier SQL never leaks into
        // the next statement.
        m_sbufSourceCode.append("            sbufSQL.delete(0, sbufSQL.length());").append(m_strEnterKey);
        m_sbufSourceCode.append("            sbufSQL.append(obj").append(m_strDataClassName).append(".getSelectAllSqlString())").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\" ORDER BY \")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName());").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setQueryString(sbufSQL.toString());").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 大批量数据处理时禁用SQL语句预编译，提高效率。").append(m_strEnterKey);
        // The batch read turns prepared statements off. The parameterised count further down turns
        // them back on, because it relies on ? binding.
        m_sbufSourceCode.append("            objQuery.setIsPrepared(false);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setBlockSize(nPageSize);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 执行查询。").append(m_strEnterKey);
        // performSQL executes once, and the loop below pulls successive blocks from the same open
        // result through fetchRows.
        m_sbufSourceCode.append("            getBroker().performSQL(objQuery);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 一页一页地获取数据进行处理，lstData 中元素为").append(m_strDataClassName).append("对象。").append(m_strEnterKey);
        // Each pass fetches one block of up to nPageSize rows and converts them into data objects.
        // lstData is overwritten every pass, so only per-page processing would see all rows.
        m_sbufSourceCode.append("            for (int n = 0; n < nTotalPage; n++)").append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                lstData = convert(obj").append(m_strDataClassName).append(", getBroker().fetchRows(objQuery.getBlockSize()));").append(m_strEnterKey);
        m_sbufSourceCode.append("            }").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 当后面还需要数据库操作时，需要先关闭连接。").append(m_strEnterKey);
        // close() comes before the count query so the count runs on a new statement rather than
        // the batch read's open result.
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 查询数量的SQL语句。").append(m_strEnterKey);
        m_sbufSourceCode.append("            sbufSQL.delete(0, sbufSQL.length());").append(m_strEnterKey);
        // The count query joins the data class's table, named by its upper-cased class name (e.g.
        // "Order" gives ORDER), to TABLE2 on the primary key, filtered by TYPE and NAME.
        m_sbufSourceCode.append("            sbufSQL.append(\"SELECT COUNT(A.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName())").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\") FROM ").append(m_strDataClassName.toUpperCase()).append(" A\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\", TABLE2 B\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\" WHERE A.TYPE=? AND A.NAME=? AND A.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName())").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\"=B.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName());").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 设置参数类型。").append(m_strEnterKey);
        // Types are added INTEGER then VARCHAR to match A.TYPE=? then A.NAME=?. Swapping either
        // list's order would bind values to the wrong marks.
        m_sbufSourceCode.append("            lstParaType.add(String.valueOf(Types.INTEGER));").append(m_strEnterKey);
        m_sbufSourceCode.append("            lstParaType.add(String.valueOf(Types.VARCHAR));").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 设定查询的参数值。").append(m_strEnterKey);
        m_sbufSourceCode.append("            strName = \"test\";").append(m_strEnterKey);
        m_sbufSourceCode.append("            nType = 1;").append(m_strEnterKey);
        // Values are added in the same order as the types, with the integer passed as its string
        // form, e.g. nType 1 becomes "1".
        m_sbufSourceCode.append("            lstParaValue.add(String.valueOf(nType));").append(m_strEnterKey);
        m_sbufSourceCode.append("            lstParaValue.add(strName);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 设定查询对象。").append(m_strEnterKey);
        // Prepared mode is switched back on because this query binds TYPE and NAME through ?
        // marks.
        m_sbufSourceCode.append("            objQuery.setIsPrepared(true);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setQueryString(sbufSQL.toString());").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setParaTypes(lstParaType);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setParaValues(lstParaValue);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 查询总数量。").append(m_strEnterKey);
        // The count from this query becomes nTotalNumber for the Paging below, replacing the table
        // total read earlier.
        m_sbufSourceCode.append("            nTotalNumber = getQueryNumber(objQuery);").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 当后面还需要数据库操作时，需要先关闭连接。").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 查询数据的SQL语句。").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 注意：这只是演示数据库的操作，如果要获取记录数据，应该参照search()的用法，").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 除非SQL语句使用了 UNION 等导致无法 SELECT 数据表的所有字段时可以采用此方法先查找出数据ID，再构造数据对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("            sbufSQL.delete(0, sbufSQL.length());").append(m_strEnterKey);
        // The ID query keeps the same FROM and WHERE as the count, so the already-filled type and
        // value lists are reused without clearing. Their two entries still match its two ? marks.
        m_sbufSourceCode.append("            sbufSQL.append(\"SELECT A.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName())").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\" FROM ").append(m_strDataClassName.toUpperCase()).append(" A\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\", TABLE2 B\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\" WHERE A.TYPE=? AND A.NAME=? AND A.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName())").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(\"=B.\")").append(m_strEnterKey);
        m_sbufSourceCode.append("                   .append(obj").append(m_strDataClassName).append(".getPrimaryKeyFieldName());").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 以分页的模式开始查询。").append(m_strEnterKey);
        m_sbufSourceCode.append("            nCurrentPage = 1;").append(m_strEnterKey);
        // Paging starts at page "1", passed as a String, with the filtered total and page size 10,
        // so it can derive which rows the first page covers.
        m_sbufSourceCode.append("            objPaging = new Paging(String.valueOf(nCurrentPage), nTotalNumber, nPageSize);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setQueryString(sbufSQL.toString());").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setParaTypes(lstParaType);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objQuery.setParaValues(lstParaValue);").append(m_strEnterKey);
        m_sbufSourceCode.append("            objPaging.setQueryObject(objQuery);").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 获取结果数据，数据类型为字符串数组 String[]。").append(m_strEnterKey);
        // Rows from this paged query come back as String arrays, not data objects, because only
        // the ID column is selected.
        m_sbufSourceCode.append("            lstData = get(objPaging);").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            for (int n = 0; n < lstData.size(); n++)").append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                // 查询的结果数据，对象的ID。").append(m_strEnterKey);
        m_sbufSourceCode.append("                String strDataID;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Index 0 holds the one selected column, the primary key. Each ID is then loaded as a full
        // object with the generated get by key.
        m_sbufSourceCode.append("                strDataID = ((String[])lstData.get(n))[0];").append(m_strEnterKey);
        m_sbufSourceCode.append("                // 获取数据对象，进行相关操作。").append(m_strEnterKey);
        m_sbufSourceCode.append("                obj").append(m_strDataClassName).append(" = get(strDataID);").append(m_strEnterKey);
        m_sbufSourceCode.append("            }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            return true;").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"数据处理异常。\", e);").append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(m_strEnterKey);
        // The return false stays commented out in the emitted text because the throw above would
        // make it unreachable.
        m_sbufSourceCode.append("            // return false;").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        // The final close() runs on every path, including the early throw, so export never leaves
        // the last query's resources open.
        m_sbufSourceCode.append("        finally").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            close();").append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
    }
    
    /**
     * 生成类的方法。
     */
    @Override
    protected void generateMethod()
    {
        // 生成构造函数
        appendConstructors();
        
        // getDataClass is always emitted right after the constructors.
        appendGetDataClass();

        // 如果该表的数据结构是树(Tree)模式，则生成添加数据的方法：
        if (m_bTreeObject && m_bHasTreeCol)
        {
            // add is generated only when the table is both marked as a tree and has tree columns.
            // Its body calls getCurrentLevel and setRootRef, which a non-tree data class may lack.
            appendAdd();
        }

        // 删除操作
        appendDelete();

        // 读取数据
        appendGet();
        
        // 获取数据总数
        appendGetTotalNumber();
        
        // 读取所有数据
        appendGetAll();
        
        // 查询操作
        appendSearch();
    }

    /**
     * Left empty, so this generator appends nothing beyond the header, the methods and the demo
     * method.
     */
    @Override
    protected void generateOther()
    {
    }
}
