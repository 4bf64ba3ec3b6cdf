// Stand-in for the host platform's QFilter (kd.bos), written for this project's callers.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A filter condition "property op value", with nested conditions joined by AND/OR. and/or add a
 * nest to this filter and return it (the filter changes in place). Nests are evaluated from left to
 * right: ((this AND n1) OR n2) ...; each nested filter is evaluated as a whole with its own nests.
 * A filter built by {@link #of(String, Object...)} holds an expression instead of a property.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] params;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = normalizeCp(cp);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter() {
    }

    private static String normalizeCp(String cp) {
        if (cp == null) {
            return null;
        }
        String c = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return "<>".equals(c) ? "!=" : c;
    }

    /** A filter from an expression such as "1=1", "1 != 1" or "prop = ?" with parameters. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.params = params == null ? new Object[0] : params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object getOriginValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = normalizeCp(cp);
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, AND));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, OR));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nests of this filter; with recursive, also the nests of the nested filters (depth first). */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (recursive) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, op));
    }

    /**
     * A copy of this filter tree in which every node (this filter and each nested one, without its
     * nests) is replaced by what the function gives for it. The function is a
     * java.util.function.Function from QFilter to QFilter; any other object leaves the copy as is.
     */
    @SuppressWarnings("unchecked")
    public QFilter trans(Object function) {
        QFilter node = new QFilter();
        node.property = property;
        node.cp = cp;
        node.value = value;
        node.expression = expression;
        node.params = params;
        QFilter r = node;
        if (function instanceof java.util.function.Function) {
            QFilter t = ((java.util.function.Function<QFilter, QFilter>) function).apply(node);
            r = t == null ? node : t;
        }
        for (QFilterNest nest : nests) {
            r.nests.add(new QFilterNest(nest.getFilter().trans(function), nest.getOp()));
        }
        return r;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** A deep copy: nested filters and collection values are copied too. */
    public QFilter copy() {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : (value instanceof Object[] ? ((Object[]) value).clone() : value);
        f.expression = expression;
        f.params = params == null ? null : params.clone();
        for (QFilterNest nest : nests) {
            f.nests.add(new QFilterNest(nest.getFilter().copy(), nest.getOp()));
        }
        return f;
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("QFilter cannot be serialized: " + this, e);
        }
    }

    public static QFilter fromSerializedString(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not a serialized QFilter: " + serialized, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
            if (params != null && params.length > 0) {
                sb.append(' ').append(Arrays.toString(params));
            }
        } else {
            sb.append(property).append(' ').append(cp);
            if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
                sb.append(' ').append(valueText(value));
            }
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        sb.insert(0, '(').append(')');
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Collection) {
            return "(" + String.join(",", toTexts(((Collection<?>) v).toArray())) + ")";
        }
        if (v instanceof Object[]) {
            return "(" + String.join(",", toTexts((Object[]) v)) + ")";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }

    private static List<String> toTexts(Object[] values) {
        List<String> list = new ArrayList<>();
        for (Object o : values) {
            list.add(valueText(o));
        }
        return list;
    }

    /** One nested condition and how it joins (AND / OR). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;
        private final String op;

        public QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op == null ? AND : op.trim().toUpperCase(Locale.ROOT);
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
