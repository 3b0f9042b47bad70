package dev.galriza.lang;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The {@code sql} command: one statement against a SQLite file in {@code plugins/Galriza/sql} or,
 * where the caller allows it, a {@code jdbc:} URL. Values are always bound as parameters.
 */
public final class Sql {

    /** Rows read from one result; the rest are left unread. */
    private static final int MAX_ROWS = 10_000;

    private Sql() {
    }

    /**
     * Runs one statement. A query gives one map per row (column label to value); a statement without
     * a result gives one row {@code {"updated": count}}.
     *
     * @param db a SQLite file name such as {@code stats} or {@code stats.db} inside {@code sqlDir}, or a
     *           {@code jdbc:} URL used as given with {@code user} and {@code password}
     */
    public static List<Map<String, Object>> run(Path sqlDir, String db, String user, String password,
                                                String query, List<Object> params) {
        String url = db.startsWith("jdbc:") ? db : "jdbc:sqlite:" + file(sqlDir, db);
        try (Connection c = open(url, db.startsWith("jdbc:") ? user : null, db.startsWith("jdbc:") ? password : null);
             PreparedStatement ps = c.prepareStatement(query)) {
            ps.setMaxRows(MAX_ROWS);
            for (int i = 0; i < params.size(); i++) bind(ps, i + 1, params.get(i));
            List<Map<String, Object>> rows = new ArrayList<>();
            if (!ps.execute()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("updated", (long) ps.getUpdateCount());
                rows.add(row);
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                while (rows.size() < MAX_ROWS && rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= n; i++) row.put(md.getColumnLabel(i), value(rs, i));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new GalrizaException("sql: " + e.getMessage());
        }
    }

    /** The database file for a plain name; the directory is created when missing. */
    private static Path file(Path sqlDir, String db) {
        if (db.isEmpty() || db.contains("/") || db.contains("\\") || db.contains("..") || db.contains(":")
                || !db.matches("[A-Za-z0-9_.-]+")) {
            throw new GalrizaException("sql: '" + db + "' is not a database name (use a name like stats or stats.db)");
        }
        Path dir = sqlDir.toAbsolutePath().normalize();
        String name = db.contains(".") ? db : db + ".db";
        Path p = dir.resolve(name).normalize();
        if (!dir.equals(p.getParent())) throw new GalrizaException("sql: '" + db + "' is outside plugins/Galriza/sql");
        try {
            Files.createDirectories(dir);
            // A link inside the directory must not lead outside it.
            if (Files.exists(p) && !p.toRealPath().startsWith(dir.toRealPath())) {
                throw new GalrizaException("sql: '" + db + "' is outside plugins/Galriza/sql");
            }
        } catch (IOException e) {
            throw new GalrizaException("sql: cannot use " + dir + ": " + e.getMessage());
        }
        return p;
    }

    /** Opens through DriverManager; for SQLite the driver class is loaded when it is not registered yet. */
    private static Connection open(String url, String user, String password) throws SQLException {
        Properties props = new Properties();
        if (user != null) props.setProperty("user", user);
        if (password != null) props.setProperty("password", password);
        try {
            return DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            // 08001 is "no suitable driver": the driver was not found on this class loader.
            if (!"08001".equals(e.getSQLState()) || !url.startsWith("jdbc:sqlite:") || !loadSqlite()) throw e;
            return DriverManager.getConnection(url, props);
        }
    }

    private static boolean loadSqlite() {
        try {
            Class.forName("org.sqlite.JDBC");
            return true;
        } catch (ClassNotFoundException e) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context == null) return false;
            try {
                Class.forName("org.sqlite.JDBC", true, context);
                return true;
            } catch (ClassNotFoundException ignored) {
                return false;
            }
        }
    }

    private static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
        if (v == null) ps.setNull(i, Types.NULL);
        else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) ps.setObject(i, ((Number) v).longValue());
        else if (v instanceof Double || v instanceof Float) ps.setObject(i, ((Number) v).doubleValue());
        else if (v instanceof Boolean || v instanceof String) ps.setObject(i, v);
        else ps.setObject(i, Ops.str(v));
    }

    /** A column value as a script value: integers Long, decimals Double, text String, null; the rest as text. */
    private static Object value(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        if (v == null) return null;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof BigInteger b && b.bitLength() < 64) return b.longValue();
        if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) return ((Number) v).doubleValue();
        if (v instanceof String s) return s;
        return rs.getString(i);
    }
}
