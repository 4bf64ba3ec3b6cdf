// Stand-in for the host platform's formula number literal (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.math.BigDecimal;

/**
 * A number as written, e.g. 100 or 3.5.
 */
public class NumberLiteral extends Expr {

    private static final long serialVersionUID = 1L;

    private final String text;

    public NumberLiteral(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public BigDecimal getValue() {
        return new BigDecimal(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
