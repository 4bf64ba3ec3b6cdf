/*
 * Serves a report query plan for an analysis object's pivot view. Dataset queries go to
 * AnalyseObjectPivotService, and in AlgoX mode their rows pass through
 * AfterAnObjPivotQueryMapFunction. Map queries, dimension data and order fields go to an inner
 * plan that is chosen once in the constructor. Row counts are computed by reading the full pivot
 * dataset, either as grouped rows or as raw rows.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByAlgoX;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByKSql;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByService;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanProxyFactory;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrptmc.business.repcalculate.algox.func.algo.AfterAnObjPivotQueryMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.algo.AnObjPivotDateSplitMapFunction;

/**
 * hrptmc_analyseobject 分析对象透视表视图查询计划
 *
 */
public class AnObjPivotQueryPlan extends IReportQueryPlan {

    private final AnalyseObjectPivotService anObjPivotService;

    private final HRComplexObjContext context;

    private final boolean isAlgoX;

    private final IReportQueryPlan reportQueryPlan;

    public AnObjPivotQueryPlan(AnalyseObjectPivotService anObjPivotService, HRComplexObjContext context,
                               boolean isAlgoX) {
        super(context);
        this.anObjPivotService = anObjPivotService;
        this.context = context;
        this.isAlgoX = isAlgoX;
        // Chosen after context and isAlgoX are assigned, because the selection reads both of them.
        reportQueryPlan = this.getReportQueryPlan(this.context, this.isAlgoX);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet queryDataSet() {
        // Passes -1 for both start and limit rather than a page window.
        DataSet dataSet = anObjPivotService.queryAnObjPivotDataset(-1, -1);
        if (isAlgoX) {
            // Only in AlgoX mode are rows remapped, using a function built from the dataset's own
            // row meta.
            dataSet = dataSet.map(new AfterAnObjPivotQueryMapFunction(dataSet.getRowMeta()));
        }
        return dataSet;
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        DataSet dataSet = anObjPivotService.queryAnObjPivotDataset(start, limit);
        if (isAlgoX) {
            dataSet = dataSet.map(new AfterAnObjPivotQueryMapFunction(dataSet.getRowMeta()));
        }
        return dataSet;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> queryMap() {
        return reportQueryPlan.queryMap();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> queryMap(int start, int limit) {
        return reportQueryPlan.queryMap(start, limit);
    }

    /**
     * start and limit are not used here. The count always comes from the unpaged queryDataSet, so
     * it includes the AlgoX remap when that mode is on.
     */
    @Override
    public long queryDataCount(int start, int limit) {
        int count = 0;
        try (final DataSet dataSet = this.queryDataSet()) {

            List<HRComplexObjFieldInfo> groupFieldList = this.context.getGroupFieldList();
            if (!groupFieldList.isEmpty()) {
                // Group columns use the alias with every "!" replaced by "_"; for example the
                // alias "dept!name" becomes the group column "dept_name".
                String[] groupFields = groupFieldList.stream().map(fieldInfo -> {
                    if (fieldInfo.getAlias().contains("!")) {
                        return fieldInfo.getAlias().replace("!", "_");
                    }
                    return fieldInfo.getAlias();
                }).toArray(String[]::new);
                // Rows go through AnObjPivotDateSplitMapFunction before grouping. The count is
                // then the number of distinct groups, not the number of raw rows.
                try (DataSet dataSet1 = dataSet.map(new AnObjPivotDateSplitMapFunction(dataSet.getRowMeta()))) {
                    final GroupbyDataSet groupbyDataSet = dataSet1.groupBy(groupFields);
                    try (final DataSet finish = groupbyDataSet.finish()) {
                        for (final Row row : finish) {
                            count++;
                        }
                    }
                }

            } else {
                // With no group fields, every row of the dataset is counted one by one.
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        return reportQueryPlan.queryDimensionData();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return reportQueryPlan.getOrderFields();
    }

    @ExcludeFromJacocoGeneratedReport
    private IReportQueryPlan getReportQueryPlan(HRComplexObjContext context, boolean isAlgoX) {
        final IReportQueryPlan reportQueryPlan;
        // The virtual-entity check comes first, so a virtual entity always uses the service plan
        // whatever isAlgoX is. The other two plans are wrapped by ReportQueryPlanProxyFactory.
        if (context.getVirtualEntity()) {// 虚拟实体，走服务
            reportQueryPlan = new ReportQueryPlanByService(context);
        } else if (isAlgoX) {// 算法X
            reportQueryPlan = ReportQueryPlanProxyFactory
                    .getProxyInstance(new ReportQueryPlanByAlgoX(context));
        } else {// 走ksql
            reportQueryPlan = ReportQueryPlanProxyFactory
                    .getProxyInstance(new ReportQueryPlanByKSql(context));
        }
        return reportQueryPlan;
    }
}
