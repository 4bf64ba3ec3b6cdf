// Stand-in for the host platform's formula operator (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.io.Serializable;

/**
 * A binary or unary operator of a formula, with its binding strength (higher binds tighter).
 */
public class Operator implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int PREC_OR = 1;
    public static final int PREC_AND = 2;
    public static final int PREC_COMPARE = 3;
    public static final int PREC_CONCAT = 4;
    public static final int PREC_ADD = 5;
    public static final int PREC_MUL = 6;
    public static final int PREC_POWER = 7;

    private final String name;
    private final int precedence;

    public Operator(String name, int precedence) {
        this.name = name;
        this.precedence = precedence;
    }

    /** The operator as written in the formula, e.g. "=", "!=", "+", "and". */
    public String getName() {
        return name;
    }

    public int getPrecedence() {
        return precedence;
    }

    @Override
    public String toString() {
        return name;
    }
}
