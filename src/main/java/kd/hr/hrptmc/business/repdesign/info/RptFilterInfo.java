/*
 * Groups the admin-org scope with the on, where and pre-index filter lists of a report. Unlike
 * ReportQueryParamInfo, the lists start null, so the getters can return null until a setter, the
 * constructor or an add method supplies a list.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 报表过滤条件实体
 **/
public class RptFilterInfo implements Serializable {

    private static final long serialVersionUID = 1015768474908627514L;
    /**
     * 管理范围实体，包含了管理组织,被管理组织和委托管理组织信息
     */
    private AdminOrgSummaryInfo adminOrgSummaryInfo;

    /**
     * on数据过滤条件
     **/
    private List<QFilter> onQFilter;

    /**
     * where数据过滤条件
     **/
    private List<QFilter> whereQFilter;

    /**
     * 预索引数据过滤条件
     */
    private List<QFilter> preIdxQFilter;

    public RptFilterInfo() {
    }

    /**
     * Stores the lists by reference; preIdxQFilter is not set here and stays null.
     */
    public RptFilterInfo(AdminOrgSummaryInfo adminOrgSummaryInfo, List<QFilter> onQFilter, List<QFilter> whereQFilter) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
        this.onQFilter = onQFilter;
        this.whereQFilter = whereQFilter;
    }

    public AdminOrgSummaryInfo getAdminOrgSummaryInfo() {
        return adminOrgSummaryInfo;
    }

    public void setAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo) {
        this.adminOrgSummaryInfo = adminOrgSummaryInfo;
    }

    public List<QFilter> getOnQFilter() {
        return onQFilter;
    }

    public void setOnQFilter(List<QFilter> onQFilter) {
        this.onQFilter = onQFilter;
    }

    public List<QFilter> getWhereQFilter() {
        return whereQFilter;
    }

    public void setWhereQFilter(List<QFilter> whereQFilter) {
        this.whereQFilter = whereQFilter;
    }

    /**
     * Creates the list on first add, then appends the filter as given, null included; if the list
     * came from a caller, that caller's list grows.
     */
    public void addOnQFilter(QFilter qFilter) {
        if (null == onQFilter) {
            onQFilter = new ArrayList<>();
        }
        this.onQFilter.add(qFilter);
    }

    /**
     * Same lazy creation as addOnQFilter; the pre-index list has no add method.
     */
    public void addWhereQFilter(QFilter qFilter) {
        if (null == whereQFilter) {
            whereQFilter = new ArrayList<>();
        }
        this.whereQFilter.add(qFilter);
    }

    public List<QFilter> getPreIdxQFilter() {
        return preIdxQFilter;
    }

    public void setPreIdxQFilter(List<QFilter> preIdxQFilter) {
        this.preIdxQFilter = preIdxQFilter;
    }
}
