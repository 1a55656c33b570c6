/*
 * Provides stateless helpers for a web application: lenient parsing of numbers and dates from
 * strings, date and padding formatting, file copy, write and delete, Chinese pinyin initials,
 * session-aware URL building, day differences and system error notices. The number parsers strip
 * commas through replaceString, and every date formatter first parses its input through toDate's
 * chain of patterns. Pinyin initials flow getAllInitialStr → getFirstInitialStr →
 * getBeginCharacter → compare → chineseCompareTo → getCharCode. URL handling flows getRealUrl →
 * toRealUrl, then appends the session id, with addLoginInfoToUrl as the last pass. The only shared
 * state is the encoding pair used by compare and the message title template, which is built once
 * when the class loads.
 */
package com.lornelor.appframework.util;

import com.lornelor.appframework.listener.SessionUser;
import com.lornelor.util.FileOperation;
import com.lornelor.util.StringUtils;
import com.lornelor.util.SystemNotifyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static except generateRandomId, which needs an instance and is synchronized on
 * it.
 */
public class Utility
{
    /**
     * Source and target charsets for compare's round trip; both are GBK, so a string made of
     * GBK-encodable characters comes back unchanged.
     */
    private static String _FromEncode_ = "GBK";
    private static String _ToEncode_ = "GBK";

    /** 日志组件 */
	private static final Logger logger = LoggerFactory.getLogger(Utility.class);
    
    /**
     * Built once at class load: the system property system.app.map.name wins, then the
     * configuration value of the same key, then "". A trailing %s is kept for the service name, so
     * a prefix "APP" gives the template "APP%s".
     */
    private static final String g_msgTitleTemplate = String.format("%s%s", System.getProperty("system.app.map.name",
            Configuration.get("system.app.map.name", "")), "%s");

