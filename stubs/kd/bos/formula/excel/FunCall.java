// Stand-in for the host platform's formula function call (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * name(arg1, arg2, ...)
 */
public class FunCall extends Expr {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<Expr> params;

    public FunCall(String name, List<Expr> params) {
        this.name = name;
        this.params = params == null ? new ArrayList<Expr>() : params;
    }

    public String getName() {
        return name;
    }

    public List<Expr> getParams() {
        return params;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(params.get(i));
        }
        return sb.append(')').toString();
    }
}
