// Stand-in helper of the host platform's data set engine (kd.bos.algo): the expression language of select and addField, written for this project's callers.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * A compiled expression over the fields of a row: field names, number / string / boolean / null
 * literals, + - * / %, comparisons (= == != <> < <= > >=), and / or / not, is [not] null,
 * [not] in (...), [not] like, and parentheses. Comparisons with null give null, which filters
 * treat as false.
 */
public final class Expr {
    private static final Pattern ALIAS = Pattern.compile("^(.*?)\\s+(?i:as)\\s+(\\S+)$", Pattern.DOTALL);
    /** "field alias": a field name and a bare alias, without "as". */
    private static final Pattern BARE_ALIAS = Pattern.compile("^([A-Za-z_][\\w.]*)\\s+([A-Za-z_][\\w.]*)$");

    private enum Kind { LITERAL, FIELD, BINARY, NOT, NEGATE, IS_NULL, IN, LIKE }

    private final Kind kind;
    private final Object value;
    private final int index;
    private final String op;
    private final Expr left;
    private final Expr right;
    private final List<Expr> list;
    private final boolean negated;
    private final DataType type;

    private Expr(Kind kind, Object value, int index, String op, Expr left, Expr right, List<Expr> list,
                 boolean negated, DataType type) {
        this.kind = kind;
        this.value = value;
        this.index = index;
        this.op = op;
        this.left = left;
        this.right = right;
        this.list = list;
        this.negated = negated;
        this.type = type;
    }

