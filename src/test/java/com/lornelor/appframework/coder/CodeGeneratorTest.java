/*
 * Runs the data, helper and command generators in-process for the APPLICATIONS table. It checks
 * that each writes a source file of the expected class, and that the command generator adds its
 * URLs to a mapping file. The class rule's temporary folder exists before loadPools runs, so the
 * sources directory can be created inside it and stored under system.app.sources.dir, where all
 * three generators write. Generated files are then read back by their path relative to that
 * folder.
 */
package com.lornelor.appframework.coder;

import static org.junit.Assert.assertTrue;

import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.servlets.MappingTable;
import com.lornelor.appframework.util.Configuration;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older generators (data, helper, command) write their files for a table through their Java API.
 * Their output targets an older code base, so only its presence and shape are checked.
 */
public class CodeGeneratorTest {

    /**
     * One folder serves the whole class and is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File src;

    @BeforeClass
    public static void loadPools() throws Exception {
        Configuration.loadConfigFile("src/test/resources/data/config.properties");
        DatabaseConfiguration.load();
        src = tmp.newFolder("src");
        Configuration.set("system.app.sources.dir", src.getAbsolutePath());
    }

    @Test
    public void olderGeneratorsWriteTheirFilesForATable() throws Exception {
        DataCodeGenerator data = new DataCodeGenerator("com.example.old");
        data.setSourceTableName("APPLICATIONS");
        // With no class name given, the name comes from the table: APPLICATIONS gives
        // Applications, as the path read below shows.
        data.setDataClassName(null);
        data.generate();
        String text = read("com/example/old/data/Applications.java");
        assertTrue(text, text.contains("public class Applications extends ParentObject") && text.contains("getAppName()"));

        HelperClassCodeGenerator helper = new HelperClassCodeGenerator("com.example.old");
        helper.setSourceTableName("APPLICATIONS");
        helper.setDataClassName(null);
        helper.generate();
        text = read("com/example/old/helper/ApplicationsHelper.java");
        assertTrue(text, text.contains("public class ApplicationsHelper extends ParentHelper"));

        File mapping = tmp.newFile("mapping.txt");
        // Seeds the mapping with one existing entry, and the generator adds the command's URLs to
        // this file.
        Files.write(mapping.toPath(), "/ecHome = com.example.old.command.HomeCommand, home, false, , /index.jsp\n".getBytes("UTF-8"));
        CommandCodeGenerator command = new CommandCodeGenerator("com.example.old");
        command.setSourceTableName("APPLICATIONS");
        // Unlike the two generators above, the command is given its data class name explicitly.
        command.setDataClassName("Applications");
        command.setMapping(new MappingTable(mapping));
        command.generate();
        text = read("com/example/old/command/ApplicationsCommand.java");
        assertTrue(text, text.contains("public class ApplicationsCommand extends ParentCommand") && text.contains("listAll"));
        // Reads the mapping file again to find the new list URL and the command class in it.
        text = new String(Files.readAllBytes(mapping.toPath()), "UTF-8");
        assertTrue(text, text.contains("/ecApplicationsList") && text.contains("com.example.old.command.ApplicationsCommand"));
    }

    private static String read(String path) throws Exception {
        // Generated sources are read in the platform charset, while the mapping file is read and
        // written as UTF-8.
        return new String(Files.readAllBytes(new File(src, path).toPath()), Charset.defaultCharset());
    }
}
