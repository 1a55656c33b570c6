/*
 * Wraps a DOM document to read settings by dot-separated element paths and to write the document
 * back to a file. The constructors build or parse the document and set the loaded flag only on
 * success. findElement walks a path from the root using getChildNodes, and getProperty and the
 * typed getters turn the found element's trimmed text into strings, booleans or numbers through
 * StringUtils and Util. The static helpers work on any DOM node, not only this document. save
 * writes to the file given at construction or by setFileName.
 */
package com.lornelor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML文档的属性读写。属性以点分隔的路径表示，从根元素的子元素开始，
 * 如"debug.path"为根元素下debug元素中path元素的文本；属性路径的最后一段也可是属性名（getAttributeBoolean）。
 * 加载失败时不抛出异常，isLoad()返回false。
 */
public class XMLProperties {
    private static final Logger logger = LoggerFactory.getLogger(XMLProperties.class);

    /**
     * 新建文档的根元素名
     */
    public static final String DEFAULT_ROOT_NAME = "root";

    /**
     * Null when creating or parsing failed; getRoot checks for this, so path lookups then find
     * nothing.
     */
    private Document m_document;
    /**
     * Target of save; set by the file constructor or setFileName, and null for the other
     * constructors until set.
     */
    private String m_strFileName;
    /**
     * True only after the document was built or parsed without an exception.
     */
    private boolean m_bLoad;

    /**
     * 新建只含根元素的文档
     */
    public XMLProperties() {
        // Any failure is logged and leaves m_document null and m_bLoad false rather than throwing.
        try {
            m_document = newBuilder(null).newDocument();
            // The root element is named DEFAULT_ROOT_NAME, so paths resolve under <root>.
            m_document.appendChild(m_document.createElement(DEFAULT_ROOT_NAME));
            m_bLoad = true;
        } catch (Exception e) {
            logger.error("创建XML文档失败：{}", e.getMessage(), e);
        }
    }

    /**
     * 读取XML文件，save()时写回该文件
     * @param strFilePath
     */
    public XMLProperties(String strFilePath) {
        // The path is stored before parsing, so it stays set even when loading fails.
        m_strFileName = strFilePath;
        try {
            m_document = newBuilder(null).parse(new File(strFilePath));
            m_bLoad = true;
        } catch (Exception e) {
            logger.error("读取XML文件{}失败：{}", strFilePath, e.getMessage());
        }
    }

    /**
     * 从流读取XML（流不关闭）
     * @param input
     */
    public XMLProperties(InputStream input) {
        // The stream is not closed here; the caller owns it.
        this(input, null, null);
    }

    /**
     * 从流读取XML（流不关闭）
     * @param input
     * @param resolver 外部实体（如DTD）的解析器，可为null
     * @param strSystemId 文档的系统标识（URL），用于解析相对引用，可为null
     */
    public XMLProperties(InputStream input, EntityResolver resolver, String strSystemId) {
        try {
            InputSource source = new InputSource(input);
            // A system id lets the parser resolve relative references, such as a DTD path, against
            // that location.
            if (strSystemId != null) {
                source.setSystemId(strSystemId);
            }
            m_document = newBuilder(resolver).parse(source);
            m_bLoad = true;
        } catch (Exception e) {
            logger.error("读取XML{}失败：{}", strSystemId != null ? strSystemId : "", e.getMessage());
        }
    }

