// Stand-in for the HR module's batched summary query state (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

/**
 * State of a summary query that a virtual entity answers in batches: whether batching is on, the
 * number of the batch being read (-1 before the first) and whether all data has been read.
 */
public class SummaryQueryParamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean summaryQueryByBatch;

    private int summaryQueryBatchNo;

    private boolean allData;

    public SummaryQueryParamInfo() {
        this(false, -1, false);
    }

    public SummaryQueryParamInfo(boolean summaryQueryByBatch, int summaryQueryBatchNo, boolean allData) {
        this.summaryQueryByBatch = summaryQueryByBatch;
        this.summaryQueryBatchNo = summaryQueryBatchNo;
        this.allData = allData;
    }

    public boolean isSummaryQueryByBatch() {
        return summaryQueryByBatch;
    }

    public void setSummaryQueryByBatch(boolean summaryQueryByBatch) {
        this.summaryQueryByBatch = summaryQueryByBatch;
    }

    public int getSummaryQueryBatchNo() {
        return summaryQueryBatchNo;
    }

    public void setSummaryQueryBatchNo(int summaryQueryBatchNo) {
        this.summaryQueryBatchNo = summaryQueryBatchNo;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
