// Stand-in for the host platform's AlgoX group reduce function (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Reduces the rows of one group to result rows laid out by getResultRowMeta(). */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The layout of the rows handed to reduce; the engine sets it before it asks for the result layout. */
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
