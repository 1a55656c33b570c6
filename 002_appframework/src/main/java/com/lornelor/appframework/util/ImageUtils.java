package com.lornelor.appframework.util;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils to image
 */
public class ImageUtils {
	
	public static final Logger logger = LoggerFactory.getLogger(ImageUtils.class);
	
	/**
 	 * Get picture inforemation by picture path
 	 * 
	 * @param strPicpath Picture path
	 * @return A picture total information
	 * @throws FWException
	 */
	public static ImageModel getImageModel(String strPicpath) throws FWException {
		return  getImageModel(strPicpath, null);
	}

	/**
	 * Get picture byte array
	 * 
	 * @param arrayPic Picture byte array
	 * @return A picture total information
	 * @throws FWException
	 */
	public static ImageModel getImageModel(byte[] arrayPic) throws FWException {
		// An empty array counts as absent, so the null path is read instead.
		return  getImageModel(null, arrayPic);
	}
	 /**
	  * Convert picture function,convert source image file to JPG Format
	  * 
	 * @param strImgSource Source Image
	 * @param strImgDest	convert result image file
	 * @throws FWException If there is no source image or convert JPG Format fault
	 */
	public static void toJPG(String strImgSource, String strImgDest)
            throws FWException {
		
		// Source must be non-blank and exist, destination non-empty, and the two must differ so
		// the writer never targets the file it is reading.
		if ((strImgSource == null) || (strImgSource.trim().equals(""))
				|| (!new File(strImgSource).exists())) {
			throw new FWException("源图片文件不存在");
		} else if ((strImgDest == null) || (strImgDest.length() == 0)) {
			throw new FWException("目标图片文件不能为空");
		} else if (strImgSource.equals(strImgDest)) {
			throw new FWException("源图片文件与目标图片文件不能相同");
		} else {
			try {
				JPGOptions objOptions = new JPGOptions();
				ImageProducer objImage = Jimi.getImageProducer(strImgSource);
				JimiWriter objWriter = Jimi.createJimiWriter(strImgDest);
				objOptions.setQuality(100);
				objWriter.setSource(objImage);
				objWriter.setOptions(objOptions);
				objWriter.putImage(strImgDest);
			} catch (Exception je) {
				// Only the cause's message is appended; the cause itself is not passed on.
				throw new FWException("图片转换为JPG格式异常" + je.getMessage());
			}
		}
	}

	/**
	 * Convert picture function,convert source image file to JPG Format
	 * 
	 * @param objImgSource Source Image
	 * @param strImgDest convert result image file
	 * @throws FWException If there is no source image or convert JPG Format fault
	 */
	public static void toJPG(InputStream objImgSource, String strImgDest)
			throws FWException {
	
		// Unlike the path version, source and destination are not compared, and the stream is
		// neither closed nor reset here; the caller owns it.
		if((objImgSource == null)){
			throw new FWException("源图片文件不存在");
		} else if ((strImgDest == null) || (strImgDest.length() == 0)) {
			throw new FWException("目标图片文件不能为空");
		} 
		try {
			JPGOptions objOptions = new JPGOptions();
			ImageProducer objImage = Jimi.getImageProducer(objImgSource);
			JimiWriter objWriter = Jimi.createJimiWriter(strImgDest);
			objOptions.setQuality(100);
			objWriter.setSource(objImage);
			objWriter.setOptions(objOptions);
			objWriter.putImage(strImgDest);
			logger.debug("图片转换为："+strImgDest+"成功");
		} catch (Exception je) {
			throw new FWException("图片转换为JPG格式异常" + je.getMessage());
		}
	}
	
	/**
	 * Get image size
	 * 
	 * @param strImgSource image file path
	 * @return image size
	 * 
	 */
	public static double[] getPicWH(String strImgSource) {
		
		// Returns {0, 0} for a missing file and for any read failure, including a format ImageIO
		// has no reader for (read returns null), so zeros cannot be told apart from an error.
		double[]  arrayWH = { 0.0, 0.0};
		File objSourceFile = null;
		if ((strImgSource == null) || (strImgSource.length() == 0)
				|| (!new File(strImgSource).exists())) {
			
			return arrayWH;
		}
		try {
			objSourceFile = new File(strImgSource);
			// 读取文件			
			Image objSrc = ImageIO.read(objSourceFile);
			arrayWH[0] = objSrc.getWidth(null);
			arrayWH[1] = objSrc.getHeight(null);
		} catch (Exception e) {
			logger.error("读取图片异常",e);
		}
		return arrayWH;
		
	}

