// Stand-in for the HR module's EsFilterField (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A search condition on one index field: field name (dots reach into nested objects), operator
 * and values, optionally inside a nested object path. Further conditions are joined with and/or
 * onto the result so far, in the order they were added: a.or(b).and(c) means (a or b) and c.
 *
 * Operators: =, !=, <>, >, >=, <, <=, in, not in, like, not like (with % and _ as wildcards; a
 * pattern without wildcards matches as "contains"), ftlike and match (contains, ignoring case),
 * is null, is not null. A field holding a list matches when any element matches. Values that are
 * collections or arrays are spread out, so new Object[]{set} works like the set's elements.
 */
public class EsFilterField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final String name;
    private final String cp;
    private final Object[] values;
    private final List<Object[]> nests = new ArrayList<>(2);

    public EsFilterField(String name, String cp) {
        this(null, name, cp, null);
    }

    public EsFilterField(String name, String cp, Object[] values) {
        this(null, name, cp, values);
    }

    public EsFilterField(String path, String name, String cp, Object[] values) {
        this.path = path;
        this.name = name;
        this.cp = cp == null ? "=" : cp.trim();
        this.values = values;
    }

    public EsFilterField and(EsFilterField other) {
        if (other != null) {
            nests.add(new Object[]{Boolean.TRUE, other});
        }
        return this;
    }

    public EsFilterField or(EsFilterField other) {
        if (other != null) {
            nests.add(new Object[]{Boolean.FALSE, other});
        }
        return this;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getCp() {
        return cp;
    }

    public Object[] getValues() {
        return values;
    }

    /** The joined conditions in order: true for "and", false for "or". */
    public List<Map.Entry<Boolean, EsFilterField>> getNests() {
        List<Map.Entry<Boolean, EsFilterField>> list = new ArrayList<>(nests.size());
        for (Object[] nest : nests) {
            list.add(new java.util.AbstractMap.SimpleImmutableEntry<>((Boolean) nest[0], (EsFilterField) nest[1]));
        }
        return list;
    }

    /** The operator in lower case with single spaces, "<>" written as "!=". */
    public String getNormalizedCp() {
        String op = cp.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(op)) {
            return "!=";
        }
        if ("==".equals(op)) {
            return "=";
        }
        return op;
    }

    /** Whether a document (its source fields) meets this condition and the joined ones. */
    public boolean matches(Map<String, Object> doc) {
        boolean result = matchSelf(doc);
        for (Object[] nest : nests) {
            boolean isAnd = (Boolean) nest[0];
            EsFilterField other = (EsFilterField) nest[1];
            if (isAnd) {
                result = result && other.matches(doc);
            } else {
                result = result || other.matches(doc);
            }
        }
        return result;
    }

    private boolean matchSelf(Map<String, Object> doc) {
        String field = name;
        if (path != null && !path.isEmpty() && field != null && !field.startsWith(path + ".")) {
            field = path + "." + field;
        }
        List<Object> docValues = EsValues.lookup(doc, field);
        List<Object> filterValues = EsValues.flattenAll(values);
        String op = getNormalizedCp();
        switch (op) {
            case "is null":
                return docValues.isEmpty();
            case "is not null":
                return !docValues.isEmpty();
            case "=":
                return anyEqual(docValues, filterValues);
            case "!=":
                return !anyEqual(docValues, filterValues);
            case "in":
                return anyEqual(docValues, filterValues);
            case "not in":
                return !anyEqual(docValues, filterValues);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return anyCompare(docValues, filterValues, op);
            case "like":
                return anyLike(docValues, filterValues, false);
            case "not like":
                return !anyLike(docValues, filterValues, false);
            case "ftlike":
            case "match":
                return anyLike(docValues, filterValues, true);
            default:
                throw new IllegalArgumentException("unsupported search operator: " + cp);
        }
    }

    private static boolean anyEqual(List<Object> docValues, List<Object> filterValues) {
        if (filterValues.isEmpty() || (filterValues.size() == 1 && filterValues.get(0) == null)) {
            return docValues.isEmpty();
        }
        for (Object docValue : docValues) {
            for (Object filterValue : filterValues) {
                if (filterValue != null && EsValues.same(docValue, filterValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyCompare(List<Object> docValues, List<Object> filterValues, String op) {
        if (filterValues.isEmpty() || filterValues.get(0) == null) {
            return false;
        }
        Object bound = filterValues.get(0);
        for (Object docValue : docValues) {
            int c = EsValues.compare(docValue, bound);
            boolean ok;
            if (">".equals(op)) {
                ok = c > 0;
            } else if (">=".equals(op)) {
                ok = c >= 0;
            } else if ("<".equals(op)) {
                ok = c < 0;
            } else {
                ok = c <= 0;
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyLike(List<Object> docValues, List<Object> filterValues, boolean fullText) {
        for (Object filterValue : filterValues) {
            if (filterValue == null) {
                continue;
            }
            String text = String.valueOf(filterValue);
            Pattern pattern;
            if (!fullText && (text.indexOf('%') >= 0 || text.indexOf('_') >= 0)) {
                pattern = Pattern.compile(likeToRegex(text), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            } else {
                pattern = Pattern.compile(".*" + Pattern.quote(text) + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            }
            for (Object docValue : docValues) {
                if (pattern.matcher(String.valueOf(docValue)).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A SQL like pattern as a regular expression: % is any text, _ any one character. */
    public static String likeToRegex(String like) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%' || ch == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(ch == '%' ? ".*" : ".");
            } else {
                literal.append(ch);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        if (path != null) {
            sb.append(path).append(':');
        }
        sb.append(name).append(' ').append(cp);
        if (values != null) {
            sb.append(' ').append(Arrays.deepToString(values));
        }
        for (Object[] nest : nests) {
            sb.append((Boolean) nest[0] ? " and " : " or ").append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
