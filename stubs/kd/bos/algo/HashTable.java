// Stand-in for the host platform's keyed row table used by hash joins (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.Values;

/** The rows of a data set indexed by the value of one key field. */
public class HashTable {
    private final RowMeta rowMeta;
    private final Map<Object, List<Object[]>> index = new HashMap<>();

    public HashTable(RowMeta rowMeta, List<Object[]> rows, String keyField) {
        this.rowMeta = rowMeta;
        int keyIndex = rowMeta.getFieldIndex(keyField);
        for (Object[] row : rows) {
            Object key = Values.key(row[keyIndex]);
            List<Object[]> matches = index.get(key);
            if (matches == null) {
                matches = new ArrayList<>();
                index.put(key, matches);
            }
            matches.add(row);
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows whose key equals the value (null matches null, as in groupBy). */
    public List<Object[]> find(Object value) {
        List<Object[]> matches = index.get(Values.key(value));
        return matches == null ? Collections.<Object[]>emptyList() : matches;
    }
}
