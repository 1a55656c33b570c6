/*
 * Fills a PDF template's form fields through a PdfStamper, stamps images and text onto its pages,
 * and writes the result. It also offers standalone helpers that merge PDFs, write a one-line
 * message PDF and stream a file to a servlet response. openTemplate must succeed first: it creates
 * the stamper and AcroFields that every field, image and text method uses. close() then flattens
 * the fields and finishes the output file. Failures are mostly logged and reported as false; some
 * paths also record text that getErrorMessage returns.
 */
package com.lornelor.appframework.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF输出辅助类
 */
public class PDFDocument {
	private static final Logger logger = LoggerFactory.getLogger(PDFDocument.class);
	/**
	 * Collects messages from addErrorMessage, separated by CRLF; the empty-path branch of
	 * openTemplate and printServlet reset it to null first, so it then holds only that call's
	 * messages.
	 */
	private StringBuffer m_sbufErrorMessage;
	/**
	 * Created by openTemplate and set back to null by close; the output file is complete only
	 * after close.
	 */
	private PdfStamper m_objPdfStamper;
	private AcroFields m_objAcroFields;
	/**
	 * -1 means the configured fonts have not been loaded yet; updateBookMark stores whatever count
	 * addDefaultFont returns, even 0, so loading is tried only once per instance.
	 */
	private int m_nNumDefaultFontFile = -1;

	/**
	 * 向AcroFields中添加字体
	 * @return 添加的字体数量；
	 */
	private int addDefaultFont() {
		// Reads system.pdf.font.file1, file2 and so on in order, stopping at the first key that is
		// missing or blank; e.g. with file1 and file3 set but file2 missing, only file1 is loaded.
		int n = 1;
		String strFontFile = Configuration.get("system.pdf.font.file" + n,
				null);
		int nCount = 0;
		while (strFontFile != null && (strFontFile = strFontFile.trim()).length() > 0) {
			try {
				// An FWException is logged and not counted, but the scan goes on; IO and Document
				// errors are logged inside addAcroFieldsFont, which returns normally, so those
				// fonts are still counted.
				addAcroFieldsFont(strFontFile);
				nCount++;
			} catch (FWException e) {
				logger.error("加载第" + n + "个PDF字体文件异常："
						+ strFontFile);
			}
			n++;
			strFontFile = Configuration.get("system.pdf.font.file" + n,
					null);
		}
		return nCount;
	}

	/**
	 * 打开模板文件并锁定；
	 * 
	 * @param strTemplateFileName
	 *            模板路径；
	 * @param strFileName
	 *            将要生成的文件路径；
	 * @return 如果出错则返回false;
	 */
	public boolean openTemplate(String strTemplateFileName, String strFileName) {
		try {
			// A blank template path resets the error buffer and records a message; a missing file,
			// or a name not ending in lowercase ".pdf", is only logged.
			if (strTemplateFileName == null
					|| strTemplateFileName.trim().length() <= 0) {
				m_sbufErrorMessage = null;
				addErrorMessage("没有指定目标文件。");
				return false;
			} else if (!new File(strTemplateFileName).exists()
					|| !strTemplateFileName.endsWith(".pdf")) {
				logger.error("[PDF Document]模板路径 " + strTemplateFileName
						+ " 不存在。");
				return false;
			}
			// strFileName 是否拥有父目录
			String strDIR;
			// Creates any missing parent directories so FileOutputStream can open the target; a
			// bare file name has no parent and resolves against the working directory.
			if ((strDIR = new File(strFileName).getParent()) != null) {
				File objDir = new File(strDIR);
				if (!objDir.exists() || !objDir.isDirectory()) {
					objDir.mkdirs();
				}
			}
			logger.info("[PDF Document]模板路径：" + strTemplateFileName + " 生成后路径："
					+ strFileName);
			// Any failure here, such as an unreadable template or an unwritable target, is caught
			// below and returns false.
			m_objPdfStamper = new PdfStamper(
					new PdfReader(strTemplateFileName), new FileOutputStream(
							strFileName));
			m_objAcroFields = m_objPdfStamper.getAcroFields();
			return true;
		} catch (Exception e) {
			logger.error("[PDF Document]打开模板：" + strTemplateFileName + " 失败！",
					e);
			return false;
		}
	}

