/*
 * Builds the grand total row of a report by folding every input row of a group into one result
 * row, whose layout comes from RowMetaBuilder.buildAlgoXTotalResultRowMeta. The constructor must
 * store rowMeta, rowFieldParser, rowSummaryInfo and reportType before it calls getResultRowMeta.
 * It then gives the resulting fields to an AlgoXCalculateHelper, which maps aliases to result
 * positions. reduce adds up the count column separately, then sends each other column whose data
 * type is in RowMetaBuilder.TOTALCALCULATE_SET to setTotalCalculateResultRowX. That method chooses
 * sum or average either from the alias suffix after "α" (report type "0" or a transposed report)
 * or from the row summary function for each unique key.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.AlgoXCalculateHelper;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;

/**
 * 合计汇总运算
 *
 */
public class TotalCalculateReduceGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -7697352627276779808L;

    /**
     * Layout of the incoming rows; the field positions used in reduce refer to it.
     */
    private final RowMeta rowMeta;

    private final AlgoXCalculateHelper algoxCalculateHelper;

    /**
     * Preset index fields keyed by extended alias; Collectors.toMap throws IllegalStateException
     * if two presets share one.
     */
    private final Map<String, AlgoXPresetIndexAlgoXField> presetIndexFieldMap;

    /**
     * Extended aliases of the non-aggregate index row fields, whose averages go through the
     * helper's non-aggregate method.
     */
    private final Set<String> nonAggIndexAliasExtends;

    private final RowSummaryInfo rowSummaryInfo;

    private final RowFieldParser rowFieldParser;

    /**
     * Report type "0" selects the alias-suffix path in setTotalCalculateResultRowX.
     */
    private final String reportType;

    private final RowMeta newRowMeta;

    private final boolean isTranspose;

    public TotalCalculateReduceGroupFunction(ReportCalculateInfo reportCalculateInfo, RowFieldParser rowFieldParser, RowMeta rowMeta) {
        super();
        this.rowMeta = rowMeta;
        this.rowFieldParser = rowFieldParser;
        this.rowSummaryInfo = reportCalculateInfo.getRowSummaryInfo();
        this.reportType = reportCalculateInfo.getReportType();
        this.newRowMeta = getResultRowMeta();
        algoxCalculateHelper = new AlgoXCalculateHelper();
        algoxCalculateHelper.setNewRowMetaFields(newRowMeta.getFields());

        // 构建集合
        presetIndexFieldMap = rowFieldParser.getPresetIndexFieldList().stream().collect(Collectors.toMap(AlgoXField::getAlgoXAliasExtend, Function.identity()));

        // True only when the transpose config list is non-null and non-empty; transposed reports
        // take the suffix path whatever the report type.
        isTranspose = reportCalculateInfo.getTransposeConfigInfoList() != null && !reportCalculateInfo.getTransposeConfigInfoList().isEmpty();

        // 构建非聚合指标集合
        nonAggIndexAliasExtends = reportCalculateInfo.getRowFieldListWithoutDp(true).stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .map(index -> AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(index.getFieldAlias()), index.getUniqueKey()))
                .collect(Collectors.toSet());
    }

    public void reduce(final Iterable<RowX> iterable, Collector collector) {
        final RowX resultRowX = new RowX(this.newRowMeta.getFieldCount());
        for (RowX rowX : iterable) {
            Field[] fields = rowMeta.getFields();
            // Position of the count column in the result layout; the count step runs only when
            // this position is above zero.
            int countIndex = algoxCalculateHelper.getValIndex("REPORT_COUNT_FIELD");

            if (countIndex > 0) {
                // 处理Count字段
                setTotalCountResultRowX(resultRowX, rowX);
            }

            // 逐个字段处理
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                // Columns other than the count column are totalled when their data type name is in
                // TOTALCALCULATE_SET; the count column is skipped because setTotalCountResultRowX
                // already added it for this row.
                String dataTypeName = field.getDataType().getName();

                // Count字段前面已单独处理这里就跳过
                if (!"REPORT_COUNT_FIELD".equals(field.getAlias()) && RowMetaBuilder.TOTALCALCULATE_SET.contains(dataTypeName)) {
                    // 合计汇总Sum或Avg运算
                    setTotalCalculateResultRowX(resultRowX, rowX, i, field.getAlias());
                }

            }

        }
        collector.collect(resultRowX);
    }

    /**
     * 按聚合方式将当前行的值累加到合计结果中
     *
     * @param resultRowX 计算的结果集
     * @param rowX       正在计算的行
     * @param index      正在计算的字段下标
     * @param algoXAlias 正在计算的算法字段名
     */
    private void setTotalCalculateResultRowX(RowX resultRowX, RowX rowX, int index, String algoXAlias) {
        if ("0".equals(this.reportType) || isTranspose) {
            // In this path only aliases containing "α" are totalled, and all others are left
            // unset. For example, "salaryαavg" splits into field name "salary" and suffix "avg".
            if (algoXAlias.contains("α")) {
                //分割字段与聚合方式,获取字段名、聚合方式
                String[] tempArr = algoXAlias.split("α");
                String fieldName = tempArr[0];
                String calculateSuffix = tempArr[1];

                // Per-row counts are totalled the same way as sums.
                if ("sum".equals(calculateSuffix) || "count".equals(calculateSuffix)) {
                    //聚合方式为sum、count做sum聚合计算
                    algoxCalculateHelper.setTotalSumCalculateResultRowX(resultRowX, rowX, index);
                } else if ("avg".equals(calculateSuffix)) {
                    //聚合方式为avg做avg聚合计算
                    if (presetIndexFieldMap.containsKey(fieldName)) {
                        // For preset avg fields, the row summary function for the unique key
                        // decides the aggregation. With no row summary or function map, or a
                        // function other than sum or avg, the column is left unset.
                        AlgoXPresetIndexAlgoXField presetIndexAlgoXField = presetIndexFieldMap.get(fieldName);
                        String function = RowSummaryInfo.getTotalCalFunction(presetIndexAlgoXField.getUniqueKey(), null, rowSummaryInfo);
                        if ("sum".equals(function)) {
                            algoxCalculateHelper.setTotalSumCalculateResultRowX(resultRowX, rowX, index);
                        } else if ("avg".equals(function)) {
                            algoxCalculateHelper.setNonAggIndexTotalAvgCalculateResultRowX(resultRowX, rowX, index, fieldName);
                        }
                    } else if (nonAggIndexAliasExtends.contains(fieldName)) {
                        algoxCalculateHelper.setNonAggIndexTotalAvgCalculateResultRowX(resultRowX, rowX, index, fieldName);
                    } else {
                        algoxCalculateHelper.setTotalAvgCalculateResultRowX(resultRowX, rowX, index, fieldName);
                    }
                }
            }
            return;
        }
        Object val = rowX.get(index);
        String uniqueKey = rowFieldParser.getUniqueKeyByAlgoXAliasExtend(algoXAlias);
        // 根据行指代号取函数 默认为sum
        String function = RowSummaryInfo.getTotalCalFunction(uniqueKey, "sum", this.rowSummaryInfo);
        // A null value counts as zero. Because the value is parsed from its string form, a
        // non-numeric value throws NumberFormatException.
        BigDecimal calculateVal = new BigDecimal(String.valueOf(val == null ? 0 : val));
        int newIndex = algoxCalculateHelper.getValIndex(algoXAlias);
        // The average is kept as a running sum and a running count in two extra result columns,
        // alias+α+avgsum and alias+α+avgcount, and the visible column is overwritten with their
        // quotient after each row. For example, values 3 and null give sums 3 then 3 and counts 1
        // then 2, so the column ends at 1.5000000000; a null row still adds one to the count.
        if ("avg".equals(function)) {
            // 平均值
            String fieldKey = algoXAlias + 'α' + "avgsum";
            // 当前和
            BigDecimal sumVal = algoxCalculateHelper.setSumAddCalculateResultRowX(resultRowX, calculateVal, fieldKey);
            String countFieldKey = algoXAlias + 'α' + "avgcount";
            // 当前数量
            BigDecimal countVal = algoxCalculateHelper.setSumAddCalculateResultRowX(resultRowX, BigDecimal.ONE, countFieldKey);
            // The quotient uses scale 10 with HALF_DOWN rounding, so 2/3 gives 0.6666666667.
            BigDecimal avgVal = countVal.intValue() == 0 ? BigDecimal.ZERO : sumVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
            resultRowX.set(newIndex, avgVal);
        } else {
            // 默认使用 sum
            BigDecimal nowVal = resultRowX.getBigDecimal(newIndex);
            // The first row of the group finds the column unset and starts from zero.
            if (nowVal == null) {
                nowVal = BigDecimal.ZERO;
            }
            nowVal = nowVal.add(calculateVal);
            resultRowX.set(newIndex, nowVal);
        }


    }

    /**
     * 处理Count字段
     */
    private void setTotalCountResultRowX(RowX resultRowX, RowX rowX) {
        // The count column is looked up separately in the result layout and in the input layout,
        // because the two can sit at different positions.
        int newCountIndex = algoxCalculateHelper.getValIndex("REPORT_COUNT_FIELD");
        int oldCountIndex = algoxCalculateHelper.getOldFieldIndex(rowMeta, "REPORT_COUNT_FIELD");
        BigDecimal nowVal = resultRowX.getBigDecimal(newCountIndex);
        BigDecimal oldVal = rowX.getBigDecimal(oldCountIndex);
        if (nowVal == null) {
            nowVal = BigDecimal.ZERO;
        }
        // An input row with no count value counts as one row. For example, counts 2, null and 5
        // give a total of 8.
        if (oldVal == null) {
            oldVal = BigDecimal.ONE;
        }
        nowVal = nowVal.add(oldVal);
        resultRowX.set(newCountIndex, nowVal);
    }

    /**
     * Being final, this cannot be overridden, so the constructor always gets the builder's layout;
     * each call goes back to the builder instead of returning newRowMeta.
     */
    @Override
    public final RowMeta getResultRowMeta() {
        return RowMetaBuilder.buildAlgoXTotalResultRowMeta(this.rowMeta, this.reportType, this.rowSummaryInfo, this.rowFieldParser);
    }

}
