/*
 * Expands a report's column dimensions into every combination of column values. The constructor
 * sorts the given fields into three groups. Fields whose alias contains "!" are retyped as STRING.
 * Entity property fields flagged to show all values are kept for enumeration. Only non-dependent
 * fields count as columns. getAllDimensionData merges, for each column, the values seen in query
 * rows with the full value lists from getShowAllColValueMap. It removes duplicates with the
 * inherited distinctDimensionData, then passes the per-column lists, keyed by unique key, to
 * exhaustAllDimensionData for the cartesian product.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

public class ColumnAllValueHelper extends DimensionAllValueHelper{

    /**
     * 字段列表
     */
    private final List<ReportField> columnFieldList;

    /**
     * 展示所有列枚举值的字段列表
     */
    private final List<EntityPropField> showAllColumnValueFields;


    public ColumnAllValueHelper(HRComplexObjContext complexObjContext, List<ReportField> columnFieldList) {
        super(complexObjContext);
        // Both lists are the helper's own. The ReportField objects, however, are shared with the
        // caller, so the type change below is visible outside.
        this.showAllColumnValueFields = Lists.newArrayListWithExpectedSize(columnFieldList.size());
        this.columnFieldList = Lists.newArrayListWithExpectedSize(columnFieldList.size());
        for (ReportField reportField : columnFieldList) {
            String fieldAlias = reportField.getFieldAlias();
            // 别名包含"!"的字段类型使用String
            if (fieldAlias.contains("!")) {
                reportField.setFieldType(DataTypeEnum.STRING.getDataTypeKey());
            }
            if (reportField instanceof EntityPropField) {
                EntityPropField entityPropField = (EntityPropField) reportField;
                // This check runs before the dependent-field filter, so a dependent field can
                // still have its values fetched. getAllDimensionData only reads entries for the
                // non-dependent columns.
                if (entityPropField.isShowAllColValue()) {
                    showAllColumnValueFields.add(entityPropField);
                }
            }
            // 仅收集非依赖字段
            if (!reportField.isDependField()) {
                this.columnFieldList.add(reportField);
            }
        }
    }

    /**
     * 根据查询得到的数据获取可扩展的全部的纬度数据
     * @param queryDims 查询得到的纬度数据
     * @return 全部纬度数据组合
     */
    public List<Map<String, DimensionData>> getAllDimensionData(List<Map<String, DimensionData>> queryDims) {
        // The full value lists are fetched from metadata and the database again on every call;
        // nothing is kept between calls.
        Map<String, List<DimensionData>> showAllColValueMap = getShowAllColValueMap();
        return getAllDimensionData(queryDims, showAllColValueMap);
    }

    /**
     * 根据查询得到的数据获取可扩展的全部的纬度数据
     * @param queryDims 查询得到的纬度数据
     * @param allColValues 字段别名对应的总枚举值
     * @return 全部纬度数据组合
     */
    public List<Map<String, DimensionData>> getAllDimensionData(List<Map<String, DimensionData>> queryDims, Map<String, List<DimensionData>> allColValues) {

        Map<String, List<DimensionData>> allDimensionDataMap = Maps.newHashMapWithExpectedSize(columnFieldList.size());
        // Query rows are read by field alias, while the result map is keyed by unique key. Each
        // combination map returned is therefore keyed by unique key, not alias.
        for (ReportField colField : columnFieldList) {
            // 收集查询数据中该列的纬度值，合并总枚举值后去重
            List<DimensionData> dimensionData = queryDims.stream()
                    .filter(queryDim -> queryDim.get(colField.getFieldAlias()) != null)
                    .map(queryDim -> queryDim.get(colField.getFieldAlias()))
                    .collect(Collectors.toList());
            // When allColValues is null or empty, only the values seen in query rows are used.
            if (allColValues != null && !allColValues.isEmpty()) {
                List<DimensionData> allDimensionData = allColValues.get(colField.getFieldAlias());
                if (allDimensionData != null && !allDimensionData.isEmpty()) {
                    dimensionData.addAll(allDimensionData);
                }
            }

            // Example: query rows give A and B, and the full enumeration gives A, B and C; after
            // removing duplicates the column has A, B and C. Their order follows hash map
            // iteration, not input order.
            List<DimensionData> allDimensionData = distinctDimensionData(colField, dimensionData);
            allDimensionDataMap.put(colField.getUniqueKey(), allDimensionData);
        }
        // If any column ends with no values, the whole result is empty. exhaustAllDimensionData
        // throws when the product of the column sizes exceeds the limit.
        return exhaustAllDimensionData(columnFieldList.stream().map(ReportField::getUniqueKey).collect(Collectors.toList()), allDimensionDataMap);
    }

    /**
     * 获取当前列总枚举值
     * @return 字段别名对应的总枚举值
     */
    public Map<String, List<DimensionData>> getShowAllColValueMap() {
        // key => 字段key, value => 字段总枚举值
        Map<String, List<DimensionData>> aliasToAllColValue = Maps.newHashMapWithExpectedSize(showAllColumnValueFields.size());
        // Only combo fields and base-data, historical-base-data or admin-org fields get an entry.
        // Columns of any other type rely on query values alone.
        for (EntityPropField propField : showAllColumnValueFields) {
            String propFullPath = propField.getPropFullPath();
            FieldControlType fieldControlType = propField.getFieldControlType();
            FieldComplexType fieldComplexType = propField.getFieldComplexType();
            String entityNumber = getEntityNumberFromFullPath(propFullPath);
            // For a combo on base data, the combo items are read from the entity given by
            // getBaseDataNumber; otherwise they come from the entity taken from the path. In both
            // cases the property name is the path relative to the path's entity.
            if (FieldControlType.COMBO == fieldControlType || FieldControlType.MUL_COMBO == fieldControlType) {
                String realEntityNumber = entityNumber;
                if (FieldComplexType.BASE_DATA == fieldComplexType || FieldComplexType.HIS_BASE_DATA == fieldComplexType || FieldComplexType.ADMIN_ORG == fieldComplexType) {
                    realEntityNumber = propField.getBaseDataNumber();
                }
                aliasToAllColValue.put(propField.getFieldAlias(), getEnumAllValue(realEntityNumber, getRealFieldNameFromFullPath(entityNumber, propFullPath), SortEnum.CUSTOM.getValue().equals(propField.getSortord())));
            } else if (FieldComplexType.BASE_DATA == fieldComplexType || FieldComplexType.HIS_BASE_DATA == fieldComplexType || FieldComplexType.ADMIN_ORG == fieldComplexType) {
                // The values are records queried from the base data entity, and the custom-order
                // flag is passed through to each DimensionData.
                aliasToAllColValue.put(propField.getFieldAlias(), getBaseDataAllValue(fieldComplexType, propField.getBaseDataNumber(), getRealFieldNameFromFullPath(entityNumber, propFullPath), SortEnum.CUSTOM.getValue().equals(propField.getSortord())));
            }
        }
        return aliasToAllColValue;
    }


}
