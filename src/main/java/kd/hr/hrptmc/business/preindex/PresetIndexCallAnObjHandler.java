/*
 * Works out preset index values by running a summary report over the analysis object that the
 * preset index belongs to. call reads the preset index record by number. It rewrites the caller's
 * row fields, column fields and filters through the dimension map, so they name the object's own
 * fields. genSummaryReportConfigInfo then builds a ReportCalculateInfo that adds the target as a
 * sum or avg field, plus any calculated fields and entity fields it depends on. After
 * RepCalculateService runs, buildRspTargetValues matches each requested tuple of dimension values
 * against the result rows. It returns one target value per tuple.
 */
package kd.hr.hrptmc.business.preindex;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexServiceParam;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.common.constant.preindex.PresetIndexConstants;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 预置指标 基于预置分析模型分析对象调用服务
 */
public class PresetIndexCallAnObjHandler implements IPresetIndexCallHandler, PresetIndexConstants {

    private static final Log LOGGER = LogFactory.getLog(PresetIndexCallAnObjHandler.class);

    /**
     * Reads the preset index record at the start of call; each handler instance creates its own
     * helper.
     */
    private final PresetIndexServiceHelper serviceHelper = new PresetIndexServiceHelper();

    @Override
    public List<Object> call(PresetIndexServiceParam params) {
        String presetIndexNumber = params.getPresetIndexNumber();
        DynamicObject presetIndex = serviceHelper.getPresetIndexByNumber(presetIndexNumber);
        String calMethod = presetIndex.getString("calmethod");
        String target = presetIndex.getString("target");
        Long anObjId = presetIndex.getLong("anobj.id");
        String targetFrom = presetIndex.getString("targetfrom");
        // Loaded once and passed to both the field rewrite and the report config, so both resolve
        // calculated fields from the same list, keyed by field number.
        List<CalculateFieldBo> calculateFieldBos = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(anObjId, false);

        DimMapBo currDimMap = params.getDimMap();
        List<ReportField> rowList = params.getRowList();
        // Rows and columns go through the same dimension map. Their order after rebuilding fixes
        // which position of each value array belongs to which field.
        List<ReportField> newRowList = rebuildReportFieldwList(calculateFieldBos, rowList, currDimMap);
        List<ReportField> columnList = params.getColumnList();
        List<ReportField> newColumnList = rebuildReportFieldwList(calculateFieldBos, columnList, currDimMap);
        List<QFilter> paramList = params.getParamList();
        List<QFilter> newParamList = rebuildParamList(paramList, currDimMap);
        List<Object[]> valueList = params.getValueList();

        ReportCalculateInfo reportCalculateInfo = genSummaryReportConfigInfo(newRowList, newColumnList, calMethod, target, anObjId, targetFrom, calculateFieldBos);
        // The filters are attached after the config is built, because genSummaryReportConfigInfo
        // builds only the field list.
        reportCalculateInfo.setqFilterList(newParamList);
        AdminOrgSummaryInfo adminOrgSummaryInfo = params.getAdminOrgSummaryInfo();
        reportCalculateInfo.setAdminOrgSummaryInfo(adminOrgSummaryInfo);
        RepCalculateService calculateService = new RepCalculateService(reportCalculateInfo);
        // The DataSet is closed once the target values have been read from it.
        try (DataSet dataSet = calculateService.calculate(-1, -1)) {
            return buildRspTargetValues(dataSet, newRowList, newColumnList, valueList, calMethod, target);
        }
    }

    /**
     * 构建参数条件集合
     *
     * @param paramList
     * @param currDimMap
     * @return
     */
    private List<QFilter> rebuildParamList(List<QFilter> paramList, DimMapBo currDimMap) {
        // A null list gives an empty result and skips the dimension-map rewrite altogether.
        if (null == paramList) {
            return new ArrayList<>(1);
        }
        List<QFilter> copyParamList = new ArrayList<>(paramList.size());
        for (QFilter qFilter : paramList) {
            // Null filters are dropped, and the rest are copied, so the rewrite works on the
            // copies rather than on the caller's instances.
            if (qFilter != null) {
                QFilter copy = qFilter.copy();
                copyParamList.add(copy);
            }
        }
        paramList = rebuildParamByDimMap(copyParamList, currDimMap);
        return paramList;
    }

