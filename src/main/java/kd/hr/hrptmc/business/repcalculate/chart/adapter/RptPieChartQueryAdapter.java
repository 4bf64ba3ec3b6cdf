/*
 * Turns a report query into pie chart data. assembleReportField reshapes the query parameters: it
 * moves every column field into the row fields and asks for a first page of rows, so each result
 * row carries both dimension and value cells. doAdaptChartData then works on the returned
 * ReportInfo. It takes the first row field of type "2" and may sort the body by it. It locates the
 * legend column and the type "2" columns from the first body row, then builds one slice and one
 * IndexData entry per body row before attaching the RptPieChartResult to the report.
 */
package kd.hr.hrptmc.business.repcalculate.chart.adapter;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyCellInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptPieChartResult;

/**
 * 报表饼图适配器
 * 1. 组合数据查询对象 ReportQueryParamInfo
 * 2. 取第一个指标作为展示指标
 * 3. 将列配置字段并入行配置
 */
public class RptPieChartQueryAdapter extends AbstractRptChartQueryAdapter {

    @Override
    public void assembleReportField(ReportQueryParamInfo reportQueryParamInfo) {

        ReportManageConfigInfo reportManageConfigInfo = reportQueryParamInfo.getReportManageConfigInfo();

        // Fetches from row 0 up to queryThreshold + 1 rows; queryThreshold is inherited from the
        // parent adapter.
        reportQueryParamInfo.setLimit(queryThreshold + 1);
        reportQueryParamInfo.setStart(0);
        // Column fields are wrapped as RowFieldInfo and appended after the existing rows. The list
        // must be built before the columns are cleared below, or nothing would be moved.
        // Afterwards the configuration holds no column fields.
        List<RowFieldInfo> rowIndexes = reportManageConfigInfo.getColumns().stream().map(RowFieldInfo::new).collect(Collectors.toList());
        reportManageConfigInfo.getRows().addAll(rowIndexes);
        reportManageConfigInfo.getColumns().clear();
        reportManageConfigInfo.getReportConfig().setType("0");
    }

    @Override
    protected void doAdaptChartData(ReportQueryParamInfo reportQueryParamInfo, ReportInfo reportInfo) {
        ReportManageConfigInfo rptManageConfigInfo = reportQueryParamInfo.getReportManageConfigInfo();
        ReportHeadInfo head = reportInfo.getHead();
        List<ReportBodyRowInfo> body = reportInfo.getBody();

        // The first type "2" row field drives both the sort and the slice value; when there is
        // none, a new FieldInfo is returned.
        FieldInfo firstIndex = getFirstIndex(rptManageConfigInfo);
        sortBody(body, firstIndex);
        // Maps each header code alias to its display name, which labels each value in indexData;
        // Collectors.toMap throws IllegalStateException if two header entries share a code alias.
        Map<String, String> headMap = reportInfo.getHead().getHf().stream()
                .collect(Collectors.toMap(ReportHeadRowInfo::getCodeAlias, ReportHeadRowInfo::getName));
        RptPieChartResult chartResult = new RptPieChartResult();
        // getRowDims and collectTypes are inherited and receive chartResult, so the drilling field
        // read below is the one present on chartResult after they run.
        List<String> rowDims = getRowDims(head, rptManageConfigInfo, chartResult);
        collectTypes(body, rowDims, chartResult);

        List<String> indexes = getIndexes(reportQueryParamInfo.getReportManageConfigInfo());

        // The legend column is the drilling field when one is set, otherwise the number alias of
        // the first row field, so in that case at least one row field is required.
        String legend = HRStringUtils.isNotEmpty(chartResult.getDrillingField()) ? chartResult.getDrillingField() : rptManageConfigInfo.getRows().get(0).getGroupName().getNumberAlias();

        List<RptPieChartResult.IndexData> indexDataList = Lists.newArrayListWithCapacity(16);
        List<RptPieChartResult.Data> dataList = Lists.newArrayListWithCapacity(16);

        if (!body.isEmpty()) {
            ReportBodyRowInfo firstReportBodyRowInfo = body.get(0);
            int dimIndex = 0;
            // 指标列索引
            int[] indexIndexList = new int[indexes.size()];
            // Column positions come from the first body row only, so every row must list its cells
            // in the same order. A cell whose key, or its number alias, equals the legend becomes
            // the name column. Any other cell's key is looked up in indexes, and its position is
            // stored in the slot of the first matching entry.
            for (int i = 0; i < firstReportBodyRowInfo.getR().size(); i++) {
                ReportBodyCellInfo cellInfo = firstReportBodyRowInfo.getR().get(i);
                if (HRStringUtils.equals(legend, cellInfo.getK()) || HRStringUtils.equals(legend, getNumberAlias(cellInfo.getK()))) {
                    dimIndex = i;
                } else {
                    for (int j = 0; j < indexes.size(); j++) {
                        if (HRStringUtils.equals(indexes.get(j), cellInfo.getK())) {
                            indexIndexList[j] = i;
                            break;
                        }
                    }
                }
            }
            // 组装返回数据
            for (ReportBodyRowInfo reportBodyRowInfo : body) {
                RptPieChartResult.IndexData indexData = new RptPieChartResult.IndexData();
                List<RptPieChartResult.Data> indexList = Lists.newArrayListWithCapacity(16);
                RptPieChartResult.Data pieData = new RptPieChartResult.Data();
                List<ReportBodyCellInfo> rowInfo = reportBodyRowInfo.getR();

                ReportBodyCellInfo dimCell = rowInfo.get(dimIndex);
                indexData.setName((String)dimCell.getV());
                pieData.setName((String)dimCell.getV());

                // Each type "2" column is added to this row's indexData with its header name, and
                // only the column equal to firstIndex also sets the slice value. Example: with
                // indexes [a, b] and firstIndex a, a row yields a slice valued by a and an
                // indexData list holding both a and b.
                for (Integer index : indexIndexList) {
                    ReportBodyCellInfo indexCellInfo = rowInfo.get(index);
                    if (HRStringUtils.equals(firstIndex.getNumberAlias(), indexCellInfo.getK())) {
                        pieData.setValue(indexCellInfo.getV());
                    }
                    indexList.add(new RptPieChartResult.Data(headMap.get(indexCellInfo.getK()), indexCellInfo.getV()));
                }
                dataList.add(pieData);
                indexData.setData(indexList);
                indexDataList.add(indexData);
            }
        }
        // Legend entries follow dataList, so they keep the body order left by sortBody.
        chartResult.setLegend(dataList.stream().map(RptPieChartResult.Data::getName).collect(Collectors.toList()));
        chartResult.setData(dataList);
        chartResult.setIndexData(indexDataList);
        reportInfo.setChartResult(chartResult);
    }

