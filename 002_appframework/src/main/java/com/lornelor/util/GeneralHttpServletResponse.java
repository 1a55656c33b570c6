/*
 * Wraps a response to carry the IIS gzip flag and the URL prefix to handlers. It also remembers
 * which output the handler obtained, so close can finish exactly that one and leave an untouched
 * response available for rendering a view afterwards.
 */
package com.lornelor.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 处理方法得到的响应：带访问地址前缀与IIS Gzip修正设置，处理结束时关闭已使用的输出流。
 */
public class GeneralHttpServletResponse extends HttpServletResponseWrapper {
    private boolean fixIisGzip;
    private String urlPrefix;
    private boolean closeOutput;
    private ServletOutputStream out;
    private PrintWriter writer;

    /**
     * @param response 原响应
     * @param fixIisGzip 是否修正IIS端口转发时的Gzip问题（system.http.fix.iis.gzip.enable）
     * @param urlPrefix 外部访问地址前缀（system.url.prefix）
     * @param closeOutput close时是否关闭输出流，否则只刷新
     */
    public GeneralHttpServletResponse(HttpServletResponse response, boolean fixIisGzip, String urlPrefix, boolean closeOutput) {
        super(response);
        this.fixIisGzip = fixIisGzip;
        this.urlPrefix = urlPrefix;
        this.closeOutput = closeOutput;
    }

    public boolean isFixIisGzip() {
        return fixIisGzip;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Saving the stream tells close that output was taken; each call overwrites the saved
        // reference.
        return out = super.getOutputStream();
    }

    public PrintWriter getWriter() throws IOException {
        return writer = super.getWriter();
    }

    /**
     * 关闭（或刷新）处理方法使用过的输出，没有输出时不做处理，以便之后显示视图。
     */
    public void close() {
        // An IOException from the stream, such as one caused by a disconnected client, is
        // swallowed, so close never throws it.
        try {
            // The writer is preferred when both were obtained. closeOutput chooses between closing
            // the output and only flushing it, which leaves the stream open.
            if (writer != null) {
                if (closeOutput) {
                    writer.close();
                } else {
                    writer.flush();
                }
            } else if (out != null) {
                if (closeOutput) {
                    out.close();
                } else {
                    out.flush();
                }
            }
        } catch (IOException e) {
            // 客户端已断开
        }
    }
}