    /**
     * 根据预置指标信息重新构建列表
     *
     * @param calculateFieldBos
     * @param rowList
     * @param currDimMap
     * @return
     */
    private List<ReportField> rebuildReportFieldwList(List<CalculateFieldBo> calculateFieldBos, List<ReportField> rowList,
                                                      DimMapBo currDimMap) {
        // A null field list gives an empty list, so the caller never has to check for null.
        if (null == rowList) {
            return new ArrayList<>(1);
        }
        List<ReportField> cloneRowList = new ArrayList<>(rowList.size());
        //根据预置指标纬度映射重新构建行列列表
        Map<String, DimMapEntryBo> dimMapEntryBoMap =
                currDimMap.getDimMapEntryBos().stream().collect(Collectors.toMap(DimMapEntryBo::getDimNumber, Function.identity()));
        // Collectors.toMap throws IllegalStateException if two map entries share a dim number, or
        // if two calculated fields share a field number.
        Map<String, CalculateFieldBo> calBoMap = calculateFieldBos.stream().collect(Collectors.toMap(CalculateFieldBo::getFieldNumber, Function.identity()));

        // Each kept field is a serialized clone, so the caller's fields are never changed. Fields
        // that are neither LatitudeField nor AggregateIndexField are not carried over.
        rowList.forEach(row -> {
            if (row instanceof LatitudeField) {
                LatitudeField latRow = (LatitudeField) row;
                //指标纬度维度标号
                DimMapEntryBo dimMap = dimMapEntryBoMap.get(latRow.getFieldAlias());
                // A dimension with no map entry is kept as an unchanged clone.
                if (dimMap == null) {
                    LatitudeField cloneRow = (LatitudeField) SerializationUtils.clone(latRow);
                    cloneRowList.add(cloneRow);
                    return;
                }
                String mapFieldAlias = dimMap.getPreIndexParam();
                LatitudeField cloneRow = (LatitudeField) SerializationUtils.clone(latRow);
                // Example: alias "dept" mapped to preIndexParam "p1" gives a clone whose path,
                // unique key and alias are all "p1". calTargetValue later looks result columns up
                // by that unique key.
                cloneRow.setPropFullPath(mapFieldAlias);
                cloneRow.setUniqueKey(mapFieldAlias);
                cloneRow.setFieldAlias(mapFieldAlias);
                cloneRowList.add(cloneRow);
            } else if (row instanceof AggregateIndexField) {
                //聚合指标
                AggregateIndexField latRow = (AggregateIndexField) row;
                //指标纬度维度标号
                DimMapEntryBo dimMap = dimMapEntryBoMap.get(latRow.getFieldAlias());
                if (dimMap == null) {
                    AggregateIndexField cloneRow = (AggregateIndexField) SerializationUtils.clone(latRow);
                    cloneRowList.add(cloneRow);
                    return;
                }
                String mapFieldAlias = dimMap.getPreIndexParam();
                CalculateFieldBo calculateFieldBo = calBoMap.get(mapFieldAlias);
                // A mapped aggregate field is kept only when the mapped name is one of the
                // object's calculated fields. Otherwise it is left out of the returned list.
                if (calculateFieldBo != null) {
                    AggregateIndexField cloneRow = (AggregateIndexField) SerializationUtils.clone(latRow);
                    cloneRow.setFieldAlias(mapFieldAlias);
                    cloneRow.setUniqueKey(mapFieldAlias);
                    cloneRowList.add(cloneRow);
                }

            }
        });
        return cloneRowList;
    }

