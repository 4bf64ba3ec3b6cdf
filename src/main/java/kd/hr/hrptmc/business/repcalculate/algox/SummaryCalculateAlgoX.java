/*
 * Computes summary reports on AlgoX data. calculateX picks a row-only path or a column path from
 * the parser, groups rows by the row dimension aliases, reduces each group with the row or column
 * reduce function, and then sorts. When the admin-org summary includes sub-orgs, the caller's page
 * is not passed to the source query. Paging is instead applied after grouping, on the computed
 * result.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.ColumnCalculateReduceGroupFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.RowCalculateReduceGroupFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 行计算
 */

public class SummaryCalculateAlgoX extends CalculateAlgoX {

    private static final Log LOGGER = LogFactory.getLog(SummaryCalculateAlgoX.class);

    public SummaryCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    @Override
    public DataSet calculate(int start, int limit) {
        // pageStart and pageLimit start as the caller's page. start and limit themselves stay
        // unchanged for the paging after grouping.
        int pageStart = start;
        int pageLimit = limit;
        // 开启了包含子组织，分组之后 再分页
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // Including sub-orgs requires grouping over all source rows, so -1 is passed to the
            // query for both start and limit instead of the caller's page.
            pageStart = -1;
            pageLimit = -1;

        }
        // 分页方式 查询数据
        DataSetX dataSetX = super.queryOriginalDataSetX(pageStart, pageLimit);
        // 进行计算
        dataSetX = calculateX(dataSetX, false);
        // 开启了包含子组织，分组之后 再分页
        if (isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            // Applied only with sub-org inclusion, when notOnlyGroupByOrg holds and the page is
            // valid, that is start >= 0 and limit > 0.
            dataSetX.top(start + limit);
        }

        // 得到计算的数据集
        DataSet dataSet = getAfterCalculateDataSet(dataSetX, true);
        // 需要内存分页，内存中第一页，内存中页面大小
        if (isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            // The page is cut from the computed result in memory. For start 20 and limit 10, range
            // keeps 10 rows beginning at offset 20.
            dataSet = dataSet.range(start, limit);
        }

