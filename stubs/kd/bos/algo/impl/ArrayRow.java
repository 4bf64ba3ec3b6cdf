// Stand-in helper of the host platform's data set engine (kd.bos.algo): a row over a value array, written for this project's callers.
package kd.bos.algo.impl;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class ArrayRow extends AbstractRow {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }
}
