// Stand-in for the host platform's row map function (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.io.Serializable;

/** Maps one row to the values of one result row laid out by getResultRowMeta(). */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