        return dataSet;
    }

    @Override
    protected DataSetX calculateX(DataSetX dataSetX, boolean isTotalCalculate) {
        // nestedStart pairs with the logCost call below, timing the whole calculation under
        // "algoX_calculateX".
        calculateInfo.getCostTimeHelper().nestedStart();
        // With only row fields, the simple path runs. Otherwise, if column fields exist, the
        // column data is built and the column path runs. If neither holds, the data set is
        // returned uncalculated.
        if (calculateAlgoxParser.onlyRowField()) {
            dataSetX = doSimpleCalculate(dataSetX, isTotalCalculate);
        } else if (calculateAlgoxParser.existsColumnField()){
            // 列数据生成
            List<Map<String, Object>> columnData = calculateAlgoxParser.getColFieldParser()
                    .createColumnData(calculateInfo);
            dataSetX = doColumnCalculate(dataSetX, columnData, isTotalCalculate);
        }
        calculateInfo.getCostTimeHelper().logCost("algoX_calculateX", "algoX_calculateX");
        return dataSetX;
    }

    /**
     * Row-only calculation. It builds the DTO from the row parser's "WithDp" index lists and the
     * row summary and transfer settings, then groups and reduces with
     * RowCalculateReduceGroupFunction.
     */
    private DataSetX doSimpleCalculate(DataSetX dataSetX, boolean isTotalCalculate) {

        // 行解析对象
        RowFieldParser rowFieldParser = calculateAlgoxParser.getRowFieldParser();
        // 纬度行字段
        List<AlgoXCalculateAlgoXField> rowLatitudeFieldList = rowFieldParser.getLatitudeFieldList();
        AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO = new AlgoxCalculateReduceGroupDTO()
                // 行纬度字段
                .setRowLatitudeList(rowLatitudeFieldList)
                // 行排序
                .setRowOrderFieldList(rowFieldParser.getRowOrderFieldList())
                // 实体指标
                .setEntityPrimitiveIndexFieldList(rowFieldParser.getEntityPrimitiveIndexFieldListWithDp())
                // 聚合指标
                .setAggregateIndexFieldList(rowFieldParser.getAggregateIndexFieldListWithDp())
                // 预设指标
                .setPresetIndexFieldList(rowFieldParser.getPresetIndexFieldListWithDp())
                // 总计计算
                .setTotalCalculate(isTotalCalculate)
                // 行汇总信息
                .setRowSummaryInfo(this.calculateInfo.getRowSummaryInfo())
                // 是否转译
                .setTransferField(this.calculateInfo.isTransferField());

        if (rowLatitudeFieldList.size() > 0) {
            AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
            // The grouping aliases come from getGroupByAlgoXAliasExtendArr, not from the
            // transpose-config variant used by the pivot classes.
            String[] rowLatitudeFieldOrderByArr = calculateAlgoxParser
                    .getGroupByAlgoXAliasExtendArr(rowLatitudeFieldList);
            // 包含子组织处理
            if (isAdminOrgIncludeSub()) {
                // Sub-org handling is applied to the source rows before groupBy, so the grouping
                // sees its output.
                dataSetX = addAdminOrgIncludeSub(dataSetX, adminOrgSummaryInfo);
            }
            // The grouping aliases and their count are logged at info level on every grouped
            // calculation.
            LOGGER.info("SummaryCalculateAlgoX_distinct_fields_{}", Arrays.toString(rowLatitudeFieldOrderByArr));
            LOGGER.info("SummaryCalculateAlgoX_distinct_field_count_{}", rowLatitudeFieldOrderByArr.length);

            dataSetX = dataSetX.groupBy(rowLatitudeFieldOrderByArr)
                    .reduceGroup(new RowCalculateReduceGroupFunction(algoxCalculateReduceGroupDTO));
            dataSetX = addOrderBy(dataSetX);
        } else {
            // Without row dimension fields, all rows are reduced as one group and no ordering is
            // added.
            dataSetX = dataSetX
                    .reduceGroup(new RowCalculateReduceGroupFunction(algoxCalculateReduceGroupDTO));
        }
        return dataSetX;
    }

    /**
     * 列计算
     */
    private DataSetX doColumnCalculate(DataSetX dataSetX, List<Map<String, Object>> columnData, boolean isTotalCalculate) {
        // 行解析对象
        RowFieldParser rowFieldParser = calculateAlgoxParser.getRowFieldParser();
        // 列纬度字段
        List<AlgoXCalculateAlgoXField> colLatitudeFieldList = calculateAlgoxParser.getColFieldParser()
                .getLatitudeFieldList();
        // 纬度行字段
        List<AlgoXCalculateAlgoXField> rowLatitudeFieldList = rowFieldParser.getLatitudeFieldList();

        // Unlike the simple path, this DTO uses the plain index lists and adds the column
        // dimension fields, column summary info and the generated column data. It does not set the
        // transfer flag.
        AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO = new AlgoxCalculateReduceGroupDTO()
                // 行纬度字段
                .setRowLatitudeList(rowLatitudeFieldList)
                // 行排序
                .setRowOrderFieldList(rowFieldParser.getRowOrderFieldList())
                // 实体指标
                .setEntityPrimitiveIndexFieldList(rowFieldParser.getEntityPrimitiveIndexFieldList())
                // 聚合指标
                .setAggregateIndexFieldList(rowFieldParser.getAggregateIndexFieldList())
                // 预设指标
                .setPresetIndexFieldList(rowFieldParser.getPresetIndexFieldList())
                // 列纬度字段
                .setColumnLatitudeList(colLatitudeFieldList)
                // 列汇总信息
                .setColumnSummaryInfo(this.calculateInfo.getColumnSummaryInfo())
                // 列数据
                .setColumnDataList(columnData)
                // 总计计算
                .setTotalCalculate(isTotalCalculate)
                // 行汇总信息
                .setRowSummaryInfo(this.calculateInfo.getRowSummaryInfo());

        // The branching matches the simple path: sub-org handling, then grouping by row aliases,
        // reducing with ColumnCalculateReduceGroupFunction and sorting. Without row dimension
        // fields, there is a single reduce and no sort.
        if (rowLatitudeFieldList.size() > 0) {
            AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
            String[] rowLatitudeFieldOrderByArr = calculateAlgoxParser
                    .getGroupByAlgoXAliasExtendArr(rowLatitudeFieldList);
            // 包含子组织处理
            if (isAdminOrgIncludeSub()) {
                dataSetX = addAdminOrgIncludeSub(dataSetX, adminOrgSummaryInfo);
            }
            LOGGER.info("SummaryCalculateAlgoX_distinct_fields_{}", Arrays.toString(rowLatitudeFieldOrderByArr));
            LOGGER.info("SummaryCalculateAlgoX_distinct_field_count_{}", rowLatitudeFieldOrderByArr.length);
            dataSetX = dataSetX.groupBy(rowLatitudeFieldOrderByArr)
                    .reduceGroup(new ColumnCalculateReduceGroupFunction(algoxCalculateReduceGroupDTO));
            dataSetX = addOrderBy(dataSetX);
        } else {
            dataSetX = dataSetX
                    .reduceGroup(new ColumnCalculateReduceGroupFunction(algoxCalculateReduceGroupDTO));
        }
        return dataSetX;
    }

}
