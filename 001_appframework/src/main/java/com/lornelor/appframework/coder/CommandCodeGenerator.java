/*
 * Generates the Java source of a Command-layer class for one data table and can also register that
 * class's URL mappings in a MappingTable. The constructor fixes the package, the import block and
 * the output directory. setDataClassName then derives the class, helper and file names that every
 * append method reads. generateHeader writes the package line, imports, class declaration, session
 * key and constructors into the shared m_sbufSourceCode buffer. generateMethod appends the action
 * methods and the getInfo helper, and generateOther registers mapping entries whose method names
 * must match the ones generated.
 */
package com.lornelor.appframework.coder;

import com.lornelor.appframework.servlets.MappingTable;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.appframework.servlets.TableEntryGroup;
import com.lornelor.appframework.util.Utility;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 生成Command层类，同时插入配置文件
@SuppressWarnings("rawtypes")
public class CommandCodeGenerator extends CodeGenerator
{
    /**
     * 日志对象。
     */
    private static final Logger logger
            = LoggerFactory.getLogger(CodeGenerator.class);

    /**
     * 是否生成配置项目。
     */
    private boolean genMapping;

    /**
     * 是否覆盖重复配置。
     */
    private boolean replaceMapping;

    /**
     * 配置对象。
     */
    private MappingTable mappingTable;

    /**
     * 默认构造函数。
     */
    public CommandCodeGenerator()
    {
        // Delegates with a null package, so this constructor and a call with an empty string both
        // end up in the default command package.
        this(null);
    }

    /**
     * 构造函数。
     *
     * @param strPackageName 第一部分包名称。
     */
    public CommandCodeGenerator(String strPackageName)
    {
        // Computes the package, the parent package, the import block and the target directory in
        // that order, because each step reads the result of the one before. Example:
        // com.example.shop gives the package com.example.shop.command and the parent
        // com.example.shop. with its trailing dot. The extra imports become
        // com.example.shop.data.* and com.example.shop.helper.*. The output directory is
        // m_strSourceDir followed by /com/example/shop/command/.
        String strParentPackage;

        // A null or empty argument selects the default package, so the generated package name
        // never starts with a dot.
        if (strPackageName != null && strPackageName.length() > 0)
        {
            // The generated class always goes into a sub-package named command under the caller's
            // package.
            m_strPackageName = strPackageName + ".command";
        }
        else
        {
            m_strPackageName = "com.lornelor.appframework.command";
        }
        // 获得上级包名。
        if (m_strPackageName.lastIndexOf('.') <= 0)
        {
            // An empty parent would make the extra imports read data.* and helper.* with no
            // package prefix.
            strParentPackage = "";
        }
        else
        {
            // The substring keeps the trailing dot, so data.* and helper.* can be appended
            // directly. When the parent equals the framework's own parent package, those extra
            // imports are left out. The fixed list that follows already imports that package's
            // data.* and helper.*, so emitting them again would duplicate lines.
            strParentPackage = m_strPackageName.substring(0,
                    m_strPackageName.lastIndexOf('.') + 1);
        }
        // 生成引入的包名称等信息。
        m_strImportString = "import org.slf4j.Logger;"
                + m_strEnterKey
                + "import org.slf4j.LoggerFactory;"
                + m_strEnterKey
                + m_strEnterKey
                + ("com.lornelor.appframework.".equals(strParentPackage)
                ? ""
                : "import " + strParentPackage + "data.*;"
                + m_strEnterKey
                + "import " + strParentPackage + "helper.*;"
                + m_strEnterKey
                + m_strEnterKey)
                + "import com.lornelor.b2c.util.PageInfo;"
                + m_strEnterKey
                + "import com.lornelor.b2c.util.PageInfoCondition;"
                + m_strEnterKey
                + "import com.lornelor.b2c.util.StringList;"
                + m_strEnterKey
                + "import com.lornelor.util.ParamUtils;"
                + m_strEnterKey
                + "import com.lornelor.appframework.command.ParentCommand;"
                + m_strEnterKey
                + "import com.lornelor.appframework.data.*;"
                + m_strEnterKey
                + "import com.lornelor.appframework.encryption.*;"
                + m_strEnterKey
                + "import com.lornelor.appframework.helper.*;"
                + m_strEnterKey
                + "import com.lornelor.appframework.log.*;"
                + m_strEnterKey
                + "import com.lornelor.appframework.util.*;";
        // 生成用于存放源代码的路径。
        m_objTargetPackage = new File(m_strSourceDir + File.separatorChar
                + m_strPackageName.replace('.', '/') + "/");

        // The path is built from the base class's m_strSourceDir and is only logged here. Creating
        // a File object does not touch the disk.
        logger.info("源程序生成到：" + m_objTargetPackage.getAbsolutePath());
        // 默认都生成配置项目信息，不覆盖已有配置项目。
        genMapping = true;
        // With these defaults, generateOther writes mapping entries, but addMappingEntry skips any
        // control key that already exists. setIsGenMapping or setIsReplaceMapping change this
        // behaviour.
        replaceMapping = false;
    }

    /**
     * 设定数据库表名称（用作数据类名称），同时自动设定源代码类名称、源代码文件名称等。
     *
     * @param strName 数据库表名称。
     */
    @Override
    public void setDataClassName(String strName)
    {
        // 设定数据库表名称。
        m_strDataClassName = strName;
        // 设定源代码类名称。
        m_strCommandClassName = strName + "Command";
        // 设定Helper类名称。
        m_strHelperClassName = strName + "Helper";
        // 设定源代码文件名称。
        m_objTargetFile = new File(m_objTargetPackage,
                m_strCommandClassName + ".java");
        // 设定备份文件名称。
        m_objBackupFile = new File(m_objTargetPackage,
                m_strCommandClassName + System.currentTimeMillis() + ".bak");
    }

