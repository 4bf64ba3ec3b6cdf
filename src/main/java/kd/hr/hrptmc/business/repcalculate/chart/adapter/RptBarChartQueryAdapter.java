/*
 * Builds bar-chart data as a dataset: the first list is the category row from collectTypes, and
 * each later list starts with a series name followed by one value per body row, in the same row
 * order. Before the query, assembleReportField moves every column field into the rows and puts any
 * legend fields in the columns, so measures come back as row-level cells. After the query,
 * doAdaptChartData reads that shape back through getLegendList, findCellIndexForLegend and
 * getLegendName.
 */
package kd.hr.hrptmc.business.repcalculate.chart.adapter;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyCellInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptBarChartResult;

public class RptBarChartQueryAdapter extends AbstractRptChartQueryAdapter {

    @Override
    public void assembleReportField(ReportQueryParamInfo queryParamInfo) {
        ReportManageConfigInfo reportManageConfigInfo = queryParamInfo.getReportManageConfigInfo();
        // Fetching one row more than the threshold lets isExceedThreshold detect an oversized
        // result.
        queryParamInfo.setLimit(queryThreshold + 1);
        queryParamInfo.setStart(0);
        List<FieldInfo> indexes = reportManageConfigInfo.getColumns();
        // Each column field is wrapped as a row field and appended after the existing rows; the
        // columns are then cleared and refilled only with legend fields, if any.
        List<RowFieldInfo> rowIndexes = indexes.stream().map(RowFieldInfo::new).collect(Collectors.toList());
        reportManageConfigInfo.getRows().addAll(rowIndexes);
        reportManageConfigInfo.getColumns().clear();
        List<FieldInfo> legend = reportManageConfigInfo.getReportConfig().getLegend();
        if (legend != null && !legend.isEmpty()) {
            reportManageConfigInfo.getColumns().addAll(legend);
        }
        // The configuration is changed in place, so the caller's configuration carries this type
        // and the moved fields afterwards.
        reportManageConfigInfo.getReportConfig().setType("0");
    }

    @Override
    protected void doAdaptChartData(ReportQueryParamInfo queryParamInfo, ReportInfo reportInfo) {
        ReportManageConfigInfo rptManageConfigInfo = queryParamInfo.getReportManageConfigInfo();
        ReportHeadInfo head = reportInfo.getHead();
        List<ReportBodyRowInfo> body = reportInfo.getBody();
        RptBarChartResult chartResult = new RptBarChartResult();
        List<List<Object>> dataset = Lists.newArrayListWithCapacity(16);
        // x轴集合
        List<String> rowDims = getRowDims(head,rptManageConfigInfo,chartResult);
        List<Object> typeList = collectTypes(body,rowDims,chartResult);
        dataset.add(typeList);
        // y轴信息
        List<String> legendList = getLegendList(head,rptManageConfigInfo);
        List<String> legendNameList = Lists.newArrayListWithExpectedSize(legendList.size());
        for (String legend : legendList){
            List<Object> dataList = Lists.newArrayListWithCapacity(16);
            String legendName = getLegendName(legend,rptManageConfigInfo);
            dataList.add(legendName);
            legendNameList.add(legendName);
            if (body.size() > 0){
                ReportBodyRowInfo firstRowInfo = body.get(0);
                // The cell position found in the first row is reused for every row, which relies
                // on all rows listing cells in the same order; a legend with no matching key falls
                // back to position 0.
                int cellIndex = findCellIndexForLegend(firstRowInfo.getR(), legend);
                for (ReportBodyRowInfo reportBodyRowInfo : body) {
                    ReportBodyCellInfo cellInfo = reportBodyRowInfo.getR().get(cellIndex);
                    dataList.add(cellInfo.getV());
                }
            }
            dataset.add(dataList);
        }
        chartResult.setLegend(legendNameList);
        chartResult.setDataSet(dataset);
        reportInfo.setChartResult(chartResult);
    }

    /**
     * Compares each cell key, cut before the first marker character when present, with the legend
     * alias and returns the first matching index.
     */
    private int findCellIndexForLegend(List<ReportBodyCellInfo> cellInfoList, String legend) {
        int size = cellInfoList.size();
        for (int i = 0; i < size; i++) {
            String key = cellInfoList.get(i).getK();
            if (key.contains("\u03b2")){
                key = key.substring(0, key.indexOf("\u03b2"));
            }
            if (HRStringUtils.equals(legend, key)){
                return i;
            }
        }
        return 0;
    }

    /**
     * With a legend, the series are the head fields that have children; without one, they are the
     * head fields whose alias matches a type "2" row of the current working report, kept in head
     * order.
     */
    private List<String> getLegendList(ReportHeadInfo head, ReportManageConfigInfo reportManageConfigInfo) {
        if (hasLegendField(reportManageConfigInfo)){
            return head.getHf().stream().filter(ReportHeadRowInfo::getHasChildren).map(ReportHeadRowInfo::getCodeAlias).collect(Collectors.toList());
        }
        List<String> indexes = reportManageConfigInfo.getCurWorkRpt().getRows()
                .stream()
                .filter(rowField -> HRStringUtils.equals(rowField.getGroupName().getType(), "2"))
                .map(rowField -> rowField.getGroupName().getNumberAlias())
                .collect(Collectors.toList());
        return head.getHf().stream()
                .map(ReportHeadRowInfo::getCodeAlias)
                .filter(indexes::contains).collect(Collectors.toList());
    }

    private boolean hasLegendField(ReportManageConfigInfo reportManageConfigInfo){
        List<FieldInfo> legend = reportManageConfigInfo.getReportConfig().getLegend();
        return legend != null && !legend.isEmpty();
    }

    /**
     * With a legend the alias itself is the name; otherwise it is the locale display name of the
     * first row with that alias, falling back to the alias.
     */
    private String getLegendName(String legend, ReportManageConfigInfo reportManageConfigInfo) {
        List<FieldInfo> legendList = reportManageConfigInfo.getReportConfig().getLegend();
        if (legendList != null && !legendList.isEmpty()) {
            return legend;
        }
        Optional<String> nameOp = reportManageConfigInfo.getCurWorkRpt().getRows()
                .stream()
                .filter(rowField -> HRStringUtils.equals(rowField.getGroupName().getNumberAlias(), legend))
                .map(rowFieldInfo -> rowFieldInfo.getGroupName().getDisplayName().getLocaleValue())
                .findFirst();
        return nameOp.orElse(legend);
    }

}
