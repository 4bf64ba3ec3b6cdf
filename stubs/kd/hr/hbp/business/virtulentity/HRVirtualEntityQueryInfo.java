// Stand-in for the HR module's query-entity based virtual entity query (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.virtulentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

/**
 * A query over a query entity: the fields (comma separated paths), filters, order ("a asc,b
 * desc") and page (a limit of 0 or less reads all).
 */
public class HRVirtualEntityQueryInfo {

    private QueryEntityType queryEntityType;

    private String queryFields;

    private int start;

    private int limit = -1;

    private String orderBys;

    private List<QFilter> whereQFilters = new ArrayList<>(4);

    private List<QFilter> onQFilters = new ArrayList<>(4);

    private long reportId;

    public QueryEntityType getQueryEntityType() {
        return queryEntityType;
    }

    public void setQueryEntityType(QueryEntityType queryEntityType) {
        this.queryEntityType = queryEntityType;
    }

    public String getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String queryFields) {
        this.queryFields = queryFields;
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

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public List<QFilter> getWhereQFilters() {
        return whereQFilters;
    }

    public void setWhereQFilters(List<QFilter> whereQFilters) {
        this.whereQFilters = whereQFilters;
    }

    public List<QFilter> getOnQFilters() {
        return onQFilters;
    }

    public void setOnQFilters(List<QFilter> onQFilters) {
        this.onQFilters = onQFilters;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
}
