// Stand-in for the host platform's data set builder (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.RowListDataSet;

/** Collects rows (values as given, one array per row laid out by the meta) into a data set. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(RowListDataSet.fit(values.clone(), rowMeta.getFieldCount()));
        return this;
    }

    public DataSet build() {
        return new RowListDataSet(rowMeta, new ArrayList<>(rows));
    }
}
