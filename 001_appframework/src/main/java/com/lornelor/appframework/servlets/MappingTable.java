/*
 * Resolves request control keys to TableEntry records and keeps those records in TableEntryGroup
 * objects read from a line-based mapping file or from XML; each record carries the controller
 * class, method, next and error pages, and permission flags. Constructing the table with a file
 * calls reload. reload discards groups whose source changed, re-reads the text file through
 * readStream or the XML through load and loadFromProperties, re-reads changed external XML files,
 * and ends with rebuildIndex refilling the entries and dynamicPatterns tables from all groups.
 * Lookups go through getEntry, which falls back from the exact key to extension, path-segment and
 * regex matches. save writes the header comments and groups back in the file's own format after a
 * dated backup.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.ConfLineReader;
import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.FWException;
import com.lornelor.util.FileOperation;
import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.XMLProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are filled either by the file constructors, which call reload, or by the no-argument
 * constructor followed by loadXML, load or putEntry. The groups hold the configured data, while
 * entries and dynamicPatterns are lookup indexes.
 */
public class MappingTable {

    private static final Logger LOG = LoggerFactory.getLogger(MappingTable.class.getName());

    /**
     * Marks a variable segment in a control key, as in /user/%id%/view; parseRawTable replaces
     * each delimited span with the regex .* when it builds a dynamic pattern.
     */
    public static final char VARSPLIT = '%';

    /**
     * Two variables written back to back leave this sequence in the key; parseRawTable only logs
     * an error for it and still builds the pattern.
     */
    public static final String VARSPLITERROR = "%%";

    /**
     * Width of the '#' rule that save writes above and below the header comment block.
     */
    public static final int COMMENT_SEPARATE_LINE_CHAR_NUM = 87;

    /**
     * Name of the XML property whose value overrides the XSL base in loadFromProperties and
     * reload.
     */
    public static final String XML_NAME_XSL_BASE = "xslBase";

    /**
     * Element name used for each header comment line when reading and writing XML.
     */
    public static final String XML_NODE_NAME_COMMENT = "Comment";

    public static final String XML_NODE_NAME_CONFIG = "ActionConfig";

    /**
     * Element name of a group in XML; load turns each matching node into one TableEntryGroup.
     */
    public static final String XML_NODE_NAME_GROUP = "Actions";

    public static final String XML_ATTRIBUTE_NAME_VALIDATE = "validate";

    /**
     * Shared by all instances and read from the system.http.server.command.package setting on the
     * first getControllerClass call; while that setting is absent it stays null and is queried
     * again on each call.
     */
    public static String g_strDefaultPackage = null;

    /**
     * Main mapping file, or null when built with the no-argument constructor; its extension
     * decides between the text and XML formats in reload and save.
     */
    private File mappingFile;

    /**
     * Timestamp of the main file at the last successful text read; -1 means never read, so the
     * first reload and isModified see a change.
     */
    private long lastModified;

    /**
     * Lookup index from control key to entry, cleared and refilled by reload; getEntry and
     * hasEntry read it directly.
     */
    private Hashtable<String, TableEntry> entries = new Hashtable<String, TableEntry>(2500);

    /**
     * Maps a regex built from a variable control key to that control key; findControlKeyByPattern
     * walks it in HashMap order and takes the first match, so overlapping patterns resolve in no
     * fixed order.
     */
    private HashMap<String, String> dynamicPatterns = new HashMap<String, String>();

    /**
     * Controller classes found by getControllerClass, so each name goes through Class.forName only
     * once per loader.
     */
    private Hashtable<String, Class> classCache = new Hashtable<String, Class>(100);

    /**
     * Loader used for both controller classes and XSLT resources; it defaults to the loader of
     * this class.
     */
    private ClassLoader classLoader = getClass().getClassLoader();

    /**
     * Resolved XSLT resource URLs by name; only successful lookups are stored, so a missing
     * resource is searched again on every call.
     */
    private Hashtable<String, URL> urlCache = new Hashtable<String, URL>(100);

    /**
     * Header comment lines stored without their leading '#'; save writes them back framed by '#'
     * rules.
     */
    private StringList comments = new StringList();

    /**
     * Groups in file order; save, isModified, reload and rebuildIndex all walk this list.
     */
    private List<TableEntryGroup> groups = new ArrayList<TableEntryGroup>();

    /**
     * Passed to every TableEntry created by readStream.
     */
    private boolean saveOrigData;

    /**
     * Base path for XSLT names, kept with a trailing slash by setXSLBase and reload.
     */
    private String xslBase = "/";

    /**
     * Extension removed from the last key that getEntryByControlKey resolved only after stripping
     * a dot suffix; it is shared instance state and keeps its old value when a lookup needs no
     * stripping.
     */
    private String ext;

    /**
     * Leaves mappingFile null. reload then re-reads only changed external group files, isModified
     * depends on the groups alone, and save returns false.
     */
    public MappingTable() {
        this.lastModified = -1;
        this.saveOrigData = false;
    }

    public MappingTable(File mappingFile) throws IOException {
        this(mappingFile, false);
    }

    /**
     * Reads the file at once through reload, so an unreadable or non-mapping file fails
     * construction with an IOException.
     */
    public MappingTable(File mappingFile, boolean saveOrigData)
            throws IOException {
        this.mappingFile = mappingFile;
        this.lastModified = -1;
        this.saveOrigData = saveOrigData;
        this.reload();
    }

    /**
     * Strips one run of leading '#' with the spaces and tabs after it, and one run of trailing '#'
     * with the spaces and tabs before it; trailing whitespace is only touched when the text ends
     * in '#'. For example "## title ##" becomes "title". Null and empty input come back unchanged.
     */
    public static final String fixComment(String comment) {
        if (comment == null || comment.length() <= 0) {
            return comment;
        }
        StringBuffer strb = new StringBuffer(comment);
        if (strb.charAt(0) == '#') {
            while (strb.length() > 0 && strb.charAt(0) == '#') {
                strb.delete(0, 1);
            }
            while (strb.length() > 0 && (strb.charAt(0) == ' '
                    || strb.charAt(0) == '\t')) {
                strb.delete(0, 1);
            }
        }
        if (strb.length() > 0 && strb.charAt(strb.length() - 1) == '#') {
            int i;
            for (i = strb.length() - 1; i >= 0 && strb.charAt(i) == '#'; i--) {
                strb.delete(i, i + 1);
            }
            while (i >= 0 && (strb.charAt(i) == ' ' || strb.charAt(i) == '\t')) {
                strb.delete(i, i + 1);
                i--;
            }
        }
        return strb.toString();
    }

