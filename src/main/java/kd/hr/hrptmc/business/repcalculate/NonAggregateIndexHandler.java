/*
 * Appends computed non-aggregate index columns to a report data set, then passes the result to the
 * next handler in the chain. Each column's value comes from evaluating the field's formula over
 * the fields it depends on. The constructor indexes row fields by alias and by unique key, and it
 * collects time zone info from row and column entity fields for the formula executor. doHandler
 * picks one of two routes. If an index references another non-aggregate index, the data set is
 * turned into a list of row maps and the indexes are computed one after another in list order.
 * Otherwise a per-row MapFunction appends all the columns at once.
 */
package kd.hr.hrptmc.business.repcalculate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.formula.excel.Expr;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hrptmc.business.common.DataSetTransUtil;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 非聚合指标计算处理类
 */
public class NonAggregateIndexHandler extends ReportCalculateHandler {
    /*
    字段别名与字段映射
     */
    private final Map<String, ReportField> reportFieldMap;
    /*
    公式计算结果缓存
     */
    private final RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    private final HRComplexObjContext context;

    public NonAggregateIndexHandler(ReportCalculateInfo calculateInfo, HRComplexObjContext context) {
        super(calculateInfo);
        // A field is keyed by its alias and by its unique key, so a dependent field named either
        // way resolves (the columns are named by unique key).
        this.reportFieldMap = new HashMap<>(16);
        for (ReportField field : calculateInfo.getRowFieldList()) {
            reportFieldMap.put(field.getFieldAlias(), field);
            if (HRStringUtils.isNotEmpty(field.getUniqueKey())) {
                reportFieldMap.put(field.getUniqueKey(), field);
            }
        }
        // Time zones are keyed by alias, and the first one wins among duplicates within a list.
        // Column fields are added afterwards with putAll, so they override row fields that have
        // the same alias.
        Map<String, TimeZoneInfo> timeZoneInfoMap = calculateInfo.getRowFieldList().stream().filter((field) -> field instanceof EntityPropField && ((EntityPropField) field).getTimeZoneInfo() != null).collect(Collectors.toMap(ReportField::getFieldAlias, (field) -> ((EntityPropField) field).getTimeZoneInfo(), (k1, k2) -> k1));
        timeZoneInfoMap.putAll(calculateInfo.getColumnFieldList().stream().filter((field) -> field instanceof EntityPropField && ((EntityPropField) field).getTimeZoneInfo() != null).collect(Collectors.toMap(ReportField::getFieldAlias, (field) -> ((EntityPropField) field).getTimeZoneInfo(), (k1, k2) -> k1)));
        reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, timeZoneInfoMap);
        this.context = context;
    }

    @Override
    public DataSet doHandler(DataSet dataSet) {
        // Starts a timing section that the logCost call below closes. Both calls run even when
        // there are no indexes to compute.
        this.calculateInfo.getCostTimeHelper().nestedStart();

        // 取所有非聚合指标
        List<NonAggregateIndexField> nonAggregateIndexFieldList = this.calculateInfo.getRowFieldListWithoutDp(true).stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(nonAggregateIndexFieldList)) {
            boolean transToListCal = false;
            // With a single index there is no other non-aggregate index it could reference, so the
            // per-row map route is kept.
            if (nonAggregateIndexFieldList.size() > 1) {
                // 非聚合指标之间存在引用时，改为使用List计算
                List<String> indexFieldList = nonAggregateIndexFieldList.stream()
                        .map(ReportField::getFieldAlias)
                        .collect(Collectors.toList());
                // For example, if indexes A and B exist and B's dependent set contains "A", B
                // needs A's value, so the list route is chosen.
                transToListCal = nonAggregateIndexFieldList.stream()
                        .anyMatch(nonAggregateIndexField -> nonAggregateIndexField.getDependentFieldSet().stream()
                                .anyMatch(indexFieldList::contains));
            }

            if (transToListCal) {
                dataSet = aggregateIndexByList(dataSet, nonAggregateIndexFieldList);
            } else {
                dataSet = dataSet.map(new NonAggregateIndexMap(nonAggregateIndexFieldList, dataSet.getRowMeta(), reportFunctionExecuteByCache));
            }
        }

        this.calculateInfo.getCostTimeHelper().logCost("NonAggregateIndexHandler_doHandler", "NonAggregateIndexHandler_doHandler");
        return doNext(dataSet);
    }

    /**
     * Loads every row into memory as a map. Each index is computed over all rows and written back
     * into the row maps before the next index in the list is evaluated.
     */
    private DataSet aggregateIndexByList(DataSet dataSet, List<NonAggregateIndexField> nonAggregateIndexFieldList) {
        List<Field> queryFieldList = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFields()));
        // 将数据集转为List
        List<Map<String, Object>> dataList = DataSetTransUtil.dataSetToList(dataSet);
        String formula;
        Expr expr;
        // 对中间结果集进行计算
        for (NonAggregateIndexField nonAggregateIndexField : nonAggregateIndexFieldList) {
            formula = nonAggregateIndexField.getCalcFormulaInfo();
            // 公式由ReportFunctionExecuteService解析
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            // 取出该公式中所有涉及到的字段别名
            Set<String> refFieldAliasSet = nonAggregateIndexField.getDependentFieldSet();
            for (Map<String, Object> dataMap : dataList) {
                Map<String, Object> paramMap = new HashMap<>();
                String dataKey;
                for (String key : refFieldAliasSet) {
                    ReportField field = reportFieldMap.get(key);
                    // A dependent key is resolved to the field's unique key when the field is
                    // known and has one; otherwise the raw key is used as the column name.
                    String columnKey = field == null || HRStringUtils.isEmpty(field.getUniqueKey()) ? key : field.getUniqueKey();
                    // Aggregated columns are named "<key>α<function>", e.g. "amtαsum", so the
                    // plain key would not find them. Primitive index fields follow the same
                    // naming. Any other field is read from its plain column.
                    if (field instanceof AggregateIndexField) {
                        // Aggregated columns are stored as "<unique key>α<function>", for example
                        // "amtαsum", so the plain key would not match them.
                        dataKey = columnKey + "α" + ((AggregateIndexField) field).getCalcFunction();
                    } else if (field instanceof EntityPrimitiveIndexField) {
                        dataKey = columnKey + "α" + ((EntityPrimitiveIndexField) field).getCalcFunction();
                    } else {
                        dataKey = columnKey;
                    }
                    Object value = dataMap.get(dataKey);
                    // A missing column yields null here, so the formula still receives the
                    // variable, with no value.
                    paramMap.putIfAbsent(key, value);
                }
                // Evaluates the formula with the given parameters through the shared executor,
                // using this handler's LRU cache of up to 1000 results.
                Object val = reportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);
                // Converts the result to the index's declared field type, which is also the type
                // of the column appended below.
                val = QueryEntityUtil.convertDataValueType(DataTypeEnum.of(nonAggregateIndexField.getFieldType()), val, null, context);
                // Stores the result under the unique key. That key is the new column's name, and
                // it is also how a later index in the loop finds this value.
                dataMap.put(nonAggregateIndexField.getUniqueKey(), val);
            }
        }
        // 把非聚合指标字段添加到结果RowMeta中
        for (NonAggregateIndexField nonAggregateIndexField : nonAggregateIndexFieldList) {
            // New columns follow all source columns, in the same order as the index list.
            Field field = new Field(nonAggregateIndexField.getUniqueKey(), AlgoDataTypeTransUtil.getDataType(nonAggregateIndexField.getFieldType()));
            queryFieldList.add(field);
        }
        // 将结果重新填充到新的DataSet中
        return DataSetTransUtil.listToDataset(dataList, queryFieldList);
    }

    /**
     * 非聚合指标计算
     */
    private static class NonAggregateIndexMap extends MapFunction {

        private static final long serialVersionUID = -2482848028357790158L;
        /**
         * The order of this list fixes the output layout: the index at position k becomes column
         * sourceCount+k, both in getResultRowMeta and in map.
         */
        private List<NonAggregateIndexField> nonAggregateIndexFieldList;
        /**
         * Caches parsed expressions per formula string for this map function instance, so each
         * distinct formula is parsed only once.
         */
        private Map<String, Expr> exprCache = new HashMap<>(16);
        /*
       公式计算结果缓存
        */
        private final RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);
        private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;
        private RowMeta resultRowMeta;
        private RowMeta sourceRowMeta;

        public NonAggregateIndexMap(
                List<NonAggregateIndexField> nonAggregateIndexFieldList, RowMeta sourceRowMeta, ReportFunctionExecuteByCache reportFunctionExecuteByCache
        ) {
            this.nonAggregateIndexFieldList = nonAggregateIndexFieldList;
            this.sourceRowMeta = sourceRowMeta;
            // Must run after the list and the source metadata are assigned, because
            // getResultRowMeta reads both.
            this.resultRowMeta = getResultRowMeta();
            this.reportFunctionExecuteByCache = reportFunctionExecuteByCache;
        }

        @Override
        public Object[] map(Row row) {
            // 填充计算前数据到新的行中
            Object[] newRow = new Object[resultRowMeta.getFieldCount()];
            Field[] sourceFields = sourceRowMeta.getFields();
            for (int i = 0; i < sourceFields.length; i++) {
                // Source values keep their original positions in the widened row.
                newRow[i] = row.get(sourceFields[i].getAlias());
            }
            // The set of source column aliases decides below which column feeds each formula
            // variable. Computed columns are not in it, so on this route an index cannot see
            // another index's result.
            Set<String> existsKey = Arrays.stream(sourceFields).map(Field::getAlias).collect(Collectors.toSet());
            String idxKey;
            // 对非聚合字段进行计算
            for (int i = sourceFields.length; i < newRow.length; i++) {
                NonAggregateIndexField nonAggregateIndexField = nonAggregateIndexFieldList.get(i - sourceFields.length);
                String calcFormula = nonAggregateIndexField.getCalcFormulaInfo();
                Expr expr = getExpr(calcFormula);
                // 取出该公式中所有涉及到的字段别名
                Set<String> refFieldAliasSet = nonAggregateIndexField.getDependentFieldSet();
                Map<String, Object> paramMap = new HashMap<>();
                String avgKey;
                String sumKey;
                String countKey;
                for (String key : refFieldAliasSet) {
                    avgKey = genGroupByCalFieldAlias(key, "avg");
                    sumKey = genGroupByCalFieldAlias(key, "sum");
                    countKey = genGroupByCalFieldAlias(key, "count");
                    idxKey = null;
                    // Lookup priority is count, then avg, then sum, then the plain column. For
                    // example, key "amt" with both "amtαsum" and "amt" present reads "amtαsum".
                    if (existsKey.contains(countKey)) {
                        idxKey = countKey;
                    } else if (existsKey.contains(avgKey)) {
                        idxKey = avgKey;
                    } else if (existsKey.contains(sumKey)) {
                        idxKey = sumKey;
                    } else if (existsKey.contains(key)) {
                        idxKey = key;
                    }
                    // If no matching column exists, the variable is passed as null instead of
                    // being left out.
                    if (HRStringUtils.isEmpty(idxKey)) {
                        paramMap.putIfAbsent(key, null);
                        continue;
                    }
                    paramMap.putIfAbsent(key, row.get(idxKey));
                }
                // The executor caches results in this instance's LRU cache of 1000 entries.
                newRow[i] = reportFunctionExecuteByCache.getFormulaVal(lruCache, calcFormula, expr, paramMap);
            }
            return newRow;
        }

        /**
         * 分组聚合计算字段别名生成
         *
         * @param calFunction 计算函数，avg/sum/count
         * @return 计算后字段别名
         */
        private String genGroupByCalFieldAlias(String fieldAlias, String calFunction) {
            // For example, ("amt", "sum") gives "amtαsum", which matches how aggregated columns
            // are named upstream.
            return fieldAlias + "α" + calFunction;
        }

        private Expr getExpr(String formula) {
            Expr expr = this.exprCache.get(formula);
            if (expr == null) {
                // 公式由ReportFunctionExecuteService解析
                expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
                this.exprCache.put(formula, expr);
            }
            return expr;
        }

        /**
         * 获取追加非聚合指标后新的RowMeta
         */
        public final RowMeta getResultRowMeta() {
            Field[] sourceFields = sourceRowMeta.getFields();
            // The copy keeps the source fields first and pads the array with nulls. The loop below
            // fills that padding.
            Field[] resultFields = Arrays.copyOf(sourceFields, sourceFields.length + nonAggregateIndexFieldList.size());
            for (int i = sourceFields.length; i < resultFields.length; i++) {
                NonAggregateIndexField nonAggregateIndexField = nonAggregateIndexFieldList.get(i - sourceFields.length);
                String alias = nonAggregateIndexField.getUniqueKey();
                // Each appended column is named by the index's unique key and typed from its
                // declared field type.
                Field field = new Field(alias, AlgoDataTypeTransUtil.getDataType(nonAggregateIndexField.getFieldType()));
                resultFields[i] = field;
            }
            return new RowMeta(resultFields);
        }
    }
}
