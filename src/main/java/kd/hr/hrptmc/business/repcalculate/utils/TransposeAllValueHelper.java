/*
 * Gathers the values of each transposed column dimension, merging values found in query rows with
 * the full value lists of fields flagged to show all column values, and hands them to the
 * inherited exhaustAllDimensionData. The constructor splits the column fields once. Non-dependent
 * fields become the dimensions, while show-all fields, dependent or not, are the ones whose
 * complete values getShowAllColValueSet fetches. Value lists are looked up by field alias but
 * stored by unique key.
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

/**
 * 转置维度全部值辅助类
 *
 */
public class TransposeAllValueHelper extends DimensionAllValueHelper {

    /**
     * Non-dependent column fields in input order; their unique keys fix the dimension order passed
     * on.
     */
    private final List<ReportField> columnFieldList;
    private final List<EntityPropField> showAllColumnValueFields;

    public TransposeAllValueHelper(HRComplexObjContext complexObjContext, List<ReportField> columnFieldList) {
        super(complexObjContext);
        this.showAllColumnValueFields = Lists.newArrayListWithExpectedSize(columnFieldList.size());
        this.columnFieldList = Lists.newArrayListWithExpectedSize(columnFieldList.size());
        
        for (ReportField reportField : columnFieldList) {
            String fieldAlias = reportField.getFieldAlias();
            // 别名含"!"的字段类型置为字符串
            if (fieldAlias.contains("!")) {
                // Changes the caller's field object, so the string type persists outside this
                // helper.
                reportField.setFieldType(DataTypeEnum.STRING.getDataTypeKey());
            }
            if (reportField instanceof EntityPropField) {
                EntityPropField entityPropField = (EntityPropField) reportField;
                if (entityPropField.isShowAllColValue()) {
                    this.showAllColumnValueFields.add(entityPropField);
                }
            }
            // A dependent field can still be a show-all field, but it is never a dimension.
            if (!reportField.isDependField()) {
                this.columnFieldList.add(reportField);
            }
        }
    }

    /**
     *  Get all dimension data for transposing dimensions
     * @param queryDims query data
     * @return now all Dims
     */
    public List<Map<String, DimensionData>> getAllDimensionData(List<Map<String, DimensionData>> queryDims) {
        return getAllDimensionData(queryDims, getShowAllColValueSet());
    }

    /**
     *  query dims
     * @param queryDims 已查询出来的数据
     * @param allColValues 字段别名到其全部维度值
     * @return 新的数据
     */
    public List<Map<String, DimensionData>> getAllDimensionData(List<Map<String, DimensionData>> queryDims, Map<String, List<DimensionData>> allColValues) {
        Map<String, List<DimensionData>> allDimensionDataMap = Maps.newHashMapWithExpectedSize(columnFieldList.size());
        // For each dimension, non-null query values under its alias come first, then any full
        // value list for that alias; distinctDimensionData removes duplicates across both.
        for (ReportField colField : columnFieldList) {
            // 已有维度数据值
            List<DimensionData> dimensionData = queryDims.stream()
                    .filter(queryDim -> queryDim.get(colField.getFieldAlias()) != null)
                    .map(queryDim -> queryDim.get(colField.getFieldAlias()))
                    .collect(Collectors.toList());
            // 所有维度数据值,需要进行去重
            if (allColValues != null && !allColValues.isEmpty()) {
                List<DimensionData> allDimensionData = allColValues.get(colField.getFieldAlias());
                if (allDimensionData != null && !allDimensionData.isEmpty()) {
                    dimensionData.addAll(allDimensionData);
                }
            }
            // 将维度值去重
            List<DimensionData> allDimensionData = distinctDimensionData(colField, dimensionData);
            // Stored under the unique key because the key list passed below uses unique keys.
            allDimensionDataMap.put(colField.getUniqueKey(), allDimensionData);
        }
        return exhaustAllDimensionData(columnFieldList.stream().map(ReportField::getUniqueKey).collect(Collectors.toList()),
                allDimensionDataMap);
    }

    public Map<String, List<DimensionData>> getShowAllColValueSet() {
        Map<String, List<DimensionData>> aliasToAllColValue = Maps.newHashMapWithExpectedSize(showAllColumnValueFields.size());
        for (EntityPropField propField : showAllColumnValueFields) {
            String propFullPath = propField.getPropFullPath();
            FieldControlType fieldControlType = propField.getFieldControlType();
            FieldComplexType fieldComplexType = propField.getFieldComplexType();

            // 从字段全路径拿到entityNumber
            String entityNumber = getEntityNumberFromFullPath(propFullPath);
            // Combo and multi-combo fields take the enum path even when base-data typed; for those
            // types the base-data number replaces the entity parsed from the path, yet the field
            // name is still resolved against the parsed entity.
            if (FieldControlType.COMBO == fieldControlType || FieldControlType.MUL_COMBO == fieldControlType) {
                // 获取原始entityNumber
                String realEntityNumber = entityNumber;
                // 基础资料获取对应的realEntityNumber
                if (FieldComplexType.BASE_DATA == fieldComplexType
                        || FieldComplexType.HIS_BASE_DATA == fieldComplexType
                        || FieldComplexType.ADMIN_ORG == fieldComplexType) {
                    realEntityNumber = propField.getBaseDataNumber();
                }
                // The last argument is true only when the field's sortord is CUSTOM.
                aliasToAllColValue.put(propField.getFieldAlias(), getEnumAllValue(realEntityNumber, getRealFieldNameFromFullPath(entityNumber, propFullPath), SortEnum.CUSTOM.getValue().equals(propField.getSortord())));
            } else if (FieldComplexType.BASE_DATA == fieldComplexType
                    || FieldComplexType.HIS_BASE_DATA == fieldComplexType
                    || FieldComplexType.ADMIN_ORG == fieldComplexType) {
                aliasToAllColValue.put(
                        propField.getFieldAlias(),
                        getBaseDataAllValue(
                                fieldComplexType,
                                propField.getBaseDataNumber(),
                                getRealFieldNameFromFullPath(entityNumber, propFullPath),
                                SortEnum.CUSTOM.getValue().equals(propField.getSortord()))
                );
            }
        }
        // Show-all fields that are neither combo nor base-data typed get no entry, so only their
        // queried values are used; a repeated alias keeps the later field's list.
        return aliasToAllColValue;
    }

}
