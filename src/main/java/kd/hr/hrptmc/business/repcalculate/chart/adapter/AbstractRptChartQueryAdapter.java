/*
 * Turns a tabular report result into chart data in a fixed sequence. Subclasses first rewrite the
 * query configuration in assembleReportField. After the query runs, adaptChartData rejects
 * oversized results, has the subclass build a chart result through doAdaptChartData, marks
 * drilling or jump support on it, and then empties the original head and body. The shared helpers
 * getRowDims and collectTypes work as a pair: the first picks the category dimensions and may
 * record a drilling field on the chart result, and the second reads that field while labelling
 * each body row.
 */
package kd.hr.hrptmc.business.repcalculate.chart.adapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exception.ReportQueryBizException;
import kd.hr.hrptmc.business.repdesign.info.DrillingInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyCellInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptChartResult;
import kd.hr.hrptmc.common.util.HRReportParamUtils;

public abstract class AbstractRptChartQueryAdapter {

    private static final Log log = LogFactory.getLog(AbstractRptChartQueryAdapter.class);

    /**
     * Read once per instance at construction; both the query limit set by subclasses and the size
     * check compare against it.
     */
    protected int queryThreshold = HRReportParamUtils.getChartQueryThreshold();

    /**
     * 维度数据量上限
     */
    protected static long dimensionMaxDataCount = 2000;
    /**
     * Static, so one value is shared by every adapter instance.
     */
    public long getDimensionMaxDataCount() { return dimensionMaxDataCount; }

    public abstract void assembleReportField(ReportQueryParamInfo reportQueryParamInfo);

    /**
     * The threshold check sits outside the try block, so its exception reaches the caller
     * unchanged, while any failure in the three later steps is logged and replaced by a generic
     * query-failed exception. Order matters: drilling handling needs the chart result built by
     * doAdaptChartData, and head and body are cleared only after both have read them.
     */
    public void adaptChartData(ReportQueryParamInfo queryParamInfo, ReportInfo reportInfo) {
        if (isExceedThreshold(reportInfo)) {
            throw new ReportQueryBizException(String.format(ResManager.loadKDString("当前运算结果数据超过%s，图表无法正常显示。", "AbstractRptChartQueryAdapter_1", "hrmp-hrptmc-formplugin"), queryThreshold));
        }
        try{
            doAdaptChartData(queryParamInfo, reportInfo);
            handleJumpAndDrilling(queryParamInfo.getReportManageConfigInfo(), reportInfo);
            clearOriginReportResult(reportInfo);
        }catch (Exception ex){
            log.error(ex);
            throw new KDBizException(String.format(ResManager.loadKDString("图表查询失败。", "AbstractRptChartQueryAdapter_2", "hrmp-hrptmc-formplugin"), queryThreshold));
        }

    }

    protected abstract void doAdaptChartData(ReportQueryParamInfo queryParamInfo, ReportInfo reportInfo);

    /**
     * Fails on the row count alone or on rows times the cell count of the first row; with a
     * threshold of 1000, 200 rows of 6 cells give 1200 and are rejected. The first row's width
     * stands for all rows, and an empty body always passes.
     */
    protected boolean isExceedThreshold(ReportInfo reportInfo) {
        if (reportInfo.getBody().size() > this.queryThreshold) {
            return true;
        }
        if (reportInfo.getBody().size() > 0) {
            int colSize = reportInfo.getBody().get(0).getR().size();
            return reportInfo.getBody().size() * colSize > this.queryThreshold;
        }
        return false;
    }

    /**
     * Drilling is enabled when any configured drilling field appears among the replacement-map
     * values if that map is non-empty, otherwise among the row group numbers. Jumping is
     * considered only when getRowDims recorded no drilling field, and is true when at least one
     * jump config exists.
     */
    protected void handleJumpAndDrilling(ReportManageConfigInfo rptManageConfigInfo, ReportInfo reportInfo) {
        RptChartResult chartResult = reportInfo.getChartResult();
        if (chartResult == null) {
            return;
        }
        List<String> rowFields = getAllRowField(rptManageConfigInfo.getRows());
        DrillingInfo drillingInfo = rptManageConfigInfo.getReportConfig().getDrillingInfo();
        // 处理下钻分组字段
        if (null != drillingInfo && !CollectionUtils.isEmpty(drillingInfo.getReplaceMap())) {
            chartResult.setDrilling(containDrillingField(rptManageConfigInfo, new ArrayList(drillingInfo.getReplaceMap().values())));
        } else {
            // 线性分组包含下钻字段，就组织下钻分组字段
            chartResult.setDrilling(containDrillingField(rptManageConfigInfo, rowFields));
        }

        // 如果没有下钻分组字段， 判断是否存在报表跳转
        if (HRStringUtils.isEmpty(chartResult.getDrillingField())) {
            chartResult.setJump(!CollectionUtils.isEmpty(rptManageConfigInfo.getReportConfig().getReportJumpConfigList()));
        }
    }

    /**
     * Leaves the report carrying only the chart result.
     */
    private void clearOriginReportResult(ReportInfo reportInfo) {
        reportInfo.getBody().clear();
        reportInfo.setHead(null);
    }

    private boolean containDrillingField(ReportManageConfigInfo reportManageConfigInfo, List<String> fields){
        return getDrillingField(reportManageConfigInfo).stream().anyMatch(fields::contains);
    }

