/*
 * Groups rows by their row-dimension aliases and turns the column dimensions into columns in the
 * same reduce pass through PivotReduceGroupAlgo. init caches the row-dimension, column-dimension
 * and indicator arrays, and convert, groupAfterMerge and groupLatitudeCalPrimitive reuse them.
 * Because getAllIndexFields caches its result on the first call, containDependField has to be set
 * before init to have any effect. When the report keeps an order index, convert also carries the
 * minimum sort index of each row group.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.lang.ArrayUtils;

public class PivotHelper extends RptTransform {
    /**
     * Passed to ReportFieldDivideHelper.getAllIndexFields, and read only while rowIndexArr is
     * still null.
     */
    private boolean containDependField;

    public boolean isContainDependField() {
        return containDependField;
    }

    public void setContainDependField(boolean containDependField) {
        this.containDependField = containDependField;
    }


    @Override
    public void init(ReportCalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
        // 预先加载维度字段和指标字段
        getLatitudeFieldList(calculateInfo);
        // The returned value is dropped; this call fills the rowIndexArr cache.
        getAllIndexFields(calculateInfo);
    }

    /**
     * 转置-pivot：按行维度分组，同时将列维度转置为列
     *
     * @param dataSet       输入DataSet
     * @param columnListMap 列维度的取值
     * @return 转置后的DataSet
     */
    public DataSet convert(DataSet dataSet, List<Map<String, Object>> columnListMap) {
        //行维度
        String[] latitudeArr = null;
        // latitudeArr stays null when there are no row dimensions, and the sort-index path below
        // then skips the join.
        if (ArrayUtils.isNotEmpty(rowLatitudeArr)) {
            latitudeArr = Arrays.stream(rowLatitudeArr).map(reportField -> (String) getFieldBiMap().get(reportField.getUniqueKey())).toArray(String[]::new);
        }
        //分组同时转置, 列维度转置为列
        PivotReduceGroupAlgo pivotReduce = new PivotReduceGroupAlgo(columnListMap, rowLatitudeArr,
                columnLatitudeArr, rowIndexArr,
                isAddCountField(), getFieldBiMap(), calculateInfo.isTransferField());
        pivotReduce.setColumnSummaryInfo(calculateInfo.getColumnSummaryInfo());
        pivotReduce.setRowSummaryInfo(calculateInfo.getRowSummaryInfo());
        //set 是否是合计计算
        pivotReduce.setTotalCalculate(isTotalCalculate);
        // 是否保留序号
        if (calculateInfo.isHasOrderIdx()) {
            // A copy is kept before grouping so a second grouping can compute the minimum
            // rptdbsortidx for each row key and join it back.
            DataSet copy = latitudeArr != null ? dataSet.copy() : null;
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr).min("rptdbsortidx");
            DataSet pivotDs = groupbyDataSet.reduceGroup(pivotReduce);
            if (latitudeArr != null) {
                String[] fieldNames = pivotDs.getRowMeta().getFieldNames();
                DataSet rowNum = copy.groupBy(latitudeArr).min("rptdbsortidx").finish();
                JoinDataSet joinDataSet = pivotDs.leftJoin(rowNum);
                for (String latitude : latitudeArr) {
                    joinDataSet.on(latitude, latitude);
                }
                // Pivot fields are deduplicated in their first-seen order, for example [a, b, a]
                // becomes [a, b], and rptdbsortidx is taken from the joined right side.
                return joinDataSet.select(removeDuplicates(fieldNames), new String[]{"rptdbsortidx"}).finish();
            }
            // Without row dimensions there is no key to join on, so the sort index is the constant
            // "1".
            return pivotDs.addField("1", "rptdbsortidx");
        }

        GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
        return groupbyDataSet.reduceGroup(pivotReduce);
    }

    private String[] removeDuplicates(String[] array) {
        // 使用 LinkedHashSet 去重并保持顺序
        Set<String> set = new LinkedHashSet<>(Arrays.asList(array));
        // 将 Set 转回数组
        return set.toArray(new String[0]);
    }

    /**
     * 按行维度(字段别名)对合并后的数据再次分组，存在排序号时一并作为指标
     *
     * @param dataSet
     * @return
     */
    public DataSet groupAfterMerge(DataSet dataSet) {
        List<ReportField> latitudeFieldList = getLatitudeFieldList(calculateInfo);
        ReportField[] allIndexFields = getAllIndexFields(calculateInfo);
        String[] latitudeArr = latitudeFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
        for (int i = 0; i < latitudeArr.length; i++) {
            latitudeArr[i] = (String) getFieldBiMap().get(latitudeArr[i]);
        }
        // The sort-index indicator is appended only when genRowNumIndexField returns a non-null
        // field.
        EntityPrimitiveIndexField orderNumIdxField = ReportFieldDivideHelper.genRowNumIndexField(calculateInfo);
        if (orderNumIdxField != null) {
            List<ReportField> list = new ArrayList<>(Arrays.asList(allIndexFields));
            list.add(orderNumIdxField);
            allIndexFields = list.toArray(new ReportField[0]);
        }
        return groupAfterMerge(dataSet, latitudeArr, allIndexFields);
    }

    /**
     * 按维度字段分组并计算指标，存在排序号时一并作为指标
     *
     * @param dataSet
     * @return
     */
    public DataSet groupLatitudeCalPrimitive(DataSet dataSet) {
        List<ReportField> latitudeFieldList = getLatitudeFieldList(calculateInfo);
        ReportField[] allIndexFields = getAllIndexFields(calculateInfo);
        EntityPrimitiveIndexField orderNumIdxField = ReportFieldDivideHelper.genRowNumIndexField(calculateInfo);
        if (orderNumIdxField != null) {
            List<ReportField> list = new ArrayList<>(Arrays.asList(allIndexFields));
            list.add(orderNumIdxField);
            allIndexFields = list.toArray(new ReportField[0]);
        }
        return groupbyDataSet(dataSet, latitudeFieldList, allIndexFields);
    }

    /**
     * The first result is cached in rowIndexArr and returned on every later call, whatever
     * containDependField is by then.
     */
    private ReportField[] getAllIndexFields(ReportCalculateInfo calculateInfo) {
        if (rowIndexArr != null) {
            return rowIndexArr;
        }
        rowIndexArr = ReportFieldDivideHelper.getAllIndexFields(calculateInfo, isContainDependField());
        return rowIndexArr;
    }

    @Override
    protected List<ReportField> getAllLatitudeFields(ReportCalculateInfo calculateInfo, TransposeConfigInfo transposeConfigInfo) {
        // Sets rowLatitudeArr and columnLatitudeArr as side effects and returns the row fields
        // followed by the column fields.
        List<ReportField> latitudeFieldList = ReportFieldDivideHelper.getRowLatitudeFields(calculateInfo);
        rowLatitudeArr = latitudeFieldList.toArray(new ReportField[0]);
        List<ReportField> columnLatitudeFields = ReportFieldDivideHelper.getColumnLatitudeFields(calculateInfo);
        columnLatitudeArr = columnLatitudeFields.toArray(new ReportField[0]);
        latitudeFieldList.addAll(columnLatitudeFields);
        return latitudeFieldList;
    }

}
