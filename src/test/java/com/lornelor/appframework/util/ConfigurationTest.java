/*
 * Checks that Configuration keeps non-ASCII values when reading a GBK config, saving it and
 * reloading it, and that its command-line main shows one key, changes another and keeps a dated
 * backup. Each test works on a copy in a temporary folder whose modification time is pushed three
 * days back.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
    /**
     * Charset used to decode saved config files, matching the GBK encoding they are written in.
     */
    private static final Charset GBK = Charset.forName("GBK");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File copyConfig() throws Exception {
        File conf = tmp.newFile("config.properties");
        Files.write(conf.toPath(), Files.readAllBytes(PlatformTest.resourceFile("/util/config.properties").toPath()));
        // With the modification time three days back, a backup named after today's date would not
        // match the name the second test expects.
        conf.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        return conf;
    }

    /** Non-ASCII settings survive file -> memory -> saved file -> memory (GBK files, \\u escapes). */
    @Test
    public void getSetSaveKeepsNonAsciiValues() throws Exception {
        File conf = copyConfig();
        assertTrue(Configuration.readConfigFile(conf));
        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("中文", Configuration.get("util.test.escaped"));
        // A missing key returns the given default, here 7.
        assertEquals(7, Configuration.get("util.test.missing", 7));

        Configuration.set("util.test.new", "新的值");
        // The value holds backslashes and a newline, so the reload check shows both are escaped on
        // save and unescaped on read.
        Configuration.set("message.test.path", "C:\\temp\\new\nline two");
        assertEquals("新的值", Configuration.get("util.test.new"));
        Configuration.saveConfiguration();

        String saved = new String(Files.readAllBytes(conf.toPath()), GBK);
        assertTrue(saved, saved.contains("util.test.new=新的值"));
        // Comment lines from the source file survive the save.
        assertTrue(saved, saved.contains("# application name"));
        assertTrue(Configuration.reload());
        assertEquals("新的值", Configuration.get("util.test.new"));
        assertEquals("C:\\temp\\new\nline two", Configuration.get("message.test.path"));
        assertEquals("测试平台", Configuration.get("system.app.name"));
        assertEquals("中文", Configuration.get("util.test.escaped"));
    }

    /** The command line shows a key, changes another and saves with a dated backup. */
    @Test
    public void commandLineChangesKeyAndKeepsDatedBackup() throws Exception {
        File conf = copyConfig();
        byte[] original = Files.readAllBytes(conf.toPath());
        // The expected backup name is the config path plus the file's own modification date, read
        // before the child process rewrites the file.
        File backup = new File(conf.getPath() + new SimpleDateFormat(".yyyy-MM-dd").format(new Date(conf.lastModified())));

        List<String> cmd = new ArrayList<String>();
        // Runs Configuration's main in a separate JVM on the same classpath, with UTF-8 output so
        // the Chinese messages decode correctly below.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Dfile.encoding=UTF-8");
        cmd.add("-Dsun.stdout.encoding=UTF-8");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Configuration.class.getName());
        cmd.add(conf.getAbsolutePath());
        cmd.add("util.test.key");
        // An empty value only prints the key's current value; the non-empty pair after it changes
        // system.app.name.
        cmd.add("");
        cmd.add("system.app.name");
        cmd.add("新平台");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(tmp.getRoot());
        pb.environment().put("LC_ALL", "C.UTF-8");
        Process p = pb.start();
        String out;
        try (InputStream in = p.getInputStream()) {
            // Output is read to the end before waitFor, so a full pipe cannot block the child.
            out = new String(readAll(in), "UTF-8");
        }
        assertEquals(out, 0, p.waitFor());

        assertTrue(out, out.contains("util.test.key的值为:properties"));
        assertTrue(out, out.contains("system.app.name的值由:测试平台 改为:新平台"));
        // The backup holds the untouched bytes from before the change.
        assertArrayEquals(original, Files.readAllBytes(backup.toPath()));
        String saved = new String(Files.readAllBytes(conf.toPath()), GBK);
        assertTrue(saved, saved.contains("system.app.name=新平台"));
        assertTrue(saved, saved.contains("util.test.key=properties"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
