/*
 * Fills a template from the test resources through WordDocument. openTemplate names the template
 * and the output file, the update methods set named values, and save writes the result, which is
 * read back as UTF-8 text and searched.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rendersTextMarkerListAndPicture() throws Exception {
        // The picture bytes need not form a real image, since the test only checks that they come
        // back unchanged.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        File pic = tmp.newFile("pic.png");
        Files.write(pic.toPath(), picture);
        // The sub folder does not exist yet, so save has to create the output's parent directory.
        File out = new File(tmp.getRoot(), "sub/letter.doc");
        String template = new File(getClass().getResource("/docs/letter.ftl").toURI()).getAbsolutePath();

        WordDocument doc = new WordDocument();
        assertTrue(doc.openTemplate(template, out.getAbsolutePath()));
        // Angle brackets in values must come out escaped as &lt; and &gt;.
        assertTrue(doc.updateBookMark("name", "Smith <Ltd>"));
        List<String> items = new ArrayList<String>(Arrays.asList("pen", "a<b"));
        // A list marker renders one Item line per element, and each element is escaped too.
        assertTrue(doc.updateMarker("items", items));
        assertTrue(doc.updatePicMarker("photo", pic.getAbsolutePath()));
        // An empty bookmark name is refused with false.
        assertFalse(doc.updateBookMark("", "x"));
        assertTrue(doc.save());

        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text, text.contains("To: Smith &lt;Ltd&gt;"));
        assertTrue(text, text.contains("Item: pen") && text.contains("Item: a&lt;b"));
        // The picture is written inline as base64 text inside a w:binData element. The MIME
        // decoder tolerates any line breaks in that text.
        Matcher m = Pattern.compile("<w:binData>([^<]*)</w:binData>").matcher(text);
        assertTrue(m.find());
        assertArrayEquals(picture, java.util.Base64.getMimeDecoder().decode(m.group(1).trim()));
    }

    @Test
    public void missingTemplateIsReported() {
        WordDocument doc = new WordDocument();
        assertFalse(doc.openTemplate(new File(tmp.getRoot(), "none.ftl").getAbsolutePath(),
                new File(tmp.getRoot(), "out.doc").getAbsolutePath()));
        // For a missing template, openTemplate returns false and the error message names the file.
        assertTrue(doc.getErrorMessage().contains("none.ftl"));
    }
}