    /**
     * 将预置指标按照纬度映射 修改为 实际的自定义业务模型
     *
     * @param qFilters
     * @param newRowList
     * @param newColumnList
     * @param newParamList
     * @param valueList
     * @param adminOrgSummaryInfo
     * @return
     */
    private List<QFilter> rebuildQFilter(List<QFilter> qFilters, List<ReportField> newRowList,
                                         List<ReportField> newColumnList, List<QFilter> newParamList,
                                         List<Object[]> valueList, AdminOrgSummaryInfo adminOrgSummaryInfo) {

        // With a null list a new one is built. Otherwise the given list is appended to in place,
        // after any parameter filters.
        if (null == qFilters) {
            qFilters = new ArrayList<>(16);
        }

        if (!CollectionUtils.isEmpty(newParamList)) {
            //添加参数条件
            qFilters.addAll(newParamList);
        }

        // idx tracks the position in each value array. Row dimensions that get no filter still
        // advance it, but non-dimension row fields do not.
        int idx = 0;
        for (ReportField field : newRowList) {
            if (!(field instanceof LatitudeField)) {
                continue;
            }
            LatitudeField latitudeField = (LatitudeField) field;
            String dimName = latitudeField.getPropFullPath();
            // Dimensions whose path ends in ".id", and the admin org summary field, get no "in"
            // filter.
            if (dimName.endsWith(".id")) {
                idx++;
                continue;
            }
            if (adminOrgSummaryInfo != null &&
                    HRStringUtils.equals(dimName, adminOrgSummaryInfo.getAdminOrgFieldAlias())) {
                idx++;
                continue;
            }
            // Example: value arrays ["A", 1] and ["B", 1] at idx 0 give a filter of the form
            // dimName in {A, B}.
            HashSet<Object> dimNameSet = new HashSet<>();
            for (Object[] value : valueList) {
                dimNameSet.add(value[idx]);
            }
            QFilter qFilter = new QFilter(dimName, "in", dimNameSet);
            qFilters.add(qFilter);
            idx++;
        }
        for (ReportField reportField : newColumnList) {
            // Every column field is cast to LatitudeField, so the column list may hold dimension
            // fields only.
            LatitudeField latitudeField = (LatitudeField) reportField;
            String dimName = latitudeField.getPropFullPath();
            HashSet<Object> dimNameSet = new HashSet<>();
            for (Object[] value : valueList) {
                dimNameSet.add(value[idx]);
            }
            QFilter qFilter = new QFilter(dimName, "in", dimNameSet);
            qFilters.add(qFilter);
            idx++;
        }
        return qFilters;
    }


    /**
     * 将计算后的值与维度进行映射
     *
     * @param dataSet
     * @param newRowList
     * @param newColumnList
     * @param valueList
     * @param calMethod
     * @param target
     * @return
     */
    private List<Object> buildRspTargetValues(DataSet dataSet, List<ReportField> newRowList, List<ReportField> newColumnList,
                                              List<Object[]> valueList, String calMethod, String target) {

        // Result column names come from the DataSet metadata, so each map holds every output
        // column, not only the dimension and target columns.
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        String[] columnFieldArr = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columnFieldArr[i] = fields[i].getName();
        }
        //计算后集合 转换成Map集合
        List<Map<String, Object>> maps = dataSetToListMap(columnFieldArr, dataSet);

        // Row fields come first and column fields after them, in the same order as the positions
        // in each value array.
        Object[] dimNames = new Object[newRowList.size() + newColumnList.size()];
        for (int i = 0; i < newRowList.size(); i++) {
            dimNames[i] = newRowList.get(i);
        }
        for (int i = 0; i < newColumnList.size(); i++) {
            dimNames[i + newRowList.size()] = newColumnList.get(i);
        }

        List<Object> rspTargetValues = new ArrayList<>(newRowList.size() + newColumnList.size());

