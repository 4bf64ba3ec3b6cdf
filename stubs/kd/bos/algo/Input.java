// Stand-in for the host platform's data set input (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.List;

/** A source of rows for Algo.createDataSet and AlgoX sessions. */
public interface Input {
    RowMeta getRowMeta();

    /** The rows, one value array per row, laid out by getRowMeta(). */
    List<Object[]> readRows();
}