	/**
	 * 添加字体；
	 * 
	 * @param strFontPath
	 *            字体文件路径；
	 * @throws FWException
	 *             如果当前表单为NULL，则抛出FWException例外；
	 */
	public void addAcroFieldsFont(String strFontPath) throws FWException {
		try {
			// Throws only when no template is open; font loading errors are logged, and the method
			// returns normally.
			if (m_objAcroFields == null) {
				throw new FWException("[PDF Document]无法添加字体至Acro表单中，因为当前表单为NULL。");
			}
			// IDENTITY_H encoding, not embedded; substitution fonts are used when a field's own
			// font lacks glyphs for the value.
			m_objAcroFields.addSubstitutionFont(BaseFont.createFont(
					strFontPath, BaseFont.IDENTITY_H, false));
		} catch (IOException e) {
			logger.error("[PDF Document]添加AcroField字体库失败，", e);
		} catch (DocumentException de) {
			logger.error("PDF Document]添加字体库失败，原因：" + de.getMessage(), de);
		}
	}

	/**
	 * 更新指定域的值；
	 * 
	 * @param strBookMarkKey
	 *            域；
	 * @param strBookMarkValue
	 *            域的值；
	 * @return 如果更改失败则返回false；
	 */
	public boolean updateBookMark(String strBookMarkKey, String strBookMarkValue) {
		boolean bResult = false;
		// Fonts load on the first field update, which needs an open template; called earlier,
		// every font fails and nothing is tried again.
		if (m_nNumDefaultFontFile == -1) {
			m_nNumDefaultFontFile = addDefaultFont();
		}
		try {
			// Returns false and logs when no template is open or the field name is not found;
			// otherwise returns what setField returns.
			if (m_objAcroFields != null && hasKey(strBookMarkKey)) {
				bResult = m_objAcroFields
						.setField(strBookMarkKey, strBookMarkValue);
			} else if (m_objAcroFields == null) {
				logger.error("[PDF Document]更新域 " + strBookMarkKey
						+ " AcroFields为空。");
			} else {
				logger.error("[PDF Document]更新域 " + strBookMarkKey + " 不存在。");
			}
		} catch (ExceptionConverter e) {
			logger.error("[PDF Document]更新指定域：" + strBookMarkKey + " 值："
					+ strBookMarkValue + " 失败！请确认是否加载iTextAsian.jar", e);
		} catch (Exception e) {
			logger.error("[PDF Document]更新指定域：" + strBookMarkKey + " 值："
					+ strBookMarkValue + " 失败！", e);
		}
		return bResult;
	}

	/**
	 * 添加并更新PDF中图片的域；
	 * 
	 * @param strKey
	 *            图片域引用KEY值；
	 * @param strImageSrc
	 *            图片路径；
	 * @return 失败则返回false；
	 */
	@SuppressWarnings("deprecation")
	public boolean updateImageBookMark(String strKey, String strImageSrc) {
		boolean bResult = false;
		try {
			// A missing image file returns false before any field lookup.
			if (!new File(strImageSrc).exists()) {
				logger.error("[PDF Document]更新图片域" + strKey + " 图片 ["
						+ strImageSrc + "] 不存在。");
				return bResult;
			}
			if (m_objAcroFields != null && hasKey(strKey)) {
				// One field name can have several widgets; the image is drawn on each, and true
				// means at least one was drawn.
				List<AcroFields.FieldPosition> fImageGraph = m_objAcroFields.getFieldPositions(strKey);
				if (fImageGraph != null && fImageGraph.size() != 0) {
				    for (AcroFields.FieldPosition pos: fImageGraph) {
						Rectangle objRect = pos.position;
						Image objImage = Image.getInstance(strImageSrc);
						if (objImage == null) {
							logger.error("[PDF Document]更新图片域 " + strKey
									+ " 获取图片 " + strImageSrc + " 失败");
							return bResult;
						}
						// Scales to fit the widget box while keeping the aspect ratio, then
						// centres it; e.g. a 100x100 image in a 200x100 box at left 50, bottom 300
						// stays 100x100, x = 50 + (200-100)/2 = 100, y = 300 + 0 = 300.
						objImage.scaleToFit(objRect.getWidth(), objRect
								.getHeight());
						float nWidth = objRect.getLeft()
								+ (objRect.getWidth() - objImage
										.getScaledWidth()) / 2;
						float nHeight = objRect.getBottom()
								+ (objRect.getHeight() - objImage
										.getScaledHeight()) / 2;
						objImage.setAbsolutePosition(nWidth, nHeight);
						// Over content of the widget's page, so the image sits above the page's
						// existing content.
						PdfContentByte objPdfContent = m_objPdfStamper
								.getOverContent(pos.page);
						objPdfContent.addImage(objImage);
						bResult = true;
					}
				} else {
					logger.error("[PDF Document]图片域 " + strKey + " 不存在");
				}
			} else {
				logger.error("[PDF Document]更新图片域 " + strKey + " 不存在。");
			}
		} catch (Exception e) {
			logger.error("更新指定图片域" + strKey + " 值：" + strImageSrc
					+ " 失败！异常信息：" + e.getMessage(), e);
		}
		return bResult;
	}

