/*
 * Runs a command-line code generator for one database table: Execute reads options through
 * getArg/getArgBoolean, fills in a default package name from configuration, and prints a summary
 * of what will be generated. It then copies every option onto a TemplateCodeGenerator, attaches an
 * optional mapping file and calls generate(). The int it returns is a status code: 0 for success,
 * 1 for a database error, 2 for a framework error, 3 for any other exception and 4 for a missing
 * table name. Problems that do not stop generation, such as a bad mapping path, collect in a
 * buffer that is appended to the final message.
 */
package com.lornelor.appframework.coder.util;

import com.lornelor.appframework.coder.TemplateCodeGenerator;
import com.lornelor.appframework.servlets.MappingTable;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.Executable;
import com.lornelor.appframework.util.FWException;

import java.io.File;
import java.sql.SQLException;

/**
 * Built on Executable, which supplies the argument accessors, the logger and commonMain; main
 * starts it, and the hooks below give it its help text, name and stop behaviour.
 */
public class ProgramCodeGenerator extends Executable {

    /**
     * Reads options, validates and reports them, runs generation, and turns each kind of failure
     * into its own return code; the args and timeout parameters are not read here, since options
     * come through getArg and getArgBoolean.
     */
    @Override
    protected int Execute(String[] args, long timeout) throws InterruptedException {
        // Holds warnings that do not abort the run; its contents are appended to both the success
        // message and the failure messages.
        StringBuffer detail = new StringBuffer(200);
        String sourceTableName = "", dbConfName, packageName, dataClassName, classShowName,
                author, mappingFile;
        String oracleSequenceName;
        boolean replaceExists, treeObject, multiDelete, genDataClass,
                genHelperClass, genActionClass, forApp, genJsp, setAfterGet,
                genMapping, replaceMapping, useMongoDBFile, keepManualCode,
                autoLog, genTestClass, backup;
        try {

            // 第一批参数
            backup = getArgBoolean("backup", true);
            // Each flag falls back to the default given here when the option is absent; these
            // defaults are passed to the generator unchanged.
            keepManualCode = getArgBoolean("keepManualCode", true);
            multiDelete = getArgBoolean("multiDelete", false);
            treeObject = getArgBoolean("treeObject", false);
            forApp = getArgBoolean("forApp", true);
            setAfterGet = getArgBoolean("setAfterGet", true);
            useMongoDBFile = getArgBoolean("useMongoDBFile", false);
            autoLog = getArgBoolean("autoLog", false);
            genMapping = getArgBoolean("genMapping", true);
            replaceMapping = getArgBoolean("replaceMapping", false);
            genDataClass = getArgBoolean("genDataClass", true);
            genHelperClass = getArgBoolean("genHelperClass", true);
            genActionClass = getArgBoolean("genActionClass", true);
            genTestClass = getArgBoolean("genTestClass", true);
            genJsp = getArgBoolean("genJsp", true);
            replaceExists = getArgBoolean("replaceExists", false);

            // 第二批参数
            sourceTableName = getArg("sourceTableName", "").toUpperCase();
            // Only the table name and the Oracle sequence name are upper-cased; the other string
            // options are used as given, and any of them may be empty.
            dataClassName = getArg("dataClassName", "");
            classShowName = getArg("classShowName", "");
            oracleSequenceName = getArg("oracleSequenceName", "").toUpperCase();
            dbConfName = getArg("dbConfName", "");
            author = getArg("author", "");
            packageName = getArg("packageName", "");
            mappingFile = getArg("mappingFile", "");

            StringBuffer summary = new StringBuffer();
            // The table name is the only required option, so its absence returns 4 before
            // configuration is read or a generator is created.
            if (sourceTableName.length() == 0) {
                System.out.println("缺少 sourceTableName 参数。");
                return 4;
            }
            // With no packageName, the configured command package minus its last segment is used;
            // for example "com.acme.app.commands" becomes "com.acme.app". lastIndexOf(46) looks
            // for '.', and a value with no dot, or only a leading dot, is kept whole.
            if (packageName.length() == 0) {
                String configPackage = Configuration
                        .get("system.http.server.command.package");
                if (configPackage != null && configPackage.length() > 0) {
                    int lastDot = configPackage.lastIndexOf(46);
                    if (lastDot > 0)
                        configPackage = configPackage.substring(0, lastDot);
                }
                // If the configuration key is missing or empty, a fixed sample package is used
                // instead.
                if (configPackage == null || configPackage.length() == 0)
                    configPackage = "com.lornelor.sample";
                packageName = configPackage;
                System.out.println("采用默认打包路径：" + configPackage);
            }
            // A missing mapping file only prints a warning; genMapping stays on and generation
            // still runs without a MappingTable.
            if (genMapping && (mappingFile == null || mappingFile.length() == 0))
                System.out
                        .println((new StringBuilder()).append("指定了genMapping参数但没有指定mappingFile参数！").toString());
            summary.append("开始把配置为：")
                    .append(dbConfName.length() > 0 ? dbConfName : "默认")
                    .append(" 的数据库中的数据表：").append(sourceTableName);
            // If every generate flag is off, the summary says nothing will be generated, but the
            // generator is still built and generate() is still called.
            if (!genDataClass && !genHelperClass && !genActionClass && !genJsp && !genTestClass && !genMapping) {
                summary.append("不生成代码。");
            } else {
                // Joins the chosen output kinds with the Chinese enumeration comma, adding a
                // separator only once something is already listed, so the list has no leading
                // comma.
                StringBuffer genTypes = new StringBuffer();
                summary.append(" 生成：");
                if (genDataClass)
                    genTypes.append("数据");
                if (genHelperClass) {
                    if (genTypes.length() > 0)
                        genTypes.append('、');
                    genTypes.append("服务");
                }
                if (genActionClass) {
                    if (genTypes.length() > 0)
                        genTypes.append('、');
                    genTypes.append("请求处理");
                }
                if (genJsp) {
                    if (genTypes.length() > 0)
                        genTypes.append('、');
                    genTypes.append("页面");
                }
                if (genTestClass) {
                    if (genTypes.length() > 0)
                        genTypes.append('、');
                    genTypes.append("单元测试");
                }
                if (genMapping) {
                    if (genTypes.length() > 0)
                        genTypes.append('、');
                    genTypes.append("Mapping配置");
                }
                summary.append(genTypes).append("源代码。");
            }
            summary.append("代码打包路径：").append(packageName);
            // Inserts the negation character before "replace existing files" when replaceExists is
            // false, so one sentence covers both cases.
            if (!replaceExists)
                summary.append('不');
            summary.append("替换已有文件");
            if (genMapping) {
                summary.append('，');
                if (!replaceMapping)
                    summary.append('不');
                summary.append("替换已有Mapping");
            }
            summary.append('。');
            summary.append("代码生成到目录：")
                    .append(Configuration.get("system.app.root.dir"));
            System.out.println(summary.toString());
            // The generator gets all its settings through setters before generate() is called, so
            // every setter must run first.
            com.lornelor.appframework.coder.TemplateCodeGenerator generator = new com.lornelor.appframework.coder.TemplateCodeGenerator();
            // 设置参数
            generator.setPackageName(packageName);
            generator.setBackup(backup);
            generator.setKeepManualCode(keepManualCode);
            generator.setSourceTableName(sourceTableName);
            generator.setDataClassName(dataClassName);
            generator.setClassShowName(classShowName);
            generator.setOracleSequenceName(oracleSequenceName);
            generator.setTreeObject(treeObject);
            generator.setAuthor(author);
            generator.setMultiDelete(multiDelete);
            generator.setAutoLog(autoLog);
            generator.setDBConfName(dbConfName);

            generator.setForApp(forApp);
            generator.setSetAfterGet(setAfterGet);
            generator.setUseMongoDBFile(useMongoDBFile);
            generator.setIsGenDataClass(genDataClass);
            generator.setIsGenHelperClass(genHelperClass);
            generator.setIsGenCommandClass(genActionClass);
            generator.setIsGenTestClass(genTestClass);
            generator.setIsGenJSP(genJsp);
            generator.setIsReplaceExists(replaceExists);

            // 设置Mapping文件
            if (mappingFile != null && mappingFile.length() > 0) {
                File file = new File(mappingFile);
                if (file.exists() && file.isFile()) {
                    generator.setMapping(new MappingTable(file));
                } else {
                    detail.append("Mapping文件无效：").append(file.getAbsolutePath());
                }
            }
            generator.setIsGenMapping(genMapping);
            generator.setIsReplaceMapping(replaceMapping);
            generator.setIsGenMapping(genMapping);

            // 生成代码
            generator.generate();
            // The tree-column check runs only after generate(), because hasTreeCol is read from
            // the generator's state; with treeObject on and no tree column, success is still
            // reported, but with a warning.
            if (treeObject && !generator.hasTreeCol()) {
                System.out.println("代码已经成功生成！但发现数据库表中不包含树形结构必须的字段。" + detail);
            } else {
                System.out.println("代码已经成功生成！" + detail);
            }
            return 0;
        } catch (SQLException e) {
            String errorText = "代码生成失败！请确认：\r\n1、数据库连接配置是否正确；\r\n2、特殊名字的数据库表名是否加上中括号[]；\r\n3、数据库中的表或视图是否正确创建；\r\n4、数据库用户的权限是否正确设置。\r\n"
                    + e.getMessage() + "\r\n" + detail.toString();
            logger.error("生成代码数据库异常：{}\r\n{}", new Object[]{e.getMessage(),
                    errorText, e});
            System.out.println(errorText);
            return 1;
        } catch (FWException e) {
            System.out.println("代码生成失败：" + e.getMessage() + "\r\n" + detail);
            return 2;
        } catch (Exception e) {
            logger.error("生成代码异常：" + e.getMessage() + "\r\n"
                    + detail, e);
            return 3;
        }
    }

