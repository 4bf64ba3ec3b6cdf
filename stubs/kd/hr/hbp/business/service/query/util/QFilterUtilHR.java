// Stand-in for the HR module's QFilterUtilHR (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/** Turns QFilters into SQL condition text (values written as escaped literals) and values into text. */
public class QFilterUtilHR {
    protected QFilterUtilHR() {
    }

    /** Values as text: collections and arrays joined with ",", dates as yyyy-MM-dd HH:mm:ss. */
    public static String parametertoString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object o : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                parts.add(parametertoString(o));
            }
            return String.join(",", parts);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * The filter as a SQL condition over columns named by the filter properties; nests joined with
     * AND / OR in parentheses. The temp-table map, route and limit are accepted for the callers'
     * signature; values are always written inline.
     */
    public static String toQFilterString(QFilter filter, boolean withAlias, boolean useTempTable, Map<String, ?> tmpTableMap,
            DBRoute dbRoute, int maxInCount) {
        StringBuilder sb = new StringBuilder("(").append(leaf(filter)).append(')');
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sb.insert(0, '(').append(' ').append(nest.getOp()).append(' ')
                .append(toQFilterString(nest.getFilter(), withAlias, useTempTable, tmpTableMap, dbRoute, maxInCount)).append(')');
        }
        return sb.toString();
    }

    private static String leaf(QFilter f) {
        if (f.getExpression() != null) {
            String expr = f.getExpression();
            for (Object p : f.getParams()) {
                expr = expr.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(p)));
            }
            return expr;
        }
        String prop = f.getProperty();
        String cp = f.getCP();
        Object v = f.getValue();
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return prop + " " + cp;
        }
        if (v == QEmptyValue.value) {
            return "=".equals(cp) ? "(" + prop + " is null or trim(" + prop + ") = '')"
                : "(" + prop + " is not null and trim(" + prop + ") <> '')";
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp) || v instanceof Collection || v instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object o : v instanceof Collection ? (Collection<?>) v
                    : (v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v))) {
                parts.add(literal(o));
            }
            boolean not = QCP.not_in.equals(cp) || "!=".equals(cp);
            if (parts.isEmpty()) {
                return not ? "1 = 1" : "1 = 0";
            }
            return prop + (not ? " not in (" : " in (") + String.join(",", parts) + ")";
        }
        if (QCP.ftlike.equals(cp)) {
            return prop + " like " + literal("%" + v + "%");
        }
        return prop + " " + cp + " " + literal(v);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "'1'" : "'0'";
        }
        return "'" + parametertoString(v).replace("'", "''") + "'";
    }
}
