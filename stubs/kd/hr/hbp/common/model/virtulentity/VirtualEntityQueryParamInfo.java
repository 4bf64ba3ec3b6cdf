// Stand-in for the HR module's virtual entity query parameters (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * What a virtual entity service is asked for: the entity, the selected fields (group fields
 * flagged), the column dimensions, the report filters, the order (field number to "asc", "desc"
 * or "custom", in priority order), the page (start, limit; a limit of 0 or less reads all) and the
 * batched summary state. A JavaBean, copied with commons-beanutils.
 */
public class VirtualEntityQueryParamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private VirtualEntityInfo virtualEntityInfo;

    private List<VirtualFieldInfo> selectedFieldInfoList = new ArrayList<>(8);

    private List<VirtualFieldInfo> columnDimensionList = new ArrayList<>(4);

    private List<QFilter> reportFilterList = new ArrayList<>(4);

    private LinkedHashMap<String, String> sortFieldsMap = new LinkedHashMap<>(8);

    private LinkedHashMap<String, String> colSortFieldsMap = new LinkedHashMap<>(8);

    private int start;

    private int limit = -1;

    private Long reportId;

    private SummaryQueryParamInfo summaryQueryParamInfo;

    public VirtualEntityInfo getVirtualEntityInfo() {
        return virtualEntityInfo;
    }

    public void setVirtualEntityInfo(VirtualEntityInfo virtualEntityInfo) {
        this.virtualEntityInfo = virtualEntityInfo;
    }

    public List<VirtualFieldInfo> getSelectedFieldInfoList() {
        return selectedFieldInfoList;
    }

    public void setSelectedFieldInfoList(List<VirtualFieldInfo> selectedFieldInfoList) {
        this.selectedFieldInfoList = selectedFieldInfoList;
    }

    public List<VirtualFieldInfo> getColumnDimensionList() {
        return columnDimensionList;
    }

    public void setColumnDimensionList(List<VirtualFieldInfo> columnDimensionList) {
        this.columnDimensionList = columnDimensionList;
    }

    public List<QFilter> getReportFilterList() {
        return reportFilterList;
    }

    public void setReportFilterList(List<QFilter> reportFilterList) {
        this.reportFilterList = reportFilterList;
    }

    public LinkedHashMap<String, String> getSortFieldsMap() {
        return sortFieldsMap;
    }

    public void setSortFieldsMap(LinkedHashMap<String, String> sortFieldsMap) {
        this.sortFieldsMap = sortFieldsMap == null ? new LinkedHashMap<String, String>(4) : sortFieldsMap;
    }

    public LinkedHashMap<String, String> getColSortFieldsMap() {
        return colSortFieldsMap;
    }

    public void setColSortFieldsMap(LinkedHashMap<String, String> colSortFieldsMap) {
        this.colSortFieldsMap = colSortFieldsMap == null ? new LinkedHashMap<String, String>(4) : colSortFieldsMap;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public SummaryQueryParamInfo getSummaryQueryParamInfo() {
        return summaryQueryParamInfo;
    }

    public void setSummaryQueryParamInfo(SummaryQueryParamInfo summaryQueryParamInfo) {
        this.summaryQueryParamInfo = summaryQueryParamInfo;
    }

    @Override
    public String toString() {
        return "VirtualEntityQueryParamInfo{entity=" + virtualEntityInfo + ", selected=" + selectedFieldInfoList
                + ", columns=" + columnDimensionList + ", filters=" + reportFilterList + ", sort=" + sortFieldsMap
                + ", start=" + start + ", limit=" + limit + "}";
    }
}
