/*
 * Image helpers built on Jimi and ImageIO: converting a picture to JPEG, reading its width and
 * height, and resizing it to fixed dimensions or by ratio. Conversion and resizing run the same
 * checks first: the source path must name an existing file, and the destination must be non-empty
 * and differ from the source as a string. Both public resize methods delegate to the protected
 * six-argument changeDimension, which reports every failure as an FWException.
 */
package com.lornelor.appframework.util;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片格式转换与缩放工具
 */
public class ConvertImg
{
    public static final Logger logger = LoggerFactory.getLogger( ConvertImg.class );


	public ConvertImg() {}

	/**
	 * BMP格式转换成JPG格式
	 * @param strImgSource BMP格式图片文件
	 * @param strImgDest JPG格式文件
	 */
	public static void toJPG( String strImgSource, String strImgDest ) throws FWException
    {
        if (strImgSource == null || strImgSource.trim().equals("") || !new File(strImgSource).exists()) {
            throw new FWException("\u6e90\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728");
        }
        if (strImgDest == null || strImgDest.length() == 0) {
            throw new FWException("\u76ee\u6807\u56fe\u7247\u6587\u4ef6\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if(strImgSource.equals(strImgDest)) {
            throw new FWException("\u6e90\u56fe\u7247\u6587\u4ef6\u4e0e\u76ee\u6807\u56fe\u7247\u6587\u4ef6\u4e0d\u80fd\u76f8\u540c");
        }
        try {
            // Quality is set to 100 before the writer, created for the destination path, receives
            // the image that Jimi produces from the source file.
            final JPGOptions objOptions = new JPGOptions();
            final ImageProducer objImage = Jimi.getImageProducer(strImgSource);
            final JimiWriter objWriter = Jimi.createJimiWriter(strImgDest);
            objOptions.setQuality(100);
            objWriter.setSource(objImage);
            objWriter.setOptions(objOptions);
            objWriter.putImage(strImgDest);
            logger.info("\u56fe\u7247\uff1a" + strImgSource + "\u8f6c\u6362\u4e3a\uff1a" + strImgDest + "\u6210\u529f");
        } catch (JimiException je) {
            // The JimiException is rewrapped with only its message appended.
            throw new FWException("\u56fe\u7247\u8f6c\u6362\u4e3aJPG\u683c\u5f0f\u5f02\u5e38" + je.getMessage());
        }
	}

    /**
     * Returns {width, height} as doubles. It returns {0, 0} when the path is empty or missing, or
     * when the image cannot be read; ImageIO.read returning null for an unsupported format ends in
     * the caught exception.
     */
    public static double[] getPicWH(String strImgSource)
    {
        double[] arrayWH = {0.0d, 0.0d};
        if (strImgSource == null || strImgSource.length() == 0 || !(new File(strImgSource)).exists()) {
            return arrayWH;
        }
        try
        {
            File objSourceFile = new File(strImgSource);
            Image objSrc = ImageIO.read(objSourceFile);
            arrayWH[0] = objSrc.getWidth(null);
            arrayWH[1] = objSrc.getHeight(null);
        }
        catch(Exception e)
        {
            logger.error("\u8bfb\u53d6\u56fe\u7247\u5f02\u5e38", e);
        }

        return arrayWH;
    }

	/**
	 * 按指定宽高缩放图片
	 * @param strImgSource 图片文件
	 * @param strImgDest 图片文件
	 * @param dImgWidth 指定压缩后的图片宽度
	 * @param dImgHeight 指定压缩后的图片高度
	 */
	public static void changeDimension( String strImgSource, String strImgDest, double dImgWidth, double dImgHeight ) throws FWException
	{
		// Ratios of 1 mean that a zero width or height keeps the source's value for that side: an
		// 800x600 image with width 200 and height 0 becomes 200x600.
		changeDimension( strImgSource, strImgDest, dImgWidth, dImgHeight, 1, 1 );
	}

	/**
	 * 按比例缩放图片
	 * @param strImgSource 图片文件
	 * @param strImgDest 图片文件
	 * @param dRatioWidth 指定压缩后的图片与原图相比宽度压缩比例
	 * @param dRatioHeight 指定压缩后的图片与原图相比高度压缩比例
	 */
	public static void changeDimensionByRatio( String strImgSource, String strImgDest, double dRatioWidth, double dRatioHeight ) throws FWException
	{
		// A zero ratio borrows the other one: (0.5, 0) becomes (0.5, 0.5) and turns 800x600 into
		// 400x300. Only both ratios being zero is rejected. Passing 0 for both sizes lets the
		// ratios decide.
		if( dRatioWidth == 0 )
			dRatioWidth = dRatioHeight;
		if( dRatioHeight == 0 )
			dRatioHeight = dRatioWidth;
		if( dRatioHeight == 0 || dRatioWidth == 0 )
			throw new FWException( "\u56fe\u7247\u538b\u7f29\u6bd4\u7387\u4e0d\u80fd\u5168\u4e3a0" );
		changeDimension( strImgSource, strImgDest, 0, 0, dRatioWidth, dRatioHeight );
	}

	/**
	 * 缩放图片，宽高为0时按比例计算
	 * @param strImgSource 图片文件
	 * @param strImgDest 图片文件
	 * @param dRatioWidth 指定压缩后的图片与原图相比宽度压缩比例
	 * @param dRatioHeight 指定压缩后的图片与原图相比高度压缩比例
	 */
	protected static void changeDimension( String strImgSource, String strImgDest, double dImgWidth, double dImgHeight, double dRatioWidth, double dRatioHeight ) throws FWException
	{
		if( strImgSource == null || strImgSource.length() == 0 || !( new File( strImgSource ) ).exists() )
			throw new FWException( "\u6e90\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728" );
		if( strImgDest == null || strImgDest.length() == 0 )
			throw new FWException( "\u76ee\u6807\u56fe\u7247\u6587\u4ef6\u4e0d\u80fd\u4e3a\u7a7a" );
		if(strImgSource.equals(strImgDest))
			throw new FWException( "\u6e90\u56fe\u7247\u6587\u4ef6\u4e0e\u76ee\u6807\u56fe\u7247\u6587\u4ef6\u4e0d\u80fd\u76f8\u540c" );

		try
		{
			File objSourceFile = new File( strImgSource );
			File objDestFile = new File( strImgDest );
			Image objSrc = ImageIO.read(objSourceFile);
            JimiWriter objWriter = Jimi.createJimiWriter(objDestFile.getAbsolutePath());

            double dWidth = objSrc.getWidth(null);
            double dHeight = objSrc.getHeight(null);
            // Each side uses the explicit size when it is non-zero, otherwise the source size
            // times the ratio. The int casts truncate fractions, e.g. 333.7 becomes 333.
            double dToWidth = dImgWidth == 0 ? dWidth * dRatioWidth : dImgWidth;
            double dToHeight = dImgHeight == 0 ? dHeight * dRatioHeight : dImgHeight;

            int nWidth = (int) dToWidth;
            int nHeight = (int) dToHeight;

            // When the target equals the source size, the file is copied unchanged and re-encoding
            // is skipped.
            if(dWidth == dToWidth && dHeight == dToHeight)
            {
                FileUtils.copyFile(objSourceFile, objDestFile);
                return;
            }
            // Type 1 is BufferedImage.TYPE_INT_RGB, so any transparency is lost in the scaled
            // copy.
            BufferedImage objTag = new BufferedImage(nWidth, nHeight, 1);
            objTag.getGraphics().drawImage(objSrc, 0, 0, nWidth, nHeight, null);
            // Sources whose name ends in "gif", in any case, are re-encoded as a single-frame GIF;
            // other formats go through the Jimi writer made for the destination.
            if( strImgSource.toLowerCase().trim().endsWith( "gif" ) )
            {
            	AnimatedGifEncoder objGIFEncoder = new AnimatedGifEncoder();
            	objGIFEncoder.start(strImgDest);
            	objGIFEncoder.addFrame(objTag);
            	objGIFEncoder.finish();
            }
            else
            {
            	objWriter.setSource(objTag);
            	objWriter.putImage(objDestFile.getAbsolutePath());
            }
            logger.info("\u56fe\u7247\uff1a" + strImgSource + "\u7f29\u653e\u4e3a\uff1a" + strImgDest + "\u6210\u529f");
        }
		catch( Exception e )
		{
			// Every failure, including a zero target size rejected by BufferedImage, becomes an
			// FWException that carries only the message.
			throw new FWException( "\u56fe\u7247\u7f29\u653e\u5f02\u5e38\uff0c" + e.getMessage() );
		}
	}
}
