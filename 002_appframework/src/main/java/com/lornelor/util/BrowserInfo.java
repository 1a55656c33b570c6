/*
 * Classifies the request's User-Agent header once, at construction, into a browser type using
 * case-sensitive substring checks. A missing header is treated as empty and yields TYPE_OTHER.
 */
package com.lornelor.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 由请求的User-Agent判断浏览器类型
 */
public class BrowserInfo {
    /**
     * 浏览器类型
     */
    public static enum BROWSER_TYPE {
        TYPE_IE, TYPE_FIREFOX, TYPE_CHROME, TYPE_SAFARI, TYPE_OPERA, TYPE_OTHER
    }

    private final BROWSER_TYPE m_type;

    public BrowserInfo(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        m_type = parse(agent != null ? agent : "");
    }

    /**
     * Tests run in a fixed order because agents embed each other's tokens: Trident marks IE, and
     * an Opera agent carrying OPR/ also contains Chrome/, so Opera must be checked before Chrome.
     */
    private static BROWSER_TYPE parse(String agent) {
        if (agent.indexOf("MSIE") >= 0 || agent.indexOf("Trident/") >= 0) {
            return BROWSER_TYPE.TYPE_IE;
        }
        if (agent.indexOf("Firefox/") >= 0) {
            return BROWSER_TYPE.TYPE_FIREFOX;
        }
        if (agent.indexOf("Opera") >= 0 || agent.indexOf("OPR/") >= 0) {
            return BROWSER_TYPE.TYPE_OPERA;
        }
        // Chrome的User-Agent也含Safari，须先判断
        if (agent.indexOf("Chrome/") >= 0 || agent.indexOf("CriOS/") >= 0) {
            return BROWSER_TYPE.TYPE_CHROME;
        }
        if (agent.indexOf("Safari/") >= 0) {
            return BROWSER_TYPE.TYPE_SAFARI;
        }
        return BROWSER_TYPE.TYPE_OTHER;
    }

    public BROWSER_TYPE getType() {
        return m_type;
    }
}
