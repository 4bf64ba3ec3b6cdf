// Stand-in for the host platform's data set engine (kd.bos.algo): the one in-memory DataSet, written for this project's callers.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A data set over a list of value arrays and a read position. */
public class RowListDataSet implements DataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int pos;

    /** Takes the list as it is; every array is laid out by rowMeta. */
    public RowListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Copies of the rows not yet read, each array sized to the field count. */
    public List<Object[]> snapshot() {
        int count = rowMeta.getFieldCount();
        List<Object[]> copy = new ArrayList<>(Math.max(rows.size() - pos, 0));
        for (int i = pos; i < rows.size(); i++) {
            copy.add(Arrays.copyOf(rows.get(i), count));
        }
        return copy;
    }

    /** The rows not yet read of any data set, as copied value arrays. */
    public static List<Object[]> rowsOf(DataSet dataSet) {
        if (dataSet instanceof RowListDataSet) {
            return ((RowListDataSet) dataSet).snapshot();
        }
        int count = dataSet.getRowMeta().getFieldCount();
        List<Object[]> result = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            result.add(values);
        }
        return result;
    }

    /** Sizes a result array to the field count (a shorter one is padded with nulls). */
    public static Object[] fit(Object[] values, int count) {
        if (values == null) {
            throw new AlgoException("A function returned a null row");
        }
        return values.length == count ? values : Arrays.copyOf(values, count);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        return pos >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return RowListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return RowListDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        pos = 0;
    }

    @Override
    public DataSet copy() {
        return new RowListDataSet(rowMeta, snapshot());
    }

    @Override
    public DataSet select(String... fields) {
        Field[] outFields = new Field[fields.length];
        Expr[] exprs = new Expr[fields.length];
        for (int i = 0; i < exprs.length; i++) {
            String[] parts = Expr.splitAlias(fields[i]);
            int whole = rowMeta.getFieldIndex(fields[i].trim(), false);
            if (whole >= 0) {
                parts = new String[]{fields[i].trim(), null};
            }
            exprs[i] = Expr.parse(parts[0], rowMeta);
            int index = exprs[i].getFieldIndex();
            if (parts[1] == null && index >= 0) {
                outFields[i] = rowMeta.getField(index).copy();
            } else {
                outFields[i] = new Field(parts[1] == null ? parts[0] : parts[1], exprs[i].getType());
            }
        }
        return project(outFields, exprs);
    }

    private DataSet project(Field[] outFields, Expr[] exprs) {
        List<Object[]> result = new ArrayList<>(rows.size() - pos);
        for (int r = pos; r < rows.size(); r++) {
            Object[] row = rows.get(r);
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(row);
            }
            result.add(values);
        }
        return new RowListDataSet(new RowMeta(outFields), result);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    private DataSet addFields(String[] expressions, String[] aliases) {
        int count = rowMeta.getFieldCount();
        Field[] outFields = new Field[count + expressions.length];
        Expr[] exprs = new Expr[outFields.length];
        for (int i = 0; i < count; i++) {
            outFields[i] = rowMeta.getField(i).copy();
            exprs[i] = Expr.field(i, rowMeta);
        }
        for (int i = 0; i < expressions.length; i++) {
            exprs[count + i] = Expr.parse(expressions[i], rowMeta);
            outFields[count + i] = new Field(aliases[i], exprs[count + i].getType());
        }
        return project(outFields, exprs);
    }

    @Override
    public DataSet addNullField(String... fields) {
        String[] exprs = new String[fields.length];
        Arrays.fill(exprs, "null");
        return addFields(exprs, fields);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> removed = new HashSet<>();
        for (String field : fields) {
            removed.add(rowMeta.getFieldIndex(field));
        }
        List<Field> outFields = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                outFields.add(rowMeta.getField(i).copy());
                exprs.add(Expr.field(i, rowMeta));
            }
        }
        return project(outFields.toArray(new Field[0]), exprs.toArray(new Expr[0]));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> result = snapshot();
        sort(rowMeta, result, fields);
        return new RowListDataSet(rowMeta, result);
    }

    /** Sorts rows in place by "field [asc|desc]" items (stable; null is the smallest value). */
    public static void sort(RowMeta rowMeta, List<Object[]> rows, String[] fields) {
        if (fields == null || fields.length == 0) {
            return;
        }
        final int[] indexes = new int[fields.length];
        final boolean[] descending = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String item = fields[i].trim();
            int space = item.lastIndexOf(' ');
            String direction = space < 0 ? "" : item.substring(space + 1).trim();
            if ("asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction)) {
                descending[i] = "desc".equalsIgnoreCase(direction);
                item = item.substring(0, space).trim();
            }
            indexes[i] = rowMeta.getFieldIndex(item);
        }
        rows.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < indexes.length; i++) {
                    int c = Values.compare(a[indexes[i]], b[indexes[i]]);
                    if (c != 0) {
                        return descending[i] ? -c : c;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Groups rows by the values of the key fields, in order of first appearance. No key fields
     * means one group holding every row (present even when there are no rows).
     */
    public static Map<List<Object>, List<Object[]>> group(RowMeta rowMeta, List<Object[]> rows, String[] keys) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (keys == null || keys.length == 0) {
            groups.put(Collections.emptyList(), rows);
            return groups;
        }
        int[] indexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            indexes[i] = rowMeta.getFieldIndex(keys[i]);
        }
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(indexes.length);
            for (int index : indexes) {
                key.add(Values.key(row[index]));
            }
            List<Object[]> members = groups.get(key);
            if (members == null) {
                members = new ArrayList<>();
                groups.put(key, members);
            }
            members.add(row);
        }
        return groups;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, snapshot(), fields);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return groupBy(null).reduceGroup(function);
    }

    @Override
    public DataSet map(MapFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        int count = resultMeta.getFieldCount();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : snapshot()) {
            result.add(fit(function.map(new ArrayRow(rowMeta, row)), count));
        }
        return new RowListDataSet(resultMeta, result);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this.copy(), other, true);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] fields, boolean leftJoin) {
        return new HashJoinDataSet(this.copy()).addHashTable(table, leftKey, fields, leftJoin);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        return new HashTable(rowMeta, snapshot(), keyField);
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != rowMeta.getFieldCount()) {
            throw new AlgoException("union needs the same number of fields: " + Arrays.toString(rowMeta.getFieldNames())
                    + " and " + Arrays.toString(other.getRowMeta().getFieldNames()));
        }
        List<Object[]> result = snapshot();
        result.addAll(rowsOf(other));
        return new RowListDataSet(rowMeta, result);
    }

    @Override
    public DataSet range(int offset, int count) {
        List<Object[]> all = snapshot();
        int from = Math.min(Math.max(offset, 0), all.size());
        int to = count < 0 ? all.size() : (int) Math.min((long) from + count, all.size());
        return new RowListDataSet(rowMeta, new ArrayList<>(all.subList(from, to)));
    }

    @Override
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (int r = pos; r < rows.size(); r++) {
            Object value = rows.get(r)[index];
            if (value != null && (!distinct || seen.add(Values.key(value)))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        String id = hint == null || hint.getCacheId() == null ? UUID.randomUUID().toString() : hint.getCacheId();
        long timeout = hint == null ? 0L : hint.getTimeout();
        CachedDataSet cached = new CachedDataSet(rowMeta, snapshot(), timeout);
        CACHE.put(id, cached);
        return cached;
    }

    /** The cached data set kept under the id; an AlgoException when there is none or it timed out. */
    public static CachedDataSet getCached(String id) {
        CachedDataSet cached = id == null ? null : CACHE.get(id);
        if (cached == null || cached.isExpired()) {
            if (cached != null) {
                CACHE.remove(id, cached);
            }
            throw new AlgoException("No cached data set with id " + id);
        }
        return cached;
    }

    public static void removeCached(String id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }
}
