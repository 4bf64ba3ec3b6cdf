// Stand-in for the host platform's group reduce function (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

/** Reduces the rows of one group to result rows laid out by getResultRowMeta(). */
public abstract class ReduceGroupFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
