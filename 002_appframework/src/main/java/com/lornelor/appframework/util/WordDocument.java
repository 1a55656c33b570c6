/*
 * Fills a FreeMarker template with data and writes the rendered text to a file, with calls
 * expected in this order: openTemplate, then any update methods, then save. openTemplate picks the
 * encoding, loads the template and opens the output writer. The update methods put values into a
 * shared data map, escaping &, < and > in strings and recursing into nested maps and lists. save
 * renders that map through the writer and closes it. Failures are not thrown; they return false
 * and add text that getErrorMessage reports.
 */
package com.lornelor.appframework.util;

import com.lornelor.util.Base64;
import com.lornelor.util.FileOperation;
import com.lornelor.util.StringUtils;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordDocument {
	
	/**
	 * 日志类
	 */
	private static final Logger logger = LoggerFactory.getLogger(WordDocument.class);

	/**
	 * 错误信息
	 */
	private StringBuffer m_sbufErrorMessage = null;
	
	/**
	 * freemarker配置
	 */
	private freemarker.template.Configuration m_objConfiguration = null;

	/**
	 * 模板数据
	 */
	private Map m_mapData = new HashMap();

	/**
	 * 模板对象
	 */
	private Template m_objTemplate = null;

	/**
	 * 生成word文件时使用的输出对象。
	 */
	private Writer m_objWriter = null;
	
	/**
	 * Set by the last openTemplate call and used both to read the template and to encode the
	 * output file.
	 */
	private String m_strEncoding = null;
	
	/**
	 * Matched by index with g_arrayEncodeTo: "a<b>" becomes "a&lt;b&gt;". Applied to every string
	 * value stored by the update methods.
	 */
	private final static String[] g_arrayEncodeFrom = new String[] { "&", "<", ">" };

	private final static String[] g_arrayEncodeTo = new String[] { "&amp;", "&lt;", "&gt;" };

	/**
	 * 构造函数
	 */
	public WordDocument() {
		m_objConfiguration = new freemarker.template.Configuration();
		// Only the starting encoding; openTemplate registers its own encoding for Locale.CHINA
		// before loading a template.
		m_objConfiguration.setDefaultEncoding("UTF-8");
	}

	/**
	 * 增加错误信息。
	 * @param strMsg
	 */
	private void addErrorMessage(String strMsg) {
		// Only messages after the first get a CRLF in front, so "a" then "b" read back as
		// "a\r\nb".
		if (m_sbufErrorMessage == null) {
			m_sbufErrorMessage = new StringBuffer();
		} else {
			m_sbufErrorMessage.append("\r\n");
		}
		m_sbufErrorMessage.append(strMsg);
	}

	/**
	 * 获取错误信息。
	 * @return
	 */
	public String getErrorMessage() {
		// Gives "" rather than null when nothing has failed.
		if (m_sbufErrorMessage != null) {
			return m_sbufErrorMessage.toString();
		} else {
			return "";
		}
	}

	/**
	 * 打开指定的模板文件并准备输出文件。
	 * 输出文件的编码默认为UTF-8。
	 * 
	 * @param strTemplatePath 模板文件名
	 * @param strFilePath 输出文件名
	 * @return <code>true</code>打开成功。<code>false</code>打开失败。 
	 */
	public boolean openTemplate(String strTemplatePath, String strFilePath) {
		return openTemplate(strTemplatePath, strFilePath, null, null);
	}
	
	/**
	 * 打开指定的模板文件并准备输出文件。输出文件的编码默认为UTF-8。
	 * 
	 * @param strTemplatePath 模板文件名
	 * @param strFilePath 输出文件名
	 * @param mapData 模板数据，为null时保留原有数据
	 * @return <code>true</code>打开成功。<code>false</code>打开失败。 
	 */
	public boolean openTemplate(String strTemplatePath, String strFilePath, Map mapData) {
		return openTemplate(strTemplatePath, strFilePath, mapData, null);
	}

	/**
	 * 打开指定的模板文件并准备输出文件。
	 * 
	 * @param strTemplatePath 模板文件名
	 * @param strFilePath 输出文件名
	 * @param mapData 模板数据，为null时保留原有数据
	 * @param strEncode 模板及输出文件的编码，为空时默认UTF-8。
	 * @return <code>true</code>打开成功。<code>false</code>打开失败。 
	 */
	public boolean openTemplate(String strTemplatePath, String strFilePath, Map mapData, String strEncode) {
		// A null or blank encoding falls back to UTF-8, and any other value is trimmed first, so "
		// GBK " becomes "GBK".
		if (strEncode == null || (strEncode = strEncode.trim()).length() == 0) {
			m_strEncoding = "UTF-8";
		} else {
			m_strEncoding = strEncode;
		}
		strFilePath = FileOperation.getValidFileName(strFilePath);
		File objFileTem = null;
		try {
			objFileTem = new File(strTemplatePath);
			// A missing template fails here, before any directory is created or output file
			// opened.
			if (!objFileTem.exists()) {
				addErrorMessage("模板不存在：" + objFileTem.getAbsolutePath());
				return false;
			}
			File objOutFile = new File(strFilePath);
			File objFileRoot = objOutFile.getParentFile();
			// getParentFile is null for a bare file name, which is written to the working
			// directory. The mkdirs result is not checked; if it fails, opening the stream below
			// throws.
			if (objFileRoot != null && !objFileRoot.exists()) {
				objFileRoot.mkdirs();
			}
			
			// Templates load from the template's own directory, so only its name goes to
			// getTemplate, and includes inside it resolve against that directory.
			m_objConfiguration.setDirectoryForTemplateLoading(objFileTem.getParentFile());
			// The encoding is registered for the same locale passed to getTemplate, so the
			// template is read with m_strEncoding.
			m_objConfiguration.setEncoding(Locale.CHINA, m_strEncoding);
			m_objTemplate = m_objConfiguration.getTemplate(objFileTem.getName(), Locale.CHINA);
			
			// Opening the stream creates or truncates the output file now, before save renders
			// anything.
			m_objWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(objOutFile), m_strEncoding)); 
		} catch (Exception e) {
			// objFileTem is null only if constructing the File threw, so the raw path is reported
			// instead.
			String fileName = objFileTem != null? objFileTem.getAbsolutePath() : strTemplatePath;
			logger.error("以{}编码打开模板{}失败：{}\r\n请确保文件编码及内容正确", m_strEncoding, fileName, e.getMessage(), e);
			addErrorMessage("打开模板" + fileName + "失败：" + e); 
			return false;
		}
		// Data is swapped only after a successful open, and null keeps the current map. Markers
		// set before opening therefore survive unless a new map is given.
		if (mapData != null) {
			m_mapData = mapData;
		}
		
		return true;
	}

	/**
	 * 生成并保存word文件。
	 * @return <code>true</code>操作成功。<code>false</code>操作失败。
	 */
	public boolean save(){
		try{
			// The writer is closed in the finally block whether rendering works or not, so one
			// openTemplate call supports one save.
			m_objTemplate.process(m_mapData, m_objWriter);
		}catch (TemplateException e) {
			logger.info("生成word文件发生TemplateException", e);
			addErrorMessage("生成word文件发生TemplateException。" + e);
			return false;
		}catch (Exception e) {
			logger.error("生成word文件时异常", e);
        	addErrorMessage("生成word文件时异常" + e);
        	return false;
		}finally{
			try {
				m_objWriter.close();
			} catch (IOException e) {
				logger.info("关闭word文件发生IOException" +  e);
				addErrorMessage("关闭word文件发生IOException" + e);
				// This return inside finally replaces the method's result, so a failed close
				// reports false even when rendering succeeded.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 替换标签。
	 * @param strMark 标签名称
	 * @param strValue 标签替换值。
	 */
	public boolean updateBookMark(String strMark, String strValue){
		if (strMark == null || strMark.length() == 0) {
			logger.info("不能替换空标签名,strMark=" + strMark);
    		addErrorMessage("不能替换空标签名。");
			return false;
		}else if(strValue == null){
			logger.info("不能用空值替换标签。");
    		addErrorMessage("不能用空值替换标签。");
			return false;
		}
		// Replaces any earlier value stored under the same marker name.
		m_mapData.put(strMark, StringUtils.replace(strValue, g_arrayEncodeFrom, g_arrayEncodeTo));
		return true;
	}
	
	/**
	 * 替换标签
	 * @param strMark 标签名称
	 * @param objData 标签替换对象
	 * @return <code>true</code>替换成功。<code>false</code>替换失败。
	 */
	public boolean updateMarker(String strMark, Object objData) {
		if (strMark == null || strMark.length() == 0) {
			logger.info("不能替换空标签名,strMark=" + strMark);
    		addErrorMessage("不能替换空标签名。");
			return false;
		} else if (objData == null) {
			logger.info("不能用空对象替换标签");
    		addErrorMessage("不能用空对象替换标签。");
			return false;
		} else {
			// Arrays and collections are copied into a new ArrayList and handed to the List
			// overload, so the caller's object is never changed. A Map is escaped in place, so the
			// caller's map is changed.
			if(objData instanceof String){
				m_mapData.put(strMark, StringUtils.replace((String)objData, g_arrayEncodeFrom, g_arrayEncodeTo));	
			}
			else if (objData.getClass().isArray()) {
				// Array.get boxes primitive elements. For example, new String[]{"a<b"} becomes a
				// list holding "a&lt;b".
				int nSize = Array.getLength(objData);
				List lstData = new ArrayList(nSize);
				for (int i = 0; i < nSize; i++) {
					lstData.add(Array.get(objData, i));
				}
				return updateMarker(strMark, lstData);
			}else if(objData instanceof Collection){
				return updateMarker(strMark, new ArrayList((Collection)objData));
			}else if(objData instanceof Map) {
				Map mapData = (Map)objData;
				this.encode(mapData);
				m_mapData.put(strMark, mapData);
			}else if(objData instanceof List) {
				this.encode((List)objData);
				m_mapData.put(strMark, (List)objData);
			}else{
				// Any other object is stored as is, and its contents are not escaped.
				m_mapData.put(strMark, objData);
			}
			return true;
		}
	}
	
	/**
	 * 替换标签
	 * 
	 * @param strMark 标签名称
	 * @param lstData 标签替换列表
	 * @return <code>true</code>替换成功。<code>false</code>替换失败。
	 */
	public boolean updateMarker(String strMark, List lstData) {
		if (strMark == null || strMark.length() == 0) {
			logger.info("不能替换空标签名,strMark=" + strMark);
    		addErrorMessage("不能替换空标签名。");
			return false;
		} else if (lstData == null) {
			logger.info("不能用空列表对象替换标签");
    		addErrorMessage("不能用空列表对象替换标签。");
			return false;
		} else {
			// Escaping rewrites this list in place, so the caller's list holds the escaped strings
			// afterwards.
			this.encode(lstData);
			m_mapData.put(strMark, lstData);
			return true;
		}
	}
	
	/**
	 * 遍历list对象，转义其中的字符串
	 * @param lstData
	 */
	private void encode(List lstData) {
		// Strings are replaced at their own index. Maps and lists are entered recursively, and all
		// other elements are left untouched.
		for (int n = 0; n < lstData.size(); n++) {
			Object obj = lstData.get(n);
			if (obj instanceof String) {
				lstData.set(n, StringUtils.replace((String) obj, g_arrayEncodeFrom, g_arrayEncodeTo));
			} else if (obj instanceof Map) {
				this.encode((Map)obj);
			} else if (obj instanceof List) {
				this.encode((List)obj);
			}
		}
	}
	
	/**
	 * 遍历map对象，转义其中的字符串
	 * @param mapData
	 */
	private void encode(Map mapData) {
		// put is only applied to keys that already exist, so it changes values without adding or
		// removing keys during the iteration.
		Set lstKey = mapData.keySet();
		for (Iterator iter = lstKey.iterator(); iter.hasNext();) {
			Object objKey = iter.next();
			Object objVal = mapData.get(objKey);
			if (objVal instanceof String) {
				mapData.put(objKey, StringUtils.replace((String) objVal, g_arrayEncodeFrom, g_arrayEncodeTo));
			} else if (objVal instanceof List) {
				this.encode((List)objVal);
			} else if (objVal instanceof Map) {
				this.encode((Map)objVal);
			}
		}
	}

	/**
	 * 替换图片 strPicPath 图片路径
	 */
	public boolean updatePicMarker(String strMarkerName, String strPicPath) {
		File objFile = new File(strPicPath);
		String strPhoto = "";
		byte[] buffer = null;
		BufferedInputStream br = null;
		try {
			// The buffer is sized from the file length. A missing file has length 0 here, and
			// opening it on the next line then throws FileNotFoundException.
			buffer = new byte[(int) objFile.length()];
			br = new BufferedInputStream(new FileInputStream(objFile));
			br.read(buffer);
		} catch (FileNotFoundException ex) {
			logger.info("替换图片标签" + strMarkerName + "失败，指定路径的图片" + strPicPath + "不存在。", ex);
			addErrorMessage("替换图片标签" + strMarkerName + "失败，指定路径的图片" + strPicPath + "不存在。");
			return false;
		} catch (IOException ex) {
			logger.info("替换图片标签失败。", ex);
			addErrorMessage("替换图片标签失败，" + ex);
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		// 生成base64编码的字节串
		strPhoto = Base64.encodeBytes(buffer);
		// The Base64 text goes through updateBookMark, so an empty marker name fails only after
		// the picture has been read.
		return updateBookMark(strMarkerName, strPhoto);
	}
}
