/*
 * Maps a report type code to a new chart query adapter: "2" gives a bar adapter, "3" a line
 * adapter and "4" a pie adapter, each call creating a fresh instance.
 */
package kd.hr.hrptmc.business.repcalculate.chart;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.AbstractRptChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.RptBarChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.RptLineChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.RptPieChartQueryAdapter;

public class RptChartQueryAdapterFactory {

    /**
     * Returns null both for an empty code and for any code outside the three handled ones, so
     * callers must check the result before use.
     */
    public static AbstractRptChartQueryAdapter getChartQueryAdapter(String rptType) {
        if (HRStringUtils.isEmpty(rptType)) {
            return null;
        }
        switch (rptType) {
            case "2":
                return new RptBarChartQueryAdapter();
            case "3":
                return new RptLineChartQueryAdapter();
            case "4":
                return new RptPieChartQueryAdapter();
            default:
                break;
        }
        return null;
    }
}
