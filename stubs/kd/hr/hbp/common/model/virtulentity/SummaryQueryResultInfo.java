// Stand-in for the HR module's summary query result (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity;

import kd.bos.algo.DataSet;

/**
 * Rows a virtual entity returns for a summary query, and whether they are all the rows.
 */
public class SummaryQueryResultInfo {

    private DataSet dataSet;

    private boolean allData = true;

    public SummaryQueryResultInfo() {
    }

    public SummaryQueryResultInfo(DataSet dataSet, boolean allData) {
        this.dataSet = dataSet;
        this.allData = allData;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
