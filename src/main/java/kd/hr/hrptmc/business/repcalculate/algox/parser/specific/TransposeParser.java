/*
 * Turns a report's transpose settings into AlgoX field wrappers and fetches the values that a
 * transposed field spreads into columns. The constructor runs init once: for each transpose config
 * it wraps latitude and aggregate transpose fields and entity primitive, aggregate and preset
 * value fields, stores them in insertion-ordered maps keyed by extended alias, and records the
 * transpose fields in config order. The list getters read those maps and mostly drop
 * dependent-only fields. createTransposeData then produces one row list per config, either from
 * fixed names or from a separate distinct, grouped query whose context copies entity, join, filter
 * and virtual entity settings from the shared context.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXLatitudeAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.parser.AlgoXFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.utils.ParseUtils;
import kd.hr.hrptmc.business.repcalculate.algox.query.QueryServiceFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.utils.ColumnAllValueHelper;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldUtils;
import kd.hr.hrptmc.business.repcalculate.utils.SortFieldUtil;
import kd.hr.hrptmc.business.repcalculate.utils.sort.DimComparator;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * Holds parsed transpose state built once in the constructor; callers should check isParseFlag
 * before relying on the getters, which return empty lists when no transpose config existed.
 */
public class TransposeParser implements Serializable {
    private static final Log LOGGER = LogFactory.getLog(TransposeParser.class);

    private static final long serialVersionUID = -6891653835558675396L;
    /**
     * Latitude and aggregate fields from every config's transpose list, in config order; value
     * fields are never added here, and getLatitudeFieldList passes this list with the latitude and
     * aggregate maps to ParseUtils.
     */
    private final List<ReportField> transposeFields;
    /**
     * 封装字段基础信息
     */
    protected AlgoXFieldParser algoXFieldParser;
    private ReportCalculateInfo calculateInfo;
    /**
     * Shared context from the field parser; createTransposeData copies entity, join, filter and
     * job key settings from it into each new query context.
     */
    private HRComplexObjContext complexObjContext;

    /**
     * 纬度字段
     */
    private Map<String, AlgoXLatitudeAlgoXField> latitudeFieldMap = new LinkedHashMap<>();
    /**
     * 维度指标
     */
    private Map<String, AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldMap = new LinkedHashMap<>();
    /**
     * 多维指标
     */
    private Map<String, AlgoXAggregateIndexAlgoXField> aggregateIndexFieldMap = new LinkedHashMap<>();
    /**
     * 预置指标
     */
    private Map<String, AlgoXPresetIndexAlgoXField> presetIndexFieldMap = new LinkedHashMap<>();

    /**
     * True only when the calculate info had at least one transpose config when the constructor
     * ran; it is never reset afterwards.
     */
    private boolean parseFlag;

    /**
     * The field parser must already be able to resolve every transpose field alias, because init
     * runs here and looks each one up immediately.
     */
    public TransposeParser(ReportCalculateInfo calculateInfo, AlgoXFieldParser algoXFieldParser) {
        this.calculateInfo = calculateInfo;
        this.algoXFieldParser = algoXFieldParser;
        this.complexObjContext = algoXFieldParser.getContext();
        this.transposeFields = Lists.newArrayListWithExpectedSize(10);
        this.parseFlag = init();
    }


    private boolean init() {
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        // A null or empty config list leaves every map and transposeFields empty and makes
        // parseFlag false.
        if (CollectionUtils.isEmpty(transposeConfigInfoList)) {
            return false;
        }
        transposeConfigInfoList.forEach((TransposeConfigInfo transposeConfigInfo) -> {
            List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
            for (ReportField reportField : transposeFieldList) {
                if (reportField instanceof LatitudeField) {
                    LatitudeField latitudeField = (LatitudeField) reportField;
                    putLatitudeField(latitudeField);
                    transposeFields.add(latitudeField);
                }
                // An aggregate field in the transpose list goes into both the aggregate map and
                // transposeFields, so getLatitudeFieldList can order it among the latitude fields.
                if (reportField instanceof AggregateIndexField) {
                    AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                    putAggregateIndexField(aggregateIndexField);
                    transposeFields.add(aggregateIndexField);
                }
            }

            // Value fields only fill the maps; a field of any type other than the three checked
            // below is skipped without notice.
            List<ReportField> transposeValueFieldList = transposeConfigInfo.getTransposeValueFieldList();
            for (ReportField valueReportField : transposeValueFieldList) {
                if (valueReportField instanceof EntityPrimitiveIndexField) {
                    EntityPrimitiveIndexField entityPrimitiveIndexField = (EntityPrimitiveIndexField) valueReportField;
                    putEntityPrimitiveIndexField(entityPrimitiveIndexField);
                }
                // Aggregate value fields share the map used for aggregate transpose fields, so one
                // extended alias used in both places keeps a single entry, the one put last.
                if (valueReportField instanceof AggregateIndexField) {
                    AggregateIndexField aggregateIndexField = (AggregateIndexField) valueReportField;
                    putAggregateIndexField(aggregateIndexField);
                }
                if (valueReportField instanceof PresetIndexField) {
                    PresetIndexField presetIndexField = (PresetIndexField) valueReportField;
                    putPresetIndexField(presetIndexField);
                }
            }
        });
        return true;
    }


