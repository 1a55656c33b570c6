/*
 * Runs MappingTable's command-line entry: one argument re-saves a text mapping in place, two
 * convert it to an XML file. Each test works in a temporary folder and checks the written files.
 * The second test also checks that a named forward with an error code survives both formats.
 */
package com.lornelor.appframework.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * MappingTable run from the command line re-saves a text mapping and converts it to XML.
 */
public class MappingTableCliTest {

    @Test
    public void resavesTextAndConvertsToXml() throws Exception {
        File dir = Files.createTempDirectory("mapping").toFile();
        File text = new File(dir, "mapping.txt");
        // Works on a copy so the fixture itself is never rewritten.
        Files.copy(new File("src/test/resources/web/mapping.txt").toPath(), text.toPath(), StandardCopyOption.REPLACE_EXISTING);

        MappingTable.main(new String[] { text.getPath() });
        assertEquals(2, dir.list().length);     // the re-saved file and its dated backup
        // The text mapping is read and written as GBK.
        assertTrue(new String(Files.readAllBytes(text.toPath()), "GBK").contains("/textgreet"));

        File xml = new File(dir, "mapping.xml");
        MappingTable.main(new String[] { text.getPath(), xml.getPath() });
        String converted = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(converted, converted.contains("<PathName>/textgreet</PathName>"));
        assertTrue(converted, converted.contains("<MethodName>greet</MethodName>"));
    }

    @Test
    public void namedForwardWithErrorCodeKeepsItsPage() throws Exception {
        File dir = Files.createTempDirectory("mapping").toFile();
        File text = new File(dir, "mapping.txt");
        // A one-line text entry whose forward, named Missing, carries the code 404 and its page.
        Files.write(text.toPath(), "/secret = NullCommand, farward, true, , /hello.jsp, Missing:404=/jsp/notfound.jsp\n".getBytes("GBK"));

        MappingTable.main(new String[] { text.getPath() });
        String saved = new String(Files.readAllBytes(text.toPath()), "GBK");
        assertTrue(saved, saved.contains("Missing:404=/jsp/notfound.jsp"));
        File xml = new File(dir, "mapping.xml");
        MappingTable.main(new String[] { text.getPath(), xml.getPath() });
        for (File file : new File[] { text, xml }) {
            MappingTable table = new MappingTable(file);
            // Asked for missing in lower case, the table finds the forward written as Missing,
            // both in the re-saved text and in the XML.
            assertEquals("/jsp/notfound.jsp", table.getNextPage("/secret", "missing"));
            assertEquals(404, table.getErrorCode("/secret", "missing"));
        }
    }
}
