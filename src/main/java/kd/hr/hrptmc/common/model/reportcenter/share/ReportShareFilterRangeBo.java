/*
 * Carries the range and default value that a shared report gives one filter, keyed by fieldAlias,
 * along with the operator and date settings. It mirrors the matching FilterBo fields, but keeps
 * one range and one default instead of two separate pairs.
 */
package kd.hr.hrptmc.common.model.reportcenter.share;

import java.io.Serializable;

/**
 * The filter range and defaults a shared report gives one of its filters.
 */
public class ReportShareFilterRangeBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String fieldAlias;

    private String filterType;

    /**
     * Both the range and the default are free text, and nothing here checks that the default lies
     * within the range.
     */
    private String filterRange;

    private String filterDefault;

    /**
     * Operator as a String, not limited here to a known set.
     */
    private String opt;

    private String dateFilterType;

    private String dateFilterText;

    /**
     * Start and end defaults as Strings; they are neither parsed nor ordered here, so an end
     * before the start is stored as given.
     */
    private String filterStartDateDefault;

    private String filterEndDateDefault;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterRange() {
        return filterRange;
    }

    public void setFilterRange(String filterRange) {
        this.filterRange = filterRange;
    }

    public String getFilterDefault() {
        return filterDefault;
    }

    public void setFilterDefault(String filterDefault) {
        this.filterDefault = filterDefault;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getDateFilterText() {
        return dateFilterText;
    }

    public void setDateFilterText(String dateFilterText) {
        this.dateFilterText = dateFilterText;
    }

    public String getFilterStartDateDefault() {
        return filterStartDateDefault;
    }

    public void setFilterStartDateDefault(String filterStartDateDefault) {
        this.filterStartDateDefault = filterStartDateDefault;
    }

    public String getFilterEndDateDefault() {
        return filterEndDateDefault;
    }

    public void setFilterEndDateDefault(String filterEndDateDefault) {
        this.filterEndDateDefault = filterEndDateDefault;
    }
}
