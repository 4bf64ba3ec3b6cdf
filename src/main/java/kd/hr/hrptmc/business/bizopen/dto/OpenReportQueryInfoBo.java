/*
 * Holds one open report query request as mutable fields whose getters and setters store and return
 * values exactly as given. Nothing ties begin and end together or matches reportType against the
 * organisation summary settings. Lists and nested objects are kept by reference.
 */
package kd.hr.hrptmc.business.bizopen.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Request of an open report query (OpenReportQueryDataService): the analysis object, the report
 * type ("0" summary, "1" detail), the fields, the paging window and the filters.
 */
public class OpenReportQueryInfoBo implements Serializable {

    /**
     * A fixed serial version lets serialized requests stay readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -8092125385561330613L;

    /**
     * 分析对象id
     */
    private Long anObjId;

    /**
     * 报表类型：0 汇总表，1 明细表
     */
    private String reportType;

    /**
     * 取数起始行，传给 ReportQueryParamInfo.start
     */
    private int begin;

    /**
     * 取数行数，传给 ReportQueryParamInfo.limit
     */
    private int end;

    /**
     * 主实体过滤条件
     */
    private List<QFilter> whereQFilter;

    /**
     * 关联实体过滤条件
     */
    private List<QFilter> onQFilter;

    /**
     * 取数字段
     */
    private List<OpenReportFieldBo> openReportFieldBoList;

    /**
     * 组织汇总信息，仅汇总表使用
     */
    private OpenAdminOrgSummaryInfoBo openAdminOrgSummaryInfoBo;

    public Long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(Long anObjId) {
        this.anObjId = anObjId;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * The field is an int, so a request that never sets it starts at row 0.
     */
    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    /**
     * Despite its name, end is documented as the row count passed as limit, not as a last index.
     * For example, begin 20 and end 10 ask for ten rows starting at row 20.
     */
    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Returns the stored list itself, or null when none was set; no empty list is substituted.
     */
    public List<QFilter> getWhereQFilter() {
        return whereQFilter;
    }

    public void setWhereQFilter(List<QFilter> whereQFilter) {
        this.whereQFilter = whereQFilter;
    }

    public List<QFilter> getOnQFilter() {
        return onQFilter;
    }

    public void setOnQFilter(List<QFilter> onQFilter) {
        this.onQFilter = onQFilter;
    }

    /**
     * Each entry names one field by its reference id. The list is returned as stored, or null when
     * unset.
     */
    public List<OpenReportFieldBo> getOpenReportFieldBoList() {
        return openReportFieldBoList;
    }

    public void setOpenReportFieldBoList(List<OpenReportFieldBo> openReportFieldBoList) {
        this.openReportFieldBoList = openReportFieldBoList;
    }

    /**
     * Per the field comment, only summary queries ("0") use this, so it may stay null in a detail
     * query ("1").
     */
    public OpenAdminOrgSummaryInfoBo getOpenAdminOrgSummaryInfoBo() {
        return openAdminOrgSummaryInfoBo;
    }

    public void setOpenAdminOrgSummaryInfoBo(OpenAdminOrgSummaryInfoBo openAdminOrgSummaryInfoBo) {
        this.openAdminOrgSummaryInfoBo = openAdminOrgSummaryInfoBo;
    }
}
