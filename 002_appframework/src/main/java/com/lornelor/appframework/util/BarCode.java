package com.lornelor.appframework.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 条码。
 */
public class BarCode
{
	private static final Logger logger = LoggerFactory.getLogger(BarCode.class);

	/**
	 * 生成条码。
	 * @param strCode String 编码
	 * @param strImageFile String 图片文件
	 * @return boolean 是否生成成功
	 */
	public static boolean makeBarCode(String strCode, String strImageFile)
	{

		// Defaults are JPEG at 200 dpi, font courbd, wide factor 3, font size 3.2, module width
		// 0.295 and bar height 10. There is no quiet zone, and start/stop and checksum are
		// displayed.
		return makeBarCode(strCode, new File(strImageFile), "image/jpeg", 200, "courbd", 3d, 3.2d, .295d, 10d, false, true, true);
	}
	/**
	 * 生成条码。
	 * @param strCode String 编码
	 * @param objImageFile File 图片文件对象
	 * @param strImageType String 图片类型，如jpeg
	 * @param nDPI int 解析度
	 * @param strFontName String 字体名，如courbd
	 * @param dbWideFactor double 比例系数
	 * @param dbFontSize double 字体尺寸
	 * @param dbModuleWidth double 模块宽度
	 * @param dbBarHeight double 条码高度
	 * @param bQuietZone boolean 是否显示两边的空白区
	 * @param bDisplayStartStop boolean 是否显示开始和结束
	 * @param bDisplayChecksum boolean 是否显示选择的CheckSum
	 * @return boolean 是否生成成功
	 */
	public static boolean makeBarCode(String strCode, File objImageFile,
									  String strImageType, int nDPI, String strFontName,
									  double dbWideFactor , double dbFontSize, double dbModuleWidth,
									  double dbBarHeight, boolean bQuietZone, boolean bDisplayStartStop,
									  boolean bDisplayChecksum)
	{
		// The code is trimmed first. A blank code, or the text "null" in any case, returns false
		// without touching the file.
		if(objImageFile == null || strCode == null || (strCode = strCode.trim()).length() == 0 || strCode.equalsIgnoreCase("null")) {
			return false;
		}
		try
		{
			if(!objImageFile.getParentFile().exists()) {
				objImageFile.getParentFile().mkdirs();
			}

			// Only the first hyphen is dropped, so "AB-12-3" becomes "AB12-3".
			if(strCode.indexOf("-") != -1) {
				strCode = strCode.replaceFirst("-", "");
			}
			// The pattern is the code, then its characters spaced three apart between padded
			// asterisks. For "A1" it is "A1" followed by "        *    A   1    *        ".
			StringBuffer sbufNewCode = new StringBuffer("        *    ");

			for(int n = 0; n < strCode.length(); n ++) {
				sbufNewCode.append(strCode.substring(n, n + 1)).append("   ");
			}
			sbufNewCode.append(" *        ");

			Code39Bean obj39bean = new Code39Bean();
			obj39bean.setWideFactor(dbWideFactor);
			obj39bean.doQuietZone(bQuietZone);
			obj39bean.setDisplayStartStop(bDisplayStartStop);
			obj39bean.setDisplayChecksum(bDisplayChecksum);
			obj39bean.setFontSize(dbFontSize);
			obj39bean.setModuleWidth(dbModuleWidth);
			obj39bean.setBarHeight(dbBarHeight);
			obj39bean.setFontName(strFontName);

			obj39bean.setPattern(strCode + sbufNewCode);

			OutputStream objOutStream = new FileOutputStream(objImageFile);
			// One-bit black-and-white image, no antialiasing, orientation 0.
			BitmapCanvasProvider objCanvas = new BitmapCanvasProvider(objOutStream, strImageType, nDPI, BufferedImage.TYPE_BYTE_BINARY, false, 0);
			obj39bean.generateBarcode(objCanvas, strCode);
			// finish() writes the image out before the stream is closed.
			objCanvas.finish();
			objOutStream.close();
			return true;
		}
		catch(Exception e)
		{
			logger.error("生成证书条码异常!" + e.getMessage(), e);
			return false;
		}

	}

	public static void main(String[] args)
	{
	}
}
