/*
 * A data holder for one historical version of a report's configuration: its report id, analysis
 * object id, number, name, the deserialized management config, and three field lists. The three
 * lists start as empty ArrayLists, so their getters return a non-null list unless a setter is
 * passed null. ReportHisVersionService fills it from one history row, and replaces a list only
 * when that row's JSON column is non-empty.
 */
package kd.hr.hrptmc.business.repdesign.hisversion;

import com.google.common.collect.Lists;

import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.DimensionFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * 报表历史版本查询数据 bo
 */
public class ReportHisVersionConfigBo {
    /**
     * Id of the live report that this version belongs to, as passed in by the caller rather than
     * read from the history row.
     */
    private Long reportId;
    private Long anObjId;
    private String reportNumber;
    private String reportName;
    /**
     * Stored with its analysis-object and report-detail parts set to null, because the service
     * clears them before serializing.
     */
    private ReportManageConfigInfo reportManageConfigInfo;
    /**
     * Defaults to empty so a version saved without calculated fields still yields a list to
     * iterate.
     */
    private List<CalculateFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
    private List<DimensionFieldInfo> dateSpiltFields = Lists.newArrayListWithCapacity(10);
    private List<IndexFieldInfo> presetIndexes = Lists.newArrayListWithCapacity(10);

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(Long anObjId) {
        this.anObjId = anObjId;
    }

    public ReportManageConfigInfo getReportManageConfigInfo() {
        return reportManageConfigInfo;
    }

    public void setReportManageConfigInfo(ReportManageConfigInfo reportManageConfigInfo) {
        this.reportManageConfigInfo = reportManageConfigInfo;
    }

    public List<CalculateFieldBo> getCalculateFieldBos() {
        return calculateFieldBos;
    }

    /**
     * Stores the given reference itself, so later changes the caller makes to that list show
     * through this object.
     */
    public void setCalculateFieldBos(List<CalculateFieldBo> calculateFieldBos) {
        this.calculateFieldBos = calculateFieldBos;
    }

    public List<DimensionFieldInfo> getDateSpiltFields() {
        return dateSpiltFields;
    }

    public void setDateSpiltFields(List<DimensionFieldInfo> dateSpiltFields) {
        this.dateSpiltFields = dateSpiltFields;
    }

    public List<IndexFieldInfo> getPresetIndexes() {
        return presetIndexes;
    }

    public void setPresetIndexes(List<IndexFieldInfo> presetIndexes) {
        this.presetIndexes = presetIndexes;
    }
}
