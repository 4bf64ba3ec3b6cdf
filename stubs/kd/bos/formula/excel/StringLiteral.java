// Stand-in for the host platform's formula string literal (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

/**
 * A quoted string. Printed as '"text"' (the double-quoted text wrapped in single quotes), the form
 * the project's export and import unwrap.
 */
public class StringLiteral extends Expr {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    /** The text between the quotes. */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "'\"" + value + "\"'";
    }
}
