/*
 * Pivots report rows into columns for each transpose configuration, using state inherited from
 * RptTransform. init records the transpose field keys of all configurations.
 * beforeConvertPreprocess then groups the data by row dimensions plus transpose fields,
 * aggregating for report type "0" and reducing detail rows otherwise. Along the way, index fields
 * are stored in rowIndexArr, and the getAllLatitudeFields override stores row and column latitudes
 * in rowLatitudeArr and columnLatitudeArr. convert reads those arrays to pivot each row group, and
 * groupAfterMerge regroups a merged result by all dimensions.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.lang.ArrayUtils;

/**
 * 行列转换支撑
 */
public class RowColumnTransHelper extends RptTransform{

    private static final Log LOGGER = LogFactory.getLog(RowColumnTransHelper.class);

    // 参与行列转换的字段UniqueKey
    private Set<String> transposeFieldSet;

    /**
     * Must run before the other methods: it sets calculateInfo and creates transposeFieldSet,
     * which recordTransposeField and getAllLatitudeFields use. The set starts with the transpose
     * field keys of every configuration, so a field transposed in any configuration is excluded
     * from the row latitudes.
     */
    @Override
    public void init(ReportCalculateInfo calculateInfo){
        this.calculateInfo = calculateInfo;
        //1、收集所有行列转换字段
        Set<String> allTransFieldUniqueKeySet = calculateInfo.getTransposeConfigInfoList()
                .stream().flatMap(tr -> tr.getTransposeFieldUniKeyList().stream())
                .collect(Collectors.toSet());
        //2、行列转换支撑字段UniqueKey
        transposeFieldSet = new HashSet<>(16);
        transposeFieldSet.addAll(allTransFieldUniqueKeySet);
    }


    /**
     * Report type "0" takes the aggregating path and any other value takes the detail path; both
     * first add this configuration's transpose and value field keys to transposeFieldSet.
     */
    public DataSet beforeConvertPreprocess(DataSet dataSet, TransposeConfigInfo  transposeConfigInfo){
        DataSet finishDataSet;
        if ("0".equals(calculateInfo.getReportType())) {
            // 行转列前聚合
            finishDataSet = groupLatitudeCalPrimitive(calculateInfo, dataSet,transposeConfigInfo);
        } else {
            // 详细报表
            finishDataSet = detailReportRowReduce(calculateInfo, dataSet, transposeConfigInfo);
        }
        return finishDataSet;
    }

    /**
     * Latitude keys are mapped to dataset column names through getFieldBiMap before grouping; the
     * array is built here, so the in-place overwrite touches no caller data.
     */
    public DataSet groupAfterMerge(DataSet dataSet, TransposeConfigInfo transposeConfigInfo) {
        //行列转换后的聚合
        //1、获得所有维度
        List<ReportField> latitudeFieldList = getLatitudeFieldList(calculateInfo, transposeConfigInfo);
        ReportField[] allIndexFields = getAllIndexFields(transposeConfigInfo);
        String[] latitudeArr  = latitudeFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
        //2、名称转换
        for(int i=0; i<latitudeArr.length; i++){
            String fieldName = latitudeArr[i];
            latitudeArr[i] = getFieldBiMap().get(fieldName);
        }
        return groupAfterMerge(dataSet, latitudeArr, allIndexFields);
    }


    /**
     * latitudeArr stays null when there are no row latitudes; otherwise each row latitude key is
     * mapped through getFieldBiMap. The pivot algorithm also reads columnLatitudeArr and
     * rowIndexArr, so it uses whatever the latest getAllLatitudeFields and getAllIndexFields calls
     * stored.
     */
    public DataSet convert(DataSet dataSet, List<Map<String,Object>> columnListMap,
                            TransposeConfigInfo transposeConfigInfo){
        //行列转换主结果集处理
        String[] latitudeArr = null;
        if(ArrayUtils.isNotEmpty(rowLatitudeArr)){
            latitudeArr = Arrays.stream(rowLatitudeArr).map(ReportField::getUniqueKey)
                    .map(key-> getFieldBiMap().get(key))
                    .toArray(String[]::new);
        }
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
        PivotReduceGroupAlgo pivotReduceGroupAlgo = new PivotReduceGroupAlgo(columnListMap, rowLatitudeArr, columnLatitudeArr, rowIndexArr, transposeConfigInfo.getTransConfKeys(), isAddCountField(), getFieldBiMap(),calculateInfo.isTransferField());
        // The totals flag and row summary settings are applied before reduceGroup runs the
        // algorithm on each group.
        pivotReduceGroupAlgo.setTotalCalculate(isTotalCalculate);
        pivotReduceGroupAlgo.setRowSummaryInfo(calculateInfo.getRowSummaryInfo());
        return groupbyDataSet.reduceGroup(pivotReduceGroupAlgo);
    }

