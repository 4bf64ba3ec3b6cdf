/*
 * Extends each row with computed non-aggregate index values: map copies the incoming columns, then
 * for each non-aggregate row index evaluates its formula over the values of the fields it depends
 * on and writes the result, coerced to the column type, into its own column. getResultRowMeta
 * fixes the wider layout once, in the constructor. fieldIndexMap ties the aliases built by the
 * alias helpers to positions in that layout, so a read or write finds its column only when both
 * sides build the same alias. Parsed formulas and formula results are cached per instance across
 * rows.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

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
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 非聚合指标Map算子
 */
public class NonAggIndexMapFunctionAlgo extends MapFunction {

    private static final long serialVersionUID = -3937176858837788850L;

    /**
     * Formula result cache of up to 1000 entries; it lasts as long as this instance and is passed
     * to every getFormulaVal call.
     */
    private final RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    private final Map<String, Expr> exprCache = new HashMap<>(16);

    private final List<NonAggregateIndexField> nonAggIndexFieldList;

    private final RowMeta oldRowMeta;
    private final RowMeta newRowMeta;
    /**
     * Column alias to position in newRowMeta; if two fields share an alias, the later position
     * wins.
     */
    private final Map<String, Integer> fieldIndexMap;
    /**
     * Holds each row field under its field alias and, when set, its unique key, so a dependency
     * named either way resolves.
     */
    private final Map<String, ReportField> reportFieldMap;
    private final RowSummaryInfo rowSummaryInfo;
    /**
     * For report type 1 the alias helpers return the bare alias with no appended function.
     */
    private final String reportType;
    private final HRComplexObjContext context;

