package com.lornelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The in-memory form of configuration values is "file bytes as ISO-8859-1 chars" (GBK files).
 */
public class UtilTest {
    private static String bytesOf(String text) throws Exception {
        return new String(text.getBytes("GBK"), "ISO8859_1");
    }

    @Test
    public void toChineseAndToUnicodeAreInverse() throws Exception {
        assertEquals(bytesOf("配置值 abc"), Util.toUnicode("配置值 abc"));
        assertEquals("配置值 abc", Util.toChinese(Util.toUnicode("配置值 abc")));
        // text that already holds decoded characters is left as it is
        assertEquals("已解码", Util.toChinese("已解码"));
        assertNull(Util.toChinese(null));
        assertNull(Util.toUnicode(null));
    }

    @Test
    public void ascii2NativeTurnsEscapesIntoTheByteForm() throws Exception {
        String line = "a=\\u4e2d\\u6587" + bytesOf("值") + "\\u0041";
        assertEquals("a=" + bytesOf("中文值") + "A", StringUtils.ascii2Native(line, "ISO8859_1"));
        assertEquals("中文值A", Util.toChinese(StringUtils.ascii2Native(line.substring(2), "ISO8859_1")));
        // an escaped backslash keeps the following "u" literal for the later escape pass
        assertEquals("c:\\\\users\\u", StringUtils.ascii2Native("c:\\\\users\\u", "ISO8859_1"));
    }
}
