/*
 * Checks BarCode.makeBarCode end to end. It writes JPEGs for a four-character code and a
 * ten-character code into a temporary folder, then reads them back with ImageIO and compares their
 * sizes and one pixel. Finally it shows that a blank code returns false and leaves no file behind.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarCodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesCode39ImageThatGrowsWithTheCode() throws Exception {
        File shortCode = new File(tmp.getRoot(), "short.jpg");
        File longCode = new File(tmp.getRoot(), "long.jpg");
        // Both writes must report success before the files are read back, because ImageIO.read
        // needs an existing file to decode.
        assertTrue(BarCode.makeBarCode("AB12", shortCode.getAbsolutePath()));
        assertTrue(BarCode.makeBarCode("AB12CD34EF", longCode.getAbsolutePath()));

        BufferedImage small = ImageIO.read(shortCode);
        BufferedImage large = ImageIO.read(longCode);
        assertTrue(small.getWidth() > small.getHeight());
        // Code 39: 13 modules per character plus gap, so six more characters make a wider image
        assertTrue(large.getWidth() > small.getWidth());
        assertEquals(small.getHeight(), large.getHeight());
        // the first bar (start character *) is dark, the edge of the first bar line
        int y = small.getHeight() / 3;
        // Only the low byte of the RGB value, the blue channel, is tested; under 128 counts as
        // dark, which tolerates JPEG compression noise.
        assertTrue((small.getRGB(0, y) & 0xFF) < 128);

        assertFalse("a blank code makes no image", BarCode.makeBarCode("  ", new File(tmp.getRoot(), "b.jpg").getAbsolutePath()));
        // A refused code must not leave an empty or partial file on disk either.
        assertFalse(new File(tmp.getRoot(), "b.jpg").exists());
    }
}
