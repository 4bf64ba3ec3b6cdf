// Stand-in helper of the host platform's data set engine (kd.bos.algo): the expressions of select and addField, written for this project's callers.
package kd.bos.algo.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * An expression over the fields of a row, in the forms the callers pass: a field name, an integer
 * literal ("1"), a string literal in double quotes ("\"text\"") or null.
 */
public final class Expr {
    /** "field alias": a field name and a bare alias. */
    private static final Pattern BARE_ALIAS = Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,9}");

    private final int index;
    private final Object value;
    private final DataType type;

    private Expr(int index, Object value, DataType type) {
        this.index = index;
        this.value = value;
        this.type = type;
    }

    /** Splits "field alias" into {field, alias}; alias is null without one. */
    public static String[] splitAlias(String item) {
        Matcher bare = BARE_ALIAS.matcher(item.trim());
        if (bare.matches()) {
            return new String[]{bare.group(1), bare.group(2)};
        }
        return new String[]{item.trim(), null};
    }

    /** Compiles an expression; a text that is exactly a field name is that field. */
    public static Expr parse(String text, RowMeta meta) {
        String trimmed = text == null ? "" : text.trim();
        int fieldIndex = meta.getFieldIndex(trimmed, false);
        if (fieldIndex >= 0) {
            return field(fieldIndex, meta);
        }
        if ("null".equalsIgnoreCase(trimmed)) {
            return new Expr(-1, null, DataType.NullType);
        }
        if (INTEGER.matcher(trimmed).matches()) {
            return new Expr(-1, Integer.valueOf(trimmed), DataType.IntegerType);
        }
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return new Expr(-1, trimmed.substring(1, trimmed.length() - 1), DataType.StringType);
        }
        throw new AlgoException("Unknown field or unsupported expression: " + text);
    }

    /** The plain field at an index. */
    public static Expr field(int index, RowMeta meta) {
        return new Expr(index, null, meta.getField(index).getDataType());
    }

    public DataType getType() {
        return type;
    }

    /** The field index when this expression is a plain field, else -1. */
    public int getFieldIndex() {
        return index;
    }

    public Object eval(Object[] row) {
        if (index < 0) {
            return value;
        }
        return index < row.length ? row[index] : null;
    }
}
