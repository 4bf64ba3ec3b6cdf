// Stand-in for the host platform's AlgoX job session (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.RowListDataSet;
import kd.bos.algo.output.DataSetOutput;

/**
 * A job: inputs become DataSetX, outputs are registered by output id and computed when the job
 * is committed; readDataSet then gives an output's rows as a DataSet.
 */
public class JobSession {
    private final String name;
    private final Map<String, Object[]> pending = new ConcurrentHashMap<>();
    private final Map<String, Object[]> results = new ConcurrentHashMap<>();

    JobSession(String name, String title) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, input.getRowMeta(), input.readRows());
    }

    void addOutput(DataSetOutput output, DataSetX dataSetX) {
        pending.put(output.getId(), new Object[]{output.getRowMeta() == null ? dataSetX.getRowMeta() : output.getRowMeta(),
                dataSetX});
    }

    /** Runs the job: every registered output is written. */
    public void commit(long timeout, TimeUnit unit) {
        for (Map.Entry<String, Object[]> entry : pending.entrySet()) {
            DataSetX dataSetX = (DataSetX) entry.getValue()[1];
            results.put(entry.getKey(), new Object[]{entry.getValue()[0], dataSetX.rows()});
        }
        pending.clear();
    }

    /** The rows written to the output with that id; each call gives a new data set. */
    public DataSet readDataSet(String outputId) {
        Object[] result = results.get(outputId);
        if (result == null) {
            throw new AlgoException(pending.containsKey(outputId) ? "Output " + outputId + " is not committed yet"
                    : "No output " + outputId + " in job " + name);
        }
        RowMeta rowMeta = (RowMeta) result[0];
        @SuppressWarnings("unchecked")
        List<Object[]> rows = (List<Object[]>) result[1];
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            copy.add(RowListDataSet.fit(row.clone(), rowMeta.getFieldCount()));
        }
        return new RowListDataSet(rowMeta, copy);
    }
}
