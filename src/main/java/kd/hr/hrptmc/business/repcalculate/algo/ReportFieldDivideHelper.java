/*
 * Splits a report's field list into dimension (latitude) fields and index fields for calculation.
 * Latitude lookups take plain LatitudeField entries and AggregateIndexField entries whose
 * isLatitudeField is true. Each group drops fields whose unique key is in the optional exclusion
 * set and is sorted by field sequence, and the aggregate group is appended after the plain group.
 * Index lookups gather primitive, aggregate (isIndexField) and preset index fields in that order,
 * without sorting, and may append a generated row-number field. Complex-object variants turn the
 * same latitude selection into HRComplexObjFieldInfo descriptors.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.collections.CollectionUtils;

public class ReportFieldDivideHelper {

    /**
     * Passes a null exclusion set, which the filters treat like an empty one, so no field is
     * dropped by unique key; depend fields are still left out.
     */
    public static List<ReportField> getRowLatitudeFields(ReportCalculateInfo calculateInfo) {
        return  getRowLatitudeFields(calculateInfo, null);
    }


    public static List<ReportField> getRowLatitudeFields(ReportCalculateInfo calculateInfo,  Set<String> excludeFieldUKSet) {
        // Row fields come from getRowFieldListWithoutDp(false) and column fields below from
        // getColumnFieldList; both then go through the same latitude selection.
        return  getLatitudeFields(calculateInfo.getRowFieldListWithoutDp(false), excludeFieldUKSet);
    }

    public static List<ReportField> getColumnLatitudeFields(ReportCalculateInfo calculateInfo) {
        return  getColumnLatitudeFields(calculateInfo, null);
    }

    public static List<ReportField> getColumnLatitudeFields(ReportCalculateInfo calculateInfo,  Set<String> excludeFieldUKSet) {
        return  getLatitudeFields(calculateInfo.getColumnFieldList(), excludeFieldUKSet);
    }



    /**
     * Builds dimension descriptors for a complex-object query: plain latitude fields become kind
     * "1" entries built from their property path, then aggregate latitude fields become kind "3"
     * entries built from their formula. Null or empty input yields an empty list, and depend
     * fields are left out, unlike the WithDp variant.
     */
    public static List<HRComplexObjFieldInfo> getComplexObjLatitudeFieldList(List<ReportField> fieldList,
                                                                             Set<String> excludeFieldUKSet){
        List<HRComplexObjFieldInfo> complexObjFieldInfoList;
        if(CollectionUtils.isEmpty(fieldList)){
            complexObjFieldInfoList = new ArrayList<>(0);
        }else {
            List<LatitudeField> latitudeFieldList = getLatitudeFieldList(fieldList, excludeFieldUKSet);
            complexObjFieldInfoList = latitudeFieldList.stream().map(ReportFieldDivideHelper::entityField2ComplexField)
                    .collect(Collectors.toList());

            List<AggregateIndexField> aggregateLatitudeFieldList = getAggLatitudeFieldList(fieldList, excludeFieldUKSet);
            complexObjFieldInfoList.addAll(aggregateLatitudeFieldList.stream()
                    .map(ReportFieldDivideHelper::aggregateField2ComplexField)
                    .collect(Collectors.toList()));
        }
        return complexObjFieldInfoList;
    }

    /**
     * Returns a newly allocated ArrayList even for null or empty input, so callers may append to
     * it, as getAllLatitudeFields in RowColumnTransHelper does. Example: A (seq 2, latitude), B
     * (seq 1, latitude) and C (seq 0, aggregate latitude) give [B, A, C], because each group is
     * sorted on its own and aggregates come after plain latitudes.
     */
    public static List<ReportField> getLatitudeFields(List<ReportField> fieldList, Set<String> excludeFieldUKSet){
        List<ReportField> latitudeFieldList;
        if(CollectionUtils.isEmpty(fieldList)){
            latitudeFieldList = new ArrayList<>(0);
        }else {
            latitudeFieldList = new ArrayList<>(10);
            latitudeFieldList.addAll(getLatitudeFieldList(fieldList, excludeFieldUKSet));
            List<AggregateIndexField> aggregateLatitudeFieldList = getAggLatitudeFieldList(fieldList, excludeFieldUKSet);
            latitudeFieldList.addAll(aggregateLatitudeFieldList);
        }
        return latitudeFieldList;
    }

    /**
     * Keeps AggregateIndexField entries flagged as latitude that are neither depend fields nor
     * excluded, in ascending field sequence; a null or empty exclusion set disables the key check.
     */
    private static List<AggregateIndexField> getAggLatitudeFieldList(List<ReportField> fieldList, Set<String> excludeFieldUKSet) {
        return fieldList.stream()
                .filter(obj-> obj instanceof AggregateIndexField)
                .filter(obj -> CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey()))
                .filter(rpt-> !rpt.isDependField())
                .map(obj-> (AggregateIndexField)obj)
                .filter(AggregateIndexField::isLatitudeField)
                .sorted(Comparator.comparingInt(ReportField::getFieldSeq))
                .collect(Collectors.toList());
    }

    /**
     * Same selection for LatitudeField entries: excluded keys and depend fields are dropped and
     * the rest sorted by field sequence; the cast follows the instanceof filter, so it cannot
     * fail.
     */
    private static List<LatitudeField> getLatitudeFieldList(List<ReportField> fieldList,
                                                            Set<String> excludeFieldUKSet) {
        return fieldList.stream()
                .filter(obj-> obj instanceof LatitudeField)
                .filter(obj ->
                        CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey())
                )
                .filter(rpt-> !rpt.isDependField())
                .sorted(Comparator.comparingInt(ReportField::getFieldSeq))
                .map(obj-> (LatitudeField)obj)
                .collect(Collectors.toList());
    }

    /**
     * Collects the index fields among a transpose config's value fields: primitive, then
     * aggregate, then preset, with no exclusion and no row-number field. RowColumnTransHelper
     * stores this array as its rowIndexArr.
     */
    public static ReportField[] getAllIndexFields(TransposeConfigInfo transposeConfigInfo){
        List<ReportField> reportFieldList  = new ArrayList<>();
        reportFieldList.addAll(Arrays.asList(
                getPrimitiveIndexFields(transposeConfigInfo.getTransposeValueFieldList(), null)
        ));
        reportFieldList.addAll(Arrays.asList(
                getAggregateIndexFields(transposeConfigInfo.getTransposeValueFieldList(), null)
        ));
        reportFieldList.addAll(Arrays.asList(
                getPresetIndexFields(transposeConfigInfo.getTransposeValueFieldList(), null)
        ));
        return reportFieldList.toArray(new ReportField[0]);
    }



    /**
     * Uses no exclusion set and never adds the row-number field.
     */
    public static ReportField[] getAllIndexFields(ReportCalculateInfo calculateInfo, boolean containDependField){
       return  getAllIndexFields(calculateInfo, null, false, containDependField);
    }

    /**
     * Applies the exclusion set and adds the row-number field when the report has an order index.
     */
    public static ReportField[] getAllIndexFields(ReportCalculateInfo calculateInfo, Set<String> excludeFieldUKSet){
        return  getAllIndexFields(calculateInfo, excludeFieldUKSet, true, false);
    }

    /**
     * Concatenates the three index kinds from the row field list in a fixed order, keeping each
     * kind's original list order. When addRowNum is true and genRowNumIndexField returns a field,
     * it is appended after all other index fields.
     */
    public static ReportField[] getAllIndexFields(ReportCalculateInfo calculateInfo,
                                                  Set<String> excludeFieldUKSet,
                                                  boolean addRowNum, boolean containDependField){

        List<ReportField> reportFieldList  = new ArrayList<>();
        reportFieldList.addAll(Arrays.asList(
                getPrimitiveIndexFields(calculateInfo.getRowFieldList(), excludeFieldUKSet)
        ));
        reportFieldList.addAll(Arrays.asList(
                getAggregateIndexFields(calculateInfo.getRowFieldList(), excludeFieldUKSet)
        ));
        reportFieldList.addAll(Arrays.asList(
                getPresetIndexFields(calculateInfo.getRowFieldList(), excludeFieldUKSet)
        ));
        if(addRowNum){
            EntityPrimitiveIndexField indexField = genRowNumIndexField(calculateInfo);
            if(indexField != null){
                reportFieldList.add(indexField);
            }
        }
        return reportFieldList.toArray(new ReportField[0]);
    }

    /**
     * Returns null when the report has no order index, so callers must check. Otherwise it builds
     * a synthetic primitive index field whose unique key and alias are both "rptdbsortidx",
     * computed with the "rownummax" function.
     */
    public static EntityPrimitiveIndexField  genRowNumIndexField(ReportCalculateInfo calculateInfo){
        if (!calculateInfo.isHasOrderIdx()) {
            return null;
        }
        EntityPrimitiveIndexField rowNum = new EntityPrimitiveIndexField();
        rowNum.setUniqueKey("rptdbsortidx");
        rowNum.setFieldAlias("rptdbsortidx");
        rowNum.setCalcFunction("rownummax");
        return rowNum;
    }

    /**
     * PrimitiveIndexField
     */
    private static EntityPrimitiveIndexField[] getPrimitiveIndexFields(List<ReportField> rowIndexFields
            , Set<String> excludeFieldUKSet) {
        // Primitive index fields are taken as they are, with no isIndexField check. None of the
        // three index selectors filters out depend fields.
        return rowIndexFields.stream()
                .filter(obj-> obj instanceof EntityPrimitiveIndexField)
                .filter(obj -> CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey()))
                .map(obj-> (EntityPrimitiveIndexField)obj)
                .toArray(EntityPrimitiveIndexField[]::new);
    }

    /**
     * AggregateIndexField
     */
    private static AggregateIndexField[] getAggregateIndexFields(List<ReportField> rowIndexFields,
                                                                 Set<String> excludeFieldUKSet) {

        // An aggregate field appears here only when isIndexField is true; the latitude selectors
        // test isLatitudeField instead.
        return rowIndexFields.stream()
                .filter(obj-> obj instanceof AggregateIndexField)
                .map(obj-> (AggregateIndexField)obj)
                .filter(obj -> CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey()))
                .filter(AggregateIndexField::isIndexField)
                .toArray(AggregateIndexField[]::new);
    }

    /**
     * PresetIndexField
     */
    private static PresetIndexField[] getPresetIndexFields(List<ReportField> rowIndexFields,
                                                           Set<String> excludeFieldUKSet) {
        // No cast is needed: toArray with a PresetIndexField array constructor types the result,
        // and the instanceof filter ensures every element fits.
        return rowIndexFields.stream()
                .filter(obj-> obj instanceof PresetIndexField)
                .filter(obj -> CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey()))
                .toArray(PresetIndexField[]::new);
    }

    /**
     * Builds a kind "1" descriptor keyed by the field's full property path and alias, with the
     * data type resolved from the field type through DataTypeEnum.of.
     */
    private static HRComplexObjFieldInfo entityField2ComplexField(LatitudeField field){
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(field.getPropFullPath(),
                "1", field.getFieldAlias());
        fieldInfo.setDataType(DataTypeEnum.of(field.getFieldType()));
        return fieldInfo;
    }

    /**
     * Builds a kind "3" descriptor keyed by the calculation formula instead of a property path;
     * the data type is resolved the same way as for plain latitude fields.
     */
    private static HRComplexObjFieldInfo aggregateField2ComplexField(AggregateIndexField aggregateIndexField){
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(aggregateIndexField.getCalcFormulaInfo(),
                "3", aggregateIndexField.getFieldAlias());
        fieldInfo.setDataType(DataTypeEnum.of(aggregateIndexField.getFieldType()));
        //设置依赖字段别名
        fieldInfo.setRefFieldAliasSet(aggregateIndexField.getDependentFieldSet());
        return fieldInfo;
    }


    /**
     * Same as getComplexObjLatitudeFieldList except that plain latitude fields marked as depend
     * fields are kept. Aggregate latitude fields still go through getAggLatitudeFieldList, so
     * their depend fields are still dropped.
     */
    public static List<HRComplexObjFieldInfo> getComplexObjLatitudeFieldListWithDp(
            List<ReportField> fieldList,
            Set<String> excludeFieldUKSet){

        List<HRComplexObjFieldInfo> complexObjFieldInfoList;
        if(CollectionUtils.isEmpty(fieldList)){
            complexObjFieldInfoList = new ArrayList<>(0);
        }else {
            List<LatitudeField> latitudeFieldList = getLatitudeFieldListWithDp(fieldList, excludeFieldUKSet);
            complexObjFieldInfoList = latitudeFieldList.stream().map(ReportFieldDivideHelper::entityField2ComplexField)
                    .collect(Collectors.toList());

            List<AggregateIndexField> aggregateLatitudeFieldList = getAggLatitudeFieldList(fieldList, excludeFieldUKSet);
            complexObjFieldInfoList.addAll(aggregateLatitudeFieldList.stream()
                    .map(ReportFieldDivideHelper::aggregateField2ComplexField)
                    .collect(Collectors.toList()));
        }
        return complexObjFieldInfoList;
    }

    /**
     * Differs from getLatitudeFieldList only in omitting the isDependField filter.
     */
    private static List<LatitudeField> getLatitudeFieldListWithDp(List<ReportField> fieldList,
                                                                  Set<String> excludeFieldUKSet) {
        return fieldList.stream()
                .filter(obj -> obj instanceof LatitudeField)
                .filter(obj ->
                        CollectionUtils.isEmpty(excludeFieldUKSet) || !excludeFieldUKSet.contains(obj.getUniqueKey())
                )
                .sorted(Comparator.comparingInt(ReportField::getFieldSeq))
                .map(obj-> (LatitudeField) obj)
                .collect(Collectors.toList());
    }
}
