// Stand-in for the host platform's in-memory filter evaluation (kd.bos), written for this project's callers.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilters and order-by clauses over DynamicObjects. A path walks through references
 * ("creator.name"), entries and multi-select base data ("entry.field"); where it reaches several
 * rows, a condition holds when it holds for any of them. A context may pin one row of an entry
 * (flat queries produce one result row per entry row).
 */
public final class FilterEvaluator {
    private static final Pattern EXPR = Pattern.compile("^\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<)\\s*(\\S+)\\s*$");

    private FilterEvaluator() {
    }

    /** True when the object matches all filters (null entries are skipped). */
    public static boolean matches(DynamicObject obj, Map<String, DynamicObject> pinned, QFilter... filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !matches(f, obj, pinned)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(QFilter f, DynamicObject obj, Map<String, DynamicObject> pinned) {
        boolean r = leaf(f, obj, pinned);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            if (nest.isAnd()) {
                r = r && matches(nest.getFilter(), obj, pinned);
            } else {
                r = r || matches(nest.getFilter(), obj, pinned);
            }
        }
        return r;
    }

    private static boolean leaf(QFilter f, DynamicObject obj, Map<String, DynamicObject> pinned) {
        if (f.getExpression() != null) {
            return expression(f, obj, pinned);
        }
        return test(values(obj, f.getProperty(), pinned), f.getCP(), f.getValue());
    }

