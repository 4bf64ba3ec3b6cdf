// Stand-in for the host platform's data set (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows with a RowMeta. Iterating (for-each, hasNext / next) consumes rows; every other operation
 * works on the rows not yet read and returns a new data set, leaving this one as it is.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    /** An independent data set holding copies of the rows not yet read. */
    DataSet copy();

    /** Projects fields: plain names, "expression as alias", or expressions. */
    DataSet select(String... fields);

    DataSet addField(String expression, String alias);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    /** Orders by "field", "field asc" or "field desc"; nulls come first ascending, last descending. */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    /** Reduces all rows as one group; the function is called once even when there are no rows. */
    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet map(MapFunction function);

    JoinDataSet leftJoin(DataSet other);

    HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] fields, boolean leftJoin);

    HashTable toHashTable(String keyField);

    /** Appends the other data set's rows; both must have the same number of fields. */
    DataSet union(DataSet other);

    DataSet range(int offset, int count);

    /** The number of rows with a non-null value in the field, or of distinct such values. */
    int count(String field, boolean distinct);

    CachedDataSet cache(CacheHint hint);

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
