// Stand-in for the HR module's segmented-query cursor (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Splits a query of {@code total} rows into batches of {@code batchSize}. The first batch starts at
 * 0 and is read when the segment is created; {@link #nextStart()} moves to the next batch and
 * {@link #hasNext()} tells whether a batch follows the current one. The sort values of the last
 * row read and the extra filters of the query travel with the segment.
 */
public class QuerySegment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long total;

    private final int batchSize;

    private long start;

    private Object[] objSortValues;

    private List<QFilter> extQFilterList;

    public QuerySegment(long total, int batchSize) {
        this.total = total;
        this.batchSize = batchSize <= 0 ? 1 : batchSize;
    }

    /** Whether another batch follows the current one. */
    public boolean hasNext() {
        return start + batchSize < total;
    }

    /** Moves to the next batch and returns its start row. */
    public long nextStart() {
        start += batchSize;
        return start;
    }

    public long getStart() {
        return start;
    }

    public long getTotal() {
        return total;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }

    public List<QFilter> getExtQFilterList() {
        return extQFilterList;
    }

    public void setExtQFilterList(List<QFilter> extQFilterList) {
        this.extQFilterList = extQFilterList;
    }

    @Override
    public String toString() {
        return "QuerySegment{start=" + start + ", batchSize=" + batchSize + ", total=" + total + "}";
    }
}
