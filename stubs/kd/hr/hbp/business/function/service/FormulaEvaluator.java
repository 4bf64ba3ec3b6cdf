// Stand-in for the HR module's formula evaluation (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.function.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Identifier;
import kd.bos.formula.excel.NumberLiteral;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.StringLiteral;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Evaluates a parsed formula over one row of values (field alias to value). Numbers are computed
 * as BigDecimal; a missing value counts as 0 in arithmetic and as empty text in text functions;
 * division by zero gives null. Functions: IF, IFS, AND, OR, NOT, ISNULL/ISBLANK, IFNULL/NVL,
 * ROUND, ROUNDUP, ROUNDDOWN, INT, ABS, MOD, POWER, SQRT, MAX, MIN, SUM, AVG/AVERAGE, COUNT,
 * CONCAT/CONCATENATE, LEN, LEFT, RIGHT, MID, UPPER, LOWER, TRIM, SUBSTITUTE, CONTAINS, YEAR,
 * MONTH, DAY, DATE, TODAY, NOW, DATEDIF (units Y, M, D), DAYS, and the aggregate markers sumAGG,
 * avgAGG (the row value) and countAGG (1 when the value is present).
 */
public final class FormulaEvaluator {

    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_UP);

    private FormulaEvaluator() {
    }

    public static Object evaluate(Expr expr, Map<String, Object> params) {
        if (expr == null) {
            return null;
        }
        if (expr instanceof NumberLiteral) {
            return ((NumberLiteral) expr).getValue();
        }
        if (expr instanceof StringLiteral) {
            return ((StringLiteral) expr).getValue();
        }
        if (expr instanceof Identifier) {
            return identifier((Identifier) expr, params);
        }
        if (expr instanceof Paren) {
            return evaluate(((Paren) expr).getExpr(), params);
        }
        if (expr instanceof ExprList) {
            List<Object> values = new ArrayList<>(((ExprList) expr).list.size());
            for (Expr item : ((ExprList) expr).list) {
                values.add(evaluate(item, params));
            }
            return values;
        }
        if (expr instanceof UnaryExpr) {
            UnaryExpr unary = (UnaryExpr) expr;
            Object value = evaluate(unary.getExpr(), params);
            String op = unary.getOperator().toLowerCase(Locale.ROOT);
            if ("-".equals(op)) {
                return value == null ? null : toNumber(value).negate();
            }
            if ("+".equals(op)) {
                return value == null ? null : toNumber(value);
            }
            return !toBool(value);
        }
        if (expr instanceof BinaryExpr) {
            return binary((BinaryExpr) expr, params);
        }
        if (expr instanceof FunCall) {
            return function((FunCall) expr, params);
        }
        throw new IllegalArgumentException("unsupported formula node: " + expr);
    }

    private static Object identifier(Identifier identifier, Map<String, Object> params) {
        String name = identifier.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if ("true".equals(lower)) {
            return Boolean.TRUE;
        }
        if ("false".equals(lower)) {
            return Boolean.FALSE;
        }
        if ("null".equals(lower)) {
            return null;
        }
        if (params == null) {
            return null;
        }
        String varName = identifier.getVarName();
        if (params.containsKey(varName)) {
            return params.get(varName);
        }
        return params.get(name);
    }

    private static Object binary(BinaryExpr expr, Map<String, Object> params) {
        String op = expr.getOperator().getName().toLowerCase(Locale.ROOT);
        if ("and".equals(op) || "&&".equals(op)) {
            return toBool(evaluate(expr.getLeft(), params)) && toBool(evaluate(expr.getRight(), params));
        }
        if ("or".equals(op) || "||".equals(op)) {
            return toBool(evaluate(expr.getLeft(), params)) || toBool(evaluate(expr.getRight(), params));
        }
        Object left = evaluate(expr.getLeft(), params);
        Object right = evaluate(expr.getRight(), params);
        switch (op) {
            case "+":
                if ((left instanceof String && !isNumeric(left)) || (right instanceof String && !isNumeric(right))) {
                    return text(left) + text(right);
                }
                return num(left).add(num(right), MC);
            case "-":
                return num(left).subtract(num(right), MC);
            case "*":
                return num(left).multiply(num(right), MC);
            case "/":
                BigDecimal divisor = num(right);
                return divisor.signum() == 0 ? null : num(left).divide(divisor, MC);
            case "%":
                BigDecimal mod = num(right);
                return mod.signum() == 0 ? null : num(left).remainder(mod, MC);
            case "^":
                return BigDecimal.valueOf(Math.pow(num(left).doubleValue(), num(right).doubleValue()));
            case "&":
                return text(left) + text(right);
            case "in":
                Collection<?> values = right instanceof Collection ? (Collection<?>) right : java.util.Collections.singleton(right);
                for (Object value : values) {
                    if (compare(left, value) == 0) {
                        return true;
                    }
                }
                return false;
            case "=":
            case "==":
                return equalsValue(left, right);
            case "!=":
            case "<>":
                return !equalsValue(left, right);
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + op);
        }
    }

    private static Object function(FunCall call, Map<String, Object> params) {
        String name = call.getName().toUpperCase(Locale.ROOT);
        List<Expr> args = call.getParams();
        switch (name) {
            case "IF":
                if (toBool(evaluate(arg(args, 0), params))) {
                    return evaluate(arg(args, 1), params);
                }
                return args.size() > 2 ? evaluate(args.get(2), params) : null;
            case "IFS":
                for (int i = 0; i + 1 < args.size(); i += 2) {
                    if (toBool(evaluate(args.get(i), params))) {
                        return evaluate(args.get(i + 1), params);
                    }
                }
                return null;
            case "AND":
                for (Expr arg : args) {
                    if (!toBool(evaluate(arg, params))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (Expr arg : args) {
                    if (toBool(evaluate(arg, params))) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !toBool(evaluate(arg(args, 0), params));
            default:
                break;
        }
        List<Object> values = new ArrayList<>(args.size());
        for (Expr arg : args) {
            values.add(evaluate(arg, params));
        }
        return call(name, values);
    }

    private static Expr arg(List<Expr> args, int index) {
        if (index >= args.size()) {
            throw new IllegalArgumentException("missing argument " + (index + 1));
        }
        return args.get(index);
    }

    private static Object value(List<Object> values, int index) {
        return index < values.size() ? values.get(index) : null;
    }

    private static Object call(String name, List<Object> v) {
        switch (name) {
            case "ISNULL":
            case "ISBLANK":
                return value(v, 0) == null || "".equals(value(v, 0));
            case "IFNULL":
            case "NVL":
                return value(v, 0) == null || "".equals(value(v, 0)) ? value(v, 1) : value(v, 0);
            case "ROUND":
                return value(v, 0) == null ? null : num(value(v, 0)).setScale(scale(v), RoundingMode.HALF_UP);
            case "ROUNDUP":
                return value(v, 0) == null ? null : num(value(v, 0)).setScale(scale(v), RoundingMode.UP);
            case "ROUNDDOWN":
                return value(v, 0) == null ? null : num(value(v, 0)).setScale(scale(v), RoundingMode.DOWN);
            case "INT":
                return value(v, 0) == null ? null : num(value(v, 0)).setScale(0, RoundingMode.FLOOR);
            case "ABS":
                return value(v, 0) == null ? null : num(value(v, 0)).abs();
            case "MOD":
                BigDecimal divisor = num(value(v, 1));
                return divisor.signum() == 0 ? null : num(value(v, 0)).remainder(divisor, MC);
            case "POWER":
                return BigDecimal.valueOf(Math.pow(num(value(v, 0)).doubleValue(), num(value(v, 1)).doubleValue()));
            case "SQRT":
                return BigDecimal.valueOf(Math.sqrt(num(value(v, 0)).doubleValue()));
            case "MAX":
            case "MIN":
                return extreme(flatten(v), "MAX".equals(name));
            case "SUM":
            case "SUMAGG": {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object item : flatten(v)) {
                    sum = sum.add(num(item), MC);
                }
                return sum;
            }
            case "AVG":
            case "AVERAGE":
            case "AVGAGG": {
                List<Object> items = flatten(v);
                BigDecimal sum = BigDecimal.ZERO;
                int count = 0;
                for (Object item : items) {
                    if (item != null) {
                        sum = sum.add(num(item), MC);
                        count++;
                    }
                }
                return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MC);
            }
            case "COUNT":
            case "COUNTAGG": {
                int count = 0;
                for (Object item : flatten(v)) {
                    if (item != null) {
                        count++;
                    }
                }
                return BigDecimal.valueOf(count);
            }
            case "CONCAT":
            case "CONCATENATE": {
                StringBuilder sb = new StringBuilder();
                for (Object item : v) {
                    sb.append(text(item));
                }
                return sb.toString();
            }
            case "LEN":
                return BigDecimal.valueOf(text(value(v, 0)).length());
            case "LEFT": {
                String s = text(value(v, 0));
                int n = v.size() > 1 ? num(value(v, 1)).intValue() : 1;
                return s.substring(0, Math.max(0, Math.min(n, s.length())));
            }
            case "RIGHT": {
                String s = text(value(v, 0));
                int n = v.size() > 1 ? num(value(v, 1)).intValue() : 1;
                return s.substring(Math.max(0, s.length() - Math.max(0, n)));
            }
            case "MID": {
                String s = text(value(v, 0));
                int from = Math.max(0, num(value(v, 1)).intValue() - 1);
                int len = Math.max(0, num(value(v, 2)).intValue());
                return from >= s.length() ? "" : s.substring(from, Math.min(s.length(), from + len));
            }
            case "UPPER":
                return text(value(v, 0)).toUpperCase(Locale.ROOT);
            case "LOWER":
                return text(value(v, 0)).toLowerCase(Locale.ROOT);
            case "TRIM":
                return text(value(v, 0)).trim();
            case "SUBSTITUTE":
                return text(value(v, 0)).replace(text(value(v, 1)), text(value(v, 2)));
            case "CONTAINS":
                return text(value(v, 0)).contains(text(value(v, 1)));
            case "YEAR":
                return datePart(value(v, 0), Calendar.YEAR, 0);
            case "MONTH":
                return datePart(value(v, 0), Calendar.MONTH, 1);
            case "DAY":
                return datePart(value(v, 0), Calendar.DAY_OF_MONTH, 0);
            case "DATE": {
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(num(value(v, 0)).intValue(), num(value(v, 1)).intValue() - 1, num(value(v, 2)).intValue());
                return calendar.getTime();
            }
            case "TODAY": {
                Calendar calendar = Calendar.getInstance();
                truncate(calendar);
                return calendar.getTime();
            }
            case "NOW":
                return new Date();
            case "DATEDIF":
                return dateDif(toDate(value(v, 0)), toDate(value(v, 1)), v.size() > 2 ? text(value(v, 2)) : "D");
            case "DAYS":
                return dateDif(toDate(value(v, 1)), toDate(value(v, 0)), "D");
            default:
                throw new IllegalArgumentException("unsupported function: " + name);
        }
    }

    private static int scale(List<Object> v) {
        return v.size() > 1 && value(v, 1) != null ? num(value(v, 1)).intValue() : 0;
    }

    private static List<Object> flatten(List<Object> values) {
        List<Object> flat = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof Collection) {
                flat.addAll((Collection<?>) value);
            } else {
                flat.add(value);
            }
        }
        return flat;
    }

    private static Object extreme(List<Object> values, boolean max) {
        Object best = null;
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (best == null || (max ? compare(value, best) > 0 : compare(value, best) < 0)) {
                best = value;
            }
        }
        return best instanceof Number ? num(best) : best;
    }

    private static Object datePart(Object value, int field, int offset) {
        Date date = toDate(value);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return BigDecimal.valueOf(calendar.get(field) + offset);
    }

    private static void truncate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Whole days, months or years from start to end (negative when end is earlier); null if either is missing. */
    private static Object dateDif(Date start, Date end, String unit) {
        if (start == null || end == null) {
            return null;
        }
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        String u = unit.toUpperCase(Locale.ROOT);
        if ("Y".equals(u) || "M".equals(u)) {
            int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
            if (months > 0 && to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
                months--;
            } else if (months < 0 && to.get(Calendar.DAY_OF_MONTH) > from.get(Calendar.DAY_OF_MONTH)) {
                months++;
            }
            return BigDecimal.valueOf("Y".equals(u) ? months / 12 : months);
        }
        truncate(from);
        truncate(to);
        long days = Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0d);
        return BigDecimal.valueOf(days);
    }

    // ---- conversions ----

    public static boolean toBool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static BigDecimal num(Object value) {
        return value == null || "".equals(value) ? BigDecimal.ZERO : toNumber(value);
    }

    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return new BigDecimal(value.toString().trim());
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /** A date from a Date, epoch milliseconds (number or digits) or "yyyy-MM-dd[ HH:mm:ss]" text. */
    public static Date toDate(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    private static boolean equalsValue(Object left, Object right) {
        if (left == null || right == null) {
            return left == null && right == null
                    || "".equals(left) && right == null || left == null && "".equals(right);
        }
        return compare(left, right) == 0;
    }

    /** Compares numbers numerically, dates by time, booleans by value and the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if ((left instanceof Number || right instanceof Number) && isNumeric(left) && isNumeric(right)) {
            return toNumber(left).compareTo(toNumber(right));
        }
        if (left instanceof Date || right instanceof Date) {
            try {
                Date l = toDate(left);
                Date r = toDate(right);
                return l.compareTo(r);
            } catch (IllegalArgumentException e) {
                return text(left).compareTo(text(right));
            }
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBool(left), toBool(right));
        }
        if (left.getClass() == right.getClass() && left instanceof Comparable) {
            return ((Comparable) left).compareTo(right);
        }
        if (isNumeric(left) && isNumeric(right)) {
            return toNumber(left).compareTo(toNumber(right));
        }
        return text(left).compareTo(text(right));
    }
}
