/*
 * Builds an XML DOM page and renders it. The page starts from a root element ("Root" by default),
 * or from a parsed or supplied document. Content is added under that root as XMLPageElement
 * children, imported nodes or parsed XML strings. toHTML compiles an XSL stylesheet, with an
 * XSLTLoader resolving the stylesheet's references, and writes the transformed page as indented
 * text in the chosen encoding. The page also stores substitution pairs, a time zone and an XSLT
 * flag for its callers, and toString serialises the raw document.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.FWException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLPage构建XML文档的页面
 *
 */

public class XMLPage {
	private static final Logger LOGGER = LoggerFactory.getLogger(XMLPage.class.getName());
	/**
	 * Equals 3,600,000, which setTimeZone(int) uses to turn hours into a millisecond offset.
	 */
	public static final int MILLIS_PER_HOUR = 1000 * 60 * 60;
	public static final String DEFAULT_ROOT_TAG = "Root";

	private Document document = null;
	private Element rootElement = null;
	private String encoding = "utf-8";
	private String systemId = null;
	private java.util.TimeZone timeZone = null;
	private String sources[] = null;
	private String substitutes[] = null;
	private boolean useXSLT = true;
	/**
	 * Resolver for stylesheet references, used by buildTransformer and by the stream-based
	 * buildIndentedTransformer.
	 */
	private javax.xml.transform.URIResolver uriResolver = new XSLTLoader();

	/**
	 * If initDocument fails, the error is only logged, and document and rootElement stay null.
	 */
	public XMLPage() {
		try {
			initDocument(DEFAULT_ROOT_TAG);
		} catch (FWException ex) {
			LOGGER.error("创建XMLPage对象异常：" + ex.getMessage(), ex);
		}
	}

	/**
	 * Wraps the given document without copying it; later additions go under its existing document
	 * element.
	 */
	public XMLPage(Document doc) {
		document = doc;
		rootElement = document.getDocumentElement();
	}

	public XMLPage(String rootTag) throws FWException {
		initDocument(rootTag);
	}

	public static final boolean isXMLObject(Object obj) {
		return obj instanceof XMLPage || obj instanceof XMLPageElement || obj instanceof Document || obj instanceof Element;
	}

