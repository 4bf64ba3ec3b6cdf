// Stand-in for the HR module's report query plan base (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * A way of running the query a complex-object context describes. A start below 0 or a limit of
 * 0 or less reads everything; in query mode "2" a page is a page of groups.
 */
public abstract class IReportQueryPlan {

    protected final HRComplexObjContext context;

    protected IReportQueryPlan(HRComplexObjContext context) {
        this.context = context;
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    public abstract DataSet queryDataSet();

    public abstract DataSet queryDataSet(int start, int limit);

    public abstract List<Map<String, Object>> queryMap();

    public abstract List<Map<String, Object>> queryMap(int start, int limit);

    /** Number of rows (groups in query mode "2"). */
    public abstract long queryDataCount(int start, int limit);

    /** Distinct value combinations of the group fields, in result order. */
    public abstract List<Map<String, DimensionData>> queryDimensionData();

    /** How the result is ordered. */
    public abstract List<OrderField> getOrderFields();
}
