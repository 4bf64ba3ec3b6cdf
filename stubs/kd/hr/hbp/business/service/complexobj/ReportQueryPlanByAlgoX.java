// Stand-in for the HR module's AlgoX query plan (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.hr.hbp.business.service.complexobj.algox.AlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.paging.Partition;

/**
 * Runs the context's query for the AlgoX engine. Columns can carry AlgoX names (a "." becomes
 * {@value AlgoXFieldInfo#DOC_SPLIT}); a custom sort adds its rank column (see
 * {@link #getOrderFields()}). Each page read is recorded as a partition of the context.
 */
public class ReportQueryPlanByAlgoX extends IReportQueryPlan {

    private final AlgoXQueryService algoXQueryService;

    public ReportQueryPlanByAlgoX(HRComplexObjContext context) {
        super(context);
        this.algoXQueryService = new AlgoXQueryService(context);
    }

    public AlgoXQueryService getAlgoXQueryService() {
        return algoXQueryService;
    }

    @Override
    public DataSet queryDataSet() {
        return queryDataSet(-1, -1, true);
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        return queryDataSet(start, limit, true);
    }

    /** The page with original aliases, or with AlgoX names when originalAlias is false. */
    public DataSet queryDataSet(int start, int limit, boolean originalAlias) {
        ComplexQueryEngine engine = new ComplexQueryEngine(context);
        List<Map<String, Object>> rows = engine.pageRows(start, limit);
        recordPartition(start, rows.size());
        return engine.toDataSet(rows, engine.columns(false, true),
                originalAlias ? null : AlgoXFieldInfo::replaceAlgoxAlias);
    }

    /** The page as a DataSetX (AlgoX names) in this plan's job session. */
    public DataSetX query4DataSetX(int start, int limit) {
        DataSet dataSet = queryDataSet(start, limit, false);
        return algoXQueryService.getAlgoXOutputHelper().getSession().fromInput(new DataSetInput(dataSet));
    }

    private void recordPartition(int start, int count) {
        List<Partition> partitions = context.getPartitions();
        long from = Math.max(start, 0);
        if (partitions != null) {
            for (Partition partition : partitions) {
                if (partition.getStart() == from) {
                    partition.setCount(count);
                    return;
                }
            }
            partitions.add(new Partition(partitions.size(), from, count));
        }
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        return queryMap(-1, -1);
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        ComplexQueryEngine engine = new ComplexQueryEngine(context);
        return engine.toMaps(engine.pageRows(start, limit), engine.columns(false, false));
    }

    @Override
    public long queryDataCount(int start, int limit) {
        return new ComplexQueryEngine(context).count();
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        return new ComplexQueryEngine(context).dimensionData();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return new ComplexQueryEngine(context).orderFields();
    }
}
