/*
 * Checks that PackageDecodeManager.dePackage hands a file to the decoder named by its data type
 * only when that type's decoding mode allows it, and that decoder failures and unknown types
 * surface as FWException. CoreappRows.load supplies the data-type rows once per class, and
 * RecordingDecoder.DECODED records which file names reached the decoder, in call order.
 */
package com.lornelor.appframework.depackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.CoreappRows;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data type 1 decodes at once, 2 delayed, 3 has decoding off; all name RecordingDecoder.
 */
public class PackageDecodeManagerTest {

    @BeforeClass
    public static void rows() throws Exception {
        CoreappRows.load();
    }

    @Before
    public void clear() {
        // DECODED is static and shared by both tests, so it is emptied before each one; otherwise
        // names from the other test would break the list comparisons.
        RecordingDecoder.DECODED.clear();
    }

    @Test
    public void decodesNowOrDelayedAsTheTypeSaysAndSkipsADisabledType() throws Exception {
        PackageDecodeManager.dePackage("1", new File("now-import.zip"), "1");
        PackageDecodeManager.dePackage("1", new File("now-delayed.zip"), "2");
        PackageDecodeManager.dePackage("2", new File("later-import.zip"), "1");
        PackageDecodeManager.dePackage("2", new File("later-delayed.zip"), "2");
        PackageDecodeManager.dePackage("3", new File("off-import.zip"), "1");
        PackageDecodeManager.dePackage("3", new File("off.zip"));
        PackageDecodeManager.dePackage("2", new File("later-any.zip"));
        // Only three calls reach the decoder: type 1 with third argument "1", type 2 with "2", and
        // type 2 called without a third argument; type 3 is never decoded in either form.
        assertEquals(Arrays.asList("now-import.zip", "later-delayed.zip", "later-any.zip"), RecordingDecoder.DECODED);
    }

    @Test
    public void aFailingDecoderOrAMissingTypeIsReportedAsFWException() throws Exception {
        try {
            PackageDecodeManager.dePackage("1", new File("bad.zip"), "1");
            fail("decoder failure swallowed");
        } catch (FWException expected) {
        }
        try {
            PackageDecodeManager.dePackage("99", new File("x.zip"));
            fail("unknown data type accepted");
        } catch (FWException expected) {
        }
        // Neither failing call records a name: bad.zip is refused before it is added, and type 99
        // never reaches a decoder.
        assertEquals(Collections.emptyList(), RecordingDecoder.DECODED);
    }
}