    /**
     * Splits each non-empty value on commas and drops the last piece of each, so "a,b,c"
     * contributes "a" and "b", and a value without commas contributes nothing.
     */
    private List<String> getDrillingField(ReportManageConfigInfo reportManageConfigInfo){
        List<String> drillingField = new ArrayList(10);
        Map<String, String> drillingDrl = reportManageConfigInfo.getDrillingDrl();
        if (null == drillingDrl || drillingDrl.isEmpty()){
            return drillingField;
        }
        for (String value : drillingDrl.values()) {
            if (StringUtils.isNotEmpty(value)) {
                drillingField.addAll(Arrays.asList(value.split(",")));
                drillingField.remove(drillingField.size() - 1);
            }
        }
        return drillingField;
    }

    /**
     * Uses the group number, not its alias, for the comparison with drilling fields.
     */
    private List<String> getAllRowField(List<RowFieldInfo> rowFieldInfoList) {
        return rowFieldInfoList.stream().map(row -> row.getGroupName().getNumber()).collect(Collectors.toList());
    }

    /**
     * With a legend, every leaf head field (one without children) is a dimension; without one,
     * only head fields matching a type "1" row of the current working report are kept. A head
     * field with a drilling key is represented by that key and records its code alias, cut at the
     * marker, as the drilling field. In the second path mapping runs before filtering, so the
     * drilling key itself must be in the row list, and the drilling field is recorded even for
     * entries the filter then drops.
     */
    protected List<String> getRowDims(ReportHeadInfo head, ReportManageConfigInfo reportManageConfigInfo, RptChartResult chartResult) {
        List<FieldInfo> legend = reportManageConfigInfo.getReportConfig().getLegend();
        if (legend != null && !legend.isEmpty()) {
            return head.getHf().stream()
                    .filter(headHf -> !headHf.getHasChildren())
                    .map(info -> {
                        if (!StringUtils.isEmpty(info.getDrillingKey())) {
                            chartResult.setDrillingField(getNumberAlias(info.getCodeAlias()));
                            return info.getDrillingKey();
                        } else {
                            return info.getCodeAlias();
                        }
                    })
                    .collect(Collectors.toList());
        }
        List<String> dimList = reportManageConfigInfo.getCurWorkRpt().getRows()
                .stream()
                .filter(rowField -> HRStringUtils.equals(rowField.getGroupName().getType(), "1"))
                .map(rowField -> rowField.getGroupName().getNumberAlias())
                .collect(Collectors.toList());

        return head.getHf().stream()
                .map(info -> {
                    if (!StringUtils.isEmpty(info.getDrillingKey())) {
                        chartResult.setDrillingField(getNumberAlias(info.getCodeAlias()));
                        return info.getDrillingKey();
                    } else {
                        return info.getCodeAlias();
                    }
                })
                .filter(dimList::contains)
                .collect(Collectors.toList());
    }

    /**
     * Returns the text before the first marker character, or the whole string when the marker is
     * absent.
     */
    protected String getNumberAlias(String codeAlias) {
        int index = codeAlias.indexOf("\u03b6");
        if(index != -1) {
            codeAlias = codeAlias.substring(0,index);
        }
        return codeAlias;
    }

    /**
     * Builds the dataset's category row: a "type" header, then one label per body row in body
     * order. A label joins with "-" the values of cells whose key equals a dimension, in dimension
     * order, so values "A" and "B" give "A-B"; a row with no matching cell gets an empty label.
     * Cells whose key contains the drilling field add a value at most once per row, guarded by the
     * set. Each row's values by key are also saved on the chart result.
     */
    protected List<Object> collectTypes(List<ReportBodyRowInfo> body, List<String> rowDims, RptChartResult chartResult) {
        List<Object> typeList = Lists.newArrayListWithCapacity(10);
        typeList.add("type");
        List<Map<String,Object>> dimValues = Lists.newArrayListWithCapacity(10);
        for (ReportBodyRowInfo reportBodyRowInfo : body) {
            List<ReportBodyCellInfo> cellInfoList = reportBodyRowInfo.getR();
            StringBuilder typeSb = new StringBuilder();
            Set<String> drillingFieldSet = Sets.newHashSetWithExpectedSize(cellInfoList.size());
            Map<String,Object> dimValueMap = Maps.newHashMapWithExpectedSize(rowDims.size());
            for (String rowDim : rowDims) {
                for (ReportBodyCellInfo cellInfo : cellInfoList) {
                    if (HRStringUtils.equals(cellInfo.getK(),rowDim)) {
                        typeSb.append(cellInfo.getV()).append("-");
                        dimValueMap.put(rowDim,cellInfo.getV());
                    } else if (!StringUtils.isEmpty(chartResult.getDrillingField()) && cellInfo.getK().contains(chartResult.getDrillingField()) && drillingFieldSet.add(chartResult.getDrillingField())) {
                        typeSb.append(cellInfo.getV()).append("-");
                        dimValueMap.put(chartResult.getDrillingField(),cellInfo.getV());
                    }
                }
            }
            dimValues.add(dimValueMap);
            if (typeSb.length() > 0) {
                // Strips the trailing "-" left by the last append.
                typeList.add(typeSb.substring(0, typeSb.length() - 1));
            } else {
                typeList.add(typeSb.toString());
            }
        }
        chartResult.setDimValues(dimValues);
        return typeList;
    }

}
