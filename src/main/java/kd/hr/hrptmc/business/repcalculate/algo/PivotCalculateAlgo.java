/*
 * Computes a pivot report. calculate fetches data, groups it by the row dimensions that no
 * transpose configuration uses, builds one preprocessed dataset per transpose configuration,
 * converts each one into columns, and left-joins each result back onto the grouped rows before
 * reordering and renaming fields. The constructor splits the fields once, and those lists drive
 * every grouping and join. When the context has a query segment, data arrives in batches: each
 * batch is grouped and preprocessed, the batches are unioned, and the result is regrouped after
 * the loop. transHelperMap and preprocessDataSetMap, keyed by transpose configuration key, carry
 * per-configuration helpers and datasets from grouping into transposing.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.QuerySegment;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

public class PivotCalculateAlgo extends CalculateAlgo {

    /**
     * Row dimension fields without any transpose field; an empty list means there is no row key,
     * so count returns 1 and transpose joins on a constant column.
     */
    protected List<ReportField> latitudeExTransFieldList;

    /**
     * Indicator fields without transpose value fields; groupbyDataSet may replace this array with
     * one that has the sort-index field appended.
     */
    protected ReportField[] indexExTransFields;
    /**
     * Unique keys of every transpose field across all configurations, used to keep them out of the
     * row dimensions and out of the joined output columns.
     */
    private Set<String> transposeFieldAliasSet;

    public PivotCalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
        // Runs in the constructor so the field lists exist before count or calculate reads them.
        assignFieldExTrans();
    }

    @Override
    public DataSet calculate(int start, int limit) {
        // Fetch, then transpose (which groups and joins), then rename fields, in that order.
        DataSet dataSet = getData(start, limit);
        DataSet transpose = transpose(dataSet, start, limit);
        return renewFieldName(transpose);
    }

    @Override
    public long count(int start, int limit) {
        // 有转置配置但转置后没有行维度字段时，结果只有一行
        if (!calculateInfo.getTransposeConfigInfoList().isEmpty() && latitudeExTransFieldList.isEmpty()) {
            return 1;
        }
        return super.count(start, limit);
    }

    protected DataSet groupbyDataSet(RowColumnTransHelper rowColumnTransHelper, DataSet dataSet) {
        // 指标中未包含排序号时补充排序号指标
        long count = Arrays.stream(indexExTransFields).filter(field -> "rptdbsortidx".equals(field.getUniqueKey())).count();
        // The sort-index indicator is appended only when all three hold: no indicator has that
        // key, the data carries an order index, and the report asks for one.
        if (count == 0 && hasOrderIdx(dataSet) && calculateInfo.isHasOrderIdx()) {
            EntityPrimitiveIndexField orderNumIdxField = ReportFieldDivideHelper.genRowNumIndexField(calculateInfo);
            List<ReportField> list = new ArrayList<>(Arrays.asList(indexExTransFields));
            list.add(orderNumIdxField);
            indexExTransFields = list.toArray(new ReportField[0]);
        }
        return rowColumnTransHelper.groupbyDataSet(dataSet, latitudeExTransFieldList, indexExTransFields);
    }

    /*
     *
     * 只根据行维度分组，包含维度字段 指标字段(含计算公式)；
     * 并进行转置前预处理-要预处理的数据结构的数据
     * @param dataSet
     * @return preprocess group dataSet
     */
    @ExcludeFromJacocoGeneratedReport
    private DataSet onlyGroupByAgg(DataSet dataSet, int start, int limit, Map<String, RowColumnTransHelper> transHelperMap, Map<String, DataSet> preprocessDataSetMap) {
        QuerySegment querySegment = this.getComplexObjContext().getQuerySegment();
        DataSet rstDataSet = null;
        // Copies are taken because the same rows feed both the grouping and the transpose
        // preprocessing.
        DataSet copyDataSet = dataSet.copy();
        List<TransposeConfigInfo> transposeConfigInfoList = this.getCalculateInfo().getTransposeConfigInfoList();
        RowColumnTransHelper rowColumnTransHelper = new RowColumnTransHelper();
        // The count field is added only for total calculation here; the batch branch below forces
        // it on.
        rowColumnTransHelper.setAddCountField(isTotalCal() ? true : false);
        //是否有合计计算
        rowColumnTransHelper.setTotalCalculate(isTotalCal());
        rowColumnTransHelper.setFieldBiMap(fieldBiMap);
        // init runs after the setters so the helper is configured with them.
        rowColumnTransHelper.init(getCalculateInfo());
        // 加分支查询
        if (querySegment == null) {
            // A separate copy is taken for preprocessing before groupbyDataSet uses copyDataSet.
            DataSet transDataSet = copyDataSet.copy();
            rstDataSet = groupbyDataSet(rowColumnTransHelper, copyDataSet);

            // 转置前预处理
            convertPreprocess(transDataSet, transposeConfigInfoList, false, transHelperMap, preprocessDataSetMap);
        } else {
            // 需要执行转置前预处理和分支查询
            rowColumnTransHelper.setAddCountField(true);
            // Each pass groups and preprocesses the current batch, then fetches the next batch
            // while querySegment.hasNext() is true.
            boolean loop = true;
            while (loop) {
                DataSet transDataSet = copyDataSet.copy();
                if (rstDataSet == null) {
                    // 初次
                    rstDataSet = groupbyDataSet(rowColumnTransHelper, copyDataSet);
                } else {
                    // 再次union
                    DataSet waitUnionDs = groupbyDataSet(rowColumnTransHelper, copyDataSet);
                    // Selecting the first result's field names gives both sides the same fields in
                    // the same order before the union.
                    waitUnionDs = waitUnionDs.select(rstDataSet.getRowMeta().getFieldNames());
                    rstDataSet = rstDataSet.union(waitUnionDs);
                }

                convertPreprocess(transDataSet, transposeConfigInfoList, true, transHelperMap, preprocessDataSetMap);
                //  查询下一批
                if (querySegment.hasNext()) {
                    // getData is called again with the same start and limit to fetch the next
                    // batch of the segment.
                    copyDataSet = getData(start, limit).copy();
                    // Later batches get the admin-org include-subordinates handling before the
                    // next pass.
                    if (this.isAdminOrgIncludeSub()) {
                        // 行政组织包含下级的特殊处理
                        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
                        copyDataSet = addAdminOrgIncludeSub(copyDataSet, adminOrgSummaryInfo);
                    }
                } else {
                    loop = false;
                }
            }

            // 合并各批结果后按行维度再次分组：表头报表按字段别名分组，明细报表按行归并
            String[] latitudeArr = latitudeExTransFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
            // Report type "0" regroups by field alias, mapped through fieldBiMap, because the
            // grouped columns carry aliases; other types reduce rows by unique key.
            if ("0".equals(calculateInfo.getReportType())) {
                for (int i = 0; i < latitudeArr.length; i++) {
                    String fieldName = latitudeArr[i];
                    latitudeArr[i] = (String) fieldBiMap.get(fieldName);
                }
                rstDataSet = rowColumnTransHelper.groupAfterMerge(rstDataSet, latitudeArr, indexExTransFields).copy();
            } else {
                // 明细
                latitudeArr = latitudeExTransFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
                rstDataSet = rowColumnTransHelper.detailReportRowReduce(rstDataSet, latitudeArr, indexExTransFields, true).copy();
            }

            // 对各转置配置的预处理结果做同样的合并
            groupAfterMerge(transposeConfigInfoList, transHelperMap, preprocessDataSetMap);
        }
        // Alterable fields on the context are cleared only after every batch has been processed.
        getComplexObjContext().clearAlterAbleField();
        return rstDataSet;
    }

    @ExcludeFromJacocoGeneratedReport
    private void groupAfterMerge(List<TransposeConfigInfo> transposeConfigInfoList, Map<String, RowColumnTransHelper> transHelperMap, Map<String, DataSet> preprocessDataSetMap) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so transConfKeys must
        // be unique across configurations.
        Map<String, TransposeConfigInfo> configInfoMap = transposeConfigInfoList.stream().collect(Collectors.toMap(TransposeConfigInfo::getTransConfKeys, Function.identity()));
        // Each configuration's unioned preprocessed data is regrouped in place; put replaces the
        // value of an existing key, so the map's keys stay the same.
        preprocessDataSetMap.forEach((key, value) -> {
            if ("0".equals(calculateInfo.getReportType())) {
                // 表头
                value = transHelperMap.get(key).groupAfterMerge(value, configInfoMap.get(key)).copy();
            } else {
                // 明细
                value = transHelperMap.get(key).detailReportRowReduce(calculateInfo, value, configInfoMap.get(key)).copy();
            }
            preprocessDataSetMap.put(key, value);
        });
    }

    /**
     * Creates one helper per configuration key when first needed and reuses it for later batches;
     * in branch mode the count field is always added.
     */
    private void convertPreprocess(DataSet copyDataSet, List<TransposeConfigInfo> transposeConfigInfoList, boolean branch, Map<String, RowColumnTransHelper> transHelperMap, Map<String, DataSet> preprocessDataSetMap) {
        for (TransposeConfigInfo transposeConfigInfo : transposeConfigInfoList) {
            RowColumnTransHelper columnTransHelper = transHelperMap.get(transposeConfigInfo.getTransConfKeys());
            if (columnTransHelper == null) {
                columnTransHelper = new RowColumnTransHelper();
                if (branch) {
                    columnTransHelper.setAddCountField(true);
                } else {
                    columnTransHelper.setAddCountField(isTotalCal() ? true : false);
                }
                //是否有合计计算
                columnTransHelper.setTotalCalculate(isTotalCal());
                columnTransHelper.setFieldBiMap(fieldBiMap);
                columnTransHelper.init(getCalculateInfo());
                transHelperMap.put(transposeConfigInfo.getTransConfKeys(), columnTransHelper);
            }

            DataSet preprocessDataSet = preprocessDataSetMap.get(transposeConfigInfo.getTransConfKeys());
            // The first batch sets the dataset; later batches are aligned to its fields and
            // unioned onto it.
            if (preprocessDataSet == null) {
                preprocessDataSet = columnTransHelper.beforeConvertPreprocess(copyDataSet, transposeConfigInfo);
            } else {
                DataSet waitUnionDs = columnTransHelper.beforeConvertPreprocess(copyDataSet, transposeConfigInfo);
                waitUnionDs = waitUnionDs.select(preprocessDataSet.getRowMeta().getFieldNames());
                preprocessDataSet = preprocessDataSet.union(waitUnionDs);
            }
            preprocessDataSetMap.put(transposeConfigInfo.getTransConfKeys(), preprocessDataSet);
        }
    }

    protected DataSet transpose(DataSet dataSet, int start, int limit) {
        // Starts a nested timing that the logCost call at the end of this method closes.
        this.calculateInfo.getCostTimeHelper().nestedStart(false);
        List<TransposeConfigInfo> transposeConfigInfoList = this.getCalculateInfo().getTransposeConfigInfoList();
        Map<String, RowColumnTransHelper> transHelperMap = new HashMap<>(transposeConfigInfoList.size());
        Map<String, DataSet> preprocessDataSetMap = new HashMap<>(transposeConfigInfoList.size());
        DataSet resultDataSet = onlyGroupByAgg(dataSet, start, limit, transHelperMap, preprocessDataSetMap);
        // Output columns in order: first the grouped result's fields, then each transposed
        // dataset's new fields.
        LinkedHashSet<String> aliasMap = new LinkedHashSet<>(16);
        recordFieldNames(resultDataSet, aliasMap);
        Set<String> latitudeAliasSet = new HashSet<>(16);
        if (latitudeExTransFieldList != null) {
            latitudeAliasSet = latitudeExTransFieldList.stream()
                    .map(ReportField::getUniqueKey)
                    .collect(Collectors.toSet());
        }
        Set<String> finalLatitudeAliasSet = latitudeAliasSet;
        boolean first = true;
        for (TransposeConfigInfo transposeConfigInfo : transposeConfigInfoList) {
            RowColumnTransHelper columnTransHelper = transHelperMap.get(transposeConfigInfo.getTransConfKeys());
            // Column values for this configuration's transpose fields, passed to convert.
            List<Map<String, Object>> columnListMap = queryLatitudeValList(transposeConfigInfo.getTransposeFieldList());
            DataSet preprocessDataSet = preprocessDataSetMap.get(transposeConfigInfo.getTransConfKeys());
            DataSet transposeDs = columnTransHelper.convert(preprocessDataSet, columnListMap, transposeConfigInfo);

            LinkedHashSet<String> dsAliasMap = new LinkedHashSet<>(16);
            recordFieldNames(transposeDs, dsAliasMap);
            for (String alias : dsAliasMap) {
                // Only new columns are added: row-dimension keys and transpose-field keys are
                // skipped, so each one appears once in the join output.
                if (!finalLatitudeAliasSet.contains(alias) && !this.transposeFieldAliasSet.contains(alias)) {
                    aliasMap.add(alias);
                }
            }

            // Without row dimensions, both sides get a constant "1" column onwrowid, so the single
            // result row is joined with the transposed rows; the result side gets it only on the
            // first pass, and later passes keep it because onwrowid stays in aliasMap.
            if (latitudeExTransFieldList.isEmpty()) {
                transposeDs = transposeDs.addField("1", "onwrowid");
                if (first) {
                    resultDataSet = resultDataSet.addField("1", "onwrowid");
                    first = false;
                }
                JoinDataSet join = resultDataSet.leftJoin(transposeDs).on("onwrowid", "onwrowid");
                aliasMap.add("onwrowid");
                String[] joinFieldNames = aliasMap.toArray(new String[0]);
                resultDataSet = join.select(joinFieldNames).finish();
            } else {
                // Rows are joined on each row dimension's alias, and the accumulated aliasMap
                // decides which columns remain.
                JoinDataSet join = resultDataSet.leftJoin(transposeDs);
                for (ReportField latitudeField : latitudeExTransFieldList) {
                    String alias = (String) fieldBiMap.get(latitudeField.getUniqueKey());
                    join.on(alias, alias);
                }
                String[] joinFieldNames = aliasMap.toArray(new String[0]);
                resultDataSet = join.select(joinFieldNames).finish();
            }
        }
        this.calculateInfo.getCostTimeHelper().logCost("algo_transpose", "algo_transpose");
        return reOrder(resultDataSet);
    }

    /**
     * Appends the field names in order; names already present are ignored by the set.
     */
    private void recordFieldNames(DataSet dataSet, LinkedHashSet<String> aliasMap) {
        RowMeta rowMeta = dataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        if (fieldNames.length > 0) {
            Collections.addAll(aliasMap, fieldNames);
        }
    }


    /**
     * A field key used as a transpose field of any configuration leaves the row dimensions, and a
     * transpose value field of any configuration leaves the indicators.
     */
    private void assignFieldExTrans() {
        List<TransposeConfigInfo> transposeConfigInfoList = this.getCalculateInfo().getTransposeConfigInfoList();
        this.transposeFieldAliasSet = transposeConfigInfoList.stream()
                .flatMap(tr -> tr.getTransposeFieldUniKeyList().stream())
                .collect(Collectors.toSet());
        this.latitudeExTransFieldList = ReportFieldDivideHelper.getRowLatitudeFields(this.getCalculateInfo(), transposeFieldAliasSet);

        Set<String> transposeIndexAliasSet = transposeConfigInfoList.stream()
                .map(TransposeConfigInfo::getTransposeValueFieldList)
                .flatMap(Collection::stream)
                .map(ReportField::getUniqueKey)
                .collect(Collectors.toSet());
        this.indexExTransFields = ReportFieldDivideHelper.getAllIndexFields(this.getCalculateInfo(), transposeIndexAliasSet);
    }

}
