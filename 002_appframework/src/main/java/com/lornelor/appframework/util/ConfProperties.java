/*
 * Extends Properties to keep a configuration file's comments across a load and store round trip.
 * load(InputStream) takes logical lines from ConfLineReader, splits and unescapes key and value,
 * and files each comment line as coming before a key (m_mapMemo) or right after one
 * (m_mapMemoAfter). store writes the keys sorted and escaped by saveConvert, with those comments
 * rebuilt by getMemo and blank lines between key prefixes. load(Node) takes values from XML child
 * nodes and records no comments.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.StringList;
import com.lornelor.util.StringUtils;
import com.lornelor.util.XMLProperties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ConfProperties extends Properties {
	private static final long serialVersionUID = 1L;

	private static final String specialSaveChars = "=: \t\r\n\f#!";
	private static final String DEFAULT_MEMO = "";

	public ConfProperties() {
		super();
	}

	/**
	 * Maps a key to the StringList of comment lines read before it; m_mapMemoAfter holds lines
	 * read directly after a key, with no blank line between.
	 */
	private Hashtable m_mapMemo = new Hashtable();
	private Hashtable m_mapMemoAfter = new Hashtable();

	public String getMemo(String strKey) {
		return getMemo(m_mapMemo, strKey);
	}

	public String getMemoAfter(String strKey) {
		return getMemo(m_mapMemoAfter, strKey);
	}

	/**
	 * Joins the lines with \r\n, rewriting a line that starts with a single # as "# " plus its
	 * trimmed rest, so "#   port" becomes "# port"; ## and other lines stay as read. An unknown
	 * key or an empty list gives the empty DEFAULT_MEMO.
	 */
	private String getMemo(Hashtable mapMemo, String strKey) {
		if (mapMemo.containsKey(strKey)) {
			StringList lstMemo = (StringList) mapMemo.get(strKey);
			if (lstMemo != null && lstMemo.size() > 0) {
				StringBuffer sbufResult = new StringBuffer();
				for (int n = 0; n < lstMemo.size(); n++) {
					if (n > 0) {
						sbufResult.append("\r\n");
					}
					String strMemo = lstMemo.getString(n);
					if (strMemo.startsWith("##")) {
						sbufResult.append(strMemo);
					} else if (strMemo.startsWith("#")) {
						sbufResult.append("# ").append(strMemo.substring(1).trim());
					} else {
						sbufResult.append(strMemo);
					}
				}
				return sbufResult.toString();
			}
		}
		return DEFAULT_MEMO;
	}

	/*
	 * Escapes control characters and special characters with a preceding
	 * slash; other characters are written unchanged
	 */
	private String saveConvert(String theString, boolean escapeSpace) {
		// A space is escaped at index 0, or everywhere when escapeSpace is set as it is for keys;
		// = : # ! get a backslash, so "a=b" becomes "a\=b".
		int nLen = theString.length();
		StringBuffer sbufOutBuf = new StringBuffer(nLen * 2);
		for (int x = 0; x < nLen; x++) {
			char aChar = theString.charAt(x);
			switch (aChar) {
			case ' ':
				if (x == 0 || escapeSpace)
					sbufOutBuf.append('\\');
				sbufOutBuf.append(' ');
				break;
			case '\\':
				sbufOutBuf.append('\\');
				sbufOutBuf.append('\\');
				break;
			case '\t':
				sbufOutBuf.append('\\');
				sbufOutBuf.append('t');
				break;
			case '\n':
				sbufOutBuf.append('\\');
				sbufOutBuf.append('n');
				break;
			case '\r':
				sbufOutBuf.append('\\');
				sbufOutBuf.append('r');
				break;
			case '\f':
				sbufOutBuf.append('\\');
				sbufOutBuf.append('f');
				break;
			default:
				// Characters above Latin-1 are written as unicode escapes; other characters
				// outside printable ASCII are written as themselves.
				if (aChar > 0x00ff) {
					sbufOutBuf.append(String.format("\\u%04X", (int) aChar));
				} else if ((aChar < 0x0020) || (aChar > 0x007e)) {
					sbufOutBuf.append(aChar);
				} else {
					if (specialSaveChars.indexOf(aChar) != -1) {
						sbufOutBuf.append('\\');
					}
					sbufOutBuf.append(aChar);
				}
			}
		}
		return sbufOutBuf.toString();
	}

	/**
	 * Writes a header comment when strHeader is non-null, then a date comment, then each key in
	 * sorted order; the stream is flushed but not closed. bAddBlankLine tells whether the last
	 * line written was blank, so the grouping below does not write a second one.
	 */
	@Override
	public synchronized void store(OutputStream objStream, String strHeader) throws IOException {
		StringList lstKey = new StringList();
		String strLastKey = null;
		boolean bAddBlankLine = false;

		BufferedWriter objWriter = new BufferedWriter(new OutputStreamWriter(objStream, "8859_1"));
		if (strHeader != null) {
			writeln(objWriter, "#" + strHeader);
		}
		writeln(objWriter, "#" + new Date().toString());

		//取得并排序Key值
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			lstKey.add((String) e.nextElement());
		}
		String[] arrayKey = lstKey.toStringArray();
		Arrays.sort(arrayKey);
		//逐个Key进行记录
		for (int n = 0; n < arrayKey.length; n++) {
			String key = arrayKey[n];	//取一个键值（关键字）
			String val = (String) get(key);	//取其内容数据
			String strMemo = getMemo(key);	//取相关注释
			String strMemoAfter = getMemoAfter(key);	//取相关后注释

			key = saveConvert(key, true);
			/*
			 * No need to escape embedded and trailing spaces for value, hence
			 * pass false to flag.
			 */
			//若不属于系统配置或消息类关键字，则将内容进行转义处理
			// Those keys keep their other characters as written, but backslashes and line breaks
			// are still escaped, as load reads them as escapes.
			if (!("system.app.name".equals(key) || "system.email.administrator".equals(key)
					|| key.toLowerCase().startsWith("message.") 
					|| key.indexOf(".message.") >= 0
					)) {
				val = saveConvert(val, false);
			} else {
				val = StringUtils.replace(val, new String[] {"\\", "\n", "\r"}, new String[] {"\\\\", "\\n", "\\r"});
			}

			//若关键字的前缀（第一个.之前部分）相同，则不需要空行
			int nIndexDot = key.indexOf('.');
			if (nIndexDot > 0) {
				if (!key.substring(0, nIndexDot).equals(strLastKey)) {
					strLastKey = key.substring(0, nIndexDot);
					if (!bAddBlankLine) {
						writeln(objWriter, "");
						bAddBlankLine = true;
					}
				}
			} else {
				if (!bAddBlankLine) {
					writeln(objWriter, "");
					bAddBlankLine = true;
				}
			}
			//进行注释信息、关键字及其内容等信息的记录
			if (strMemo.length() > 0) {
				if (!bAddBlankLine) {
					writeln(objWriter, "");
				}
				writeln(objWriter, strMemo);
			}
			writeln(objWriter, key + "=" + val);
			// The blank line after an after-comment makes load attach it to this key again instead
			// of moving it to the next key.
			if (strMemoAfter.length() > 0) {
				writeln(objWriter, strMemoAfter);
				writeln(objWriter, "");
				bAddBlankLine = true;
			} else {
				bAddBlankLine = false;
			}
		}

		objWriter.flush();
	}

	private static void writeln(BufferedWriter bw, String s) throws IOException {
		bw.write(s);
		bw.newLine();
	}

	/**
	 * Each child node becomes a key named by its node name with the text from
	 * XMLProperties.getText; a repeated name keeps the last value.
	 */
	public synchronized void load(Node objRoot) {
		NodeList lstNode = XMLProperties.getChildNodes(objRoot, null);
		int nLen = lstNode.getLength();
		for (int n = 0; n < nLen; n++) {
			Node objNode = lstNode.item(n);	//取得Node信息
			put(objNode.getNodeName(), XMLProperties.getText(objNode, true));
		}
	}

	/**
	 * The first two comment lines met are dropped, as store writes its header and date as
	 * comments. A later comment right after a key, with no blank line before it, goes to
	 * lstMemoAfter. One after a blank line clears bReadLastKeyMemo, so it and the comments up to
	 * the next key go to lstMemo.
	 */
	@Override
	public synchronized void load(InputStream objInStream) throws IOException {
		char[] arrayConvtBuf = new char[1024];
		ConfLineReader objReader = new ConfLineReader(objInStream);
		int nFirstLine = 0;			//首行标志（以注释行为准）
		boolean bReadLastKeyMemo = false;	//是否可读取上一关键字注释信息的标志
		StringList lstMemo = new StringList();	//注释信息内容
		StringList lstMemoAfter = new StringList();	//后注释信息内容（指关键字及其内容后面的注释信息）
		String strLastKey = null;	//记录最后一个关键字
		int nLimit;
		while ((nLimit = objReader.readLine()) >= 0) {
			if (objReader.isCommentLine() && nFirstLine >= 2) { //非首行注释语句
				if (bReadLastKeyMemo && strLastKey != null && !objReader.isLastLineBlank()) { //是否属后注释内容的处理
					lstMemoAfter.add(StringUtils.ascii2Native(new String(objReader.m_arrayLineBuf, 0, nLimit), "ISO8859_1"));
					continue;
				}
				bReadLastKeyMemo = false;
				lstMemo.add(StringUtils.ascii2Native(new String(objReader.m_arrayLineBuf, 0, nLimit), "ISO8859_1"));
				continue;
			}
			if (objReader.isCommentLine()) {		//首开头的注释行
				nFirstLine++;
				continue;
			}

			char c = 0;
			int nKeyLen = 0;
			int nValueStart = nLimit;
			boolean bHasSep = false;
			boolean bPrecedingBackslash = false;

			//取得关键值
			while (nKeyLen < nLimit) {
				c = objReader.m_arrayLineBuf[nKeyLen];
				if ((c == '=' || c == ':') && !bPrecedingBackslash) {
					nValueStart = nKeyLen + 1;
					bHasSep = true;
					break;
				} else if ((c == ' ' || c == '\t' || c == '\f') && !bPrecedingBackslash) {
					nValueStart = nKeyLen + 1;
					break;
				}
				if (c == '\\') {
					bPrecedingBackslash = !bPrecedingBackslash;
				} else {
					bPrecedingBackslash = false;
				}
				nKeyLen++;
			}
			//取得内容
			while (nValueStart < nLimit) {
				c = objReader.m_arrayLineBuf[nValueStart];
				if (c != ' ' && c != '\t' && c != '\f') {
					if (!bHasSep && (c == '=' || c == ':')) {
						bHasSep = true;
					} else {
						break;
					}
				}
				nValueStart++;
			}
			String strKey = loadConvert(objReader.m_arrayLineBuf, 0, nKeyLen, arrayConvtBuf);
			// Only the value passes through StringUtils.ascii2Native before unescaping; the key
			// does not.
			char[] arrayValue = converNative(objReader.m_arrayLineBuf, nValueStart, nLimit - nValueStart);
			String strValue = loadConvert(arrayValue, 0, arrayValue.length, arrayConvtBuf);
			put(strKey, strValue);

			// With no blank line before this key and no leading comments, pending after-comments
			// become this key's leading comments: a # line between keys a and b with no blank
			// lines goes to b. Otherwise they stay with the previous key.
			if (strLastKey != null) {
				if (!objReader.isLastLineBlank() 
						&& lstMemo.size() == 0 
						&& lstMemoAfter.size() > 0) {
					lstMemo = lstMemoAfter;
					lstMemoAfter = new StringList();
				}
				if (lstMemoAfter.size() > 0) {
					m_mapMemoAfter.put(strLastKey, lstMemoAfter);
					lstMemoAfter = new StringList();
				}
			}
			if (lstMemo.size() > 0) {
				m_mapMemo.put(strKey, lstMemo);
				lstMemo = new StringList();
			}
			strLastKey = strKey;
			bReadLastKeyMemo = true;
		}
	}

	/**
	 * 取得以关键字开头的所有键名
	 * @param strKeyPrefix
	 * @return
	 */
	public String[] getPropertyName(String strKeyPrefix) {
		// Keys come in Hashtable enumeration order, unsorted.
		StringList lstName = new StringList(size());
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			String strName = (String) e.nextElement();
			if (strName != null && strName.startsWith(strKeyPrefix)) {
				lstName.add(strName);
			} 
		}
		return lstName.toStringArray();
	}

	/*
	 * Converts encoded &#92;uxxxx to unicode chars and changes special saved
	 * chars to their original forms
	 */
	private String loadConvert(char[] in, int off, int len, char[] convtBuf) {
		if (convtBuf.length < len) {
			int newLen = len * 2;
			if (newLen < 0) {
				newLen = Integer.MAX_VALUE;
			}
			convtBuf = new char[newLen];
		}
		char aChar;
		char[] out = convtBuf;
		int outLen = 0;
		int end = off + len;

		while (off < end) {
			aChar = in[off++];
			// A backslash ending the input stays literal; an escaped character other than u, t, r,
			// n, f stands for itself, so \= gives =.
			if (aChar == '\\' && off < end) {
				aChar = in[off++];
				if (aChar == 'u') {
					// Read the xxxx
					int value = 0;
					StringBuffer sbuf = new StringBuffer(7);
					sbuf.append("\\u");
					for (int i = 0; i < 4; i++) {
						aChar = in[off++];
						sbuf.append(aChar);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + aChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							throw new IllegalArgumentException("Malformed \\uxxxx encoding. \\u后面必须接4位16进制的数字！错误出现在数据：\"" + String.valueOf(in) + "\" 中的：\"" + sbuf + "\"");
						}
					}
					out[outLen++] = (char) value;
				} else {
					if (aChar == 't')
						aChar = '\t';
					else if (aChar == 'r')
						aChar = '\r';
					else if (aChar == 'n')
						aChar = '\n';
					else if (aChar == 'f')
						aChar = '\f';
					out[outLen++] = aChar;
				}
			} else {
				out[outLen++] = aChar;
			}
		}
		return new String(out, 0, outLen);
	}

	private char[] converNative(char[] arrayIn, int nOffset, int nLen) {
		String strResult = StringUtils.ascii2Native(new String(arrayIn, nOffset, nLen), "ISO8859_1");
		return strResult.toCharArray();
	}
}
