package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.FWException;

/**
 * 特定用途异常
 */
public class HandlerException extends FWException {
	public static final long serialVersionUID = 1L;
	private TableEntry.TableEntryForward forward;
	private String requestEvent;
	private CommandInfo commandInfo;
	
	/**
	 * @see java.lang.Throwable#Throwable()
	 */
	public HandlerException() {
		super();
	}

	/**
	 * @param message
	 * @param te
	 */
	public HandlerException(String message, TableEntry te) {
		super(message);
		this.setErrorForward(te);
	}

	/**
	 * @param cause
	 * @param te
	 */
	public HandlerException(Throwable cause, TableEntry te) {
		super(cause);
		this.setErrorForward(te);
	}

	/**
	 * @param code
	 * @param te
	 */
	public HandlerException(int code, TableEntry te) {
		super(code);
		this.setErrorForward(te);
	}

	/**
	 * @param message
	 * @param code
	 * @param te
	 */
	public HandlerException(String message, int code, TableEntry te) {
		super(message, code);
		this.setErrorForward(te);
	}

	/**
	 * 除了异常，还保存命令信息、请求错误时的动作标识及转向
	 * @param commandInfo
	 * @param message
	 * @param requestEvent
	 * @param forward
	 */
	public HandlerException(CommandInfo commandInfo, String message, String requestEvent, TableEntry.TableEntryForward forward) {
		// Unlike the TableEntry constructors, this one stores the given forward directly and does
		// not look up "error".
		super(message);
		this.commandInfo = commandInfo;
		this.requestEvent = requestEvent;
		this.forward = forward;
	}

	/**
	 * @param cause
	 * @param code
	 * @param te
	 */
	public HandlerException(Throwable cause, int code, TableEntry te) {
		super(cause, code);
		this.setErrorForward(te);
	}

	/**
	 * @param cause
	 * @param message
	 * @param code
	 * @param te
	 */
	public HandlerException(Throwable cause, String message, int code, TableEntry te) {
		super(cause, message, code);
		this.setErrorForward(te);
	}

	/**
	 * 取得ModelAndView
	 * 一般用来输出错误信息
	 * @return 命令信息与转向对应的ModelAndView
	 */
	public ModelAndView getModelAndView(){
		// Constructors other than the CommandInfo one leave commandInfo null. The constructors
		// without a TableEntry also leave forward null.
		return ModelAndView.getModelAndView(this.commandInfo, this.forward);
	}
	
	/**
	 * 取得请求错误时的动作标识
	 * @return 动作名
	 */
	public String getRequestEvent(){
		return this.requestEvent;
	}
	
	private final void setErrorForward(TableEntry te){
		// The forward is the entry's "error" forward. A null entry leaves forward null.
		if(te != null)
			this.forward = te.getForward("error", false);
	}
}
