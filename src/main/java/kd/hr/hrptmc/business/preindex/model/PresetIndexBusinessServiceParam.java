/*
 * Mutable holder of the inputs a preset index service's calculate method receives: row and column
 * dimension names, query filters, dimension mappings, admin org summary info, the value rows to
 * compute and a trace id. Setters store the references as given, with no checks, so any field may
 * be null and callers share the lists with this object. TestService reads rowList, columnList,
 * dimMap and valueList, and may overwrite rowList entries in place.
 */
package kd.hr.hrptmc.business.preindex.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;

public class PresetIndexBusinessServiceParam {
    /**
     * Dimension names for rows; TestService may replace entries with preset parameter names, which
     * changes the caller's list too.
     */
    private List<String> rowList;

    private List<String> columnList;

    private List<QFilter> paramList;

    /**
     * Keyed by dimension name; TestService reads the "preindexparam" entry of each inner map.
     */
    @Deprecated
    private Map<String, Map<String, String>> dimMap;

    private DimMapBo dimMapBo;

    private AdminOrgSummaryInfo adminOrgSummaryInfo;

    /**
     * Each array is one row of dimension values, ordered as the rowList names followed by the
     * columnList names.
     */
    private List<Object[]> valueList;

    private String traceId;

    public List<String> getRowList() {
        return rowList;
    }

    public void setRowList(List<String> rowList) {
        this.rowList = rowList;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    public List<QFilter> getParamList() {
        return paramList;
    }

    public void setParamList(List<QFilter> paramList) {
        this.paramList = paramList;
    }

    @Deprecated
    public Map<String, Map<String, String>> getDimMap() {
        return dimMap;
    }

    @Deprecated
    public void setDimMap(Map<String, Map<String, String>> dimMap) {
        this.dimMap = dimMap;
    }

    public DimMapBo getDimMapBo() {
        return dimMapBo;
    }

    public void setDimMapBo(DimMapBo dimMapBo) {
        this.dimMapBo = dimMapBo;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }

    public List<Object[]> getValueList() {
        return valueList;
    }

    public void setValueList(List<Object[]> valueList) {
        this.valueList = valueList;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

}
