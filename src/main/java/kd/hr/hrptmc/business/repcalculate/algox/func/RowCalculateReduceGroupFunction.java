/*
 * Computes row-direction values for a report group. reduce walks every input row of the group and
 * lets each setter write dimension, entity primitive index, aggregate index, preset index and
 * order values into one shared result row, then emits that single row. The result layout comes
 * from getResultRowMeta through RowMetaBuilder using the same field lists, while the result row's
 * width comes from the helper's new field array, so both must describe the same columns. When
 * total calculation is on, each index's own calculation function is replaced by the row summary
 * function for its unique key.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;

/**
 * 横向运算
 *
 */
public class RowCalculateReduceGroupFunction extends AlgoxCalculateReduceGroupFunction {

    private static final long serialVersionUID = -7697352627276779808L;

    public RowCalculateReduceGroupFunction(AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        super(algoxCalculateReduceGroupDTO);
    }

    @Override
    public void reduce(final Iterable<RowX> iterable, Collector collector) {
        // One result row is shared by all rows of the group and emitted once after the loop, so an
        // empty group still emits a row with nothing set.
        final RowX resultRowX = new RowX(algoxCalculateHelper.getNewRowMetaFields().length);

        for (RowX rowX : iterable) {
            setLatitudeResultRowX(resultRowX, rowX);
            setEntityPrimitiveIndexResultRowX(resultRowX, rowX);
            setAggregateIndexResultRowX(resultRowX, rowX);
            setPresetIndexResultRowX(resultRowX, rowX);
            // 根据指标的排序维度确定值
            setOrderResultRowX(resultRowX, rowX);
        }

        collector.collect(resultRowX);
    }

    /**
     * Field groups are added in the same order in which reduce fills them: dimensions, entity
     * primitive indexes, aggregate indexes, preset indexes, then row order fields.
     */
    @Override
    public RowMeta getResultRowMeta() {
        boolean isTotalCalculate = algoxCalculateReduceGroupDTO.isTotalCalculate();
        RowSummaryInfo rowSummaryInfo = algoxCalculateReduceGroupDTO.getRowSummaryInfo();
        // totalCalcKey默认为0
        return new RowMetaBuilder("0", isTotalCalculate, rowSummaryInfo, algoxCalculateHelper, algoxCalculateReduceGroupDTO)
                .createRowFieldBuilder(rowFieldBuilder -> rowFieldBuilder.addLatitudeField(algoxCalculateReduceGroupDTO.getRowLatitudeList())
                        .addEntityPrimitiveIndexField(algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList())
                        .addAggregateIndexField(this.algoxCalculateReduceGroupDTO.getAggregateIndexFieldList())
                        .addPresetIndexField(this.algoxCalculateReduceGroupDTO.getPresetIndexFieldList())
                        .addRowOrderLatitudeField(this.algoxCalculateReduceGroupDTO.getRowOrderFieldList())
                )
                .buildRowMeta();
    }

    @Override
    protected void setEntityPrimitiveIndexResultRowX(RowX resultRowX, RowX rowX) {
        for (AlgoXEntityPrimitiveIndexAlgoXField algoxEntityPrimitiveIndexAlgoxField : this.algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList()) {
            String calcFunction = algoxEntityPrimitiveIndexAlgoxField.getEntityPrimitiveIndexField().getCalcFunction();
            // In total calculation, the function is looked up from the row summary settings by
            // unique key, so totals follow the summary setting rather than the index definition.
            if (this.algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                calcFunction = getRowSummaryIndexFunction(calcFunction, algoxEntityPrimitiveIndexAlgoxField.getUniqueKey());
            }
            setCalculateResultRowX(calcFunction, resultRowX, rowX, algoxEntityPrimitiveIndexAlgoxField.getAlgoXAliasExtend());
        }
    }

    @Override
    protected void setAggregateIndexResultRowX(RowX resultRowX, RowX rowX) {
        for (AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField : algoxCalculateReduceGroupDTO.getAggregateIndexFieldList()) {
            String calcFunction = algoxAggregateIndexAlgoxField.getAggregateIndexField().getCalcFunction();
            // Same replacement rule as for entity primitive indexes.
            if (this.algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                calcFunction = getRowSummaryIndexFunction(calcFunction, algoxAggregateIndexAlgoxField.getUniqueKey());
            }
            setCalculateResultRowX(calcFunction, resultRowX, rowX, algoxAggregateIndexAlgoxField.getAlgoXAliasExtend());
        }
    }

    @Override
    protected void setPresetIndexResultRowX(RowX resultRowX, RowX rowX) {
        // Preset indexes are not recalculated here; only their existing values are carried over.
        for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField : this.algoxCalculateReduceGroupDTO.getPresetIndexFieldList()) {

            // 仅处理源行元数据中存在的预置指标算法字段
            boolean isExists = Arrays.stream(sourceRowMeta.getFields())
                    .anyMatch(field -> HRStringUtils.equals(algoxPresetIndexAlgoxField.getAlgoXAliasExtend(), field.getAlias()));
            // A preset is copied only when some source field's alias equals its extended alias, so
            // presets missing from the source stay unset. Its value goes through the helper's
            // preset average method, with the extended alias used as both the source and the
            // target column. The alias check scans all source fields for every preset on every
            // row.
            if (isExists) {
                // 预置指标直接取值
                String algoXAliasExtend = algoxPresetIndexAlgoxField.getAlgoXAliasExtend();
                algoxCalculateHelper.setAvgCalculateResultRowXForPreIndex(getSourceRowMeta(), resultRowX, rowX, algoXAliasExtend, algoXAliasExtend);
            }

        }
    }
}
