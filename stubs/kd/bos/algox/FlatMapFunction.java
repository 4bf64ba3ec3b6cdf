// Stand-in for the host platform's AlgoX flat-map function (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Maps one row to any number of result rows laid out by getResultRowMeta(). */
public abstract class FlatMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