    /**
     * 将字符串转换为长整型数
     * @param str
     * @return
     */
    public static long toLong(String str)
    {
        // Any parse failure, including null or blank input, becomes 0, so callers cannot tell
        // "abc" from "0".
        try
        {
            return toLongWithException(str);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * 将字符串转换为长整型数
     * @param strNumber
     * @return
     * @throws NumberFormatException -
     */
    public static long toLongWithException(String strNumber) throws NumberFormatException
    {
        // Trims, drops thousands commas, sends scientific notation to DecimalFormat and truncates
        // decimals instead of rounding. For example " 1,234.56 " becomes "1234.56", then "1234",
        // which gives 1234.
        int nIndex = 0;
        DecimalFormat objForamt = null;
        // Null and "" are rejected before trim, so a string of only spaces passes this check and
        // fails later in Long.valueOf.
        if (strNumber == null || strNumber.length() < 1)
            throw new NumberFormatException("空字符串");
        
        strNumber = strNumber.trim();
        strNumber = replaceString(strNumber, ",", "");
        // Only an uppercase E found after the first character counts as an exponent, so input such
        // as 1.5E3 is parsed by DecimalFormat rather than by Long.valueOf.
        if (strNumber.indexOf("E") > 0)
        {
            objForamt = new DecimalFormat();
            return objForamt.parse(strNumber, new ParsePosition(0)).longValue();
        }
        // Cutting at the decimal point makes "12.99" give 12, truncating toward zero.
        if ((nIndex = strNumber.indexOf(".")) >= 0)
        {
            strNumber = strNumber.substring(0, nIndex);
        }
        return Long.valueOf(strNumber).longValue();
    }

    /**
     * 将字符串转换为长整型数,区份国际化
     * @param s
     * @param loc
     * @return
     */
    public static long toLong(String s, Locale loc)
    {
        long ret = 0;
        // The default-locale format is used when loc is null. NumberFormat.parse reads a leading
        // number and ignores the rest, so "12abc" gives 12, while unparseable text is logged and
        // yields 0.
        NumberFormat nf = NumberFormat.getInstance();

        if (s != null && s.length() >= 1)
        {
            try
            {
                s = s.trim();
                if (loc != null) nf = NumberFormat.getInstance(loc);
                ret = nf.parse(s).longValue();
            }
            catch (Exception e)
            {
            	logger.error("转换为长整型异常。", e);
            }
        }

        return ret;
    }

    /**
     * 将字符串转换为双字节数
     * @param str
     * @return
     */
    public static double toDouble(String str)
    {
        try
        {
            return toDoubleWithException(str);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * 将字符串转换为双字节数
     * @param str
     * @return
     * @throws NumberFormatException -
     */
    public static double toDoubleWithException(String str) throws NumberFormatException
    {
        String newString = replaceString(str.trim(), ",", "");
        return Double.valueOf(newString).doubleValue();
    }

    /**
     * 将字符串转换为双字节数,区份国际化
     * @param s
     * @param loc
     * @return
     */
    public static double toDouble(String s, Locale loc)
    {
        double ret = 0;
        // Same rules as the Locale variant of toLong: null or empty gives 0, a leading number is
        // accepted, and a parse error is logged with 0 returned.
        NumberFormat nf = NumberFormat.getInstance();

        if (s != null && s.length() >= 1)
        {
            try
            {
                s = s.trim();
                if (loc != null) nf = NumberFormat.getInstance(loc);
                ret = nf.parse(s).doubleValue();
            }
            catch (Exception e)
            {
            	logger.error("转换为双字节数异常。", e);
            }
        }

        return ret;
    }

    /**
     * 将字符串转换为时间戳
     * @param strTime
     * @return
     */
    public static Timestamp toTimestamp(String strTime)
    {
        try
        {
            if (strTime == null)
                return null;
            // A blank string makes toDate return null, so getTime throws here, and the catch logs
            // it and returns null.
            return new java.sql.Timestamp(toDate(strTime).getTime());
        }
        catch (Exception e)
        {
        	logger.error("转换:{} 为时间值异常。", strTime, e);
            return null;
        }
    }

    /**
     * 将字符转换为日期
     * @param strSource
     * @return
     */
    public static Date toDate(String strSource)
    {
        Date objTime;
        SimpleDateFormat objFormat;

        // Blank input returns null without trying any pattern.
        if (strSource == null || strSource.trim().length() == 0)
            return null;

        strSource = strSource.trim();

        // yyyy-MM-dd HH:mm:ss.nnn
        try
        {
            // Patterns are tried from most to least detailed because
            // SimpleDateFormat.parse(String) accepts a matching prefix. If yyyy-MM-dd were tried
            // first it would accept a full timestamp and silently drop its time.
            objFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            objTime = objFormat.parse(strSource);
        }
        catch (Exception e)
        {
            try
            {
                // yyyy-MM-dd HH:mm:ss
                objFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                objTime = objFormat.parse(strSource);
            }
            catch (Exception e1)
            {
                try
                {
                    // EEE MMM dd HH:mm:ss zzz yyyy
                    objFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                    objTime = objFormat.parse(strSource);
                }
                catch (Exception e2)
                {
                    // try more:
                    try
                    {
                        // yyyy-MM-dd
                        objFormat = new SimpleDateFormat("yyyy-MM-dd");
                        objTime = objFormat.parse(strSource);
                    }
                    catch (Exception e3)
                    {
                        try
                        {
                            // MM/dd/yyyy HH:mm:ss
                            objFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            objTime = objFormat.parse(strSource);
                        }
                        catch (Exception e4)
                        {
                            // When none of the five patterns match, the result is whatever
                            // StringUtils.toDate returns for this text.
                            return StringUtils.toDate(strSource);
                        }
                    }
                }
            }
        }
        return objTime;
    }

    /**
     * 字符集转换
     * @param strText
     * @param strCharSetFrom
     * @param strCharSetTo
     * @return
     */
    public static String convertCharset(String strText, String strCharSetFrom, String strCharSetTo)
    {
        if (strText != null)
            try
            {
                // Encodes the text with one charset and decodes the bytes with another. An unknown
                // charset name gives null, and null input is returned as null.
                strText = new String(strText.getBytes(strCharSetFrom), strCharSetTo);
            }
            catch (UnsupportedEncodingException e)
            {
                strText = null;
            }
        return strText;
    }

    /**
     * 转换为默认时间格式 -
     * @param strSource
     * @return
     */
    public static String convertToDefaultDateFormat(String strSource)
    {
        Date objTime;
        SimpleDateFormat objFormat;

        // Blank input, an unparseable date or any failure while building or formatting with the
        // configured system.display.dateformat pattern all give "".
        if (strSource == null || strSource.trim().length() == 0)
            return "";

        strSource = strSource.trim();
        objTime = toDate(strSource);
        if (objTime == null)
            return "";

        try
        {
            objFormat = new SimpleDateFormat(Configuration.get("system.display.dateformat"));
            return objFormat.format(objTime);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * 转换为指定的时间格式
     * @param source
     * @param dFormat
     * @return
     */
    public static String formatDate(String source, String dFormat)
    {
        return formatDate(source, dFormat, null);
    }

    /**
     * 转换为指定的时间格式
     * @param source
     * @param dFormat
     * @param loc
     * @return
     */
    public static String formatDate(String source, String dFormat, Locale loc)
    {
        // A blank source or a blank pattern gives "" instead of an exception.
        if (source == null || source.trim().length() == 0 || dFormat == null || dFormat.trim().length() == 0)
            return "";

        if (loc == null)
            loc = new Locale("en", "US");

        source = source.trim();
        Date d = toDate(source);
        if (d == null)
            return "";

        try
        {
            // An invalid pattern throws IllegalArgumentException here, which the catch turns into
            // "".
            SimpleDateFormat objFormat = new SimpleDateFormat(dFormat, loc);
            return objFormat.format(d);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * 将字符串中指定字符串替换成其它字符串
     * @param source
     * @param oldstring
     * @param newstring
     * @return
     */
    public static String replaceString(String source, String oldstring, String newstring)
    {
        // Null or empty source comes back as is.
        if (source == null || source.length() == 0)
            return source;

        int i = 0, j = 0, len = oldstring.length();
        StringBuffer sb = new StringBuffer();
        // Matches are replaced left to right without overlap; for example replacing "aa" with "b"
        // in "aaa" gives "ba", and removing "," from "1,234,5" gives "12345".
        while ((j = source.indexOf(oldstring, i)) != -1)
        {
            String sub = source.substring(i, j);
            sb.append(sub + newstring);
            i = j + len;
        }
        sb.append(source.substring(i));
        return sb.toString();
    }

    /**
     * 获取当前时间字符串
     * @return yyyy-MM-dd HH:mm:ss.S 格式的当前时间
     */
    public static String getTimeStamp()
    {
        // The S field is milliseconds without zero padding, so 7 ms prints as ".7"; toDate's first
        // pattern reads this back.
        SimpleDateFormat objFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        return objFormat.format(new Date());
    }

    /**
     * 生成随机数字串，长度不足时前面补0
     * @param len
     * @return
     */
    public synchronized String generateRandomId(int len)
    {
        Random random = new Random();
        StringBuffer ll = null;
        // The modulo caps the value at 999999, so at most six digits are random.
        long l = Math.abs(random.nextLong()) % 1000000;
        ll = new StringBuffer(String.valueOf(l));
        // Zeros are only added, never cut: with len 8 and value 4321 the result is "00004321", but
        // with len 3 and value 123456 it stays "123456".
        int n = len - ll.length();
        for (int i = 0; i < n; i++)
        {
            ll.insert(0, '0');
        }
        return ll.toString();
    }

    /**
     * 长度不足时前面补指定字符串
     * @param strOldString
     * @param nFinalLen
     * @param strPadString
     * @return
     */
    public static String lpad(String strOldString, int nFinalLen, String strPadString)
    {
        String strResult;

        if (strOldString == null)
            strOldString = "";

        int nOldLength = strOldString.length();
        int nPadLength = strPadString.length();

        // A string already at or beyond the target length is returned untruncated.
        if (nOldLength >= nFinalLen)
            return strOldString;

        // Whole copies of the pad plus a leading slice of it fill the gap exactly; lpad("7", 4,
        // "ab") needs 3 characters, which gives one "ab" plus "a", so the result is "aba7".
        int nMod = (nFinalLen - nOldLength) / nPadLength;
        int nRemainder = (nFinalLen - nOldLength) % nPadLength;

        strResult = "";
        for (int i = 0; i < nMod; i++)
        {
            strResult += strPadString;
        }
        strResult += strPadString.substring(0, nRemainder) + strOldString;

        return strResult;
    }

    /**
     * 长度不足时后面补指定字符串
     * @param strOldString
     * @param nFinalLen
     * @param strPadString
     * @return
     */
    public static String rpad(String strOldString, int nFinalLen, String strPadString)
    {
        String strResult;

        if (strOldString == null)
            strOldString = "";

        int nOldLength = strOldString.length();
        int nPadLength = strPadString.length();

        if (nOldLength >= nFinalLen)
            return strOldString;

        // Same arithmetic as lpad, with the padding placed after the text: rpad("7", 4, "ab")
        // gives "7aba".
        int nMod = (nFinalLen - nOldLength) / nPadLength;
        int nRemainder = (nFinalLen - nOldLength) % nPadLength;

        strResult = "";
        for (int i = 0; i < nMod; i++)
        {
            strResult += strPadString;
        }
        strResult += strPadString.substring(0, nRemainder);
        strResult = strOldString + strResult;

        return strResult;
    }

    /**
     * 复制文件
     * @param source
     * @param target
     * @throws FWException
     */
    public static void copyFile(File source, File target) throws FWException
    {
        try
        {
            // Copies one byte at a time; the buffered wrappers keep this from becoming one system
            // call per byte. An existing target is overwritten.
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));

            int chr;
            while ((chr = in.read()) != -1)
            {
                out.write(chr);
            }

            in.close();
            out.close();
        }
        catch (Exception e)
        {
        	logger.error("复制文件异常。", e);
            // Every failure, such as a missing source or an unwritable target, is logged and
            // rethrown wrapped in FWException.
            throw new FWException(e);
        }
    }

    /**
     * Copy a specify directory to a new place. <br/>
     * This function copies all files in the directory, recursing into sub directories.
     * @param source
     * @param target
     * @throws FWException
     */
    public static void copyDir(File source, File target) throws FWException
    {
        try
        {
            // A missing source or one that is a plain file makes this a silent no-op rather than
            // an error.
            if (!(source.exists()))
                return;
            if (!(source.isDirectory()))
                return;

            if (!(target.exists()))
                target.mkdirs();

            File[] sources = source.listFiles();
            File targets;
            // Plain files are copied with copyFile and everything else recurses, keeping the tree
            // shape under target with the same names.
            for (int i = 0; i < sources.length; i++)
            {
                targets = new File(target, sources[i].getName());
                if (sources[i].isFile())
                    copyFile(sources[i], targets);
                else
                    copyDir(sources[i], targets);
            }
        }
        catch (Exception e)
        {
        	logger.error("复制目录异常。", e);
            throw new FWException(e);
        }
    }

    /**
     * 保存字符串型数据为文本文件 （一般用于保存XML数据）
     * @param source
     * @param target
     * @throws FWException
     */
    public static void generateFile(String source, File target) throws FWException
    {
        PrintWriter out;
        File parent;

        try
        {
            parent = target.getParentFile();
            // Missing parent directories are created first so that the FileOutputStream can open
            // the target.
            if (parent != null && !parent.exists())
                parent.mkdirs();
            // No charset is given, so the text is written in the platform default encoding.
            // println adds a trailing line separator, and an existing file is replaced.
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target)));
            out.println(source);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
        	logger.error("生成文件异常", e);
            throw new FWException(e);
        }
    }

    /**
     * 删除目录
     * @param root
     */
    public static void deleteDir(File root)
    {
        // Null or missing roots are ignored. Delete failures are not reported because the boolean
        // results are discarded.
        if (root == null)
            return;
        if (!(root.exists()))
            return;

        if (root.isDirectory())
        {
            // Children are cleared depth-first, because File.delete only removes a directory once
            // it is empty.
            File[] files = root.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (!files[i].isFile())
                {
                    deleteDir(files[i]);
                    files[i].delete();
                }
                else
                    files[i].delete();
            }
        }
        root.delete();
    }

    /**
     * 获取一个日期开始时间
     * @param strDay
     * @return
     */
    public static String getDayStart(String strDay)
    {
        // The result matches toDate's first pattern when the input is in yyyy-MM-dd form, so it
        // parses as the first millisecond of that day.
        if (strDay == null || strDay.trim().length() == 0)
            return null;

        strDay = strDay.trim();
        strDay = strDay + " 00:00:00.0";
        return strDay;
    }

    /**
     * 获取一个日期结束时间
     * @param strDay
     * @return
     */
    public static String getDayEnd(String strDay)
    {
        // Pairs with getDayStart to give an inclusive range up to the last millisecond of the day.
        if (strDay == null || strDay.trim().length() == 0)
            return null;

        strDay = strDay.trim();
        strDay = strDay + " 23:59:59.999";
        return strDay;
    }

    /**
     * 按照中文拼音比较顺序比较字符串
     * @param str1
     * @param str2
     * @return 返回0：相等 返回正数：str1大于str2 返回负数：str1小于str2
     */
    public static int compare(String str1, String str2)
    {
        int result = 0;
        String m_s1 = null;
        String m_s2 = null;
        try
        {
            // Re-encoding through the configured charsets normalises both strings before
            // comparing. If that fails, plain Unicode order is used instead.
            m_s1 = new String(str1.getBytes(_FromEncode_), _ToEncode_);
            m_s2 = new String(str2.getBytes(_FromEncode_), _ToEncode_);
        }
        catch (Exception e)
        {
            return str1.compareTo(str2);
        }

        result = chineseCompareTo(m_s1, m_s2);

        return result;
    }

    public static int getCharCode(String str)
    {
        // Returns -1 for empty input. Otherwise it combines up to the first three bytes of the
        // platform-default encoding as value*100 + byte. Bytes are signed, so ASCII 'a' gives 97
        // while a two-byte character with bytes -80 and -95 gives -80*100 - 95 = -8095.
        if (str == null || str.length() == 0)
            return -1;
        byte[] arrayByte = str.getBytes();
        int nValue = 0;
        for (int i = 0; i < arrayByte.length && i <= 2; i++)
        {
            nValue = nValue * 100 + arrayByte[i];
        }
        return nValue;
    }

    public static int chineseCompareTo(String s1, String s2)
    {
        int len1 = s1.length();
        int len2 = s2.length();
        int n = Math.min(len1, len2);
        for (int i = 0; i < n; i++)
        {
            int s1_code = getCharCode(s1.charAt(i) + "");
            int s2_code = getCharCode(s2.charAt(i) + "");
            // When exactly one code is negative, the sign of the result is reversed, so multi-byte
            // characters sort after single-byte ones. For 'a' (97) against -8095 the result is
            // -8095 - 97 = -8192, which puts 'a' first.
            if ((s1_code < 0) != (s2_code < 0))
            {
                return s2_code - s1_code;
            }
            else if (s1_code != s2_code)
            {
                return s1_code - s2_code;
            }
        }
        // If equal over the common prefix, compare the lengths
        return len1 - len2;
    }

    // 取出首写字母大写中文字符的首写字母
    public static String getBeginCharacter(String strRes)
    {
        String strIn = strRes;
        String current = "";
        String strResult = "";
        for (int i = 0; i < strIn.length(); i++)
        {
            current = strIn.substring(i, i + 1);
            // Anything that sorts below the first boundary character, such as ASCII, is copied
            // through unchanged. Characters that sort above the last boundary match neither branch
            // and are dropped.
            if (compare(current, "啊") < 0)
            {
                strResult += current;
            }
            else if (compare(current, "啊") >= 0 && compare(current, "座") <= 0)
            {
                // The boundaries are checked from z downward, so the first one the character
                // reaches decides its letter. There are no boundaries for i, u or v, so no
                // character maps to those letters.
                if (compare(current, "匝") >= 0)
                    strResult += "z";
                else if (compare(current, "压") >= 0)
                    strResult += "y";
                else if (compare(current, "昔") >= 0)
                    strResult += "x";
                else if (compare(current, "挖") >= 0)
                    strResult += "w";
                else if (compare(current, "塌") >= 0)
                    strResult += "t";
                else if (compare(current, "撒") >= 0)
                    strResult += "s";
                else if (compare(current, "然") >= 0)
                    strResult += "r";
                else if (compare(current, "期") >= 0)
                    strResult += "q";
                else if (compare(current, "啪") >= 0)
                    strResult += "p";
                else if (compare(current, "哦") >= 0)
                    strResult += "o";
                else if (compare(current, "拿") >= 0)
                    strResult += "n";
                else if (compare(current, "妈") >= 0)
                    strResult += "m";
                else if (compare(current, "垃") >= 0)
                    strResult += "l";
                else if (compare(current, "喀") >= 0)
                    strResult += "k";
                else if (compare(current, "击") > 0)
                    strResult += "j";
                else if (compare(current, "哈") >= 0)
                    strResult += "h";
                else if (compare(current, "噶") >= 0)
                    strResult += "g";
                else if (compare(current, "发") >= 0)
                    strResult += "f";
                else if (compare(current, "蛾") >= 0)
                    strResult += "e";
                else if (compare(current, "搭") >= 0)
                    strResult += "d";
                else if (compare(current, "擦") >= 0)
                    strResult += "c";
                else if (compare(current, "芭") >= 0)
                    strResult += "b";
                else if (compare(current, "啊") >= 0)
                    strResult += "a";
            }
        }

        return strResult;
    }

    // 取出字母开头的英文字符的首写字母
    public static String getFirstInitialStr(String strIn)
    {
        // Only the first character is used. An empty string throws StringIndexOutOfBoundsException
        // here.
        char c0 = strIn.charAt(0);
        char c0s[] = new char[]
        { c0 };
        String strChar0s = new String(c0s);

        // Digits, including non-ASCII Unicode digits, and ASCII letters keep their case. Any other
        // character goes through getBeginCharacter and may come back as "" and disappear from the
        // result.
        if (Character.isDigit(c0s[0]))
        {
            strChar0s = String.valueOf(c0); // 如果是数字
        }
        else
        {
            if (c0 >= 'a' && c0 <= 'z' || c0 >= 'A' && c0 <= 'Z')
            {
                strChar0s = String.valueOf(c0); // 如果是字母
            }
            else
            {
                strChar0s = getBeginCharacter(strChar0s); // 如果是中文
            } // if-else; 字母
        } // if-else; 数字

        return strChar0s;
    } // getFirstInitialStr

    /**
     * 取外全部的首写字母[拼音首写字母，数字和字母]
     * @param str
     * @return
     */
    public static String getAllInitialStr(String str)
    {
        // Null gives "*" as a placeholder. Otherwise each character is mapped separately, so "A1"
        // stays "A1" while Chinese characters become lowercase letters.
        if (str != null)
        {
            StringBuffer buf = new StringBuffer();
            for (int x = 0; x < str.length(); x++)
            {
                buf.append(getFirstInitialStr(str.substring(x, x + 1)));
            }
            return buf.toString();
        }
        else
            return "*";

    } // end of method getAllInitial

    /**
     * 将当前登录信息添加到URL中
     * @param strUrl-原始URL
     * @return 添加登录信息后的URL
     */
    public static String addLoginInfoToUrl(String strUrl, SessionUser objSessionUser)
    {
        if (objSessionUser != null && strUrl != null)
        {
            StringBuffer sbufURL = new StringBuffer(strUrl);
            String strSID = objSessionUser.getUserSessionId(false);
            // The sid is skipped if "sid=" plus the id already appears anywhere in the URL, which
            // keeps repeated calls from adding it twice.
            if (strSID != null && sbufURL.indexOf("sid=" + strSID) < 0)
            {
                // A "?" missing or at position 0 gets a new "?"; for example "/a.jsp" becomes
                // "/a.jsp?sid=X", and "/a.jsp?x=1" becomes "/a.jsp?x=1&sid=X".
                if (sbufURL.indexOf("?") <= 0)
                    sbufURL.append('?');
                else
                    sbufURL.append('&');
                sbufURL.append("sid=").append(strSID);
            }

            return sbufURL.toString();
        }
        else
            return strUrl;
    }

    /**
     * 处理表格输出页面的链接URL，统一处理将原始URL中包含站点层级变量的片断替换为用户访问的站点地址
     * @param strUrl - 原始URL
     * @param objSessionUser - 当前登录用户
     * @param strServer - 主机名
     * @param objRequest - 当前的request对象
     * @param strAppMapName - 应用映射名
     * @return 处理后的URL
     */
    public static String getRealUrl(String strUrl, SessionUser objSessionUser, String strServer,
            HttpServletRequest objRequest, String strAppMapName)
    {
        StringBuffer sbufNewUrl = new StringBuffer();
        // A server name is passed on only if it has a dot after its first character; otherwise
        // toRealUrl takes the host from the request.
        sbufNewUrl.append(toRealUrl(strUrl, strServer != null && strServer.indexOf('.') > 0 ? strServer : null,
                objRequest, strAppMapName));
        // Here the sid is added only to absolute results. The addLoginInfoToUrl call below covers
        // relative results and leaves already-tagged URLs unchanged.
        if (sbufNewUrl.length() > 0 && objSessionUser != null && sbufNewUrl.indexOf("://") > 0)
        {
            String strSID = objSessionUser.getUserSessionId(false);
            if (strSID != null && sbufNewUrl.indexOf("sid=" + strSID) < 0)
            {
                if (sbufNewUrl.indexOf("?") > 0)
                    sbufNewUrl.append('&');
                else
                    sbufNewUrl.append('?');
                sbufNewUrl.append("sid=").append(strSID);
            }// 避免重复
        }
        if (objSessionUser != null && objSessionUser.getUserSessionId(false) != null)
            return addLoginInfoToUrl(sbufNewUrl.toString(), objSessionUser);
        else
            return sbufNewUrl.toString();
    }

    /**
     * 将原始URL中的主机名替换为指定的主机名
     * @param strUrl - 原始URL
     * @param strServer - 指定站点的名字，为null时为当前用户访问的服务器名
     * @param request - 当前的request对象
     * @param strAppMapName - 应用映射名
     * @return 处理后的URL
     */
    private static String toRealUrl(String strUrl, String strServer, HttpServletRequest request, String strAppMapName)
    {
        if (strUrl == null || strUrl.length() <= 0)
            return "";

        StringBuffer sbufUrl = new StringBuffer(strUrl.length() + 20);
        String strContextPath;
        // An explicit app map name replaces the request's context path and gets a leading slash
        // added if missing, so "app" becomes "/app".
        if (strAppMapName != null && strAppMapName.length() > 0)
        {
            if (strAppMapName.charAt(0) == '/')
                strContextPath = strAppMapName;
            else
                strContextPath = "/" + strAppMapName;
        }
        else
            strContextPath = request.getContextPath();
        int nIndex, nEnd;
        String strURI;
        if ((nIndex = strUrl.indexOf("://")) > 0)
        {// 绝对路径
            sbufUrl.append(strUrl.substring(0, nIndex)); // 保持原来的协议
            // The host part runs from just after "://" to the next slash, or to the end when there
            // is no path.
            nEnd = strUrl.indexOf('/', nIndex + 3);
            if (nEnd < 0)
                nEnd = strUrl.length();
            sbufUrl.append("://");
            if (strServer != null && strServer.trim().length() > 0)
            { // 指定了服务器，则直接用
                sbufUrl.append(strServer.trim());
            }
            else if (strUrl.indexOf("://.") > 0)
            { // 未指定名，但指定了<phase>，则保存原来的端口号，主机名增加当前的phase
                String strHost = strUrl.substring(nIndex + 3, nEnd);
                sbufUrl.append(StringUtils.replace(strHost, ".", request.getServerName()));
                if (request.getServerPort() != 80 && strHost.indexOf(":") < 0)
                    sbufUrl.append(':').append(request.getServerPort());
            }
            else
            { // 未指定名
                sbufUrl.append(strUrl.substring(nIndex + 3, nEnd));
            }
            strURI = strUrl.substring(nEnd);
        } // if
        else
        { // 相对路径
            // Relative URLs get scheme, server name and non-80 port from the request, unless a
            // server was given. In that case only the path is produced, with no scheme or host.
            if (strServer == null || strServer.trim().length() == 0)
            {
                sbufUrl.append(request.getScheme()).append("://").append(request.getServerName());
                if (request.getServerPort() != 80)
                {
                    sbufUrl.append(':').append(request.getServerPort());
                }
            }
            // Paths already under the context path are kept; others get it prefixed, so "page.jsp"
            // with context "/app" becomes "/app/page.jsp", and "/page.jsp" becomes
            // "/app/page.jsp".
            if (strUrl.startsWith(strContextPath))
            {
                strURI = strUrl;
            }
            else if (strUrl.charAt(0) != '/')
                strURI = strContextPath + '/' + strUrl;
            else
                strURI = strContextPath + strUrl;
        }
        sbufUrl.append(strURI);

        return sbufUrl.toString();
    }

    /**
     * 判断某个文件的文件名是图片文件名
     * @param strFileName -
     * @return boolean
     */
    public static boolean isPictureFileName(String strFileName)
    {
        String strExt;
        // The extension is lowercased, so the check ignores case; "PHOTO.JPG" matches "jpg".
        strExt = FileOperation.getFileExtFromStr(strFileName).toLowerCase();

        if (strExt.equals("ico"))
            return true;
        if (strExt.equals("gif"))
            return true;
        if (strExt.equals("jpg"))
            return true;
        if (strExt.equals("jpe"))
            return true;
        if (strExt.equals("jpeg"))
            return true;
        if (strExt.equals("jfif"))
            return true;
        if (strExt.equals("png"))
            return true;
        if (strExt.equals("bmp"))
            return true;
        if (strExt.equals("dib"))
            return true;
        if (strExt.equals("tif"))
            return true;
        if (strExt.equals("tiff"))
            return true;

        return false;
    }

    /**
     * 主程序，输出时间值与时间的对应关系
     * @param arrayArg - 命令行参数
     */
    public static void main(String[] arrayArg)
    {
        Executable objArg = Executable.parseCmdArg(arrayArg);
        long lTime;

        // A numeric -time of zero or more prints that millisecond value as a local date (skipped
        // for 0) and then the current time. Otherwise the argument is read as text and converted
        // to milliseconds through StringUtils.toDate.
        if ((lTime = objArg.getArgLong("-time", -1)) >= 0)
        {
            if (lTime > 0)
                System.out.println("  时间值：" + lTime + "\t的时间为："
                        + new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS").format(new Date(lTime)));
            lTime = System.currentTimeMillis();
            System.out.println("当前时间："
                    + new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS").format(new Date(lTime)) + "\t时间值：" + lTime);
        }
        else
        {
            String strTime;
            if ((strTime = objArg.getArg("-time", null)) != null)
            {
                Date objTime = StringUtils.toDate(strTime);
                if (objTime == null)
                    System.out.println("时间格式不正确！");
                else
                {
                    System.out.println("输入时间：" + strTime + "\t时间值：" + objTime.getTime());
                    lTime = System.currentTimeMillis();
                    System.out.println("当前时间："
                            + new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS").format(new Date(lTime)) + "\t时间值："
                            + lTime);
                }
            }
        }
    }// end of main

    /**
     * @return difference in days. The method computes number of days between date1 and date2. If
     *         date1 is after date2, difference in days will be positive else negative
     */
    public static long differenceInDays(Calendar date1, Calendar date2)
    {

        if (date1 == null || date2 == null)
        {
            return 0;
        }
        long result = 0;

        // 86,400,000 ms fits in an int, so this product does not overflow before it is widened to
        // long.
        long msPerDay = 24 * 60 * 60 * 1000;

        long date1Milliseconds = date1.getTime().getTime();
        long date2Milliseconds = date2.getTime().getTime();

        long gap = date1Milliseconds - date2Milliseconds;

        // Partial days round away from zero: a gap of 1.5 days gives 2, -1.5 gives -2, exactly 2
        // days gives 2, and even 1 ms gives 1. Days are counted as fixed 24-hour spans, with no
        // calendar-day logic.
        if (gap > 0)
        {
            result = (gap % msPerDay == 0) ? gap / msPerDay : gap / msPerDay + 1;
        }
        else if (gap < 0)
        {
            result = (gap % msPerDay == 0) ? gap / msPerDay : gap / msPerDay - 1;
        }

        return result;
    }

    /**
     * Same rounding as the Calendar variant, using the Date epoch milliseconds directly; either
     * argument null gives 0.
     */
    public static long differenceInDays(Date date1, Date date2)
    {
        if (date1 == null || date2 == null)
        {
            return 0;
        }
        long result = 0;

        long msPerDay = 24 * 60 * 60 * 1000;

        long date1Milliseconds = date1.getTime();
        long date2Milliseconds = date2.getTime();

        long gap = date1Milliseconds - date2Milliseconds;

        if (gap > 0)
        {
            result = (gap % msPerDay == 0) ? gap / msPerDay : gap / msPerDay + 1;
        }
        else if (gap < 0)
        {
            result = (gap % msPerDay == 0) ? gap / msPerDay : gap / msPerDay - 1;
        }

        return result;
    }
    /**
     * 发送系统错误消息
     */
    public static void sendSystemErrorMessage(String serviceName, String msg, boolean force)
    {
        // The title is the class-load prefix followed by the service name. The message and the
        // force flag are passed on unchanged to SystemNotifyUtils.
        SystemNotifyUtils.sendSystemErrorMessage(String.format(g_msgTitleTemplate, serviceName), msg, force);
    }
}// end of class Utility
