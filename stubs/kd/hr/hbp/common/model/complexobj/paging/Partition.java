// Stand-in for the HR module's query partition (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.paging;

import java.io.Serializable;

/**
 * A slice of a query's rows, [start, start + count), kept so that a later page can resume where an
 * earlier one ended. A plain bean for the page cache (JSON).
 */
public class Partition implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    private long start;

    private long count;

    public Partition() {
    }

    public Partition(int index, long start, long count) {
        this.index = index;
        this.start = start;
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "Partition{index=" + index + ", start=" + start + ", count=" + count + "}";
    }
}