	/**
	 * 合并Pdf;
	 * 
	 * @param arrayPdfPath
	 *            所有需要合并的PDF路径数组；
	 * @param strNewPdfPath
	 *            新建立的PDF存放路径；
	 * @throws FWException
	 *             合并过程中出现异常，将抛出异常；
	 */
	public static void mergePdf(String[] arrayPdfPath, String strNewPdfPath)
			throws FWException {
		try {
			// A null or empty array is only logged, and no output file is created; null entries
			// and paths to missing files are skipped.
			if (arrayPdfPath != null && arrayPdfPath.length > 0) {
				Document objDocument = new Document();
				PdfCopy objPdfCopy = new PdfCopy(objDocument,
						new FileOutputStream(strNewPdfPath));
				objDocument.open();
				for (int n = 0; n < arrayPdfPath.length; n++) {
					String strPdfPath = arrayPdfPath[n];
					if (strPdfPath != null && new File(strPdfPath).exists()) {
						PdfReader objReader = new PdfReader(strPdfPath);
						// iText page numbers start at 1, so pages 1 to getNumberOfPages are copied
						// in order.
						for (int i = 1; i <= objReader.getNumberOfPages(); i++) {
							objPdfCopy.addPage(objPdfCopy.getImportedPage(
									objReader, i));
						}
					}
				}
				objDocument.close();
			} else {
				logger.error("[PDF Document]合并PDF失败，未找到任何需要合并的PDF文件。");
			}

		} catch (Exception ex) {
			logger.error("合并PDF文件出错！异常信息：" + ex.getMessage(), ex);
			// Any failure, including a corrupt input PDF, is logged and rethrown as FWException.
			throw new FWException("合并PDF文件出错！");
		}
	}

	/**
	 * 用于生成提示信息的PDF
	 * 
	 * @param objPdfStream
	 *            Pdf文件输出流
	 * @param strMessage
	 *            需要提示的信息
	 */
	public PdfWriter createMsgPdf(OutputStream objPdfStream, String strMessage) {
		com.itextpdf.text.pdf.PdfWriter objPdfWriter = null;
		try {
			Document objDocument = new Document();
			// Writes one bold red 10-point paragraph in the STSong-Light CID font; on failure it
			// logs, and returns the writer, which may be null.
			objPdfWriter = PdfWriter.getInstance(objDocument, objPdfStream);
			objDocument.open();
			objDocument
					.add(new Paragraph(strMessage,
							new Font(BaseFont.createFont(
									"STSong-Light", "UniGB-UCS2-H", false), 10f,
									Font.BOLD, com.itextpdf.text.BaseColor.RED)));
			objDocument.close();
		} catch (Exception e) {
			logger.error("[PDF Document]创建消息提示 PDF 文件失败。", e);
		}
		return objPdfWriter;
	}

