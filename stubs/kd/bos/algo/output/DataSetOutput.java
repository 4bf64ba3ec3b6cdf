// Stand-in for the host platform's AlgoX data set output (kd.bos.algo.output), written for this project's callers.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** Names a result of an AlgoX job; the session keeps the rows under getId(). */
public class DataSetOutput {
    private final String id = "output-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
