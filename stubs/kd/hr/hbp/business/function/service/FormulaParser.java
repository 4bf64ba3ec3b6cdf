// Stand-in for the HR module's formula parser (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.function.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Identifier;
import kd.bos.formula.excel.NumberLiteral;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.StringLiteral;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Parses the report formula language into the host's formula tree: numbers, "text" or 'text'
 * strings, field references $alias$ or [alias], names (var1, true, false, null), function calls
 * NAME(a, b), parentheses, lists (a, b) and the operators or/||, and/&&, = == != <> < <= > >= in,
 * &, + -, * / %, ^ and the unary -, +, !, not.
 */
public final class FormulaParser {

    private final String text;

    private int pos;

    private FormulaParser(String text) {
        this.text = text;
    }

    public static Expr parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("empty formula");
        }
        FormulaParser parser = new FormulaParser(formula);
        Expr expr = parser.parseBinary(Operator.PREC_OR);
        parser.skipSpace();
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected '" + parser.text.charAt(parser.pos) + "'");
        }
        return expr;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("formula error at " + pos + ": " + message + " in " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Operator climbing from the given precedence upwards. */
    private Expr parseBinary(int minPrec) {
        Expr left = parseUnary();
        while (true) {
            skipSpace();
            int save = pos;
            Operator op = readOperator();
            if (op == null || op.getPrecedence() < minPrec) {
                pos = save;
                return left;
            }
            int nextMin = op.getPrecedence() == Operator.PREC_POWER ? op.getPrecedence() : op.getPrecedence() + 1;
            Expr right = parseBinary(nextMin);
            left = new BinaryExpr(op, left, right);
        }
    }

    private Operator readOperator() {
        if (pos >= text.length()) {
            return null;
        }
        String[] symbols = {"||", "&&", "==", "!=", "<>", "<=", ">=", "=", "<", ">", "&", "+", "-", "*", "/", "%", "^"};
        for (String symbol : symbols) {
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return new Operator(symbol, precedence(symbol));
            }
        }
        String word = peekWord();
        if (word != null) {
            String lower = word.toLowerCase(Locale.ROOT);
            if ("and".equals(lower) || "or".equals(lower) || "in".equals(lower)) {
                pos += word.length();
                return new Operator(word, precedence(lower));
            }
        }
        return null;
    }

    private static int precedence(String symbol) {
        switch (symbol.toLowerCase(Locale.ROOT)) {
            case "or":
            case "||":
                return Operator.PREC_OR;
            case "and":
            case "&&":
                return Operator.PREC_AND;
            case "&":
                return Operator.PREC_CONCAT;
            case "+":
            case "-":
                return Operator.PREC_ADD;
            case "*":
            case "/":
            case "%":
                return Operator.PREC_MUL;
            case "^":
                return Operator.PREC_POWER;
            default:
                return Operator.PREC_COMPARE;
        }
    }

    private String peekWord() {
        int end = pos;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
            end++;
        }
        return end > pos ? text.substring(pos, end) : null;
    }

    private Expr parseUnary() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("missing operand");
        }
        char c = text.charAt(pos);
        if (c == '-' || c == '+') {
            pos++;
            return new UnaryExpr(String.valueOf(c), parseUnary());
        }
        if (c == '!' && !text.startsWith("!=", pos)) {
            pos++;
            return new UnaryExpr("!", parseUnary());
        }
        String word = peekWord();
        if (word != null && "not".equalsIgnoreCase(word)) {
            int save = pos;
            pos += word.length();
            skipSpace();
            if (pos < text.length() && text.charAt(pos) != '(') {
                return new UnaryExpr(word, parseBinary(Operator.PREC_COMPARE));
            }
            pos = save;
        }
        return parsePrimary();
    }

    private Expr parsePrimary() {
        skipSpace();
        char c = text.charAt(pos);
        if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new NumberLiteral(text.substring(start, pos));
        }
        if (c == '"' || c == '\'') {
            return readString(c);
        }
        if (c == '$' || c == '[') {
            char close = c == '$' ? '$' : ']';
            int end = text.indexOf(close, pos + 1);
            if (end < 0) {
                throw error("unclosed field reference");
            }
            String name = text.substring(pos, end + 1);
            pos = end + 1;
            return new Identifier(name);
        }
        if (c == '(') {
            pos++;
            List<Expr> items = readList(')');
            return items.size() == 1 ? new Paren(items.get(0)) : new ExprList(items);
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                return new FunCall(name, readList(')'));
            }
            return new Identifier(name);
        }
        throw error("unexpected '" + c + "'");
    }

    private List<Expr> readList(char close) {
        List<Expr> items = new ArrayList<>(4);
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == close) {
            pos++;
            return items;
        }
        while (true) {
            skipSpace();
            // an argument left out after a comma, as in IF(c, "a", ), is empty
            boolean omitted = !items.isEmpty() && pos < text.length() && text.charAt(pos) == close;
            items.add(omitted ? new StringLiteral("") : parseBinary(Operator.PREC_OR));
            skipSpace();
            if (pos >= text.length()) {
                throw error("missing '" + close + "'");
            }
            char c = text.charAt(pos++);
            if (c == close) {
                return items;
            }
            if (c != ',') {
                throw error("expected ',' or '" + close + "'");
            }
        }
    }

    /**
     * A string in double or single quotes. The parser's own printed form '"text"' (a double-quoted
     * string inside single quotes) reads back as text.
     */
    private Expr readString(char quote) {
        if (quote == '\'' && pos + 1 < text.length() && text.charAt(pos + 1) == '"') {
            int end = text.indexOf("\"'", pos + 2);
            if (end >= 0) {
                String value = text.substring(pos + 2, end);
                pos = end + 2;
                return new StringLiteral(value);
            }
        }
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                if (pos < text.length() && text.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                    continue;
                }
                return new StringLiteral(sb.toString());
            }
            sb.append(c);
        }
        throw error("unclosed string");
    }
}
