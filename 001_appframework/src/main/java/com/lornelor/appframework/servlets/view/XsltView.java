/*
 * Writes an XMLPage to the response, transformed by an XSL stylesheet as text/html. When the
 * request parameter "showXML" is true, it uses "/xsl/iden.xsl" and text/xml instead. Unless the
 * request attribute "xmlNoVar" is true, it first adds the app map name, servlet path, and request
 * and session attributes to the page. Session entries are tagged with "ss". The page object is
 * kept in a field, so every render call adds to the same instance.
 */
package com.lornelor.appframework.servlets.view;

import com.lornelor.appframework.servlets.CommandInfo;
import com.lornelor.appframework.servlets.TableEntry;
import com.lornelor.appframework.servlets.View;
import com.lornelor.appframework.servlets.XMLPage;
import com.lornelor.appframework.util.FWException;
import com.lornelor.util.ParamUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XSLT视图模型。
 */
public class XsltView implements View {

    /** 日志记录器 */
    private static final Logger LOGGER = LoggerFactory.getLogger(XsltView.class.getName());

    public static final String PARAMETER_NAME_SHOW_XML = "showXML";

    public static final String XSL_PATH_SHOW_XML = "/xsl/iden.xsl";

    public static final String XML_ATTRIBUTE_NAME_SESSION = "ss";

    /** 设置后不对XMLDOM进行处理变量，XSL直接处理展现。 */
    public static final String ATTRIBUTE_NAME_XML_NO_VARIABLE = "xmlNoVar";
    public static final String ATTRIBUTE_NAME_XMLPAGE = "xmlPage";


    private CommandInfo commandInfo;
    private XMLPage xmlPage;
    private String xslPath;

    /**
     * page may be null. An empty XMLPage is then created on the first render and kept.
     */
    public XsltView(CommandInfo commandInfo, XMLPage page, String xslPath) {
        this.commandInfo = commandInfo;
        this.xmlPage = page;
        this.xslPath = xslPath;
    }

    @Override
    public void render(
            String appMapName,
            String encoding,
            ServletConfig config,
            Map<String, ?> pageParameters,
            HttpServletRequest request,
            HttpServletResponse response) throws FWException, IOException {
        if (xmlPage == null) {
            xmlPage = new XMLPage();
        }
        boolean showXML = ParamUtils.getBooleanParameter(request, PARAMETER_NAME_SHOW_XML, false);
        if (showXML) {
            response.setContentType("text/xml; charset=" + encoding);
            LOGGER.debug("{}显示XML数据", commandInfo != null ? String.format("%s\t", commandInfo.getId()) : "");
        } else {
            response.setContentType("text/html; charset=" + encoding);
        }
        // The encoding is set both in the content type and on the response before the output
        // stream is taken below.
        response.setCharacterEncoding(encoding);

        if (!ParamUtils.getBooleanAttribute(request, ATTRIBUTE_NAME_XML_NO_VARIABLE, false)) {
            // 有requestAttribute设置取消获取requet和session变量，则不做处理，直接将XML展现到浏览器。
            addRequestAndSessionElements(appMapName, xmlPage, request);
        }
        // The page content is written straight to the response output stream.
        xmlPage.toHTML(showXML ? XSL_PATH_SHOW_XML : xslPath, response.getOutputStream());
    }

    /**
     * 将request中的attribute和session中的attribute添加到XML数据中。
     * @param appMapName 应用映射名称
     * @param xmlPage XML文档
     * @param request HttpServletRequest
     */
    private final void addRequestAndSessionElements(String appMapName, XMLPage xmlPage, HttpServletRequest request) {
        // Passing false never creates a session. With no session, only request data is added.
        HttpSession session = request.getSession(false);
        // 将基本信息写入XML数据
        xmlPage.addPageElement("appMapName", appMapName);
        xmlPage.addPageElement("basePath", request.getServletPath());

        Enumeration<?> enumeration = request.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            String name = (String) enumeration.nextElement();
            // Skips the attribute named "xmlPage".
            if (ATTRIBUTE_NAME_XMLPAGE.equals(name)) {
                continue;
            }
            Object value = request.getAttribute(name);
            // Values that XMLPage treats as XML objects, and TableEntry values, are left out. A
            // failure on one attribute is logged and the loop moves on to the next.
            if (!XMLPage.isXMLObject(value) && !(value instanceof TableEntry)) {
                try {
                    xmlPage.addPageElement(name, value);
                } catch (FWException ex) {
                    LOGGER.error("添加request变量：{}到XML数据失败：{}", name, ex.getMessage());
                }
            }
        }
        if (session != null) {
            enumeration = session.getAttributeNames();
            Object value;
            while (enumeration.hasMoreElements()) {
                String name = (String) enumeration.nextElement();
                value = session.getAttribute(name);
                if (!XMLPage.isXMLObject(value) && !(value instanceof TableEntry)) {
                    try {
                        // Session values are added after request values. Each one is flagged with
                        // the "ss" attribute so the XML shows it came from the session.
                        xmlPage.addPageElement(name, value).setAttribute(XML_ATTRIBUTE_NAME_SESSION, true);
                    } catch (FWException ex) {
                        LOGGER.error("添加sessiong变量：{}到XML数据失败：{}", name, ex.getMessage());
                    }
                }
            }
        }
    }
}
