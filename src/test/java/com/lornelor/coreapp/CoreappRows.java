package com.lornelor.coreapp;

import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.permission.Permission;
import com.lornelor.appframework.util.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test support: loads src/test/resources/coreapp/config.properties (own H2 database), builds the pools and
 * writes the rows of coreapp/rows.sql.
 */
public final class CoreappRows {

    private CoreappRows() {
    }

    public static void load() throws Exception {
        Configuration.loadConfigFile("src/test/resources/coreapp/config.properties");
        DatabaseConfiguration.load();
        execute("RUNSCRIPT FROM 'classpath:coreapp/rows.sql'");
        Permission.load();
    }

    public static void execute(String sql) throws Exception {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /** First column of the first row of a query, or null. */
    public static String query(String sql) throws Exception {
        try (Connection con = connect(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(Configuration.get("app.db.url"), Configuration.get("app.db.username"),
                Configuration.get("app.db.password"));
    }
}
