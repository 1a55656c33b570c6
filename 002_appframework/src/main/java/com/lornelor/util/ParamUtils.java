/*
 * Reads servlet request parameters and attributes and turns them into strings, string arrays,
 * booleans or ints. Both getParameter overloads go through check, so plain and multipart requests
 * follow one empty-string rule. Boolean and int parsing is handed to StringUtils.toBool,
 * Util.isTrue/isFalse and Util.toInteger, which return the caller's default for missing or
 * unrecognised values.
 */
package com.lornelor.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.oreilly.servlet.MultipartRequest;

/**
 * 请求参数与属性的读取
 */
public class ParamUtils {
    private ParamUtils() {
    }

    /**
     * 取参数值
     * @param request
     * @param strName
     * @param bEmptyStringsOK 为false时空串返回null
     * @return
     */
    public static String getParameter(HttpServletRequest request, String strName, boolean bEmptyStringsOK) {
        return check(request.getParameter(strName), bEmptyStringsOK);
    }

    /**
     * 取上传请求中的参数值
     * @param request
     * @param strName
     * @param bEmptyStringsOK 为false时空串返回null
     * @return
     */
    public static String getParameter(MultipartRequest request, String strName, boolean bEmptyStringsOK) {
        return check(request.getParameter(strName), bEmptyStringsOK);
    }

    private static String check(String value, boolean bEmptyStringsOK) {
        // Only a zero-length string becomes null; a blank such as " " has length 1 and passes
        // through unchanged, and null stays null whatever the flag.
        if (value != null && value.length() == 0 && !bEmptyStringsOK) {
            return null;
        }
        return value;
    }

    /**
     * 取同名参数的全部值，没有时返回空数组
     * @param request
     * @param strName
     * @param bEmptyStringsOK 为false时去掉空串
     * @return
     */
    public static String[] getParameters(HttpServletRequest request, String strName, boolean bEmptyStringsOK) {
        String[] values = request.getParameterValues(strName);
        if (values == null) {
            // A missing parameter gives a zero-length array, so callers can loop without a null
            // check.
            return new String[0];
        }
        if (bEmptyStringsOK) {
            return values;
        }
        // Filtering keeps the original order; e.g. values {"a", "", "b"} with the flag false give
        // {"a", "b"}.
        List<String> list = new ArrayList<String>(values.length);
        for (String v : values) {
            if (v != null && v.length() > 0) {
                list.add(v);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * 取布尔参数（true/yes/y/on/1为真，false/no/n/off/0为假），其它返回缺省值
     * @param request
     * @param strName
     * @param bDefault
     * @return
     */
    public static boolean getBooleanParameter(HttpServletRequest request, String strName, boolean bDefault) {
        return StringUtils.toBool(request.getParameter(strName), bDefault);
    }

    /**
     * 取布尔属性（Boolean、数值或文本），其它返回缺省值
     * @param request
     * @param strName
     * @param bDefault
     * @return
     */
    public static boolean getBooleanAttribute(HttpServletRequest request, String strName, boolean bDefault) {
        Object value = request.getAttribute(strName);
        // The attribute is tested for truth first, then for falsehood; a null attribute or text
        // like "maybe" fits neither and falls through to bDefault.
        if (Util.isTrue(value)) {
            return true;
        }
        if (Util.isFalse(value)) {
            return false;
        }
        return bDefault;
    }

    /**
     * 取整数参数，缺少或不是整数时返回缺省值
     * @param request
     * @param strName
     * @param nDefault
     * @return
     */
    public static int getIntParameter(HttpServletRequest request, String strName, int nDefault) {
        return Util.toInteger(request.getParameter(strName), nDefault);
    }
}
