// Stand-in for the host platform's AlgoX data set (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.RowListDataSet;
import kd.bos.algo.output.DataSetOutput;

/**
 * The rows of an AlgoX job at one step. Each operation computes its rows at once (in this
 * process) and returns a new DataSetX; this one is left as it is.
 */
public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, List<Object[]> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return rows;
    }

    private static RowX rowX(Object[] values) {
        return new RowX(values.clone());
    }

    private List<Object[]> collect(RowX row, int count, List<Object[]> into) {
        into.add(RowListDataSet.fit(row == null ? null : row.values(), count).clone());
        return into;
    }

    public DataSetX map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            collect(function.map(rowX(row)), resultMeta.getFieldCount(), result);
        }
        return new DataSetX(session, resultMeta, result);
    }

    public DataSetX flatMap(FlatMapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        final int count = resultMeta.getFieldCount();
        final List<Object[]> result = new ArrayList<>();
        Collector collector = new Collector() {
            @Override
            public void collect(RowX row) {
                DataSetX.this.collect(row, count, result);
            }
        };
        for (Object[] row : rows) {
            function.flatMap(rowX(row), collector);
        }
        return new DataSetX(session, resultMeta, result);
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(this, fields);
    }

    /** Reduces all rows as one group; the function is called once even when there are no rows. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return reduce(null, function);
    }

    DataSetX reduce(String[] keys, GroupReduceFunction function) {
        function.setSourceRowMeta(rowMeta);
        RowMeta resultMeta = function.getResultRowMeta();
        final int count = resultMeta.getFieldCount();
        final List<Object[]> result = new ArrayList<>();
        Collector collector = new Collector() {
            @Override
            public void collect(RowX row) {
                DataSetX.this.collect(row, count, result);
            }
        };
        for (List<Object[]> members : RowListDataSet.group(rowMeta, rows, keys).values()) {
            List<RowX> group = new ArrayList<>(members.size());
            for (Object[] member : members) {
                group.add(rowX(member));
            }
            function.reduce(group, collector);
        }
        return new DataSetX(session, resultMeta, result);
    }

    /** Orders by "field", "field asc" or "field desc"; nulls come first ascending, last descending. */
    public DataSetX orderBy(String[] fields) {
        List<Object[]> result = new ArrayList<>(rows);
        RowListDataSet.sort(rowMeta, result, fields);
        return new DataSetX(session, rowMeta, result);
    }

    /** Appends fields holding the same value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, rowMeta.getFieldCount(), fields.length);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] out = Arrays.copyOf(row, all.length);
            for (int i = 0; i < fields.length; i++) {
                out[rowMeta.getFieldCount() + i] = values == null || i >= values.length ? null : values[i];
            }
            result.add(out);
        }
        return new DataSetX(session, new RowMeta(all), result);
    }

    public DataSetX top(int count) {
        int to = count < 0 ? rows.size() : Math.min(count, rows.size());
        return new DataSetX(session, rowMeta, new ArrayList<>(rows.subList(0, to)));
    }

    /** Registers this step's rows as the job output with the output's id. */
    public void output(DataSetOutput output) {
        session.addOutput(output, this);
    }
}
