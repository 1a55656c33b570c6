/*
 * Generates source files, JSP pages and servlet mapping entries for one data class from resource
 * templates. generate() rejects the class name "Test", loads the table columns, fills
 * templateParams, and then reads numbered entries (template1, filename1, path1, filetype1,
 * encoding1, …) from /code.properties until it meets an incomplete one. For each enabled entry it
 * copies the template to a temp file, resolves the target path and name, and may back up the
 * existing file. It then renders the file through generateFile, which carries hand-written code
 * found between marker lines into the "manualCode" parameter. Last, generateOther adds mapping
 * entries to the MappingTable given through setMapping, and saves it only when something changed.
 */
package com.lornelor.appframework.coder;

import com.lornelor.appframework.servlets.MappingTable;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.appframework.servlets.TableEntryGroup;
import com.lornelor.appframework.util.FWException;
import com.lornelor.appframework.util.Platform;
import com.lornelor.appframework.util.Utility;
import com.lornelor.appframework.util.WordDocument;
import com.lornelor.util.FileOperation;
import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generateHeader, generateMethod and generateDemoMethod hooks are left empty because all
 * output comes from templates; only generateOther does work. The setIsXxx switches, replaceExists
 * and replaceMapping must be set before generate(). templateParams is instance state that
 * buildTemplateParams rebuilds on each run, and generateFile then changes it once for each output
 * file.
 */
public class TemplateCodeGenerator extends CodeGenerator {
    private static final Logger LOG = LoggerFactory.getLogger( TemplateCodeGenerator.class);

    /** 代码生成配置资源路径 */
    private static final String CONFIG_RESOURCE = "/code.properties";
    /** 代码生成模板资源路径 */
    private static final String TEMPLATE_RESOURCE_DIR = "/res/";
    /** 类名变量标记 */
    private static final String[] DATA_CLASS_PLACEHOLDERS = new String[] { "%DATA_CLASSNAME_LOWER%", "%DATA_CLASSNAME%" };
    /** 路径变量标记 */
    private static final String[] PATH_PLACEHOLDERS = new String[] { "\\", "%SOURCE_DIR%", "%TEST_SOURCE_DIR%", "%APP_DIR%", "%PACKAGE_PATH%", "%DATA_CLASSNAME_LOWER%", "%DATA_CLASSNAME%" };

    /** 数据类 */
    public static final int FILE_TYPE_DATA = 1;
    /** 管理类 */
    public static final int FILE_TYPE_HELPER = 2;
    /** 控制类 */
    public static final int FILE_TYPE_COMMAND = 3;
    /** 测试类 */
    public static final int FILE_TYPE_TEST = 4;
    /** JSP文件 */
    public static final int FILE_TYPE_JSP = 5;
    /** Mapping文件 */
    public static final int FILE_TYPE_MAPPING = 6;

    /** 模板参数 */
    private Map<String, Object> templateParams = new HashMap<String, Object>();

    /** 是否需要生成数据类 */
    private boolean genDataClass;
    /** 是否需要生成管理类 */
    private boolean genHelperClass;
    /** 是否需要生成控制类 */
    private boolean genCommandClass;
    /** 是否需要生成测试类 */
    private boolean genTestClass;
    /** 是否需要生成JSP？ */
    private boolean genJSP;
    /** 是否需要生成Mapping？ */
    private boolean genMapping;
    /** 是否需要替换Mapping？ */
    private boolean replaceMapping;
    /** 是否需要替换现有文件？ */
    private boolean replaceExists;

    /** 默认Mapping文件 */
    private MappingTable mappingTable;
    
