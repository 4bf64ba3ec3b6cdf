// Stand-in for the host platform's formula parser (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the formulas the project builds: function calls with argument lists (IF(...), sumAGG(...)),
 * $field$ and [field] names, plain names (var1, a.b), quoted strings ("..." or '...'), numbers,
 * arithmetic (+ - * / % ^ &amp;), comparison (= == != &lt;&gt; &lt; &lt;= &gt; &gt;= in), logic
 * (and/or/&amp;&amp;/||, not/!) and parentheses.
 */
public final class ExprParser {

    private final String text;
    private final List<Token> tokens;
    private int pos;

    private ExprParser(String text) {
        this.text = text;
        this.tokens = tokenize(text);
    }

    /**
     * Parses a whole formula.
     *
     * @throws IllegalArgumentException when the text is empty or not a well formed formula
     */
    public static Expr parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("formula is empty");
        }
        ExprParser parser = new ExprParser(formula);
        Expr expr = parser.parseExpr(0);
        if (parser.pos < parser.tokens.size()) {
            throw parser.error("unexpected '" + parser.peek().text + "'");
        }
        return expr;
    }

    // ---- grammar ----

    private Expr parseExpr(int minPrecedence) {
        Expr left = parseUnary();
        while (pos < tokens.size()) {
            Token token = peek();
            if (token.type != TokenType.OPERATOR && token.type != TokenType.NAME) {
                break;
            }
            Operator operator = Operator.binary(token.text);
            if (operator == null || operator.getPrecedence() < minPrecedence) {
                break;
            }
            pos++;
            // "^" is right associative, the others left associative
            int nextMin = "^".equals(operator.getName()) ? operator.getPrecedence() : operator.getPrecedence() + 1;
            Expr right = parseExpr(nextMin);
            left = new BinaryExpr(operator, left, right);
        }
        return left;
    }

    private Expr parseUnary() {
        Token token = peekOrFail();
        if (token.type == TokenType.OPERATOR && ("-".equals(token.text) || "+".equals(token.text) || "!".equals(token.text))) {
            pos++;
            Expr operand = parseExpr(Operator.PREC_POWER);
            return new UnaryExpr(token.text, operand);
        }
        if (token.type == TokenType.NAME && "not".equals(token.text.toLowerCase(Locale.ROOT)) && !nextIs(1, "(")) {
            pos++;
            Expr operand = parseExpr(Operator.PREC_COMPARE);
            return new UnaryExpr(token.text, operand);
        }
        return parsePrimary();
    }

    private Expr parsePrimary() {
        Token token = peekOrFail();
        pos++;
        switch (token.type) {
            case NUMBER:
                return new NumberLiteral(token.text);
            case STRING:
                return new StringLiteral(token.value);
            case FIELD:
                return new Identifier(token.text);
            case NAME:
                if (nextIs(0, "(")) {
                    pos++;
                    List<Expr> params = new ArrayList<>();
                    if (!nextIs(0, ")")) {
                        params.add(parseExpr(0));
                        while (nextIs(0, ",")) {
                            pos++;
                            params.add(parseExpr(0));
                        }
                    }
                    expect(")");
                    return new FunCall(token.text, params);
                }
                return new Identifier(token.text);
            case PUNCT:
                if ("(".equals(token.text)) {
                    Expr first = parseExpr(0);
                    if (nextIs(0, ",")) {
                        List<Expr> items = new ArrayList<>();
                        items.add(first);
                        while (nextIs(0, ",")) {
                            pos++;
                            items.add(parseExpr(0));
                        }
                        expect(")");
                        return new ExprList(items);
                    }
                    expect(")");
                    return new Paren(first);
                }
                throw error("unexpected '" + token.text + "'");
            default:
                throw error("unexpected '" + token.text + "'");
        }
    }

    private void expect(String punct) {
        if (!nextIs(0, punct)) {
            throw error("'" + punct + "' expected");
        }
        pos++;
    }

    private boolean nextIs(int offset, String punct) {
        int index = pos + offset;
        if (index >= tokens.size()) {
            return false;
        }
        Token token = tokens.get(index);
        return token.type == TokenType.PUNCT && punct.equals(token.text);
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token peekOrFail() {
        if (pos >= tokens.size()) {
            throw error("unexpected end of formula");
        }
        return tokens.get(pos);
    }

    private IllegalArgumentException error(String message) {
        int at = pos < tokens.size() ? tokens.get(pos).start : text.length();
        return new IllegalArgumentException("formula parse error at " + at + ": " + message + " in: " + text);
    }

    // ---- tokens ----

    private enum TokenType { NUMBER, STRING, FIELD, NAME, OPERATOR, PUNCT }

    private static final class Token {
        final TokenType type;
        final String text;
        final String value;
        final int start;

        Token(TokenType type, String text, String value, int start) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.start = start;
        }
    }

    private static List<Token> tokenize(String s) {
        List<Token> result = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (c == '"' || c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n && (s.charAt(i + 1) == c || s.charAt(i + 1) == '\\')) {
                        value.append(s.charAt(i + 1));
                        i += 2;
                    } else if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            value.append(c);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        value.append(d);
                        i++;
                    }
                }
                if (!closed) {
                    throw new IllegalArgumentException("formula parse error at " + start + ": unclosed string in: " + s);
                }
                result.add(new Token(TokenType.STRING, s.substring(start, i), value.toString(), start));
            } else if (c == '$' || c == '[') {
                char close = c == '$' ? '$' : ']';
                int end = s.indexOf(close, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("formula parse error at " + start + ": unclosed field in: " + s);
                }
                i = end + 1;
                result.add(new Token(TokenType.FIELD, s.substring(start, i), null, start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                if (i < n && s.charAt(i) == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                result.add(new Token(TokenType.NUMBER, s.substring(start, i), null, start));
            } else if (isNameStart(c)) {
                while (i < n && isNamePart(s.charAt(i))) {
                    i++;
                }
                result.add(new Token(TokenType.NAME, s.substring(start, i), null, start));
            } else if (c == '(' || c == ')' || c == ',') {
                i++;
                result.add(new Token(TokenType.PUNCT, String.valueOf(c), null, start));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String op;
                if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two)
                        || "==".equals(two) || "&&".equals(two) || "||".equals(two)) {
                    op = two;
                } else if ("+-*/%^&=<>!".indexOf(c) >= 0) {
                    op = String.valueOf(c);
                } else {
                    throw new IllegalArgumentException("formula parse error at " + start + ": unexpected '" + c + "' in: " + s);
                }
                i += op.length();
                result.add(new Token(TokenType.OPERATOR, op, null, start));
            }
        }
        return result;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '#' || c == '@';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '#' || c == '@';
    }
}