    /**
     * Empty hook: no setup is needed before Execute.
     */
    protected void init(String[] arg0) throws Exception {

    }

    /**
     * Empty hook: no resources are held, so there is nothing to release.
     */
    protected void destory() throws Exception {

    }

    /**
     * Always returns true, so the run may be stopped at any time.
     */
    @Override
    protected boolean canStop() {
        return true;
    }

    /**
     * Builds the usage text, one option per line with tab alignment; the defaults shown here are
     * separate from those in the getArgBoolean calls and are not read from them.
     */
    @Override
    protected String getHelpMsg() {
        StringBuffer help = new StringBuffer();

        help.append("-backup\t\t\t：是否需要备份。布尔类型值，默认true。\r\n");
        help.append("-keepManualCode\t：是否保留手工代码。布尔类型值，默认true。\r\n");
        help.append("-multiDelete\t：是否支持多条删除。布尔类型值，默认false。\r\n");
        help.append("-treeObject\t\t：是否生成树状对象。布尔类型值，默认false。\r\n");

        help.append("-forApp\t\t\t：是否生成App连接的代码。布尔类型值，默认true。\r\n");
        help.append("-setAfterGet\t：生成的代码是否让所有set函数在所有get函数的后面。布尔类型值，默认false。\r\n");
        help.append("-useMongoDBFile\t：是否使用MongoDB作为文件存储。布尔类型值，默认false。\r\n");
        help.append("-autoLog\t\t：是否生成自动日志模式代码。布尔类型值，默认false。\r\n");
        help.append("-genMapping\t\t：是否生成Mapping数据。布尔类型值，默认true。\r\n");
        help.append("-replaceMapping\t：Mapping条目存在时是否自动覆盖。布尔类型值，默认false。\r\n");
        help.append("-mappingFile\t：Mapping文件路径。字符串类型。\r\n");
        help.append("-genDataClass\t：是否生成数据类代码。布尔类型值，默认true。\r\n");
        help.append("-genHelperClass\t：是否生成Helper类代码。布尔类型值，默认true。\r\n");
        help.append("-genActionClass\t：是否生成Action类代码。布尔类型值，默认true。\r\n");
        help.append("-genTestClass\t：是否生成测试代码。布尔类型值，默认true。\r\n");
        help.append("-genJsp\t\t\t：是否生成JSP页面文件。布尔类型值，默认true。\r\n");
        help.append("-replaceExists\t：是否覆盖已有文件。布尔类型值，默认false。\r\n");

        help.append("-sourceTableName：数据表名称。字符串类型。\r\n");
        help.append("-dataClassName\t：数据类名称。字符串类型。\r\n");
        help.append("-classShowName\t：类显示名称。字符串类型。\r\n");
        help.append("-oracleSequenceName\t：Oracle用的Sequence名称。字符串类型。\r\n");
        help.append("-dbConfName\t\t：数据库连接配置名称。config.properties中的配置名称。字符串类型。\r\n");
        help.append("-author\t\t\t：作者名称。字符串类型。\r\n");
        help.append("-packageName\t：类打包路径。字符串类型。\r\n");
        return help.toString();
    }

    @Override
    protected String getProgramName() {
        return "代码生成程序";
    }

    /**
     * Delegates to commonMain from Executable, which handles argument parsing and the call into
     * Execute.
     */
    public static void main(String[] args) {
        new ProgramCodeGenerator().commonMain(args);
    }
}
