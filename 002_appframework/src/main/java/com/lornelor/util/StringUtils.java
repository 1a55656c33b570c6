package com.lornelor.util;

import java.io.UnsupportedEncodingException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {
    /**
     * 本地字符集：配置文件与Mapping文本文件中的非ASCII字符按此编码保存（见Util.toChinese）
     */
    static final String NATIVE_CHARSET = "GBK";

    /**
     * toDate可识别的时间格式，按顺序尝试，须完整匹配
     */
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
        "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日 HH:mm", "yyyy年MM月dd日",
        "yyyyMMddHHmmss", "yyyyMMdd"
    };

    private StringUtils() {
    }

    /**
     * 把文本中的\\uXXXX转义转换为本地字符集的字节，每个字节作为一个字符（即文件中的字节形式）。
     * 其它字符（包括已有的字节字符和\\\\）原样保留，交由后续的转义处理。
     * @param strText 文本
     * @param strCharsetName 结果字符串表示字节所用的字符集，取ISO8859_1
     * @return 转换后的文本
     */
    public static String ascii2Native(String strText, String strCharsetName) {
        if (strText == null || strText.indexOf("\\u") < 0) {
            return strText;
        }
        int nLen = strText.length();
        StringBuilder sbuf = new StringBuilder(nLen);
        // sbufChars holds the decoded characters of consecutive escapes until some other character
        // ends the run.
        StringBuilder sbufChars = new StringBuilder();
        int n = 0;
        while (n < nLen) {
            char c = strText.charAt(n);
            // A backslash at the very end has no following character and is copied as an ordinary
            // character below.
            if (c == '\\' && n + 1 < nLen) {
                char c2 = strText.charAt(n + 1);
                if (c2 == 'u' && isHex(strText, n + 2)) {
                    sbufChars.append((char) Integer.parseInt(strText.substring(n + 2, n + 6), 16));
                    n += 6;
                    continue;
                }
                // The pending run must be flushed before the two-character pair is written, so the
                // output keeps the input order.
                flushNative(sbuf, sbufChars, strCharsetName);
                sbuf.append(c).append(c2);	// 其它转义（如\\\\）两个字符一起保留
                n += 2;
                continue;
            }
            flushNative(sbuf, sbufChars, strCharsetName);
            sbuf.append(c);
            n++;
        }
        // This final flush handles a run of escapes that ends the text.
        flushNative(sbuf, sbufChars, strCharsetName);
        return sbuf.toString();
    }

    private static boolean isHex(String s, int nStart) {
        // Fewer than four characters left after nStart means no escape, which also keeps
        // substring(n + 2, n + 6) in range.
        if (nStart + 4 > s.length()) {
            return false;
        }
        for (int i = nStart; i < nStart + 4; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将累积的Unicode字符按本地字符集编码，字节以strCharsetName解释后追加
     */
    private static void flushNative(StringBuilder sbuf, StringBuilder sbufChars, String strCharsetName) {
        if (sbufChars.length() == 0) {
            return;
        }
        String s = sbufChars.toString();
        sbufChars.setLength(0);
        try {
            // The run is encoded with GBK and the bytes are read back under strCharsetName; with
            // ISO8859_1 each byte becomes one char, so a Chinese character that GBK encodes as two
            // bytes becomes two chars.
            sbuf.append(new String(s.getBytes(NATIVE_CHARSET), strCharsetName));
        } catch (UnsupportedEncodingException e) {
            // If either charset name is unsupported, the decoded characters are kept as they are.
            sbuf.append(s);
        }
    }

    /**
     * 是否为真值：true、yes、y、on、1（不分大小写，忽略首尾空白）
     * @param str
     * @return
     */
    public static boolean isTrue(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        // The text is trimmed first, so " Yes " counts as true; "1" must match exactly.
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s)
                || "on".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * 是否为假值：false、no、n、off、0（不分大小写，忽略首尾空白）；null和空串都不是
     * @param str
     * @return
     */
    public static boolean isFalse(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        // An empty or blank string trims to "" and matches neither word list, so toBool returns
        // the default for it.
        return "false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s)
                || "off".equalsIgnoreCase(s) || "0".equals(s);
    }

    /**
     * 转为布尔值，既非真值也非假值时返回缺省值
     * @param str
     * @param bDefault
     * @return
     */
    public static boolean toBool(String str, boolean bDefault) {
        if (isTrue(str)) {
            return true;
        }
        if (isFalse(str)) {
            return false;
        }
        return bDefault;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 解析时间文本（见DATE_PATTERNS），不能识别时返回null
     * @param str
     * @return
     */
    public static Date toDate(String str) {
        // The trimmed text replaces str, so the full-match check below compares against the
        // trimmed length.
        if (str == null || (str = str.trim()).length() == 0) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            // A new SimpleDateFormat is built for each pattern because instances keep parse state
            // and are not safe to share between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(str, pos);
            // A pattern that stops early is rejected; e.g. yyyy-MM-dd on "2020-01-02 03:04" stops
            // at index 10 of 16.
            if (date != null && pos.getIndex() == str.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * 时间文本或毫秒数转为毫秒时间值；不能识别时返回-1
     * @param str
     * @return
     */
    public static long toDateLong(String str) {
        Date date = toDate(str);
        if (date != null) {
            return date.getTime();
        }
        // Text that is not a date is tried as a plain millisecond count, e.g. "1500" gives 1500;
        // other text and null give -1.
        if (str != null) {
            try {
                return Long.parseLong(str.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1L;
    }

    /**
     * 时长的文字表示，如“1分钟2秒5毫秒”；0为“0毫秒”
     * @param lMillis 毫秒数
     * @return
     */
    public static String timeToStr(long lMillis) {
        StringBuilder sbuf = new StringBuilder();
        // The sign is written once and only the magnitude is split; e.g. -61005 gives "-1分钟1秒5毫秒".
        if (lMillis < 0) {
            sbuf.append('-');
            lMillis = -lMillis;
        }
        long[] units = { 86400000L, 3600000L, 60000L, 1000L, 1L };
        String[] names = { "天", "小时", "分钟", "秒", "毫秒" };
        // nStart is the length after any sign, so a zero value still gets "0毫秒"; zero units in the
        // middle are left out, e.g. 3600005 gives "1小时5毫秒".
        int nStart = sbuf.length();
        for (int i = 0; i < units.length; i++) {
            long v = lMillis / units[i];
            lMillis %= units[i];
            if (v > 0) {
                sbuf.append(v).append(names[i]);
            }
        }
        if (sbuf.length() == nStart) {
            sbuf.append("0毫秒");
        }
        return sbuf.toString();
    }

    /**
     * 按格式输出时间值
     * @param lTime 毫秒时间值
     * @param strPattern SimpleDateFormat格式
     * @return
     */
    public static String timeFormat(long lTime, String strPattern) {
        // A new formatter is built on each call and uses the JVM's default time zone; an invalid
        // pattern makes SimpleDateFormat throw.
        return new SimpleDateFormat(strPattern).format(new Date(lTime));
    }

    /**
     * 全部替换（按字面，不用正则）；src为null返回null，from为空时原样返回
     * @param strSrc
     * @param strFrom
     * @param strTo
     * @return
     */
    public static String replace(String strSrc, String strFrom, String strTo) {
        if (strSrc == null || strFrom == null || strFrom.length() == 0) {
            return strSrc;
        }
        // When strFrom does not occur, the source instance is returned without copying.
        int pos = strSrc.indexOf(strFrom);
        if (pos < 0) {
            return strSrc;
        }
        // A null replacement deletes each occurrence.
        if (strTo == null) {
            strTo = "";
        }
        StringBuilder sbuf = new StringBuilder(strSrc.length() + 16);
        int start = 0;
        while (pos >= 0) {
            sbuf.append(strSrc, start, pos).append(strTo);
            // The search resumes after the match, so matches never overlap and inserted text is
            // never searched again; e.g. replacing "aa" with "a" in "aaaa" gives "aa".
            start = pos + strFrom.length();
            pos = strSrc.indexOf(strFrom, start);
        }
        sbuf.append(strSrc, start, strSrc.length());
        return sbuf.toString();
    }

    /**
     * 按数组顺序逐对替换：先把from[0]全部换成to[0]，再在结果上换from[1]，依此类推
     * @param strSrc
     * @param arrayFrom
     * @param arrayTo
     * @return
     */
    public static String replace(String strSrc, String[] arrayFrom, String[] arrayTo) {
        if (strSrc == null || arrayFrom == null || arrayTo == null) {
            return strSrc;
        }
        // Pairs beyond the shorter array are ignored; each pass works on the previous result, so
        // from {"a","b"} to {"b","c"} turns "a" into "c".
        int n = Math.min(arrayFrom.length, arrayTo.length);
        for (int i = 0; i < n; i++) {
            strSrc = replace(strSrc, arrayFrom[i], arrayTo[i]);
        }
        return strSrc;
    }

    /**
     * 对象的文字表示，数组、集合与Map列出其元素，如[a, b]、{k=v}；null为"null"
     * @param obj
     * @return
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "null";
        }
        // A String is returned directly instead of being copied through the builder.
        if (obj instanceof String) {
            return (String) obj;
        }
        StringBuilder sbuf = new StringBuilder();
        append(sbuf, obj);
        return sbuf.toString();
    }

    private static void append(StringBuilder sbuf, Object obj) {
        if (obj == null) {
            sbuf.append("null");
        } else if (obj.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(obj);
            sbuf.append('[');
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sbuf.append(", ");
                }
                // Elements are printed recursively, so nested values appear like [1, [2, 3]].
                append(sbuf, java.lang.reflect.Array.get(obj, i));
            }
            sbuf.append(']');
        } else if (obj instanceof Collection) {
            sbuf.append('[');
            Iterator<?> it = ((Collection<?>) obj).iterator();
            for (int i = 0; it.hasNext(); i++) {
                if (i > 0) {
                    sbuf.append(", ");
                }
                append(sbuf, it.next());
            }
            sbuf.append(']');
        } else if (obj instanceof Map) {
            sbuf.append('{');
            int i = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                // The counter is tested before it is incremented, so a separator goes before every
                // entry except the first.
                if (i++ > 0) {
                    sbuf.append(", ");
                }
                append(sbuf, entry.getKey());
                sbuf.append('=');
                append(sbuf, entry.getValue());
            }
            sbuf.append('}');
        } else {
            sbuf.append(obj);
        }
    }
}
