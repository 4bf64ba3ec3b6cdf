// Stand-in for the host platform's formula expression list (kd.bos.formula), written for this project's callers.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * A parenthesised, comma separated list, e.g. the right side of {@code x in (1, 2, 3)}.
 */
public class ExprList extends Expr {

    private static final long serialVersionUID = 1L;

    public List<Expr> list;

    public ExprList(List<Expr> list) {
        this.list = list == null ? new ArrayList<Expr>() : list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(list.get(i));
        }
        return sb.append(')').toString();
    }
}