    private static boolean expression(QFilter f, DynamicObject obj, Map<String, DynamicObject> pinned) {
        Matcher m = EXPR.matcher(f.getExpression());
        if (!m.matches()) {
            throw new UnsupportedOperationException("QFilter expression not supported: " + f.getExpression());
        }
        Object[] params = f.getParams() == null ? new Object[0] : f.getParams();
        int[] next = {0};
        List<Object> left = operand(m.group(1), obj, pinned, params, next);
        List<Object> right = operand(m.group(3), obj, pinned, params, next);
        for (Object r : right) {
            if (test(left, m.group(2), r)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> operand(String text, DynamicObject obj, Map<String, DynamicObject> pinned, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return Collections.singletonList(next[0] < params.length ? params[next[0]++] : null);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Collections.<Object>singletonList(new BigDecimal(text));
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return Collections.<Object>singletonList(text.substring(1, text.length() - 1));
        }
        return values(obj, text, pinned);
    }

    /** The values a path reaches; references become their ids. Never empty (null when nothing is reached). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        List<Object> cur = new ArrayList<>();
        if (path.trim().matches("-?\\d+(\\.\\d+)?")) {
            cur.add(new BigDecimal(path.trim()));
            return cur;
        }
        cur.add(obj);
        String[] segs = path.trim().split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (o instanceof DynamicObject) {
                    step((DynamicObject) o, seg, last, prefix, pinned, next, i == 0);
                }
            }
            cur = next;
        }
        if (cur.isEmpty()) {
            cur.add(null);
        }
        for (int i = 0; i < cur.size(); i++) {
            if (cur.get(i) instanceof DynamicObject) {
                cur.set(i, ((DynamicObject) cur.get(i)).getPkValue());
            }
        }
        return cur;
    }

    private static void step(DynamicObject d, String seg, boolean last, String prefix, Map<String, DynamicObject> pinned,
            List<Object> next, boolean first) {
        IDataEntityProperty p = d.getDataEntityType().getProperty(seg);
        if (p == null) {
            if (first && !last && seg.equalsIgnoreCase(d.getDataEntityType().getName())) {
                next.add(d);
            } else if (d.getDataEntityType().getProperty("fbasedataid") != null) {
                DynamicObject ref = d.getDynamicObject("fbasedataid");
                if (ref != null) {
                    step(ref, seg, last, prefix, pinned, next, false);
                }
            } else if (last) {
                next.add(d.get(seg));
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows;
            if (pinned != null && pinned.containsKey(prefix)) {
                DynamicObject row = pinned.get(prefix);
                rows = row == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(row);
            } else {
                DynamicObjectCollection col = d.getDynamicObjectCollection(p);
                rows = col == null ? Collections.<DynamicObject>emptyList() : col;
            }
            for (DynamicObject row : rows) {
                if (last) {
                    next.add(row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid_id") : row.getPkValue());
                } else {
                    next.add(row);
                }
            }
        } else if (p instanceof DynamicComplexProperty) {
            Object ref = d.get(p);
            if (ref == null && last) {
                // a reference compared as a whole is compared by its stored id, also when its row is gone
                ref = d.get(p.getName() + "_id");
                ref = ref == null || ref.equals(0L) || ref.toString().isEmpty() ? null : ref;
            }
            if (ref != null) {
                next.add(ref);
            }
        } else {
            next.add(d.get(p));
        }
    }

    // ---- comparisons ----

    static boolean test(List<Object> actuals, String cp, Object expected) {
        for (Object a : actuals) {
            if (a instanceof ILocaleString) {
                ILocaleString ls = (ILocaleString) a;
                if (ls.isEmpty() && compare(null, cp, expected)) {
                    return true;
                }
                for (String v : ls.values()) {
                    if (compare(v, cp, expected)) {
                        return true;
                    }
                }
            } else if (compare(a, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object a, String cp, Object b) {
        String op = cp == null ? QCP.equals : cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case QCP.is_null:
                return isNull(a);
            case QCP.is_notnull:
                return !isNull(a);
            case QCP.in:
                return in(a, b);
            case QCP.not_in:
                return !in(a, b);
            case QCP.like:
                return like(a, b);
            case QCP.not_like:
                return !like(a, b);
            case QCP.ftlike:
            case "match":
                return a != null && b != null && a.toString().toLowerCase(Locale.ROOT).contains(b.toString().toLowerCase(Locale.ROOT));
            case "=":
            case "==":
                if (b instanceof Collection || b instanceof Object[]) {
                    return in(a, b);
                }
                return b == QEmptyValue.value ? isEmpty(a) : eq(a, b);
            case "!=":
            case "<>":
                if (b instanceof Collection || b instanceof Object[]) {
                    return !in(a, b);
                }
                return b == QEmptyValue.value ? !isEmpty(a) : !eq(a, b);
            case ">":
                return a != null && b != null && order(a, b) > 0;
            case ">=":
                return a != null && b != null && order(a, b) >= 0;
            case "<":
                return a != null && b != null && order(a, b) < 0;
            case "<=":
                return a != null && b != null && order(a, b) <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean isNull(Object a) {
        return a == null || (a instanceof String && ((String) a).trim().isEmpty());
    }

    private static boolean isEmpty(Object a) {
        return isNull(a) || (a instanceof Number && ((Number) a).doubleValue() == 0d);
    }

    private static List<Object> list(Object b) {
        if (b instanceof Collection) {
            return new ArrayList<>((Collection<?>) b);
        }
        if (b instanceof Object[]) {
            return Arrays.asList((Object[]) b);
        }
        if (b != null && b.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(b); i++) {
                l.add(java.lang.reflect.Array.get(b, i));
            }
            return l;
        }
        return Collections.singletonList(b);
    }

    private static boolean in(Object a, Object b) {
        for (Object v : list(b)) {
            if (eq(a, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : b.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(a.toString()).matches();
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (b == QEmptyValue.value) {
            return isEmpty(a);
        }
        return order(a, b) == 0;
    }

    /** Orders two non-null values: numbers by value, dates by time, booleans, else text. */
    public static int order(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBool(a), DynamicObject.toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof ILocaleString) {
            a = ((ILocaleString) a).getLocaleValue();
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal decimal(Object v) {
        try {
            return DynamicObject.toDecimal(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A comparator over result contexts for an order-by clause like "index asc, name desc". */
    public static <T> Comparator<T> comparator(String orderBy, final java.util.function.Function<T, DynamicObject> objOf,
            final java.util.function.Function<T, Map<String, DynamicObject>> pinnedOf) {
        Comparator<T> cmp = null;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            final String path = w[0];
            final boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> c = (x, y) -> {
                Object a = sortValue(values(objOf.apply(x), path, pinnedOf.apply(x)).get(0));
                Object b = sortValue(values(objOf.apply(y), path, pinnedOf.apply(y)).get(0));
                int r = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : order(a, b));
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    private static Object sortValue(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }
}