	/**
	 * 以流的形式输出PDF;
	 * 
	 * @param strFilePath
	 *            PDF文件完整路径;
	 * @param response
	 *            输出用的Servlet响应；
	 * @return 失败则返回false；
	 * @throws IOException
	 */
	public boolean printServlet(String strFilePath, HttpServletResponse response)
			throws IOException {
		ServletOutputStream objOutStrem = null;
		FileInputStream objInputStream = null;
		// Cleared so that getErrorMessage reports only this call's problems.
		m_sbufErrorMessage = null;
		try {
			File objPdfFile = new File(strFilePath);
			if (objPdfFile.exists() && objPdfFile.isFile()) {
				// Copies in 1 KB chunks and flushes after each, so the client receives data while
				// the file is still being read.
				byte[] arrayData = new byte[1024];
				objOutStrem = response.getOutputStream();
				objInputStream = new FileInputStream(objPdfFile);
				response.setContentType("application/pdf");
				response.setHeader("Content-type", "application/pdf");
				// The inline disposition asks the browser to display the PDF rather than save it.
				response.setHeader("Content-Disposition", "inline;");
				int nRead;
				while ((nRead = objInputStream.read(arrayData)) > 0) {
					objOutStrem.write(arrayData, 0, nRead);
					objOutStrem.flush();
				}
				return true;
			} else if (objPdfFile.exists()) {
				String strMsg = "指定的路径不是文件：" + objPdfFile.getAbsolutePath();
				addErrorMessage(strMsg);
				logger.error(strMsg);
			} else {
				String strMsg = "指定的PDF文件不存在：" + objPdfFile.getAbsolutePath();
				addErrorMessage(strMsg);
				logger.error(strMsg);
			}
		} catch (Exception e) {
			String strMsg = "输出PDF:" + strFilePath + "至Servlet失败！"
					+ e.getMessage();
			logger.error(strMsg, e);
			addErrorMessage(strMsg);
			// After a read or write error, a new instance writes a message PDF into the same
			// response, so the client still gets a readable notice.
			new PDFDocument().createMsgPdf(response.getOutputStream(),
					"输出PDF至Servlet失败，请检查文件路径是否正确！");
			return false;
		} finally {
			// Closing the servlet stream ends the response; an IOException thrown while closing
			// propagates to the caller.
			if (objOutStrem != null) {
				objOutStrem.close();
			}
			if (objInputStream != null) {
				objInputStream.close();
			}
		}
		return false;
	}

	/**
	 * 判断指定Key值的域是否存在；
	 * 
	 * @param strKey
	 *            key值；
	 * @return 存在则返回true;
	 */
	@SuppressWarnings("unchecked")
	public boolean hasKey(String strKey) {
		boolean bHasKey = false;
		// False for a null or empty name or when no template is open; a field exists when
		// getFieldItem finds it, and getFields is only checked for null.
		if (strKey != null && strKey.length() > 0 && m_objAcroFields != null) {
			Map<String, AcroFields.Item> mapFileds = m_objAcroFields.getFields();
			if (mapFileds != null && m_objAcroFields.getFieldItem(strKey) != null) {
				bHasKey = true;
			}
		}
		return bHasKey;
	}

	/**
	 * 关闭模板文件并保存；
	 * 
	 * @return 总是返回true，异常只记录日志;
	 */
	public boolean close() {
		try {
			if (m_objPdfStamper != null) {
				// Flattening turns the filled fields into static page content, so the output is no
				// longer editable; close writes the file, and nulling the stamper makes a second
				// call do nothing.
				m_objPdfStamper.setFormFlattening(true);
				m_objPdfStamper.close();
				m_objPdfStamper = null;
			}
		} catch (Exception e) {
			logger.error("关闭PDF异常。", e);
		}
		return true;
	}

	/**
	 * 添加错误信息；
	 * 
	 * @param strMsg
	 *            错误信息；
	 */
	private void addErrorMessage(String strMsg) {
		// The first message starts the buffer, and later ones are preceded by CRLF; e.g. "a" then
		// "b" gives "a\r\nb".
		if (m_sbufErrorMessage == null) {
			m_sbufErrorMessage = new StringBuffer();
		} else {
			m_sbufErrorMessage.append("\r\n");
		}
		m_sbufErrorMessage.append(strMsg);
	}

	/**
	 * 获取所有的错误信息；
	 * 
	 * @return 错误信息；
	 */
	public String getErrorMessage() {
		if (m_sbufErrorMessage != null) {
			return m_sbufErrorMessage.toString();
		}
		// An empty string rather than null when nothing has been recorded.
		return "";
	}

	/**
	 * 获取指定文本在指定字体下，字号为输入字号时的缩放比例；
	 * 
	 * @param strTextValue
	 *            文本内容；
	 * @param strFontFile
	 *            字体文件；
	 * @param nFont
	 *            字号；
	 * @param nWidth
	 *            指定域的长度；
	 */
	public float getZoomTextLength(String strTextValue, String strFontFile,
			float nFont, float nWidth) {
		float fZoom = 0;
		// Needs an open template; page 1's over content serves only as a context for measuring the
		// text width.
		PdfContentByte objPdfContentByte = m_objPdfStamper.getOverContent(1);
		try {
			BaseFont objBaseFont = BaseFont.createFont(strFontFile,
					BaseFont.IDENTITY_H, false);
			objPdfContentByte.beginText();
			objPdfContentByte.setFontAndSize(objBaseFont, nFont);
			objPdfContentByte.setTextMatrix(100, 100);
			fZoom = objPdfContentByte.getEffectiveStringWidth(strTextValue,
					false);
			// The result is a percentage, target width over measured width times 100; e.g. text
			// measuring 200 points for a 150-point field gives 150/200*100 = 75; a font error
			// leaves 0.
			fZoom = nWidth / fZoom * 100;
			objPdfContentByte.endText();
		} catch (DocumentException de) {
			logger.error("PDF Document]获取文本宽度失败：" + de.getMessage(), de);
		} catch (IOException e) {
			logger.error("[PDF Document]添加AcroField字体库失败。", e);
		}
		return fZoom;
	}

