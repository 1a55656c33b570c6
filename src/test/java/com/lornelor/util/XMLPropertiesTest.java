package com.lornelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class XMLPropertiesTest {
    private static final String XML = "<config>"
            + "<Comment>file note</Comment>"
            + "<Actions><Comment>group note</Comment><Action/></Actions>"
            + "<debug enable=\"true\"><path> /tmp/dbg </path><poolSize>12</poolSize></debug>"
            + "<log4j:configuration><root/></log4j:configuration>"
            + "</config>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static XMLProperties parse(String xml) throws Exception {
        return new XMLProperties(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsDottedPathsAttributesAndRootChildren() throws Exception {
        XMLProperties prop = parse(XML);
        assertTrue(prop.isLoad());
        assertEquals("/tmp/dbg", prop.getProperty("debug.path", false));
        assertNull(prop.getProperty("debug.missing", false));
        assertEquals("", prop.getProperty("debug.missing", true));
        assertEquals(12, prop.getPropertyInt("debug.poolSize", 1000));
        assertEquals(5, prop.getPropertyInt("debug.interval", 5));
        assertTrue(prop.getAttributeBoolean("debug.enable", false));
        assertFalse(prop.getAttributeBoolean("debug.other", false));
        // only the root's own children: the group's comment is not a file comment
        assertEquals(1, prop.getElements("Comment").getLength());
        assertEquals("file note", XMLProperties.getText(prop.getElements("Comment").item(0)));
        // prefixed names match by node name; null selects every child element only
        Element root = prop.getDocument().getDocumentElement();
        assertEquals(1, XMLProperties.getChildNodes(root, "log4j:configuration").getLength());
        assertEquals(4, XMLProperties.getChildNodes(root, null).getLength());
        assertNull(XMLProperties.getAttributeValue(root, "none"));
    }

    @Test
    public void savesToItsFileAndReadsBack() throws Exception {
        XMLProperties prop = new XMLProperties();
        Element root = prop.getDocument().getDocumentElement();
        XMLProperties.addElemenText(prop.getDocument(), root, "xslBase", "中文/xsl");
        File file = new File(tmp.getRoot(), "sub/mapping.xml");
        prop.setFileName(file.getPath());
        assertTrue(prop.save());

        XMLProperties read = new XMLProperties(file.getPath());
        assertTrue(read.isLoad());
        assertEquals("中文/xsl", read.getProperty("xslBase", false));
        assertFalse(new XMLProperties(new File(tmp.getRoot(), "none.xml").getPath()).isLoad());
    }
}