    /**
     * 生成代码。
     * 
     * @throws Exception 
     */
    @Override
    public void generate() throws Exception {
        InputStream templateStream = null;
        // Read once per run, so every backup written in this run gets the same
        // "<name>.<millis>.bak" suffix.
        long timeStamp = System.currentTimeMillis();

        // The check ignores case, so "test" and "TEST" are also refused, before any table access
        // or file output.
        if ("Test".equalsIgnoreCase(getDataClassName())) {
            throw new FWException("不能使用数据类名：" + getDataClassName());
        }

        // Table loading comes first because buildTemplateParams reads the inherited column list
        // and the has-column flags.
        initFromDBTable();
        this.buildTemplateParams();

        Properties props = new Properties();
        // One-element out-parameter: after each Util.getResourceAsStream call, element 0 holds the
        // resource's location for the debug log. It is reused for every template.
        URL[] tmplUrls = new URL[1];
        try {
            templateStream =  Util.getResourceAsStream(CONFIG_RESOURCE, getClass(), tmplUrls);
            // A missing config is raised here, caught by the handler below, logged a second time
            // and rethrown, so generate() stops before any file is written.
            if (templateStream == null) {
                String msg = "资源中找不到配置文件：" + CONFIG_RESOURCE;
                LOG.error(msg);
                throw new RuntimeException(msg);
            }
            props.load(templateStream);
            if (LOG.isDebugEnabled())
                LOG.debug("从资源{}加载代码生成配置文件", tmplUrls[0]);
        } catch (Exception e) {
            LOG.error("无法加载代码生成配置文件。");
            throw e;
        } finally {
            // Close errors are swallowed so they cannot replace the load result or an exception
            // already thrown.
            try {
                if (templateStream != null)
                    templateStream.close();
            } catch (Exception e) {
            }
        }

        // Indexes start at 1 and must be contiguous. The scan stops at the first index where
        // template, filename, path or filetype is missing or empty. For example, entries 1, 2 and
        // 4 give only 1 and 2. An absent encoding is passed on as null.
        int i = 1;
        while (true) {
            String template = props.getProperty("template" + i, null);
            String filename = props.getProperty("filename" + i, null);
            String path = props.getProperty("path" + i, null);
            String filetype = props.getProperty("filetype" + i, null);
            String encoding = props.getProperty("encoding" + i, null);
            
            if (template == null || template.length() == 0 || filename == null || filename.length() == 0
                || path == null || path.length() == 0 || filetype == null || filetype.length() == 0)
                break;
            
            // 未列出开关的文件类型总是生成
            int iFileType = Integer.parseInt(filetype);
            // A non-numeric filetype throws NumberFormatException outside any handler and ends
            // generate() before generateOther. Each clause passes when the type is a different one
            // or its switch is on, so type 6 and unknown numbers always pass.
            if ((iFileType != FILE_TYPE_DATA || this.isGenDataClass())
                && (iFileType != FILE_TYPE_HELPER || this.isGenHelperClass())
                && (iFileType != FILE_TYPE_COMMAND || this.isGenCommandClass())
                && (iFileType != FILE_TYPE_TEST || this.isGenTestClass())
                && (iFileType != FILE_TYPE_JSP || this.isGenJSP())
                ) {
                
                // The placeholders are matched by position with the values. With class "Order",
                // "%DATA_CLASSNAME%Helper.java" becomes "OrderHelper.java" and
                // "%DATA_CLASSNAME_LOWER%_list.jsp" becomes "order_list.jsp".
                String actualFilename = StringUtils.replace(filename,
                    DATA_CLASS_PLACEHOLDERS,
                    new String[] {
                        super.m_strDataClassName.toLowerCase(),
                        super.m_strDataClassName,
                    });
                // Backslashes in the configured path become "/" and directory placeholders take
                // the inherited settings. The package name has its dots turned into the platform
                // separator, e.g. "net.example.sample" becomes "net/example/sample" on Unix.
                String actualPath = StringUtils.replace(path,
                    PATH_PLACEHOLDERS,
                    new String[] {
                        "/",
                        this.m_strSourceDir,
                        this.m_strTestSourceDir,
                        this.m_strAppSourceDir,
                        this.m_strPackageName.replace('.', File.separatorChar),
                        super.m_strDataClassName.toLowerCase(),
                        super.m_strDataClassName,
                    });
                // A trailing slash is forced because the path is joined directly to the file name
                // further down.
                if (!actualPath.endsWith("/"))
                    actualPath = actualPath + '/';
                
                InputStream inStream = null;
                OutputStream outStream = null;
                
                // The template resource is copied to a file under java.io.tmpdir named by the
                // current millis, because WordDocument.openTemplate is given a path, not a stream.
                String tmpTemplate = java.lang.System.getProperty("java.io.tmpdir") + java.io.File.separatorChar + System.currentTimeMillis() + ".ftl";
                (new FileOperation()).createDir(tmpTemplate);
                // Templates are looked up under /res/. A missing one throws outside the per-entry
                // handler, so the whole run stops and no mapping entries are added.
                inStream = Util.getResourceAsStream(TEMPLATE_RESOURCE_DIR + template, getClass(), tmplUrls);
                if (inStream == null) {
                    String msg = "资源中找不到需要的模板：" + TEMPLATE_RESOURCE_DIR + template;
                    LOG.error(msg);
                    throw new RuntimeException(msg);
                }
                if (LOG.isDebugEnabled())
                    LOG.debug("从资源{}加载模板", tmplUrls[0]);

                // Any failure inside this block (copy, backup, rendering) is logged but not
                // rethrown, so the loop goes on with the next entry.
                try {
                    outStream = new FileOutputStream(tmpTemplate, false);
                    
                    // Copies in 2048-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[2048];
                    int bytesRead = inStream.read(buf);
                    while (bytesRead > 0) {
                        outStream.write(buf, 0, bytesRead);
                        outStream.flush();
                        bytesRead = inStream.read(buf);
                    }
                    
                    // Both streams are closed and nulled before rendering, so the temp file is
                    // complete on disk and the finally block does not close them again.
                    inStream.close();
                    inStream = null;
                    outStream.close();
                    outStream = null;
                    
                    File newFile = new File(actualPath + actualFilename);
                    // A backup is made only when backups are on, overwriting is allowed and the
                    // target exists. The copy is named "<absolute path>.<timeStamp>.bak" next to
                    // the original.
                    if (this.m_bBackup && this.replaceExists && newFile.exists()) {
                        File oldFile = new File(newFile.getAbsolutePath() + '.' + timeStamp + ".bak");
                        Utility.copyFile(newFile, oldFile);
                    }
                    // An existing file is rendered again only when replaceExists is set; otherwise
                    // it stays untouched. generateFile returns false on failure and leaves the
                    // reason in m_strErrorMessage for this log.
                    if ((this.replaceExists || !newFile.exists()) && !this.generateFile(newFile.getAbsolutePath(), tmpTemplate, encoding)) {
                        LOG.error("使用模板：{}{} 生成代码失败：{}", TEMPLATE_RESOURCE_DIR, template, this.getErrorMessage());
                    }
                } catch (Exception e) {
                    LOG.error("无法加载模板文件：" + template);
                } finally {
                    // The finally block runs on success and on failure. It closes whatever is
                    // still open and removes the temp template.
                    try {
                        if (inStream != null)
                            inStream.close();
                    } catch (Exception e) {}
                    try {
                        if (outStream != null)
                            outStream.close();
                    } catch (Exception e) {}

                    (new File(tmpTemplate)).delete();
                }
            }

            // Moves on to the next numbered entry; the loop ends only through the break on an
            // incomplete entry.
            i++;
    	}
        
        // Mapping work runs only after every template entry has been handled.
        this.generateOther();
    }

