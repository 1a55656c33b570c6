/*
 * Adapts one Action and its TableEntry command configuration to the Handler interface of a
 * HandlerExecutionChain. initHandle runs any configured initialisation through a JSP PageContext
 * and refuses the request while the Action is still initialising. preHandle and postHandle
 * delegate to the Action's preInvoke and postInvoke. handle runs either the Action's own process
 * method or the method TableEntry selects, then asks the chain for the view named by the returned
 * string. The mainMethod flag is handed to each TableEntry call to choose which configured method
 * applies, and failures leave as HandlerException carrying the TableEntry.
 */
package com.lornelor.appframework.servlets.handler;

import com.lornelor.appframework.action.Action;
import com.lornelor.appframework.servlets.CommandInfo;
import com.lornelor.appframework.servlets.Handler;
import com.lornelor.appframework.servlets.HandlerException;
import com.lornelor.appframework.servlets.HandlerExecutionChain;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.util.GeneralHttpServletRequest;
import com.lornelor.util.GeneralHttpServletResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 约定Action的DoAction子方法处理接口封装。
 */
public class ActionHandler implements Handler {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ActionHandler.class.getName());

    /**
     * Page buffer size in bytes for the PageContext created in initHandle.
     */
    private final static int BUFFER_SIZE = 8192;

    private HandlerExecutionChain chain;
    private Action action;
    private CommandInfo commandInfo;
    private TableEntry tableEntry;
    /**
     * Handed to every TableEntry query so it answers for the request's main method or not.
     */
    private boolean mainMethod;

    /**
     * 约定Action的DoAction子方法处理接口构造函数。
     * @param chain 处理句柄的执行链。
     * @param action 所调用的约定Action。
     * @param commandInfo 命令分析实体对象。
     * @param tableEntry 命令对应的TableEntry实体。
     * @param mainMethod 是否为正常请求的主方法。
     */
    public ActionHandler(HandlerExecutionChain chain,
                         Action action,
                         CommandInfo commandInfo,
                         TableEntry tableEntry,
                         boolean mainMethod) {
        this.chain = chain;
        this.action = action;
        this.commandInfo = commandInfo;
        this.tableEntry = tableEntry;
        this.mainMethod = mainMethod;
    }


    /**
     * 执行Action约定的doAction预处理方法。
     * @param request 请求的Http请求对象
     * @param response 请求的Http响应对象
     * @return Action预处理方法的返回结果。
     * @throws com.lornelor.appframework.servlets.HandlerException 处理异常
     */
    public final boolean preHandle(HttpServletRequest request,
                                  HttpServletResponse response,
                                  com.lornelor.appframework.servlets.RequestSession requestSession) throws HandlerException {
        // The request must be a GeneralHttpServletRequest or the cast throws ClassCastException;
        // the boolean comes straight from the Action.
        return action.preInvoke((GeneralHttpServletRequest) request);
    }


    /**
     * 执行Action约定的doAction后处理方法。如果在前面生成了视图模式的结果，那么参数<code>mv</code>不为null，否则为null。
     * @param request 请求的Http请求对象
     * @param response 请求的Http响应对象
     * @param mv 在doAction方法中生成的视图结果
     * @throws HandlerException 处理异常
     */
    public final void postHandle(HttpServletRequest request,
                                 HttpServletResponse response,
                                 com.lornelor.appframework.servlets.RequestSession requestSession,
                                 com.lornelor.appframework.servlets.ModelAndView mv) throws HandlerException {
        // The Action learns only whether a view was produced, not the view itself.
        action.postInvoke(requestSession, mv != null);
    }


    /**
     * 调用TableEntry来实现doAction处理。
     * @param request 请求的Http请求对象
     * @param response 请求的Http响应对象
     * @return 返回在request上设置的视图结果
     * @throws HandlerException 处理异常，异常中附带命令对应的TableEntry。
     */
    public final com.lornelor.appframework.servlets.ModelAndView handle(HttpServletRequest request,
                                                                       HttpServletResponse response,
                                                                       com.lornelor.appframework.servlets.RequestSession requestSession)
             throws HandlerException {
        String cfn;

        try {
            // 默认方法时直接调用Action的process方法，否则通过TableEntry调用配置的方法
            if (action != null && tableEntry.isDefaultMethod(mainMethod)) {
                // process is used only when an Action exists; with a null action the TableEntry
                // path runs and receives null.
                cfn = action.process((GeneralHttpServletRequest) request, (GeneralHttpServletResponse) response, requestSession);
            } else {
                cfn = tableEntry.callMethod(action, mainMethod,
                                            (GeneralHttpServletRequest) request, (GeneralHttpServletResponse) response, requestSession);
            }
            // The name is stored before the view lookup, so it stays on the request even if
            // getModelAndView throws; such an exception falls to the Throwable branch.
            request.setAttribute("CS_cfn", cfn);
            return chain.getModelAndView(cfn, -1);
        } catch(com.lornelor.model.ModelException e) {
            // Model errors set msg for the error view, are logged only at trace level, and are
            // wrapped with error code 0.
            request.setAttribute("msg", "异常：" + e.getMessage());
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("{}\t数据处理异常：{}", requestSession.getRequestId(), e.getMessage(), e);
            throw new HandlerException(e, e.getMessage(), 0, tableEntry);
        } catch(com.lornelor.appframework.util.FWException e) {
            request.setAttribute("msg", "异常：" + e.getMessage());
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("{}\t处理异常：{}", requestSession.getRequestId(), e.getMessage(), e);
            // Framework errors keep their own error code in the HandlerException.
            throw new HandlerException(e, e.getMessage(), e.getErrorCode(), tableEntry);
        } catch(java.lang.reflect.InvocationTargetException e) {
            // Reflective calls report their errors as InvocationTargetException; the cause, when
            // present, is what gets put in msg, logged and wrapped.
            Throwable cause = e.getCause();
            request.setAttribute("msg", "异常：" + (cause != null ? cause.getMessage() : e.getMessage()));
            LOGGER.error("{}\t执行异常：{} - {}",
            		requestSession.getRequestId(),
            		(cause != null ? cause : e).getClass().getName(),
            		(cause != null ? cause : e).getMessage(),
            		(cause != null ? cause : e));
            throw new HandlerException(cause != null ? cause : e, tableEntry);
        } catch (Throwable e) {
            // Any other failure, including one from the view lookup, is logged and wrapped without
            // setting msg.
            LOGGER.error("{}\t其他异常：{} - {}",
            		requestSession.getRequestId(),
            		e.getClass().getName(),
            		e.getMessage(), e);
            throw new HandlerException(e, tableEntry);
        }
    }


    /**
     * 初始化预处理。
     * @param request 请求的Http请求对象
     * @param response 请求的Http响应对象
     * @param servlet 当前的Servlet服务对象。
     * @throws HandlerException 处理异常
     */
    @SuppressWarnings("deprecation")
	public final void initHandle(HttpServletRequest request,
                                 HttpServletResponse response,
                                 javax.servlet.Servlet servlet) throws HandlerException {
        // Only methods configured as needing init get a JSP page context and callInit; others go
        // straight to the initialising check.
        if (tableEntry.getMainMethodType(mainMethod) == TableEntry.TableEntryMethodType.METHOD_TYPE_MAIN_NEED_INIT) {
            // 需要初始化的主方法先调用初始化处理
            javax.servlet.jsp.JspFactory jspFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();
            if (jspFactory != null) {
            	// Arguments: no error page URL, no session required, an 8192-byte buffer with
            	// autoflush on.
            	javax.servlet.jsp.PageContext page = jspFactory.getPageContext(
                        servlet, request, response, null, false, BUFFER_SIZE, true);
            	try {
                    tableEntry.callInit(action, mainMethod, request, response, servlet.getServletConfig(), page);
                } catch(com.lornelor.appframework.util.FWException e) {
                	if (LOGGER.isTraceEnabled())
                    	LOGGER.trace("调用初始化异常：{}", e.getMessage(), e);
                    throw new HandlerException(e, e.getMessage(), e.getErrorCode(), tableEntry);
                }
            } else {
            	LOGGER.error("{}无法获得JSP处理工厂对象！请检查相关JAR包文件的设置是否正确！",
                        commandInfo != null ? commandInfo.getId() + "\t" : "");
                // Without a JspFactory the init method cannot be called, so the request is
                // refused.
                throw new HandlerException("JSP对象获取失败", tableEntry);
            }
        }
        
        // This check applies to every method type and runs after any init call.
        if (action.isInitialize()) {
            // Action初始化中时转向
            TableEntry.TableEntryForward forward = tableEntry.getForward("init", false);
            // The init forward is looked up with false as second argument; when absent the error
            // forward is used instead, and the exception carries that forward with the chain's
            // request event.
            if (forward == null) {
            	forward = tableEntry.getForward("error");
            }
            throw new HandlerException(commandInfo, 
            		"系统初始化中，请稍候重试！", 
                    chain.getRequestEvent(), forward);
        }
    }


    /**
     * 初始化MultipartRequest上传对象，由<code>Action</code>类决定。
     * 
     * @param request http请求对象。
     * @return 上传的MultipartRequest对象
     */
    public final com.oreilly.servlet.MultipartRequest initMultipartRequest(HttpServletRequest request) {
        // The Action alone decides how a multipart upload is parsed.
        return action.initMultipartRequest(request);
    }


    /**
     * 调用TableEntry中的doVerify方法。
     * @param request 请求的Http请求对象
     * @param ignerBtn 是否忽略'取消'按钮的验证
     * @param inputMethod 客户端的验证检测函数名。
     * @param verifyFileMethods 验证函数所依赖的Action方法列表。
     * @return 验证的返回结果
     */
    @SuppressWarnings("deprecation")
	public final String process_verify(HttpServletRequest request,
                                       boolean ignerBtn,
                                       String inputMethod,
                                       String[] verifyFileMethods) {
        // Same dispatch as handle: the Action's own process_verify for the default method,
        // otherwise the TableEntry's configured verify call; here the action must be non-null on
        // the default path.
        return tableEntry.isDefaultMethod(mainMethod) ? 
                action.process_verify((GeneralHttpServletRequest) request, ignerBtn, inputMethod, verifyFileMethods) :
                tableEntry.callVerify(action, mainMethod, (GeneralHttpServletRequest) request, ignerBtn, inputMethod, verifyFileMethods);
    }


    /**
     * 是否禁止后退缓存。
     * 
     * @return true为禁止后退缓存、否则允许后退缓存
     */
    public final boolean isNoCache() {
        return action.isNoCache();
    }

}
