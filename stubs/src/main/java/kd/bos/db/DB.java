// Stand-in for the platform: ids, and given SQL run unchanged on one embedded in-memory H2 database (MySQL mode) made
// from db/schema.sql; the tables that hold entities are the store's records (EntityTables).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.EntityTables;

public final class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000_000L);
    private static final String URL = "jdbc:h2:mem:stand_in;MODE=MySQL;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;BUILTIN_ALIAS_OVERRIDE=TRUE";
    private static boolean ready;

    private DB() {
    }

    public static long genLongId(String table) {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * The route is ignored, so every statement here runs on the same embedded database, whereas on
     * the platform the route chooses which database runs it.
     */
    public static synchronized int execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connect()) {
            List<String> tables = EntityTables.fill(c, sql);
            int count;
            try (PreparedStatement ps = prepare(c, sql, params)) {
                count = ps.executeUpdate();
            }
            EntityTables.store(c, tables);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return run(sql, new Object[0], handler);
    }

    private static synchronized <T> T run(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connect()) {
            EntityTables.fill(c, sql);
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, params, rs -> {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    values.put(md.getColumnLabel(i), v instanceof java.sql.Clob ? rs.getString(i) : v);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    /** The SQL function datediff(a, b): seconds from a to b, with their fraction (so 9000 s / 3600 gives 2.5). */
    public static Double datediff(Timestamp a, Timestamp b) {
        return a == null || b == null ? null : (b.getTime() - a.getTime()) / 1000.0;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql.trim().replaceAll(";$", ""));
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    private static synchronized Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(URL);
        if (!ready) {
            try (Statement st = c.createStatement(); InputStream in = DB.class.getResourceAsStream("/db/schema.sql")) {
                st.execute("CREATE ALIAS IF NOT EXISTS DATEDIFF FOR \"" + DB.class.getName() + ".datediff\"");
                if (in != null) {
                    for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!stmt.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
            } catch (IOException e) {
                throw new SQLException("cannot read db/schema.sql", e);
            }
            EntityTables.init(c);
            ready = true;
        }
        return c;
    }
}
