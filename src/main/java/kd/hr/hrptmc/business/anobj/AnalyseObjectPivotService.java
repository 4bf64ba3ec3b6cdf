/*
 * Runs a report calculation for analysis-object pivoting and then reshapes its result. beforeQuery
 * flags the calculate info as a pivot and strips aggregate-calculation and preset-index fields
 * from the shared row field list. It then rebuilds the global context so that service.calculate
 * only sees the trimmed list. afterQuery maps each row through AnObjPivotMapFunction and puts the
 * preset fields back. Finally it materializes the rows, evaluates each aggregate formula per row
 * and copies pivot values into dependent dimension columns.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.common.DataSetTransUtil;
import kd.hr.hrptmc.business.repcalculate.CalculateContext;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.algo.AnObjPivotMapFunction;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AnObjFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;

/**
 * 分析对象透视服务
 */
public class AnalyseObjectPivotService {

    private static final Log LOGGER = LogFactory.getLog(AnalyseObjectPivotService.class);

    /**
     * One cache for every formula evaluation in setCalFieldVal, kept for the life of this service
     * instance and passed to getFormulaVal with each row's parameters.
     */
    private final RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);

    private List<FieldInfo> pivotIndexes;
    private final List<IndexFieldInfo> refPivotIndexes;
    private List<IndexFieldInfo> transIndexFieldInfoList;

    /**
     * 来自报表的聚合计算字段别名
     */
    private final Set<String> fromReportAggregateCalNumList;
    private final List<ReportField> fromReportAggregateCalList;

    private final Set<String> presetIndexNumList;
    private final List<ReportField> presetIndexList;

    private final List<ReportField> dependPivotFields;

    private final RepCalculateService service;

    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    public AnalyseObjectPivotService(RepCalculateService service, List<FieldInfo> pivotIndexes,
            List<IndexFieldInfo> refPivotIndexes, List<IndexFieldInfo> transIndexFieldInfoList,
            List<ReportField> fromReportCalList, List<ReportField> presetIndexList, List<ReportField> dependPivotFields) {
        this.service = service;
        this.pivotIndexes = pivotIndexes;
        this.refPivotIndexes = refPivotIndexes;
        this.transIndexFieldInfoList = transIndexFieldInfoList;

        // Only AggregateIndexField entries are kept, and the alias set below uses the same filter,
        // so list and set always describe the same fields.
        this.fromReportAggregateCalList = fromReportCalList.stream().filter(field -> field instanceof AggregateIndexField).collect(Collectors.toList());
        this.fromReportAggregateCalNumList = fromReportCalList.stream().filter(field -> field instanceof AggregateIndexField).map(ReportField::getFieldAlias).collect(Collectors.toSet());

        this.presetIndexList = presetIndexList;
        this.presetIndexNumList = presetIndexList.stream().map(ReportField::getFieldAlias).collect(Collectors.toSet());

        this.dependPivotFields = dependPivotFields;

        // Built once from the complexObjContext current at construction; beforeQuery wraps that
        // same context object in a new CalculateContext, so this executor still matches it.
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(service.getGlobalContext().getComplexObjContext(), service.getGlobalContext().getComplexObjContext().getComplexObjFieldInfoList());
    }

    /**
     * 查询分析对象数据集
     */
    public DataSet queryAnObjPivotDataset(int start, int limit) {

        // 构建前预处理
        beforeQuery();

        // beforeQuery must run first, since calculate reads the row field list and context that it
        // trims and replaces.
        DataSet dataSet = service.calculate(start, limit);

        return afterQuery(dataSet);
    }

    //查询前预处理
    private void beforeQuery(){
        // 标记【分析对象透视】的计算引擎加工
        service.getCalculateInfo().setAnObjPivot(true);

        // 去除 【报表计算】
        removeFromReportCalculateField();

        // 去除预制指标字段
        removePresetIndex();

        // 重新生成 Context - 报表数据集合-计算的context信息 HRComplexObjContext
        HRComplexObjContext complexObjContext = service.getGlobalContext().getComplexObjContext();
        // Created after both removals so the new context reflects the trimmed row fields rather
        // than the originals.
        CalculateContext calculateContext = new CalculateContext(service.getCalculateInfo(), complexObjContext);
        service.setGlobalContext(calculateContext);
    }

    private DataSet afterQuery(DataSet dataSet){
        // 分析对象透视字段转化
        dataSet = transferAnObjPivotDataset(dataSet);

        // Runs after the pivot transfer, so the map function sees the row fields without preset
        // indexes while later readers of the calculate info see them again.
        addPresetIndex();

        // 依赖报表计算字段
        return calculateAggregateCalFromReport(dataSet);
    }

    /**
     * 从行字段中去除【来自报表】的聚合计算字段
     */
    private void removeFromReportCalculateField() {
        List<ReportField> rowFieldList = service.getCalculateInfo().getRowFieldList();
        // removeIf changes the list owned by the calculate info in place, so the removal is
        // visible to service.calculate and to anything else holding that list.
        rowFieldList.removeIf(field -> fromReportAggregateCalNumList.contains(field.getFieldAlias()));
    }

    /**
     * 从行字段中去除【预制指标】字段
     */
    private void removePresetIndex() {
        List<ReportField> rowFieldList = service.getCalculateInfo().getRowFieldList();
        rowFieldList.removeIf(field -> presetIndexNumList.contains(field.getFieldAlias()));
    }

    /**
     * 重新添加【预制指标】字段到行字段
     */
    private void addPresetIndex() {
        List<ReportField> rowFieldList = service.getCalculateInfo().getRowFieldList();
        // Appended at the end, so preset fields lose their original position among the row fields;
        // each query removes them again first, which keeps repeated queries from adding
        // duplicates.
        rowFieldList.addAll(presetIndexList);
    }

    /**
     * 处理依赖【来自于报表】字段计算
     * @param dataSet 数据集
     * @return 添加来自于报表字段数据数据集
     */
    private DataSet calculateAggregateCalFromReport(DataSet dataSet) {
        LOGGER.info("AnalyseObjectPivotService_fromReportAggregateCalList: {}", fromReportAggregateCalList);
        // With no aggregate fields the dataset is returned untouched, and dependent pivot columns
        // are not added either.
        if (fromReportAggregateCalList == null || fromReportAggregateCalList.isEmpty()) {
            return dataSet;
        } else {
            List<Field> queryFieldList = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFields()));
            // The whole result is pulled into memory as row maps so new columns can be written per
            // row before rebuilding a dataset.
            List<Map<String, Object>> dataList = DataSetTransUtil.dataSetToList(dataSet);

            // 计算来自报表计算字段 - 设置字段值
            for (ReportField rptf : fromReportAggregateCalList) {
                AggregateIndexField reportField = ((AggregateIndexField) rptf);
                // All formula values are written into the row maps before any column is declared;
                // keys here are unique keys, matching the Field names added below.
                setCalFieldVal(dataList, reportField);
            }

            // 设置求解字段
            for (ReportField rptf : fromReportAggregateCalList) {
                AggregateIndexField reportField = ((AggregateIndexField) rptf);
                Field field = new Field(reportField.getUniqueKey(), AlgoDataTypeTransUtil.getDataType(reportField.getFieldType()));
                queryFieldList.add(field);
            }

            // 计算依赖维度信息 - 设置字段值
            for (ReportField dependPivotField : dependPivotFields) {
                // Dependent dimension columns use the field alias as their key, unlike formula
                // columns, which use the unique key.
                setPivotDataVal(dataList, dependPivotField);
            }

            // 设置依赖维度字段
            for (ReportField dependPivotField : dependPivotFields) {
                Field field = new Field(dependPivotField.getFieldAlias(), AlgoDataTypeTransUtil.getDataType(dependPivotField.getFieldType()));
                queryFieldList.add(field);
            }

            // Column order of the result is the original columns, then one per formula field, then
            // one per dependent pivot field.
            return DataSetTransUtil.listToDataset(dataList, queryFieldList);
        }
    }

    /**
     * 设置来自报表计算字段
     * @param dataList 数据List
     * @param reportField 报表字段
     */
    private void setCalFieldVal(List<Map<String, Object>> dataList, AggregateIndexField reportField) {
        String formula = reportField.getCalcFormulaInfo();
        String alias = reportField.getUniqueKey();

        // Parsed once per field and reused for every row; only the parameter map changes between
        // rows.
        Expr expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);

        // 引用字段
        Set<String> refFieldAliasSet = reportField.getDependentFieldSet();

        for (Map<String, Object> dataMap : dataList) {
            // 构建计算数据
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String key : refFieldAliasSet) {
                // A row key matches a dependency if equal to it or if its part before the first
                // "δ" equals it. For example, key "amountδ2" supplies dependency "amount". If
                // several keys match, findAny picks one.
                Optional<String> fieldAlias = dataMap.keySet().stream()
                        .filter(fieldKey -> {
                            if (fieldKey.contains("δ")) {
                                return HRStringUtils.equals(fieldKey.split("δ")[0], key);
                            }
                            return HRStringUtils.equals(fieldKey, key);
                        })
                        .findAny();
                if (fieldAlias.isPresent()) {
                    paramMap.putIfAbsent(key, dataMap.get(fieldAlias.get()));
                } else {
                    // Unmatched dependencies are still put in as null, so the formula always
                    // receives every variable it names.
                    paramMap.putIfAbsent(key, null);
                }
            }

            // 计算公式
            Object val = reportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);

            // Written into the row itself, so a formula later in fromReportAggregateCalList whose
            // dependency names this key can read the value.
            dataMap.put(alias, val);
        }

    }

    private void setPivotDataVal(List<Map<String, Object>> dataList, ReportField reportField) {
        // Maps each pivot number to its number alias; on duplicate numbers the first entry wins.
        // It is rebuilt on every call, and the loop below does not change it.
        Map<String, String> pivotMap = pivotIndexes.stream().collect(Collectors.toMap(FieldInfo::getNumber, FieldInfo::getNumberAlias, (k1, k2) -> k1));

        for (Map<String, Object> dataMap : dataList) {
            String fieldAlias = reportField.getFieldAlias();
            String numberAlias = pivotMap.get(fieldAlias);

            Object value = dataMap.get(numberAlias);
            // Copies the value from the pivot column named by the number alias into a column named
            // by the field alias. Example: a pivot with number "dept" and alias "dept_1" gives the
            // row a "dept" entry holding the "dept_1" value.
            dataMap.put(fieldAlias, value);
        }
    }

    /**
     * 分析对象透视数据转化
     * @param dataset 数据集
     */
    private DataSet transferAnObjPivotDataset(DataSet dataset) {
        Map<String, List<FieldInfo>> pivotIndexMap = pivotIndexes.stream().collect(Collectors.groupingBy(FieldInfo::getNumber));
        // Both maps group by key, so several index definitions sharing a number or alias reach the
        // map function together.
        Map<String, List<IndexFieldInfo>> refPivotIndexMap = refPivotIndexes.stream().collect(Collectors.groupingBy(AnObjFieldInfo::getFieldAlias));

        ReportCalculateInfo calculateInfo = service.getCalculateInfo();

        // The row meta passed in is the input dataset's, read before map replaces the variable.
        dataset = dataset.map(new AnObjPivotMapFunction(transIndexFieldInfoList, pivotIndexMap, refPivotIndexMap, dataset.getRowMeta(), calculateInfo));

        return dataset;
    }

    public List<FieldInfo> getPivotIndexes() {
        return pivotIndexes;
    }

    public void setPivotIndexes(List<FieldInfo> pivotIndexes) {
        // Read at call time by transferAnObjPivotDataset and setPivotDataVal, so a replacement set
        // before querying takes effect for that query.
        this.pivotIndexes = pivotIndexes;
    }

    public List<IndexFieldInfo> getTransIndexFieldInfoList() {
        return transIndexFieldInfoList;
    }

    public void setTransIndexFieldInfoList(List<IndexFieldInfo> transIndexFieldInfoList) {
        // Used only when the pivot transfer builds its map function, so it must be set before
        // queryAnObjPivotDataset.
        this.transIndexFieldInfoList = transIndexFieldInfoList;
    }
}
