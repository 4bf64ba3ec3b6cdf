// Stand-in for the host platform's AlgoX map function (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Maps one row to one result row laid out by getResultRowMeta(). */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