    private boolean generateFile(String actualFilename, String templatePath, String encoding) throws IOException {
        // Renders one output file. When keepManualCode is on and the target already exists, the
        // hand-written block is first pulled from the old file and handed to the template as
        // "manualCode". Returns false if opening or saving fails.
        WordDocument doc = new WordDocument();
        StringBuffer manualCode = null;
        File file = new File(actualFilename);

        // The lookup needs an existing regular file; a new target or a directory takes the else
        // branch and gets an empty block.
        if (this.isKeepManualCode() && file.exists() && file.isFile()) {
            String str;
            boolean start = false;

            // 获取手工编写的代码段
            manualCode = new StringBuffer(2048);
            // The old file is decoded with the same encoding as the entry. A null encoding makes
            // the reader constructor throw, and generate's per-entry handler catches it.
            FileInputStream stream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(stream, encoding);
            BufferedReader in = new BufferedReader(reader);
            // Lines are compared after trimming, so marker indentation doesn't matter. The START
            // marker opens collection and the two Chinese tag lines are dropped wherever they
            // occur. The END marker stops reading. Lines before START are ignored, so a file
            // without START yields an empty block.
            while ((str = in.readLine()) != null) {
                String tag = str.trim();
                if ("// START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####".equals(tag)) {
                    start = true;
                } else if ("// 手工编写的代码从这里开始".equals(tag) || "// 手工编写的代码不能超过此处".equals(tag)) {
                    // 不处理 TAG
                } else if ("// END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####".equals(tag)) {
                    break;
                } else {
                    if (start) {
                        // Only the first collected line loses its leading spaces and tabs. Later
                        // lines keep their indentation and are joined with m_strEnterKey. For
                        // example, "    a();" and "    b();" become "a();" + m_strEnterKey + "
                        // b();".
                        if (manualCode.length() == 0) {
                            int i = 0, len = str.length();
                            char ch;
                            
                            // 去除首行合法的空白
                            while (i < len && ((ch = str.charAt(i)) == ' ' || ch == '\t'))
                                i++;
                            
                            manualCode.append(str.substring(i));
                        } else {
                            manualCode.append(m_strEnterKey);
                            manualCode.append(str);
                        }
                    }
                }
            }
            // The reader is closed only on this path; an exception while reading skips these
            // calls.
            in.close();
            reader.close();
            stream.close();

            // 去除最后面的回车
            int i = manualCode.length() - 1;
            char ch;
            while (i >= 0 && ((ch = manualCode.charAt(i)) == '\r' || ch == '\n')) {
                manualCode.delete(i, i + 1);
                i--;
            }

            // Stored in the shared map, so it is replaced for each file.
            templateParams.put("manualCode", manualCode);
        } else {
            // The empty value is set explicitly so the previous file's manual block can't leak
            // into this one.
            templateParams.put("manualCode", "");
        }
        
        // On failure the WordDocument message is copied to m_strErrorMessage and logged here.
        if (!doc.openTemplate(templatePath, actualFilename, templateParams, encoding)) {
            this.m_strErrorMessage = doc.getErrorMessage();
            LOG.error("打开模板{}并生成{}出错：{}", templatePath, actualFilename, m_strErrorMessage);
            return false;
        }
        // A save failure also sets the message but is not logged here; generate logs it.
        if (!doc.save()) {
            this.m_strErrorMessage = doc.getErrorMessage();
            return false;
        }
        
        return true;
    }