    /**
     * Grows the shared set and never removes keys, so exclusions accumulate across configurations
     * until init runs again.
     */
    private void recordTransposeField(TransposeConfigInfo transposeConfigInfo) {
        transposeFieldSet.addAll(transposeConfigInfo.getTransposeFieldUniKeyList());
        transposeFieldSet.addAll(
                transposeConfigInfo.getTransposeValueFieldList().stream()
                        .map(ReportField::getUniqueKey)
                        .collect(Collectors.toSet())
        );
    }

    /**
     * 行列转换参与的字段聚合
     * 1、列维度
     * 2、行维度
     * 3、指标维度
     */
    private DataSet groupLatitudeCalPrimitive(ReportCalculateInfo calculateInfo, DataSet dataSet, TransposeConfigInfo transposeConfigInfo) {
        //1、行列转换维度-list
        recordTransposeField(transposeConfigInfo);
        List<ReportField> allLatitudeFields = getLatitudeFieldList(calculateInfo, transposeConfigInfo);
        //2、获得指标维度
        ReportField[] allIndexFields = getAllIndexFields(transposeConfigInfo);
        return groupbyDataSet(dataSet, allLatitudeFields, allIndexFields);
    }


    public DataSet detailReportRowReduce(ReportCalculateInfo calculateInfo,
                                          DataSet dataSet,
                                          TransposeConfigInfo transposeConfigInfo) {

        // Runs before the latitude lookup so that this configuration's keys are already in
        // transposeFieldSet, the exclusion set that getAllLatitudeFields applies to row latitudes.
        recordTransposeField(transposeConfigInfo);
        //1、行列转换维度-list
        List<ReportField> allLatitudeFields = getLatitudeFieldList(calculateInfo, transposeConfigInfo);
        //2、获得指标维度
        ReportField[] allIndexFields = getAllIndexFields(transposeConfigInfo);
        // Unique keys are passed here, and the overload maps each one through
        // getFieldBiMap.
        String[] latitudeArr  = allLatitudeFields.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
        return detailReportRowReduce(dataSet, latitudeArr, allIndexFields, true);
    }


    /**
     * Overwrites the given array in place with the mapped column names, so the caller's unique
     * keys are gone after the call. Each group is passed to DetailIndexReplaceFunction along with
     * the index fields, the field map and unsUniqueKey.
     */
    public DataSet detailReportRowReduce(DataSet dataSet, String[] latitudeArr, ReportField[] indexFields, boolean unsUniqueKey) {
        for(int i=0; i<latitudeArr.length; i++){
            String fieldName = latitudeArr[i];
            latitudeArr[i] = getFieldBiMap().get(fieldName);
        }
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
        LOGGER.info("[repcalculate-ALGO]: detail report group by: {}", Arrays.toString(latitudeArr));
        DetailIndexReplaceFunction detailTansFun = new DetailIndexReplaceFunction(dataSet, indexFields, getFieldBiMap(), unsUniqueKey);
        // 控制合计行
        detailTansFun.setAddSumAndCount(isTotalCalculate);
        return groupbyDataSet.reduceGroup(detailTansFun);
    }


    /**
     * Recomputed on every call, so each transposeConfigInfo gets its own index fields.
     */
    private ReportField[] getAllIndexFields(TransposeConfigInfo transposeConfigInfo) {
        // Side effect: rowIndexArr is replaced, and convert later passes it to
        // PivotReduceGroupAlgo.
        rowIndexArr = ReportFieldDivideHelper.getAllIndexFields(transposeConfigInfo);
        return rowIndexArr;
    }


    /**
     * Row latitudes are copied into rowLatitudeArr before the transpose fields are appended, so
     * rowLatitudeArr holds only row dimensions while columnLatitudeArr holds the transpose fields.
     * The returned list is the row latitudes followed by the transpose fields; for example, rows
     * [dept] and transpose [year] give [dept, year]. Appending works because getRowLatitudeFields
     * returns a new ArrayList.
     */
    @Override
    protected List<ReportField> getAllLatitudeFields(ReportCalculateInfo calculateInfo, TransposeConfigInfo transposeConfigInfo) {
        // 行维度排除行列转换字段
        List<ReportField> latitudeFieldList = ReportFieldDivideHelper.getRowLatitudeFields(calculateInfo, transposeFieldSet);
        rowLatitudeArr = latitudeFieldList.toArray(new ReportField[0]);
        List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
        columnLatitudeArr = transposeFieldList.toArray(new ReportField[0]);
        latitudeFieldList.addAll(transposeFieldList);
        return latitudeFieldList;
    }

}
