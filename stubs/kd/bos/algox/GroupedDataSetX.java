// Stand-in for the host platform's grouped AlgoX data set (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

/** A DataSetX grouped by key fields, waiting for its reduce function. */
public class GroupedDataSetX {
    private final DataSetX source;
    private final String[] keys;

    GroupedDataSetX(DataSetX source, String[] keys) {
        this.source = source;
        this.keys = keys == null ? null : keys.clone();
    }

    /** Calls the function once per group of equal key values (in order of first appearance). */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return source.reduce(keys, function);
    }
}
