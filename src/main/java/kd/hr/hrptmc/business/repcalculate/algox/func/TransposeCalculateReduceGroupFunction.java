/*
 * Reduces each group of pivot rows into one output row and declares that row's layout. reduce
 * walks every row of the group. For each row it fills the dimension, entity primitive index,
 * aggregate index and preset index columns, then the transposed index columns and the order
 * dimensions, all into one shared result row that is emitted once after the loop. When the DTO
 * marks a total calculation, each index's own calculation function is swapped for the row-summary
 * function looked up by the field's unique key. getResultRowMeta describes the same row-side and
 * transposed columns.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 透视计算归并
 */
public class TransposeCalculateReduceGroupFunction extends AlgoxTransposeCalculateReduceGroupFunction {
    private static final long serialVersionUID = -9039671198806581914L;


    public TransposeCalculateReduceGroupFunction(RowFieldParser parser,
                                                 AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        super(parser, algoxCalculateReduceGroupDTO);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // One result row per group, sized from the helper's new row meta; every input row of the
        // group writes into this same object, so what a column holds after the loop depends on how
        // each setter combines repeated writes.
        RowX resultRowX = new RowX(algoxCalculateHelper.getNewRowMetaFields().length);
        for (RowX rowX : iterable) {
            // 维度字段
            this.setLatitudeResultRowX(resultRowX, rowX);
            // 实体原生指标
            this.setEntityPrimitiveIndexResultRowX(resultRowX, rowX);
            // 聚合指标
            this.setAggregateIndexResultRowX(resultRowX, rowX);
            // 系统指标
            this.setPresetIndexResultRowX(resultRowX, rowX);

            // 透视指标
            this.setTransposeFieldResultRowX(resultRowX, rowX);
            // 排序维度
            this.setOrderResultRowX(resultRowX, rowX);
        }
        // Collected only after the whole group is consumed, so each call emits exactly one row; a
        // group with no rows yields the row untouched by any setter.
        collector.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        boolean isTotal = algoxCalculateReduceGroupDTO.isTotalCalculate();
        RowSummaryInfo summaryInfo = algoxCalculateReduceGroupDTO.getRowSummaryInfo();
        // Row-side columns come from the DTO's dimension, entity primitive, aggregate,
        // order-dimension and preset lists. The lambda then adds entity primitive, aggregate and
        // preset index columns for each transpose data list and field name that the transpose
        // builder supplies, the same three index kinds that setTransposeFieldResultRowX below
        // writes.
        return new RowMetaBuilder("0", isTotal, summaryInfo, algoxCalculateHelper, algoxCalculateReduceGroupDTO)
                .createRowFieldBuilder(rowFieldBuilder -> rowFieldBuilder
                        .addLatitudeField(algoxCalculateReduceGroupDTO.getRowLatitudeList())
                        .addEntityPrimitiveIndexField(algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList())
                        .addAggregateIndexField(algoxCalculateReduceGroupDTO.getAggregateIndexFieldList())
                        .addRowOrderLatitudeField(algoxCalculateReduceGroupDTO.getRowOrderFieldList())
                        .addPresetIndexField(algoxCalculateReduceGroupDTO.getPresetIndexFieldList()))
                .createTransposeFieldBuilder(rowFieldParser, algoxCalculateReduceGroupDTO.getTransposeConfigInfoList(),
                        algoxCalculateReduceGroupDTO.getTransposeDataList(),
                        (transposeDataList, fieldName, transposeFieldBuilder)
                                -> transposeFieldBuilder.addEntityPrimitiveIndexField(transposeDataList, fieldName)
                        .addAggregateIndexField(transposeDataList, fieldName)
                        .addPresetIndexField(transposeDataList, fieldName))
                .buildRowMeta();
    }

