/*
 * Extends the multipart wrapper so plain and upload requests read parameters the same way, and
 * lets a supplied ServletContext replace the one from the wrapped request.
 */
package com.lornelor.util;

import com.oreilly.servlet.MultipartRequest;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 处理方法得到的请求：普通请求与上传请求的参数读法相同。
 */
public class GeneralHttpServletRequest extends MultipartHttpServletRequest {
    private ServletContext servletContext;

    /**
     * @param multipartRequest 已解析的上传请求，普通请求为null
     * @param request 原请求
     * @param servletContext Web应用上下文
     */
    public GeneralHttpServletRequest(MultipartRequest multipartRequest, HttpServletRequest request, ServletContext servletContext) {
        super(multipartRequest, request);
        this.servletContext = servletContext;
    }

    /**
     * Falls back to the wrapped request's context when none was supplied.
     */
    public ServletContext getServletContext() {
        return servletContext != null ? servletContext : super.getServletContext();
    }
}