    private static DocumentBuilder newBuilder(EntityResolver resolver) throws Exception {
        // The factory keeps its defaults, so the builder is not namespace-aware and prefixed names
        // such as log4j:configuration are matched as written.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (resolver != null) {
            builder.setEntityResolver(resolver);
        }
        return builder;
    }

    public boolean isLoad() {
        return m_bLoad;
    }

    public Document getDocument() {
        return m_document;
    }

    public void setFileName(String strFileName) {
        m_strFileName = strFileName;
    }

    /**
     * 以UTF-8、缩进格式写入setFileName指定的文件
     * @return 是否成功
     */
    public boolean save() {
        // Both a document and a target file are required; otherwise nothing is written.
        if (m_document == null || m_strFileName == null) {
            logger.error("XML无法保存：{}", m_document == null ? "没有文档" : "没有指定文件");
            return false;
        }
        OutputStream out = null;
        try {
            File file = new File(m_strFileName);
            // Missing parent directories are created first; the absolute path makes sure a bare
            // file name still has a parent.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Opening the stream replaces any existing content of the file.
            out = new FileOutputStream(file);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property asks for two spaces per indent level from transformers that
            // recognise it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(m_document), new StreamResult(out));
            return true;
        } catch (Exception e) {
            logger.error("保存XML文件{}失败：{}", m_strFileName, e.getMessage(), e);
            return false;
        } finally {
            // The stream is closed on every path, and a close failure is ignored so the return
            // value reflects the transform.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 根元素下指定名称的子元素
     * @param strName 元素名
     * @return 元素列表，没有时为空列表
     */
    public NodeList getElements(String strName) {
        // Only direct children of the root are returned, not deeper descendants.
        return getChildNodes(getRoot(), strName);
    }

    private Element getRoot() {
        return m_document != null ? m_document.getDocumentElement() : null;
    }

    /**
     * 按点分隔路径找元素：每一段取同名的第一个子元素
     */
    private Node findElement(String strPath) {
        // A null or empty path resolves to the root itself.
        Node node = getRoot();
        if (strPath == null || strPath.length() == 0) {
            return node;
        }
        // Each segment takes the first child element with that name: "debug.path" takes the first
        // <debug> under the root, then its first <path>, ignoring later siblings with the same
        // name.
        for (String name : strPath.split("\\.")) {
            // Once a segment is missing, the remaining segments are skipped and null is returned.
            if (node == null) {
                return null;
            }
            NodeList list = getChildNodes(node, name);
            node = list.getLength() > 0 ? list.item(0) : null;
        }
        return node;
    }

    /**
     * 属性值（去除首尾空白的元素文本）
     * @param strPath 点分隔的元素路径
     * @param bNonNull 为true时元素不存在返回空串，否则返回null
     * @return
     */
    public String getProperty(String strPath, boolean bNonNull) {
        Node node = findElement(strPath);
        if (node == null) {
            // A missing element is told apart from an empty one only when bNonNull is false; an
            // existing empty element gives "" either way.
            return bNonNull ? "" : null;
        }
        return getText(node, true);
    }

    public boolean getPropertyBoolean(String strPath, boolean bDefault) {
        // A missing element passes null, which toBool turns into bDefault.
        return StringUtils.toBool(getProperty(strPath, false), bDefault);
    }

    public int getPropertyInt(String strPath, int nDefault) {
        // Text like "10" gives 10; a missing element or non-numeric text gives nDefault.
        return Util.toInteger(getProperty(strPath, false), nDefault);
    }

    public long getPropertyLong(String strPath, long lDefault) {
        return Util.toLong(getProperty(strPath, false), lDefault);
    }

    /**
     * 元素属性的布尔值
     * @param strPath 点分隔路径，最后一段为属性名，如"debug.enable"
     * @param bDefault 属性不存在或不是布尔值时的缺省值
     * @return
     */
    public boolean getAttributeBoolean(String strPath, boolean bDefault) {
        // "debug.enable" splits at the last dot into element path "debug" and attribute "enable";
        // with no dot nDot is -1, so the root is used and the whole string is the attribute name.
        int nDot = strPath.lastIndexOf('.');
        Node node = findElement(nDot > 0 ? strPath.substring(0, nDot) : null);
        // A missing element or attribute gives null, and toBool then returns bDefault.
        return StringUtils.toBool(getAttributeValue(node, strPath.substring(nDot + 1)), bDefault);
    }

    /**
     * 指定名称的子元素（按节点名匹配，可含前缀如log4j:configuration）
     * @param parent 父节点，null时返回空列表
     * @param strName 元素名，null表示全部子元素
     * @return 元素列表（不含文本、注释等非元素节点）
     */
    public static NodeList getChildNodes(Node parent, String strName) {
        // Matches are copied into a list, so the returned NodeList is a fixed snapshot that does
        // not change when the DOM is edited later.
        final List<Node> nodes = new ArrayList<Node>();
        if (parent != null) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Names are compared exactly with the qualified node name, including case and any
                // prefix.
                if (child.getNodeType() == Node.ELEMENT_NODE
                        && (strName == null || strName.equals(child.getNodeName()))) {
                    nodes.add(child);
                }
            }
        }
        return new NodeList() {
            public Node item(int index) {
                // Out-of-range indexes return null, as the NodeList contract requires, instead of
                // throwing.
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }

    /**
     * 节点的文本（直接包含的文本与CDATA），不去空白
     * @param node
     * @return 文本，node为null时返回null
     */
    public static String getText(Node node) {
        if (node == null) {
            return null;
        }
        // For text, attribute and similar nodes, the node's own value is returned directly.
        if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE) {
            return node.getNodeValue();
        }
        StringBuilder sbuf = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only immediate text and CDATA children are joined; text inside nested elements is
            // left out, e.g. <a>x<b>y</b>z</a> gives "xz".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                sbuf.append(child.getNodeValue());
            }
        }
        return sbuf.toString();
    }

    /**
     * 节点的文本
     * @param node
     * @param bNonNull 为true时去除首尾空白且不返回null；为false时原样返回（node为null时为null）
     * @return
     */
    public static String getText(Node node, boolean bNonNull) {
        String text = getText(node);
        if (bNonNull) {
            // With bNonNull, a null node gives "" and any other text is trimmed.
            return text != null ? text.trim() : "";
        }
        return text;
    }

    /**
     * 第一个指定名称子元素的文本（去除首尾空白）
     * @param node 父节点
     * @param strChildName 子元素名
     * @param bNonNull 为true时子元素不存在返回空串，否则返回null
     * @return
     */
    public static String getText(Node node, String strChildName, boolean bNonNull) {
        // Only direct children are searched, and the first match wins.
        NodeList list = getChildNodes(node, strChildName);
        if (list.getLength() == 0) {
            return bNonNull ? "" : null;
        }
        return getText(list.item(0), true);
    }

    /**
     * 元素的属性值
     * @param node
     * @param strName 属性名
     * @return 属性值，元素或属性不存在时返回null
     */
    public static String getAttributeValue(Node node, String strName) {
        // hasAttribute is checked because getAttribute returns an empty string for a missing
        // attribute, which would hide the difference.
        if (!(node instanceof Element) || !((Element) node).hasAttribute(strName)) {
            return null;
        }
        return ((Element) node).getAttribute(strName);
    }

    /**
     * 在父元素下添加一个含文本的子元素
     * @param doc 文档
     * @param parent 父元素
     * @param strName 元素名
     * @param strText 文本，null时不加文本
     * @return 新元素
     */
    public static Element addElemenText(Document doc, Element parent, String strName, String strText) {
        // doc must be the document that owns parent, or appendChild throws a DOM exception.
        Element element = doc.createElement(strName);
        if (strText != null) {
            // An empty string still creates an empty text node; only null leaves it out.
            element.appendChild(doc.createTextNode(strText));
        }
        parent.appendChild(element);
        return element;
    }
}