    public NonAggIndexMapFunctionAlgo(ReportCalculateInfo calculateInfo, RowMeta oldRowMeta, HRComplexObjContext context) {
        //获取非聚合指标
        this.nonAggIndexFieldList = calculateInfo
                .getRowFieldListWithoutDp(true)
                .stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .collect(Collectors.toList());
        // reportType and rowSummaryInfo must be assigned before getResultRowMeta runs below,
        // because the alias helpers it calls read them.
        this.reportType = calculateInfo.getReportType();
        this.oldRowMeta = oldRowMeta;
        this.rowSummaryInfo = calculateInfo.getRowSummaryInfo();
        // 先用oldRowMeta和所有非聚合指标字段生成目标rowMeta;
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        this.reportFieldMap = Maps.newHashMapWithExpectedSize(rowFieldList.size() * 2);
        for (ReportField reportField : rowFieldList) {
            reportFieldMap.put(reportField.getFieldAlias(), reportField);
            if (HRStringUtils.isNotEmpty(reportField.getUniqueKey())) {
                reportFieldMap.put(reportField.getUniqueKey(), reportField);
            }
        }
        this.newRowMeta = getResultRowMeta();
        Field[] fields = newRowMeta.getFields();
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        Map<String, TimeZoneInfo> timezoneMap;
        for (int i = 0; i < fields.length; i++) {
            //此处实体属性字段取别名
            fieldIndexMap.put(fields[i].getAlias(), i);
        }

        //获取字段别名和时区映射
        timezoneMap = calculateInfo.getRowFieldList().stream().filter(reportField -> reportField instanceof EntityPropField && ((EntityPropField) reportField).getTimeZoneInfo() != null)
                .collect(Collectors.toMap(ReportField::getFieldAlias, (reportField) -> ((EntityPropField) reportField).getTimeZoneInfo(), (olV, newV) -> olV));
        // Column-field time zones are added after the row-field ones, so for a shared alias the
        // column field's entry wins; within each list the first entry wins.
        timezoneMap.putAll(calculateInfo.getColumnFieldList().stream().filter(reportField -> reportField instanceof EntityPropField && ((EntityPropField) reportField).getTimeZoneInfo() != null)
                .collect(Collectors.toMap(ReportField::getFieldAlias, (reportField) -> ((EntityPropField) reportField).getTimeZoneInfo(), (olV, newV) -> olV)));
        reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, timezoneMap);
        this.context = context;
    }

    @Override
    public Object[] map(Row row) {
        // 构造新的行数据;
        Object[] resultRow = new Object[newRowMeta.getFieldCount()];
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        // Relies on getResultRowMeta keeping the old fields first and in order, so positions copy
        // over one to one.
        for (int i = 0; i < oldRowMetaFields.length; i++) {
            // 先塞上原始数据中的字段值, 再根据公式计算结果和字段值, 旧字段和新字段的顺序是一致的;
            resultRow[i] = row.get(i);
        }
        // 遍历所有非聚合指标;
        for (NonAggregateIndexField nonAggIndexField : nonAggIndexFieldList) {
            // 1. 计算公式;
            String formula = nonAggIndexField.getCalcFormulaInfo();
            Expr expr = getExpr(formula);
            // 2. 获取该非聚合指标依赖的字段;
            Set<String> refFieldAliasSet = nonAggIndexField.getDependentFieldSet();
            // 3. 获取公式需要的参数和参数值列表;
            Map<String, Object> paramMap = new HashMap<>();
            // Each dependency is resolved to the alias its column was written under: aggregate,
            // entity primitive and non-aggregate indexes take a row-summary suffix, preset indexes
            // a calc-function suffix, and other fields their plain unique key or alias.
            for (String key : refFieldAliasSet) {
                ReportField reportField = reportFieldMap.get(key);
                String dataKey;
                if (reportField instanceof AggregateIndexField) {
                    dataKey = getAggFieldAlias((AggregateIndexField) reportField, nonAggIndexField);
                } else if (reportField instanceof EntityPrimitiveIndexField) {
                    dataKey = getEntityFieldAlias((EntityPrimitiveIndexField) reportField, nonAggIndexField);
                } else if (reportField instanceof NonAggregateIndexField) {
                    dataKey = getNonAggFieldAlias((NonAggregateIndexField) reportField, nonAggIndexField);
                } else if (reportField instanceof PresetIndexField) {
                    dataKey = getPreIndexFieldAlias((PresetIndexField) reportField, nonAggIndexField);
                } else {
                    dataKey = getAlgoAlias(reportField);
                }
                //key属性别名,value字段位置
                Integer fieldIndex = fieldIndexMap.get(dataKey);
                Object value = null;
                // A dependency with no matching column is passed to the formula as null. Values
                // are read from the result row: the incoming values, and the indexes computed
                // before this one.
                if (fieldIndex != null) {
                    value = resultRow[fieldIndex];
                }
                paramMap.putIfAbsent(key, value);
            }

            // 4. 回写值;
            String algoAlias = getNonAggFieldAlias(nonAggIndexField, null);
            Integer fieldIndex = fieldIndexMap.get(algoAlias);
            if (fieldIndex != null) {
                Object val = reportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);

                Field field = newRowMeta.getField(fieldIndex);
                val = dataTypeCompatible(field.getDataType(), val);

                resultRow[fieldIndex] = val;

                // For an avg total the value is also stored, as a BigDecimal built from its string
                // form, in the avgsum column that getResultRowMeta added under the same check;
                // e.g. 12.5 becomes BigDecimal 12.5.
                String totalCalFunction = RowSummaryInfo.getTotalCalFunction(nonAggIndexField.getUniqueKey(), null, rowSummaryInfo);
                if ("avg".equals(totalCalFunction) && val != null) {
                    resultRow[fieldIndexMap.get(getAlgoAlias(nonAggIndexField) + '\u03b1' + "avgsum")] = new BigDecimal(String.valueOf(val));
                }
            }
        }
        return resultRow;
    }

    /**
     * Layout: the old fields, then for each non-aggregate index its result column typed from its
     * field type, followed by an avgsum column when its total function is avg. E.g. 5 old fields
     * and two indexes, the first with avg, give 8 columns: 0-4 old, 5 first index, 6 its avgsum, 7
     * second index.
     */
    public final RowMeta getResultRowMeta() {
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        List<Field> fields = Lists.newArrayListWithExpectedSize(oldRowMetaFields.length + nonAggIndexFieldList.size());
        fields.addAll(Arrays.asList(oldRowMetaFields));
        for (NonAggregateIndexField nonAggIndexField : nonAggIndexFieldList) {
            String algoAlias = getNonAggFieldAlias(nonAggIndexField, null);
            fields.add(new Field(algoAlias, AlgoDataTypeTransUtil.getDataType(nonAggIndexField.getFieldType())));
            String totalCalFunction = RowSummaryInfo.getTotalCalFunction(nonAggIndexField.getUniqueKey(), null, rowSummaryInfo);
            if ("avg".equals(totalCalFunction)) {
                fields.add(new Field(getAlgoAlias(nonAggIndexField) + '\u03b1' + "avgsum", DataType.BigDecimalType));
            }
        }
        return new RowMeta(fields.toArray(new Field[]{}));
    }

    /**
     * Parses each distinct formula once per instance and reuses the parsed form for later rows.
     */
    private Expr getExpr(String formula) {
        Expr expr = exprCache.get(formula);
        if (expr == null) {
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            exprCache.put(formula, expr);
        }
        return expr;
    }

    /**
     * 获取非聚合字段别名;
     */
    private String getNonAggFieldAlias(NonAggregateIndexField nonAggIndexField, NonAggregateIndexField parentIndex) {
        // The alias is the unique key or field alias plus any row-summary suffix; with no calc
        // function of its own, the summary is looked up by key alone.
        String algoAlias = getAlgoAlias(nonAggIndexField);
        algoAlias = getRowSumFunctionAlgoAlias(nonAggIndexField.getUniqueKey(), null, parentIndex, algoAlias);
        return algoAlias;
    }

    /**
     * 获取聚合字段别名;
     */
    private String getAggFieldAlias(AggregateIndexField aggIndexField, NonAggregateIndexField parentIndex) {
        // The aggregate's own calc function is part of the summary lookup.
        String algoAlias = getAlgoAlias(aggIndexField);
        algoAlias = getRowSumFunctionAlgoAlias(aggIndexField.getUniqueKey(), aggIndexField.getCalcFunction(), parentIndex, algoAlias);
        return algoAlias;
    }

    /**
     * 获取实体字段别名;
     */
    private String getEntityFieldAlias(EntityPrimitiveIndexField entityPrimitiveIndexField, NonAggregateIndexField parentIndex) {
        String algoAlias = getAlgoAlias(entityPrimitiveIndexField);
        algoAlias = getRowSumFunctionAlgoAlias(entityPrimitiveIndexField.getUniqueKey(), entityPrimitiveIndexField.getCalcFunction(), parentIndex, algoAlias);
        return algoAlias;
    }

    /**
     * 获取预设指标字段别名
     */
    private String getPreIndexFieldAlias(PresetIndexField presetIndexField, NonAggregateIndexField parentIndex) {
        String algoAlias = getAlgoAlias(presetIndexField);
        // Report type 1 uses the bare alias; otherwise the preset's calc function, not a
        // row-summary function, is appended after an alpha, e.g. k1 with calc function c gives
        // k1αc.
        if ("1".equals(reportType)) {
            return algoAlias;
        }
        return algoAlias + '\u03b1' + presetIndexField.getCalcFunction();
    }

    /**
     * 获取拼接行汇总函数后的字段别名
     */
    private String getRowSumFunctionAlgoAlias(String uniqueKey, String calcFunction, NonAggregateIndexField parentIndex, String fieldAlias) {
        String algoAlias = fieldAlias;
        String totalCalFunction;
        // Type 1 keeps the alias as it is. Otherwise the total function found for the key and calc
        // function is appended after an alpha; if none is found and a parent index is given, the
        // lookup is retried without the calc function. E.g. key k1 with total function avg gives
        // k1αavg.
        if ("1".equals(reportType)) {
            return algoAlias;
        }
        totalCalFunction = RowSummaryInfo.getTotalCalFunction(uniqueKey, calcFunction, rowSummaryInfo);
        if (HRStringUtils.isNotEmpty(totalCalFunction)) {
            algoAlias = algoAlias + '\u03b1' + totalCalFunction;
        } else if (parentIndex != null){
            totalCalFunction = RowSummaryInfo.getTotalCalFunction(uniqueKey, null, rowSummaryInfo);
            if (HRStringUtils.isNotEmpty(totalCalFunction)) {
                algoAlias = algoAlias + '\u03b1' + totalCalFunction;
            }
        }
        return algoAlias;
    }

    private Object dataTypeCompatible(DataType dataType, Object oldValue) {
        Object returnValue = oldValue;
        // Conversion goes through a BigDecimal built from the string form, so 3.9 becomes the long
        // 3 with the fraction dropped; a Double NaN or infinity makes that constructor throw.
        if (DataType.LongType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.longValue();
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            // Building from String.valueOf keeps the printed decimal, so the double 0.1 becomes
            // exactly 0.1 rather than its binary expansion.
            if (oldValue instanceof Integer || oldValue instanceof Long || oldValue instanceof Double || oldValue instanceof Float) {
                returnValue = new BigDecimal(String.valueOf(oldValue));
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            if (oldValue instanceof Long || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                // intValue keeps only the low 32 bits, so a value beyond int range wraps.
                returnValue = temp.intValue();
            }
        }
        // Every value, converted or not, then passes through QueryEntityUtil with the report
        // context to reach its final form.
        returnValue = QueryEntityUtil.convertDataValueType(AlgoDataTypeTransUtil.getDataTypeEnum(dataType), returnValue, null, context);
        return returnValue;
    }


    private String getAlgoAlias(ReportField reportField) {
        // Uses the unique key when it is non-empty, else the field alias; every alias built here
        // starts from this.
        return HRStringUtils.isNotEmpty(reportField.getUniqueKey()) ? reportField.getUniqueKey() : reportField.getFieldAlias();
    }

}
