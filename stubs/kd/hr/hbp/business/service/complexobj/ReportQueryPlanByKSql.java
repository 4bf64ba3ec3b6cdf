// Stand-in for the HR module's KSQL query plan (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * Runs the context's query over the data layer and returns the rows with one column per field
 * alias; when the query is ordered, {@value ComplexQueryEngine#SORT_INDEX} holds each row's
 * position in the whole ordered result.
 */
public class ReportQueryPlanByKSql extends IReportQueryPlan {

    public ReportQueryPlanByKSql(HRComplexObjContext context) {
        super(context);
    }

    protected ComplexQueryEngine engine() {
        return new ComplexQueryEngine(context);
    }

    @Override
    public DataSet queryDataSet() {
        return queryDataSet(-1, -1);
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        ComplexQueryEngine engine = engine();
        return engine.toDataSet(engine.pageRows(start, limit), engine.columns(engine.isOrdered(), false), null);
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        return queryMap(-1, -1);
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        ComplexQueryEngine engine = engine();
        return engine.toMaps(engine.pageRows(start, limit), engine.columns(engine.isOrdered(), false));
    }

    @Override
    public long queryDataCount(int start, int limit) {
        return engine().count();
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        return engine().dimensionData();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return engine().orderFields();
    }
}
