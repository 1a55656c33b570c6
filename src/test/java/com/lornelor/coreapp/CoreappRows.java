/*
 * Static JDBC helpers for the coreapp tests. load reads the test config, builds the pools, runs
 * rows.sql and then loads permissions once those rows exist. execute and query open a fresh
 * connection per call from the app.db settings in Configuration, so a config must be loaded before
 * either is used.
 */
package com.lornelor.coreapp;

import com.lornelor.appframework.db.DatabaseConfiguration;
import com.lornelor.appframework.permission.Permission;
import com.lornelor.appframework.util.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Test support: loads src/test/resources/coreapp/config.properties (own H2 database), builds the pools and
 * writes the rows of coreapp/rows.sql.
 */
public final class CoreappRows {

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private CoreappRows() {
    }

    public static void load() throws Exception {
        Configuration.loadConfigFile("src/test/resources/coreapp/config.properties");
        DatabaseConfiguration.load();
        // H2's RUNSCRIPT reads the script from the classpath over a direct connection, so it needs
        // only the config loaded above.
        execute("RUNSCRIPT FROM 'classpath:coreapp/rows.sql'");
        Permission.load();
    }

    /** A user of the model, in M_USER as sql/model.sql lays it out (the password as its SHA-256 digest); returns its id. */
    public static Long user(String loginName, String password) throws Exception {
        // H2's HASH gives the SHA-256 bytes and RAWTOHEX turns them into hex text. The id comes
        // from the M_OBJECT_SEQ sequence, and the login name doubles as the display name.
        execute("INSERT INTO M_USER (ID, NAME, LOGIN_NAME, PASSWORD) VALUES (NEXT VALUE FOR M_OBJECT_SEQ, ?, ?, RAWTOHEX(HASH('SHA-256', ?)))",
                loginName, loginName, password);
        // query returns text, so the id is parsed here. If no row is found, Long.valueOf(null)
        // throws NumberFormatException.
        return Long.valueOf(query("SELECT ID FROM M_USER WHERE LOGIN_NAME = ?", loginName));
    }

    public static void execute(String sql, Object... values) throws Exception {
        // try-with-resources closes the statement and then the connection on every call, so
        // nothing stays open between calls.
        try (Connection con = connect(); PreparedStatement st = prepare(con, sql, values)) {
            st.execute();
        }
    }

    /** First column of the first row of a query, or null. */
    public static String query(String sql, Object... values) throws Exception {
        try (Connection con = connect(); PreparedStatement st = prepare(con, sql, values); ResultSet rs = st.executeQuery()) {
            // Values are read as text whatever the column type, so counts come back as strings
            // such as "1".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement st = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters are 1-based, hence i + 1. setObject lets the driver choose the SQL
            // type from each Java value.
            st.setObject(i + 1, values[i]);
        }
        return st;
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(Configuration.get("app.db.url"), Configuration.get("app.db.username"),
                Configuration.get("app.db.password"));
    }
}
