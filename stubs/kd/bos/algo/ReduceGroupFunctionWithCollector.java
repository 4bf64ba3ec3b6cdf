// Stand-in for the host platform's collecting group reduce function (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A group reduce that hands its result rows to a collector. */
public abstract class ReduceGroupFunctionWithCollector extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    @Override
    public final Iterator<Object[]> reduce(Iterator<Row> rows) {
        final List<Object[]> result = new ArrayList<>();
        reduce(rows, new Collector() {
            @Override
            public void collect(Object[] row) {
                result.add(row);
            }
        });
        return result.iterator();
    }
}