	/**
	 * Zoom image file by image size
	 * 
     * @param strImgSource Source image file path
	 * @param strImgDest Target image file path
	 * @param dImgWidth Target image width 
	 * @param dImgHeight target image height
	 * @throws FWException
	 */
	public static void changeDimension(String strImgSource, String strImgDest,
			double dImgWidth, double dImgHeight
			) throws FWException {
		// Ratios of 1.0 keep the source size on any side given as 0, e.g. (200, 0) on an 800x600
		// image gives 200x600, without keeping the aspect ratio.
		changeDimension(strImgSource, strImgDest, dImgWidth, dImgHeight, 1.0,
				1.0);
	}

	/**
     * Zoom image file by the ration
     * 
	 * @param strImgSource Source image file path
	 * @param strImgDest Target image file path
	 * @param dRatioWidth ratio width
	 * @param dRatioHeight ration eight
	 * @throws FWException
	 */
	public static void changeDimensionByRatio(String strImgSource,
			String strImgDest, double dRatioWidth, double dRatioHeight)
			throws FWException {
		// A zero ratio borrows the other one, so (0.5, 0) halves both sides; only both zero is
		// rejected.
		if (dRatioWidth == 0) {
			dRatioWidth = dRatioHeight;
		}
		if (dRatioHeight == 0) {
			dRatioHeight = dRatioWidth;
		}
		if ((dRatioHeight == 0) || (dRatioWidth == 0)) {
			throw new FWException("图片压缩比率不能全为0");
		}
		// Width and height are passed as 0 so the ratios decide both sides.
		changeDimension(strImgSource, strImgDest, 0, 0, dRatioWidth, dRatioHeight);
	}

	/**
	 * Zoom image file by the ration
	 * 
     *
	 * @param strImgSource Source image file path
     * @param strImgDest Target image file path
	 * @param dImgWidth Target image width
	 * @param dImgHeight Target image height
	 * @param dRatioWidth ration width
     * @param dRatioHeight ration height
	 * @throws FWException
	 */
 	protected static void changeDimension(String strImgSource,String strImgDest,double dImgWidth,
 			                              double dImgHeight,double dRatioWidth,double dRatioHeight) 
 			                                           throws FWException {
		Image objSrc = null;
		JimiWriter objWriter = null;
		BufferedImage objTag = null;
		File objSourceFile = null;
		File objDestFile = null;
		double  dWidth = 0;
		double  dHeight = 0;
		double  dToWidth = 0;
		double  dToHeight = 0;
		int  nWidh = 0;
		int  nHeight = 0;
		if ((strImgSource == null) || (strImgSource.length() == 0) || !new File(strImgSource).exists()) {
			throw new FWException("源图片文件不存在");
		} 
		if ((strImgDest == null) || (strImgDest.length() == 0)) {
			throw new FWException("目标图片文件不能为空");
		} 
		if (strImgSource.equals(strImgDest)) {
			throw new FWException("源图片文件与目标图片文件不能相同");
		}
		try {
			objSourceFile = new File(strImgSource);
			objDestFile = new File(strImgDest);
			objSrc = ImageIO.read(objSourceFile);// 读取文件
			objWriter = Jimi.createJimiWriter(objDestFile.getAbsolutePath()); // 输出的图片流
			
			dWidth = objSrc.getWidth(null); // 得到源图宽
			dHeight = objSrc.getHeight(null); // 得到源图长
			
			// An explicit size wins over the ratio. The result is truncated, e.g. ratio 0.333 on
			// 800 wide gives 266.4, drawn as 266.
			dToWidth = dImgWidth == 0 ? dWidth * dRatioWidth : dImgWidth;
			dToHeight = dImgHeight == 0 ? dHeight * dRatioHeight : dImgHeight;
			nWidh = (int) dToWidth;
			nHeight = (int) dToHeight;
			// 宽和高都不变时,直接复制文件
			if ((dWidth == dToWidth) && (dHeight == dToHeight)) {
				FileUtils.copyFile(objSourceFile, objDestFile);
				return;
			}
			
			// Zero width or height, e.g. ratio 0.001 on 500 pixels, makes this constructor throw;
			// the handler below turns that into FWException. The type has no alpha, so transparent
			// source pixels come out as the black initial fill.
			objTag = new BufferedImage(nWidh, nHeight, BufferedImage.TYPE_INT_RGB);
			objTag.getGraphics().drawImage(objSrc, 0, 0, nWidh, nHeight,
					null); // 绘制缩小后的图
			// The encoder is chosen by the source name's ending, not the destination's. Only the
			// single image ImageIO read is written, so a GIF animation is not kept.
			if (strImgSource.toLowerCase().trim().endsWith("gif")) { //处理GIF格式的图片
				AnimatedGifEncoder objGIFEncoder = new AnimatedGifEncoder();
				objGIFEncoder.start(strImgDest);
				objGIFEncoder.addFrame(objTag);
				objGIFEncoder.finish();
			} else {						
				objWriter.setSource(objTag);
				objWriter.putImage(objDestFile.getAbsolutePath());
			}
		} catch (Exception e) {
			logger.error("图片缩放异常，" + e.getMessage());
			throw new FWException(e);
		}
 	}

