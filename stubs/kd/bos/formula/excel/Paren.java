// Stand-in for the host platform's formula parenthesis node (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

/**
 * ( expr )
 */
public class Paren extends Expr {

    private static final long serialVersionUID = 1L;

    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return "(" + expr + ")";
    }
}