    /**
     * 建立模板参数。
     */
    private void buildTemplateParams() {
        // Clearing removes keys left by an earlier run. Null strings below become "", so templates
        // always get a value. dbConfName is the exception: null or empty maps to null.
        this.templateParams.clear();
        this.templateParams.put("packageName", this.getPackageName() != null ? this.getPackageName() : "");
        this.templateParams.put("tableName", this.getSourceTableName() != null ? this.getSourceTableName() : "");
        String dataClassName = this.getDataClassName() != null ? this.getDataClassName() : ""; 
        this.templateParams.put("dataClassName", dataClassName);
        // Lower-cases only the first character, e.g. "OrderItem" becomes "orderItem"; an empty
        // name gives "".
        this.templateParams.put("dataVarName", dataClassName.length() > 0 ? String.valueOf(dataClassName.charAt(0)).toLowerCase() + dataClassName.substring(1) : "");
        this.templateParams.put("classShowName", this.getClassShowName() != null ? this.getClassShowName() : "");
        this.templateParams.put("oracleSequenceName", this.getOracleSequenceName() != null ? this.getOracleSequenceName() : "");

        this.templateParams.put("author", this.getAuthor() != null ? this.getAuthor() : "");
        // Formatted once per run, so every file from one generate() call carries the same time.
        this.templateParams.put("date", Utility.formatDate(Utility.getTimeStamp(), "yyyy-MM-dd HH:mm:ss"));

        this.templateParams.put("useMongoDBFile", new Boolean(this.m_bUseMongoDBFile));
        this.templateParams.put("autoLog", new Boolean(this.m_bAutoLog));
        this.templateParams.put("multiDelete", new Boolean(this.m_bMultiDelete));
        this.templateParams.put("setAfterGet", new Boolean(this.m_bSetAfterGet));
        this.templateParams.put("forApp", new Boolean(this.isForApp()));
        this.templateParams.put("dbConfName", this.getDBConfName() != null && this.getDBConfName().length() > 0 ? this.getDBConfName() : null);
        this.templateParams.put("hasBinaryCol", new Boolean(this.m_bHasBinaryCol));
        this.templateParams.put("hasDateCol", new Boolean(this.m_bHasDateCol));
        this.templateParams.put("hasCreateTimeCol", new Boolean(this.m_bHasCreateTimeCol));
        this.templateParams.put("hasFileCol", new Boolean(this.m_bHasFileCol));
        this.templateParams.put("hasLastModifiedDateCol", new Boolean(this.m_bHasLastModifiedDateCol));
        this.templateParams.put("hasModifiedByCol", new Boolean(this.m_bHasModifiedByCol));
        this.templateParams.put("hasSearchCol", new Boolean(this.m_bHasSearchCol));
        this.templateParams.put("hasTreeCol", new Boolean(this.m_bHasTreeCol));
        this.templateParams.put("treeObject", new Boolean(this.isTreeObject()));

        this.templateParams.put("allField", this.m_lstColField);
        // firstField and lastField are null when the column list is null or empty.
        this.templateParams.put("firstField", this.m_lstColField != null && this.m_lstColField.size() > 0 ? this.m_lstColField.get(0) : null);
        this.templateParams.put("lastField", this.m_lstColField != null && this.m_lstColField.size() > 0 ? this.m_lstColField.get(this.m_lstColField.size() - 1) : null);
        
        if (this.m_lstColField.size() > 0) {
            this.templateParams.put("firstField", this.m_lstColField.get(0));
        }
    }

