// Stand-in for the HR module's complex-object query service (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * Runs a complex-object query through the plan the context calls for: the virtual entity service
 * for a virtual entity, the KSQL plan otherwise.
 */
public class ReportQueryService {

    private final IReportQueryPlan plan;

    public ReportQueryService(HRComplexObjContext context) {
        this.plan = Boolean.TRUE.equals(context.getVirtualEntity()) ? new ReportQueryPlanByService(context)
                : ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByKSql(context));
    }

    public DataSet queryDataSet() {
        return plan.queryDataSet();
    }

    public DataSet queryDataSet(int start, int limit) {
        return plan.queryDataSet(start, limit);
    }

    public List<Map<String, Object>> queryMap() {
        return plan.queryMap();
    }

    public List<Map<String, Object>> queryMap(int start, int limit) {
        return plan.queryMap(start, limit);
    }

    public long queryDataCount(int start, int limit) {
        return plan.queryDataCount(start, limit);
    }

    public List<Map<String, DimensionData>> queryDimensionData() {
        return plan.queryDimensionData();
    }

    public List<OrderField> getOrderFields() {
        return plan.getOrderFields();
    }
}