	/**
	 *  Get effective image informations
	 * 
	 * @param strPicpath Source image File path
	 * @param arrayPic Source image data from byte array
	 * @return ImageModel Image informations
	 * @throws FWException
	 */
	private static ImageModel getImageModel(String strPicpath, byte[] arrayPic) throws FWException {
		
		ImageModel objModel = new ImageModel();
		String strPicType = null;
		int nPicWidth = 0;
		int nPicHeight = 0;
		try {
			byte[] arrayContent = null;
			// A non-empty array takes precedence over the path.
			if (arrayPic != null && arrayPic.length > 0) {
				arrayContent = arrayPic;
			} else {
				arrayContent = readFromFile(strPicpath);
			}
			
			// IOException becomes FWException below; a null from ImageIO.read for an
			// unreadable format is reported as FWException as well.
			ByteArrayInputStream objBais = new ByteArrayInputStream(arrayContent);
			BufferedImage objBufferedImage = ImageIO.read(objBais);
			if (objBufferedImage == null) {
				throw new FWException("无法读取图片数据");
			}
			nPicWidth = objBufferedImage.getWidth();
			nPicHeight = objBufferedImage.getHeight();
			// compute picture type
			if (arrayContent[0] == (byte) 'G' && arrayContent[1] == (byte) 'I'  && arrayContent[2] == (byte) 'F'
					&& arrayContent[3] == (byte) '8'
					&& (arrayContent[4] == (byte) '7' || arrayContent[4] == (byte) '9')
					&& arrayContent[5] == (byte) 'a') {
				// GIF87a or GIF89a in bytes 0 to 5. JPG is recognised by the FF D8 marker at
				// bytes 0 and 1, BMP by "BM", and PNG by "PNG" at bytes 1 to 3, after its
				// non-letter first byte.
				strPicType = "GIF";
			} else if (arrayContent[0] == (byte) 0xFF && arrayContent[1] == (byte) 0xD8) {
				strPicType = "JPG";
			} else if (arrayContent[0] == (byte) 'B' && arrayContent[1] == (byte) 'M') {
				strPicType = "BMP";
			} else if (arrayContent[1] == (byte) 'P' && arrayContent[2] == (byte) 'N'
					&& arrayContent[3] == (byte) 'G') {
				strPicType = "PNG";
			}

			objModel.setImageSize(String.valueOf(arrayContent.length));
			objModel.setImageExtendName(strPicType);
			objModel.setImageWidth(nPicWidth);
			objModel.setImageHeight(nPicHeight);
			
		} catch (IOException e) {
			logger.error("获取图片信息失败",e);
			throw new FWException(e);
		}
		return objModel;
	}
   /**
	* read image data from image file
	* 
	* @param strfileName image file path
	* @return Image data from byte array
	* @throws IOException
	 */
	private static byte[] readFromFile(String strfileName) throws IOException {
		byte[] arrayBuf = null;
		FileInputStream objFis = null;
		objFis = new FileInputStream(strfileName);
		// On a freshly opened FileInputStream, available() gives the remaining length, so the
		// buffer is sized to the whole file.
		arrayBuf = new byte[objFis.available()];
		objFis.read(arrayBuf);
		objFis.close();
		return arrayBuf;
	}

	/**
	 * main function
	 * @param args String program arguments
	 * @throws FWException
	 */
	public static void main(String[] args) throws FWException{
		   System.out.println(ImageUtils.getImageModel("E:\\photo\\smaile.jpg").getImageExtendName());
	}

}
