// Stand-in for the host platform's DB (kd.bos): SQL handed to an embedded H2 database, one per route name; the platform's own SQL forms are translated.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

public final class DB {

    private static final Pattern IF_NOT_EXISTS_TABLE = Pattern.compile(
            "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+TABLE\\s",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IF_EXISTS_DROP = Pattern.compile(
            "^\\s*IF\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*DROP\\s+TABLE\\s",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IF_NOT_EXISTS_INDEX = Pattern.compile(
            "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+INDEX\\s",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ALTER_PK = Pattern.compile(
            "^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'[^']*'\\s*$",
            Pattern.CASE_INSENSITIVE);
    /** The platform's paging form "select top LIMIT,START ..." (limit first). */
    private static final Pattern TOP_LIMIT_START = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s",
            Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    /** The JDBC url of a route's database (in memory, kept while the process runs). */
    public static String url(String routeKey) {
        String key = routeKey == null ? "default" : routeKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        // Unlike the platform, which uses the database configured for the route, each route here
        // is its own in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it alive between the per-call
        // connections. Route names that differ only in case, or in characters outside a-z, 0-9 and
        // _, share one database.
        return "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }

    /** Turns the platform's SQL forms the project emits into H2's; other SQL stays as it is. */
    public static String translate(String sql) {
        // Only the KSQL forms matched by the patterns above are rewritten, and any other KSQL
        // reaches H2 unchanged, unlike the platform's full KSQL translation. For example, "select
        // top 10,20 fid from t" becomes "SELECT fid from t LIMIT 10 OFFSET 20".
        String s = sql.trim();
        if (s.startsWith("/*dialect*/")) {
            s = s.substring("/*dialect*/".length()).trim();
        }
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        s = IF_NOT_EXISTS_TABLE.matcher(s).replaceFirst("CREATE TABLE IF NOT EXISTS ");
        s = IF_EXISTS_DROP.matcher(s).replaceFirst("DROP TABLE IF EXISTS ");
        s = IF_NOT_EXISTS_INDEX.matcher(s).replaceFirst("CREATE INDEX IF NOT EXISTS ");
        Matcher pk = ALTER_PK.matcher(s);
        if (pk.matches()) {
            s = "ALTER TABLE " + pk.group(2) + " ADD CONSTRAINT " + pk.group(1) + " PRIMARY KEY (" + pk.group(3) + ")";
        }
        Matcher top = TOP_LIMIT_START.matcher(s);
        if (top.find()) {
            s = "SELECT " + s.substring(top.end()) + " LIMIT " + top.group(1) + " OFFSET " + top.group(2);
        }
        return s;
    }

    private interface ConnectionWork<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T withConnection(DBRoute route, ConnectionWork<T> work) {
        String key = route == null ? "default" : route.getRouteKey();
        try {
            Connection connection = TX.getConnection(key);
            if (connection == null && TX.inTransaction()) {
                connection = DriverManager.getConnection(url(key));
                connection.setAutoCommit(false);
                TX.bindConnection(key, connection);
            }
            if (connection != null) {
                return work.run(connection);
            }
            try (Connection plain = DriverManager.getConnection(url(key))) {
                return work.run(plain);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static String routeKey(DBRoute route) {
        return route == null ? null : route.getRouteKey();
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(route, connection -> {
            // Store rows are copied into H2 before a query, but unlike execute, nothing is copied
            // back afterwards.
            StoreTableBridge.before(routeKey(route), translate(sql));
            try (PreparedStatement statement = connection.prepareStatement(translate(sql))) {
                bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(route, connection -> {
            StoreTableBridge.before(routeKey(route), translate(sql));
            try (PreparedStatement statement = connection.prepareStatement(translate(sql))) {
                bind(statement, params);
                statement.execute();
            }
            StoreTableBridge.after(connection, routeKey(route), translate(sql));
            return true;
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(route, connection -> {
            if (paramsList != null && !paramsList.isEmpty()) {
                StoreTableBridge.before(routeKey(route), translate(sql));
            }
            try (PreparedStatement statement = connection.prepareStatement(translate(sql))) {
                if (paramsList == null || paramsList.isEmpty()) {
                    return new int[0];
                }
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                int[] counts = statement.executeBatch();
                StoreTableBridge.after(connection, routeKey(route), translate(sql));
                return counts;
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return withConnection(route, connection -> {
            // A store entity's table exists here only if an earlier statement copied it in, since
            // this check does not call StoreTableBridge; on the platform, entity tables live in
            // the database.
            try (ResultSet rs = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }
}