    /**
     * Scans row fields in order and returns the group field of the first one whose group type is
     * "2".
     */
    private FieldInfo getFirstIndex(ReportManageConfigInfo rptManageConfigInfo) {
        for (RowFieldInfo rowFieldInfo : rptManageConfigInfo.getRows()) {
            if ("2".equals(rowFieldInfo.getGroupName().getType())) {
                return rowFieldInfo.getGroupName();
            }
        }
        return new FieldInfo();
    }

    /**
     * Collects the number aliases of all type "2" row fields in row order; this order sets the
     * slot order of indexIndexList.
     */
    private List<String> getIndexes(ReportManageConfigInfo rptManageConfigInfo) {
        List<String> indexes = Lists.newArrayListWithCapacity(rptManageConfigInfo.getRows().size());
        for (RowFieldInfo rowFieldInfo : rptManageConfigInfo.getRows()) {
            if ("2".equals(rowFieldInfo.getGroupName().getType())) {
                indexes.add(rowFieldInfo.getGroupName().getNumberAlias());
            }
        }
        return indexes;
    }

    /**
     * Sorts in place only when the sort value equals the ASC or DESC value; any other value keeps
     * the order in which the rows were queried.
     */
    private void sortBody(List<ReportBodyRowInfo> body, FieldInfo firstIndex) {
        if (SortEnum.ASC.getValue().equals(firstIndex.getSort())) {
            body.sort((o1, o2) -> Double.compare(getIndexValue(o1, firstIndex), getIndexValue(o2, firstIndex)));
        } else if (SortEnum.DESC.getValue().equals(firstIndex.getSort())) {
            body.sort((o1, o2) -> Double.compare(getIndexValue(o2, firstIndex), getIndexValue(o1, firstIndex)));
        }
    }

    /**
     * Reads the row's cell keyed by the field's number alias as a String and parses it after
     * removing "%", so "12.5%" compares as 12.5.
     */
    private double getIndexValue(ReportBodyRowInfo row, FieldInfo firstIndex) {
        return Double.parseDouble(((String) row.getR().stream()
                .filter(info -> HRStringUtils.equals(info.getK(), firstIndex.getNumberAlias()))
                .findAny().orElseGet(ReportBodyCellInfo::new).getV())
                .replace("%", ""));
    }
}
