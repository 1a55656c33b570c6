/*
 * Builds one XML element of an XMLPage from Java values: fill recurses through maps, collections,
 * arrays and bean getters, turning leaf values into text and stopping at a fixed depth. Text from
 * values and from setContent goes through the page's pairwise substitution, and dates use the
 * page's time zone. The element is created here but not appended anywhere.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.appframework.util.FWException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XMLPage中的一个元素：一个属性值、Bean、集合或Map转换成的XML。
 * 集合和数组的每一项为&lt;item&gt;子元素，Map的每个键、Bean的每个可读属性为同名子元素。
 */
public class XMLPageElement {
	/** 集合项的元素名 */
	public static final String ITEM_TAG = "item";
	/** 对象嵌套转换的最大层数 */
	private static final int MAX_DEPTH = 4;

	private XMLPage page;
	private Element element;

	public XMLPageElement(XMLPage page, String tagName) {
		this.page = page;
		this.element = createElement(page.getDocument(), tagName);
	}

	public Element getElement() {
		return element;
	}

	/**
	 * 设置元素文本，先按XMLPage的替换设置进行替换。
	 * @param content 文本
	 * @return 本元素
	 */
	public XMLPageElement setContent(String content) {
		// Null adds nothing; each call appends a further text node rather than replacing earlier
		// text.
		if (content != null) {
			element.appendChild(page.getDocument().createTextNode(substitute(content)));
		}
		return this;
	}

	public void setAttribute(String name, boolean value) {
		element.setAttribute(name, String.valueOf(value));
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	/**
	 * 将对象转换为本元素的内容。
	 * @param obj 字符串、数值、日期、集合、数组、Map或Bean
	 * @throws FWException 转换异常
	 */
	public void fromObject(Object obj) throws FWException {
		try {
			fill(element, obj, 0);
		} catch (DOMException ex) {
			throw new FWException(ex);
		}
	}

	private void fill(Element el, Object obj, int depth) throws FWException {
		Document doc = page.getDocument();
		if (obj == null) {
			return;
		}
		if (obj instanceof Node) {
			// DOM nodes are deep-copied into this document, since a node owned by another document
			// cannot be appended directly.
			el.appendChild(doc.importNode((Node) obj, true));
		} else if (obj instanceof Date) {
			// A fresh formatter per call, since SimpleDateFormat is not thread-safe; without a
			// page time zone the JVM default applies.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (page.getTimeZone() != null) {
				format.setTimeZone(page.getTimeZone());
			}
			el.appendChild(doc.createTextNode(format.format((Date) obj)));
		} else if (isSimple(obj) || depth >= MAX_DEPTH) {
			el.appendChild(doc.createTextNode(substitute(String.valueOf(obj))));
		} else if (obj instanceof Map) {
			for (Iterator<?> it = ((Map<?, ?>) obj).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				// Keys become tag names; a key such as "first name" is not a valid XML name and
				// gives an item element whose name attribute holds the key.
				Element child = createElement(doc, String.valueOf(e.getKey()));
				el.appendChild(child);
				fill(child, e.getValue(), depth + 1);
			}
		} else if (obj instanceof Collection || obj.getClass().isArray()) {
			Iterator<?> it = obj instanceof Collection ? ((Collection<?>) obj).iterator() : null;
			int len = it == null ? Array.getLength(obj) : -1;
			for (int i = 0; it != null ? it.hasNext() : i < len; i++) {
				Element child = doc.createElement(ITEM_TAG);
				el.appendChild(child);
				fill(child, it != null ? it.next() : Array.get(obj, i), depth + 1);
			}
		} else {
			try {
				// Stopping at Object leaves out getClass, so only the bean's own readable
				// properties become children.
				BeanInfo info = Introspector.getBeanInfo(obj.getClass(), Object.class);
				for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
					Method read = pd.getReadMethod();
					if (read == null || read.getParameterTypes().length > 0) {
						continue;
					}
					Object value;
					try {
						value = read.invoke(obj);
					} catch (Exception ex) {
						continue;
					}
					Element child = createElement(doc, pd.getName());
					el.appendChild(child);
					fill(child, value, depth + 1);
				}
			} catch (java.beans.IntrospectionException ex) {
				throw new FWException(ex);
			}
		}
	}

	private static boolean isSimple(Object obj) {
		// Besides the listed types, any java.* class other than maps and collections, such as
		// BigDecimal or URL, is written as text; array class names start with "[" and so never
		// match.
		return obj instanceof CharSequence || obj instanceof Number || obj instanceof Boolean
				|| obj instanceof Character || obj instanceof Enum || obj.getClass().isPrimitive()
				|| obj.getClass().getName().startsWith("java.") && !(obj instanceof Map) && !(obj instanceof Collection);
	}

	/**
	 * 建立元素；名称不是合法的XML名称时，建立&lt;item name="..."&gt;。
	 */
	private static Element createElement(Document doc, String tagName) {
		try {
			return doc.createElement(tagName);
		} catch (DOMException ex) {
			Element el = doc.createElement(ITEM_TAG);
			el.setAttribute("name", tagName);
			return el;
		}
	}

	private String substitute(String text) {
		String[] sources = page.getSource();
		String[] substitutes = page.getSubstitute();
		if (sources != null && substitutes != null) {
			// Pairs apply in order up to the shorter length, so later pairs see earlier output:
			// sources {a,b} with substitutes {b,c} turn "a" into "c". Empty sources are skipped.
			for (int i = 0; i < sources.length && i < substitutes.length; i++) {
				if (sources[i] != null && sources[i].length() > 0 && substitutes[i] != null) {
					text = text.replace(sources[i], substitutes[i]);
				}
			}
		}
		return text;
	}
}
