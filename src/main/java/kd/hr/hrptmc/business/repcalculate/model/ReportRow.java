/*
 * A report row backed by one Object array whose positions follow the given RowMeta. get, set and
 * size work directly on that array, and values() returns it without copying, so changes through
 * set are visible to anyone holding the array.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class ReportRow extends AbstractRow {
    private static final long serialVersionUID = -7388927058356435608L;
    
    private final RowMeta rowMeta;
    private final Object[] values;

    /**
     * Sized to the meta's field count with every slot null.
     */
    public ReportRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.values = new Object[rowMeta.getFieldCount()];
    }

    /**
     * Uses the given array as is; its length, not the meta, decides size(), and later writes
     * through set change the caller's array.
     */
    public ReportRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public ReportRow(RowMeta rowMeta, Row row) {
        this.rowMeta = rowMeta;
        // For an AbstractRow, whatever values() returns is kept without copying here; when that is
        // the source's own array, set on this row also changes the source row.
        if (row instanceof AbstractRow) {
            this.values = ((AbstractRow) row).values();
        } else {
            // Otherwise reads each position up to the meta's field count, so the source row must
            // have at least that many fields.
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int index = 0; index < rowMeta.getFieldCount(); index++) {
                values[index] = row.get(index);
            }
            this.values = values;
        }
    }

    @Override
    public Object[] values() {
        return this.values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public int size() {
        return this.values.length;
    }

    @Override
    public Object get(int i) {
        return this.values[i];
    }

    public void set(int i, Object value) {
        this.values[i] = value;
    }
}
