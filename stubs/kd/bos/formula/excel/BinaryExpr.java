// Stand-in for the host platform's formula binary expression (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

/**
 * left op right; printed with one space on each side of the operator.
 */
public class BinaryExpr extends Expr {

    private static final long serialVersionUID = 1L;

    private final Operator operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(Operator operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public String toString() {
        return left + " " + operator.getName() + " " + right;
    }
}
