/*
 * Renders a request by forwarding it to a JSP inside the web application, switching to the
 * fallback page when the main page has no real file or the file is empty. If the chosen file still
 * does not exist, it hands off to a RedirectView for the page configured under
 * "system.http.exception.redirect.page", unless that page is the current request. A failed
 * forward, or a missing dispatcher, is logged and then ends in the same configured redirect.
 * Forward errors are appended to the request attribute "msg".
 */
package com.lornelor.appframework.servlets.view;

import com.lornelor.appframework.servlets.CentralServlet;
import com.lornelor.appframework.servlets.CommandInfo;
import com.lornelor.appframework.servlets.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSP视图模型。
 */
public class JspView implements View {

    /** 日志记录器 */
    private static final Logger LOGGER = LoggerFactory.getLogger(XsltView.class.getName());

    private CommandInfo commandInfo;
    /** 页面名称 */
    private String name;

    /**
     * JSP页面路径，相对于web的根目录
     * @see #fallbackPage
     */
    private String page;

    /**
     * 备用页面路径，当jsp文件无对应实体文件或实体文件为空时使用的页面。<br>
     * null时不使用该页面。
     * @see #page
     */
    private String fallbackPage;

    /**
     * A null fallbackPage turns the fallback off, so a missing or empty main page goes straight to
     * the existence check below.
     */
    public JspView(CommandInfo commandInfo, String name, String page, String fallbackPage) {
        this.commandInfo = commandInfo;
        this.name = name;
        this.page = page;
        this.fallbackPage = fallbackPage;
    }

    @Override
    public void render(
            String appMapName,
            String encoding,
            ServletConfig config,
            Map<String, ?> pageParameters,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        boolean forwarded = false;
        // getRealPath returns null when the container cannot map the path to a file, so path may
        // be null here.
        String path = config.getServletContext().getRealPath(page);

        String realPage;
        File pageFile;
        // The fallback is taken when the real path is null or empty, the file is missing, or it
        // has zero bytes. Short-circuiting means pageFile is only built for a non-empty path.
        // Example: "/a.jsp" exists with 0 bytes and the fallback is "/b.jsp", so realPage becomes
        // "/b.jsp".
        if ((path == null || path.length() == 0 || !(pageFile = new File(path)).exists() || pageFile.length() == 0) && fallbackPage != null) {
            path = config.getServletContext().getRealPath(fallbackPage);
            realPage = fallbackPage;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}使用备用页面：{}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", fallbackPage);
            }
        } else {
            realPage = page;
        }

        // With a null path, no file check is possible and the code goes straight to the dispatcher
        // with realPage.
        if (path != null) {
            pageFile = new File(path);
            // This checks only that the file exists. Without a fallback, an empty main page passes
            // and is still forwarded.
            if (!pageFile.exists()) {
                // 此处在页面不存在的时候需要统一返回一个错误页面。
                String redirectPath = CentralServlet.getConfigurationPage(
                        request,
                        "system.http.exception.redirect.page",
                        null);
                LOGGER.error("{}需要访问的文件{}不存在，跳转到错误页：{}",
                        commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "",
                        pageFile.getAbsolutePath(),
                        redirectPath);
                // Stops a redirect to the error page from the error page itself. It checks the
                // path info and the servlet path, with and without a leading slash. Example:
                // redirectPath "error.jsp" and servlet path "/error.jsp" throws instead.
                if (!redirectPath.equals(request.getPathInfo()) && !('/' + redirectPath).equals(request.getServletPath()) && !redirectPath.equals(request.getServletPath())) {
                    new RedirectView(commandInfo, redirectPath).render(appMapName, encoding, config, pageParameters, request, response);
                } else {
                    throw new RuntimeException("错误页面无效：" + redirectPath);
                }
                // Returns so that no forward is attempted after the redirect has been rendered.
                return;
            }
        }

        // The dispatcher takes the context-relative page path, not the file-system path resolved
        // above.
        RequestDispatcher dispatcher = request.getRequestDispatcher(realPage);
        if (dispatcher != null) {
            try {
                dispatcher.forward(request, response);
                // forwarded is set only when forward returns normally. Every catch below leaves it
                // false, so the configured redirect runs afterwards.
                forwarded = true;
            } catch (IllegalStateException ex) {
                // Each catch appends its message to any earlier "msg" with a space, such as "a"
                // then "b" giving "a b". The log shows the view name for the main page and the
                // path for the fallback.
                String msg = (String) request.getAttribute("msg");
                LOGGER.info("{}页面{}展现异常：{}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", realPage.equals(this.page)?name:realPage, ex.getMessage());
                request.setAttribute("msg", msg == null ? ex.getMessage() : (msg + ' ' + ex.getMessage()));
            } catch (SocketException ex) {
                String msg = (String) request.getAttribute("msg");
                LOGGER.debug("{}{}网络异常：{}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", realPage.equals(this.page)?name:realPage, ex.getMessage());
                request.setAttribute("msg", msg == null ? ex.getMessage() : (msg + ' ' + ex.getMessage()));
            } catch (FileNotFoundException ex) {
                String msg = (String) request.getAttribute("msg");
                String uri = request.getRequestURI();
                LOGGER.error("{}请求 {} 的 {} 页面不存在！({})", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", uri, realPage.equals(this.page)?name:realPage, realPage, ex);
                request.setAttribute("msg", msg == null ? ex.getMessage() : (msg + ' ' + ex.getMessage()));
            } catch (ServletException ex) {
                String msg = (String) request.getAttribute("msg");
                LOGGER.error("{}{} 页面运行错误！({}) {}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", realPage.equals(this.page)?name:realPage, realPage, ex.getMessage(), ex);
                request.setAttribute("msg", msg == null ? ex.getMessage() : (msg + ' ' + ex.getMessage()));
            } catch (Throwable t) {
                String msg = (String) request.getAttribute("msg");
                LOGGER.error("{}{} JSP运行异常！({})：{}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", realPage.equals(this.page)?name:realPage, realPage, t.getMessage(), t);
                request.setAttribute("msg", msg == null ? t.getMessage() : String.format("%s %s", msg, t.getMessage()));
            }
        } else {
            LOGGER.info("{}404 页面找不到：{}", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "", realPage);
            // forwarded stays false here, so after the 404 is sent the configured redirect page is
            // still rendered below.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, realPage);
        }
        if (!forwarded) {
            // 如果无法forward，则重定向到一个已知的页面。
            String redirectPath = CentralServlet.getConfigurationPage(
                    request,
                    "system.http.exception.redirect.page",
                    null);
            new RedirectView(commandInfo, redirectPath).render(appMapName, encoding, config, pageParameters, request, response);
        }
    }
}