	/**
	 * 在指定范围内输出文本，并按最大宽度横向缩放；
	 */
	public boolean addZoomText(String strTextValue, String strFontFile,
			float fLowerX, float fLowerY, float fUpperX, float fUpperY,
			int nMaxWidth, int nPage, float fFont, boolean bBold) {
		// Draws through the over content of nPage, so openTemplate must have succeeded first.
		PdfContentByte objPdfContentByte = m_objPdfStamper
				.getOverContent(nPage);
		try {
			BaseFont objBaseFont = BaseFont.createFont(strFontFile,
					BaseFont.IDENTITY_H, false);
			Font objFont;
			if (bBold) {
				objFont = new Font(objBaseFont, fFont, Font.BOLD);
			} else {
				objFont = new Font(objBaseFont, fFont);
			}
			ColumnText objColumnText = new ColumnText(objPdfContentByte);
			// Lower-left and upper-right corners of the box; go() writes only as much text as fits
			// in the box.
			objColumnText.setSimpleColumn(fLowerX, fLowerY, fUpperX, fUpperY);
			Chunk objChunk = new Chunk(strTextValue, objFont);
			float fWidth = objChunk.getWidthPoint();
			// A ratio, not a percent: nMaxWidth divided by the chunk's natural width; e.g. a
			// 200-point chunk with nMaxWidth 150 gets 0.75 and is squeezed, while a 100-point
			// chunk is stretched to 1.5.
			float fZoom = nMaxWidth / fWidth;
			objChunk.setHorizontalScaling(fZoom);
			objColumnText.addText(objChunk);
			objColumnText.go();
			return true;
		} catch (DocumentException de) {
			logger.error("PDF Document]固定范围类输出文本失败：" + de.getMessage(),
					de);
			return false;
		} catch (IOException e) {
			logger.error("[PDF Document]添加AcroField字体库失败。", e);
			return false;
		}

	}

	/**
	 * 添加文本；
	 * 
	 * @param strTextValue
	 *            文本内容；
	 * @param strFontFile
	 *            字体文件路径；
	 * @param fLowerX
	 *            域的X坐标左下角
	 * @param fLowerY
	 *            域的Y坐标左下角
	 * @param fUpperX
	 *            域的X坐标右上角
	 * @param fUpperY
	 *            域的Y坐标右上角
	 * @param nPage
	 *            页码;
	 * @param fFontSize
	 *            字号;
	 * @param bBold
	 *            是否粗体显示；
	 * @return 如果失败则返回false；
	 */
	public boolean addText(String strTextValue, String strFontFile,
			float fLowerX, float fLowerY, float fUpperX, float fUpperY,
			int nPage, float fFontSize, boolean bBold) {
		// Same drawing as addZoomText without scaling, so text wraps inside the box at its natural
		// width; openTemplate must have succeeded first.
		PdfContentByte objPdfContentByte = m_objPdfStamper
				.getOverContent(nPage);
		try {
			BaseFont objBaseFont = BaseFont.createFont(strFontFile,
					BaseFont.IDENTITY_H, false);
			Font objFont;
			if (bBold) {
				objFont = new Font(objBaseFont, fFontSize, Font.BOLD);
			} else {
				objFont = new Font(objBaseFont, fFontSize);
			}
			ColumnText objColumnText = new ColumnText(objPdfContentByte);
			objColumnText.setSimpleColumn(fLowerX, fLowerY, fUpperX, fUpperY);
			Chunk objChunk = new Chunk(strTextValue, objFont);
			objColumnText.addText(objChunk);
			objColumnText.go();
			return true;
		} catch (DocumentException de) {
			logger.error("PDF Document]添加字体库失败，原因：" + de.getMessage(), de);
			return false;
		} catch (IOException e) {
			logger.error("[PDF Document]添加AcroField字体库失败，", e);
			return false;
		}
	}
}
