/*
 * Declares what a request handler implements: setup with the servlet, a boolean pre-check,
 * handling that returns a ModelAndView, a post step that receives a ModelAndView, plus multipart
 * parsing, verification and a cache flag.
 */
package com.lornelor.appframework.servlets;

import com.oreilly.servlet.MultipartRequest;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler {
	boolean preHandle(HttpServletRequest request, HttpServletResponse response, RequestSession session) throws HandlerException;
	void postHandle(HttpServletRequest request, HttpServletResponse response, RequestSession session, ModelAndView modelandview) throws HandlerException;
	ModelAndView handle(HttpServletRequest request, HttpServletResponse response, RequestSession session) throws HandlerException;
	void initHandle(HttpServletRequest request, HttpServletResponse response, Servlet servlet) throws HandlerException;
	MultipartRequest initMultipartRequest(HttpServletRequest request);
	String process_verify(HttpServletRequest request, boolean isall, String teid, String[] ruletypes);
	boolean isNoCache();	
}
