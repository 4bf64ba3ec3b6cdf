/*
 * Helpers that turn report design fields into inputs for AlgoX report calculation. getSortFields
 * picks the fields to sort by. getLatitudeFieldList puts calculated dimension and index fields in
 * the report's own field order. addToAllAliasFieldMap groups fields in a two-level alias map.
 * getVirtualEntityQueryParamInfoWithColList writes a pivot table's column dimensions and column
 * sort order into the old context's virtual entity query parameters, changing that object in
 * place; all methods are static and keep no state.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser.specific.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXLatitudeAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.utils.SortFieldUtil;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

public class ParseUtils {

    /**
     * 获取报表设计中需要进行排序的字段列表
     *
     * @param fields 报表设计中的 字段列表
     * @return 需要进行排序的字段列表
     */
    public static List<ReportField> getSortFields(List<ReportField> fields) {
        // A null list fails here with a NullPointerException. The result can be longer than the
        // input, because each kept field that has a fieldSort adds one extra entry.
        List<ReportField> sortFields = Lists.newArrayListWithExpectedSize(fields.size());
        for (ReportField reportField : fields) {
            // 字段存在sortOrd且不为sortNone才需要进行排序
            if (HRStringUtils.isNotEmpty(reportField.getSortord()) && !SortEnum.NONE.getValue().equals(reportField.getSortord())) {
                sortFields.add(reportField);
                // 字段带有fieldSort时，额外追加一个升序排序的副本字段
                if (reportField.getFieldSort() != null) {
                    // The copy takes the alias, unique key, id, sequence and type, but is always
                    // ascending and has no fieldSort. For example, a descending field with a
                    // fieldSort yields two entries: the field itself, then an ascending copy right
                    // after it.
                    ReportField copyField = new ReportField();
                    copyField.setFieldAlias(reportField.getFieldAlias());
                    copyField.setUniqueKey(reportField.getUniqueKey());
                    copyField.setFieldId(reportField.getFieldId());
                    copyField.setSortord(SortEnum.ASC.getValue());
                    copyField.setFieldSeq(reportField.getFieldSeq());
                    copyField.setFieldType(reportField.getFieldType());
                    sortFields.add(copyField);
                }
            }
        }

        return sortFields;
    }

    /**
     * 针对透视表的列字段，设置列维度列表及列排序信息
     */
    @ExcludeFromJacocoGeneratedReport
    public static VirtualEntityQueryParamInfo getVirtualEntityQueryParamInfoWithColList(HRComplexObjContext oldContext,
                                                                                        HRComplexObjContext newContext,
                                                                                        List<ReportField> reportFields) {
        // The object comes from the old context and is changed in place; if it is null, nothing is
        // set and null is returned.
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = oldContext.getVirtualEntityQueryParamInfo();
        // If two report fields share an alias, the first one wins, so the later field never
        // supplies control or complex types.
        Map<String, ReportField> reportFieldMap = reportFields.stream().collect(Collectors.toMap(ReportField::getFieldAlias, field -> field, (x, y) -> x));
        if (virtualEntityQueryParamInfo != null) {
            virtualEntityQueryParamInfo.setColumnDimensionList(newContext.getComplexObjFieldInfoList().stream()
                    .map(fieldInfo -> {
                        // One column dimension is built per field of the new context, in that
                        // order. The id is 0 and the name is empty; only alias, path, value type
                        // and entity id are filled.
                        VirtualFieldInfo virtualFieldInfo = new VirtualFieldInfo(0L, fieldInfo.getAlias(), "");
                        ReportField reportField = reportFieldMap.get(fieldInfo.getAlias());
                        virtualFieldInfo.setFieldPath(fieldInfo.getFullPath());
                        virtualFieldInfo.setFieldValueType(fieldInfo.getDataType());
                        virtualFieldInfo.setVirtualEntityId(String.valueOf(virtualEntityQueryParamInfo.getVirtualEntityInfo().getId()));
                        // 存在完整路径的字段设置为普通字段
                        virtualFieldInfo.setCommonField(HRStringUtils.isNotEmpty(fieldInfo.getFullPath()));
                        // 实体属性字段带上控件类型和复杂类型
                        if (reportField instanceof EntityPropField) {
                            virtualFieldInfo.setControlType(((EntityPropField) reportField).getFieldControlType());
                            virtualFieldInfo.setComplexType(((EntityPropField) reportField).getFieldComplexType());
                        }
                        return virtualFieldInfo;
                    }).collect(Collectors.toList()));
            List<SortFieldInfo> sortFieldInfoList = SortFieldUtil.genSortFieldInfos(reportFields,
                    virtualEntityQueryParamInfo.getReportId());
            // The linked map keeps the order that genSortFieldInfos returns. A repeated alias
            // keeps its first position but takes the last sortord.
            LinkedHashMap<String, String> sortFieldMap = Maps.newLinkedHashMapWithExpectedSize(sortFieldInfoList.size());
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                sortFieldMap.put(sortFieldInfo.getFieldAlias(), sortFieldInfo.getSortord());
            }
            virtualEntityQueryParamInfo.setColSortFieldsMap(sortFieldMap);
        }
        return virtualEntityQueryParamInfo;
    }

    /**
     * 按报表字段顺序获取维度字段及指标字段
     *
     * @param fieldList         报表字段集合
     * @param latitudeFieldMap  维度字段集合
     * @param aggregateIndexFieldMap      指标组字段集合
     * @return 维度字段及指标字段集合
     */
    public static List<AlgoXCalculateAlgoXField> getLatitudeFieldList(
            List<ReportField> fieldList,
            Map<String, AlgoXLatitudeAlgoXField> latitudeFieldMap,
            Map<String, AlgoXAggregateIndexAlgoXField> aggregateIndexFieldMap) {

        // Each stream's toMap has no merge function, so two fields with the same extended alias
        // from one source throw IllegalStateException. Across the two sources, an index field
        // replaces a dimension field that has the same key.
        Map<String, AlgoXCalculateAlgoXField> fieldMap = Maps.newHashMapWithExpectedSize(fieldList.size());
        // 被依赖的字段直接排除掉
        fieldMap.putAll(latitudeFieldMap.values().stream()
                .filter(algoXLatitudeAlgoXField -> !algoXLatitudeAlgoXField.getLatitudeField().isDependField())
                .collect(Collectors.toMap(AlgoXField::getAlgoXAliasExtend, Function.identity())));
        fieldMap.putAll(aggregateIndexFieldMap.values().stream()
                // 排除掉索引字段
                .filter(algoXAggregateIndexAlgoXField -> !algoXAggregateIndexAlgoXField.getAggregateIndexField().isIndexField())
                // 被依赖的字段直接排除掉
                .filter(algoXAggregateIndexAlgoXField -> !algoXAggregateIndexAlgoXField.getAggregateIndexField().isDependField())
                .collect(Collectors.toMap(AlgoXField::getAlgoXAliasExtend, Function.identity())));

        // 按报表字段顺序取字段
        List<AlgoXCalculateAlgoXField> returnList = Lists.newArrayListWithExpectedSize(fieldList.size());
        for (ReportField field : fieldList) {
            // The key is built from the alias passed through replaceAlgoxAlias plus the unique
            // key, and a field matches only if this equals its getAlgoXAliasExtend. Report fields
            // with no match, such as excluded dependent or index fields, are skipped. For example,
            // fields A, B and C where B is a dependent dimension give [A, C].
            String algoXAliasExtend = AlgoXCalculateAlgoXField.buildAlgoXAliasExtend(AlgoXFieldInfo.replaceAlgoxAlias(field.getFieldAlias()), field.getUniqueKey());
            AlgoXCalculateAlgoXField algoXField = fieldMap.get(algoXAliasExtend);
            if (algoXField != null) {
                returnList.add(algoXField);
            }
        }
        return returnList;
    }

    /**
     * Groups fields by AlgoX alias and then by extended alias, so fields that share an alias but
     * differ in unique key sit side by side. A later field with the same extended alias replaces
     * the earlier one.
     */
    public static void addToAllAliasFieldMap(AlgoXField field, Map<String, Map<String, AlgoXField>> allAliasFieldMap) {
        // AlgoXOrderAlgoXField 不加入结果映射
        if (field == null || field.getAlgoXAlias() == null || (field instanceof AlgoXOrderAlgoXField)) {
            return;
        }
        // putIfAbsent ensures the inner map exists, so computeIfPresent always finds one to add
        // the field to.
        allAliasFieldMap.putIfAbsent(field.getAlgoXAlias(), Maps.newHashMapWithExpectedSize(16));
        allAliasFieldMap.computeIfPresent(field.getAlgoXAlias(), (key, map) -> {
           map.put(field.getAlgoXAliasExtend(), field);
           return map;
        });
    }

}
