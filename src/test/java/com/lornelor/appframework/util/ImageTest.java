/*
 * Tests the image helpers ConvertImg and ImageUtils. Before each test, an 80x60 image with a red
 * rectangle is written as PNG and as GIF into a temp folder. Each result is checked by reading the
 * real format name and dimensions from the file's header with an ImageReader, rather than trusting
 * the file extension. Conversion to JPEG, resizing by size and by ratio, and refusals of bad input
 * are covered.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String png;
    private String gif;

    @Before
    public void makeImages() throws Exception {
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(10, 10, 40, 30);
        g.dispose();
        png = path("src.png");
        gif = path("src.gif");
        ImageIO.write(img, "png", new File(png));
        ImageIO.write(img, "gif", new File(gif));
    }

    @Test
    public void pngBecomesJpegWithSameSize() throws Exception {
        ConvertImg.toJPG(png, path("a.jpg"));
        assertImage("a.jpg", "jpeg", 80, 60);
        // getPicWH returns width then height as doubles.
        assertArrayEquals(new double[] {80, 60}, ConvertImg.getPicWH(path("a.jpg")), 0);

        // The stream overload reads from a stream the caller opens and closes.
        InputStream in = new FileInputStream(png);
        try {
            ImageUtils.toJPG(in, path("b.jpg"));
        } finally {
            in.close();
        }
        assertImage("b.jpg", "jpeg", 80, 60);
        ImageModel model = ImageUtils.getImageModel(path("b.jpg"));
        assertEquals(80, model.getImageWidth());
        assertEquals(60, model.getImageHeight());
    }

    @Test
    public void resizesBySizeAndByRatio() throws Exception {
        ConvertImg.changeDimension(png, path("s.jpg"), 40, 30);
        assertImage("s.jpg", "jpeg", 40, 30);
        // a zero ratio takes the other one
        ImageUtils.changeDimensionByRatio(png, path("r.jpg"), 0.5, 0);
        assertImage("r.jpg", "jpeg", 40, 30);
    }

    @Test
    public void resizesGifAsGif() throws Exception {
        ConvertImg.changeDimension(gif, path("s.gif"), 20, 15);
        assertImage("s.gif", "gif", 20, 15);
        // A ratio of 2 on both sides doubles 80x60 to 160x120, and the GIF source stays GIF.
        ImageUtils.changeDimensionByRatio(gif, path("r.gif"), 2, 2);
        assertImage("r.gif", "gif", 160, 120);
    }

    @Test
    public void refusesMissingSourceSameTargetAndZeroRatios() throws Exception {
        try {
            ImageUtils.toJPG(path("none.png"), path("x.jpg"));
            fail("a missing source must be refused");
        } catch (FWException expected) {
        }
        try {
            ConvertImg.toJPG(png, png);
            fail("writing over the source must be refused");
        } catch (FWException expected) {
        }
        try {
            ConvertImg.changeDimensionByRatio(png, path("z.jpg"), 0, 0);
            fail("both ratios zero must be refused");
        } catch (FWException expected) {
        }
        assertArrayEquals(new double[] {0, 0}, ImageUtils.getPicWH(path("none.png")), 0);
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    /**
     * Reads only header data through the first reader found for the file and compares the
     * lower-cased format name, such as jpeg or gif.
     */
    private void assertImage(String name, String format, int width, int height) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new File(path(name)));
        try {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(format, reader.getFormatName().toLowerCase());
            assertEquals(width, reader.getWidth(0));
            assertEquals(height, reader.getHeight(0));
        } finally {
            in.close();
        }
    }
}
