/*
 * Runs Utility.main with the -time option and checks its console text. It converts a millisecond
 * value to a formatted date, turns date text back into a value, and reports bad input.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class UtilityTest {
    /**
     * Swaps System.out for a UTF-8 buffer so the Chinese output can be read back. The finally
     * restores the old stream even when main throws.
     */
    private static String runMain(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Utility.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    /** -time converts a time value to a date (with milliseconds) and date text to a time value. */
    @Test
    public void timeOptionConvertsBothWays() throws Exception {
        String out = runMain("-time", "1234567890123");
        // The expected text is built with the default time zone and locale, the same machine
        // settings main runs under.
        String date = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss.SSS").format(new Date(1234567890123L));
        assertTrue(out, out.contains("时间值：1234567890123\t的时间为：" + date));

        out = runMain("-time", "2009-02-14 07:31:30");
        long value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2009-02-14 07:31:30").getTime();
        assertTrue(out, out.contains("输入时间：2009-02-14 07:31:30\t时间值：" + value));

        assertTrue(runMain("-time", "not a time").contains("时间格式不正确"));
    }
}
