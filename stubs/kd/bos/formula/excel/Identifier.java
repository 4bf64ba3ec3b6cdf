// Stand-in for the host platform's formula name reference (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

/**
 * A name: a variable such as var1, a field such as $a.b$ or [a.b], or a keyword such as true/null.
 */
public class Identifier extends Expr {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Identifier(String name) {
        this.name = name;
    }

    /** The name as written, with its $...$ or [...] wrapper if it had one. */
    public String getName() {
        return name;
    }

    /** The name without a $...$ or [...] wrapper. */
    public String getVarName() {
        if (name.length() >= 2 && ((name.startsWith("$") && name.endsWith("$"))
                || (name.startsWith("[") && name.endsWith("]")))) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
