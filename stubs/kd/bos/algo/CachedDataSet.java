// Stand-in for the host platform's cached data set (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.impl.RowListDataSet;

/** Rows kept in memory under a cache id until removed or timed out; each read gets its own data set. */
public class CachedDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    public CachedDataSet(RowMeta rowMeta, List<Object[]> rows, long timeoutMillis) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
    }

    public int getRowCount() {
        return rows.size();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /** All cached rows as a new data set. */
    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return toDataSet(0, rows.size());
    }

    /** A page of the cached rows as a new data set. */
    public DataSet toDataSet(int start, int limit) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
        List<Object[]> copy = new ArrayList<>(to - from);
        for (Object[] row : rows.subList(from, to)) {
            copy.add(Arrays.copyOf(row, row.length));
        }
        return new RowListDataSet(rowMeta, copy);
    }
}
