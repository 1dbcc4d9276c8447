package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: the id generators (one sequence with the store) and raw SQL on
 * an embedded H2 database. The JDBC URL comes from the system property {@code eafc.h2.url}
 * (default: a private in-memory database); {@code db/schema.sql} on the class path is run once
 * when the database is first used, and again after {@code Store.reset()}, which empties it.
 */
public class DB {

    private static Connection connection;

    static {
        Store.onReset(DB::clear);
    }

    private DB() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route argument is ignored in this stub, so every query runs on the one embedded H2
     * database, unlike the platform, where the route chooses which database the SQL is sent to.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(strip(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL 执行失败: " + sql + " : " + e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, new Object[0]);
    }

    /**
     * As with query, the route is ignored here, so updates for every route change the same H2
     * database, unlike the platform, which sends each statement to the database of its route.
     */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(strip(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL 执行失败: " + sql + " : " + e.getMessage(), e);
        }
    }

    private static synchronized void clear() {
        try {
            if (connection != null && !connection.isClosed()) {
                try (Statement st = connection.createStatement()) {
                    st.execute("DROP ALL OBJECTS");
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("数据库清空失败: " + e.getMessage(), e);
        }
        connection = null;
    }

    /** A trailing semicolon ends the statement in the host's databases; H2 takes none. */
    private static String strip(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            String url = System.getProperty("eafc.h2.url", "jdbc:h2:mem:eafc;DB_CLOSE_DELAY=-1");
            connection = DriverManager.getConnection(url, "sa", "");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
                if (in != null) {
                    String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    try (Statement st = connection.createStatement()) {
                        for (String stmt : script.split(";\\s*(\\r?\\n|$)")) {
                            String body = stmt.replaceAll("(?m)^\\s*--.*$", "").trim();
                            if (!body.isEmpty()) {
                                st.execute(body);
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException("db/schema.sql", e);
            }
        }
        return connection;
    }
}
