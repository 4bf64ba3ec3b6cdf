// Stand-in for the host platform's hash join (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.RowListDataSet;

/**
 * Joins a data set with hash tables, each by a left key field against the table's key. finish()
 * gives the selected left fields (all by default) followed by each table's chosen fields. A
 * table added with leftJoin keeps left rows without a match (its fields null); otherwise such
 * rows are dropped.
 */
public class HashJoinDataSet {
    private final DataSet left;
    private final List<Object[]> joins = new ArrayList<>();
    private String[] leftFields;

    public HashJoinDataSet(DataSet left) {
        this.left = left;
    }

    public HashJoinDataSet addHashTable(HashTable table, String leftKey, String[] fields, boolean leftJoin) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = table.getRowMeta().getFieldIndex(fields[i]);
        }
        joins.add(new Object[]{table, left.getRowMeta().getFieldIndex(leftKey), indexes, leftJoin});
        return this;
    }

    public HashJoinDataSet selectLeftFields(String[] fields) {
        this.leftFields = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        String[] names = leftFields == null ? leftMeta.getFieldNames() : leftFields;
        List<Field> fields = new ArrayList<>();
        int[] leftIndexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            leftIndexes[i] = leftMeta.getFieldIndex(names[i]);
            fields.add(leftMeta.getField(leftIndexes[i]).copy());
        }
        for (Object[] join : joins) {
            HashTable table = (HashTable) join[0];
            for (int index : (int[]) join[2]) {
                fields.add(table.getRowMeta().getField(index).copy());
            }
        }
        List<Object[]> partial = new ArrayList<>();
        for (Object[] row : RowListDataSet.rowsOf(left)) {
            Object[] out = new Object[fields.size()];
            for (int i = 0; i < leftIndexes.length; i++) {
                out[i] = row[leftIndexes[i]];
            }
            partial.add(new Object[]{row, out});
        }
        int offset = leftIndexes.length;
        for (Object[] join : joins) {
            HashTable table = (HashTable) join[0];
            int leftKey = (Integer) join[1];
            int[] indexes = (int[]) join[2];
            boolean leftJoin = (Boolean) join[3];
            List<Object[]> next = new ArrayList<>();
            for (Object[] pair : partial) {
                Object[] row = (Object[]) pair[0];
                List<Object[]> matches = table.find(row[leftKey]);
                if (matches.isEmpty() && leftJoin) {
                    next.add(pair);
                }
                for (Object[] match : matches) {
                    Object[] out = ((Object[]) pair[1]).clone();
                    for (int i = 0; i < indexes.length; i++) {
                        out[offset + i] = match[indexes[i]];
                    }
                    next.add(new Object[]{row, out});
                }
            }
            partial = next;
            offset += indexes.length;
        }
        List<Object[]> result = new ArrayList<>(partial.size());
        for (Object[] pair : partial) {
            result.add((Object[]) pair[1]);
        }
        return new RowListDataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }
}
