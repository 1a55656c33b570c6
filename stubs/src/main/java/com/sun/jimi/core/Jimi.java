/*
 * Stand-in: a small working replacement for the unavailable Jimi image library (Sun, not served by any
 * registry). Only the members this project calls are here; the work is done with javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads images into producers and makes writers whose format follows the file name's extension.
 */
public class Jimi {

    private Jimi() {
    }

    /**
     * Reads an image file.
     */
    public static ImageProducer getImageProducer(String strPath) throws JimiException {
        try {
            return toProducer(ImageIO.read(new File(strPath)), strPath);
        } catch (IOException e) {
            throw new JimiException("Cannot read image " + strPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads an image from a stream; the stream is not closed.
     */
    public static ImageProducer getImageProducer(InputStream objIn) throws JimiException {
        try {
            return toProducer(ImageIO.read(objIn), "stream");
        } catch (IOException e) {
            throw new JimiException("Cannot read image stream: " + e.getMessage(), e);
        }
    }

    /**
     * Makes a writer for the given file; the format is taken from its extension (jpg when none).
     */
    public static JimiWriter createJimiWriter(String strPath) throws JimiException {
        return new JimiWriter(strPath);
    }

    private static ImageProducer toProducer(BufferedImage objImage, String strName) throws JimiException {
        if (objImage == null) {
            throw new JimiException("Unsupported image format: " + strName);
        }
        return objImage.getSource();
    }
}
