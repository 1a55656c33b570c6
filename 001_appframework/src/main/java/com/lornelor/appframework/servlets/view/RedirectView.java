/*
 * Sends the request on to a target page, either as an HTTP redirect or as a server-side forward.
 * CentralServlet.getRealPage first resolves the page and reports, through a one-element array,
 * whether the result already holds the context path. A URL with a scheme before any slash is
 * redirected. A path starting with a slash is redirected when flagged, otherwise forwarded without
 * the context path. A relative path is forwarded unless flagged. When the request URI already ends
 * with the page, it logs a loop and does nothing.
 */
package com.lornelor.appframework.servlets.view;

import com.lornelor.appframework.servlets.CentralServlet;
import com.lornelor.appframework.servlets.CommandInfo;
import com.lornelor.appframework.servlets.View;
import com.lornelor.util.MultipartHttpServletRequest;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重定向视图模型。
 */
public class RedirectView implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedirectView.class.getName());

    private CommandInfo commandInfo;
    /** 需要重定向的页面路径，支持forward */
    private String page;

    /**
     * A null page makes render do nothing at all, not even log.
     */
    public RedirectView(CommandInfo commandInfo, String page) {
        this.commandInfo = commandInfo;
        this.page = page;
    }

    @Override
    public void render(
            String appMapName,
            String encoding,
            ServletConfig config,
            Map<String, ?> pageParameters,
            HttpServletRequest request,
            HttpServletResponse response) {
        // Loop guard. Example: URI "/app/err.jsp" and page "err.jsp" match, so nothing is sent and
        // the loop is logged below.
        if (page != null && !request.getRequestURI().endsWith(page)) {
            try {
                // One-element array used as an out parameter that getRealPage fills with the
                // context-path flag.
                boolean containsContextPath[] = new boolean[1];
                String realPath = CentralServlet.getRealPage(commandInfo, request, page, true, containsContextPath);
                int idx = realPath.indexOf("://");
                boolean absolute = false;
                if (idx > 0) {
                    // 绝对路径
                    int idx1 = realPath.indexOf('/');
                    if ((idx1 < 0 || idx1 >= idx)) {
                        absolute = true;
                    }
                }
                if (absolute) {
                    if (realPath.indexOf("://./") == idx) {
                        realPath = realPath.substring(idx + 4);
                    }
                    CentralServlet.sendRedirect(request, response, realPath);
                } else {
                    RequestDispatcher dispatcher;
                    if (realPath.indexOf('/') == 0) {
                        String contextPath = request.getContextPath();
                        if (containsContextPath[0]) {
                            // Adds the context path when it is missing. With context "/app",
                            // "/home" is redirected as "/app/home".
                            if (contextPath != null && contextPath.length() > 0 && !realPath.startsWith(contextPath)) {
                                CentralServlet.sendRedirect(request, response, String.format("%s%s", contextPath, realPath));
                                return;
                            }
                            CentralServlet.sendRedirect(request, response, realPath);
                            return;
                        } else {
                            // Forward paths are context-relative, so a leading context path is
                            // stripped: "/app/x.jsp" becomes "/x.jsp".
                            if (contextPath != null && contextPath.length() > 0 && realPath.startsWith(contextPath)) {
                                realPath = realPath.substring(contextPath.length());
                            }
                            // 以/开头的相对路径
                            if (realPath.startsWith(request.getServletPath())) {
                                // Forword到请求的同一应用中视为正常请求的一种
                                dispatcher = request.getRequestDispatcher(realPath);
                            } else {
                                // Compares the directory of "CS_cu" with the target's. "/m/a.jsp"
                                // and "/m/b.jsp" share "/m", so the forward uses just "b.jsp".
                                String cu = (String) request.getAttribute("CS_cu");
                                if (cu.substring(0, cu.lastIndexOf('/')).equals(realPath.substring(0, realPath.lastIndexOf('/')))) {
                                    // 同一目录下，使用不含目录的页面名
                                    dispatcher = request.getRequestDispatcher(realPath.substring(realPath.lastIndexOf('/') + 1));
                                } else {
                                    dispatcher = request.getRequestDispatcher(realPath);
                                }
                            }
                        }
                    } else {
                        // 相对路径
                        if (containsContextPath[0]) {
                            CentralServlet.sendRedirect(request, response, realPath);
                            return;
                        }
                        dispatcher = request.getRequestDispatcher(realPath);
                    }
                    dispatcher.forward(request, response);
                }
            } catch (IllegalStateException ex) {
                // A response that is already committed is logged only at debug level, and no
                // fallback redirect is tried.
                LOGGER.debug("{}重定向{}失败IP：{}({}) {}",
                        commandInfo != null ? String.valueOf(commandInfo.getId()) + '\t' : "",
                        page,
                        request.getRemoteAddr(),
                        MultipartHttpServletRequest.getRemoteAddr(request),
                        ex.getMessage());
            } catch (Exception ex) {
                LOGGER.error("{}重定向{}失败,IP：{}({}) {}",
                        commandInfo != null ? String.valueOf(commandInfo.getId()) + '\t' : "",
                        page,
                        request.getRemoteAddr(),
                        MultipartHttpServletRequest.getRemoteAddr(request),
                        ex.getMessage(), ex);
                // Last resort: a plain redirect to the unresolved page. Any failure here is
                // dropped, so render never throws from this path.
                try {
                    CentralServlet.sendRedirect(request, response, page);
                } catch (Exception ex1) {
                    // ignore
                }
            }
        } else if (page != null) {
            LOGGER.error("{}发现死循环的重定向：{}", commandInfo != null ? String.valueOf(commandInfo.getId()) + '\t' : "", page);
        }
    }
}
