// Stand-in helper for the HR module's search index (kd.hr.hbp): value lookup and comparison shared by the in-memory index.
package kd.hr.hbp.business.service.query.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field lookup in a document (plain key first, then a dotted path through nested maps and lists)
 * and value comparison the way the index compares: numbers by value (also against numeric
 * texts), dates by time, booleans, and texts by their characters.
 */
public final class EsValues {

    private EsValues() {
    }

    /**
     * The values of a field: empty when missing or null, several when the field (or an object on
     * its path) is a list.
     */
    public static List<Object> lookup(Map<String, Object> doc, String field) {
        if (doc == null || field == null) {
            return Collections.emptyList();
        }
        List<Object> out = new ArrayList<>(2);
        if (doc.containsKey(field)) {
            flatten(doc.get(field), out);
            return out;
        }
        collect(doc, field.split("\\."), 0, out);
        return out;
    }

    /** The single value of a field for sorting: the first value, or null when missing. */
    public static Object sortValue(Map<String, Object> doc, String field) {
        List<Object> values = lookup(doc, field);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String[] parts, int index, List<Object> out) {
        if (node == null) {
            return;
        }
        if (node instanceof Collection) {
            for (Object item : (Collection<Object>) node) {
                collect(item, parts, index, out);
            }
            return;
        }
        if (index == parts.length) {
            flatten(node, out);
            return;
        }
        if (node instanceof Map) {
            collect(((Map<String, Object>) node).get(parts[index]), parts, index + 1, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static void flatten(Object value, List<Object> out) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                flatten(item, out);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                flatten(item, out);
            }
        } else {
            out.add(value);
        }
    }

    /** Filter values with nested arrays and collections spread out. */
    public static List<Object> flattenAll(Object[] values) {
        List<Object> out = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                if (value instanceof Collection || value instanceof Object[]) {
                    flatten(value, out);
                } else {
                    out.add(value);
                }
            }
        }
        return out;
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Orders two non-null values; see the class comment. */
    public static int compare(Object a, Object b) {
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = toTime(a);
            Long tb = toTime(b);
            if (ta != null && tb != null) {
                return ta.compareTo(tb);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.valueOf(String.valueOf(a)).compareTo(Boolean.valueOf(String.valueOf(b)));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return null;
    }

    private static Long toTime(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return kd.hr.hbp.common.util.HRDateTimeUtils.parseDate((String) value).getTime();
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return null;
    }

    /** A copy of a stored value: maps and lists are copied deeply, arrays become lists. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        if (value instanceof Object[]) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Object[]) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