	private void initDocument(String rootTag) throws FWException {
		try {
			DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();

			docBuildFactory.setIgnoringComments(false);
			document = docBuildFactory.newDocumentBuilder().newDocument();
			rootElement = document.createElement(rootTag);
			document.appendChild(rootElement);
		} catch (ParserConfigurationException ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * Replaces both document and rootElement with the parsed input. External general and parameter
	 * entities are turned off before parsing, and every failure is logged and rethrown as
	 * FWException.
	 */
	public void load(InputStream in) throws FWException {
		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();

		try {
			// 禁止解析外部实体
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = docBuildFactory.newDocumentBuilder().parse(in);
			rootElement = document.getDocumentElement();
		} catch (ParserConfigurationException ex) {
			LOGGER.error("加载XML数据时解析XML配置异常：" + ex.getMessage(), ex);
			throw new FWException(ex);
		} catch (IOException ex) {
			LOGGER.error("加载XML数据读取异常：" + ex.getMessage(), ex);
			throw new FWException(ex);
		} catch (SAXException ex) {
			LOGGER
					.error("加载XML数据时文档异常：" + ex.getMessage(), ex);
			throw new FWException(ex);
		}
	}

	public void setUseXSLT(boolean bVal) {
		useXSLT = bVal;
	}

	public boolean isUseXSLT() {
		return useXSLT;
	}

	/**
	 * Fills two parallel arrays sized to the list, so index i pairs sources[i] with
	 * substitutes[i]. For example, a list of two infos gives arrays of length two.
	 */
	public void setSubstitute(List<SubstituteInfo> v) {
		int pos = 0;

		sources = new String[v.size()];
		substitutes = new String[sources.length];
		for (Iterator<SubstituteInfo> iter = v.iterator(); iter.hasNext();) {
			final SubstituteInfo info = iter.next();

			sources[pos] = info.getSource();
			substitutes[pos++] = info.getSubstitute();
		}
	}

	public void setSubstitute(String source[], String substitute[]) {
		sources = source;
		substitutes = substitute;
	}

	public String[] getSource() {
		return sources;
	}

	public String[] getSubstitute() {
		return substitutes;
	}

	public void setTimeZone(java.util.TimeZone tz) {
		timeZone = tz;
	}

	/**
	 * The offset is hours × 3,600,000 ms. The ID reads "GMT +8" for 8, "GMT -5" for -5 and "GMT 0"
	 * for 0, because the plus sign is added only for positive hours.
	 */
	public void setTimeZone(int hours) {
		timeZone = new java.util.SimpleTimeZone(hours * MILLIS_PER_HOUR, "GMT " + (hours > 0 ? "+" : "")
				+ hours);
	}

	public java.util.TimeZone getTimeZone() {
		return timeZone;
	}

	public void setSystemId(String sysId) {
		systemId = sysId;
	}

	public void setEncoding(String encd) {
		encoding = encd;
	}

	public Document getDocument() {
		return document;
	}

	public Element getRootElement() {
		return rootElement;
	}

	public DocumentFragment createSection() {
		return document.createDocumentFragment();
	}

	/**
	 * DOM requires the element to be owned by this page's document, or appendChild throws.
	 */
	final public void addPageElement(XMLPageElement pe) {
		rootElement.appendChild(pe.getElement());
	}

	final public XMLPageElement addPageElement(String TagName) {
		XMLPageElement pe = new XMLPageElement(this, TagName);

		addPageElement(pe);
		return pe;
	}

	final public XMLPageElement addPageElement(String TagName, String content) {
		XMLPageElement pe = addPageElement(TagName);

		pe.setContent(content);
		return pe;
	}

	final public XMLPageElement addPageElement(String TagName, Object obj) throws FWException {
		XMLPageElement pe = addPageElement(TagName);

		pe.fromObject(obj);
		return pe;
	}

	public void addChild(Node Parent, Node Child) {
		Parent.appendChild(Child);
	}

	/**
	 * Copies the node into this document before appending, so nodes from any document can be
	 * passed. A DOMException is wrapped in FWException.
	 */
	public void importNode(Node node, boolean deep) throws FWException {
		try {
			rootElement.appendChild(document.importNode(node, deep));
		} catch (DOMException ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * Parses the string with external entities disabled, then appends a deep copy of its root
	 * element under this page's root. Any parse or import error becomes an FWException.
	 */
	public void importNode(String xml) throws FWException {
		try {
			DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = docBuildFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

			rootElement.appendChild(document.importNode(doc.getDocumentElement(), true));
		} catch (Exception ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * Namespace-aware parsing is needed so the XSL namespace in a stylesheet is recognised when
	 * buildTransformer compiles the parsed DOM.
	 */
	private Document parseDocument(InputStream in) throws FWException {
		try {
			DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();

			docBuildFactory.setIgnoringComments(false);
			docBuildFactory.setNamespaceAware(true);

			DocumentBuilder docBuild = docBuildFactory.newDocumentBuilder();
			Document doc;

			doc = docBuild.parse(in);

			return doc;
		} catch (Exception ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * systemId becomes the stylesheet's base, so relative imports and includes are resolved from
	 * there through uriResolver.
	 */
	synchronized private Transformer buildTransformer(InputStream xsl) throws FWException {
		try {
			Document docXSL = parseDocument(xsl);
			TransformerFactory transFactory = TransformerFactory.newInstance();

			transFactory.setURIResolver(uriResolver);
			Templates templates = transFactory.newTemplates(new DOMSource(docXSL, systemId));

			return templates.newTransformer();
		} catch (Exception ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * Both arguments must be non-null. An FWException is rethrown unchanged so that the builder's
	 * messages are not wrapped twice, and any other failure is logged and wrapped. Output passes
	 * through an OutputStreamWriter in the page's encoding, "utf-8" unless set.
	 */
	public void toHTML(InputStream xsl, OutputStream out) throws FWException {
		if (xsl == null)
			throw new FWException("XSL输入流为空");
		if (out == null)
			throw new FWException("输出流为空");

		try {
			Transformer transform = buildIndentedTransformer(xsl);

			transform.transform(new DOMSource(document, systemId), new StreamResult(
					new OutputStreamWriter(out, encoding)));
		} catch (FWException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("合成HTML异常：" + ex.getMessage(), ex);
			throw new FWException(ex);
		}
	}

	/**
	 * Same path as the stream version, but the stylesheet is located by name through
	 * XSLTLoader.getResource.
	 */
	public void toHTML(String xsl, OutputStream out) throws FWException {
		if (xsl == null)
			throw new FWException("XSL路径为空");
		if (out == null)
			throw new FWException("输出流为空");

		try {
			Transformer transform = buildIndentedTransformer(xsl);

			transform.transform(new DOMSource(document, systemId), new StreamResult(
					new OutputStreamWriter(out, encoding)));
		} catch (FWException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.error("合成HTML异常：" + ex.getMessage(), ex);
			throw new FWException(ex);
		}
	}

	/**
	 * The StreamSource has no system id, so relative stylesheet references rely entirely on
	 * uriResolver.
	 */
	synchronized private Transformer buildIndentedTransformer(InputStream xsl) throws FWException {
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			transformerFactory.setURIResolver(uriResolver);
			Templates templates = transformerFactory.newTemplates(new StreamSource(xsl));
			Transformer transform = templates.newTransformer();

			transform.setOutputProperty(OutputKeys.INDENT, "yes");

			return transform;
		} catch (TransformerConfigurationException ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * The resource URL's string is given as the system id, so relative imports resolve against the
	 * stylesheet's own location. Each call uses a fresh XSLTLoader rather than the shared field.
	 */
	synchronized private Transformer buildIndentedTransformer(String xsl) throws FWException {
		java.net.URL url = XSLTLoader.getResource(xsl);

		if (url == null)
			throw new FWException("无法加载XSL资源：" + xsl, 6);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		XSLTLoader uri;

		uri = new XSLTLoader();
		try {
			transformerFactory.setURIResolver(uri);

			String id = url.toString();
			Transformer transform;
			Templates templates = transformerFactory.newTemplates(new StreamSource(url.openStream(), id));

			transform = templates.newTransformer();
			transform.setOutputProperty(OutputKeys.INDENT, "yes");
			return transform;
		} catch (TransformerConfigurationException ex) {
			LOGGER.error("{} 有错误：{}", url, ex.getMessage());
			throw new FWException(ex);
		} catch (IOException ex) {
			throw new FWException(ex);
		}
	}

	/**
	 * Serialises with an indenting identity transform. If the document is null or the transform
	 * fails, it falls back to Object.toString.
	 */
	@Override
	public String toString() {
		if (document != null) {
			StringWriter sw;

			sw = new StringWriter();
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				DOMSource src = new DOMSource(document);
				StreamResult stream = new StreamResult(sw);

				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(src, stream);
				sw.close();

				return sw.toString();
			} catch (Exception ex) {
				LOGGER.error("转换为字符串异常：" + ex.getMessage(), ex);
			}
		}
		return super.toString();
	}
}