        // A tuple with no matching result row adds null, so the output always lines up index for
        // index with valueList.
        for (Object[] dimValues : valueList) {

            Object targetValue = calTargetValue(dimNames, dimValues, maps, calMethod, target);
            rspTargetValues.add(targetValue);
        }
        return rspTargetValues;
    }


    /**
     * 数据集转换成Map集合
     *
     * @param columnFieldArr
     * @param dataSet
     * @return
     */
    private List<Map<String, Object>> dataSetToListMap(String[] columnFieldArr, DataSet dataSet) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Iterates a copy of the DataSet, which this block closes; call closes the original.
        try (DataSet copy = dataSet.copy()) {
            while (copy.hasNext()) {
                Row rs = copy.next();
                // Each row becomes a map from column name to value.
                Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);

                for (String fieldName : columnFieldArr) {
                    Object val = rs.get(fieldName);
                    resultMap.put(fieldName, val);
                }
                resultList.add(resultMap);
            }
        }
        return resultList;
    }

    /**
     * 获取计算指标值
     *
     * @param dimNames
     * @param dimValues
     * @param maps
     * @param calMethod
     * @param target
     * @return
     */
    private static Object calTargetValue(Object[] dimNames, Object[] dimValues, List<Map<String, Object>> maps, String calMethod, String target) {
        Object targetValue = null;
        // Linear scan over all result rows, where the first row matching every dimension wins.
        // Example: dimValues ["A", 5] match a row whose columns for the two fields' unique keys
        // hold "A" and 5. The value under the target key is then returned.
        for (Map<String, Object> currMap : maps) {
            boolean allEqual = true;
            // Loops over the length of dimValues, so dimNames must be at least that long, or the
            // index goes out of bounds.
            for (int j = 0; j < dimValues.length; j++) {
                Object dimName = dimNames[j];
                Object dimValue = dimValues[j];
                Object dbDimValue = currMap.get(((ReportField) dimName).getUniqueKey());
                // Multilingual column values are compared by their current-locale text; all other
                // values use null-safe equals.
                if (dbDimValue instanceof OrmLocaleValue) {
                    if (!ObjectUtils.nullSafeEquals(dimValue, ((OrmLocaleValue) dbDimValue).getLocaleValue())) {
                        allEqual = false;
                        break;
                    }
                } else {
                    if (!ObjectUtils.nullSafeEquals(dimValue, dbDimValue)) {
                        allEqual = false;
                        break;
                    }
                }
            }
            if (allEqual) {
                targetValue = currMap.get(target);
                return targetValue;
            }
        }
        // Reached only when no row matched, so the value is null.
        return targetValue;
    }

    /**
     * 联系自定义业务模型层级 生产汇总报表配置数据
     *
     * @param newRowList:  新行字段
     * @param newColumnList
     * @param calMethod:   计算方式 10累加  20平均
     * @param target:      指标字段
     * @param anObjId:     模型id
     */
    private ReportCalculateInfo genSummaryReportConfigInfo(List<ReportField> newRowList, List<ReportField> newColumnList,
                                                           String calMethod, String target, Long anObjId, String targetFrom, List<CalculateFieldBo> calculateFieldBos) {
        ReportCalculateInfo calculateInfo = new ReportCalculateInfo();
        calculateInfo.setAnObjRelId(anObjId);
        calculateInfo.setReportType("0");
        List<ReportField> reportFields = new ArrayList<>();
        reportFields.addAll(newRowList);
        reportFields.addAll(newColumnList);


        List<ReportField> rowFieldList = new ArrayList<>();
        //构造 默认字段
        QFilter anObjIdFilter = new QFilter("anobj", "=", anObjId);
        QFilter targetFilter = new QFilter("number", "=", target);
        QFilter[] qFilters = {anObjIdFilter, targetFilter};
        HRBaseServiceHelper calHelper = new HRBaseServiceHelper("hrptmc_calculatefield");
        DynamicObject calDy = calHelper.queryOriginalOne("valuetype", qFilters);
        String fieldType;
        if (calDy != null) {
            fieldType = calDy.getString("valuetype");
        } else {
            targetFilter = new QFilter("fieldalias", "=", target);
            QFilter[] qFilters2 = {anObjIdFilter, targetFilter};
            HRBaseServiceHelper qryHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
            DynamicObject qryDy = qryHelper.queryOriginalOne("valuetype", qFilters2);
            if (qryDy != null) {
                fieldType = qryDy.getString("valuetype");
            } else {
                fieldType = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
            }
        }
        // targetFrom "10" treats the target as a calculated field and "20" as a primitive field.
        // Any other value adds no target field, so the report holds dimensions only.
        if ("10".equals(targetFrom)) {

            //计算字段映射关系
            Map<String, CalculateFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(CalculateFieldBo::getFieldNumber, Function.identity()));
            //计算字段
            CalculateFieldBo calculateFieldBo = calFieldMap.get(target);
            //计算字段
            List<AggregateIndexField> aggregateIndexFields = Lists.newArrayListWithCapacity(10);
            //关联属性
            Set<String> refQueryFields = Sets.newHashSetWithExpectedSize(16);

            // The outer target field is added first. Its referenced calculated fields follow, each
            // subtree in post-order.
            aggregateIndexFields.add(calculateFieldBo2AggregateIndexField(calMethod, calculateFieldBo, refQueryFields, false));
            for (CalculateFieldBo refCalculateField : calculateFieldBo.getRefCalculateFields()) {
                //递归转换计算字段
                transferCalculateField(calMethod, refCalculateField, aggregateIndexFields, refQueryFields);
            }
            rowFieldList.addAll(aggregateIndexFields);

            // Entity fields referenced anywhere in the calculated-field tree are added as
            // dependent fields, but only those found among the object's query fields.
            if (!refQueryFields.isEmpty()) {
                List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anObjId);
                for (QueryFieldBo queryFieldBo : queryFieldBos) {
                    if (refQueryFields.contains(queryFieldBo.getFieldAlias())) {
                        EntityPropField entityPropField = queryFieldBo2EntityPropField(queryFieldBo);
                        entityPropField.setDependField(true);
                        rowFieldList.add(entityPropField);
                    }
                }
            }
        } else if ("20".equals(targetFrom)) {
            EntityPrimitiveIndexField entityPrimitiveIndexField = new EntityPrimitiveIndexField();

            entityPrimitiveIndexField.setUniqueKey(target);
            entityPrimitiveIndexField.setFieldAlias(target);
            entityPrimitiveIndexField.setPropFullPath(target);
            entityPrimitiveIndexField.setFieldType(fieldType);

            // calMethod "20" gives avg and every other value gives sum, matching the aggregate
            // branch.
            if ("20".equals(calMethod)) {
                entityPrimitiveIndexField.setCalcFunction("avg");
            } else {
                entityPrimitiveIndexField.setCalcFunction("sum");
            }

            rowFieldList.add(entityPrimitiveIndexField);
        }


        // The final field order is rebuilt rows, rebuilt columns, then the target and its
        // dependencies.
        reportFields.addAll(rowFieldList);

        calculateInfo.setRowFieldList(reportFields);

        return calculateInfo;
    }

    /**
     * 递归转换计算字段
     *
     * @param calMethod
     * @param calculateFieldBo
     * @param aggregateIndexFields
     * @param refQueryFields
     */
    private void transferCalculateField(String calMethod, CalculateFieldBo calculateFieldBo, List<AggregateIndexField> aggregateIndexFields, Set<String> refQueryFields) {
        // Depth-first, so each calculated field appears after all the fields it references. A
        // field reached through two paths is added once per path.
        List<CalculateFieldBo> refCalculateFields = calculateFieldBo.getRefCalculateFields();
        for (CalculateFieldBo refCalculateField : refCalculateFields) {
            transferCalculateField(calMethod, refCalculateField, aggregateIndexFields, refQueryFields);
        }
        aggregateIndexFields.add(calculateFieldBo2AggregateIndexField(calMethod, calculateFieldBo, refQueryFields, true));

    }

    /**
     * 计算字段 转换成聚合字段
     *
     * @param calMethod
     * @param calculateFieldBo
     * @param refQueryFields
     * @param isDepend
     * @return
     */
    private AggregateIndexField calculateFieldBo2AggregateIndexField(String calMethod, CalculateFieldBo calculateFieldBo, Set<String> refQueryFields, boolean isDepend) {
        AggregateIndexField aggregateIndexField = new AggregateIndexField();
        // Only the outer field gets a unique key and an aggregate function. Its unique key equals
        // the target number, which is the key calTargetValue reads. Nested fields carry the
        // formula only, marked as dependent.
        if (!isDepend) {//如果是外层主函数
            aggregateIndexField.setUniqueKey(calculateFieldBo.getFieldNumber());
            if ("20".equals(calMethod)) {
                aggregateIndexField.setCalcFunction("avg");
            } else {
                aggregateIndexField.setCalcFunction("sum");
            }
        }
        aggregateIndexField.setFieldAlias(calculateFieldBo.getFieldNumber());
        aggregateIndexField.setFieldType(calculateFieldBo.getValueType());
        aggregateIndexField.setCalcFormulaInfo(calculateFieldBo.getExpr());
        aggregateIndexField.setDependField(isDepend);

        // The dependency set holds the referenced entity fields and the field numbers of the
        // directly referenced calculated fields.
        Set<String> dependentFieldSet = new HashSet<>(calculateFieldBo.getRefEntityFields());

        dependentFieldSet.addAll(calculateFieldBo.getRefCalculateFields().stream().map(CalculateFieldBo::getFieldNumber).collect(Collectors.toList()));
        dependentFieldSet.addAll(calculateFieldBo.getRefEntityFields());

        // refQueryFields is shared across the whole recursion, so it ends up holding entity fields
        // from every level.
        refQueryFields.addAll(calculateFieldBo.getRefEntityFields());
        aggregateIndexField.setDependentFieldSet(dependentFieldSet);
        return aggregateIndexField;
    }


    /**
     * 转换成 实体字段
     *
     * @param queryFieldBo
     * @return
     */
    private EntityPropField queryFieldBo2EntityPropField(QueryFieldBo queryFieldBo) {
        // The query field's value type decides between an index field and a dimension field.
        if (AnalyseObjectService.getInstance().isIndexField(queryFieldBo.getValueType())) {
            return queryFieldBo2EntityPrimitiveIndexField(queryFieldBo);
        } else {
            return queryFieldBo2LatitudeField(queryFieldBo);
        }
    }

    /**
     * 查询字段转换成 原始指标
     *
     * @param queryFieldBo
     * @return
     */
    private EntityPrimitiveIndexField queryFieldBo2EntityPrimitiveIndexField(QueryFieldBo queryFieldBo) {
        // Builds an index field with alias, type, path and locale name taken from the query field.
        // No unique key or aggregate function is set here.
        EntityPrimitiveIndexField entityPrimitiveIndexField = new EntityPrimitiveIndexField();
        entityPrimitiveIndexField.setFieldAlias(queryFieldBo.getFieldAlias());
        entityPrimitiveIndexField.setFieldType(queryFieldBo.getValueType());
        entityPrimitiveIndexField.setPropFullPath(queryFieldBo.getFieldPath());
        entityPrimitiveIndexField.setPropName(queryFieldBo.getFieldName().getLocaleValue());
        return entityPrimitiveIndexField;
    }


    /**
     * 查询字段转换成 维度
     *
     * @param queryFieldBo
     * @return
     */
    private LatitudeField queryFieldBo2LatitudeField(QueryFieldBo queryFieldBo) {
        // Builds a dimension field the same way, with alias, type, path and locale name taken from
        // the query field.
        LatitudeField latitudeField = new LatitudeField();
        latitudeField.setFieldAlias(queryFieldBo.getFieldAlias());
        latitudeField.setFieldType(queryFieldBo.getValueType());
        latitudeField.setPropFullPath(queryFieldBo.getFieldPath());
        latitudeField.setPropName(queryFieldBo.getFieldName().getLocaleValue());
        return latitudeField;
    }


}
