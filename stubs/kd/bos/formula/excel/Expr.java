// Stand-in for the host platform's formula expression node (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.io.Serializable;

/**
 * A node of a parsed formula. {@link #toString()} prints the node in the parser's normal form:
 * binary operators with single spaces around them, string literals as '"text"'.
 */
public abstract class Expr implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public abstract String toString();
}
