/*
 * Request wrapper that serves parameters from a parsed MultipartRequest when one is present, and
 * otherwise from the wrapped request. When both exist the two sources are merged, with multipart
 * values taking precedence. A static helper also picks the client address from proxy headers.
 */
package com.lornelor.util;

import com.oreilly.servlet.MultipartRequest;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 上传请求的封装：参数从MultipartRequest读取，客户端地址考虑代理转发的请求头。
 */
public class MultipartHttpServletRequest extends HttpServletRequestWrapper {
    private MultipartRequest multipartRequest;

    /**
     * @param multipartRequest 已解析的上传请求，可为null
     * @param request 原请求
     */
    public MultipartHttpServletRequest(MultipartRequest multipartRequest, HttpServletRequest request) {
        super(request);
        this.multipartRequest = multipartRequest;
    }

    public MultipartRequest getMultipartRequest() {
        return multipartRequest;
    }

    /**
     * 客户端地址：代理转发时取X-Forwarded-For的第一个地址或X-Real-IP，否则为连接地址。
     * @param request 请求
     * @return 客户端IP
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        // Precedence is X-Forwarded-For, then X-Real-IP, then the connection address, and an empty
        // or unknown header is skipped. From a forwarded chain only the first comma-separated
        // entry is returned, trimmed.
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && (ip = ip.trim()).length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
            int k = ip.indexOf(',');
            return k > 0 ? ip.substring(0, k).trim() : ip;
        }
        ip = request.getHeader("X-Real-IP");
        if (ip != null && (ip = ip.trim()).length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return request.getRemoteAddr();
    }

    public String getParameter(String name) {
        // A multipart value wins; the wrapped request is consulted only when it is missing.
        String value = multipartRequest != null ? multipartRequest.getParameter(name) : null;
        return value != null ? value : super.getParameter(name);
    }

    public String[] getParameterValues(String name) {
        // The whole array comes from one source; values from the two sources are never combined.
        String[] values = multipartRequest != null ? multipartRequest.getParameterValues(name) : null;
        return values != null ? values : super.getParameterValues(name);
    }

    @SuppressWarnings("unchecked")
    public Enumeration<String> getParameterNames() {
        if (multipartRequest == null) {
            return super.getParameterNames();
        }
        // The LinkedHashSet lists multipart names first and drops any name that appears in both
        // sources.
        Set<String> names = new LinkedHashSet<String>();
        for (Enumeration<?> e = multipartRequest.getParameterNames(); e.hasMoreElements();) {
            names.add((String) e.nextElement());
        }
        names.addAll(Collections.list(super.getParameterNames()));
        return Collections.enumeration(names);
    }

    public Map<String, String[]> getParameterMap() {
        if (multipartRequest == null) {
            return super.getParameterMap();
        }
        Map<String, String[]> map = new HashMap<String, String[]>();
        // Built from the merged names and getParameterValues, so every entry follows the same
        // precedence. The map is rebuilt on each call and is unmodifiable.
        for (Enumeration<String> e = getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            map.put(name, getParameterValues(name));
        }
        return Collections.unmodifiableMap(map);
    }
}
