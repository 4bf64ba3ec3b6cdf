// Stand-in for the host platform's formula unary expression (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.util.Locale;

/**
 * -x, +x, !x or not x.
 */
public class UnaryExpr extends Expr {

    private static final long serialVersionUID = 1L;

    private final String operator;
    private final Expr expr;

    public UnaryExpr(String operator, Expr expr) {
        this.operator = operator;
        this.expr = expr;
    }

    public String getOperator() {
        return operator;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        if ("not".equals(operator.toLowerCase(Locale.ROOT))) {
            return operator + " " + expr;
        }
        return operator + expr;
    }
}
