/*
 * Base class for request actions. Per the existing comments, a caller runs preInvoke as a gate,
 * then process, then postInvoke. The base process always throws FWException, so any subclass that
 * is actually invoked must override it. The other hooks return neutral defaults: no multipart
 * request, not initialized, validation passes, and no verify result.
 */
package com.lornelor.appframework.action;

import com.lornelor.appframework.servlets.RequestSession;
import com.lornelor.appframework.util.FWException;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;
import com.oreilly.servlet.MultipartRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * 该类为所有Action类的基类。
 *
 */
public class Action {
  /** 该变量标识该Action是否可不使用缓存，由子类重设*/
  private boolean noCache = true;

  public Action() {
  }

  public MultipartRequest initMultipartRequest(HttpServletRequest request) {
    return null;
  }

  public boolean isInitialize() {
    return false;
  }

  public boolean isNoCache() {
    return noCache;
  }

  public void setIsNoCache(boolean noCache) {
    this.noCache = noCache;
  }
  /**
	 * 在调用process前的验证。
	 *
	 * @return 是否验证通过。如果通过继续调用process，否则不会调用process且
	 * 不会使用模版。
	 */
  public boolean preInvoke(GeneralHttpServletRequest req) {
    return true;
  }

  public String process(GeneralHttpServletRequest req, GeneralHttpServletResponse rsp, RequestSession ses) throws Exception {
    // Reaching this line means the subclass did not override process, so callers get an
    // FWException rather than a null result.
    throw new FWException("必须重载process()方法！");
  }

  /**
	 * 在调用process后调用，以清除一些缓冲操作
	 */
  public void postInvoke(RequestSession session, boolean clearall) {
  }

  public String process_verify(GeneralHttpServletRequest req, boolean isDel, String dStr, String[] ssItem) {
    return null;
  }


}
