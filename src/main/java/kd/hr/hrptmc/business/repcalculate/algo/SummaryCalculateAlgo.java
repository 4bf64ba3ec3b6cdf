/*
 * Produces grouped summary totals for a report: calculate loads the plan's rows, and doCalculate
 * may add sub-organisation total rows. It then aggregates the rows through a PivotHelper and, when
 * column fields exist, spreads the aggregate over the queried column values before reordering.
 * When the query is split into segments, or a virtual entity is read in batches, each batch is
 * grouped on its own. The partial results are then unioned and grouped once more. Paging is passed
 * to the query, except for sub-organisation summaries, which are aggregated in full and paged
 * afterwards.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.QuerySegment;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 报表分组合计计算
 *
 */
public class SummaryCalculateAlgo extends CalculateAlgo {

    public SummaryCalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    /**
     * 报表计算逻辑
     * 树形展示包含下属方案计算逻辑
     */
    @Override
    public DataSet calculate(int start, int limit) {
        int pageStart = start;
        int pageLimit = limit;
        //树形展示 包含下属组织 计算方案全部数据
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // Totals that include sub-organisations need every row of the plan, so paging is
            // disabled here with -1 and applied to the finished result further down.
            pageStart = -1;
            pageLimit = -1;
        }
        DataSet dataSet = getData(pageStart, pageLimit);
        //分组合计计算逻辑
        DataSet calculateDataSet = this.doCalculate(dataSet, pageStart, pageLimit);
        //树形展示 只展示本级组织组织包含下属组织方案+分列
        if (isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            // The caller's page is cut only after the totals exist; for example, start 20 and
            // limit 10 return rows 20 to 29 of the aggregate. A negative start or a limit of zero
            // keeps the whole result.
            calculateDataSet = calculateDataSet.range(start, limit);
        }
        return renewFieldName(calculateDataSet);
    }

    /**
     * 分组合计计算
     *
     * @param dataSet 原始数据集
     */
    private DataSet doCalculate(DataSet dataSet, int start, int limit) {
        // Opens the timing section that logCost closes after the aggregation.
        calculateInfo.getCostTimeHelper().nestedStart();
        //处理包含下属组织合计
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // Only the flat layout gets extra sub-organisation rows at this point; the tree layout
        // skips this step.
        if (adminOrgSummaryInfo != null && !adminOrgSummaryInfo.getTreeShow() && adminOrgSummaryInfo.getIncludeSubOrg()) {
            dataSet = addAdminOrgIncludeSub(dataSet, adminOrgSummaryInfo);
        }
        DataSet rstDataSet;
        //分列计算逻辑
        List<ReportField> columnFieldList = this.getCalculateInfo().getColumnFieldList();
        if (CollectionUtils.isNotEmpty(columnFieldList)) {
            //针对列 查询值的类目
            List<Map<String, Object>> finalColListMap = queryLatitudeValList(columnFieldList);
            PivotHelper pivotHelper = new PivotHelper();
            pivotHelper.setAddCountField(this.isTotalCal());
            pivotHelper.setTotalCalculate(this.isTotalCal());
            pivotHelper.init(calculateInfo);
            pivotHelper.setFieldBiMap(fieldBiMap);
            // Aggregates without the dependent fields (false), which convert then spreads across
            // the column values; the branch below keeps them (true).
            DataSet rstDs = this.onlyGroupByAgg(dataSet, start, limit, false);
            //按照指定交叉逻辑重组
            rstDataSet = pivotHelper.convert(rstDs, finalColListMap);
        } else {
            rstDataSet = this.onlyGroupByAgg(dataSet, start, limit, true);
        }
        calculateInfo.getCostTimeHelper().logCost("algo_do_PivotHelper", "algo_do_PivotHelper");
        return this.reOrder(rstDataSet);
    }

    /**
     * 分组合计逻辑
     */
    private DataSet onlyGroupByAgg(DataSet dataSet, int start, int limit, boolean containDependField) {
        PivotHelper pivotHelper = new PivotHelper();
        pivotHelper.setAddCountField(this.isTotalCal());
        pivotHelper.setTotalCalculate(this.isTotalCal());
        //去重字段map
        pivotHelper.setFieldBiMap(fieldBiMap);
        //是否加上依赖字段
        pivotHelper.setContainDependField(containDependField);
        pivotHelper.init(calculateInfo);
        QuerySegment querySegment = getComplexObjContext().getQuerySegment();
        DataSet rstDataSet = null;
        DataSet copyDataSet = dataSet.copy();
        //虚拟实体分批逻辑
        if (getComplexObjContext().getVirtualEntity()) {
            return onlyVirtualGroupByAgg(pivotHelper,copyDataSet,start,limit);
        }
        if (querySegment == null) {
            //汇总分字段
            rstDataSet = groupBy(pivotHelper, copyDataSet);
        } else {
            // Batched results always carry the count field, whatever isTotalCal() returns.
            pivotHelper.setAddCountField(true);
            boolean loop = true;
            while (loop) {
                if (rstDataSet == null) {
                    rstDataSet = groupBy(pivotHelper, copyDataSet);
                } else {
                    //汇总分字段
                    rstDataSet = rstDataSet.union(groupBy(pivotHelper, copyDataSet));
                }
                // The next segment is read with the same start and limit and grouped on the next
                // pass; the loop stops after the segment for which hasNext() is false.
                if (querySegment.hasNext()) {
                    //如果分裂重新获取实时的数据
                    copyDataSet = getData(start, limit).copy();
                    if (isAdminOrgIncludeSub()) {
                        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
                        copyDataSet = addAdminOrgIncludeSub(copyDataSet, adminOrgSummaryInfo);
                    }
                } else {
                    loop = false;
                }
            }
            //合并后的数据再次汇总
            rstDataSet = merge(pivotHelper, rstDataSet);
        }
        //处理完才清除可变字段
        getComplexObjContext().clearAlterAbleField();
        return rstDataSet;
    }

    /**
     * Used for virtual entities. When isVirSummaryBatch holds, batches are grouped and refetched
     * until the summary query parameters report all data read, and the union is then merged as
     * with query segments. Otherwise a single groupBy is enough.
     */
    private DataSet onlyVirtualGroupByAgg(PivotHelper pivotHelper, DataSet copyDataSet,int start, int limit){
        //汇总分字段 支持虚拟实体分批查询
        DataSet rstDataSet = null;
        if (!isVirSummaryBatch(getComplexObjContext().getVirtualEntityQueryParamInfo())) {
            rstDataSet = groupBy(pivotHelper, copyDataSet);
        } else {
            pivotHelper.setAddCountField(true);
            boolean loop = true;
            while (loop) {
                if (rstDataSet == null) {
                    rstDataSet = groupBy(pivotHelper, copyDataSet);
                } else {
                    //汇总分字段
                    rstDataSet = rstDataSet.union(groupBy(pivotHelper, copyDataSet));
                }
                // The flag is tested only after a batch is grouped, so at least one batch is
                // always processed.
                if (!getComplexObjContext().getVirtualEntityQueryParamInfo().getSummaryQueryParamInfo().isAllData()) {
                    //如果分裂重新获取实时的数据
                    copyDataSet = getData(start, limit).copy();
                } else {
                    loop = false;
                }
            }
            //合并后的数据再次汇总
            rstDataSet = merge(pivotHelper, rstDataSet);
        }
        return rstDataSet;
    }

    private DataSet groupBy(PivotHelper pivotHelper, DataSet dataSet) {
        return pivotHelper.groupLatitudeCalPrimitive(dataSet);
    }

    private DataSet merge(PivotHelper pivotHelper, DataSet dataSet) {
        return pivotHelper.groupAfterMerge(dataSet).copy();
    }

}
