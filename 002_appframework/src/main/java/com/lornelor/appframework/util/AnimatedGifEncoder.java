/*
 * Writes images as a GIF frame sequence through the first ImageIO GIF writer; the writer and
 * stream fields hold state between start, addFrame and finish, and close() resets both so a failed
 * or finished encoder can be started again.
 */
package com.lornelor.appframework.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GIF 编码：把一帧或多帧图片写成一个 GIF 文件（基于 javax.imageio 的 GIF 写入器）。
 * 用法：start(文件)，每帧 addFrame(图片)，最后 finish()。
 */
public class AnimatedGifEncoder {

	private static final Logger logger = LoggerFactory.getLogger(AnimatedGifEncoder.class);

	private ImageWriter m_objWriter = null;
	private ImageOutputStream m_objOut = null;

	/**
	 * 开始写入指定的 GIF 文件。
	 * @param strFile 目标文件
	 * @return 是否成功
	 */
	public boolean start(String strFile) {
		try {
			Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("gif");
			if (!it.hasNext()) {
				return false;
			}
			File objFile = new File(strFile);
			// The old file is removed first because the file-backed image stream does not
			// truncate, so a longer old file would leave trailing bytes.
			objFile.delete();
			m_objOut = ImageIO.createImageOutputStream(objFile);
			m_objWriter = it.next();
			m_objWriter.setOutput(m_objOut);
			// Null stream metadata here, and null frame metadata in addFrame, leave timing and
			// looping to the writer's defaults.
			m_objWriter.prepareWriteSequence(null);
			return true;
		} catch (IOException e) {
			logger.error("GIF文件打开失败：" + strFile, e);
			close();
			return false;
		}
	}

	/**
	 * 添加一帧。
	 * @param objImage 图片
	 * @return 是否成功
	 */
	public boolean addFrame(BufferedImage objImage) {
		// Before start, after finish or after a failed start the writer is null, so frames are
		// refused.
		if (m_objWriter == null || objImage == null) {
			return false;
		}
		try {
			m_objWriter.writeToSequence(new IIOImage(objImage, null, null), null);
			return true;
		} catch (IOException e) {
			logger.error("GIF帧写入失败", e);
			return false;
		}
	}

	/**
	 * 结束写入并关闭文件。
	 * @return 是否成功
	 */
	public boolean finish() {
		if (m_objWriter == null) {
			return false;
		}
		boolean bOK = true;
		try {
			m_objWriter.endWriteSequence();
		} catch (IOException e) {
			logger.error("GIF文件结束失败", e);
			bOK = false;
		}
		// Runs even when ending fails, so the file is always closed.
		close();
		return bOK;
	}

	private void close() {
		if (m_objWriter != null) {
			m_objWriter.dispose();
			m_objWriter = null;
		}
		if (m_objOut != null) {
			try {
				m_objOut.close();
			} catch (IOException e) {
				logger.error("GIF文件关闭失败", e);
			}
			m_objOut = null;
		}
	}
}
