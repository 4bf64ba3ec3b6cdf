/*
 * Holds a managed report's configuration: id, assigned object, a list of work reports, data
 * filter, drilling map, filter list, virtual entity config, the rendered ReportInfo and a
 * publish-query flag. getReportConfig, getRows and getColumns delegate to the current work report
 * chosen by getCurWorkRpt, which is the first WorkRptInfo whose getShow is true. When none is
 * shown, a new WorkRptInfo is returned on each call, so changes made through it are not kept.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.virtulentity.VirtualConfigInfo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;

public class ReportManageConfigInfo implements Serializable {

    private static final long serialVersionUID = -6942004779630029226L;

    /**
     * Starts at 0 rather than null, so getId never returns null unless setId(null) is called.
     */
    private Long id = 0L;

    private AnObjDetailInfo assignObj;

    /**
     * Starts as an empty mutable list so addWorkRpt works at once; after setWorkRpt(null),
     * addWorkRpt throws a NullPointerException.
     */
    private List<WorkRptInfo> workRpt = Lists.newArrayListWithCapacity(10);

    private ReportConfigInfo reportConfig;

    private List<RowFieldInfo> rows;

    private List<FieldInfo> columns;

    private String dataFilter;

    /**
     * Starts as an empty HashMap rather than null.
     */
    private Map<String,String> drillingDrl = new HashMap<>(2);

    private List<FilterBo> filter = Lists.newArrayListWithCapacity(10);

    private VirtualConfigInfo virtualConfigInfo;

    /**
     * Created eagerly, so getReportDetail returns an object with an empty body until replaced.
     */
    private ReportInfo reportDetail = new ReportInfo();

    private boolean publishQuery = false;
    public ReportManageConfigInfo() {
    }


    public AnObjDetailInfo getAssignObj() {
        return assignObj;
    }

    public void setAssignObj(AnObjDetailInfo assignObj) {
        this.assignObj = assignObj;
    }

    public List<WorkRptInfo> getWorkRpt() {
        return workRpt;
    }

    public void setWorkRpt(List<WorkRptInfo> workRpt) {
        this.workRpt = workRpt;
    }

    /**
     * Appends without removing duplicates; order matters because getCurWorkRpt takes the first
     * shown entry.
     */
    public void addWorkRpt(WorkRptInfo workRptInfo) {
        this.workRpt.add(workRptInfo);
    }

    /**
     * Scans in list order. For example, with show flags false, true, true it returns the second
     * entry; with a null or empty list, or no shown entry, it falls through to a new object.
     */
    public WorkRptInfo getCurWorkRpt() {
        if (CollectionUtils.isNotEmpty(this.workRpt)) {
            for (WorkRptInfo workRptInfo : this.workRpt) {
                if (workRptInfo.getShow()) {
                    return workRptInfo;
                }
            }
        }
        // The new object is not added to workRpt, so each call returns a different, detached
        // instance.
        return new WorkRptInfo();
    }

    public ReportConfigInfo getReportConfig() {
        // The result depends on which work report is shown at call time; the same holds for
        // getRows and getColumns.
        return this.getCurWorkRpt().getReportConfig();
    }

    public List<RowFieldInfo> getRows() {
        return this.getCurWorkRpt().getRows();
    }

    public List<FieldInfo> getColumns() {
        return this.getCurWorkRpt().getColumns();
    }

    public ReportInfo getReportDetail() {
        return reportDetail;
    }

    public void setReportDetail(ReportInfo reportDetail) {
        this.reportDetail = reportDetail;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isPublishQuery() {
        return publishQuery;
    }

    public void setPublishQuery(boolean publishQuery) {
        this.publishQuery = publishQuery;
    }

    public Map<String, String> getDrillingDrl() {
        return drillingDrl;
    }

    public void setDrillingDrl(Map<String, String> drillingDrl) {
        this.drillingDrl = drillingDrl;
    }

    public List<FilterBo> getFilter() {
        return filter;
    }

    public void setFilter(List<FilterBo> filter) {
        this.filter = filter;
    }

    public VirtualConfigInfo getVirtualConfigInfo() {
        return virtualConfigInfo;
    }

    public void setVirtualConfigInfo(VirtualConfigInfo virtualConfigInfo) {
        this.virtualConfigInfo = virtualConfigInfo;
    }
}
