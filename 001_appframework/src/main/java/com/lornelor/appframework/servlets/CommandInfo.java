/*
 * Records one request's path, client address, start and completion times for timing reports, and
 * sets itself as its own LinkedListNode payload so instances link into lists directly. IDs come
 * from a counter shared by all instances.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.model.util.Globals;
import com.lornelor.util.LinkedListNode;
import com.lornelor.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * 命令信息
 */
public class CommandInfo extends LinkedListNode<CommandInfo> {
	private static final long serialVersionUID = 1L;
	/**
	 * Advanced by the two constructors that take no ID, so the first ID issued is 1;
	 * CommandInfo(int) leaves it unchanged.
	 */
	private static int idCounter = 0;
	private int id;
	private boolean post;
	private long startTime;
	private long completeTime;
	private long lastWarnTime;
	private String uri;
	private String ip;
	
	/**
	 * 构造函数，自动分配ID
	 * @param b 是否post方法
	 */
	public CommandInfo(boolean b) {
		super(null, null, null);
		id = ++idCounter;
		post = b;
		m_object = this;
	}

	/**
	 * 命令信息构造函数
	 * @param request
	 * @param b 是否post方法
	 */
	public CommandInfo(HttpServletRequest request, boolean b) {
		super(null, null, null);
		startTime = System.currentTimeMillis();
		completeTime = 0;
		lastWarnTime = 0;
		// Fallback order: included path info, then the request's path info, then the servlet path
		// when there is no path info.
		uri = (String)request.getAttribute("javax.servlet.include.path_info");
		if (uri == null) 
			uri = request.getPathInfo();
		if (uri == null)
			uri = request.getServletPath();
		ip = request.getRemoteAddr();
		id = ++idCounter;
		post = b;
		m_object = this;
	}
	
	/**
	 * 构造函数，使用指定ID
	 */
	public CommandInfo(int i) {
		super(null, null, null);
		id = i;
		m_object = this;
	}
	
	public long getCompleteTime() {
		return completeTime;
	}
	
	public String getCompleteTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Globals.getLocale()).format(new Date(completeTime));
	}
	
	public final void setCompleteTime(long value) {
		completeTime = value;
	}
	
	public long getProcessTime() {
		// Until completion is set the time runs to now: start 1000 and complete 1500 give 500,
		// while complete 0 read at 1800 gives 800.
		return completeTime > 0 ? (completeTime - startTime) : System.currentTimeMillis() - startTime;
	}
	
	public String getProcessTimeStr() {
		long lt = completeTime > 0 ? (completeTime - startTime) : System.currentTimeMillis() - startTime;
		return StringUtils.timeToStr(lt);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public String getStartTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Globals.getLocale()).format(new Date(startTime));
	}
	
	public long getLastWarnTime() {
		return lastWarnTime;
	}
	
	public void setLastWarnTime(long value) {
		lastWarnTime = value;
	}
	
	public String getUri() {
		return uri;
	}
	
    public String getIp() {
		return ip;
	}
	
	public final int getId() {
		return id;
	}

	public final boolean isPost() {
		return post;
	}

}
