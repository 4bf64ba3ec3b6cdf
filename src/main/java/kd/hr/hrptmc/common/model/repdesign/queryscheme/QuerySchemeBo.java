/*
 * Holds one saved query scheme: its id, the id of the report management record it belongs to, its
 * name, and the ordered list of QuerySchemeValueBo conditions, each of which holds the
 * QuerySchemeFieldBo it applies to.
 */
package kd.hr.hrptmc.common.model.repdesign.queryscheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved query scheme of a report.
 */
public class QuerySchemeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String reportManageId;

    private String schemeName;

    /**
     * Begins empty and non-null; the setter stores the given list by reference.
     */
    private List<QuerySchemeValueBo> querySchemeList = new ArrayList<>(10);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportManageId() {
        return reportManageId;
    }

    public void setReportManageId(String reportManageId) {
        this.reportManageId = reportManageId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public List<QuerySchemeValueBo> getQuerySchemeList() {
        return querySchemeList;
    }

    public void setQuerySchemeList(List<QuerySchemeValueBo> querySchemeList) {
        this.querySchemeList = querySchemeList;
    }
}
