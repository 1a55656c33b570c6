/*
 * Groups the mapping entries read from one XML node and keeps them in step with the shared
 * MappingTable. The constructor reads Comment, Return and Action children. Each accepted entry is
 * listed here and also indexed in the table, and each delete removes it from both. The group can
 * report whether its source file changed on disk, and renders itself as '#'-bannered text or as an
 * Actions element for saving.
 */
package com.lornelor.appframework.servlets;

import com.lornelor.util.ObjectComparator;
import com.lornelor.util.StringList;
import com.lornelor.util.XMLProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableEntryGroup
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TableEntryGroup.class.getName());
	public static final String XML_NODE_NAME_ENTRY = "Action";

	private MappingTable mappingTable;
	private java.net.URL fileURL;
	private boolean monitorFile;
	private long lastModified;
	private StringList comments = new StringList();
	private List<TableEntry> entries = new ArrayList<TableEntry>();
	private java.util.Hashtable<String, TableEntry.TableEntryForward> forwards = new java.util.Hashtable<String, TableEntry.TableEntryForward>();
	private String xslBase;

	public TableEntryGroup(MappingTable mt)
	{
		mappingTable = mt;
		monitorFile = false;
	}

	public TableEntryGroup(MappingTable mt, Node node, java.net.URL fileURL, boolean bMonitor, String defXSLBase)
	{
		String text;

		mappingTable = mt;
		this.fileURL = fileURL;
		// Monitoring needs a file URL because the timestamp is read from the URL's path through
		// java.io.File. The time taken here is the baseline that isModified compares against.
		monitorFile = bMonitor && fileURL != null && fileURL.getProtocol().startsWith("file");
		if (monitorFile == true)
			lastModified = new java.io.File(this.fileURL.getFile()).lastModified();

		NodeList nodeList = XMLProperties.getChildNodes(node, "Comment");
		for (int pos = 0, total = nodeList.getLength(); pos < total; pos++)
		{
			text = XMLProperties.getText(nodeList.item(pos));
			if (text != null && (text = text.trim()).length() > 0)
				addComment(text);
		}

		nodeList = XMLProperties.getChildNodes(node, "Return");
		for (int pos = 0, total = nodeList.getLength(); pos < total; pos++)
		{
			TableEntry.TableEntryForward tef = new TableEntry.TableEntryForward(nodeList.item(pos), null);

			// Forwards are keyed by lower-cased name, so a later Return whose name differs only in
			// case replaces the earlier one. getForward looks up the exact string it is given.
			forwards.put(tef.getName().toLowerCase(), tef);
		}

		// 记录XSLBase
		if (defXSLBase != null)
			xslBase = defXSLBase;
		// A non-blank xslBase attribute overrides the default passed in. Either way a trailing
		// slash is added, so "xsl/main" becomes "xsl/main/". When both are null, getXSLBase falls
		// back to the table's base.
		text = XMLProperties.getAttributeValue(node, "xslBase");
		if (text != null && (text = text.trim()).length() > 0)
			xslBase = text;
		if (xslBase != null && !xslBase.endsWith("/"))
			xslBase += '/';

		// Each Action child is handed, with this group, to a new TableEntry. This line keeps no
		// reference to it.
		nodeList = XMLProperties.getChildNodes(node, XML_NODE_NAME_ENTRY);
		for (int pos = 0, total = nodeList.getLength(); pos < total; pos++)
			new TableEntry(this, nodeList.item(pos));
	}

	public StringList getComment()
	{
		return (StringList) comments.clone();
	}

	/**
	 * Strips one leading '#', plus the space after it if present, then strips any trailing spaces,
	 * tabs and '#'. For example, "# note ##" becomes "note", and a bare "#" becomes empty and is
	 * dropped. Leading whitespace after the marker is kept.
	 */
	final public void addComment(String txt)
	{
		int pos;
		char ch;

		// 过滤有效注释
		if (txt != null && (pos = txt.length()) > 0)
		{
			StringBuffer sbuf = new StringBuffer(txt);

			if (sbuf.charAt(0) == '#')
			{
				if (pos > 1 && sbuf.charAt(1) == ' ')
				{
					sbuf.delete(0, 2);
					pos -= 2;
				} else
				{
					sbuf.delete(0, 1);
					pos--;
				}
			}
			while (pos > 0)
			{
				ch = sbuf.charAt(pos - 1);
				if (ch == ' ' || ch == '\t' || ch == '#')
				{
					sbuf.delete(pos - 1, pos);
					pos--;
				} else
					break;
			}

			if (sbuf.length() > 0)
				comments.append(sbuf);
		}
	}

	public boolean putEntry(TableEntry entry)
	{
		return mappingTable.putEntry(entry);
	}

	/**
	 * Replaces all comments. A null argument just clears them, and each given line still passes
	 * through addComment's filtering.
	 */
	public void setComment(StringList comment)
	{
		comments.clear();
		if (comment != null)
		{
			for (int pos = 0, total = comment.size(); pos < total; pos++)
				addComment(comment.getString(pos));
		}
	}

	/**
	 * Rejects a null or keyless entry, and any key the table already holds, logging the reason
	 * with line numbers when known. Only a new key is listed and indexed, and only then is true
	 * returned.
	 */
	public boolean addTableEntry(TableEntry mte)
	{
		if (mte == null || (mte.getControlKey() == null))
		{
			LOGGER.error("试图增加无效的" + (mte != null && mte.getLineNumber() > 0 ? "第" + mte.getLineNumber() + "行" : "") + "Mapping条目：" + mte);
			return false;
		}

		String controlKey = mte.getControlKey();

		if (mappingTable.hasEntry(controlKey))
		{
			TableEntry entry = mappingTable.getEntryByControlKey(controlKey);

			if (entry == null)
				entry = mappingTable.getEntry(controlKey);
			LOGGER.error("Mapping条目：" + controlKey + "已经存在！\r\n"
				+ "已存在" + (entry.getLineNumber() > 0 ? "第" + entry.getLineNumber() + "行" : "")
				+ "条目数据：" + entry.toString() + "\r\n"
				+ (mte.getLineNumber() > 0 ? "第" + mte.getLineNumber() + "行" : "") + "重复条目数据：" + mte.toString());
		} else
		{
			entries.add(mte);
			mappingTable.indexEntry(mte);
			return true;
		}

		return false;
	}

	public boolean delete()
	{
		return mappingTable != null && mappingTable.deleteTableEntryGroup(this) != null;
	}

	/**
	 * The position refers to the list's current order, which getTableEntry re-sorts. An
	 * out-of-range position returns null. A removed entry is also dropped from the table by
	 * control key and dynamic pattern.
	 */
	public TableEntry deleteTableEntry(int pos)
	{
		TableEntry mte;

		if (pos >= 0 && entries.size() > pos)
		{
			mte = entries.remove(pos);
			if (mte != null)
			{
				mappingTable.removeEntry(mte.getControlKey(), mte.getDynamicEntryPattern());
				return mte;
			}
		}

		return null;
	}

	public TableEntry deleteTableEntry(TableEntry mte)
	{
		if (mte == null)
			return null;

		if (!entries.remove(mte))
			return null;
		mappingTable.removeEntry(mte.getControlKey(), mte.getDynamicEntryPattern());
		return mte;
	}

	final public MappingTable getMappingTable()
	{
		return mappingTable;
	}

	final public java.net.URL getFileURL()
	{
		return fileURL;
	}

	/**
	 * Sorts the live list in place with ObjectComparator over getKey, then returns a new array.
	 * Because the sort is in place, it also fixes the order used later by position-based deletes
	 * and toXMLElement.
	 */
	synchronized public TableEntry[] getTableEntry()
	{
		Collections.sort(entries, new ObjectComparator(new TableEntry((TableEntryGroup) null, (String) null), "getKey", String.class,
			false));

		return entries.toArray(new TableEntry[0]);
	}

	public int getTableEntrySize()
	{
		return entries.size();
	}

	final public String getXSLBase()
	{
		if (xslBase == null && mappingTable != null)
			return mappingTable.getXSLBase();

		return xslBase;
	}

	final public TableEntry.TableEntryForward getForward(String nm)
	{
		return forwards.get(nm);
	}

	/**
	 * Compares the current file timestamp with the one taken at construction. A group that does
	 * not monitor a file always answers false.
	 */
	public boolean isModified()
	{
		if (monitorFile == true)
		{
			File file = new File(fileURL.getFile());

			return lastModified != file.lastModified();
		}

		return false;
	}

	/**
	 * Puts toXMLElement's output under the root of a fresh XMLProperties document, then saves it
	 * to the given file name and returns save's result.
	 */
	public boolean saveXML(String fileName)
	{
		XMLProperties prop = new XMLProperties();
		Document doc = prop.getDocument();

		doc.getDocumentElement().appendChild(toXMLElement(doc));
		prop.setFileName(fileName);

		return prop.save();
	}

	/**
	 * The text layout is a banner of 87 '#' characters, then each comment prefixed with "# " (or a
	 * bare "#" line if there are none). Next come the forwards as "# " lines and a second banner.
	 * Each forward and each sorted entry then follows on its own CRLF-terminated line.
	 */
	@Override
	public String toString()
	{
		StringBuffer retSb = new StringBuffer(4000);
		TableEntry[] entries = getTableEntry();

		for (int pos = 0; pos < 87; pos++)
			retSb.append('#');
		retSb.append("\r\n");
		int size;
		if (comments != null && (size = comments.size()) > 0)
		{
			for (int pos = 0; pos < size; pos++)
				retSb.append("# ").append(comments.getString(pos)).append("\r\n");
		} else
			retSb.append('#').append("\r\n");
		for (TableEntry.TableEntryForward entry : forwards.values())
			retSb.append("# ").append(entry.toString()).append("\r\n");
		for (int pos = 0; pos < 87; pos++)
			retSb.append('#');
		retSb.append("\r\n");

		for (TableEntry.TableEntryForward entry : forwards.values())
			retSb.append(entry).append("\r\n");

		for (TableEntry entry : entries)
			retSb.append(entry).append("\r\n");

		return retSb.toString();
	}

	public Element toXMLElement(Document doc)
	{
		Element el = doc.createElement("Actions");
		int pos, size;

		if (comments != null)
		{
			for (pos = 0, size = comments.size(); pos < size; pos++)
			{
				XMLProperties.addElemenText(doc, el, "Comment", MappingTable.fixComment(comments.getString(pos)));
			}
		}

		for (pos = 0, size = entries.size(); pos < size; pos++)
			el.appendChild(entries.get(pos).toXMLElement(doc));

		return el;
	}

	/**
	 * A command-line check: it loads the mapping file named by the first argument, adds a group,
	 * builds one entry with setTableEntry and another from a text line, then saves and logs the
	 * outcome. With no argument it does nothing.
	 */
	public static void main(String[] args) throws java.io.IOException
	{
		java.io.File file;

		if (args.length > 0)
		{
			file = new java.io.File(args[0]);
			MappingTable mt = new MappingTable(file);
			Logger logger = LoggerFactory.getLogger(TableEntryGroup.class.getName());

			TableEntryGroup tg = mt.addTableEntryGroup("测试");

			TableEntry me = new TableEntry(tg, (String) null);

			me.setTableEntry("/ecTestSearch2", "net.pthl.dadianxiuding.command.FeedBackCommand", "searchAll", true, false, false, "TEST",
				null, "ecError", null, null, null);
			new TableEntry(tg,
				"/ecTestSearch1 = net.pthl.dadianxiuding.command.FeedBackCommand, searchAll, true, , /jsp/test/feed_back_list.jsp");
			tg.addTableEntry(me);

			boolean ret = mt.save();

			logger.info("保存：" + (ret ? "成功" : "失败"));
		}
	}
}
