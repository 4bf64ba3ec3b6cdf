// Stand-in for the host platform's data set engine entry point (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.RowListDataSet;

/** Creates in-memory data sets and keeps cached ones. */
public class Algo {
    protected Algo() {
    }

    /** The key names the caller's work; the in-memory engine needs nothing from it. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** The data set cached under the id; an AlgoException when there is none (or it timed out). */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return RowListDataSet.getCached(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        RowListDataSet.removeCached(cacheId);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all inputs one after another, laid out by the first input's meta. */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("createDataSet needs at least one input");
        }
        RowMeta rowMeta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] row : input.readRows()) {
                rows.add(RowListDataSet.fit(row, rowMeta.getFieldCount()));
            }
        }
        return new RowListDataSet(rowMeta, rows);
    }
}
