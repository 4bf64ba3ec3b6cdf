/*
 * Carries the settings of one report filter to the report page: the field and alias, the filter
 * type, whether input is required, how base data for it is looked up, default values and ranges,
 * the operator, and a date window with its time zone. Every member is a plain field whose setter
 * stores the given reference as it is, and nothing is derived or validated. Any settings that must
 * agree with each other are kept in step by the code that fills the bean.
 */
package kd.hr.hrptmc.common.model.repdesign.filter;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hrptmc.common.model.center.EsF7QueryResult;

/**
 * A filter of a report as the report page shows it.
 */
public class FilterBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Alias of the report field the filter applies to; ReportShareFilterRangeBo and
     * QuerySchemeFieldBo carry a field with the same name.
     */
    private String fieldAlias;

    /**
     * Display name in several languages, held apart from the field alias, which is a plain String.
     */
    private LocaleString filterAlias;

    private String filterType;

    private String groupFieldId;

    /**
     * customBo, mustInput and hisData are primitives, so each reads false when its setter is never
     * called.
     */
    private boolean customBo;

    private boolean mustInput;

    private boolean hisData;

    private String baseDataNum;

    private boolean baseDataMul;

    /**
     * Base data lookup settings: the number, whether several values may be chosen, an index id and
     * a permission filter.
     */
    private String baseDataEsIndexId;

    /**
     * Held as a String, not as the QFilter type that RptRefComplexPropBo uses, so it carries a
     * filter in text form.
     */
    private String baseDataPermQFilter;

    /**
     * Two separate pairs of default value and range follow; setting one pair leaves the other
     * untouched, so a filter may carry both.
     */
    private String bdDefaultValue;

    private String bdFilterRange;

    private String textDefaultValue;

    private String textFilterRange;

    /**
     * Operator as free text; nothing here limits it to a known set.
     */
    private String opt;

    private String dateFilterType;

    private String dateFilterText;

    /**
     * Start and end of the date window as Strings; they are neither parsed nor ordered here, so an
     * end before the start is stored as given.
     */
    private String filterStartDateStr;

    private String filterEndDateStr;

    /**
     * Null until set.
     */
    private TimeZoneInfo timeZoneInfo;

    /**
     * Unlike the list fields of DimMapBo or QuerySchemeBo, this one has no initial list, so it is
     * null until its setter runs.
     */
    private List<EsF7QueryResult> esF7QueryResultList;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public LocaleString getFilterAlias() {
        return filterAlias;
    }

    public void setFilterAlias(LocaleString filterAlias) {
        this.filterAlias = filterAlias;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getGroupFieldId() {
        return groupFieldId;
    }

    public void setGroupFieldId(String groupFieldId) {
        this.groupFieldId = groupFieldId;
    }

    public boolean getCustomBo() {
        return customBo;
    }

    public void setCustomBo(boolean customBo) {
        this.customBo = customBo;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean getHisData() {
        return hisData;
    }

    public void setHisData(boolean hisData) {
        this.hisData = hisData;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public boolean getBaseDataMul() {
        return baseDataMul;
    }

    public void setBaseDataMul(boolean baseDataMul) {
        this.baseDataMul = baseDataMul;
    }

    public String getBaseDataEsIndexId() {
        return baseDataEsIndexId;
    }

    public void setBaseDataEsIndexId(String baseDataEsIndexId) {
        this.baseDataEsIndexId = baseDataEsIndexId;
    }

    public String getBaseDataPermQFilter() {
        return baseDataPermQFilter;
    }

    public void setBaseDataPermQFilter(String baseDataPermQFilter) {
        this.baseDataPermQFilter = baseDataPermQFilter;
    }

    public String getBdDefaultValue() {
        return bdDefaultValue;
    }

    public void setBdDefaultValue(String bdDefaultValue) {
        this.bdDefaultValue = bdDefaultValue;
    }

    public String getBdFilterRange() {
        return bdFilterRange;
    }

    public void setBdFilterRange(String bdFilterRange) {
        this.bdFilterRange = bdFilterRange;
    }

    public String getTextDefaultValue() {
        return textDefaultValue;
    }

    public void setTextDefaultValue(String textDefaultValue) {
        this.textDefaultValue = textDefaultValue;
    }

    public String getTextFilterRange() {
        return textFilterRange;
    }

    public void setTextFilterRange(String textFilterRange) {
        this.textFilterRange = textFilterRange;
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

    public String getFilterStartDateStr() {
        return filterStartDateStr;
    }

    public void setFilterStartDateStr(String filterStartDateStr) {
        this.filterStartDateStr = filterStartDateStr;
    }

    public String getFilterEndDateStr() {
        return filterEndDateStr;
    }

    public void setFilterEndDateStr(String filterEndDateStr) {
        this.filterEndDateStr = filterEndDateStr;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    public List<EsF7QueryResult> getEsF7QueryResultList() {
        return esF7QueryResultList;
    }

    public void setEsF7QueryResultList(List<EsF7QueryResult> esF7QueryResultList) {
        this.esF7QueryResultList = esF7QueryResultList;
    }
}