    /** Splits "expression as alias" (or "field alias") into {expression, alias}; alias is null without one. */
    public static String[] splitAlias(String item) {
        Matcher matcher = ALIAS.matcher(item.trim());
        if (matcher.matches()) {
            return new String[]{matcher.group(1).trim(), matcher.group(2).trim()};
        }
        Matcher bare = BARE_ALIAS.matcher(item.trim());
        if (bare.matches() && !"not".equalsIgnoreCase(bare.group(1))) {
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
        Parser parser = new Parser(trimmed, meta);
        Expr expr = parser.parseOr();
        if (parser.peek() != null) {
            throw new AlgoException("Unexpected '" + parser.peek() + "' in expression: " + text);
        }
        return expr;
    }

    /** The plain field at an index. */
    public static Expr field(int index, RowMeta meta) {
        return new Expr(Kind.FIELD, null, index, null, null, null, null, false, meta.getField(index).getDataType());
    }

    private static Expr literal(Object value) {
        DataType type = value == null ? DataType.NullType : value instanceof String ? DataType.StringType
                : value instanceof Integer ? DataType.IntegerType : value instanceof Long ? DataType.LongType
                : value instanceof Boolean ? DataType.BooleanType : DataType.BigDecimalType;
        return new Expr(Kind.LITERAL, value, -1, null, null, null, null, false, type);
    }

    public DataType getType() {
        return type;
    }

    /** The field index when this expression is a plain field, else -1. */
    public int getFieldIndex() {
        return kind == Kind.FIELD ? index : -1;
    }

    public Object eval(Object[] row) {
        switch (kind) {
            case LITERAL:
                return value;
            case FIELD:
                return index < row.length ? row[index] : null;
            case NOT: {
                Boolean b = Values.toBoolean(left.eval(row));
                return b == null ? null : !b;
            }
            case NEGATE: {
                Object v = left.eval(row);
                if (v == null) {
                    return null;
                }
                return Values.isIntegral(v) ? (Object) (-((Number) v).longValue()) : Values.toBigDecimal(v).negate();
            }
            case IS_NULL:
                return (left.eval(row) == null) != negated;
            case IN: {
                Object v = left.eval(row);
                if (v == null) {
                    return null;
                }
                boolean found = false;
                for (Expr item : list) {
                    Object candidate = item.eval(row);
                    if (candidate != null && Values.compare(v, candidate) == 0) {
                        found = true;
                        break;
                    }
                }
                return found != negated;
            }
            case LIKE: {
                Object v = left.eval(row);
                Object pattern = right.eval(row);
                if (v == null || pattern == null) {
                    return null;
                }
                return likeMatches(Values.toStr(v), Values.toStr(pattern)) != negated;
            }
            default:
                return binary(row);
        }
    }

    private Object binary(Object[] row) {
        if ("and".equals(op) || "or".equals(op)) {
            Boolean a = Values.toBoolean(left.eval(row));
            boolean isAnd = "and".equals(op);
            if (a != null && a != isAnd) {
                return a;
            }
            Boolean b = Values.toBoolean(right.eval(row));
            if (b != null && b != isAnd) {
                return b;
            }
            return a == null || b == null ? null : isAnd;
        }
        Object a = left.eval(row);
        Object b = right.eval(row);
        if (a == null || b == null) {
            return null;
        }
        switch (op) {
            case "=": case "==": return Values.compare(a, b) == 0;
            case "!=": case "<>": return Values.compare(a, b) != 0;
            case "<": return Values.compare(a, b) < 0;
            case "<=": return Values.compare(a, b) <= 0;
            case ">": return Values.compare(a, b) > 0;
            case ">=": return Values.compare(a, b) >= 0;
            default: return arithmetic(a, b);
        }
    }

    private Object arithmetic(Object a, Object b) {
        if ("+".equals(op) && (isText(a) || isText(b))) {
            return Values.toStr(a) + Values.toStr(b);
        }
        boolean integral = Values.isIntegral(a) && Values.isIntegral(b);
        switch (op) {
            case "+":
                return Values.add(a, b);
            case "-":
                return integral ? (Object) (((Number) a).longValue() - ((Number) b).longValue())
                        : Values.toBigDecimal(a).subtract(Values.toBigDecimal(b));
            case "*":
                return integral ? (Object) (((Number) a).longValue() * ((Number) b).longValue())
                        : Values.toBigDecimal(a).multiply(Values.toBigDecimal(b));
            case "%":
                if (Values.toBigDecimal(b).signum() == 0) {
                    return null;
                }
                return integral ? (Object) (((Number) a).longValue() % ((Number) b).longValue())
                        : Values.toBigDecimal(a).remainder(Values.toBigDecimal(b));
            default: {
                BigDecimal divisor = Values.toBigDecimal(b);
                return divisor.signum() == 0 ? null : Values.divide(Values.toBigDecimal(a), divisor);
            }
        }
    }

    private static boolean isText(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        try {
            new BigDecimal(((String) value).trim());
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static boolean likeMatches(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static DataType arithmeticType(String op, DataType a, DataType b) {
        if ("+".equals(op) && (a == DataType.StringType || b == DataType.StringType)) {
            return DataType.StringType;
        }
        boolean integral = (a == DataType.IntegerType || a == DataType.LongType)
                && (b == DataType.IntegerType || b == DataType.LongType);
        return integral && !"/".equals(op) ? DataType.LongType : DataType.BigDecimalType;
    }

    /** Recursive-descent parser over a token list. */
    private static final class Parser {
        private final List<Object> tokens = new ArrayList<>();
        private final RowMeta meta;
        private final String text;
        private int pos;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            tokenize();
        }

        /** Tokens: String[]{"id", name}, String[]{"str", value}, BigDecimal / Long / Integer numbers, and operator strings. */
        private void tokenize() {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"' || c == '`') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw new AlgoException("Unclosed quote in expression: " + text);
                        }
                        char d = text.charAt(j);
                        if (d == c) {
                            if (j + 1 < n && text.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    tokens.add(new String[]{c == '`' ? "id" : "str", sb.toString()});
                    i = j + 1;
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    int j = i;
                    while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                        j++;
                    }
                    String number = text.substring(i, j);
                    if (number.contains(".")) {
                        tokens.add(new BigDecimal(number));
                    } else {
                        java.math.BigInteger big = new java.math.BigInteger(number);
                        tokens.add(big.bitLength() < 32 ? (Object) big.intValue()
                                : big.bitLength() < 64 ? (Object) big.longValue() : new BigDecimal(big));
                    }
                    i = j;
                } else if (isIdentStart(c)) {
                    int j = i;
                    while (j < n && isIdentPart(text.charAt(j))) {
                        j++;
                    }
                    tokens.add(new String[]{"id", text.substring(i, j)});
                    i = j;
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)) {
                        tokens.add(two);
                        i += 2;
                    } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new AlgoException("Unexpected character '" + c + "' in expression: " + text);
                    }
                }
            }
        }

        private static boolean isIdentStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$' || c > 127;
        }

        private static boolean isIdentPart(char c) {
            return isIdentStart(c) || Character.isDigit(c) || c == '.';
        }

        Object peek() {
            Object token = pos < tokens.size() ? tokens.get(pos) : null;
            return token instanceof String[] ? ((String[]) token)[1] : token;
        }

        private boolean isKeyword(String word) {
            Object token = pos < tokens.size() ? tokens.get(pos) : null;
            return token instanceof String[] && "id".equals(((String[]) token)[0])
                    && word.equalsIgnoreCase(((String[]) token)[1]);
        }

        private boolean acceptKeyword(String word) {
            if (isKeyword(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean acceptOp(String op) {
            Object token = pos < tokens.size() ? tokens.get(pos) : null;
            if (op.equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expectOp(String op) {
            if (!acceptOp(op)) {
                throw new AlgoException("Expected '" + op + "' in expression: " + text);
            }
        }

        Expr parseOr() {
            Expr expr = parseAnd();
            while (acceptKeyword("or")) {
                expr = new Expr(Kind.BINARY, null, -1, "or", expr, parseAnd(), null, false, DataType.BooleanType);
            }
            return expr;
        }

        private Expr parseAnd() {
            Expr expr = parseNot();
            while (acceptKeyword("and")) {
                expr = new Expr(Kind.BINARY, null, -1, "and", expr, parseNot(), null, false, DataType.BooleanType);
            }
            return expr;
        }

        private Expr parseNot() {
            if (acceptKeyword("not")) {
                return new Expr(Kind.NOT, null, -1, null, parseNot(), null, null, false, DataType.BooleanType);
            }
            return parseComparison();
        }

        private Expr parseComparison() {
            Expr expr = parseAdditive();
            for (String op : new String[]{"=", "==", "!=", "<>", "<=", ">=", "<", ">"}) {
                if (acceptOp(op)) {
                    return new Expr(Kind.BINARY, null, -1, op, expr, parseAdditive(), null, false, DataType.BooleanType);
                }
            }
            if (acceptKeyword("is")) {
                boolean not = acceptKeyword("not");
                if (!acceptKeyword("null")) {
                    throw new AlgoException("Expected 'null' after 'is' in expression: " + text);
                }
                return new Expr(Kind.IS_NULL, null, -1, null, expr, null, null, not, DataType.BooleanType);
            }
            int mark = pos;
            boolean not = acceptKeyword("not");
            if (acceptKeyword("in")) {
                expectOp("(");
                List<Expr> items = new ArrayList<>();
                do {
                    items.add(parseAdditive());
                } while (acceptOp(","));
                expectOp(")");
                return new Expr(Kind.IN, null, -1, null, expr, null, items, not, DataType.BooleanType);
            }
            if (acceptKeyword("like")) {
                return new Expr(Kind.LIKE, null, -1, null, expr, parseAdditive(), null, not, DataType.BooleanType);
            }
            pos = mark;
            return expr;
        }

        private Expr parseAdditive() {
            Expr expr = parseMultiplicative();
            while (true) {
                String op = acceptOp("+") ? "+" : acceptOp("-") ? "-" : null;
                if (op == null) {
                    return expr;
                }
                Expr rhs = parseMultiplicative();
                expr = new Expr(Kind.BINARY, null, -1, op, expr, rhs, null, false, arithmeticType(op, expr.type, rhs.type));
            }
        }

        private Expr parseMultiplicative() {
            Expr expr = parseUnary();
            while (true) {
                String op = acceptOp("*") ? "*" : acceptOp("/") ? "/" : acceptOp("%") ? "%" : null;
                if (op == null) {
                    return expr;
                }
                Expr rhs = parseUnary();
                expr = new Expr(Kind.BINARY, null, -1, op, expr, rhs, null, false, arithmeticType(op, expr.type, rhs.type));
            }
        }

        private Expr parseUnary() {
            if (acceptOp("-")) {
                Expr operand = parseUnary();
                if (operand.kind == Kind.LITERAL && operand.value instanceof Number) {
                    Object v = operand.value;
                    return literal(v instanceof Integer ? (Object) (-(Integer) v) : v instanceof Long
                            ? (Object) (-(Long) v) : Values.toBigDecimal(v).negate());
                }
                return new Expr(Kind.NEGATE, null, -1, null, operand, null, null, false, operand.type);
            }
            acceptOp("+");
            return parsePrimary();
        }

        private Expr parsePrimary() {
            if (pos >= tokens.size()) {
                throw new AlgoException("Unexpected end of expression: " + text);
            }
            Object token = tokens.get(pos++);
            if (token instanceof Number) {
                return literal(token);
            }
            if ("(".equals(token)) {
                Expr expr = parseOr();
                expectOp(")");
                return expr;
            }
            if (token instanceof String[]) {
                String[] word = (String[]) token;
                if ("str".equals(word[0])) {
                    return literal(word[1]);
                }
                int index = meta.getFieldIndex(word[1], false);
                if (index >= 0) {
                    return field(index, meta);
                }
                if ("null".equalsIgnoreCase(word[1])) {
                    return literal(null);
                }
                if ("true".equalsIgnoreCase(word[1]) || "false".equalsIgnoreCase(word[1])) {
                    return literal(Boolean.valueOf(word[1].toLowerCase()));
                }
                throw new AlgoException("Unknown field '" + word[1] + "' in expression: " + text);
            }
            throw new AlgoException("Unexpected '" + token + "' in expression: " + text);
        }
    }
}