    /**
     * Unlike fixComment, removes only one leading '#' and at most one following space, but any mix
     * of trailing spaces, tabs and '#'. "# note ##" becomes "note", while "## x" becomes "# x".
     * Null, empty or fully stripped input adds nothing.
     */
    public final void addComment(String comment) {
        if (comment == null) {
            return;
        }
        int len = comment.length();
        if (len <= 0) {
            return;
        }
        StringBuffer strb = new StringBuffer(comment);
        if (strb.charAt(0) == '#') {
            if (len > 1 && strb.charAt(1) == ' ') {
                strb.delete(0, 2);
                len -= 2;
            } else {
                strb.delete(0, 1);
                len--;
            }
        }
        char chr;
        while (len > 0
                && ((chr = strb.charAt(len - 1)) == ' ' || chr == '\t' || chr == '#')) {
            strb.delete(len - 1, len);
            len--;
        }
        if (strb.length() > 0) {
            comments.append(strb);
        }
    }

    /**
     * Replaces the header comment; each line passes through addComment, so blank and '#'-only
     * lines disappear, and a null list just clears it.
     */
    public void setComment(StringList comment) {
        comments.clear();
        if (comment != null) {
            int len = comment.size();
            String line;
            for (int i = 0; i < len; i++) {
                line = comment.getString(i);
                addComment(line);
            }
        }
    }

    /**
     * The new group is appended last, which is also the position where save writes it.
     */
    public TableEntryGroup addTableEntryGroup(String comment) {
        TableEntryGroup group = new TableEntryGroup(this);
        group.addComment(comment);
        groups.add(group);
        return group;
    }

    /**
     * Removes by list index and throws IndexOutOfBoundsException for a position outside the group
     * list.
     */
    public TableEntryGroup deleteTableEntryGroup(int pos) {
        return groups.remove(pos);
    }

    /**
     * Removal uses the group's equals, as List.remove does; the group comes back only when it was
     * present, otherwise null.
     */
    public TableEntryGroup deleteTableEntryGroup(TableEntryGroup oldTableEntryGroup) {
        if (oldTableEntryGroup == null) {
            return null;
        }
        if (groups.remove(oldTableEntryGroup)) {
            return oldTableEntryGroup;
        }
        return null;
    }

    public TableEntryGroup[] getTableEntryGroup() {
        return groups.toArray(new TableEntryGroup[0]);
    }

