/*
 * Converts report design fields into HRComplexObjFieldInfo entries for grouped queries, and adds
 * hidden primary-key fields for base-data name or number columns. The two group-by list builders
 * choose fields by type, latitude flag, dependency flag and transposed keys, then hand each field
 * to one of the converters. addBaseDataIdField updates its caller's state in place: the set of
 * latitude unique keys, the copied field list and an alias-to-index map. The caller passes the
 * same three collections for every field of one report.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * rpt field util
 *
 */
public class ReportFieldUtils {

    /**
     * get index calcFunction
     * @param field field
     * @return calcFun
     */
    public static String getIndexCalcFunction(ReportField field) {

        // Stays null for other field types, and for an AggregateIndexField not flagged as an index
        // field, so null means no aggregation applies.
        String calcFunction = null;
        if (field instanceof EntityPrimitiveIndexField) {
            EntityPrimitiveIndexField primitiveIndexField = (EntityPrimitiveIndexField) field;
            calcFunction = primitiveIndexField.getCalcFunction();

        } else if (field instanceof AggregateIndexField) {
            // 分组字段内有指标字段的，指标字段需要进行分组聚合
            AggregateIndexField aggregateIndexField = (AggregateIndexField) field;
            if (aggregateIndexField.isIndexField()) {
                calcFunction = aggregateIndexField.getCalcFunction();
            }

        } else if (field instanceof PresetIndexField) {
            // 预置指标设置group计算函数为avg
            calcFunction = "avg";
        }
        return calcFunction;
    }

    /**
     * 汇总groupby+计算编辑拼接别名
     * @param fieldAlias 字段别名
     * @param calFunction 计算函数
     * @return 汇总groupby+计算编辑拼接别名
     */
    public static String genGroupByCalFieldAlias(String fieldAlias, String calFunction) {
        // Joins the alias and the function with the 'α' separator; e.g. "salary" and "sum" give
        // "salaryαsum".
        return fieldAlias + "α" + calFunction;
    }

    /**
     *  entity primitive field convert to complexCloud field.
     * @param field entity prop field
     * @return complexCloud field
     */
    public static HRComplexObjFieldInfo entityField2ComplexField(EntityPropField field) {
        // The property path is the source, "1" is this converter's kind literal (the aggregate and
        // preset converters pass "3" and "4"), and the alias names the column; only this converter
        // copies time-zone info.
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(
                field.getPropFullPath(), "1", field.getFieldAlias());
        fieldInfo.setDataType(DataTypeEnum.of(field.getFieldType()));
        fieldInfo.setDependField(field.isDependField());
        fieldInfo.setTimeZoneInfo(field.getTimeZoneInfo());
        return fieldInfo;
    }

    /**
     * aggregate index field convert to complexCloud field.
     * @param field aggregate index field
     * @return complexCloud field
     */
    public static HRComplexObjFieldInfo aggregateIndexField2ComplexField(AggregateIndexField field) {
        // The calculation formula takes the place of the property path, and the aggregate's
        // dependent field set becomes the referenced alias set.
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(
                field.getCalcFormulaInfo(), "3", field.getFieldAlias());
        fieldInfo.setDataType(DataTypeEnum.of(field.getFieldType()));
        fieldInfo.setRefFieldAliasSet(field.getDependentFieldSet());
        fieldInfo.setDependField(field.isDependField());
        return fieldInfo;
    }

    /**
     * preset index field convert to complexCloud field.
     * @param field preset index field
     * @return complexCloud field
     */
    public static HRComplexObjFieldInfo presetIndexField2ComplexField(PresetIndexField field) {
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(
                field.getFieldAlias(), "4", field.getFieldAlias());
        // The type is fixed to BIGDECIMAL rather than read from the field, and the alias serves as
        // both source and output name.
        fieldInfo.setDataType(DataTypeEnum.BIGDECIMAL);
        fieldInfo.setDependField(field.isDependField());
        return fieldInfo;
    }

    /**
     *  Get the sorted complexCloud fields.
     * @param groupFieldList group field list
     * @return complexCloud fields sorted by field seq
     */
    public static List<HRComplexObjFieldInfo> getGroupByComplexFieldsWithDepend(List<ReportField> groupFieldList) {

        // Keeps every LatitudeField and any AggregateIndexField marked as latitude, in ascending
        // field sequence; dependent fields stay in, unlike getGroupByComplexObjFieldInfos.
        return groupFieldList.stream()
                .filter(field -> {
                    if (field instanceof LatitudeField) { // latitude或者指标字段作为orderby字段需要参与分组
                        return true;
                    } else if (field instanceof AggregateIndexField) {
                        return ((AggregateIndexField)field).isLatitudeField();
                    }
                    return false;
                })
                .sorted(Comparator.comparingInt(ReportField::getFieldSeq))
                .map(field -> {
                    if (field instanceof LatitudeField) {
                        // The cast requires every LatitudeField to be an EntityPropField; the
                        // filter guarantees the else branch only sees AggregateIndexField.
                        return entityField2ComplexField((EntityPropField) field);
                    } else {
                        return aggregateIndexField2ComplexField((AggregateIndexField) field);
                    }
                }).collect(Collectors.toList());
    }


