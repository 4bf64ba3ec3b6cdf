/*
 * Serializable request carrying what a preset index computation needs: an anObjId, the preset
 * index number, row and column report fields, a dimension mapping, value rows, query filters,
 * join-on filters, admin org summary info and a trace id. Unlike the business-level parameter,
 * rows and columns here are ReportField objects and the dimension mapping is a DimMapBo. Accessors
 * assign and return references directly, with no validation or copying. Java serialization of an
 * instance succeeds only if every non-null field's contents, including list elements, are
 * themselves serializable.
 */
package kd.hr.hrptmc.business.preindex.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;

public class PresetIndexServiceParam implements Serializable {

    /**
     * Fixed serial version; changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = -6365464888662834434L;

    /**
     * Boxed, so it reads as null until set.
     */
    private Long anObjId;

    private String presetIndexNumber;

    private List<ReportField> rowList;

    private List<ReportField> columnList;

    private DimMapBo dimMap;

    /**
     * Row values as Object arrays; element types are not checked, so each array's contents must
     * also be serializable.
     */
    private List<Object[]> valueList;

    private List<QFilter> paramList;

    /**
     * Kept apart from paramList; both are plain QFilter lists and this class never merges them.
     */
    private List<QFilter> joinOnQFilters;

    private AdminOrgSummaryInfo adminOrgSummaryInfo;

    private String traceId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getPresetIndexNumber() {
        return presetIndexNumber;
    }

    public void setPresetIndexNumber(String presetIndexNumber) {
        this.presetIndexNumber = presetIndexNumber;
    }

    /**
     * @return the rowList
     */
    public List<ReportField> getRowList() {
        return rowList;
    }

    /**
     * @param rowList the rowList to set
     */
    public void setRowList(List<ReportField> rowList) {
        this.rowList = rowList;
    }

    /**
     * @return the columnList
     */
    public List<ReportField> getColumnList() {
        return columnList;
    }

    /**
     * @param columnList the columnList to set
     */
    public void setColumnList(List<ReportField> columnList) {
        this.columnList = columnList;
    }

    /**
     * @return the dimMap
     */
    public DimMapBo getDimMap() {
        return dimMap;
    }

    /**
     * @param dimMap the dimMap to set
     */
    public void setDimMap(DimMapBo dimMap) {
        this.dimMap = dimMap;
    }

    /**
     * @return the valueList
     */
    public List<Object[]> getValueList() {
        return valueList;
    }

    /**
     * @param valueList the valueList to set
     */
    public void setValueList(List<Object[]> valueList) {
        this.valueList = valueList;
    }

    /**
     * @return the paramList
     */
    public List<QFilter> getParamList() {
        return paramList;
    }

    /**
     * @param paramList the paramList to set
     */
    public void setParamList(List<QFilter> paramList) {
        this.paramList = paramList;
    }

    public List<QFilter> getJoinOnQFilters() {
        return joinOnQFilters;
    }

    public void setJoinOnQFilters(List<QFilter> joinOnQFilters) {
        this.joinOnQFilters = joinOnQFilters;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }

    public Long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(Long anObjId) {
        this.anObjId = anObjId;
    }

}