    @Override
    protected void generateHeader() {
        // 用模板生成，无需具体处理
    }

    @Override
    protected void generateMethod() {
        // 用模板生成，无需具体处理
    }

    @Override
    protected void generateDemoMethod() {
        // 用模板生成，无需具体处理
    }

    @Override
    protected void generateOther() {
        // When mapping output is off, generate() writes only the template files.
        if (this.isGenMapping())
            this.generateMappingEntry();
    }

    protected void generateMappingEntry() {
        // Without a table set through setMapping nothing happens. The group title uses the display
        // name when set, else the class name. An existing group with that title is reused,
        // otherwise one is created. count tracks how many entries were created or replaced.
        if (this.mappingTable != null) {
            String smallName = super.m_strDataClassName.toLowerCase();
            int count = 0;
            String groupTitle = "";
            if (this.m_strClassShowName != null && this.m_strClassShowName.length() > 0) {
                groupTitle = this.m_strClassShowName + "处理相关配置";
            } else {
                groupTitle = super.m_strDataClassName + "处理相关配置";
            }

            TableEntryGroup group = this.mappingTable.getTableEntryGroup(groupTitle);
            boolean newGroup = group == null;
            if (group == null)
                group = this.mappingTable.addTableEntryGroup(groupTitle);
            // For example, package "net.example.sample" with command class "OrderAction" gives
            // "net.example.sample.action.OrderAction". All entries below point at this class.
            String command = super.m_strPackageName + ".action." + super.m_strCommandClassName;

            // 列出
            String description = "列出数据。";
            // For class "Order" this gives the key "/ecOrderList", which forwards to
            // "/jsp/template/order/order_list.jsp". The other keys follow the same
            // "/ec<Class><Action>" pattern.
            String controlKey = "/ec" + super.m_strDataClassName + "List";
            String method = "listAll";
            String forward = "/jsp/template/" + smallName + '/' + smallName + "_list.jsp";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            // 查询
            description = "查询数据。";
            controlKey = "/ec" + super.m_strDataClassName + "Search";
            method = "searchAll";
            forward = "/jsp/template/" + smallName + '/' + smallName + "_list.jsp";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            // 查看
            description = "查看数据。";
            controlKey = "/ec" + super.m_strDataClassName + "Detail";
            method = "showDetails";
            forward = "/jsp/template/" + smallName + '/' + smallName + ".jsp";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            // 新建
            description = "添加新数据。";
            controlKey = "/ec" + super.m_strDataClassName + "Add";
            method = "add";
            // Add, delete and update all forward to "ecMsg" rather than a page.
            forward = "ecMsg";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            // 删除
            description = "删除数据。";
            controlKey = "/ec" + super.m_strDataClassName + "Del";
            method = "delete";
            forward = "ecMsg";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            // 修改
            description = "修改数据。";
            controlKey = "/ec" + super.m_strDataClassName + "Update";
            method = "update";
            forward = "ecMsg";
            if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, forward, null, description))
                count++;