    /**
     * 生成类注释、类定义等头部信息。
     */
    @Override
    protected void generateHeader()
    {
        // 生成包信息。
        m_sbufSourceCode.append("package ").append(m_strPackageName)
                .append(";").append(m_strEnterKey);
        // Output order matters for the generated source. The package line comes first, then a
        // comment block, the imports, the class Javadoc and declaration, then the logger, the
        // session key and the constructors. The methods appended later rely on those members.
        m_sbufSourceCode.append(m_strEnterKey);

        // 生成类注释。
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        // The @author line carries the generation date, formatted as yyyy-MM-dd from the current
        // timestamp and followed by a literal reminder of that pattern.
        m_sbufSourceCode.append(" * @author ")
                .append(m_strAuthor)
                .append(" ")
                .append(Utility.formatDate(Utility.getTimeStamp(), "yyyy-MM-dd"))
                .append(" (yyyy-MM-dd)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);

        // 引入类。
        m_sbufSourceCode.append("import java.util.*;").append(m_strEnterKey);
        // These wildcard imports are emitted for every table. java.util provides the raw List used
        // in getAll, and java.io provides the File used by getInfo and the download methods.
        m_sbufSourceCode.append("import java.io.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.sql.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.text.*;").append(m_strEnterKey);
        m_sbufSourceCode.append("import java.net.*;").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // 生成引入的包信息。
        m_sbufSourceCode.append(m_strImportString).append(m_strEnterKey);
        // 是否引入DFSCommand。
        if (m_bUseMongoDBFile)
        {
            // DFSCommand is imported only under m_bUseMongoDBFile. The download and getInfo
            // generators reference DFSCommand only under the same flag, so the import and its uses
            // stay consistent.
            m_sbufSourceCode.append("import com.lornelor.appframework.command.DFSCommand;")
                    .append(m_strEnterKey);
        }
        // 是否生成日志。
        if (m_bAutoLog)
        {
            // This import and the choice of superclass below both depend on m_bAutoLog. They must
            // change together, or the generated class will name a type it does not import.
            m_sbufSourceCode.append("import com.lornelor.appframework.command.ParentCommandWithLog;")
                    .append(m_strEnterKey);
        }
        // 是否引入Multipart。
        if (m_bHasBinaryCol || m_bHasFileCol)
        {
            // MultipartRequest is needed exactly when getInfo parses an upload, that is, when any
            // binary or file column exists. appendGetInfoMethod tests the same condition.
            m_sbufSourceCode.append("import com.oreilly.servlet.MultipartRequest;")
                    .append(m_strEnterKey);
        }
        m_sbufSourceCode.append(m_strEnterKey);

        // 类注释。
        m_sbufSourceCode.append("/**").append(m_strEnterKey);
        // Only null falls back to the table-name wording. An empty, non-null display name still
        // takes this branch and prints just the parenthesised table name.
        if (m_strClassShowName != null)
        {
            m_sbufSourceCode.append(" * ").append(m_strClassShowName).append(
                    "（数据表：")
                    .append(m_strSourceTableName)
                    .append("）");
        }
        else
        {
            m_sbufSourceCode.append(" * 针对数据表").append(m_strSourceTableName);
        }
        // This suffix finishes the sentence for both branches, so neither branch may end its own
        // line.
        m_sbufSourceCode.append("的Command处理类。").append(m_strEnterKey);
        m_sbufSourceCode.append(" */").append(m_strEnterKey);
        // 类定义。
        m_sbufSourceCode.append("public class ").append(m_strCommandClassName)
                .append(" extends ");
        // The superclass follows m_bAutoLog. Either way, the generated methods use request,
        // session, user and appMapName without declaring them, so these must be accessible from
        // the chosen superclass.
        if (m_bAutoLog)
        {
            m_sbufSourceCode.append("ParentCommandWithLog");
        }
        else
        {
            m_sbufSourceCode.append("ParentCommand");
        }
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("{").append(m_strEnterKey);
        // 日志定义。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 日志对象。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // The generated logger is bound to the generated class. Every generated catch block logs
        // through it before wrapping the exception in FWException.
        m_sbufSourceCode.append("    private static final Logger logger = LoggerFactory.getLogger(")
                .append(m_strCommandClassName).append(".class);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Session属性名称定义。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "     * 保存查询结果数据的分页对象的Session名字，必须保证系统内唯一。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // The key is pi followed by the data class name, for example piUser. listAll and searchAll
        // pass it when building their PageInfo, and add, update and delete remove that session
        // attribute. Two generated classes for the same data class name would therefore share one
        // cached entry.
        m_sbufSourceCode.append(
                "    protected final String SESSION_NAME_DATA_PAGEINFO = \"pi")
                .append(m_strDataClassName)
                .append("\";")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // 构造函数定义。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 默认构造函数。").append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public ").append(m_strCommandClassName)
                .append("()").append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        super();").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // 构造函数定义。
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 构造函数。").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param objCurrentCommand 父类对象。").append(
                m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        // A second constructor taking another ParentCommand is always emitted and forwards it
        // unchanged to super.
        m_sbufSourceCode.append("    public ").append(m_strCommandClassName)
                .append("(ParentCommand objCurrentCommand)").append(
                m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        super(objCurrentCommand);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 列出所有方法。
     */
    private void appendListMethods()
    {
        // Emits two listing actions. listAll passes pageSize and page (with 50 and 1 as the third
        // argument to ParamUtils.getIntParameter) to an anonymous
        // PageInfoSessionMakerByIdsViaHelper. Its getDataIDs returns the helper's
        // getQueryDataID(). getAll instead builds a Paging object and fills it from the helper's
        // getAll. Both return null and turn any Exception into FWException.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 分页方式列出所有数据。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(
                m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String listAll() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "        int nPageSize = ParamUtils.getIntParameter(request, \"pageSize\", 50); // 每页数据量")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "        int nCurrentPage = ParamUtils.getIntParameter(request, \"page\", 1); // 要显示的当前页")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        PageInfo objPageInfo; // 分页对象。").append(
                m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // The maker is created as an anonymous subclass and getPageInfo() is called on it in the
        // same expression, so the generated code never keeps a reference to the maker.
        m_sbufSourceCode.append(
                "            objPageInfo = new PageInfoSessionMakerByIdsViaHelper(session,")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           SESSION_NAME_DATA_PAGEINFO,")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           nPageSize,").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           nCurrentPage,").append(m_strEnterKey);
        // Passing null as the condition is the only difference from the constructor call emitted
        // by searchAll, which passes objCondition here.
        m_sbufSourceCode.append(
                "                                                           null,").append(m_strEnterKey);
        // The helper constructed here uses m_strHelperClassName, the same type that getDataIDs
        // casts objHelper to below. Changing one without the other breaks the generated code.
        m_sbufSourceCode.append(
                "                                                           new ")
                .append(m_strHelperClassName)
                .append("())")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                /**").append(m_strEnterKey);
        m_sbufSourceCode.append("                 * 获取所有数据的ID。").append(
                m_strEnterKey);
        m_sbufSourceCode.append("                 */").append(m_strEnterKey);
        // getDataIDs is written as an anonymous override. Its signature must match the superclass
        // method exactly, or it becomes an unrelated method and the override never runs.
        m_sbufSourceCode.append("                protected StringList getDataIDs(Object objHelper)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                        throws Exception").append(
                m_strEnterKey);
        m_sbufSourceCode.append("                {").append(m_strEnterKey);
        m_sbufSourceCode.append("                    ")
                .append(m_strHelperClassName)
                .append(" objQueryHelper = (").append(m_strHelperClassName)
                .append(")objHelper;")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("                    return objQueryHelper.getQueryDataID();")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                }").append(m_strEnterKey);
        m_sbufSourceCode.append("            }.getPageInfo();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // Both listAll and searchAll publish under pageInfo. That is what lets
        // generateMappingEntry give both actions the same _list.jsp page.
        m_sbufSourceCode.append(
                "            request.setAttribute(\"pageInfo\", objPageInfo); // 保存分页对象到页面。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获得所有数据异常。\", e);")
                .append(m_strEnterKey);
        // FWException is the only checked exception the generated signature declares, so every
        // other exception is wrapped after logging.
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 获得所有数据的列表。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * geting all the data list").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String getAll() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            String strReqPage = request.getParameter(\"reqPage\");")
                .append(m_strEnterKey);
        // getAll queries twice: getTotalNumber sizes the Paging, and getAll(objPaging) fetches the
        // rows for the requested page.
        m_sbufSourceCode.append("            int nTotalItemsCount = new ")
                .append(m_strHelperClassName)
                .append("().getTotalNumber();")
                .append(m_strEnterKey);
        // itemsPerPage is not declared in the generated class, so it must come from the generated
        // superclass. reqPage is passed as the raw string, which is null when the parameter is
        // absent.
        m_sbufSourceCode.append(
                "            Paging objPaging = new Paging(strReqPage, nTotalItemsCount, itemsPerPage);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            List lstItem = new ")
                .append(m_strHelperClassName)
                .append("().getAll(objPaging);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            objPaging.setData(lstItem);").append(
                m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // getAll publishes under paging rather than pageInfo. generateMappingEntry registers no
        // control for getAll.
        m_sbufSourceCode.append(
                "            request.setAttribute(\"paging\", objPaging);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获得所有数据异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 添加方法。
     */
    private void appendAddMethod()
    {
        // Emits add(). It builds a new data object through getInfo(false) and stamps the audit
        // columns that getInfo skips. It then inserts the object through the helper, removes the
        // cached page and sets msg and url. Each audit line is written either live or as a
        // commented-out line, depending on the column flag, so the method keeps the same shape for
        // every table.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 添加数据到数据库。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * adding the data into database")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String add() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 当前时间").append(m_strEnterKey);
        // One timestamp is taken before any setter, so a new row's creation time and last-modified
        // date are identical.
        m_sbufSourceCode.append("            String strCurDate = Utility.getTimeStamp();")
                .append(m_strEnterKey);
        // add reaches getInfo with false, which creates a new object instead of loading an
        // existing one.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                .append(" objItem = getInfo(false);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 更新修改者和修改时间。").append(
                m_strEnterKey);
        // Only add sets the creation time. update never emits this line, and getInfo skips the
        // creation-time column, so an updated row keeps the value it was loaded with.
        if (m_bHasCreateTimeCol)
        {
            m_sbufSourceCode.append(
                            "            objItem.setCreateTime(strCurDate);")
                    .append(m_strEnterKey);
        }
        else
        {
            m_sbufSourceCode.append(
                            "            // objItem.setCreateTime(strCurDate);")
                    .append(m_strEnterKey);
        }
        // The login guard is tied to the modified-by column, because only then does the action
        // call user.getCurrentUserId(). Without that column, no user check is emitted at all.
        if (m_bHasModifiedByCol)
        {
            m_sbufSourceCode.append("            if (user == null)").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            {").append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"msg\", \"未登录！\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"url\", appMapName + \"/command/ecAdminLoginPage\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                return null;").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            }");
            m_sbufSourceCode.append(m_strEnterKey);

            m_sbufSourceCode
                    .append("            objItem.setLastModifiedBy(user.getCurrentUserId());")
                    .append(m_strEnterKey);
        }
        else
        {
            m_sbufSourceCode
                    .append("            // objItem.setLastModifiedBy(user.getCurrentUserId());")
                    .append(m_strEnterKey);
        }
        if (m_bHasLastModifiedDateCol)
        {
            m_sbufSourceCode.append(
                            "            objItem.setLastModifiedDate(strCurDate);")
                    .append(m_strEnterKey);
        }
        else
        {
            m_sbufSourceCode.append(
                            "            // objItem.setLastModifiedDate(strCurDate);")
                    .append(m_strEnterKey);
        }
        // The insert goes through a new helper instance. The helper class name comes from
        // setDataClassName, which must have run before generation.
        m_sbufSourceCode.append("            new ")
                .append(m_strHelperClassName)
                .append("().add(objItem);")
                .append(m_strEnterKey);
        // Removing the cached page object makes the next listAll or searchAll build it again, so
        // the list reflects the new row.
        m_sbufSourceCode.append(
                "            session.removeAttribute(SESSION_NAME_DATA_PAGEINFO); // 刷新分页缓存的数据。")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"msg\", \"添加成功！\");")
                .append(m_strEnterKey);
        // The success url is '/' + appMapName + /command/ec followed by the data class name and
        // List, for example /command/ecUserList. This matches the /ecUserList control that
        // generateMappingEntry registers for listAll.
        m_sbufSourceCode
                .append("            request.setAttribute(\"url\", '/' + appMapName + \"/command/ec")
                .append(m_strDataClassName)
                .append("List\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"添加数据时异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 更新方法。
     */
    private void appendUpdateMethod()
    {
        // Emits update(). It mirrors add() with three differences: getInfo(true) loads the stored
        // row and overlays the form values, no creation time is written, and the helper's update
        // is called instead of add.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 更新数据到数据库。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * updating the data into database")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String update() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            // 当前时间").append(m_strEnterKey);
        m_sbufSourceCode.append("            String strCurDate = Utility.getTimeStamp();")
                .append(m_strEnterKey);
        // Passing true makes getInfo look the row up by the first column's parameter before
        // copying the other fields onto it.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                .append(" objItem = getInfo(true);").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("            // 更新修改者和修改时间。").append(
                m_strEnterKey);
        // The same login guard as in add is emitted. In the generated method it runs after
        // getInfo(true) has already returned.
        if (m_bHasModifiedByCol)
        {
            m_sbufSourceCode.append("            if (user == null)").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            {").append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"msg\", \"未登录！\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"url\", appMapName + \"/command/ecAdminLoginPage\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                return null;").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            }").append(m_strEnterKey);
            m_sbufSourceCode
                    .append("            objItem.setLastModifiedBy(user.getCurrentUserId());")
                    .append(m_strEnterKey);
        }
        else
        {
            m_sbufSourceCode
                    .append("            // objItem.setLastModifiedBy(user.getCurrentUserId());")
                    .append(m_strEnterKey);
        }
        if (m_bHasLastModifiedDateCol)
        {
            m_sbufSourceCode.append(
                            "            objItem.setLastModifiedDate(strCurDate);")
                    .append(m_strEnterKey);
        }
        else
        {
            m_sbufSourceCode.append(
                            "            // objItem.setLastModifiedDate(strCurDate);")
                    .append(m_strEnterKey);
        }
        // The helper's update receives the merged object, so columns the form did not send keep
        // their loaded values.
        m_sbufSourceCode.append("            new ")
                .append(m_strHelperClassName)
                .append("().update(objItem);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            session.removeAttribute(SESSION_NAME_DATA_PAGEINFO); // 刷新分页缓存的数据。")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"msg\", \"更新成功！\");")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"url\", '/' + appMapName + \"/command/ec")
                .append(m_strDataClassName)
                .append("List\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"更新数据到数据库异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 单条数据删除方法。
     */
    private void appendSingleDeleteMethod()
    {
        // Emits a delete() that removes the single row named by the itemID parameter. The login
        // guard is emitted only when the modified-by column exists, even though delete records no
        // user.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 从数据库删除数据。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * delete the data from database")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String delete() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        // A missing itemID makes request.getParameter return null, and that null is handed to the
        // helper's delete unchanged.
        m_sbufSourceCode
                .append("            String strItemID = request.getParameter(\"itemID\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        if (m_bHasModifiedByCol)
        {
            m_sbufSourceCode.append("            if (user == null)").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            {").append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"msg\", \"未登录！\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"url\", appMapName + \"/command/ecAdminLoginPage\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                return null;").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            }").append(m_strEnterKey);
        }
        m_sbufSourceCode.append("            new ")
                .append(m_strHelperClassName)
                .append("().delete(strItemID);")
                .append(m_strEnterKey);
        // The cache is removed only after the helper call returns. A failing delete goes to the
        // catch block and leaves the cached page in place.
        m_sbufSourceCode.append(
                "            session.removeAttribute(SESSION_NAME_DATA_PAGEINFO); // 刷新分页缓存的数据。")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"msg\", \"删除成功！\");")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"url\", '/' + appMapName + \"/command/ec")
                .append(m_strDataClassName)
                .append("List\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"从数据库删除数据异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 删除方法。
     */
    private void appendMultiDeleteMethod()
    {
        // Emits a delete() with the same name as the single-row version, but it reads every itemID
        // value, so a form can post several checked boxes under one name. generateMethod emits
        // only one of the two variants, so the generated class never has two delete methods.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 从数据库删除数据。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * delete the data from database")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String delete() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode
                .append("            String[] arrayItem = request.getParameterValues(\"itemID\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        if (m_bHasModifiedByCol)
        {
            m_sbufSourceCode.append("            if (user == null)").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            {").append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"msg\", \"未登录！\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode
                    .append("                request.setAttribute(\"url\", appMapName + \"/command/ecAdminLoginPage\");")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                return null;").append(
                    m_strEnterKey);
            m_sbufSourceCode.append("            }").append(m_strEnterKey);
        }
        // A null or empty array skips the loop, but the cache is still removed and the success
        // message still set. If one helper call throws, the loop stops there and the catch block
        // logs and wraps the exception.
        m_sbufSourceCode.append("            if (arrayItem != null && arrayItem.length > 0)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                for (int i = 0; i < arrayItem.length; i++)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                {").append(m_strEnterKey);
        // Each id gets its own helper instance.
        m_sbufSourceCode.append("                    new ")
                .append(m_strHelperClassName)
                .append("().delete(arrayItem[i]);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                }").append(m_strEnterKey);
        m_sbufSourceCode.append("            }").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            session.removeAttribute(SESSION_NAME_DATA_PAGEINFO); // 刷新分页缓存的数据。")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"msg\", \"删除成功！\");")
                .append(m_strEnterKey);
        m_sbufSourceCode
                .append("            request.setAttribute(\"url\", '/' + appMapName + \"/command/ec")
                .append(m_strDataClassName)
                .append("List\");")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"从数据库删除数据异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 搜索方法。
     */
    private void appendSearchMethod()
    {
        // Emits searchAll(). It reads one request parameter per searchable column, collects them
        // into a PageInfoCondition and pages the IDs returned by the helper's searchAll, the same
        // way listAll pages getQueryDataID. Three loops walk m_lstColField with the same canSearch
        // test, so the parameter variables, the condition keys and the helper arguments always
        // line up in column order.
        CodeField objField;
        String strColName;
        String strColNameUpper;
        int i;
        int nCount;
        int nIndex;

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 查找数据并分页方式列出结果。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * ").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String searchAll() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "        int nPageSize = ParamUtils.getIntParameter(request, \"pageSize\", 50); // 每页数据量")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "        int nCurrentPage = ParamUtils.getIntParameter(request, \"page\", 1); // 要显示的当前页")
                .append(m_strEnterKey);
        // 设定查询关键字。
        nCount = (m_bHasSearchCol ? m_lstColField.size() : 0);
        // nCount is zero when m_bHasSearchCol is false. All three loops then emit nothing, even if
        // some fields report canSearch, and the condition chain is closed with no add calls.
        for (i = 0; i < nCount; i++)
        {
            objField = m_lstColField.get(i);

            if (objField.canSearch())
            {
                strColName = objField.getLowerCaseColName();
                strColNameUpper = objField.getUpperCaseColName();
                // Example: for a searchable field whose getLowerCaseColName returns name and
                // getUpperCaseColName returns Name, this emits String strName =
                // ParamUtils.getParameter(request, "name", false). The loops below then add
                // .add("name", strName) and objCondition.getOneCondition("name").
                m_sbufSourceCode.append("        String str").append(strColNameUpper)
                        .append(" = ParamUtils.getParameter(request, \"")
                        .append(strColName)
                        .append("\", false); // 字段查询条件")
                        .append(m_strEnterKey);
            }
        }
        m_sbufSourceCode.append("        PageInfo objPageInfo; // 分页对象。").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        PageInfoCondition objCondition; // 分页条件对象。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        // The chain is left open so the loop can append .add(...) calls. The closing semicolon is
        // written once, after the loop.
        m_sbufSourceCode.append("        objCondition = new PageInfoCondition()");

        nIndex = 0;

        for (i = 0; i < nCount; i++)
        {
            objField = m_lstColField.get(i);

            if (objField.canSearch())
            {
                strColName = objField.getLowerCaseColName();
                strColNameUpper = objField.getUpperCaseColName();
                // nIndex counts the fields actually emitted, not loop positions. The continuation
                // indent therefore goes before every add except the first searchable one, however
                // many non-searchable columns come before it.
                if (nIndex > 0)
                {
                    m_sbufSourceCode.append(m_strEnterKey)
                            .append("                                              ");
                }
                m_sbufSourceCode.append(".add(\"").append(strColName).append("\", str")
                        .append(strColNameUpper)
                        .append(')');
                nIndex++;
            }
        }
        // The semicolon is written even when no add was emitted, giving a bare new
        // PageInfoCondition().
        m_sbufSourceCode.append(';').append(m_strEnterKey);

        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            objPageInfo = new PageInfoSessionMakerByIdsViaHelper(session,")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           SESSION_NAME_DATA_PAGEINFO,")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           nPageSize,").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           nCurrentPage,").append(m_strEnterKey);
        // Here the condition object is passed, where listAll passes null.
        m_sbufSourceCode.append(
                "                                                           objCondition,").append(m_strEnterKey);
        m_sbufSourceCode.append(
                "                                                           new ")
                .append(m_strHelperClassName)
                .append("())")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            {").append(m_strEnterKey);
        m_sbufSourceCode.append("                /**").append(m_strEnterKey);
        m_sbufSourceCode.append("                 * 获取所有匹配数据的ID。").append(
                m_strEnterKey);
        m_sbufSourceCode.append("                 */").append(m_strEnterKey);
        m_sbufSourceCode.append("                protected StringList getDataIDs(Object objHelper)")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("                        throws Exception").append(
                m_strEnterKey);
        m_sbufSourceCode.append("                {").append(m_strEnterKey);
        m_sbufSourceCode.append("                    ")
                .append(m_strHelperClassName)
                .append(" objQueryHelper = (").append(m_strHelperClassName)
                .append(")objHelper;")
                .append(m_strEnterKey);
        // The generated getDataIDs gets its condition from getPageInfoCondition() and declares a
        // local with the same name as the enclosing objCondition.
        m_sbufSourceCode.append(
                    "                    PageInfoCondition objCondition = getPageInfoCondition();")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append(
                            "                    return objQueryHelper.searchAll(");

        // nIndex is reset so the comma logic restarts for the helper's argument list.
        nIndex = 0;
        for (i = 0; i < nCount; i++)
        {
            objField = m_lstColField.get(i);

            if (objField.canSearch())
            {
                strColName = objField.getLowerCaseColName();
                if (nIndex > 0)
                {
                    m_sbufSourceCode.append(',').append(m_strEnterKey)
                            .append("                                                 ");
                }
                m_sbufSourceCode.append("objCondition.getOneCondition(\"")
                        .append(strColName)
                        .append("\")");
                nIndex++;
            }
        }
        // A comma and indent separate the per-column arguments from one final argument. The test
        // uses nCount, so it follows the m_bHasSearchCol switch.
        if (nCount > 0)
        {
            m_sbufSourceCode.append(',').append(m_strEnterKey)
                    .append("                                                 ");
        }
        // With at least two columns, the final argument is the data class constant named by the
        // second column's getColNameAllUpperCase, for example User.NAME when that returns NAME.
        // With fewer columns, the literal -1 is passed.
        if (m_lstColField.size() > 1)
        {
            m_sbufSourceCode.append(m_strDataClassName)
                    .append('.')
                    .append(m_lstColField.get(1).getColNameAllUpperCase());
        }
        else
        {
            m_sbufSourceCode.append("-1");
        }
        m_sbufSourceCode.append(");").append(m_strEnterKey);
        m_sbufSourceCode.append("                }").append(m_strEnterKey);
        m_sbufSourceCode.append("            }.getPageInfo();").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            request.setAttribute(\"pageInfo\", objPageInfo); // 保存分页对象到页面。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"查询数据异常。\", e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 显示数据详细信息方法。
     */
    private void appendDetailsMethod()
    {
        // Emits showDetails(). It loads one row through the helper's get using the itemID
        // parameter and publishes it as item. The download methods call showDetails() and then
        // read item back, so this method's name and that attribute name must stay in step with
        // appendDownloadMethods.
        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 从显示指定数据的详细内容。<br/>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * geting the data details from database")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     * <pre>").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 支持的表单参数：").append(m_strEnterKey);
        m_sbufSourceCode.append("     * itemID   数据ID。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * </pre>").append(m_strEnterKey);
        m_sbufSourceCode.append("     *").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @return 展现界面配置名称。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    public String showDetails() throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        try").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode
                .append("            String strItemID = request.getParameter(\"itemID\");")
                .append(m_strEnterKey);
        // A missing itemID passes null to the helper's get. Whatever get returns, including null,
        // is stored under item.
        m_sbufSourceCode.append("            ").append(m_strDataClassName)
                .append(" objItem = new ")
                .append(m_strHelperClassName)
                .append("().get(strItemID);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append(
                "            request.setAttribute(\"item\", objItem);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        catch (Exception e)").append(m_strEnterKey);
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            logger.error(\"获取详细信息异常。\", e);")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("            throw new FWException(e);").append(
                m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);
        m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 附加下载方法。
     */
    private void appendDownloadMethods()
    {
        // Emits one download method per binary or file column, named download plus the column's
        // getUpperCaseColName. That is the method name generateMappingEntry registers. Each method
        // reuses showDetails() to load the row. It then either streams a stored file (file column)
        // or writes the column's data to a temporary file and streams that (binary column).
        // nHasDownloadCount only places blank lines: one between consecutive methods and one after
        // the last.
        CodeField objField;
        String strColNameUpper;
        int i;
        int nCount;
        boolean bFile;
        boolean bBinary;
        int nHasDownloadCount;

        nCount = m_lstColField.size();
        nHasDownloadCount = 0;
        // 循环加入附加的下载代码。
        for (i = 0; i < nCount; i++)
        {
            objField = m_lstColField.get(i);

            bFile = objField.isFileCol();
            bBinary = objField.isBinaryCol();

            // A column flagged as both file and binary gets a single method following the file
            // branch, because every branch below tests bFile first.
            if (bFile || bBinary)
            {
                strColNameUpper = objField.getUpperCaseColName();

                if (nHasDownloadCount > 0)
                {
                    m_sbufSourceCode.append(m_strEnterKey);
                }
                m_sbufSourceCode.append("    /**").append(m_strEnterKey);
                m_sbufSourceCode.append("     * 下载文件。<br/>").append(m_strEnterKey);
                m_sbufSourceCode.append("     * <pre>").append(m_strEnterKey);
                m_sbufSourceCode.append("     * 支持的表单参数：").append(m_strEnterKey);
                m_sbufSourceCode.append("     * itemID   数据ID。").append(m_strEnterKey);
                m_sbufSourceCode
                        .append("     * show     布尔型值，为true或1时，直接显示内容（不弹出下载提示框）。")
                        .append(m_strEnterKey);
                m_sbufSourceCode.append("     * </pre>").append(m_strEnterKey);
                m_sbufSourceCode.append("     *").append(m_strEnterKey);
                m_sbufSourceCode.append("     * @return").append(m_strEnterKey);
                m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                        .append(m_strEnterKey);
                m_sbufSourceCode.append("     */").append(m_strEnterKey);
                m_sbufSourceCode.append("    public String download").append(strColNameUpper)
                        .append("() throws FWException")
                        .append(m_strEnterKey);
                m_sbufSourceCode.append("    {").append(m_strEnterKey);
                m_sbufSourceCode.append("        ").append(m_strDataClassName)
                        .append(" objItem;").append(m_strEnterKey);
                // strFile is declared only for file columns, because only their condition assigns
                // it.
                if (bFile)
                {
                    m_sbufSourceCode.append("        String strFile;").append(
                            m_strEnterKey);
                }
                m_sbufSourceCode.append(m_strEnterKey);
                // The generated download method has no try block, so an FWException from
                // showDetails propagates directly to the caller.
                m_sbufSourceCode.append("        showDetails();").append(m_strEnterKey);
                // The cast relies on showDetails having stored an instance of the data class, or
                // null, under item.
                m_sbufSourceCode
                        .append("        objItem = (")
                        .append(m_strDataClassName)
                        .append(")request.getAttribute(\"item\");")
                        .append(m_strEnterKey);
                // For file columns, the condition also needs a non-null, non-empty stored value.
                // It is assigned inside the condition, so the getter runs once. For binary
                // columns, the parenthesis closes right after the null check.
                m_sbufSourceCode.append("        if (objItem != null");
                if (bFile)
                {
                    m_sbufSourceCode.append(" && (strFile = objItem.get")
                            .append(strColNameUpper)
                            .append("()) != null").append(m_strEnterKey);
                    m_sbufSourceCode.append("            && strFile.length() > 0)")
                            .append(m_strEnterKey);
                }
                else
                {
                    m_sbufSourceCode.append(')').append(m_strEnterKey);
                }
                m_sbufSourceCode.append("        {").append(m_strEnterKey);
                if (bFile)
                {
                    // With m_bUseMongoDBFile, the generated code decides at run time. It reads
                    // system.upload.use.mongodb (second argument true) and either passes the
                    // stored value to DFSCommand.downloadFile as a file id or resolves it as a
                    // path under system.runtime.data.dir. getInfo reads the same key when
                    // uploading, so upload and download use the same storage choice as long as the
                    // setting is unchanged.
                    if (this.m_bUseMongoDBFile)
                    {
                        m_sbufSourceCode.append("            DFSCommand objDFSCmd = Configuration.get(\"system.upload.use.mongodb\",").append(m_strEnterKey);
                        m_sbufSourceCode.append("                                                     true) // 配置默认值为从MongoDB下载文件。").append(m_strEnterKey);
                        m_sbufSourceCode.append("                    ? new DFSCommand(this) : null; // MongoDB文件处理类。").append(m_strEnterKey);
                        m_sbufSourceCode.append(m_strEnterKey);
                        m_sbufSourceCode.append("            if (objDFSCmd != null)").append(m_strEnterKey);
                        m_sbufSourceCode.append("            {").append(m_strEnterKey);
                        m_sbufSourceCode.append("                objDFSCmd.downloadFile(strFile); // 通过文件ID下载文件。").append(m_strEnterKey);
                        m_sbufSourceCode.append("            }").append(m_strEnterKey);
                        m_sbufSourceCode.append("            else").append(m_strEnterKey);
                        m_sbufSourceCode.append("            {").append(m_strEnterKey);
                        m_sbufSourceCode.append("                File objFile = new File(Configuration.get(\"system.runtime.data.dir\"),").append(m_strEnterKey);
                        m_sbufSourceCode.append("                                        strFile);").append(m_strEnterKey);
                        m_sbufSourceCode.append(m_strEnterKey);
                        m_sbufSourceCode.append("                this.downloadFile(objFile.getAbsolutePath());").append(m_strEnterKey);
                        m_sbufSourceCode.append("            }").append(m_strEnterKey);
                    }
                    else
                    {
                        // Without the flag, the stored value is always resolved as a path under
                        // system.runtime.data.dir and streamed through downloadFile.
                        m_sbufSourceCode
                                .append("            File objFile = new File(Configuration.get(\"system.runtime.data.dir\"),")
                                .append(m_strEnterKey);
                        m_sbufSourceCode.append("                                    strFile);")
                                .append(m_strEnterKey);
                        m_sbufSourceCode.append(m_strEnterKey);
                        m_sbufSourceCode
                                .append("            this.downloadFile(objFile.getAbsolutePath()); // 下载文件。")
                                .append(m_strEnterKey);
                    }
                }
                else if (bBinary)
                {
                    // A binary column has no file on disk, so a temporary path is built from the
                    // runtime data directory, the data class name, the upper-case column name, a
                    // dash and the row id. Example: row 42 of User with upper-case name Photo
                    // gives .../User/Photo-42. The id keeps paths for different rows apart.
                    m_sbufSourceCode.append(
                            "            String strFilePath = Configuration.get(\"system.runtime.data.dir\")")
                                    .append(m_strEnterKey);
                    m_sbufSourceCode.append("                                 + File.separatorChar + \"")
                            .append(m_strDataClassName)
                            .append("\"")
                            .append(m_strEnterKey);
                    m_sbufSourceCode.append("                                 + File.separatorChar + \"")
                            .append(strColNameUpper)
                            .append("-\"")
                            .append(m_strEnterKey);
                    m_sbufSourceCode.append("                                 + objItem.getID();").append(
                            m_strEnterKey);
                    m_sbufSourceCode.append(m_strEnterKey);
                    // A false result from the generated save call is reported with the
                    // not-uploaded message instead of a download.
                    m_sbufSourceCode.append("            if (objItem.save").append(
                                    strColNameUpper)
                            .append("(strFilePath)) // 从数据库取出数据并写入临时文件供下载。")
                            .append(
                                    m_strEnterKey);
                    m_sbufSourceCode.append("            {").append(m_strEnterKey);
                    m_sbufSourceCode
                            .append("                this.downloadFile(strFilePath, null, null, null, true); // 文件下载后自动删除。")
                                    .append(
                                    m_strEnterKey);
                    m_sbufSourceCode.append("            }").append(m_strEnterKey);
                    m_sbufSourceCode.append("            else").append(m_strEnterKey);
                    m_sbufSourceCode.append("            {").append(m_strEnterKey);
                    m_sbufSourceCode
                            .append("                request.setAttribute(\"msg\", \"数据未上传！\");")
                            .append(m_strEnterKey);
                    m_sbufSourceCode.append("            }").append(m_strEnterKey);
                }
                m_sbufSourceCode.append("        }").append(m_strEnterKey);
                m_sbufSourceCode.append("        else").append(m_strEnterKey);
                m_sbufSourceCode.append("        {").append(m_strEnterKey);
                // The message depends on the column kind. File columns report not uploaded, which
                // covers both a missing row and an empty stored path. Binary columns report that
                // the row does not exist.
                if (bFile)
                {
                    m_sbufSourceCode.append(
                            "            request.setAttribute(\"msg\", \"数据未上传！\");")
                                    .append(m_strEnterKey);
                }
                else
                {
                    m_sbufSourceCode.append(
                            "            request.setAttribute(\"msg\", \"数据不存在！\");")
                                    .append(m_strEnterKey);
                }
                m_sbufSourceCode.append("        }").append(m_strEnterKey);
                m_sbufSourceCode.append("        return null;").append(m_strEnterKey);
                m_sbufSourceCode.append("    }").append(m_strEnterKey);

                nHasDownloadCount++;
            }
        }
        // The trailing blank line is written only when at least one download method was emitted.
        if (nHasDownloadCount > 0)
        {
            m_sbufSourceCode.append(m_strEnterKey);
        }
    }

    /**
     * 获取数据项信息方法。
     */
    private void appendGetInfoMethod()
    {
        // Emits the private getInfo(bUpdate) shared by add() and update(). In update mode it loads
        // the existing row by the first column's parameter; otherwise it creates an empty data
        // object. It then copies every remaining column from the form, except the creation-time,
        // modified-by and modified-date columns that add and update set themselves. When any
        // binary or file column exists, the form is first parsed as a MultipartRequest and every
        // value is read from objMulti.
        CodeField objField = null;
        String strColName;
        String strColNameUpper;
        int i;
        int nCount;

        m_sbufSourceCode.append("    /**").append(m_strEnterKey);
        m_sbufSourceCode.append("     * 从表单request中获取数据项信息。<br/>").append(
                m_strEnterKey);
        m_sbufSourceCode.append("     * method getInfo() is used for geting data from request.")
                .append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
        m_sbufSourceCode.append("     * @param bUpdate 是否更新已有数据。").append(m_strEnterKey);
        m_sbufSourceCode.append("     * @throws FWException 未处理错误抛出异常。")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("     */").append(m_strEnterKey);
        m_sbufSourceCode.append("    private ").append(m_strDataClassName)
                .append(" getInfo(boolean bUpdate) throws FWException")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("    {").append(m_strEnterKey);
        m_sbufSourceCode.append("        ").append(m_strDataClassName)
                .append(" objItem;")
                .append(m_strEnterKey);
        if (m_bHasBinaryCol || m_bHasFileCol)
        {
            m_sbufSourceCode.append("        MultipartRequest objMulti;").append(
                    m_strEnterKey);
            // With m_bUseMongoDBFile, the generated code reads system.upload.use.mongodb at run
            // time. A null objDFSCmd makes file columns fall back to storing a relative path.
            if (m_bUseMongoDBFile)
            {
                m_sbufSourceCode.append("        DFSCommand objDFSCmd = Configuration.get(\"system.upload.use.mongodb\",").append(m_strEnterKey);
                m_sbufSourceCode.append("                                                 true) // 配置默认值为上传文件到MongoDB。").append(m_strEnterKey);
                m_sbufSourceCode.append("                ? new DFSCommand(this) : null; // MongoDB文件处理类。").append(m_strEnterKey);
                m_sbufSourceCode.append("        String strFileValue; // 保存后的MongoDB文件ID。").append(m_strEnterKey);
            }
            m_sbufSourceCode.append("        // 文件存放的子目录为 ")
                    .append(m_strDataClassName)
                    .append("/年份/月-日/小时/")
                    .append(m_strEnterKey);
            // Uploads land in a directory per hour. strDIR is the data class name, a separator,
            // and the current time formatted as year, month-day and hour, each followed by
            // File.separatorChar. The trailing separator lets a file name be appended directly
            // when the relative path is stored.
            m_sbufSourceCode.append("        String strDIR = \"").append(m_strDataClassName)
                    .append("\"")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                        + File.separatorChar").append(
                    m_strEnterKey);
            m_sbufSourceCode
                    .append("                        + Utility.formatDate(Utility.getTimeStamp(),")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                                             \"yyyy\" + File.separatorChar")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                                                     + \"MM-dd\"")
                    .append(
                            m_strEnterKey);
            m_sbufSourceCode.append("                                                     + File.separatorChar")
                    .append(
                            m_strEnterKey);
            m_sbufSourceCode.append("                                                     + \"HH\"")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("                                                     + File.separatorChar);")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("        // 上传文件存放目录。").append(m_strEnterKey);
            // The upload root is strDIR resolved under the data class's DATA_FILE_DIR constant,
            // which the generated data class must therefore define.
            m_sbufSourceCode.append("        File objRoot = new File(")
                    .append(m_strDataClassName)
                    .append(".DATA_FILE_DIR, strDIR);")
                    .append(m_strEnterKey);
            m_sbufSourceCode.append("        File objFile;").append(m_strEnterKey);
            m_sbufSourceCode.append(m_strEnterKey);
            m_sbufSourceCode
                    .append("        objMulti = getMultipartRequest(objRoot.getAbsolutePath(), 0);")
                    .append(m_strEnterKey);
        }
        m_sbufSourceCode.append(m_strEnterKey);
        // The first column is used as the lookup key. With no columns, the if (bUpdate) ... else
        // prefix is skipped and the braces below become a plain block, so the generated method
        // still compiles and always creates a new object.
        if (m_lstColField.size() > 0)
        {
            objField = m_lstColField.get(0);
            m_sbufSourceCode.append("        if (bUpdate)").append(m_strEnterKey);
            m_sbufSourceCode.append("        {").append(m_strEnterKey);
            // The helper name is rebuilt here as the data class name plus Helper instead of
            // reading m_strHelperClassName. setDataClassName makes the two equal.
            m_sbufSourceCode.append("            objItem = new ").append(m_strDataClassName)
                    .append("Helper().get(");
            // The key is read from request or objMulti using the same test that decided whether
            // objMulti is declared. Reading objMulti when it does not exist would not compile.
            if (!m_bHasBinaryCol && !m_bHasFileCol)
            {
                m_sbufSourceCode.append("ParamUtils.getParameter(request, \"")
                        .append(objField.getLowerCaseColName())
                        .append("\", true)");
            }
            else
            {
                m_sbufSourceCode.append("ParamUtils.getParameter(objMulti, \"")
                        .append(objField.getLowerCaseColName())
                        .append("\", true)");
            }
            m_sbufSourceCode.append(");").append(m_strEnterKey);
            m_sbufSourceCode.append("        }").append(m_strEnterKey);
            m_sbufSourceCode.append("        else").append(m_strEnterKey);
        }
        m_sbufSourceCode.append("        {").append(m_strEnterKey);
        m_sbufSourceCode.append("            objItem = new ").append(m_strDataClassName)
                .append("();")
                .append(m_strEnterKey);
        m_sbufSourceCode.append("        }").append(m_strEnterKey);

        nCount = m_lstColField.size();
        // The loop starts at one, because the first column was only used as the lookup key and is
        // not copied onto the object.
        for (i = 1; i < nCount; i++)
        {
            objField = m_lstColField.get(i);
            strColName = objField.getLowerCaseColName();
            strColNameUpper = objField.getUpperCaseColName();

            // Audit columns are skipped, so any form values for them are ignored. add and update
            // assign them after getInfo returns.
            if (objField.isCreateTimeCol() || objField.isLastModifyedByCol()
                    || objField.isLastModifyedDateCol())
            {
                continue; // 跳过创建时间、修改者、修改日期。
            }
            // Binary columns are filled from the uploaded file's contents. With no upload, the
            // setter is not called, so in update mode the value loaded by get is left untouched.
            if (objField.isBinaryCol())
            {
                m_sbufSourceCode.append("        objFile = objMulti.getFile(\"").append(
                        strColName).append("\");").append(m_strEnterKey);
                m_sbufSourceCode.append("        if (objFile != null && objFile.exists())")
                        .append(m_strEnterKey);
                m_sbufSourceCode.append("        {").append(m_strEnterKey);
                m_sbufSourceCode.append("            objItem.set").append(strColNameUpper)
                        .append("FromFile(objFile); // 保存文件数据到数据库。").append(
                        m_strEnterKey);
                m_sbufSourceCode.append("        }").append(m_strEnterKey);
            }
            else if (objField.isFileCol())
            {
                // The stored value is the id returned by objDFSCmd.uploadFile when objDFSCmd
                // exists. Otherwise it is strDIR plus the uploaded file's name. A null result
                // skips the setter, so an update without a new file keeps the current value.
                if (this.m_bUseMongoDBFile)
                {
                    m_sbufSourceCode.append("        strFileValue = objDFSCmd != null").append(m_strEnterKey);
                    m_sbufSourceCode.append("                ? objDFSCmd.uploadFile(objMulti, \"").append(strColName).append("\", true)").append(m_strEnterKey);
                    m_sbufSourceCode.append("                : (objFile = objMulti.getFile(\"").append(strColName).append("\")) != null").append(m_strEnterKey);
                    m_sbufSourceCode.append("                  && objFile.exists() ? strDIR + objFile.getName() : null;").append(m_strEnterKey);
                    m_sbufSourceCode.append("        if (strFileValue != null)").append(m_strEnterKey);
                    m_sbufSourceCode.append("        {").append(m_strEnterKey);
                    m_sbufSourceCode.append("            objItem.set").append(strColNameUpper)
                            .append("(strFileValue); // 保存文件路径或ID。").append(
                            m_strEnterKey);
                    m_sbufSourceCode.append("        }").append(m_strEnterKey);
                }
                else
                {
                    // Without the flag, only the relative path (strDIR plus the file name) is
                    // stored. A missing upload leaves the property as it was.
                    m_sbufSourceCode.append("        objFile = objMulti.getFile(\"").append(
                            strColName).append("\");").append(m_strEnterKey);
                    m_sbufSourceCode.append("        if (objFile != null && objFile.exists())")
                            .append(m_strEnterKey);
                    m_sbufSourceCode.append("        {").append(m_strEnterKey);
                    m_sbufSourceCode
                            .append("            objItem.set")
                            .append(strColNameUpper)
                            .append("(strDIR + objFile.getName()); // 保存文件相对路径。")
                            .append(
                                    m_strEnterKey);
                    m_sbufSourceCode.append("        }").append(m_strEnterKey);
                }
            }
            else
            {
                // Plain columns call the setter for the upper-case name with the raw parameter
                // string. A column whose upper-case name is exactly Id calls setIdString instead,
                // so the data class must provide that setter.
                m_sbufSourceCode.append("        objItem.set").append(strColNameUpper);
                // 如果属性名称为Id，默认处理为String属性。
                if ("Id".equals(strColNameUpper))
                {
                    m_sbufSourceCode.append("String");
                }
                m_sbufSourceCode.append('(');
                // Parameters come from request when no upload is involved and from objMulti
                // otherwise. Form field names must equal the lower-case column names.
                if (!m_bHasBinaryCol && !m_bHasFileCol)
                {
                    if (i == 0)
                    {
                        m_sbufSourceCode.append("ParamUtils.getParameter(request, \"")
                                .append(strColName)
                                .append("\", true)");
                    }
                    else
                    {
                        m_sbufSourceCode.append("request.getParameter(\"")
                                .append(strColName)
                                .append("\")");
                    }
                }
                else
                {
                    if (i == 0)
                    {
                        m_sbufSourceCode.append("ParamUtils.getParameter(objMulti, \"")
                        .append(strColName)
                        .append("\", true)");
                    }
                    else
                    {
                        m_sbufSourceCode.append("objMulti.getParameter(\"")
                                .append(strColName)
                                .append("\")");
                    }
                }
                m_sbufSourceCode.append(");").append(m_strEnterKey);
            }
        }
        // In update mode the returned object mixes loaded values for skipped or absent fields with
        // the form values just copied.
        m_sbufSourceCode.append("        return objItem;").append(m_strEnterKey);
        m_sbufSourceCode.append("    }").append(m_strEnterKey);
        m_sbufSourceCode.append(m_strEnterKey);
    }

    /**
     * 生成方法。
     */
    protected void generateMethod()
    {
        // 列出所有方法。
        appendListMethods();
        // 添加方法。
        appendAddMethod();
        // 更新方法。
        appendUpdateMethod();
        // 删除方法。
        // 如果一次支持删除多条数据，就采用下面的方法。
        if (m_bMultiDelete)
        {
            // Methods are appended in the order listed in generateMethod, which becomes their
            // order in the generated file. getInfo comes last even though add and update call it.
            // Exactly one delete variant is emitted, and both are named delete, so the single Del
            // mapping serves either.
            appendMultiDeleteMethod();
        }
        else
        {
            // The single-row variant is used when m_bMultiDelete is false, and it reads only the
            // first itemID value.
            appendSingleDeleteMethod();
        }
        // 搜索方法。
        appendSearchMethod();
        // 显示数据详细信息方法。
        appendDetailsMethod();
        // 附加下载方法。
        appendDownloadMethods();
        // 获取数据项信息方法。
        appendGetInfoMethod();
    }

    /**
     * 生成演示代码。
     */
    protected void generateDemoMethod()
    {
    }

    /**
     * 生成其他部分。
     */
    protected void generateOther()
    {
        // Mapping generation is the only extra output. With genMapping false, no MappingTable
        // entry is touched.
        if (genMapping)
        {
            generateMappingEntry();
        }
    }

    /**
     * 生成对应配置项内容。
     */
    protected void generateMappingEntry()
    {
        // Nothing happens without a table from setMapping, even when genMapping is true. Otherwise
        // every action of the generated class is registered in one group named from the display
        // name or the data class name. The table is saved only if at least one entry was added or
        // rewritten.
        if (mappingTable != null)
        {
            // 当前配置项组对象。
            TableEntryGroup objTableEntryGroup;
            // 当前控制对象。
            String strControlName;
            // 当前控制对象（小写）。
            String strControlNameLower;
            // 控制对应的Command类。
            String strControlCommand;
            // 控制对应的方法。
            String strControlCommandMethod;
            // 实体对应的JSP文件。
            String strJSPPageName;

            // 显示界面说明。
            String strDescription;
            // 保存配置项目的组名称，默认为“实体名称处理相关配置”。
            String strTableGroupName;
            // 下载文件控制名称。
            String strDownloadControlName;
            // 下载文件方法名称。
            String strDownloadMethodName;

            // 表单列对象。
            CodeField objField;
            // 数据表列名称（大写字符）。
            String strColNameUpper;
            // 添加配置项目标志。
            boolean bAddMappintFlag;
            // 是否新建配置对象标志。
            boolean bNewTableEntryGroup;
            // 新增配置项目数。
            int nMappintGenerateNumber;

            int nCount;
            int i;

            // The control name starts as the data class name only to derive the lower-case folder
            // used in JSP paths. It is reassigned for every entry below.
            strControlName = m_strDataClassName;
            strControlNameLower = strControlName.toLowerCase();

            nMappintGenerateNumber = 0;
            // 如果显示界面说明定义过，就采用该名字，否则默认为"数据类名称+处理相关配置"。
            if (m_strClassShowName != null && m_strClassShowName.length() > 0)
            {
                // Unlike in generateHeader, an empty display name counts as absent here. Example:
                // a null display name with data class User gives the group User处理相关配置.
                strTableGroupName = m_strClassShowName + "处理相关配置";
            }
            else
            {
                strTableGroupName = m_strDataClassName + "处理相关配置";
            }

            // An existing group with the same name is reused, so running the generator again adds
            // to that group instead of creating a second one.
            objTableEntryGroup = mappingTable.getTableEntryGroup(strTableGroupName);
            // Recording whether the group was created in this run lets the end of the method
            // remove it again if no entry was put into it.
            bNewTableEntryGroup = (objTableEntryGroup == null);
            if (objTableEntryGroup == null)
            {
                objTableEntryGroup = mappingTable.addTableEntryGroup(
                        strTableGroupName);
            }

            // Every entry points at the fully qualified generated class, for example
            // com.example.shop.command.UserCommand.
            strControlCommand = m_strPackageName + '.'
                    + m_strCommandClassName;

            // 列出所有配置。
            strControlCommandMethod = "listAll";
            // For data class User, this registers /ecUserList to listAll with
            // /jsp/template/user/user_list.jsp. add, update and delete send their success url to
            // this same control.
            strControlName = "/ec" + m_strDataClassName + "List";
            strJSPPageName = "/jsp/template/" + strControlNameLower + '/'
                    + strControlNameLower + "_list.jsp";
            strDescription = "列出数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 搜索方法列出所有配置。
            strControlCommandMethod = "searchAll";
            // searchAll reuses the list JSP, which works because both actions publish their result
            // as pageInfo.
            strControlName = "/ec" + m_strDataClassName + "Search";
            strJSPPageName = "/jsp/template/" + strControlNameLower + '/'
                    + strControlNameLower + "_list.jsp";
            strDescription = "查询数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 显示数据详细信息方法。
            strControlCommandMethod = "showDetails";
            // showDetails gets the single-item page, for example /jsp/template/user/user.jsp.
            strControlName = "/ec" + m_strDataClassName + "Detail";
            strJSPPageName = "/jsp/template/" + strControlNameLower + '/'
                    + strControlNameLower + ".jsp";
            strDescription = "查看数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 增加对应配置项，添加数据功能。
            strControlCommandMethod = "add";
            strControlName = "/ec" + m_strDataClassName + "Add";
            // add, delete and update all use ecMsg as their page, matching those actions, which
            // only set msg and url.
            strJSPPageName = "ecMsg";
            strDescription = "添加新数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 增加对应配置项，删除数据功能。
            strControlCommandMethod = "delete";
            // The control key ends in Del while the method is delete, which covers whichever
            // delete variant generateMethod emitted.
            strControlName = "/ec" + m_strDataClassName + "Del";
            strJSPPageName = "ecMsg";
            strDescription = "删除数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 增加对应配置项，修改数据功能。
            strControlCommandMethod = "update";
            strControlName = "/ec" + m_strDataClassName + "Update";
            strJSPPageName = "ecMsg";
            strDescription = "修改数据。";
            bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                    strControlName, strControlCommand, strControlCommandMethod,
                    strJSPPageName, null, strDescription);
            if (bAddMappintFlag)
            {
                nMappintGenerateNumber++;
            }
            // 循环增加其他下载配置。
            nCount = m_lstColField.size();
            // One download entry is added per binary or file column. It uses the same column test
            // and the same download-plus-upper-case-name method as appendDownloadMethods, so each
            // entry resolves to a generated method.
            for (i = 0; i < nCount; i++)
            {
                objField = m_lstColField.get(i);

                // 二进制列或文件列生成下载配置。
                if (objField.isBinaryCol() || objField.isFileCol())
                {
                    strColNameUpper = objField.getUpperCaseColName();

                    strDownloadControlName = "/ec" + m_strDataClassName
                            + "Download"
                            + strColNameUpper;
                    strDownloadMethodName = "download" + strColNameUpper;
                    strDescription = "下载数据文件。";

                    // Download entries pass null for the JSP and ecMsg as the custom page, the
                    // reverse of the other entries.
                    bAddMappintFlag = addMappingEntry(objTableEntryGroup, replaceMapping,
                            strDownloadControlName, strControlCommand, strDownloadMethodName,
                            null, "ecMsg", strDescription);
                    if (bAddMappintFlag)
                    {
                        nMappintGenerateNumber++;
                    }
                }
            }
            // 新建的配置对象自动删除。
            if (bNewTableEntryGroup && nMappintGenerateNumber == 0)
            {
                // A group created in this run that received no entry is removed, and nothing is
                // saved. A group that already existed is never deleted.
                objTableEntryGroup.delete();
            }
            else if (nMappintGenerateNumber > 0
                    && !mappingTable.save())
            {
                // save() runs only when something was added or rewritten. A false result is logged
                // but not thrown, so generation still completes.
                logger.error("保存Mapping配置失败！");
            }
        }
    }

    /**
     * Registers one control key in the group. The key is looked up through the group's
     * MappingTable; an existing key is left alone unless nparamReplaceOld is true. Returns true
     * when an entry was created or rewritten. A new entry is built from one definition string, for
     * example /ecUserList = com.example.shop.command.UserCommand, listAll, true, ,
     * /jsp/template/user/user_list.jsp. A download entry with a null JSP and custom page ecMsg
     * ends in downloadPhoto, true, , , ecMsg.
     */
    private boolean addMappingEntry(TableEntryGroup nparamTableGroup,
            boolean nparamReplaceOld, String nparamControlName,
            String nparamCommand, String nparamMethod,
            String nparamJSPPageName, String nparamCustomPage,
            String nparamDes)
    {
        TableEntry objTableEntry;

        // 判断配置项是否存在，存在时根据参数决定是否覆盖。
        objTableEntry = nparamTableGroup.getMappingTable()
                .getEntryByControlKey(nparamControlName);
        // The condition reads: no entry for the key, or an entry exists and replacement was
        // requested.
        if (objTableEntry == null || (objTableEntry != null && nparamReplaceOld))
        {
            // 如果不存在或需要更新，就创建新对象或更新原有对象。
            if (objTableEntry == null)
            {
                // 新增配置。
                objTableEntry = new TableEntry(nparamTableGroup,
                        nparamControlName + " = " + nparamCommand + ", "
                                + nparamMethod + ", true, , "
                                + (nparamJSPPageName != null
                                ? nparamJSPPageName
                                : "")
                                + (nparamCustomPage != null ? ", "
                                + nparamCustomPage : ""),
                        new String[]{nparamDes});
            }
            else
            {
                // 修改配置项。
                objTableEntry.setTableEntry(nparamControlName, nparamCommand,
                        nparamMethod, false, false, true, null,
                        nparamJSPPageName, nparamCustomPage, null, null, null);
            }

            // True is returned for both new and rewritten entries, so the caller's count, and
            // therefore the save, includes replacements.
            return true;
        }

        // An existing key with replacement off is neither changed nor counted. Running again with
        // the default flags therefore saves nothing for entries already present.
        return false;
    }

    /**
     * 设定是否有HasModifiedBy列。
     *
     * @param bHasCol 布尔型值，为true时有HasModifiedBy列，否则不包含该列。
     */
    public void setIsHasModifiedBy(boolean bHasCol)
    {
        // This flag controls both the login guard and the LastModifiedBy line in add and update;
        // in delete it controls only the guard. The append methods read it directly, so it must be
        // set before generation.
        m_bHasModifiedByCol = bHasCol;
    }

    /**
     * 设定是否有LastModifiedDate列。
     *
     * @param bHasCol 布尔型值，为true时有LastModifiedDate列，否则不包含该列。
     */
    public void setIsHasLastModifiedDate(boolean bHasCol)
    {
        // This flag decides whether add and update set LastModifiedDate live or as a commented-out
        // line. getInfo skips that column by the field's own flag, whatever this is set to.
        m_bHasLastModifiedDateCol = bHasCol;
    }

    /**
     * 获得是否生成配置项目。
     *
     * @return 布尔型值，为true时生成配置项目，否则不生成。
     */
    public boolean isGenMapping()
    {
        // Defaults to true from the constructor.
        return genMapping;
    }

    /**
     * 设定是否生成配置项目。
     *
     * @param genMapping 布尔型值，为true时生成配置项目，否则不生成。
     */
    public void setIsGenMapping(boolean genMapping)
    {
        // Only generateOther reads this flag. Setting it to false leaves a supplied MappingTable
        // untouched.
        this.genMapping = genMapping;
    }

    /**
     * 获得是否覆盖重复配置。
     *
     * @return 布尔型值，为true时覆盖重复配置，否则不覆盖。
     */
    public boolean isReplaceMapping()
    {
        // Defaults to false from the constructor.
        return replaceMapping;
    }

    /**
     * 设定是否覆盖重复配置。
     *
     * @param replaceMapping 布尔型值，为true时覆盖重复配置，否则不覆盖。
     */
    public void setIsReplaceMapping(boolean replaceMapping)
    {
        // When true, addMappingEntry rewrites an existing entry with the same control key through
        // setTableEntry instead of skipping it.
        this.replaceMapping = replaceMapping;
    }

    /**
     * 设置配置对象。
     *
     * @param nparamMapping 配置对象。
     */
    public void setMapping(MappingTable nparamMapping)
    {
        // Without this call the table stays null and generateMappingEntry does nothing. When
        // entries are added, the same table object is saved in place.
        mappingTable = nparamMapping;
    }

}
