// Stand-in for the host platform's pre-insert data script builder (kd.bos.sqlscript), written for this project's callers.
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads the rows of a table that match a condition and writes one INSERT statement per row, so the
 * rows can be put into another database.
 */
public class PreInsDataScriptBuilder {

    /**
     * @param dbRoute        route of the table
     * @param tableName      table to export
     * @param exportFields   comma separated column list
     * @param whereCondition condition of the rows (given SQL, used as is); null or blank for all rows
     * @param whereParams    parameters of the condition's placeholders, may be null
     * @param orderBy        order of the rows, may be null
     * @return a map holding "sql": the INSERT statements, one per line (empty when no row matches)
     */
    public Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String tableName, String exportFields,
                                                  String whereCondition, Object[] whereParams, String orderBy) {
        StringBuilder select = new StringBuilder("SELECT ").append(exportFields).append(" FROM ").append(tableName);
        if (whereCondition != null && !whereCondition.trim().isEmpty()) {
            select.append(" WHERE ").append(whereCondition);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            select.append(" ORDER BY ").append(orderBy);
        }
        final String insertHead = "INSERT INTO " + tableName + " (" + exportFields + ") VALUES (";
        String script = DB.query(dbRoute, select.toString(), whereParams == null ? new Object[0] : whereParams,
                rs -> toInserts(rs, insertHead));
        Map<String, Object> result = new HashMap<>(4);
        result.put("sql", script);
        return result;
    }

    private static String toInserts(ResultSet rs, String insertHead) throws Exception {
        StringBuilder sb = new StringBuilder();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(insertHead);
            for (int i = 1; i <= columns; i++) {
                if (i > 1) {
                    sb.append(',');
                }
                sb.append(literal(rs.getObject(i)));
            }
            sb.append(");");
        }
        return sb.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "'1'" : "'0'";
        }
        if (value instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value) + "'";
        }
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
