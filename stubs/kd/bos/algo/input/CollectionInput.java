// Stand-in for the host platform's collection input (kd.bos.algo.input), written for this project's callers.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> readRows() {
        return rows == null ? new ArrayList<Object[]>() : new ArrayList<>(rows);
    }
}
