package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 数据透视表,明细算法
 */
public class DetailPivotCalculateAlgo extends PivotCalculateAlgo {


    public DetailPivotCalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    @Override
    public IReportQueryPlan getReportQueryPlan() {

        IReportQueryPlan iReportQueryPlan = super.getReportQueryPlan();

        return iReportQueryPlan;
    }

    @Override
    public DataSet calculate(int start, int limit) {
        DataSet calculate = super.calculate(start, limit);
        return calculate;
    }

    /**
     * 重置分组字段 ，修改排序字段
     */
    private void resetGroupField(List<ReportField> groupFieldList, HRComplexObjContext originalCompObj) {
        // 维度列表
        List<HRComplexObjFieldInfo> fieldInfoList = ReportFieldDivideHelper
                .getComplexObjLatitudeFieldList(groupFieldList, null);
        originalCompObj.setGroupFieldList(fieldInfoList);
        originalCompObj.setQueryMode("2");
        // Orders by the comma-joined aliases of group fields whose type is "1". If there are none,
        // the result is an empty string.
        String orderBy = fieldInfoList.stream().filter(
                hrComplexObjFieldInfo -> "1".equals(hrComplexObjFieldInfo.getFieldType()))
                .map(HRComplexObjFieldInfo::getAlias).collect(Collectors.joining(","));
        originalCompObj.setOrderBy(orderBy);
    }

    /**
     * 按维度分组后，合并每组的指标值
     */
    @Override
    protected DataSet groupbyDataSet(RowColumnTransHelper rowColumnTransHelper, DataSet dataSet) {
        // Dimension aliases are mapped through fieldBiMap. An alias without a mapping becomes null
        // in the grouping key list.
        String[] latitudeArr = latitudeExTransFieldList.stream().map(reportField -> reportField.getFieldAlias()).map(fieldBiMap::get).toArray(String[]::new);
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
        // Each group collapses to one row. Because useUniqueKey is false, index fields are looked
        // up by field alias. No avg columns are added, since addSumAndCount stays false. The sort
        // index counts only when the data has it (the totals query them unsorted), as in the
        // summary's groupbyDataSet.
        ReportField[] indexFields = hasOrderIdx(dataSet) ? indexExTransFields : Arrays.stream(indexExTransFields)
                .filter(field -> !"rptdbsortidx".equals(field.getUniqueKey())).toArray(ReportField[]::new);
        return groupbyDataSet.reduceGroup(new DetailIndexReplaceFunction(dataSet, indexFields, fieldBiMap, false));
    }
}