    /**
     * get groupBy complexFields
     * @param latitudeFieldList latitude field list
     * @param transLatitude trans groupBy.
     * @return latitude field list
     */
    public static List<HRComplexObjFieldInfo> getGroupByComplexObjFieldInfos(List<ReportField> latitudeFieldList, Set<String> transLatitude) {

        // Drops dependent fields and fields whose unique key is in transLatitude (which must not
        // be null), keeping list order; with no type filter, each remaining non-LatitudeField must
        // be an AggregateIndexField for the cast to succeed.
        return latitudeFieldList.stream().filter(reportField -> !reportField.isDependField())
                .filter(reportField -> !transLatitude.contains(reportField.getUniqueKey()))
                .map(reportField -> {
                    if (reportField instanceof LatitudeField) {
                        return entityField2ComplexField((EntityPropField) reportField);
                    }
                    return aggregateIndexField2ComplexField((AggregateIndexField) reportField);
                }).collect(Collectors.toList());
    }

    /**
     * add basedata-name or number field.
     * @param reportField report field
     * @param mainEntityTypeUtil main entity type util
     * @param latitudeUKs latitude uk
     * @param copyFieldList copy field list
     * @param pkIdIndexMap pk id index map
     */
    public static void addBaseDataIdField(ReportField reportField, MainEntityTypeUtil mainEntityTypeUtil, Set<String> latitudeUKs, List<ReportField> copyFieldList, Map<String, Integer> pkIdIndexMap) {
        // Other field types leave all passed collections unchanged.
        if (!(reportField instanceof LatitudeField)) {
            return;
        }

        LatitudeField latitudeField = (LatitudeField) reportField;
        // Qualifies only if the alias has a dot after its first character, the field is admin-org,
        // base-data or historical base-data typed, and the alias ends in ".name" or ".number";
        // e.g. "dept.name" qualifies, "name" does not.
        String fieldAlias = latitudeField.getFieldAlias();
        // 判断是否是基础资料
        if (fieldAlias.indexOf('.') > 0
                && (FieldComplexType.ADMIN_ORG == latitudeField.getFieldComplexType()
                || FieldComplexType.BASE_DATA == latitudeField.getFieldComplexType()
                || FieldComplexType.HIS_BASE_DATA == latitudeField.getFieldComplexType())
                && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"))) {
            // 确定主键属性，界面已展示的字段不再添加
            String pkFieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf('.') + 1) + "id";
            // The key alias is the alias up to its last dot plus "id", so "dept.name" and
            // "dept.number" both map to "dept.id"; adding it to latitudeUKs below sends the second
            // of them to the else branch.
            if (!latitudeUKs.contains(pkFieldAlias)) {
                String baseDataNumber = latitudeField.getBaseDataNumber();
                MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
                // String keys give "string"; any other key type falls back to "long".
                Class<?> propertyType = mainEntityType.getPrimaryKey().getPropertyType();
                String pkType;
                if (propertyType == String.class) {
                    pkType = "string";
                } else {
                    // 默认long类型
                    pkType = "long";
                }

                latitudeUKs.add(pkFieldAlias);

                // 注入主键表字段
                String propFullPath = latitudeField.getPropFullPath();
                // Derived like the alias: "a.dept.name" becomes "a.dept.id".
                String pkFieldFullPath = propFullPath.substring(0, propFullPath.lastIndexOf('.') + 1) + "id";
                LatitudeField pkLatitudeField = new LatitudeField();
                pkLatitudeField.setPropFullPath(pkFieldFullPath);
                pkLatitudeField.setFieldAlias(pkFieldAlias);
                pkLatitudeField.setUniqueKey(pkFieldAlias);
                pkLatitudeField.setFieldType(pkType);
                pkLatitudeField.setBaseDataNumber(baseDataNumber);
                pkLatitudeField.setFieldComplexType(latitudeField.getFieldComplexType());
                pkLatitudeField.setDependField(latitudeField.isDependField());
                // The injected key is never sorted itself but keeps the source field's sort
                // sequence and dependency flag.
                pkLatitudeField.setSortord(SortEnum.NONE.getValue());
                pkLatitudeField.setSortSeq(latitudeField.getSortSeq());
                copyFieldList.add(pkLatitudeField);

                // 记下PK字段在列表中的位置，后续同一基础资料的字段可据此修改其依赖属性
                pkIdIndexMap.put(pkFieldAlias, copyFieldList.size() - 1);
            } else {
                // The key alias can be in latitudeUKs without an index entry when the report
                // already had that field, so the list is scanned by alias instead.
                Integer index = pkIdIndexMap.get(pkFieldAlias);
                ReportField pkIdField = null;
                if (index != null) {
                    pkIdField = copyFieldList.get(index);
                } else {
                    // 索引中没有时遍历列表查找
                    Optional<ReportField> optional = copyFieldList.stream().filter(field -> field.getFieldAlias().equals(pkFieldAlias)).findAny();
                    if (optional.isPresent()) {
                        pkIdField = optional.get();
                    }
                }
                // pkAlias字段已存在且为依赖字段时，按当前字段修改其依赖属性
                if (pkIdField != null && pkIdField.isDependField()) {
                    // A key field only moves from dependent to non-dependent: a hidden "dept.name"
                    // injects a dependent "dept.id", and a visible "dept.number" then clears the
                    // flag for good.
                    pkIdField.setDependField(latitudeField.isDependField());
                }
            }
        }
    }
}
