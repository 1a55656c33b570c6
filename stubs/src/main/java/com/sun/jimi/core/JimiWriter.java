/*
 * Stand-in: a small working replacement for the unavailable Jimi image library (Sun, not served by any
 * registry). Only the members this project calls are here; the work is done with javax.imageio.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes one image to a file in the format of the file name's extension; JPEG at the quality set
 * by {@link #setOptions(JPGOptions)}.
 */
public class JimiWriter {

    private final String m_strFormat;
    private BufferedImage m_objImage;
    private JPGOptions m_objOptions;

    JimiWriter(String strPath) {
        String strExt = "";
        int nDot = strPath == null ? -1 : strPath.lastIndexOf('.');
        if (nDot >= 0) {
            strExt = strPath.substring(nDot + 1).toLowerCase();
        }
        m_strFormat = strExt.length() == 0 || "jpeg".equals(strExt) ? "jpg" : strExt;
    }

    public void setSource(ImageProducer objProducer) throws JimiException {
        setSource(Toolkit.getDefaultToolkit().createImage(objProducer));
    }

    public void setSource(Image objImage) throws JimiException {
        if (objImage instanceof BufferedImage) {
            m_objImage = (BufferedImage) objImage;
            return;
        }
        PixelGrabber objGrabber = new PixelGrabber(objImage, 0, 0, -1, -1, true);
        try {
            if (!objGrabber.grabPixels() || objGrabber.getWidth() <= 0) {
                throw new JimiException("Cannot load the source image");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JimiException("Interrupted while loading the source image", e);
        }
        int nWidth = objGrabber.getWidth();
        int nHeight = objGrabber.getHeight();
        BufferedImage objBuffer = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_ARGB);
        objBuffer.setRGB(0, 0, nWidth, nHeight, (int[]) objGrabber.getPixels(), 0, nWidth);
        m_objImage = objBuffer;
    }

    public void setOptions(JPGOptions objOptions) {
        m_objOptions = objOptions;
    }

    /**
     * Writes the source image to the file.
     */
    public void putImage(String strPath) throws JimiException {
        if (m_objImage == null) {
            throw new JimiException("No source image set");
        }
        boolean bJpeg = "jpg".equals(m_strFormat);
        BufferedImage objImage = m_objImage;
        if (bJpeg && objImage.getType() != BufferedImage.TYPE_INT_RGB) {
            // JPEG has no alpha channel.
            objImage = new BufferedImage(m_objImage.getWidth(), m_objImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = objImage.createGraphics();
            g.drawImage(m_objImage, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
        }
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(m_strFormat);
        if (!it.hasNext()) {
            throw new JimiException("No writer for format " + m_strFormat);
        }
        ImageWriter objWriter = it.next();
        File objFile = new File(strPath);
        objFile.delete();
        ImageOutputStream objOut = null;
        try {
            objOut = ImageIO.createImageOutputStream(objFile);
            objWriter.setOutput(objOut);
            ImageWriteParam objParam = objWriter.getDefaultWriteParam();
            if (bJpeg && m_objOptions != null) {
                objParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                objParam.setCompressionQuality(m_objOptions.getQuality() / 100f);
            }
            objWriter.write(null, new IIOImage(objImage, null, null), objParam);
        } catch (IOException e) {
            throw new JimiException("Cannot write image " + strPath + ": " + e.getMessage(), e);
        } finally {
            objWriter.dispose();
            if (objOut != null) {
                try {
                    objOut.close();
                } catch (IOException e) {
                    // already failed or written
                }
            }
        }
    }
}
