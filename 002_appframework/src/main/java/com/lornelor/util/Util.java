/*
 * Miscellaneous helpers: GBK byte-text conversion, class-path resource lookup with a failure
 * cache, conversion of arbitrary objects to booleans and numbers, content types by extension, and
 * listing local IPv4 addresses. toChinese and toUnicode convert in opposite directions between
 * decoded text and a one-byte-per-char form, using StringUtils.NATIVE_CHARSET. getResource checks
 * g_mapResourceFail before searching and updates it afterwards; getResourceAsStream calls it with
 * no wait. isTrue and isFalse extend StringUtils' word lists to Boolean and Number values.
 */
package com.lornelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具：本地字符集转换、资源查找、值转换
 */
public class Util {
    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * 资源查找失败的时间，failWaitTime内不再重复查找
     */
    private static final Map<String, Long> g_mapResourceFail = new ConcurrentHashMap<String, Long>();

    /**
     * 常见扩展名的ContentType，未列出的由JDK的文件名映射给出
     */
    private static final Map<String, String> g_mapContentType = new HashMap<String, String>();
    static {
        // Entries here take precedence over the JDK's file-name map; keys are lower case to match
        // the lower-casing in getContentType.
        String[][] types = {
            { "html", "text/html" }, { "htm", "text/html" }, { "jsp", "text/html" }, { "txt", "text/plain" },
            { "xml", "text/xml" }, { "xsl", "text/xml" }, { "css", "text/css" }, { "js", "application/x-javascript" },
            { "json", "application/json" }, { "csv", "text/csv" }, { "pdf", "application/pdf" },
            { "doc", "application/msword" }, { "xls", "application/vnd.ms-excel" },
            { "ppt", "application/vnd.ms-powerpoint" }, { "rtf", "application/rtf" },
            { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
            { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
            { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
            { "zip", "application/zip" }, { "rar", "application/x-rar-compressed" }, { "gz", "application/x-gzip" },
            { "jar", "application/java-archive" }, { "exe", "application/octet-stream" },
            { "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
            { "bmp", "image/bmp" }, { "ico", "image/x-icon" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" },
            { "swf", "application/x-shockwave-flash" }, { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" },
            { "avi", "video/x-msvideo" }, { "mpg", "video/mpeg" }, { "mp4", "video/mp4" }
        };
        for (String[] type : types) {
            g_mapContentType.put(type[0], type[1]);
        }
    }

    private Util() {
    }

    /**
     * 把“字节形式”的文本（每个字符是文件中的一个字节，按ISO8859_1读入）按本地字符集(GBK)解码。
     * 含有大于0xFF字符的文本已是解码后的文字，原样返回。
     * @param str
     * @return 解码后的文字；null返回null
     */
    public static String toChinese(String str) {
        // Text with any char above 0xFF cannot be byte text and is returned unchanged, so calling
        // this on already decoded Chinese text leaves it as it is.
        if (str == null || !isByteString(str)) {
            return str;
        }
        try {
            // Each char 0-255 becomes exactly one byte under ISO8859_1, and those bytes are
            // decoded as GBK; e.g. two byte-chars from one GBK pair become one Chinese character.
            return new String(str.getBytes("ISO8859_1"), StringUtils.NATIVE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * toChinese的逆转换：把文字按本地字符集(GBK)编码，每个字节作为一个字符
     * @param str
     * @return 字节形式的文本；null返回null
     */
    public static String toUnicode(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Encodes to GBK and maps each byte back to one char, the same form ascii2Native
            // produces when given ISO8859_1.
            return new String(str.getBytes(StringUtils.NATIVE_CHARSET), "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    private static boolean isByteString(String str) {
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) > 0xFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查找资源：先相对anchor类（以/开头时为类路径根），再在类路径根中查找。
     * 查找失败后failWaitTime毫秒内不再重复查找同名资源（0为每次都查找）。
     * @param strName 资源名
     * @param anchor 定位类
     * @param lFailWaitTime 失败后的等待周期
     * @return 资源的URL，找不到时返回null
     */
    public static URL getResource(String strName, Class<?> anchor, long lFailWaitTime) {
        if (strName == null || strName.length() == 0) {
            return null;
        }
        // The key joins the anchor's class name and the resource name, so the same name looked up
        // from different anchors is cached separately.
        String key = (anchor != null ? anchor.getName() : "") + '|' + strName;
        if (lFailWaitTime > 0) {
            Long failTime = g_mapResourceFail.get(key);
            // While a recorded failure is younger than the wait, null is returned without asking
            // any class loader; e.g. with a 60000 wait, a failure 20 seconds ago still returns
            // null at once.
            if (failTime != null && System.currentTimeMillis() - failTime.longValue() < lFailWaitTime) {
                return null;
            }
        }
        URL url = null;
        if (anchor != null) {
            // Class.getResource resolves a relative name against the anchor's package and a
            // leading slash against the class-path root.
            url = anchor.getResource(strName);
        }
        if (url == null) {
            // Class loaders expect names without a leading slash, so it is stripped before the
            // fallback lookups.
            String strPath = strName.startsWith("/") ? strName.substring(1) : strName;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                url = loader.getResource(strPath);
            }
            // The anchor's own loader is tried after the thread context loader, in case the two
            // differ.
            if (url == null && anchor != null && anchor.getClassLoader() != null) {
                url = anchor.getClassLoader().getResource(strPath);
            }
        }
        if (url == null) {
            if (lFailWaitTime > 0) {
                // Failures are recorded only when a wait was requested, so calls with zero never
                // add to the map.
                g_mapResourceFail.put(key, System.currentTimeMillis());
            }
            logger.trace("找不到资源：{}", strName);
        } else {
            // A success clears any earlier failure for the key.
            g_mapResourceFail.remove(key);
        }
        return url;
    }

    /**
     * 打开资源流（查找方式同getResource），找到时把URL放入arrayFound[0]
     * @param strName 资源名
     * @param anchor 定位类
     * @param arrayFound 输出找到的URL，可为null
     * @return 资源流，找不到或打不开时返回null
     */
    public static InputStream getResourceAsStream(String strName, Class<?> anchor, URL[] arrayFound) {
        // A zero wait means a fresh lookup every time and no failure is ever recorded.
        URL url = getResource(strName, anchor, 0L);
        if (url == null) {
            return null;
        }
        try {
            InputStream in = url.openStream();
            // The URL is handed back only after the stream has opened; the caller must close the
            // returned stream.
            if (arrayFound != null && arrayFound.length > 0) {
                arrayFound[0] = url;
            }
            return in;
        } catch (IOException e) {
            logger.error("打开资源{}失败：{}", url, e.getMessage());
            return null;
        }
    }

    /**
     * 是否为真值：Boolean.TRUE、非0数值、文本true/yes/y/on/1
     * @param value
     * @return
     */
    public static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Any non-zero number is true, including fractions like 0.5; NaN is also true because
            // NaN != 0.
            return ((Number) value).doubleValue() != 0;
        }
        // Other objects, such as a String or StringBuffer, are judged by their toString text.
        return value != null && StringUtils.isTrue(value.toString());
    }

    /**
     * 是否为假值：Boolean.FALSE、数值0、文本false/no/n/off/0；null不是假值
     * @param value
     * @return
     */
    public static boolean isFalse(Object value) {
        if (value instanceof Boolean) {
            return !((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        // Null is neither true nor false, so callers fall back to their default.
        return value != null && StringUtils.isFalse(value.toString());
    }

    /**
     * 转为长整数，不能转换时返回缺省值
     * @param value
     * @param lDefault
     * @return
     */
    public static long toLong(Object value, long lDefault) {
        if (value instanceof Number) {
            // Numbers are narrowed by longValue, so 3.9 gives 3 rather than the default.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                // After trimming, the text must be a whole decimal number; "12abc" or "1.5" gives
                // lDefault.
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        return lDefault;
    }

    /**
     * 转为整数，不能转换时返回缺省值
     * @param value
     * @param nDefault
     * @return
     */
    public static int toInteger(Object value, int nDefault) {
        if (value instanceof Number) {
            // intValue narrows without a check: a Long of 4294967297 becomes 1.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Out-of-range text such as "3000000000" makes parseInt throw and so returns
                // nDefault, unlike a Number of the same value above.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
            }
        }
        return nDefault;
    }

    /**
     * 由文件扩展名得到ContentType，未知时返回null
     * @param strExt 扩展名（不含点）
     * @return
     */
    public static String getContentType(String strExt) {
        if (strExt == null || strExt.length() == 0) {
            return null;
        }
        // Lower-casing makes "PDF" and "pdf" give the same type.
        String ext = strExt.toLowerCase();
        String type = g_mapContentType.get(ext);
        if (type == null) {
            // Unknown extensions are looked up in the JDK's file-name map through a dummy file
            // name; this may still return null.
            type = URLConnection.getFileNameMap().getContentTypeFor("a." + ext);
        }
        return type;
    }

    /**
     * 本机的IPv4地址，非回环地址在前；至少返回一个地址
     * @return
     */
    public static String[] getAllIP() {
        List<String> ips = new ArrayList<String>();
        List<String> loopbacks = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // Only IPv4 addresses are kept; loopback ones go to a separate list so they
                    // come last.
                    if (addr instanceof java.net.Inet4Address) {
                        (addr.isLoopbackAddress() ? loopbacks : ips).add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // A failure while enumerating keeps the addresses gathered so far.
            logger.warn("取本机IP失败：{}", e.getMessage());
        }
        ips.addAll(loopbacks);
        // When nothing was found, the loopback address is returned, so the array is never empty.
        if (ips.isEmpty()) {
            ips.add("127.0.0.1");
        }
        return ips.toArray(new String[ips.size()]);
    }
}
