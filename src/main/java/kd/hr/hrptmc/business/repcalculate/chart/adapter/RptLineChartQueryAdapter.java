/*
 * Produces line-chart data with the same query setup and dataset layout as the bar chart, by
 * delegating both steps to a new bar adapter on each call.
 */
package kd.hr.hrptmc.business.repcalculate.chart.adapter;

import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;

public class RptLineChartQueryAdapter extends AbstractRptChartQueryAdapter {

    @Override
    public void assembleReportField(ReportQueryParamInfo reportQueryParamInfo) {
        new RptBarChartQueryAdapter().assembleReportField(reportQueryParamInfo);
    }

    @Override
    protected void doAdaptChartData(ReportQueryParamInfo reportQueryParamInfo, ReportInfo reportInfo) {
        // This protected call compiles because both classes share a package; the result stored on
        // reportInfo is therefore a bar chart result.
        new RptBarChartQueryAdapter().doAdaptChartData(reportQueryParamInfo,reportInfo);
    }

}
