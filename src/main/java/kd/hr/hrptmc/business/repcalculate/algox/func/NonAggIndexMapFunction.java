/*
 * Adds computed non-aggregate index columns to each row of a report dataset. The constructor
 * collects the row's non-aggregate index fields and indexes all row fields by alias and unique
 * key. It then builds the output layout: every source column in place, then one column per
 * non-aggregate index, plus an extra BigDecimal column when that index's row summary function is
 * avg. map copies the source values, then evaluates each index formula in list order. Each formula
 * is fed its dependent field values, found by the same alias rules that name the columns. Parsed
 * expressions are cached per instance, and a bounded LRU cache is handed to the formula executor.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 非聚合指标计算
 */
public class NonAggIndexMapFunction extends MapFunction {
    private final static long serialVersionUID = -823921961124798577L;
    //缓存
    private final RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);
    //公式函数执行
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;
    //解析公式对象缓存
    private final Map<String, Expr> exprCache = new HashMap<>(16);
    //非聚合指标字段
    private final List<NonAggregateIndexField> nonAggIndexFieldList;
    //原来的RowMeta
    private final RowMeta oldRowMeta;
    //新的RowMeta
    private final RowMeta newRowMeta;
    //字段名-下标
    private final Map<String, Integer> fieldIndexMap;
    //字段别名/唯一标识-字段
    private final Map<String, ReportField> reportFieldMap;
    //行合计信息
    private final RowSummaryInfo rowSummaryInfo;
    //报表类型
    private final String reportType;
    private final HRComplexObjContext context;

    /**
     * 非聚合指标计算
     *
     * @param calculateInfo 报表计算信息
     * @param oldRowMeta    原有元数据
     * @param context       上下文
     */
    public NonAggIndexMapFunction(ReportCalculateInfo calculateInfo, RowMeta oldRowMeta, HRComplexObjContext context) {
        // Only the non-aggregate index fields of the list fetched with false are computed, and
        // their order here is the evaluation order used in map.
        this.nonAggIndexFieldList = calculateInfo.getRowFieldListWithoutDp(false).stream().filter(reportField -> reportField instanceof NonAggregateIndexField).map(obj -> (NonAggregateIndexField) obj).collect(Collectors.toList());
        this.reportType = calculateInfo.getReportType();
        this.oldRowMeta = oldRowMeta;
        this.rowSummaryInfo = calculateInfo.getRowSummaryInfo();
        // 获取行字段信息
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        // Each field is reachable by alias and, when it has one, by unique key, since dependency
        // sets are looked up by either. A key shared by two fields keeps the later put.
        this.reportFieldMap = Maps.newHashMapWithExpectedSize(rowFieldList.size() * 2);
        for (ReportField field : rowFieldList) {
            this.reportFieldMap.put(field.getFieldAlias(), field);
            if (HRStringUtils.isNotEmpty(field.getUniqueKey())) {
                this.reportFieldMap.put(field.getUniqueKey(), field);
            }
        }
        // Must run after nonAggIndexFieldList, reportType and rowSummaryInfo are assigned, because
        // the column names and extra avg columns depend on them.
        this.newRowMeta = getResultRowMeta();
        Field[] fields = newRowMeta.getFields();
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (int index = 0; index < fields.length; index++) {
            this.fieldIndexMap.put(fields[index].getAlias(), index);
        }
        // Time zones of entity property fields that have one. Within a list the first alias wins,
        // and putAll lets a column field replace a row field with the same alias.
        Map<String, TimeZoneInfo> timeZoneInfoMap = calculateInfo.getRowFieldList().stream().filter(reportField -> reportField instanceof EntityPropField && ((EntityPropField) reportField).getTimeZoneInfo() != null)
                .collect(Collectors.toMap(ReportField::getFieldAlias, reportField -> ((EntityPropField) reportField).getTimeZoneInfo(), (existing, replacement) -> existing));
        timeZoneInfoMap.putAll(calculateInfo.getColumnFieldList().stream().filter(reportField -> reportField instanceof EntityPropField && ((EntityPropField) reportField).getTimeZoneInfo() != null)
                .collect(Collectors.toMap(ReportField::getFieldAlias, reportField -> ((EntityPropField) reportField).getTimeZoneInfo(), (existing, replacement) -> existing)));
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, timeZoneInfoMap);
        this.context = context;
    }

    @Override
    public RowX map(RowX rowX) {
        // Copying by position relies on getResultRowMeta keeping the source fields first and
        // unchanged.
        RowX resultRowX = new RowX(newRowMeta.getFieldCount());
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        for (int index = 0; index < oldRowMetaFields.length; index++) {
            resultRowX.set(index, rowX.get(index));
        }
        for (NonAggregateIndexField nonAggIndexField : nonAggIndexFieldList) {
            String formula = nonAggIndexField.getCalcFormulaInfo();
            Expr expr = getExpr(formula);
            Set<String> refFieldAliasSet = nonAggIndexField.getDependentFieldSet();
            Map<String, Object> paramMap = new HashMap<>();
            // A source column is read from the input row, a computed column from the result row,
            // which holds only values already set in this call. A dependency on an index later in
            // the list, or a key with no matching column, therefore gets no computed value.
            for (String key : refFieldAliasSet) {
                //取出指标提取数据值
                ReportField field = reportFieldMap.get(key);
                String dataKey;
                if (field instanceof AggregateIndexField) {
                    dataKey = getAggFieldAlias((AggregateIndexField) field, nonAggIndexField);
                } else if (field instanceof EntityPrimitiveIndexField) {
                    dataKey = getEntityFieldAlias((EntityPrimitiveIndexField) field, nonAggIndexField);
                } else if (field instanceof NonAggregateIndexField) {
                    dataKey = getNonAggFieldAlias((NonAggregateIndexField) field, nonAggIndexField);
                } else if (field instanceof PresetIndexField) {
                    dataKey = getPreIndexFieldAlias((PresetIndexField) field, nonAggIndexField);
                } else {
                    // Fields of any other kind use the bare alias extend, with no summary suffix.
                    dataKey = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(field.getFieldAlias()), field.getUniqueKey());
                }
                Integer fieldIndex = this.fieldIndexMap.get(dataKey);
                Object value = null;
                if (fieldIndex != null) {
                    if (fieldIndex < oldRowMetaFields.length) {
                        value = rowX.get(fieldIndex);
                    } else {
                        value = resultRowX.get(fieldIndex);
                    }
                }
                paramMap.putIfAbsent(key, value);
            }
            // Resolved with no parent, so for a non-detail report it carries only the field's own
            // summary suffix, the same name getResultRowMeta gave the column. A name missing from
            // the layout skips the field.
            String algoXAliasExtend = getNonAggFieldAlias(nonAggIndexField, null);
            Integer fieldIndex = this.fieldIndexMap.get(algoXAliasExtend);
            if (fieldIndex != null) {
                Object val = this.reportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);
                Field field = newRowMeta.getField(fieldIndex);
                val = dataTypeCompatible(field.getDataType(), val);
                resultRowX.set(fieldIndex, val);
                String totalCalFunction = RowSummaryInfo.getTotalCalFunction(nonAggIndexField.getUniqueKey(), null, rowSummaryInfo);
                // With an avg summary a non-null result is also stored as a BigDecimal in the
                // αavgsum column that getResultRowMeta added under the same condition. A null
                // result leaves that column unset.
                if ("avg".equals(totalCalFunction) && val != null) {
                    resultRowX.set(this.fieldIndexMap.get(AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(nonAggIndexField.getFieldAlias()),
                                    nonAggIndexField.getUniqueKey()) + "α" + "avgsum"),
                            new BigDecimal(String.valueOf(val)));
                }
            }
        }
        return resultRowX;
    }

    public final RowMeta getResultRowMeta() {
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        // Source fields keep their positions. Each non-aggregate index then appends its own
        // column, typed from its field type, followed by the αavgsum column only when its summary
        // function resolves to avg.
        List<Field> fields = Lists.newArrayListWithExpectedSize(oldRowMetaFields.length + nonAggIndexFieldList.size());
        fields.addAll(Arrays.asList(oldRowMetaFields));
        for (NonAggregateIndexField nonAggIndexField : nonAggIndexFieldList) {
            String algoXAliasExtend = getNonAggFieldAlias(nonAggIndexField, null);
            fields.add(new Field(algoXAliasExtend, AlgoDataTypeTransUtil.getDataType(nonAggIndexField.getFieldType())));
            String totalCalFunction = RowSummaryInfo.getTotalCalFunction(nonAggIndexField.getUniqueKey(), null, rowSummaryInfo);
            if ("avg".equals(totalCalFunction)) {
                fields.add(new Field(AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(nonAggIndexField.getFieldAlias()),
                        nonAggIndexField.getUniqueKey()) + "α" + "avgsum", DataType.BigDecimalType));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private Expr getExpr(String formula) {
        Expr expr = exprCache.get(formula);
        if (expr == null) {
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            exprCache.put(formula, expr);
        }
        return expr;
    }

    private String getNonAggFieldAlias(NonAggregateIndexField nonAggIndexField, NonAggregateIndexField parentIndex) {
        String algoXAliasExtend = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(nonAggIndexField.getFieldAlias()), nonAggIndexField.getUniqueKey());
        algoXAliasExtend = getRowSumFunctionAlgoXAliasExtend(nonAggIndexField.getUniqueKey(), null, parentIndex, algoXAliasExtend);
        return algoXAliasExtend;
    }

    private String getAggFieldAlias(AggregateIndexField aggIndexField, NonAggregateIndexField parentIndex) {
        String algoXAliasExtend = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(aggIndexField.getFieldAlias()), aggIndexField.getUniqueKey());
        // Aggregate and entity primitive fields pass their own calc function as the default to the
        // summary lookup, unlike non-aggregate fields, which pass null.
        algoXAliasExtend = getRowSumFunctionAlgoXAliasExtend(aggIndexField.getUniqueKey(), aggIndexField.getCalcFunction(), parentIndex, algoXAliasExtend);
        return algoXAliasExtend;
    }

    private String getEntityFieldAlias(EntityPrimitiveIndexField entityPrimitiveIndexField, NonAggregateIndexField parentIndex) {
        String algoXAliasExtend = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(entityPrimitiveIndexField.getFieldAlias()), entityPrimitiveIndexField.getUniqueKey());
        algoXAliasExtend = getRowSumFunctionAlgoXAliasExtend(entityPrimitiveIndexField.getUniqueKey(), entityPrimitiveIndexField.getCalcFunction(), parentIndex, algoXAliasExtend);
        return algoXAliasExtend;
    }

    private String getPreIndexFieldAlias(PresetIndexField presetIndexField, NonAggregateIndexField parentIndex) {
        String algoXAliasExtend = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(presetIndexField.getFieldAlias()), presetIndexField.getUniqueKey());
        // Preset index fields never consult the row summary info. Report type "1" uses the bare
        // name, and every other type appends α and the field's calc function.
        if ("1".equals(reportType)) {
            return algoXAliasExtend;
        }
        return algoXAliasExtend + "α" + presetIndexField.getCalcFunction();
    }


    /**
     * Numbers are first brought to the column's Java type through their decimal string. For
     * example, a Double 3.7 for a LongType column becomes 3L with the fraction dropped, a Long
     * beyond int range wraps as BigDecimal.intValue does, and a NaN or infinite double makes the
     * BigDecimal constructor throw. The result then goes through
     * QueryEntityUtil.convertDataValueType for the column's type enum.
     */
    private Object dataTypeCompatible(DataType dataType, Object oldValue) {
        Object returnValue = oldValue;
        if (DataType.LongType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.longValue();
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof Long || oldValue instanceof Double || oldValue instanceof Float) {
                returnValue = new BigDecimal(String.valueOf(oldValue));
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            if (oldValue instanceof Long || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.intValue();
            }
        }
        returnValue = QueryEntityUtil.convertDataValueType(AlgoDataTypeTransUtil.getDataTypeEnum(dataType), returnValue, null, context);
        return returnValue;
    }

    /**
     * 行求和函数
     *
     * @return algoxAliasExtend
     */
    private String getRowSumFunctionAlgoXAliasExtend(String uniqueKey, String defaultFunction, NonAggregateIndexField parentIndex, String algoXAliasExtend) {
        // 明细报表不展示合计
        if ("1".equals(reportType)) {
            return algoXAliasExtend;
        }
        // A non-empty function from the lookup with the given default is appended after α, so
        // alias A with sum gives Aαsum. Only when that yields nothing and a parent index is given
        // is the lookup retried with no default.
        String calFunction = RowSummaryInfo.getTotalCalFunction(uniqueKey, defaultFunction, rowSummaryInfo);
        if (HRStringUtils.isNotEmpty(calFunction)) {
            algoXAliasExtend += '\u03b1' + calFunction;
        } else if (parentIndex != null) {
            calFunction = RowSummaryInfo.getTotalCalFunction(uniqueKey, null, rowSummaryInfo);
            if (HRStringUtils.isNotEmpty(calFunction)) {
                algoXAliasExtend += '\u03b1' + calFunction;
            }
        }
        return algoXAliasExtend;
    }
}
