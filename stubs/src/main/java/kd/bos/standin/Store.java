// Stand-in for the host API: the one embedded H2 database behind every data call of the host.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The store. Its URL is the system property {@code calx.db.url} (default: an in-memory database).
 * On first use it runs {@code host-schema.sql} (stubs/) and {@code schema.sql} (the plug-in's)
 * and creates the tables of the entity metadata. SQL runs as written; the few dialect bits H2 lacks
 * are rewritten in {@link #dialect}.
 */
public final class Store {
    public static final String URL_PROPERTY = "calx.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:calx;DB_CLOSE_DELAY=-1";
    private static final Pattern DELETE_WITHOUT_FROM = Pattern.compile("(?i)^(\\s*delete)\\s+(?!from\\s)");
    private static final Pattern GETDATE = Pattern.compile("(?i)\\bgetdate\\(\\)");
    private static final Pattern DIALECT_MARK = Pattern.compile("(?i)/\\*dialect\\*/");

    private static Connection connection;
    private static int txDepth;
    private static boolean rollback;

    private Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
                init(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the store: " + e.getMessage(), e);
        }
    }

    /** Closes the store, e.g. between tests; the next call opens it again. */
    public static synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // already gone
            }
            connection = null;
        }
    }

    private static void init(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS standin_id START WITH 100000 INCREMENT BY 1");
            for (String sql : schemaScripts()) {
                st.execute(sql);
            }
        }
        Meta.createTables(c);
    }

    private static List<String> schemaScripts() {
        List<String> statements = new ArrayList<>();
        try {
            List<URL> urls = new ArrayList<>();
            for (String name : new String[]{"host-schema.sql", "schema.sql"}) {
                Enumeration<URL> found = Store.class.getClassLoader().getResources(name);
                while (found.hasMoreElements()) {
                    urls.add(found.nextElement());
                }
            }
            for (URL url : urls) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    statements.addAll(statements(r));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return statements;
    }

    /** The statements of an SQL script: separated by ';' at line ends; lines starting with "--" are left out. */
    public static List<String> statements(BufferedReader r) throws IOException {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                statements.add(sb.toString().trim().replaceAll(";$", ""));
                sb.setLength(0);
            }
        }
        return statements;
    }

    /** Rewrites the dialect bits that H2 lacks. */
    public static String dialect(String sql) {
        String s = DIALECT_MARK.matcher(sql).replaceAll("");
        s = DELETE_WITHOUT_FROM.matcher(s).replaceFirst("$1 FROM ");
        s = GETDATE.matcher(s).replaceAll("CURRENT_TIMESTAMP");
        return s;
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(dialect(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(dialect(sql))) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query and hands the open ResultSet to {@code handler}. */
    public static synchronized <T> T query(String sql, Object[] params, ResultHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(dialect(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public interface ResultHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    public static synchronized long[] nextIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = query("SELECT NEXT VALUE FOR standin_id", null, rs -> {
                rs.next();
                return rs.getLong(1);
            });
        }
        return ids;
    }

    // ------------------------------------------------------------ transactions

    /** Opens a transaction scope; scopes nest into the outermost one. */
    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                rollback = false;
                connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        rollback = true;
    }

    public static synchronized void end() {
        try {
            if (txDepth > 0 && --txDepth == 0) {
                if (rollback) {
                    connection().rollback();
                } else {
                    connection().commit();
                }
                connection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