            int cols = this.m_lstColField.size();
            for (int i = 0; i < cols; i++) {
                CodeField field = this.m_lstColField.get(i);
                
                // Each binary or file column gets its own download entry. Its forward is null and
                // "ecMsg" is passed as the handler id. For an upper-case column name "PHOTO" this
                // gives "/ecOrderDownloadPHOTO" mapped to method "downloadPHOTO".
                if (field.isBinaryCol() || field.isFileCol()) {
                    String upFieldName = field.getUpperCaseColName();

                    // 下载某字段列数据文件
                    description = "下载数据文件。";
                    controlKey = "/ec" + super.m_strDataClassName + "Download" + upFieldName;
                    method = "download" + upFieldName;
                    if (this.addMappingEntry(group, this.replaceMapping, controlKey, command, method, null, "ecMsg", description))
                        count++;
                }
            }

            // A group created in this call that ended up with no entries is removed. An existing
            // group is kept even when nothing changed. The table is saved only when at least one
            // entry was written, and a failed save is only logged.
            if (newGroup && count == 0) {
                group.delete();
            } else {
                if (count > 0) {
                    if (!this.mappingTable.save()) {
                        LOG.error("保存Mapping配置失败！");
                    }
                }
            }
        }
    }

    private boolean addMappingEntry(TableEntryGroup group, boolean replace, String controlKey, String command, String method, String forward, String handlerId, String description) {
        // The lookup searches the whole mapping table by control key, not just this group. A key
        // found elsewhere is therefore updated where it sits when replacing, or left alone
        // otherwise.
        TableEntry entry = group.getMappingTable().getEntryByControlKey(controlKey);
        if ((entry == null || (entry != null && replace == true))) {
            if (entry == null) {
                // The new entry is built from one text line, e.g. "/ecOrderAdd =
                // pkg.action.OrderAction, add, true, , ecMsg". For downloads the forward part is
                // empty and ", ecMsg" is appended as the handler id. The group is passed to the
                // constructor and the result is not kept.
                new TableEntry(group, controlKey + " = " + command + ", " + method + ", true, , " + (forward != null ? forward : "") + (handlerId != null ? ", " + handlerId : ""), new String[] { description });
            } else {
                entry.setTableEntry(controlKey, command, method, false, false, true, null, forward, handlerId, null, null, null);
            }
            
            // True means the entry was created or replaced. False means the key already exists and
            // replacing is off, so it is not counted.
            return true;
        }
        return false;
    }

    /**
     * 是否需要生成数据类？
     * 
     * @return 是否需要生成数据类
     */
    public boolean isGenDataClass() {
        return this.genDataClass;
    }

    /**
     * 设置是否需要生成数据类。
     * 
     * @param value 是否需要生成数据类
     */
    public void setIsGenDataClass(boolean value) {
        this.genDataClass = value;
    }

    /**
     * 是否需要生成管理类？
     * 
     * @return 是否需要生成管理类
     */
    public boolean isGenHelperClass() {
        return this.genHelperClass;
    }

    /**
     * 设置是否需要生成管理类。
     * 
     * @param value 是否需要生成管理类
     */
    public void setIsGenHelperClass(boolean value) {
        this.genHelperClass = value;
    }

    /**
     * 是否需要生成控制类？
     * 
     * @return 是否需要生成控制类
     */
    public boolean isGenCommandClass() {
        return this.genCommandClass;
    }

    /**
     * 设置是否需要生成控制类。
     * 
     * @param value 是否需要生成控制类
     */
    public void setIsGenCommandClass(boolean value) {
        this.genCommandClass = value;
    }

    /**
     * 是否需要生成测试类？
     * 
     * @return 是否需要生成测试类
     */
    public boolean isGenTestClass() {
        return this.genTestClass;
    }

    /**
     * 设置是否需要生成测试类。
     * 
     * @param value 是否需要生成测试类
     */
    public void setIsGenTestClass(boolean value) {
        this.genTestClass = value;
    }

    /**
     * 是否需要生成JSP？
     * 
     * @return 是否需要生成JSP
     */
    public boolean isGenJSP() {
        return this.genJSP;
    }

    /**
     * 设置是否需要生成JSP。
     * 
     * @param value 是否需要生成JSP
     */
    public void setIsGenJSP(boolean value) {
        this.genJSP = value;
    }

    /**
     * 是否需要生成Mapping？
     * 
     * @return 是否需要生成Mapping
     */
    public boolean isGenMapping() {
        return this.genMapping;
    }

    /**
     * 设置是否需要生成Mapping。
     * 
     * @param value 是否需要生成Mapping
     */
    public void setIsGenMapping(boolean value) {
        this.genMapping = value;
    }
    
    /**
     * 是否需要替换Mapping？
     * 
     * @return 是否需要替换Mapping
     */
    public boolean isReplaceMapping() {
        return this.replaceMapping;
    }

    /**
     * 设置是否需要替换Mapping。
     * 
     * @param value 是否需要替换Mapping
     */
    public void setIsReplaceMapping(boolean value) {
        this.replaceMapping = value;
    }

    /**
     * 是否需要替换现有文件？
     * 
     * @return 是否需要替换现有文件
     */
    public boolean isReplaceExists() {
        return this.replaceExists;
    }

    /**
     * 设置是否需要替换现有文件。
     * 
     * @param value 是否需要替换现有文件
     */
    public void setIsReplaceExists(boolean value) {
        // This switch also gates backups: with it off, existing files are neither backed up nor
        // rewritten.
        this.replaceExists = value;
    }

    public void setMapping(MappingTable table) {
        // Without this call generateMappingEntry does nothing, even when mapping output is on.
        this.mappingTable = table;
    }

    public static void main(String[] args) throws Exception {
        // Sample run: it generates the data, helper and command classes while keeping hand-written
        // blocks, with no backups, JSP, tests or mapping entries. replaceExists stays false, so
        // only files that don't yet exist are written.
        Platform.isInit();
        TemplateCodeGenerator generator = new TemplateCodeGenerator();
        generator.setSourceDir("E:\\project\\sample\\src\\src");
        generator.setAppSourceDir("E:\\project\\sample\\src\\sampleApp");
        generator.setSourceTableName("TableTest");
        generator.setDataClassName("TableTest");
        generator.setClassShowName("测试代码生成");
        generator.setPackageName("net.example.sample");
        generator.setOracleSequenceName("TABLETEST");
        generator.setDBConfName("dbsampledata");
        generator.setAuthor("Sample Author");
        generator.setBackup(false);
        generator.setKeepManualCode(true);

        generator.setAutoLog(true);
        generator.setMultiDelete(true);
        generator.setSetAfterGet(false);
        generator.setUseMongoDBFile(true);
        
        generator.setIsGenDataClass(true);
        generator.setIsGenCommandClass(true);
        generator.setIsGenHelperClass(true);
        generator.setIsGenTestClass(false);
        generator.setIsGenJSP(false);
        generator.setIsGenMapping(false);

        // Throws on a missing configuration or template resource, or on a non-numeric filetype;
        // other per-entry failures are only logged.
        generator.generate();
    }
}
