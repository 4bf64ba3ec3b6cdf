// Stand-in for the host platform's grouped data set (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.ArrayRow;
import kd.bos.algo.impl.RowListDataSet;
import kd.bos.algo.impl.Values;

/**
 * Rows grouped by key fields (none: one group of all rows). Aggregates are added in place and
 * finish() gives the key fields followed by the aggregates in the order they were added.
 */
public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    public GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] keys) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = keys == null ? new String[0] : keys.clone();
        for (String key : this.keys) {
            rowMeta.getFieldIndex(key);
        }
    }

    private GroupbyDataSet add(String function, String field, String alias) {
        if (field != null) {
            rowMeta.getFieldIndex(field);
        }
        aggregates.add(new String[]{function, field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias);
    }

    /** Counts the rows of each group into a field with the given name. */
    public GroupbyDataSet count(String alias) {
        return add("count", null, alias);
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        int[] keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = rowMeta.getFieldIndex(keys[i]);
            Field field = rowMeta.getField(keyIndexes[i]).copy();
            fields.add(field);
        }
        int[] sourceIndexes = new int[aggregates.size()];
        for (int i = 0; i < sourceIndexes.length; i++) {
            String[] aggregate = aggregates.get(i);
            sourceIndexes[i] = aggregate[1] == null ? -1 : rowMeta.getFieldIndex(aggregate[1]);
            DataType source = sourceIndexes[i] < 0 ? null : rowMeta.getField(sourceIndexes[i]).getDataType();
            fields.add(new Field(aggregate[2], resultType(aggregate[0], source)));
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> members : RowListDataSet.group(rowMeta, rows, keys).values()) {
            Object[] out = new Object[fields.size()];
            for (int i = 0; i < keyIndexes.length; i++) {
                out[i] = members.get(0)[keyIndexes[i]];
            }
            for (int i = 0; i < sourceIndexes.length; i++) {
                out[keys.length + i] = aggregate(aggregates.get(i)[0], sourceIndexes[i], members,
                        fields.get(keys.length + i).getDataType());
            }
            result.add(out);
        }
        return new RowListDataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private static DataType resultType(String function, DataType source) {
        switch (function) {
            case "count":
                return DataType.LongType;
            case "avg":
                return DataType.BigDecimalType;
            case "sum":
                if (source == DataType.IntegerType || source == DataType.LongType) {
                    return DataType.LongType;
                }
                return source == DataType.DoubleType ? DataType.DoubleType : DataType.BigDecimalType;
            default:
                return source;
        }
    }

    private static Object aggregate(String function, int index, List<Object[]> members, DataType type) {
        if ("count".equals(function)) {
            return (long) members.size();
        }
        Object best = null;
        BigDecimal sum = null;
        boolean integral = true;
        long count = 0;
        for (Object[] row : members) {
            Object value = row[index];
            if (value == null) {
                continue;
            }
            count++;
            if ("min".equals(function) || "max".equals(function)) {
                int c = best == null ? 0 : Values.compare(value, best);
                if (best == null || ("min".equals(function) ? c < 0 : c > 0)) {
                    best = value;
                }
            } else {
                integral &= Values.isIntegral(value);
                BigDecimal number = Values.toBigDecimal(value);
                sum = sum == null ? number : sum.add(number);
            }
        }
        if ("min".equals(function) || "max".equals(function) || sum == null) {
            return best;
        }
        if ("avg".equals(function)) {
            return Values.divide(sum, BigDecimal.valueOf(count));
        }
        if (type == DataType.DoubleType) {
            return sum.doubleValue();
        }
        return type == DataType.LongType && integral ? (Object) sum.longValue() : sum;
    }

    /** Calls the function once per group (once for all rows when there are no key fields). */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        int count = resultMeta.getFieldCount();
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> members : RowListDataSet.group(rowMeta, rows, keys).values()) {
            List<Row> groupRows = new ArrayList<>(members.size());
            for (Object[] member : members) {
                groupRows.add(new ArrayRow(rowMeta, member));
            }
            Iterator<Object[]> reduced = function.reduce(groupRows.iterator());
            while (reduced != null && reduced.hasNext()) {
                result.add(RowListDataSet.fit(reduced.next(), count));
            }
        }
        return new RowListDataSet(resultMeta, result);
    }
}
