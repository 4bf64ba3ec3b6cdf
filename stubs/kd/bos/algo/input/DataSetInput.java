// Stand-in for the host platform's data set input (kd.bos.algo.input), written for this project's callers.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Reads the remaining rows of a data set (this consumes it). */
public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public List<Object[]> readRows() {
        int count = dataSet.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }
}
