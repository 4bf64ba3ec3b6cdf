/*
 * Holds the settings that one report calculation runs with: report and chart type, several lists
 * of query filters, the row and column report fields, transpose and summary configuration, routing
 * flags, and paging state for search-index queries. Each list getter creates an empty list on its
 * first read while the field is null, so callers can add to the returned list directly and the
 * additions stay in this object. getRowFieldListWithoutDp and getColumnFieldListWithoutDp build
 * new filtered lists from the field lists without changing them. toString reports most fields for
 * logging.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.time.CostTimeHelper;
import kd.hr.hrptmc.business.anobj.AnalyseObjectPivotService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

public class ReportCalculateInfo implements Serializable {
    private static final long serialVersionUID = -8577794152520013630L;
    /**
     * Created once per instance and handed out unchanged by getCostTimeHelper, so every caller
     * holding this object works with the same helper.
     */
    private final CostTimeHelper costTimeHelper = CostTimeHelper.create(ReportCalculateInfo.class);
    /**
     * 报表类型，默认为0
     */
    private String reportType = "0";
    /**
     * 图表类型
     */
    private String chartType = null;
    /**
     * Null until getqFilterList first reads it; a setter may later store null again, and the next
     * read then creates a fresh empty list, which drops anything added to the old one.
     */
    private List<QFilter> qFilterList;
    private List<QFilter> joinQFilterList;
    /**
     * 原始过滤条件列表
     */
    private List<QFilter> originFilters;
    /**
     * 预置指标过滤条件
     */
    private List<QFilter> presetIndexQFilters;
    private List<ReportField> rowFieldList;
    private List<ReportField> columnFieldList;
    private Long anObjRelId;
    private Long reportId;
    private List<TransposeConfigInfo> transposeConfigInfoList;
    private AdminOrgSummaryInfo adminOrgSummaryInfo;
    private String pageId;
    private boolean isAlgoX;
    /**
     * Off by default, like the other flags without an initializer.
     */
    private boolean isAnObjPivot = false;
    private boolean hasOrderIdx;
    private AnalyseObjectPivotService anObjPivotService;
    private boolean routeByBigData;
    /**
     * Unlike the other flags, this one is on unless a caller turns it off.
     */
    private boolean isAlgoXDetailOptimize = true;
    private ColumnSummaryInfo columnSummaryInfo;
    private RowSummaryInfo rowSummaryInfo;

    //是否更新缓存分区
    private boolean isUpdateCachePartition;
    /**
     * 中间实体编码
     */
    private String storeEntityNumber;
    /**
     * 中间实体字段列表
     */
    private List<RptMetaFieldMap> storeFieldMapList;
    private boolean isTransferField = false;

    private boolean esQuery = false;

    private String esIndex;

    /**
     * Not created lazily: getObjSortValueMap returns null until the setter is called.
     */
    private Map<Integer, Object[]> objSortValueMap;

    /**
     * Also not created lazily, so readers must handle null.
     */
    private Map<Integer, Map<String, Object>> afterKeyMap;

    /**
     * Zero until setEsLimit is called.
     */
    private int esLimit;

    public int getEsLimit() {
        return esLimit;
    }

    public void setEsLimit(int esLimit) {
        this.esLimit = esLimit;
    }

    public Map<Integer, Object[]> getObjSortValueMap() {
        return objSortValueMap;
    }

    public void setObjSortValueMap(Map<Integer, Object[]> objSortValueMap) {
        this.objSortValueMap = objSortValueMap;
    }

    public Map<Integer, Map<String, Object>> getAfterKeyMap() {
        return afterKeyMap;
    }

    public void setAfterKeyMap(Map<Integer, Map<String, Object>> afterKeyMap) {
        this.afterKeyMap = afterKeyMap;
    }

    public boolean isTransferField() {
        return isTransferField;
    }

    public void setTransferField(boolean transferField) {
        isTransferField = transferField;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public List<QFilter> getqFilterList() {
        // Lazy creation with capacity 10; the same list object is returned on later calls, so
        // additions accumulate here.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(10);
        }
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        // Stores the caller's list itself, so later changes made through either reference are seen
        // by both.
        this.qFilterList = qFilterList;
    }

    public List<ReportField> getRowFieldList() {
        if (rowFieldList == null) {
            rowFieldList = new ArrayList<>(10);
        }
        return rowFieldList;
    }

    public void setRowFieldList(List<ReportField> rowFieldList) {
        this.rowFieldList = rowFieldList;
    }

    /**
     * 去掉依赖字段；包含依赖字段时，只保留未聚集指标字段所依赖的字段
     *
     * @param containDependField 是否包含依赖字段
     * @return 需要返回的分析维度
     */
    public List<ReportField> getRowFieldListWithoutDp(boolean containDependField) {
        // Without dependency handling, every field marked as a depend field is dropped from a new
        // list; rowFieldList itself is not changed.
        if (!containDependField) {
            return getRowFieldList().stream().filter(field -> !field.isDependField()).collect(Collectors.toList());
        }
        // Collects the aliases that any NonAggregateIndexField among the row fields depends on;
        // only row fields are scanned, so a dependency declared by a column field does not keep a
        // row field.
        Set<String> dependFieldUk = new HashSet<>(16);
        getRowFieldList().stream().filter(rpt -> rpt instanceof NonAggregateIndexField)
                .map(rpt -> (NonAggregateIndexField) rpt).map(NonAggregateIndexField::getDependentFieldSet)
                .forEach(dependFieldUk::addAll);
        // Keeps order and returns a new list. Example: rows A (plain), B (depend field, alias
        // "b"), C (depend field, alias "c") and N (non-aggregate index depending on {"b"}) give
        // [A, B, N]; with containDependField false the result is [A, N].
        return getRowFieldList().stream()
                .filter(field -> !field.isDependField() ||
                        (field.isDependField() && dependFieldUk.contains(field.getFieldAlias())))
                .collect(Collectors.toList());
    }

    public List<ReportField> getColumnFieldList() {
        if (columnFieldList == null) {
            columnFieldList = new ArrayList<>(10);
        }
        return columnFieldList;
    }

    public void setColumnFieldList(List<ReportField> columnFieldList) {
        this.columnFieldList = columnFieldList;
    }

    public List<ReportField> getColumnFieldListWithoutDp() {
        // There is no option to keep depend fields here: every depend field is dropped, whatever
        // the row fields' dependencies.
        return getColumnFieldList().stream().filter(field -> !field.isDependField()).collect(Collectors.toList());

    }

    public Long getAnObjRelId() {
        return anObjRelId;
    }

    public void setAnObjRelId(Long anObjRelId) {
        this.anObjRelId = anObjRelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<TransposeConfigInfo> getTransposeConfigInfoList() {
        if (transposeConfigInfoList == null) {
            transposeConfigInfoList = new ArrayList<>(10);
        }
        return transposeConfigInfoList;
    }

    public void setTransposeConfigInfoList(List<TransposeConfigInfo> transposeConfigInfoList) {
        this.transposeConfigInfoList = transposeConfigInfoList;
    }

    public List<QFilter> getPresetIndexQFilters() {
        // Same lazy creation as the other list getters.
        if (presetIndexQFilters == null) {
            presetIndexQFilters = new ArrayList<>(10);
        }
        return presetIndexQFilters;
    }

    /**
     * 复制每个过滤条件后再设置
     */
    public void setPresetIndexQFiltersByCopy(List<QFilter> presetIndexQFilters) {
        // A null argument leaves the current list in place, whereas setPresetIndexQFilters(null)
        // would clear it.
        if(presetIndexQFilters == null) {
            return;
        }
        // Sized to the input so the copies fit without resizing; each element must be non-null,
        // because copy() is called on it.
        List<QFilter> copyQFilters = Lists.newArrayListWithExpectedSize(presetIndexQFilters.size());
        for(QFilter presetIndexQFilter : presetIndexQFilters) {
            copyQFilters.add(presetIndexQFilter.copy());
        }
        // Stores a new list of the copy() results, so adding to or removing from the caller's list
        // later does not affect this object.
        this.presetIndexQFilters = copyQFilters;
    }

    public void setPresetIndexQFilters(List<QFilter> presetIndexQFilters) {
        // Keeps the given reference, null included; after null the getter creates a new empty
        // list.
        this.presetIndexQFilters = presetIndexQFilters;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public CostTimeHelper getCostTimeHelper() {
        // Returns the per-instance helper created with this class, never null.
        return costTimeHelper;
    }

    public boolean isAlgoX() {
        return isAlgoX;
    }

    public void setAlgoX(boolean algoX) {
        isAlgoX = algoX;
    }

    public boolean isAnObjPivot() {
        // Defaults to false until the setter changes it.
        return isAnObjPivot;
    }

    public void setAnObjPivot(boolean anObjPivot) {
        isAnObjPivot = anObjPivot;
    }

    public AnalyseObjectPivotService getAnObjPivotService() {
        return anObjPivotService;
    }

    public void setAnObjPivotService(AnalyseObjectPivotService anObjPivotService) {
        this.anObjPivotService = anObjPivotService;
    }

    public List<QFilter> getJoinQFilterList() {
        if (joinQFilterList == null) {
            joinQFilterList = new ArrayList<>(10);
        }
        return joinQFilterList;
    }

    public void setJoinQFilterList(List<QFilter> joinQFilterList) {
        this.joinQFilterList = joinQFilterList;
    }

    public boolean isHasOrderIdx() {
        return hasOrderIdx;
    }

    public void setHasOrderIdx(boolean hasOrderIdx) {
        this.hasOrderIdx = hasOrderIdx;
    }

    public boolean isRouteByBigData() {
        return routeByBigData;
    }

    public void setRouteByBigData(boolean routeByBigData) {
        this.routeByBigData = routeByBigData;
    }

    public boolean isAlgoXDetailOptimize() {
        return isAlgoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        isAlgoXDetailOptimize = algoXDetailOptimize;
    }

    public ColumnSummaryInfo getColumnSummaryInfo() {
        return columnSummaryInfo;
    }

    public void setColumnSummaryInfo(ColumnSummaryInfo columnSummaryInfo) {
        this.columnSummaryInfo = columnSummaryInfo;
    }

    public RowSummaryInfo getRowSummaryInfo() {
        return rowSummaryInfo;
    }

    public void setRowSummaryInfo(RowSummaryInfo rowSummaryInfo) {
        this.rowSummaryInfo = rowSummaryInfo;
    }

    public List<QFilter> getOriginFilters() {
        // Same lazy creation as the other list getters, capacity 10.
        if (originFilters == null) {
            originFilters = new ArrayList<>(10);
        }
        return originFilters;
    }

    public void setOriginFilters(List<QFilter> originFilters) {
        this.originFilters = originFilters;
    }

    public boolean isUpdateCachePartition() {
        return isUpdateCachePartition;
    }

    public void setUpdateCachePartition(boolean updateCachePartition) {
        isUpdateCachePartition = updateCachePartition;
    }

    public String getStoreEntityNumber() {
        return storeEntityNumber;
    }

    public void setStoreEntityNumber(String storeEntityNumber) {
        this.storeEntityNumber = storeEntityNumber;
    }

    public List<RptMetaFieldMap> getStoreFieldMapList() {
        // Same lazy creation; the returned list is this object's own, so callers can add mappings
        // to it directly.
        if(storeFieldMapList == null) {
            storeFieldMapList = new ArrayList<>(10);
        }
        return storeFieldMapList;
    }

    public void setStoreFieldMapList(List<RptMetaFieldMap> storeFieldMapList) {
        this.storeFieldMapList = storeFieldMapList;
    }

    public String getChartType() {
        // Null by default, unlike reportType, which starts as "0".
        return chartType;
    }
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public boolean isEsQuery() {
        return esQuery;
    }

    public void setEsQuery(boolean esQuery) {
        this.esQuery = esQuery;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ReportCalculateInfo{");
        sb.append("reportType='").append(reportType).append('\'');
        sb.append(", rowFieldList=").append(rowFieldList);
        sb.append(", columnFieldList=").append(columnFieldList);
        sb.append(", anObjRelId=").append(anObjRelId);
        sb.append(", reportId=").append(reportId);
        sb.append(", transposeConfigInfoList=").append(transposeConfigInfoList);
        sb.append(", adminOrgSummaryInfo=").append(adminOrgSummaryInfo);
        sb.append(", pageId='").append(pageId).append('\'');
        sb.append(", isAlgoX=").append(isAlgoX);
        sb.append(", isAnObjPivot=").append(isAnObjPivot);
        sb.append(", hasOrderIdx=").append(hasOrderIdx);
        sb.append(", anObjPivotService=").append(anObjPivotService);
        sb.append(", routeByBigData=").append(routeByBigData);
        sb.append(", columnSummaryInfo=").append(columnSummaryInfo);
        sb.append(", rowSummaryInfo=").append(rowSummaryInfo);
        sb.append(", joinQFilterList=").append(joinQFilterList);
        sb.append(", qFilterList=").append(qFilterList);
        sb.append(", presetIndexQFilters=").append(presetIndexQFilters);
        sb.append(", isAlgoXDetailOptimize=").append(isAlgoXDetailOptimize);
        sb.append(", isUpdateCachePartition=").append(isUpdateCachePartition);
        sb.append(", esQuery=").append(esQuery);
        sb.append('}');
        return sb.toString();
    }
}
