/*
 * Reduces each group of rows of a detail report with transposed columns into one output row.
 * reduce writes every row of the group into a single result row through the per-kind setters:
 * dimension, entity primitive index, aggregate index, transposed and order values. Each index
 * setter either copies through the calculate helper or, under total calculation, goes through
 * setCalculateResultRowX, which sends sum, avg or count to the matching helper method.
 * getResultRowMeta describes that output row. It lists the row-side dimension, entity primitive,
 * order and aggregate fields, then entity primitive, aggregate and preset index columns built for
 * each transpose value.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

public class DetailTransposeCalculateReduceGroupFunction extends AlgoxTransposeCalculateReduceGroupFunction {

    private static final long serialVersionUID = -903967119886581914L;

    public DetailTransposeCalculateReduceGroupFunction(RowFieldParser rowFieldParser, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        super(rowFieldParser, algoxCalculateReduceGroupDTO);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector c) {

        // One result row, sized to the helper's new row meta, is shared by every row of the group
        // and collected once after the loop, so each group yields exactly one output row whatever
        // its size.
        RowX resultRowX = new RowX(algoxCalculateHelper.getNewRowMetaFields().length);
        for (RowX rowX : rows) {
            // 设置维度数据
            setLatitudeResultRowX(resultRowX, rowX);
            // 设置实体原始指标数据
            setEntityPrimitiveIndexResultRowX(resultRowX, rowX);
            // 设置聚合指标数据
            setAggregateIndexResultRowX(resultRowX, rowX);
            // 设置转置字段数据
            setTransposeFieldResultRowX(resultRowX, rowX);
            // 设置排序字段数据
            setOrderResultRowX(resultRowX, rowX);
        }

        c.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {

        // 合计计算
        boolean totalCalculate = algoxCalculateReduceGroupDTO.isTotalCalculate();
        // 行合计信息
        RowSummaryInfo rowSummaryInfo = algoxCalculateReduceGroupDTO.getRowSummaryInfo();

        // The builder gets the same total flag and row summary info that the setters consult, so
        // the columns it declares line up with the values the setters write.
        return new RowMetaBuilder("1", totalCalculate, rowSummaryInfo, algoxCalculateHelper, algoxCalculateReduceGroupDTO)
                .createRowFieldBuilder(rowFieldBuilder -> rowFieldBuilder.addLatitudeField(algoxCalculateReduceGroupDTO.getRowLatitudeList())
                        .addEntityPrimitiveIndexField(algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList())
                        .addRowOrderLatitudeField(algoxCalculateReduceGroupDTO.getRowOrderFieldList())
                        .addAggregateIndexField(algoxCalculateReduceGroupDTO.getAggregateIndexFieldList()))
                .createTransposeFieldBuilder(rowFieldParser, algoxCalculateReduceGroupDTO.getTransposeConfigInfoList(),
                        algoxCalculateReduceGroupDTO.getTransposeDataList(),
                        (transposeDataList, fieldName, transposeFieldBuilder) -> transposeFieldBuilder.addEntityPrimitiveIndexField(transposeDataList, fieldName)
                                .addAggregateIndexField(transposeDataList, fieldName)
                                .addPresetIndexField(transposeDataList, fieldName))
                .buildRowMeta();
    }


    /**
     * 设置实体原始指标数据
     *
     * @param resultRowX 结果数据
     * @param rowX 计算数据
     */
    protected void setEntityPrimitiveIndexResultRowX(RowX resultRowX, RowX rowX) {

        // Without total calculation each value is handed to the helper as it is. With it, the row
        // summary function for the field's unique key is looked up with "sum" passed as the
        // default, and the value is routed through setCalculateResultRowX.
        for (AlgoXEntityPrimitiveIndexAlgoXField algoxEntityPrimitiveIndexAlgoxField : algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList()) {
            String algoXAliasExtend = algoxEntityPrimitiveIndexAlgoxField.getAlgoXAliasExtend();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                String calcFunction = getRowSummaryIndexFunction("sum", algoxEntityPrimitiveIndexAlgoxField.getUniqueKey());
                setCalculateResultRowX(calcFunction, resultRowX, rowX, algoXAliasExtend);
            } else {
                algoxCalculateHelper.setResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend);
            }
        }

    }


    /**
     * 设置聚合指标信息
     *
     * @param resultRowX 结果数据
     * @param rowX 计算数据
     */
    protected void setAggregateIndexResultRowX(RowX resultRowX, RowX rowX) {

        // Same branching as the entity primitive case, keyed by each aggregate field's own unique
        // key and alias extend.
        for (AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField : algoxCalculateReduceGroupDTO.getAggregateIndexFieldList()) {
            String algoXAliasExtend = algoxAggregateIndexAlgoxField.getAlgoXAliasExtend();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                String calcFunction = getRowSummaryIndexFunction("sum", algoxAggregateIndexAlgoxField.getUniqueKey());
                setCalculateResultRowX(calcFunction, resultRowX, rowX, algoXAliasExtend);
            } else {
                algoxCalculateHelper.setResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend);
            }
        }

    }

    /**
     * 设置转置字段信息
     *
     * @param resultRowX 结果数据
     * @param rowX 计算数据
     */
    @Override
    protected void setTransposeFieldResultRowX(RowX resultRowX, RowX rowX, List<ReportField> transposeValueFieldList, String transposeFieldPrefixStr) {
        RowMeta sourceRowMeta = getSourceRowMeta();
        for (ReportField reportField : transposeValueFieldList) {
            // Every transposed target column is named from the prefix, the β separator and the
            // field's alias extend: prefix P with alias A gives PβA.
            StringBuilder fieldBuilder = new StringBuilder(transposeFieldPrefixStr);
            String algoXAliasExtend = "";
            if (reportField instanceof EntityPrimitiveIndexField) {
                EntityPrimitiveIndexField entityPrimitiveIndexField = (EntityPrimitiveIndexField) reportField;
                algoXAliasExtend = rowFieldParser.getAlgoXAliasExtend(entityPrimitiveIndexField);
            }
            if (reportField instanceof AggregateIndexField) {
                AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                algoXAliasExtend = rowFieldParser.getAlgoXAliasExtend(aggregateIndexField);
            }
            // Only entity primitive and aggregate index fields receive an alias extend. Any other
            // field kind keeps the empty string and is skipped, so no value is written for it
            // here.
            if (HRStringUtils.isNotEmpty(algoXAliasExtend)) {
                String fieldName = fieldBuilder.append('β').append(algoXAliasExtend).toString();
                // 合计计算
                if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                    // Total calculation asks RowSummaryInfo directly for the function, with "sum"
                    // as the default, and writes into the β-named transposed column rather than
                    // the source alias.
                    String calFunction = RowSummaryInfo.getTotalCalFunction(reportField.getUniqueKey(), "sum", algoxCalculateReduceGroupDTO.getRowSummaryInfo());
                    setCalculateResultRowX(calFunction, resultRowX, rowX, algoXAliasExtend, fieldName);
                } else {
                    algoxCalculateHelper.setCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, fieldName);
                }
            }
        }
    }

    @Override
    protected void setCalculateResultRowX(String calcFunction, RowX resultRowX, RowX rowX, String algoXAliasExtend, String targetName) {

        // An empty function, or any name other than sum, avg or count, writes nothing. sum and avg
        // use the helper's detail-transpose variants with both source alias and target name, while
        // count touches only the target column and ignores the source row.
        if (HRStringUtils.isNotEmpty(calcFunction)) {
            RowMeta sourceRowMeta = getSourceRowMeta();
            if ("sum".equals(calcFunction)) {
                algoxCalculateHelper.setDetailTransposeSumCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, targetName);
            }
            if ("avg".equals(calcFunction)) {
                algoxCalculateHelper.setDetailTransposeAvgCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, targetName);
            }
            if ("count".equals(calcFunction)) {
                algoxCalculateHelper.setCountCalculateResult(resultRowX, targetName);
            }
        }
    }

}
