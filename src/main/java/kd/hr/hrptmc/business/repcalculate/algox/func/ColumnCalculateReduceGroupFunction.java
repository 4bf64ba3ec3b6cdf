/*
 * Reduces each group of source rows to one result row whose index columns are laid out by column
 * dimension values. getResultRowMeta describes that layout through RowMetaBuilder from the row
 * dimensions, order fields, column dimensions, column summary settings and the three index field
 * lists. reduce folds every source row of the group into a single RowX by writing dimension, order
 * and column fields. For the column part, each column data map is turned into heads: a detail
 * head, plus subtotal and total heads when the row matches. For each matching head, entity
 * primitive, aggregate and preset index values are written into fields named head + 'β' + field
 * alias.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.model.ColumnSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;

public class ColumnCalculateReduceGroupFunction extends AlgoxCalculateReduceGroupFunction {
    private static final long serialVersionUID = -7697352627276779808L;

    public ColumnCalculateReduceGroupFunction(AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        super(algoxCalculateReduceGroupDTO);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // One result row per group is sized from the helper's result field count, and every source
        // row of the group writes into this same row.
        final RowX resultRowX = new RowX(algoxCalculateHelper.getNewRowMetaFields().length);
        for (RowX rowX : iterable) {
            this.setLatitudeResultRowX(resultRowX, rowX);
            this.setOrderResultRowX(resultRowX, rowX);
            this.setColFieldResultRowX(resultRowX, rowX);
        }
        // collect runs once per group, after all source rows have been folded in.
        collector.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        final boolean hasCalculateField = algoxCalculateReduceGroupDTO.columnHasCalculateField();
        final boolean totalCalculate = algoxCalculateReduceGroupDTO.isTotalCalculate();
        RowSummaryInfo rowSummaryInfo = algoxCalculateReduceGroupDTO.getRowSummaryInfo();
        // The index fields registered here come from the same three DTO lists that
        // setColFieldResultRowX writes, so the two must stay in step.
        return new RowMetaBuilder("0", totalCalculate, rowSummaryInfo, algoxCalculateHelper, algoxCalculateReduceGroupDTO)
                .createRowFieldBuilder(rowFieldBuilder -> rowFieldBuilder.addLatitudeField(algoxCalculateReduceGroupDTO.getRowLatitudeList())
                        .addRowOrderLatitudeField(algoxCalculateReduceGroupDTO.getRowOrderFieldList()))
                .createColumnFieldBuilder(hasCalculateField, algoxCalculateReduceGroupDTO.getColumnLatitudeList()
                        , algoxCalculateReduceGroupDTO.getColumnSummaryInfo()
                        , algoxCalculateReduceGroupDTO.getColumnDataList()
                        , (fieldName, isSummary, columnFieldBuilder) ->
                        columnFieldBuilder.addEntityPrimitiveIndexField(fieldName, isSummary, algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList())
                                .addAggregateIndexFieldList(fieldName, isSummary, algoxCalculateReduceGroupDTO.getAggregateIndexFieldList())
                                .addPresetIndexFieldList(fieldName, isSummary, algoxCalculateReduceGroupDTO.getPresetIndexFieldList())
                        , (fieldName, isSummary, columnFieldBuilder) ->
                        columnFieldBuilder.addColumnField(fieldName))
                .buildRowMeta();
    }

    /**
     * 设置列字段查找resultRowX
     *
     * @param resultRowX
     * @param rowX
     */
    public void setColFieldResultRowX(RowX resultRowX, RowX rowX) {
        // When the column part has no calculate field, no column values are written at all.
        if (algoxCalculateReduceGroupDTO.columnHasCalculateField()) {
            final List<Map<String, Object>> columnDataList = algoxCalculateReduceGroupDTO.getColumnDataList();
            final List<AlgoXCalculateAlgoXField> columnLatitudeList = algoxCalculateReduceGroupDTO.getColumnLatitudeList();
            final ColumnSummaryInfo columnSummaryInfo = algoxCalculateReduceGroupDTO.getColumnSummaryInfo();

            // Every column data map is tried, so one source row can fill its detail head as well
            // as the subtotal and total heads that contain it.
            for (Map<String, Object> data : columnDataList) {
                final List<ColumnHead> columnHeads = buildColFieldPrefixStr(columnLatitudeList, columnSummaryInfo, data, rowX);

                for (ColumnHead columnHead : columnHeads) {
                    if (columnHead.isHit()) {
                        setEntityPrimitiveIndexResultRowX(resultRowX, rowX, columnHead);
                        setAggregateIndexResultRowX(resultRowX, rowX, columnHead);
                        setPresetIndexResultRowX(resultRowX, rowX, columnHead);
                    }
                }
            }
        }
    }

    protected List<ColumnHead> buildColFieldPrefixStr(List<AlgoXCalculateAlgoXField> columnLatitudeList
            , ColumnSummaryInfo columnSummaryInfo, Map<String, Object> data, RowX rowX) {
        List<ColumnHead> columnHeadList = Lists.newArrayListWithExpectedSize(10);
        final StringBuilder fieldBuilder = new StringBuilder();

        final boolean fieldEqualsFlag = this.getColFieldPrefixes(columnLatitudeList, data, rowX, fieldBuilder);
        // The first head is always the detail head. On a match, the trailing 'ε' is cut, so
        // dimension values A and B give "AεB". On a mismatch the head keeps only the values
        // matched so far and is not a hit.
        columnHeadList.add(new ColumnHead(fieldEqualsFlag, false, fieldEqualsFlag ? fieldBuilder.substring(0, fieldBuilder.length() - 1) : fieldBuilder.toString()));

        // Subtotal and total heads are only added for a row that matched the detail head.
        if (fieldEqualsFlag && columnSummaryInfo != null) {
            if (columnSummaryInfo.isShowSubTotalCol()) {
                // A set is used so that subtotal latitudes producing the same head string are
                // written only once.
                Set<String> subTotalHeads = Sets.newHashSetWithExpectedSize(16);

                List<String> subTotalLatitudes = columnSummaryInfo.getSubTotalLatitudes();
                // When every column dimension is marked for subtotals, the last one is removed
                // from the list. With three dimensions all marked, subtotals are built for the
                // first two only.
                if (subTotalLatitudes.size() == columnLatitudeList.size()) {
                    subTotalLatitudes.remove(subTotalLatitudes.size() - 1);
                }

                for (String subTotalLatitude : subTotalLatitudes) {
                    List<AlgoXCalculateAlgoXField> subLatitudeFields = Lists.newArrayListWithExpectedSize(columnLatitudeList.size());
                    // Collects the leading dimensions up to and including the subtotal dimension.
                    // For dimensions d1, d2, d3 and subtotal d2 this gives d1 and d2. A key that
                    // matches no dimension yields all of them.
                    for (AlgoXCalculateAlgoXField algoXLatitudeField : columnLatitudeList) {
                        if (algoXLatitudeField.getUniqueKey().equals(subTotalLatitude)) {
                            subLatitudeFields.add(algoXLatitudeField);
                            break;
                        } else {
                            subLatitudeFields.add(algoXLatitudeField);
                        }
                    }
                    subTotalHeads.add(this.appendSubHead(data, subLatitudeFields, columnSummaryInfo));
                }
                for (String subTotalHead : subTotalHeads) {
                    columnHeadList.add(new ColumnHead(true, true, subTotalHead));
                }
            }
            if (columnSummaryInfo.isShowTotalCol()) {
                // The total head is the localized total column name prefixed by 'θ', so it is the
                // same for every column data map.
                columnHeadList.add(new ColumnHead(true, true, "θ" + columnSummaryInfo.getTotalColName().getLocaleValue()));
            }
        }
        return columnHeadList;
    }

    /**
     * Compares each column dimension's value in the data map with the source row value at that
     * field's alias. It stops at the first difference and appends each matched value followed by
     * 'ε' to fieldBuilder.
     */
    private boolean getColFieldPrefixes(List<AlgoXCalculateAlgoXField> columnLatitudeList, Map<String, Object> data, RowX rowX, StringBuilder fieldBuilder) {
        boolean fieldEqualsFlag = true;
        for (AlgoXCalculateAlgoXField algoXLatitudeField : columnLatitudeList) {
            Object val = data.get(algoXLatitudeField.getUniqueKey());
            Object nowVal = rowX.get(sourceRowMeta.getFieldIndex(algoXLatitudeField.getAlgoXAliasExtend()));
            if (val == null || "".equals(val) || "null".equals(val)) {
                val = " ";
            }
            if (nowVal == null || "".equals(nowVal) || "null".equals(nowVal)) {
                nowVal = " ";
            }

            if (!HRObjectUtils.equals(val, nowVal)) {
                fieldEqualsFlag = false;
                break;
            }

            fieldBuilder.append(val).append('ε');
        }

        return fieldEqualsFlag;
    }

    protected void setEntityPrimitiveIndexResultRowX(RowX resultRowX, RowX rowX, ColumnHead columnHead) {
        final ColumnSummaryInfo columnSummaryInfo = algoxCalculateReduceGroupDTO.getColumnSummaryInfo();
        Map<String, String> subTotalIndexCalcFunctionMap = null;
        if (columnSummaryInfo != null) {
            subTotalIndexCalcFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
        }

        for (AlgoXEntityPrimitiveIndexAlgoXField entityPrimitiveIndexAlgoXField : algoxCalculateReduceGroupDTO.getEntityPrimitiveIndexFieldList()) {
            String calcFunction = null;
            // Summary heads take the subtotal calc function for this field's unique key if one is
            // configured, and fall back to the field's own calc function otherwise.
            if (columnHead.isSummary()) {
                if (subTotalIndexCalcFunctionMap != null) {
                    calcFunction = subTotalIndexCalcFunctionMap.get(entityPrimitiveIndexAlgoXField.getUniqueKey());
                }
                if (calcFunction == null) {
                    calcFunction = entityPrimitiveIndexAlgoXField.getEntityPrimitiveIndexField().getCalcFunction();
                }
            } else {
                calcFunction = entityPrimitiveIndexAlgoXField.getEntityPrimitiveIndexField().getCalcFunction();
            }

            // The target field is the head plus 'β' plus the alias, so head "AεB" and alias idx1
            // give "AεBβidx1"; the source value is read by the alias alone.
            String fieldName = columnHead.getColumnHeadStr() + 'β' + entityPrimitiveIndexAlgoXField.getAlgoXAliasExtend();

            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                // With total calculation on, the chosen function is passed through the row summary
                // lookup for this field's unique key.
                calcFunction = this.getRowSummaryIndexFunction(calcFunction, entityPrimitiveIndexAlgoXField.getUniqueKey());
            }
            this.setCalculateResultRowX(calcFunction, resultRowX, rowX, entityPrimitiveIndexAlgoXField.getAlgoXAliasExtend(), fieldName);
        }
    }

    /**
     * Follows the same calc-function choice and field naming as the entity primitive index setter,
     * applied to aggregate index fields.
     */
    protected void setAggregateIndexResultRowX(RowX resultRowX, RowX rowX, ColumnHead columnHead) {
        final ColumnSummaryInfo columnSummaryInfo = algoxCalculateReduceGroupDTO.getColumnSummaryInfo();
        Map<String, String> subTotalIndexCalcFunctionMap = null;
        if (columnSummaryInfo != null) {
            subTotalIndexCalcFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
        }
        for (AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoXField : algoxCalculateReduceGroupDTO.getAggregateIndexFieldList()) {
            String calcFunction = null;
            if (columnHead.isSummary()) {
                if (subTotalIndexCalcFunctionMap != null) {
                    calcFunction = subTotalIndexCalcFunctionMap.get(algoxAggregateIndexAlgoXField.getUniqueKey());
                }
                if (calcFunction == null) {
                    calcFunction = algoxAggregateIndexAlgoXField.getAggregateIndexField().getCalcFunction();
                }
            } else {
                calcFunction = algoxAggregateIndexAlgoXField.getAggregateIndexField().getCalcFunction();
            }

            String fieldName = columnHead.getColumnHeadStr() + 'β' + algoxAggregateIndexAlgoXField.getAlgoXAliasExtend();
            if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                calcFunction = this.getRowSummaryIndexFunction(calcFunction, algoxAggregateIndexAlgoXField.getUniqueKey());
            }
            this.setCalculateResultRowX(calcFunction, resultRowX, rowX, algoxAggregateIndexAlgoXField.getAlgoXAliasExtend(), fieldName);
        }
    }

    protected void setPresetIndexResultRowX(RowX resultRowX, RowX rowX, ColumnHead columnHead) {
        final RowMeta sourceRowMeta = this.getSourceRowMeta();
        for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoXField : algoxCalculateReduceGroupDTO.getPresetIndexFieldList()) {
            // Preset index fields whose alias is not a field of the source row are skipped.
            if (Arrays.stream(sourceRowMeta.getFields()).anyMatch(f -> HRStringUtils.equals(algoxPresetIndexAlgoXField.getAlgoXAliasExtend(), f.getAlias()))) {
                final String algoXAliasExtend = algoxPresetIndexAlgoXField.getAlgoXAliasExtend();
                String fieldName = columnHead.getColumnHeadStr() + 'β' + algoXAliasExtend;
                if (algoxCalculateReduceGroupDTO.isTotalCalculate()) {
                    // Preset fields never consult the subtotal function map; only total
                    // calculation turns their own calc function into the row summary one.
                    String calcFunction = algoxPresetIndexAlgoXField.getPresetIndexField().getCalcFunction();
                    calcFunction = this.getRowSummaryIndexFunction(calcFunction, algoxPresetIndexAlgoXField.getUniqueKey());
                    this.setCalculateResultRowX(calcFunction, resultRowX, rowX, algoXAliasExtend, fieldName);
                } else {
                    // Without total calculation, the value is handed to the helper's preset-index
                    // setter instead of a calc function.
                    algoxCalculateHelper.setAvgCalculateResultRowXForPreIndex(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, fieldName);
                }
            }
        }
    }

    private String appendSubHead(Map<String, Object> columnData, List<AlgoXCalculateAlgoXField> latitudeList
            , ColumnSummaryInfo columnSummaryInfo) {
        // The subtotal head is the head of the leading dimensions followed by 'η' and the
        // localized subtotal column name.
        StringBuilder columnSubTotalPrefix = RowMetaBuilder.getColumnLatitudeHead(latitudeList, columnData);
        columnSubTotalPrefix.append("η").append(columnSummaryInfo.getSubTotalColName().getLocaleValue());
        return columnSubTotalPrefix.toString();
    }
}
