/*
 * Runs the ProgramCodeGenerator main class as a separate java process, as a user would, against an
 * H2 database file that setup fills with one table. Each test gets a fresh folder holding that
 * database, a config file pointing the source, test and webapp directories into the folder, and a
 * mapping file with one existing entry. generate builds the command line from the test's own
 * classpath and returns the process exit code, which the tests compare with 0 or with the
 * generator's error codes. The generated Java is finally compiled to show that it builds.
 */
package com.lornelor.appframework.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The code generator command line (ProgramCodeGenerator) run as a user runs it, in its own JVM.
 */
public class ProgramCodeGeneratorTest {

    /**
     * This is a per-test rule, so each test starts with its own database file and output
     * directories.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private File config;
    private File mapping;

    @Before
    public void createTableAndConfig() throws Exception {
        dir = tmp.getRoot();
        String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url, "app", "app");
                Statement st = conn.createStatement()) {
            // The table includes a BLOB column, and the mapping later expects a download URL for
            // it.
            st.execute("CREATE TABLE T_NOTICE (NOTICE_ID INTEGER PRIMARY KEY, TITLE VARCHAR(100), "
                    + "CONTENT VARCHAR(1000), ATTACH BLOB, CREATE_TIME TIMESTAMP)");
        }
        config = new File(dir, "config.properties");
        write(config, "#code generator test\n#\nsystem.autoload.permission=false\nsystem.autoload.log4j=false\n"
                + "system.app.sources.dir=" + dir + "/src/main/java\n"
                + "system.app.test.sources.dir=" + dir + "/src/test/java\n"
                + "system.app.root.dir=" + dir + "/src/main/webapp\n"
                + "app.db.pool.name=appPool\napp.db.driver=org.h2.Driver\napp.db.url=" + url + "\n"
                + "app.db.username=app\napp.db.password=app\n");
        mapping = new File(dir, "mapping.txt");
        write(mapping, "/ecHome = com.example.app.action.HomeAction, home, false, , /index.jsp\n");
    }

    @Test
    public void writesTheFilesAndMappingOfATableAndKeepsHandWrittenCode() throws Exception {
        // The lower-case table name t_notice leads to the class name TNotice asserted below.
        String[] args = { "-sourceTableName", "t_notice", "-packageName", "com.example.app", "-mappingFile", mapping.getPath() };
        assertEquals(0, generate(args));

        File data = new File(dir, "src/main/java/com/example/app/data/TNotice.java");
        File helper = new File(dir, "src/main/java/com/example/app/helper/TNoticeHelper.java");
        File action = new File(dir, "src/main/java/com/example/app/action/TNoticeAction.java");
        assertTrue(new File(dir, "src/test/java/com/example/app/helper/TNoticeHelperTest.java").isFile());
        assertTrue(new File(dir, "src/main/webapp/jsp/template/tnotice/tnotice_list.jsp").isFile());
        assertTrue(new File(dir, "src/main/webapp/jsp/template/tnotice/tnotice.jsp").isFile());
        String map = read(mapping);
        // The mapping keeps the seeded /ecHome entry and gains the list and attachment-download
        // URLs of the new action.
        assertTrue(map, map.contains("/ecHome") && map.contains("/ecTNoticeList") && map.contains("/ecTNoticeDownloadAttach")
                && map.contains("com.example.app.action.TNoticeAction"));

        String kept = "public int keptByHand() { return 42; }";
        // Inserts a method after the marker comment that the generator leaves in the data class,
        // and appends a trailing edit mark to the file.
        write(data, read(data).replace("// 手工编写的代码从这里开始", "// 手工编写的代码从这里开始\n    " + kept) + "// edited\n");
        assertEquals(0, generate(args));
        // Without -replaceExists, an existing file is not rewritten, so the edit mark survives.
        assertTrue("an existing file is left alone", read(data).endsWith("// edited\n"));
        List<String> replace = new ArrayList<String>(Arrays.asList(args));
        replace.addAll(Arrays.asList("-replaceExists", "true"));
        // With -replaceExists true, the file is rewritten: the trailing mark is gone, but the
        // method after the marker is carried over.
        assertEquals(0, generate(replace.toArray(new String[0])));
        assertTrue(read(data).contains("    " + kept) && !read(data).contains("// edited"));

        File classes = tmp.newFolder("classes");
        // Compiles the three generated classes against the test classpath into a scratch folder.
        // Exit code 0 shows that the generated code, including the kept method, builds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path"), data.getPath(), helper.getPath(), action.getPath()));
    }

    @Test
    public void exitsWithItsErrorCodeWithoutATableOrWithAMissingOne() throws Exception {
        // No table name gives exit code 4, and a table that does not exist gives exit code 1.
        assertEquals(4, generate("-packageName", "com.example.app"));
        assertEquals(1, generate("-sourceTableName", "NO_SUCH_TABLE"));
    }

    private int generate(String... args) throws Exception {
        // Uses the running JVM's java binary and classpath, and always passes the config file with
        // -c ahead of the test's own arguments.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.lornelor.appframework.coder.util.ProgramCodeGenerator",
                "-c", config.getPath()));
        cmd.addAll(Arrays.asList(args));
        // Output and errors both go to out.txt in the folder, so the child process never blocks on
        // a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // Waits up to two minutes. A timeout fails the test here instead of asking a live process
        // for its exit value, which would throw.
        assertTrue("still running", p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
