/*
 * Splits a byte stream into logical lines of a properties-style configuration, one per readLine
 * call, and flags comment lines. Bytes are read in 8192-byte blocks and each becomes one char from
 * 0 to 255. The line is left in m_arrayLineBuf and readLine returns its length, which a caller
 * then reads directly or through getString. The read position persists across calls, so bytes read
 * ahead belong to the next line.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.StringUtils;
import com.lornelor.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class ConfLineReader {
	public ConfLineReader(InputStream objInStream) {
		m_objInStream = objInStream;
	}

	private byte[] m_arrayInBuf = new byte[8192];
	protected char[] m_arrayLineBuf = new char[1024];
	int m_nInLimit = 0;
	int m_nInOff = 0;
	InputStream m_objInStream;
	boolean m_bIsCommentLine = false;
	boolean m_bIsCommentSeparateLine = false;
	/**
	 * Set when a blank line was skipped before the current line's first character.
	 */
	boolean m_bIsLastLineBlank = false;

	public boolean isCommentLine() {
		return m_bIsCommentLine;
	}

	public boolean isCommentSeparateLine() {
		return m_bIsCommentSeparateLine;
	}

	protected boolean isLastLineBlank() {
		return m_bIsLastLineBlank;
	}
	
	public final String getString(int nLimit) {
		return Util.toChinese(StringUtils.ascii2Native(new String(m_arrayLineBuf, 0, nLimit),
				"ISO8859_1"));
	}

	/**
	 * Returns the length of the next non-blank line with leading whitespace removed and
	 * continuations joined, or -1 at end of input.
	 */
	public int readLine() throws IOException {
		//设置标志变量
		int nLen = 0;
		char c = 0;
		boolean bSkipWhiteSpace = true;
		boolean bIsNewLine = true;
		boolean bAppendedLineBegin = false;
		boolean bPrecedingBackslash = false;
		boolean bSkipLF = false;
		m_bIsCommentLine = false;
		m_bIsCommentSeparateLine = false;
		m_bIsLastLineBlank = false;

		while (true) {
			if (m_nInOff >= m_nInLimit) {	//当前位置超过有效数据长度时，读取数据
				m_nInLimit = m_objInStream.read(m_arrayInBuf);
				m_nInOff = 0;
				if (m_nInLimit <= 0) {	//没有读取数据时，表示读取完毕
					if (nLen == 0 || m_bIsCommentLine) {	//若不须返回数据，则返回-1
						return -1;
					} else {	//若须返回数据时，返回当前数据
						return nLen;
					}
				}
			}

			c = (char) (0xff & m_arrayInBuf[m_nInOff++]);	//取得下一字符

			if (bSkipLF) {	//跳过换行符标志处理
				bSkipLF = false;
				if (c == '\n') {	//若上一行以\r结尾，则忽略紧随的\n符
					continue;
				}
			}
			
			if (bSkipWhiteSpace) {	//跳过空白符处理
				if (c == ' ' || c == '\t' || c == '\f') {	//若为空白符，则忽略
					continue;
				}
				if (!bAppendedLineBegin && (c == '\r' || c == '\n')) {	//若遇空行（不是行连接模式），则忽略之
					m_bIsLastLineBlank = true;
					continue;
				}
				bSkipWhiteSpace = false;
				bAppendedLineBegin = false;	//遇到非空白字符后，清除行连接标志
			}

			if (bIsNewLine) {	//设置是否首字符标志处理
				bIsNewLine = false;
				if (c == '#' || c == '!') {	//若为#或!，则设置为注释行标志
					m_bIsCommentLine = true;
					m_bIsCommentSeparateLine = true;
				}
			} else {
				if (m_bIsCommentLine)	{	//注释行中出现其他字符时，则不是注释分隔行
					if (!(c == '#' || c == '!' || c == '\r' || c == '\n' || c == ' ' || c == '\t')) {
						m_bIsCommentSeparateLine = false;	
					}
				}
			}

			if (c != '\n' && c != '\r') {	//若非换行符，则为内容字符
				m_arrayLineBuf[nLen++] = c;
				// Doubling that overflows to a negative length is capped at Integer.MAX_VALUE.
				if (nLen == m_arrayLineBuf.length) {
					int newLength = m_arrayLineBuf.length * 2;
					if (newLength < 0) {
						newLength = Integer.MAX_VALUE;
					}
					char[] buf = new char[newLength];
					System.arraycopy(m_arrayLineBuf, 0, buf, 0, m_arrayLineBuf.length);
					m_arrayLineBuf = buf;
				}
				//判断是否需要行连接。（考虑到“\\”的情况）
				if (c == '\\') {
					// An odd run of backslashes continues the line: a\\ ends it, a\ does not.
					bPrecedingBackslash = !bPrecedingBackslash;
				} else {
					bPrecedingBackslash = false;
				}
				continue;
			}

			//若为换行字符处理
			if (nLen == 0) {	//若空行进行初始化操作
				m_bIsCommentLine = false;
				m_bIsCommentSeparateLine = false;
				bIsNewLine = true;
				bSkipWhiteSpace = true;
				nLen = 0;
				continue;
			}
			// Refills before peeking at the next byte, so a \r\n split across two blocks still
			// counts as one break.
			if (m_nInOff >= m_nInLimit) {	//当前位置超过有效数据长度时，读取数据
				m_nInLimit = m_objInStream.read(m_arrayInBuf);
				m_nInOff = 0;
				if (m_nInLimit <= 0) {	//没有读取数据时，表示读取完毕
					return nLen;
				}
			}
			
			//判断是否需要行连接。影响有：bSkipWhiteSpace、bAppendedLineBegin、bPrecedingBackslash、bSkipLF
			if (!bPrecedingBackslash) {	//不用行连接，则直接返回数据
				if (c == '\r' && m_arrayInBuf[m_nInOff] == '\n') {
					m_nInOff++;
				}
				return nLen;
			}
				
			// Drops the trailing backslash and skips leading whitespace of the next line; bSkipLF
			// swallows the \n of a \r\n.
			nLen -= 1;	//进行行连接
			bSkipWhiteSpace = true;
			bAppendedLineBegin = true;
			bPrecedingBackslash = false;
			if (c == '\r') {
				bSkipLF = true;
			}
		}
	}

}