    /**
     * 纬度字段
     */
    private void putLatitudeField(LatitudeField latitudeField) {
        // The wrapper combines the design-time field with the AlgoX info found by its plain alias,
        // but it is stored under its extended alias.
        String fieldAlias = latitudeField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);

        AlgoXLatitudeAlgoXField algoxLatitudeField = new AlgoXLatitudeAlgoXField(latitudeField, algoxFieldInfo);
        // LinkedHashMap keeps the first insertion position, so a repeated extended alias replaces
        // the wrapper without moving it in the iteration order the getters see.
        latitudeFieldMap.put(algoxLatitudeField.getAlgoXAliasExtend(), algoxLatitudeField);
    }

    /**
     * 维度指标
     */
    private void putEntityPrimitiveIndexField(EntityPrimitiveIndexField entityPrimitiveIndexField) {
        String fieldAlias = entityPrimitiveIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);

        AlgoXEntityPrimitiveIndexAlgoXField algoxEntityPrimitiveIndexField = new AlgoXEntityPrimitiveIndexAlgoXField(entityPrimitiveIndexField, algoxFieldInfo);
        entityPrimitiveIndexFieldMap.put(algoxEntityPrimitiveIndexField.getAlgoXAliasExtend(), algoxEntityPrimitiveIndexField);
    }

    /**
     * 多维指标
     */
    private void putAggregateIndexField(AggregateIndexField aggregateIndexField) {
        String fieldAlias = aggregateIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);

        AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField = new AlgoXAggregateIndexAlgoXField(aggregateIndexField, algoxFieldInfo);
        aggregateIndexFieldMap.put(algoxAggregateIndexAlgoxField.getAlgoXAliasExtend(), algoxAggregateIndexAlgoxField);
    }

    /**
     * Same lookup and keying as the other put methods, filling the preset index map.
     */
    private void putPresetIndexField(PresetIndexField presetIndexField) {
        String fieldAlias = presetIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);

        AlgoXPresetIndexAlgoXField algoxAggregateIndexAlgoxField = new AlgoXPresetIndexAlgoXField(presetIndexField, algoxFieldInfo);
        presetIndexFieldMap.put(algoxAggregateIndexAlgoxField.getAlgoXAliasExtend(), algoxAggregateIndexAlgoxField);
    }

    /**
     * Column-side ordering is worked out by ParseUtils from the config-ordered transposeFields
     * together with the two maps.
     */
    public List<AlgoXCalculateAlgoXField> getLatitudeFieldList() {
        return ParseUtils.getLatitudeFieldList(transposeFields, latitudeFieldMap, aggregateIndexFieldMap);
    }

    public List<AlgoXEntityPrimitiveIndexAlgoXField> getEntityPrimitiveIndexFieldList() {
        // Dependent fields, those marked isDependField, are left out, so only fields the report
        // itself shows are returned.
        return entityPrimitiveIndexFieldMap.values().stream()
                .filter(algoxEntityPrimitiveIndexAlgoxField -> !algoxEntityPrimitiveIndexAlgoxField.getEntityPrimitiveIndexField().isDependField())
                .collect(Collectors.toList());
    }

    public List<AlgoXAggregateIndexAlgoXField> getAggregateIndexFieldList() {
        // Two filters apply: the wrapped field must be an index field and not a dependent field,
        // so aggregate transpose dimensions that are not indexes are excluded.
        return aggregateIndexFieldMap.values().stream()
                .filter(algoxAggregateIndexAlgoxField -> algoxAggregateIndexAlgoxField.getAggregateIndexField().isIndexField())
                .filter(algoxAggregateIndexAlgoxField -> !algoxAggregateIndexAlgoxField.getAggregateIndexField().isDependField())
                .collect(Collectors.toList());
    }

    /**
     * Same dependent-field filter as the entity primitive index list, over the preset index map.
     */
    public List<AlgoXPresetIndexAlgoXField> getPresetIndexFieldList() {
        return presetIndexFieldMap.values().stream()
                .filter(algoxPresetIndexAlgoxField -> !algoxPresetIndexAlgoxField.getPresetIndexField().isDependField())
                .collect(Collectors.toList());
    }

    /**
     * Returns one row list per transpose config, in the same order as getTransposeConfigInfoList.
     */
    public List<List<Map<String, Object>>> createTransposeData() {

        List<List<Map<String, Object>>> resultList = Lists.newArrayListWithCapacity(10);
        for (TransposeConfigInfo transposeConfigInfo : calculateInfo.getTransposeConfigInfoList()) {
            List<Map<String, Object>> transposeData;
            List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
            // Only the first transpose field picks the path, so each config's transpose list must
            // hold at least one field.
            ReportField transposeField = transposeFieldList.get(0);
            if (transposeField instanceof LatitudeField){
                LatitudeField transposeLatitudeField = (LatitudeField) transposeField;
                List<Object> transPositionNames = transposeLatitudeField.getTransPositionNames();
                // Fixed transpose names skip the query entirely and give one single-entry row per
                // name. For example, names [1, "A"] under unique key f give [{f:"1"}, {f:"A"}]. Any
                // further fields in the list are ignored on this path.
                if (transPositionNames != null && !transPositionNames.isEmpty()){
                    String uniqueKey = transposeLatitudeField.getUniqueKey();
                    transposeData  = Lists.newArrayListWithCapacity(transPositionNames.size());
                    for (Object transPositionName : transPositionNames) {
                        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
                        // String.valueOf turns each name into text, so names [1, "A"] under key f
                        // give rows {f:"1"} and {f:"A"}; a null name gives "null".
                        map.put(uniqueKey,String.valueOf(transPositionName));
                        transposeData.add(map);
                    }
                }else {
                    transposeData = createTransposeData(transposeFieldList);
                }
            }else {
                // A first field that is not a latitude field, such as an aggregate index, always
                // goes through the query path.
                transposeData = createTransposeData(transposeFieldList);
            }

            resultList.add(transposeData);
        }

        return resultList;
    }

    /**
     * Builds a fresh context rather than changing the shared one, so the distinct transpose query
     * settings do not leak into the main report query.
     */
    public List<Map<String, Object>> createTransposeData(List<ReportField> reportFieldList) {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setQueryMode("2");

        // The reset list drives the query columns, grouping and sort setup, while the original
        // reportFieldList drives in-memory sorting and ColumnAllValueHelper.
        List<ReportField> reportFields = SortFieldUtil.resetDepSortField(reportFieldList);

        List<HRComplexObjFieldInfo> complexObjFieldInfoList = Lists.newArrayListWithExpectedSize(reportFields.size());
        for (ReportField newField : reportFields) {
            HRComplexObjFieldInfo complexObjFieldInfo;
            // Any field that is not a latitude field is cast to AggregateIndexField, so only those
            // two types may appear in a transpose field list.
            if (newField instanceof LatitudeField) {
                complexObjFieldInfo = ReportFieldUtils.entityField2ComplexField((LatitudeField) newField);
            } else {
                AggregateIndexField transposeAggregateIndexField = ((AggregateIndexField) newField);
                complexObjFieldInfo = ReportFieldUtils.aggregateIndexField2ComplexField(transposeAggregateIndexField);

                //添加多维指标计算字段的依赖字段，如果依赖字段有计算字段，需要递归添加
                addCalculateFieldDependFields(transposeAggregateIndexField, complexObjFieldInfoList);
            }
            // Added after its dependencies, so for an aggregate that depends on row field x the
            // column list ends up as x, then the aggregate itself.
            complexObjFieldInfoList.add(complexObjFieldInfo);
        }
        context.setGroupFieldList(ReportFieldUtils.getGroupByComplexFieldsWithDepend(reportFields));
        List<ReportField> sortFields = ParseUtils.getSortFields(reportFieldList);
        context.setComplexObjFieldInfoList(complexObjFieldInfoList);
        context.setTransferField(complexObjContext.isTransferField());
        context.setReturnEnumOriginalValue(true);
        context.setEntityNumber(complexObjContext.getEntityNumber());
        context.setEntityTable(complexObjContext.getEntityTable());
        context.setJoinRelationList(complexObjContext.getJoinRelationList());
        context.setVirtualEntity(complexObjContext.getVirtualEntity());
        // Distinct plus grouping makes each combination of transpose values appear once in the
        // query result.
        context.setDistinct(true);
        context.setVirtualEntityQueryParamInfo(ParseUtils.getVirtualEntityQueryParamInfoWithColList(complexObjContext, context, reportFields));
        context.setVirtualEntityQueryService(complexObjContext.getVirtualEntityQueryService());
        context.setQfilterList(complexObjContext.getQfilterList());
        // Ordering is not left to the query here; rows are sorted in memory with DimComparator
        // after all values are gathered.
        context.setOrder(false);
        context.setReturnDependOrderValue(true);
        SortFieldUtil.initSortField(context, reportFields, calculateInfo.getReportId());
        // Suffixing the shared job key keeps this query's job separate, for example key job1
        // becomes job1_transpose.
        context.setAlgoxJobKey(String.format("%s_transpose", complexObjContext.getAlgoxJobKey()));
        LOGGER.info("TransposeParser_query_context_{}" + context);
        IReportQueryPlan reportQueryPlan = QueryServiceFactory.getReportQueryPlanByALgoX(calculateInfo, context);
        List<Map<String, DimensionData>> dimensionData = reportQueryPlan.queryDimensionData();
        // The helper works on the original field list and the queried rows; its result is what
        // gets sorted and converted below.
        ColumnAllValueHelper transposeAllValueHelper = new ColumnAllValueHelper(complexObjContext, reportFieldList);
        List<Map<String, DimensionData>> allDimensionData = transposeAllValueHelper.getAllDimensionData(dimensionData);
        // With no sort fields, the order returned by the helper is kept as is.
        if (!sortFields.isEmpty()) {
            allDimensionData.sort(new DimComparator(sortFields));
        }
        // Converts each DimensionData map into a plain object map, giving one row per transpose
        // value combination.
        return ColumnAllValueHelper.convertToObjMapList(allDimensionData);
    }

    /**
     * 添加多维指标计算字段的依赖字段，如果依赖字段有计算字段，需要递归添加
     */
    private void addCalculateFieldDependFields(AggregateIndexField aggregateIndexField, List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        // Dependencies are resolved against the report's row fields by alias; a dependent alias
        // not found among the row fields adds nothing.
        Set<String> dependentFieldSet = aggregateIndexField.getDependentFieldSet();
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        // An aggregate with no dependencies returns before reading any row field.
        if (dependentFieldSet == null || dependentFieldSet.isEmpty()) {
            return;
        }
        // Columns are appended in row field order, not in the order of the dependent set.
        for (ReportField field : rowFieldList) {
            if (!dependentFieldSet.contains(field.getFieldAlias())) {
                continue;
            }
            // Entity property dependencies become plain entity columns and need no further
            // resolving.
            if (field instanceof EntityPropField) {
                HRComplexObjFieldInfo fieldInfo = ReportFieldUtils.entityField2ComplexField((EntityPropField) field);
                complexObjFieldInfoList.add(fieldInfo);
                continue;
            }
            if (field instanceof AggregateIndexField) {
                HRComplexObjFieldInfo fieldInfo = ReportFieldUtils.aggregateIndexField2ComplexField((AggregateIndexField) field);
                //递归添加依赖字段
                addCalculateFieldDependFields((AggregateIndexField) field, complexObjFieldInfoList);
                complexObjFieldInfoList.add(fieldInfo);
                continue;
            }
            // Preset index dependencies are converted with their own helper and are not searched
            // for further dependencies.
            if (field instanceof PresetIndexField) {
                HRComplexObjFieldInfo fieldInfo = ReportFieldUtils.presetIndexField2ComplexField((PresetIndexField) field);
                complexObjFieldInfoList.add(fieldInfo);
            }
        }
    }

    /**
     * Reports whether init found transpose configs; the other getters still work when it is false
     * but return empty lists.
     */
    public boolean isParseFlag() {
        return parseFlag;
    }
}