    /**
     * Matches only a group whose comment is exactly one line equal to the argument and returns the
     * first such group; a null argument or a multi-line comment never matches.
     */
    public TableEntryGroup getTableEntryGroup(String comment) {
        int len = groups.size();
        TableEntryGroup group;
        StringList groupComment;
        for (int i = 0; i < len; i++) {
            group = groups.get(i);
            groupComment = group.getComment();
            if (groupComment.size() == 1 && groupComment.getString(0).equals(comment)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns true only if the control key was indexed and, when a pattern is given, that pattern
     * was indexed too; both removals happen even if the first one misses.
     */
    boolean removeEntry(String controlKey, String dem) {
        boolean ret = entries.remove(controlKey) != null;
        if (dem != null) {
            if (dynamicPatterns.remove(dem) == null) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Besides the control key and its pattern, also indexes the entry under the pattern with "/.*"
     * removed, so a pattern /order/.* makes the entry reachable as /order. The alias is skipped
     * when it is empty or equals the key.
     */
    void indexEntry(TableEntry entry) {
        String controlKey = entry.getControlKey();
        String dem = entry.getDynamicEntryPattern();
        entries.put(controlKey, entry);
        if (dem != null) {
            dynamicPatterns.put(dem, controlKey);
            String ck = StringUtils.replace(dem, new String[]{"/.*"},
                    new String[]{""});
            if (ck.length() > 0 && !ck.equals(controlKey)) {
                entries.put(ck, entry);
            }
        }
    }

    /**
     * Both names come from getEntry, so fallback matches count; null means no entry resolved.
     */
    public String[] getClassAndMethodNames(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return new String[]{value.getClassName(false),
                    value.getMethodName(false)};
        }
        return null;
    }

    public String getClassName(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return value.getClassName(false);
        }
        return null;
    }

    public String getMethodName(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return value.getMethodName(false);
        }
        return null;
    }

    public boolean isPublicService(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return value.isPublicService();
        }
        return false;
    }

    /**
     * Tries the first path segment with its slash, the whole key, the last segment, then the regex
     * patterns; for /shop/list that is /shop/, /shop/list, /list, then the patterns. The search
     * from index 1 skips the leading slash. Unlike getEntry, only the pattern step strips a dot
     * extension.
     */
    public boolean hasEntry(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        int pos = controlKey.indexOf('/', 1);
        if (pos > 0 && entries.containsKey(controlKey.substring(0, pos + 1))) {
            return true;
        }
        if (entries.containsKey(controlKey)) {
            return true;
        }
        pos = controlKey.lastIndexOf('/');
        if (pos > 0) {
            String key = controlKey.substring(pos);
            if (entries.containsKey(key)) {
                return true;
            }
        }
        return findControlKeyByPattern(controlKey) != null;
    }

    public String getNextPage(String controlKey) {
        return getNextPage(controlKey, null);
    }

    /**
     * An exact key or a non-empty error takes the entry's own next page for that error. A key
     * matched through a fallback instead takes the default next page plus the key's remainder
     * after its first segment.
     */
    public String getNextPage(String controlKey, String error) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            if ((error != null && error.length() != 0)
                    || entries.containsKey(controlKey)) {
                return value.getNextPage(error, true);
            }
            // Example: entry /shop/ with next page /page/ and key /shop/list gives pos 5, so
            // "list" is appended for /page/list; a next page /page without a trailing slash gets
            // "/list" appended for the same result. With no next page the control key itself is
            // returned.
            String nextPage = value.getNextPage(null, true);
            if (nextPage != null && nextPage.length() != 0) {
                int pos = controlKey.indexOf('/', 1);
                if (pos < 0) {
                    return nextPage;
                }
                StringBuffer nnextPage = new StringBuffer(nextPage);
                if (nextPage.charAt(nextPage.length() - 1) == '/') {
                    nnextPage.append(controlKey.substring(pos + 1));
                } else {
                    nnextPage.append(controlKey.substring(pos));
                }
                return nnextPage.toString();
            }
            return controlKey;
        }
        return null;
    }

    /**
     * Returns -1 when no entry resolves for the key.
     */
    public int getErrorCode(String controlKey, String error) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return value.getErrorCode(error);
        }
        return -1;
    }

    public String getErrorPage(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            return value.getErrorPage();
        }
        return null;
    }

    public String getExt() {
        return ext;
    }

    /**
     * An unknown key gives "true". A known entry without a permission key gives null when it is a
     * public service and "true" otherwise, and a configured key is returned as is.
     */
    public String getPermissionKey(String controlKey) {
        TableEntry value = getEntry(controlKey);
        if (value != null) {
            String permissionKey = value.getPermissionKey();
            if (permissionKey == null || permissionKey.length() <= 0) {
                if (value.isPublicService()) {
                    permissionKey = null;
                } else {
                    permissionKey = "true";
                }
            }
            return permissionKey;
        }
        return "true";
    }

    /**
     * True for the literal "true" from getPermissionKey, which covers unknown keys and non-public
     * entries without a permission key.
     */
    public boolean isPublicPermission(String controlKey) {
        return "true".equals(getPermissionKey(controlKey));
    }

    /**
     * Enumerates every key in the index, including any alias added by indexEntry.
     */
    public Enumeration getControlKeys() {
        return entries.keys();
    }

    /**
     * Resolves a controller class by name and caches it; a ClassNotFoundException is logged and
     * wrapped in an FWException with code 3, while errors raised during class initialization pass
     * through.
     */
    public Class getControllerClass(String clsName) throws FWException {
        if (g_strDefaultPackage == null) {
            g_strDefaultPackage = Configuration.get("system.http.server.command.package");
        }

        // A name whose first dot is missing or at position 0 gets the default package prefix; with
        // package com.app.cmd, OrderCmd becomes com.app.cmd.OrderCmd.
        if ((g_strDefaultPackage != null) && (clsName.indexOf(".") <= 0)) {
            clsName = (g_strDefaultPackage + "." + clsName);
        }
        // The cache is keyed by the full name; setControllerClassLoader empties it for a new loader.
        Class command = classCache.get(clsName);
        if (command == null) {
            try {
                // forName with initialize set to true runs the class's static initializers when it
                // is first loaded through this loader.
                command = Class.forName(clsName, true, classLoader);
                if (command != null) {
                    classCache.put(clsName, command);
                }
            } catch (ClassNotFoundException e) {
                LOG.error("找不到类：{}", e.getMessage(), e);
                throw new FWException(e, 3);
            }
        }
        return command;
    }

    /**
     * Passing the current loader changes nothing; a different loader also makes every indexed
     * entry call unloadController. The urlCache of XSLT locations is left as it is.
     */
    public void setControllerClassLoader(ClassLoader loader) {
        if (this.classLoader != null && this.classLoader != loader) {
            // 更换类加载器时，已加载的处理类重新从新的加载器加载
            classCache.clear();
            for (TableEntry entry : entries.values()) {
                entry.unloadController();
            }
        }
        this.classLoader = loader;
    }

    public final String getXSLBase() {
        return xslBase;
    }

    /**
     * Null or blank input is ignored; other values are trimmed and given a trailing slash, so "
     * xsl " becomes "xsl/".
     */
    public void setXSLBase(String xslBase) {
        if (xslBase != null) {
            xslBase = xslBase.trim();
            if (xslBase.length() > 0) {
                if (xslBase.endsWith("/")) {
                    this.xslBase = xslBase;
                } else {
                    this.xslBase = xslBase + '/';
                }
            }
        }
    }

    /**
     * Each call opens a fresh stream that the caller must close; after logging, null is returned
     * when the resource is not found or cannot be opened.
     */
    public InputStream getXSLTStream(String xslName) {
        URL url = urlCache.get(xslName);
        if (url == null) {
            url = classLoader.getResource(xslName);
            if (url == null) {
                LOG.error("找不到XSLT资源：" + xslName);
                return null;
            }
            urlCache.put(xslName, url);
        }
        try {
            return url.openStream();
        } catch (IOException e) {
            LOG.error("打开XSLT资源：" + xslName + " 异常：" + e);
        }
        return null;
    }

    /**
     * True when the main file's timestamp differs from the one recorded at the last text read, or
     * when any group reports a change; the group scan stops at the first change.
     */
    public boolean isModified() {
        boolean b = (mappingFile != null && lastModified != mappingFile
                .lastModified());
        if (b == false) {
            int dest = groups.size();
            for (int i = 0; b == false && i < dest; i++) {
                b = groups.get(i).isModified();
            }
        }
        return b;
    }

    /**
     * Builds entries from a table of keys to comma-separated values, only for keys that start with
     * match when it is given, and returns them in a new table without touching entries. It does
     * clear dynamicPatterns and refills it with the patterns of keys containing '%'.
     */
    protected Hashtable parseRawTable(Hashtable ht, String match) {
        Hashtable mappingTable = new Hashtable(ht.size());
        dynamicPatterns.clear();
        Enumeration enu = ht.keys();
        while (enu.hasMoreElements()) {
            int fileNamePos = 0;
            int equalPos = 0;
            int dotPos = 0;
            boolean useSSL = false;
            boolean needPermission = true;
            int permissionPos = -1;
            int useSSLPos = -1;
            String action = null;
            String forwardName = null;
            String errorName = null;

            StringBuffer args = null;
            StringList errorCodeNames = new StringList();

            String key = (String) enu.nextElement();

            if (match != null && !key.startsWith(match)) {
                continue;
            }
            StringTokenizer st = new StringTokenizer((String) ht.get(key), ",");
            int count = st.countTokens();
            if (count <= 0) {
                continue;
            }
            String[] parms = new String[count];
            // First pass: a token containing '/', '=' or '.' only raises the matching flag and
            // keeps its text. "null" and empty tokens become null, true/false/1/0 mark the
            // permission position as "1" or "0", and ssl or nossl mark the SSL position; when
            // several tokens qualify, the last one sets the position.
            for (int i = 0; i < count; i++) {
                parms[i] = st.nextToken().trim();
                String lower = parms[i].toLowerCase();
                if (lower.indexOf('/') >= 0) {
                    fileNamePos = 1;
                    continue;
                }
                if (lower.indexOf('=') >= 0) {
                    equalPos = 1;
                    continue;
                }
                if (lower.indexOf('.') >= 0) {
                    dotPos = 1;
                    continue;
                }

                if (lower.equals("null")) {
                    parms[i] = null;
                } else if (lower.equals("true") || lower.equals("false")
                        || lower.equals("1") || lower.equals("0")) {
                    permissionPos = i;
                    if (lower.equals("true")) {
                        parms[i] = "1";
                    } else if (lower.equals("false")) {
                        parms[i] = "0";
                    }
                } else if (lower.equals("ssl")) {
                    useSSLPos = i;
                    parms[i] = "1";
                } else if (lower.equals("nossl")) {
                    useSSLPos = i;
                    parms[i] = "0";
                } else if (lower.length() == 0) {
                    parms[i] = null;
                }
            }

            String results = "";
            Hashtable params = null;
            Hashtable errorCodes = null;
            args = new StringBuffer();
            // Second pass assigns by position. For "Cmd, doList, true, /jsp/list.jsp", index 0
            // gives action Cmd, index 1 becomes forwardName because permission sits at index 2,
            // index 2 sets needPermission, and index 3 becomes results.
            for (int i = 0; i < count; i++) {
                int pos;
                int pos2;
                if (i == permissionPos) {
                    needPermission = "1".equals(parms[i]);
                } else if (i == useSSLPos) {
                    useSSL = "1".equals(parms[i]);
                } else if (permissionPos >= 0 && i == permissionPos + 1
                        && (parms[i] == null || parms[i].indexOf('/') < 0)) {
                    // 旧格式
                    if (parms[i] != null) {
                        // A non-path value right after the permission flag is kept as the legacy
                        // argument string.
                        args.append(parms[i]);
                    }
                } else if (parms[i] != null
                        && ((pos = parms[i].indexOf('=')) > 0)
                        && (((pos2 = parms[i].indexOf('?')) < 0) || (pos2 > pos))) {
                    // 在第一个等号处拆分，等号须位于问号之前
                    String key2 = parms[i].substring(0, pos).trim();
                    // Only a token whose first '=' comes before any '?' is a named parameter, so
                    // "next=/a.jsp?x=1" qualifies but "/a.jsp?x=1" does not; a value written as
                    // null is stored as an empty string.
                    String value2 = parms[i].substring(pos + 1).trim();
                    if ("null".equalsIgnoreCase(value2)) {
                        value2 = "";
                    }
                    if (key2.length() > 0) {
                        if (params == null) {
                            params = new Hashtable();
                        }
                        int errorCodePos;
                        String name2;
                        // A name of the form name:code also records an error code, so
                        // "err:500=/e.jsp" stores params err=/e.jsp and errorCodes err=500. Names
                        // are lower-cased, and a non-numeric code is only logged while the
                        // parameter is still kept.
                        if ((errorCodePos=key2.indexOf(':')) >= 0) {
                            name2 = key2.substring(0,errorCodePos).trim().toLowerCase();
                            if (errorCodes == null) {
                                errorCodes = new Hashtable();
                            }
                            String errorCode = key2.substring(errorCodePos+1).trim();
                            try {
                                errorCodes.put(name2, new Integer(errorCode));
                            } catch (Exception e) {
                                LOG.error("跳转错误代码错误："+key2+'='+value2);
                            }
                        }
                        else{
                            name2 = key2.toLowerCase();
                        }
                        params.put(name2, value2);
                    }
                } else {
                    // Tokens that are neither flags nor parameters are placed by their index and
                    // by where the permission and SSL flags sit; at index 0 a token with '/' is
                    // the result page, otherwise it is the action.
                    switch (i) {
                        case 0:// 决策行为 或 下一个动作/页面名称
                            if (parms[0] != null && parms[0].indexOf('/') >= 0) {
                                results = parms[0];
                            } else {
                                action = parms[0];
                            }
                            break;
                        case 1:// 转向去向 或 决定行为 或 真实页面 或 下一个页面名称
                            // A flag after index 1 makes this token the forward name. Otherwise
                            // two tokens mean a result page, and a leading permission flag turns a
                            // non-path into the legacy argument. An action without a flag makes it
                            // the forward name, and a result already set makes it the error page.
                            if (((permissionPos >= 0) && (1 < permissionPos))
                                    || ((useSSLPos >= 0) && (1 < useSSLPos))) {
                                // 转向去向
                                forwardName = parms[1];
                            } else {
                                if (count == 2) {
                                    results = parms[1];
                                } else if (permissionPos == 0
                                        && (parms[1] == null || parms[1]
                                        .indexOf('/') < 0)) {
                                    // 旧的请求参数。
                                    if (parms[1] != null) {
                                        if (args.length() > 0) {
                                            args.append(',');
                                        }
                                        args.append(parms[1]);
                                    }
                                } else if (permissionPos < 0 && action != null) {
                                    forwardName = parms[1];
                                } else if (results == null
                                        || results.length() > 0) {
                                    errorName = parms[1];
                                } else {
                                    results = parms[1];
                                }
                            }
                            break;
                        case 2:// 决定行为 或 真实页面 或 下一个页面名称 或 转向去向
                            // After a path at index 1 this token is the error page, otherwise the
                            // result page.
                            if (parms[1] != null && parms[1].indexOf('/') >= 0) {
                                errorName = parms[2];
                            } else {
                                results = parms[2];
                            }
                            break;
                        case 3:
                            if (permissionPos == 2) {
                                // 真实页面 或 下一个页面名称
                                if (parms[2] != null
                                        && parms[2].indexOf('/') >= 0) {
                                    if (parms[3] != null) {
                                        if (args.length() > 0) {
                                            args.append(',');
                                        }
                                        args.append(parms[3]);
                                    }
                                } else {
                                    results = parms[3];
                                }
                            } else {
                                // Without the permission flag at index 2, the fourth token is the
                                // error page.
                                errorName = parms[3];
                            }
                            break;
                        default:// 真实页面 或 下一个页面名称
                            // From the fifth token on, once any path, parameter, dotted token,
                            // action or forward name has been seen, a token fills the result page
                            // if still empty, then the error page. A token beyond those throws
                            // IllegalArgumentException, which aborts the whole parse; otherwise
                            // non-null tokens join the comma-separated argument string.
                            if (fileNamePos != 0 || equalPos != 0 || dotPos != 0
                                    || action != null || forwardName != null) {
                                if (results != null && results.length() == 0) {
                                    results = parms[i];
                                } else if (errorName == null) {
                                    errorName = parms[i];
                                } else {
                                    String msg = "mapping-file "
                                            + (this.mappingFile == null ? ""
                                            : this.mappingFile
                                            .getAbsolutePath())
                                            + "有错误："
                                            + key
                                            + " -> "
                                            + (String) ht.get(key)
                                            + " count=" + count + " 第" + i
                                            + "个值有误！";
                                    LOG.error(msg);
                                    throw new java.lang.IllegalArgumentException(
                                            msg);
                                }
                            } else if (parms[i] != null) {
                                if (args.length() > 0) {
                                    args.append(',');
                                }
                                args.append(parms[i]);
                            }
                            break;
                    }
                }
            }

            // Defaults for missing parts are action NullCommand and forward name farward; an
            // untouched empty result becomes /jsp/common/ok.jsp, while a result explicitly given
            // as null stays null.
            if (action == null) {
                action = "NullCommand";
            }
            if (forwardName == null) {
                forwardName = "farward";
            }
            if (results != null) {
                if (results.length() == 0) {
                    results = "/jsp/common/ok.jsp";
                }
            }
            TableEntry t = new TableEntry(key, action, forwardName, useSSL,
                    needPermission, args.toString(), results, errorName,
                    params, errorCodes, errorCodeNames);
            // 含%变量%的控制键转换为正则表达式
            if (key.indexOf('%') >= 0) {
                if (key.indexOf(VARSPLITERROR) >= 0) {
                    LOG.error("配置错误！两个变量间需要有分隔。" + key);
                }
                String dem = StringUtils.replace(key, "\\", "\\\\");
                dem = StringUtils.replace(dem, ".", "\\.");
                int pos = dem.indexOf('%');
                int pos2;
                String tmp;
                // Each pass replaces every copy of the current %name% span, then resumes the
                // search after its start; an unpaired '%' ends the loop and stays in the pattern.
                while (pos >= 0) {
                    pos2 = dem.indexOf('%', pos + 1);
                    if (pos2 <= pos) {
                        break;
                    }
                    tmp = dem.substring(pos, pos2 + 1);

                    dem = StringUtils.replace(dem, tmp, ".*");
                    pos = dem.indexOf('%', pos + 1);
                }
                // Both collapse loops repeat until a pass no longer shortens the pattern.
                while (true) {
                    pos = dem.length();
                    dem = StringUtils.replace(dem, ".*/.*", ".*");
                    if (pos == dem.length()) {
                        break;
                    }
                }

                while (true) {
                    pos = dem.length();
                    dem = StringUtils.replace(dem, "/.*/", "/.*");
                    if (pos == dem.length()) {
                        break;
                    }
                }

                dem = StringUtils.replace(dem, "//", "/");

                // Key /user/%id%/ collapses to /user/.* and then becomes /user/.*.* here, which
                // still matches /user/ followed by anything.
                if (key.charAt(key.length() - 1) == '/') {
                    dem += ".*";
                }
                dynamicPatterns.put(dem, key);
            }

            mappingTable.put(key, t);
        }

        return mappingTable;
    }

    private void clearEntries() {
        entries.clear();
        dynamicPatterns.clear();
    }

    private void rebuildIndex() {
        entries.clear();
        dynamicPatterns.clear();
        int dest = groups.size();

        TableEntryGroup group;
        TableEntry[] tableEntries;
        for (int i = 0; i < dest; i++) {
            group = groups.get(i);
            tableEntries = group.getTableEntry();
            for (TableEntry t : tableEntries) {
                putEntry(t);
            }
        }
    }

    /**
     * Parses the text format line by line. A '#' rule opens a group header, and comment lines up
     * to the next rule form that group's comment. Other comment lines collect into the comment
     * handed to the next entry. For example a rule, "# Orders", a rule, then entry lines form one
     * group commented Orders.
     */
    private synchronized void readStream(InputStream input) throws IOException, FWException {
        ConfLineReader cl = new ConfLineReader(input);
        int lineLen;
        int srcLineNo = 0;
        String dataline;
        boolean lastCommentGroup = false;
        StringList comment = new StringList();
        TableEntryGroup group = null;
        while ((lineLen = cl.readLine()) >= 0) {
            dataline = cl.getString(lineLen);
            // Only the first line is checked; a leading comment whose text is "e-Commerce System"
            // marks another file type and aborts with FWException.
            if (srcLineNo == 0 && cl.isCommentLine()) {
                dataline = dataline.substring(1).trim();
                if (dataline.equals("e-Commerce System")) {
                    throw new FWException("非Mapping文件！");
                }
            }
            // Counts lines as read, which gives each entry its source line number.
            srcLineNo++;
            if (cl.isCommentSeparateLine()) {
                if (lastCommentGroup == false) {
                    if (group != null) {
                        // The very first group, when it has no entries and nothing has been
                        // indexed yet, is not kept; its comment becomes the table's header comment
                        // instead.
                        if (entries.size() == 0 && group.getTableEntrySize() == 0) {
                            this.comments = group.getComment();
                        } else {
                            groups.add(group);
                        }
                    }
                    group = new TableEntryGroup(this);
                    lastCommentGroup = true;
                } else {
                    lastCommentGroup = false;
                }
                continue;
            }

            if (cl.isCommentLine()) {
                if (lastCommentGroup) {
                    group.addComment(dataline);
                } else {
                    comment.add(dataline);
                }
                continue;
            }
            lastCommentGroup = false;

            // Entry lines before any header rule go into a group created on demand.
            if (dataline.length() > 0) {
                if (group == null) {
                    group = new TableEntryGroup(this);
                }
                TableEntry t = new TableEntry(group, dataline,
                        comment.toStringArray(), saveOrigData, srcLineNo);
                // When putEntry rejects the entry because of an empty control key, the pending
                // comment is kept for the next entry instead of being cleared.
                if (!putEntry(t)) {
                    continue;
                }
                comment.clear();
            }
        }
        // The last open group is added at the end of the file, even when it holds only a header.
        if (group != null) {
            groups.add(group);
        }
    }

    /**
     * Appends one group per node. The url records where the groups came from; save uses it to
     * write them back to that file and reload uses it to re-read them.
     */
    public synchronized void load(NodeList nodeList, URL url, boolean saveOrigData,
            String xslBase) {
        Node node;
        int listSize = nodeList.getLength();
        for (int i = 0; i < listSize; i++) {
            node = nodeList.item(i);
            this.groups.add(new TableEntryGroup(this, node, url, saveOrigData,
                    xslBase));
        }
    }

    public synchronized void load(Node node, URL url, boolean saveOrigData,
            String xslBase) {
        this.groups
                .add(new TableEntryGroup(this, node, url, saveOrigData, xslBase));
    }

    /**
     * Returns false and logs when the stream does not parse as XML.
     */
    public boolean loadXML(InputStream input, URL url, boolean saveOrigData,
            String xslBase) {
        XMLProperties prop = new XMLProperties(input);
        if (prop.isLoad()) {
            return loadFromProperties(prop, url, saveOrigData, xslBase);
        } else {
            LOG.error("XML数据加载失败。");
        }
        return false;
    }

    /**
     * A missing file or a directory gives false. Groups get the file's URL and keep their original
     * data, so save writes them back to this file separately from the main one.
     */
    public boolean loadXML(String filePath, String xslBase) {
        File f = new File(filePath);
        if (!f.exists() || !f.isFile()) {
            LOG.error("Mapping XML文件不存在：" + f.getAbsolutePath());
            return false;
        }
        XMLProperties prop = new XMLProperties(f.getAbsolutePath());
        if (prop.isLoad()) {
            try {
                return loadFromProperties(prop, f.toURI().toURL(), true,
                        xslBase);
            } catch (Exception e) {
                LOG.error("加载XML异常。" + e.getMessage(), e);
            }
        } else {
            LOG.error("XML数据加载失败。");
        }
        return false;
    }

    /**
     * Always returns true once it runs.
     */
    private boolean loadFromProperties(XMLProperties prop, URL url,
            boolean saveOrigData, String xslBase) {
        // Header comments are taken from XML only when no main mapping file backs the table.
        if (this.mappingFile == null) {
            NodeList comment = prop.getElements(XML_NODE_NAME_COMMENT);
            int len = comment.getLength();
            Node node;
            String str;
            for (int i = 0; i < len; i++) {
                node = comment.item(i);
                str = XMLProperties.getText(node);
                if (str != null) {
                    str = str.trim();
                    if (str.length() > 0) {
                        addComment(str);
                    }
                }
            }
        }

        // An xslBase property in the document overrides the argument. A non-null result gets a
        // trailing slash, so "xsl" becomes "xsl/", and null stays null.
        String baseStr = prop.getProperty(XML_NAME_XSL_BASE, false);
        if (baseStr != null) {
            xslBase = baseStr;
        }

        if (xslBase != null && !xslBase.endsWith("/")) {
            xslBase += '/';
        }

        load(prop.getElements(XML_NODE_NAME_GROUP), url, saveOrigData, xslBase);

        return true;
    }

    /**
     * Writes the table back to the main file; returns false when there is no file or on
     * IOException.
     */
    public synchronized boolean save() {
        if (this.mappingFile != null) {
            OutputStream out = null;
            try {
                // Renames the current file to its path plus '.yyyy-MM-dd' of its last
                // modification, but only when that backup does not exist yet, so each modification
                // date gets at most one backup.
                if (mappingFile.exists()) {
                    File old;
                    SimpleDateFormat bf = new SimpleDateFormat(".yyyy-MM-dd");
                    String newPath = mappingFile.getAbsolutePath();
                    old = new File(newPath
                            + bf.format(new Date(this.mappingFile
                            .lastModified())));
                    if (!old.exists()) {
                        this.mappingFile.renameTo(old);
                    }
                }
                // Any extension other than xml is written as text in the GBK encoding.
                if (!"xml".equalsIgnoreCase(FileOperation
                        .getFileExtFromStr(mappingFile.getName())
                        .toLowerCase())) {
                    out = new FileOutputStream(this.mappingFile);
                    BufferedWriter out2 = new BufferedWriter(new OutputStreamWriter(out,"GBK"));

                    String line;
                    int i;
                    int len = comments.size();
                    // A non-empty header is framed by two rules of 87 '#', each line is prefixed
                    // with "# ", and a blank line follows.
                    if (len > 0) {
                        for (i = 0; i < COMMENT_SEPARATE_LINE_CHAR_NUM; i++) {
                            out2.write('#');
                        }
                        out2.newLine();
                        for (i = 0; i < len; i++) {
                            out2.write("# ");
                            out2.write(comments.getString(i));
                            out2.newLine();
                        }
                        for (i = 0; i < COMMENT_SEPARATE_LINE_CHAR_NUM; i++) {
                            out2.write('#');
                        }
                        out2.newLine();
                        out2.newLine();
                    }

                    // Each group's toString output is written followed by a line break.
                    int dest = groups.size();
                    for (int i2 = 0; i2 < dest; i2++) {
                        line = this.groups.get(i2).toString();
                        out2.write(line);
                        out2.newLine();
                    }
                    out2.flush();
                    return true;
                } else {
                    // XML output: header comments pass through fixComment, and groups are split by
                    // their source URL.
                    XMLProperties xml = new XMLProperties();
                    Document doc = xml.getDocument();
                    Element root = doc.getDocumentElement();
                    if (comments != null) {
                        int len = comments.size();
                        for (int i = 0; i < len; i++) {
                            XMLProperties.addElemenText(doc, root,
                                    XML_NODE_NAME_COMMENT,
                                    fixComment(comments.getString(i)));
                        }
                    }

                    Element element;
                    TableEntryGroup group;
                    
                    URL fileUrl = mappingFile.toURI().toURL();
                    int len = groups.size();
                    StringList files = new StringList(len);
                    for (int i = 0; i < len; i++) {
                        group = this.groups.get(i);
                        URL groupFileUrl = group.getFileURL();
                        // Groups with no URL or the main file's URL go into the main document.
                        // Groups from another file: URL are written once into their own document
                        // together with every later group of the same URL, and groups with other
                        // protocols are not written.
                        if (groupFileUrl == null
                                || groupFileUrl.equals(fileUrl)) {// 当前文件的组
                            element = group.toXMLElement(doc);
                            root.appendChild(element);
                        } else if (!files.contains(groupFileUrl.toString())
                                && groupFileUrl.getProtocol().startsWith("file")) {// 以前没有保存的
                            XMLProperties subXml = new XMLProperties();
                            Document subDoc = subXml.getDocument();
                            Element subRoot = subDoc.getDocumentElement();
                            files.add(groupFileUrl.toString());
                            element = group.toXMLElement(subDoc);
                            subRoot.appendChild(element);

                            for (int j = i + 1; j < len; j++) {
                                group = this.groups.get(j);
                                if (groupFileUrl.equals(group.getFileURL())) {
                                    element = group.toXMLElement(subDoc);
                                    subRoot.appendChild(element);
                                }
                            }
                            subXml.setFileName(groupFileUrl.getFile());
                            subXml.save();
                        }
                    }
                    xml.setFileName(mappingFile.getAbsolutePath());
                    // Only the main document's save result is returned.
                    return xml.save();
                }
            } catch (IOException e) {
                String msg;
                msg = (this.mappingFile == null ? "保存Mapping文件异常。"
                        : "保存Mapping文件异常：" + this.mappingFile.getAbsolutePath());
                LOG.error(msg, e);
                System.err.println(msg + "\r\n" + e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes all comments and groups into one new XML document at filePath, whatever each group's
     * source URL.
     */
    public boolean saveXML(String filePath) {
        XMLProperties xml = new XMLProperties();
        toXMLElement(xml.getDocument());
        xml.setFileName(filePath);
        return xml.save();
    }

    /**
     * Indexes the entry under its control key and, when present, its dynamic pattern, so a later
     * entry with the same key replaces an earlier one; returns false and logs when the key is null
     * or empty.
     */
    public boolean putEntry(TableEntry entry) {
        String key = entry.getControlKey();
        if (key == null || key.length() == 0) {
            String msg = "Mapping数据错误：" + entry.toString();
            LOG.error(msg);
            return false;
        }
        String dem = entry.getDynamicEntryPattern();
        entries.put(entry.getControlKey(), entry);
        if (dem != null) {
            dynamicPatterns.put(dem, entry.getControlKey());
        }
        return true;
    }

    /**
     * Counts index keys, not groups.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Reloads only what changed; flag is set when the main file exists, is a regular file and has
     * a timestamp different from lastModified.
     */
    public void reload() throws IOException {
        boolean flag = false;
        boolean changed = false;
        if ((this.mappingFile != null && this.mappingFile.exists())
                && (this.mappingFile.isFile() && this.lastModified != this.mappingFile
                .lastModified())) {
            flag = true;
        }
        int i = 0;
        int len = groups.size();
        List<URL> modifiedFiles = new ArrayList<URL>(len);
        Map<URL, String> xslBaseFiles = new HashMap<URL, String>();
        // Removes main-file groups, which have no URL, when flag is set, and every group reporting
        // a change; the URLs of removed external groups are collected once each with their XSL
        // base. Decrementing i and len keeps the group after a removed one from being skipped.
        while (i < len) {
            TableEntryGroup group = groups.get(i);
            URL url = group.getFileURL();
            changed = (flag && url == null) || group.isModified();
            if (changed) {
                if (url != null) {
                    if (!modifiedFiles.contains(url)) {
                        modifiedFiles.add(url);
                        xslBaseFiles.put(url, group.getXSLBase());
                    }
                }
                groups.remove(i);
                i--;
                len--;
            }
            i++;
        }
        // The index is emptied before reading, and readStream relies on that to recognise the
        // header group.
        clearEntries();
        if (flag) {
            this.comments.clear();

            // Text files go through readStream. lastModified is only updated after a successful
            // read, and an FWException is turned into an IOException. On failure rebuildIndex is
            // not reached and the removed groups stay removed.
            if (!"xml".equalsIgnoreCase(FileOperation
                    .getFileExtFromStr(mappingFile.getName())
                    .toLowerCase())) {
                InputStream in = null;
                try {
                    in = new FileInputStream(this.mappingFile);
                    readStream(in);
                    this.lastModified = this.mappingFile.lastModified();
                    LOG.info(this.mappingFile.getAbsolutePath() + "加载完成，有效Mapping数量："
                            + entries.size() + "分组数量："
                            + groups.size());
                } catch (IOException e) {
                    LOG.error("读取Mapping文件"
                            + (this.mappingFile == null ? ""
                            : this.mappingFile.getAbsolutePath())
                            + "异常：" + e.getMessage());
                    throw e;
                } catch (FWException e) {
                    LOG.error("加载Mapping文件："
                            + this.mappingFile.getAbsolutePath() + "失败："
                            + e.getMessage());
                    throw new IOException(e.getMessage());
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } else {
                String str;
                XMLProperties prop = new XMLProperties(this.mappingFile
                        .getAbsolutePath());
                NodeList comment = prop.getElements("Comment");
                int listSize = comment.getLength();
                for (i = 0; i < listSize; i++) {
                    Node node = comment.item(i);
                    str = XMLProperties.getText(node);
                    if (str != null) {
                        str = str.trim();
                        if (str.length() > 0) {
                            addComment(str);
                        }
                    }
                }
                // For an XML main file, header comments and xslBase come from the document, and
                // groups are loaded with a null URL so they count as main-file groups.
                str = prop.getProperty(XML_NAME_XSL_BASE, false);
                if (str != null) {
                    if (str.endsWith("/")) {
                        this.xslBase = str;
                    } else {
                        this.xslBase = str + '/';
                    }
                }

                load(prop.getElements(XML_NODE_NAME_GROUP), null, true, null);
            }
        }

        // Re-reads each changed external file with the XSL base its groups had before removal.
        int size = modifiedFiles.size();
        for (i = 0; i < size; i++) {
            URL url = modifiedFiles.get(i);
            File f1 = new File(url.getFile());
            loadFromProperties(new XMLProperties(f1.getAbsolutePath()), url, true, xslBaseFiles.get(url));
        }
        // Rebuilds the index from every group, so entries follow the group list even when nothing
        // was re-read.
        rebuildIndex();
    }

    /**
     * Lists each index key with the class name, method name and public-service flag of its entry.
     */
    @Override
    public String toString() {
        StringBuffer output = new StringBuffer();

        Enumeration enu = entries.keys();
        String key;
        TableEntry value;
        while (enu.hasMoreElements()) {
            key = (String) enu.nextElement();
            value = getEntry(key);
            output.append(key).append(" = ").append(value.getClassName(false))
                    .append(", ").append(value.getMethodName(false)).append(
                    ", ").append(value.isPublicService()).append('\n');
        }
        return output.toString();
    }

    /**
     * Appends the comments and every group to the document's existing root element and returns
     * that root.
     */
    public Element toXMLElement(Document doc) {
        Element root = doc.getDocumentElement();
        if (comments != null) {
            int len = comments.size();
            for (int i = 0; i < len; i++) {
                XMLProperties.addElemenText(doc, root,
                        XML_NODE_NAME_COMMENT,
                        fixComment(comments.getString(i)));
            }
        }
        int len = groups.size();
        for (int i = 0; i < len; i++) {
            root.appendChild(groups.get(i).toXMLElement(doc));
        }
        return root;
    }

    /**
     * Fallback order, shown for /shop/list.do: the whole key with dot suffixes stripped
     * (/shop/list.do, then /shop/list), then the first segment /shop/. Next comes the last segment
     * /list.do with stripping, then the regex patterns. A null key gives null.
     */
    public TableEntry getEntry(String key) {
        if (key == null) {
            return null;
        }
        TableEntry ret = getEntryByControlKey(key);
        if (ret != null) {
            return ret;
        }
        int pos = key.indexOf('/', 1);
        if (pos > 0) {
            ret = entries.get(key.substring(0, pos + 1));
        }
        if (ret == null) {
            pos = key.lastIndexOf('/');
            if (pos > 0) {
                ret = getEntryByControlKey(key.substring(pos));
            }
        }
        if (ret == null) {
            key = findControlKeyByPattern(key);
            if (key != null) {
                ret = entries.get(key);
            }
        }
        return ret;
    }

    /**
     * Strips one dot suffix at a time while the dot lies after the last slash, recursing until a
     * key matches. For /a/b.x.y it tries /a/b.x.y, /a/b.x, then /a/b; after a hit, each level sets
     * ext on the way back, so ext ends as "y". A null key makes Hashtable throw.
     */
    public final TableEntry getEntryByControlKey(String key) {
        TableEntry ret = entries.get(key);
        if (ret == null) {
            int pos = key.lastIndexOf('.');
            if (pos > 0 && key.lastIndexOf('/') < pos) {
                ret = getEntryByControlKey(key.substring(0, pos));
                if (ret != null) {
                    if (pos + 1 < key.length()) {
                        ext = key.substring(pos + 1);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A key without a slash after position 0 is also tried with a trailing slash, so /user can
     * match the pattern /user/.*. Each pattern must match the whole string, as String.matches
     * requires.
     */
    private String findControlKeyByPattern(String key) {
        String key2;
        if (key.indexOf('/', 1) > 0) {
            key2 = key;
        } else {
            key2 = key + '/';
        }

        Iterator it = dynamicPatterns.keySet().iterator();
        String pattern;
        String result;
        while (it.hasNext()) {
            pattern = (String) it.next();
            if (key2.matches(pattern) || key.matches(pattern)) {
                result = dynamicPatterns.get(pattern);
                return result;
            }
        }

        // With no match, one dot suffix after the last slash is stripped and the search repeats,
        // so /user/7/view.do matches the pattern /user/.*view through /user/7/view.
        int pos = key.lastIndexOf('.');
        if (pos > 0) {
            if (pos > 0 && key.lastIndexOf('/') < pos) {
                result = findControlKeyByPattern(key.substring(0, pos));
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    public boolean isSaveOrigData() {
        return saveOrigData;
    }

    /**
     * Only entries created by later text reads see the new value.
     */
    public void setSaveOrigData(boolean saveOrigData) {
        this.saveOrigData = saveOrigData;
    }

    // 参数：[-orig] Mapping文件 [XML输出文件]
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            boolean saveOrigData = false;
            String fileName = null;
            String xmlFileName = null;
            // -orig anywhere turns on original-data saving; the first other argument is the
            // mapping file, the second the XML output, and any further arguments are ignored.
            for (int i = 0; i < args.length; i++) {
                if ("-orig".equalsIgnoreCase(args[i])) {
                    saveOrigData = true;
                } else if (fileName == null) {
                    fileName = args[i];
                } else if (xmlFileName == null) {
                    xmlFileName = args[i];
                }
            }

            if (fileName != null) {
                File f = new File(fileName);
                if (!f.exists()) {
                    System.out.println("Mapping文件不存在：" + f.getAbsolutePath());
                    System.exit(1);
                    return;
                }

                File parent = f.getParentFile();
                if (parent != null) {
                    File config = new File(parent, "config.properties");
                    if (config.exists()) {
                    }
                }

                // The constructor already loads the file, and an IOException from it leaves main
                // instead of reaching the catch below.
                MappingTable mapping = new MappingTable(f, saveOrigData);
                System.out.println("Mapping文件：" + f.getAbsolutePath());
                boolean flag;
                try {
                    // Without an XML output name the table is saved in place with a dated backup;
                    // otherwise it is written as a single XML document.
                    mapping.reload();
                    if (xmlFileName == null) {
                        flag = mapping.save();
                    } else {
                        flag = mapping.saveXML(xmlFileName);
                    }
                    fileName = (xmlFileName == null ? f.getAbsolutePath()
                            : xmlFileName);
                    System.out.println((saveOrigData ? "按条目原始数据保存Mapping文件："
                            : "保存Mapping文件：") + fileName + (flag ? "成功" : "失败")
                            + '！');
                } catch (Exception e) {
                    System.err.println("处理异常：" + e.getMessage());
                    LOG.error("处理异常！", e);
                }
            }
        }
    }

}
