// Stand-in for the HR module's report custom calculation extension point (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.extpoint.report.cal;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * Extension point called after a report is calculated; a plug-in may return a changed DataSet.
 * calculateInfo is the report's calculation info (the report module's ReportCalculateInfo).
 */
public interface IReportCustomCalPlugin {

    /** The data set to use instead of the calculated one; the input unchanged by default. */
    default DataSet doAfterCalDataSet(DataSet dataSet, HRComplexObjContext context, Object calculateInfo) {
        return dataSet;
    }
}
