// Stand-in for the host platform's join of two data sets (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.RowListDataSet;
import kd.bos.algo.impl.Values;

/**
 * An inner or left join. Each on(left, right) adds an equality that must hold (all are ANDed;
 * none at all gives every pairing). Keys match as in groupBy, so null matches null: joining
 * grouped results back on their group fields keeps the groups whose key is null. A selected name
 * found on both sides is taken from the left.
 */
public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final boolean leftOuter;
    private final List<int[]> conditions = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    public JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.leftMeta = left.getRowMeta();
        this.leftRows = RowListDataSet.rowsOf(left);
        this.rightMeta = right.getRowMeta();
        this.rightRows = RowListDataSet.rowsOf(right);
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new int[]{leftMeta.getFieldIndex(leftField), rightMeta.getFieldIndex(rightField)});
        return this;
    }

    /** Fields by name, each from the left side if it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        this.leftSelect = fields;
        this.rightSelect = null;
        return this;
    }

    /** Fields of the left side, then fields of the right side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        if (leftSelect == null) {
            addAll(fields, sources, leftMeta, 0);
            addAll(fields, sources, rightMeta, 1);
        } else if (rightSelect == null) {
            for (String name : leftSelect) {
                if (leftMeta.getFieldIndex(name, false) >= 0) {
                    addOne(fields, sources, leftMeta, 0, name);
                } else if (rightMeta.getFieldIndex(name, false) >= 0) {
                    addOne(fields, sources, rightMeta, 1, name);
                } else {
                    throw new AlgoException("Join field '" + name + "' is on neither side");
                }
            }
        } else {
            for (String name : leftSelect) {
                addOne(fields, sources, leftMeta, 0, name);
            }
            for (String name : rightSelect) {
                addOne(fields, sources, rightMeta, 1, name);
            }
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] right : rightRows) {
            List<Object> key = key(right, 1);
            List<Object[]> matches = index.get(key);
            if (matches == null) {
                matches = new ArrayList<>();
                index.put(key, matches);
            }
            matches.add(right);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] left : leftRows) {
            List<Object> key = key(left, 0);
            List<Object[]> matches = conditions.isEmpty() ? rightRows : index.get(key);
            if (matches != null && !matches.isEmpty()) {
                for (Object[] right : matches) {
                    result.add(combine(sources, left, right));
                }
            } else if (leftOuter) {
                result.add(combine(sources, left, null));
            }
        }
        return new RowListDataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private List<Object> key(Object[] row, int side) {
        List<Object> key = new ArrayList<>(conditions.size());
        for (int[] condition : conditions) {
            key.add(Values.key(row[condition[side]]));
        }
        return key;
    }

    private static Object[] combine(List<int[]> sources, Object[] left, Object[] right) {
        Object[] out = new Object[sources.size()];
        for (int i = 0; i < out.length; i++) {
            int[] source = sources.get(i);
            Object[] row = source[0] == 0 ? left : right;
            out[i] = row == null ? null : row[source[1]];
        }
        return out;
    }

    private static void addAll(List<Field> fields, List<int[]> sources, RowMeta meta, int side) {
        for (int i = 0; i < meta.getFieldCount(); i++) {
            fields.add(meta.getField(i).copy());
            sources.add(new int[]{side, i});
        }
    }

    private static void addOne(List<Field> fields, List<int[]> sources, RowMeta meta, int side, String name) {
        int index = meta.getFieldIndex(name);
        fields.add(meta.getField(index).copy());
        sources.add(new int[]{side, index});
    }
}