    /**
     * Writes each entity primitive index of the row with the field's AlgoX alias extend as both
     * source and target column; in total mode the field's calculation function is replaced by the
     * row-summary function keyed on its unique key, not on the alias.
     */
    protected void setEntityPrimitiveIndexResultRowX(RowX resultRowX, RowX rowX) {
        for (AlgoXEntityPrimitiveIndexAlgoXField algoxEntityPrimitiveIndexAlgoxField : algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList()) {
            String calculateFunction = algoxEntityPrimitiveIndexAlgoxField.getEntityPrimitiveIndexField().getCalcFunction();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                calculateFunction = getRowSummaryIndexFunction(calculateFunction, algoxEntityPrimitiveIndexAlgoxField.getUniqueKey());
            }
            this.setCalculateResultRowX(calculateFunction, resultRowX, rowX,
                    algoxEntityPrimitiveIndexAlgoxField.getAlgoXAliasExtend());
        }
    }

    /**
     * Same flow as the entity primitive indexes, applied to the aggregate index list: calculation
     * function, optional swap for the row-summary function in total mode, then alias extend as
     * source and target.
     */
    protected void setAggregateIndexResultRowX(RowX resultRowX, RowX rowX) {
        for (AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField : algoxCalculateReduceGroupDTO.getAggregateIndexFieldList()) {
            String calculateFunction = algoxAggregateIndexAlgoxField.getAggregateIndexField().getCalcFunction();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                calculateFunction = getRowSummaryIndexFunction(calculateFunction, algoxAggregateIndexAlgoxField.getUniqueKey());
            }
            this.setCalculateResultRowX(calculateFunction, resultRowX, rowX, algoxAggregateIndexAlgoxField.getAlgoXAliasExtend());
        }
    }

    /**
     * Preset index values arrive already calculated, so outside total mode they go through the
     * helper's preset-index average path with the alias as both source and target column; in total
     * mode they are recalculated with the row-summary function like the other indexes.
     */
    protected void setPresetIndexResultRowX(RowX resultRowX, RowX rowX) {
        // 只处理源行元数据里包含的字段
        for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField : algoxCalculateReduceGroupDTO.getPresetIndexFieldList()) {
            // Linear scan of the source row meta for a column whose alias equals the field's alias
            // extend; it runs for every preset field on every input row, and fields absent from
            // the source are skipped instead of written.
            boolean hasField = Arrays.stream(sourceRowMeta.getFields()).anyMatch(field ->
                    HRStringUtils.equals(algoxPresetIndexAlgoxField.getAlgoXAliasExtend(), field.getAlias()));
            if (!hasField) {
                continue;
            }
            // 已经是算好的值,直接取
            String alias = algoxPresetIndexAlgoxField.getAlgoXAliasExtend();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                String calculateFunction = algoxPresetIndexAlgoxField.getPresetIndexField().getCalcFunction();
                String sumFunction = getRowSummaryIndexFunction(calculateFunction, algoxPresetIndexAlgoxField.getUniqueKey());
                this.setCalculateResultRowX(sumFunction, resultRowX, rowX, algoxPresetIndexAlgoxField.getAlgoXAliasExtend());
                continue;
            }
            algoxCalculateHelper.setAvgCalculateResultRowXForPreIndex(this.getSourceRowMeta(), resultRowX, rowX,
                    alias, alias);
        }
    }

    /**
     * Writes the transposed index columns for one prefix. Each target column name is the prefix,
     * then 'β', then the field's AlgoX alias extend, so prefix P and alias a1 give Pβa1, while the
     * value is read from the column named by the alias extend alone. Only entity primitive,
     * aggregate and preset index fields are handled; fields of any other type are passed over.
     */
    @Override
    protected void setTransposeFieldResultRowX(RowX resultRowX, RowX rowX, List<ReportField> transposeValueFieldList, String transposeFieldPrefixStr) {
        RowMeta sourceRowMeta = this.getSourceRowMeta();
        for (ReportField reportField : transposeValueFieldList) {
            // A fresh builder per field is needed because append mutates it; reusing one would
            // chain the names of earlier fields into later ones.
            StringBuilder fieldBuilder = new StringBuilder(transposeFieldPrefixStr);
            // 实体原生指标
            if (reportField instanceof EntityPrimitiveIndexField) {
                EntityPrimitiveIndexField entityPrimitiveIndexField = (EntityPrimitiveIndexField) reportField;
                String uniqueKey = rowFieldParser.getAlgoXAliasExtend(entityPrimitiveIndexField);
                String function = entityPrimitiveIndexField.getCalcFunction();
                if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                    // The summary function is looked up by the report field's unique key, while
                    // the source column is addressed by the alias extend.
                    function = getRowSummaryIndexFunction(function, reportField.getUniqueKey());
                }
                String resultField = fieldBuilder.append('β').append(uniqueKey).toString();
                // 获取结果字段
                this.setCalculateResultRowX(function, resultRowX, rowX, uniqueKey, resultField);
                continue;
            }
            // 聚合指标
            if (reportField instanceof AggregateIndexField) {
                AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                String uniqueKey = rowFieldParser.getAlgoXAliasExtend(aggregateIndexField);
                String function = aggregateIndexField.getCalcFunction();
                if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                    function = getRowSummaryIndexFunction(function, reportField.getUniqueKey());
                }
                String resultField = fieldBuilder.append('β').append(uniqueKey).toString();
                // 获取结果字段
                this.setCalculateResultRowX(function, resultRowX, rowX, uniqueKey, resultField);
                // 系统指标
            } else if (reportField instanceof PresetIndexField) {
                PresetIndexField presetIndexField = (PresetIndexField) reportField;
                // 需要按algoXAliasExtend去取，这个值不可以乱传。
                String uniqueKey = rowFieldParser.getAlgoXAliasExtend(presetIndexField);
                String resultField = fieldBuilder.append('β').append(uniqueKey).toString();
                // As in setPresetIndexResultRowX, total mode recalculates with the summary
                // function; otherwise the precomputed value goes through the helper's preset-index
                // average path, here with the source meta fetched once before the loop.
                if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                    String function = presetIndexField.getCalcFunction();
                    function = getRowSummaryIndexFunction(function, presetIndexField.getUniqueKey());
                    this.setCalculateResultRowX(function, resultRowX, rowX, uniqueKey, resultField);
                    continue;
                }
                // 已经是算好的值,直接取
                algoxCalculateHelper.setAvgCalculateResultRowXForPreIndex(sourceRowMeta, resultRowX, rowX,
                        uniqueKey, resultField);
            }
        }
    }

}
