/*
 * Wraps the report's column fields with their algorithm-component field info and indexes them,
 * then queries the distinct column dimension values. The constructor fills the dimension and
 * aggregate-index maps once, keyed by extended alias, and indexes the same fields by plain alias;
 * the later calls only read these maps and the shared context. createColumnData builds its own
 * grouped, distinct query context, copying entity, joins, virtual-entity and filter settings from
 * the parser's shared context. It runs that context through the query plan, expands the result
 * into full column dimension data and optionally sorts it, then returns it as plain maps.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser.specific;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXLatitudeAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.parser.AlgoXFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.utils.ParseUtils;
import kd.hr.hrptmc.business.repcalculate.algox.query.QueryServiceFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.utils.ColumnAllValueHelper;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldUtils;
import kd.hr.hrptmc.business.repcalculate.utils.SortFieldUtil;
import kd.hr.hrptmc.business.repcalculate.utils.sort.DimComparator;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 列字段解析器
 */
public class ColFieldParser implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(ColFieldParser.class);
    private static final long serialVersionUID = -2372659187206227417L;
    /**
     * 总算法组件解析器
     */
    protected AlgoXFieldParser algoXFieldParser;
    /**
     * 列字段集合
     */
    private final List<ReportField> columnFieldList;
    /**
     * 总查询
     */
    private final HRComplexObjContext complexObjContext;
    /**
     * 列字段纬度字段,算法组件别名：算法组件纬度字段
     */
    private final Map<String, AlgoXLatitudeAlgoXField> latitudeFieldMap =
            new LinkedHashMap<String, AlgoXLatitudeAlgoXField>(16);
    /**
     * 列字段指标字段,算法组件别名：算法组件指标字段
     */
    private final Map<String, AlgoXAggregateIndexAlgoXField> aggregateIndexFieldMap =
            new LinkedHashMap<>();
    /**
     * 所有别名的字段映射，one to more，一个别名可能关联一个或者多个字段
     * 算法组件别名：算法组件字段对象
     */
    private final Map<String, Map<String, AlgoXField>> allAliasFieldMap =
            Maps.newHashMapWithExpectedSize(16);
    /**
     * 是否解析过
     */
    private final boolean parseFlag;

    public ColFieldParser(ReportCalculateInfo calculateInfo, AlgoXFieldParser algoXFieldParser) {
        this.columnFieldList = calculateInfo.getColumnFieldList();
        this.algoXFieldParser = algoXFieldParser;
        this.complexObjContext = algoXFieldParser.getContext();
        // init runs after the other fields are set because its put methods read columnFieldList
        // and algoXFieldParser. The result is stored in a final field, so it reflects the column
        // list only as it was at construction.
        this.parseFlag = init();
    }

    /**
     * 初始化
     *
     * @return 列字段为空时返回false
     */
    private boolean init() {
        // A null or empty column list leaves every map empty, and isParseFlag then reports false.
        if (CollectionUtils.isEmpty(columnFieldList)) {
            return false;
        }
        for (ReportField reportField : columnFieldList) {
            // The two instanceof checks are separate rather than else-if, so a field that matched
            // both types would be registered in both maps.
            if (reportField instanceof LatitudeField) {
                LatitudeField latitudeField = (LatitudeField) reportField;
                putLatitudeField(latitudeField);
            }
            if (reportField instanceof AggregateIndexField) {
                AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                putAggregateIndexField(aggregateIndexField);
            }
        }
        return true;
    }

    /**
     * 添加纬度字段
     *
     * @param latitudeField 纬度字段
     */
    private void putLatitudeField(LatitudeField latitudeField) {
        String fieldAlias = latitudeField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXLatitudeAlgoXField algoXLatitudeField = new AlgoXLatitudeAlgoXField(latitudeField,
                algoxFieldInfo);
        // A later field with the same extended alias replaces the earlier value. The LinkedHashMap
        // keeps the key's first insertion position, so iteration follows the original column
        // order.
        latitudeFieldMap.put(algoXLatitudeField.getAlgoXAliasExtend(), algoXLatitudeField);
        // The plain-alias index is one-to-many, so several extended aliases can sit under one
        // plain alias. getAlgoXAliasExtend reads this index.
        ParseUtils.addToAllAliasFieldMap(algoXLatitudeField, allAliasFieldMap);
    }

    /**
     * 添加指标字段
     *
     * @param aggregateIndexField 指标字段
     */
    private void putAggregateIndexField(AggregateIndexField aggregateIndexField) {
        String fieldAlias = aggregateIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField =
                new AlgoXAggregateIndexAlgoXField(aggregateIndexField, algoxFieldInfo);
        aggregateIndexFieldMap.put(algoxAggregateIndexAlgoxField.getAlgoXAliasExtend(),
                algoxAggregateIndexAlgoxField);
        ParseUtils.addToAllAliasFieldMap(algoxAggregateIndexAlgoxField, allAliasFieldMap);
    }

    /**
     * 获取需要计算的纬度字段列表
     *
     * @return 需要计算的纬度字段列表
     */
    public List<AlgoXCalculateAlgoXField> getLatitudeFieldList() {
        return ParseUtils.getLatitudeFieldList(columnFieldList, latitudeFieldMap,
                aggregateIndexFieldMap);
    }

    /**
     * 生成列字段纬度
     *
     * @return 列数据
     */
    public List<Map<String, Object>> createColumnData(ReportCalculateInfo calculateInfo) {
        // A fresh context is built instead of changing complexObjContext, so this column query
        // cannot alter the shared query settings. Only the settings copied below carry over.
        HRComplexObjContext context = new HRComplexObjContext();
        // 设置查询模式
        context.setQueryMode("2");
        // The reset copy drives the selected fields, the virtual-entity parameters and the sort
        // setup. The sort field lookup and ColumnAllValueHelper still receive the original
        // columnFieldList.
        List<ReportField> copyColumnFields = SortFieldUtil.resetDepSortField(columnFieldList);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(copyColumnFields.size());
        for (ReportField reportField : copyColumnFields) {
            HRComplexObjFieldInfo complexObjFieldInfo;
            // Every column field must be either an EntityPropField or an AggregateIndexField. Any
            // other kind reaches the cast below and throws ClassCastException.
            if (reportField instanceof EntityPropField) {
                complexObjFieldInfo =
                        ReportFieldUtils.entityField2ComplexField((EntityPropField) reportField);
            } else {
                complexObjFieldInfo = ReportFieldUtils
                        .aggregateIndexField2ComplexField((AggregateIndexField) reportField);
            }
            complexObjFieldInfoList.add(complexObjFieldInfo);
        }
        List<ReportField> sortFields = ParseUtils.getSortFields(columnFieldList);
        context.setComplexObjFieldInfoList(complexObjFieldInfoList);
        // The same list serves as both the selected and the grouped fields. Together with
        // distinct, each combination of column values comes back once.
        context.setGroupFieldList(complexObjFieldInfoList);
        context.setTransferField(false);
        context.setDistinct(true);
        context.setReturnEnumOriginalValue(true);
        //设置实体
        context.setEntityNumber(complexObjContext.getEntityNumber());
        context.setEntityTable(complexObjContext.getEntityTable());
        //设置关联关系
        context.setJoinRelationList(complexObjContext.getJoinRelationList());
        //设置虚拟实体查询信息
        context.setVirtualEntity(complexObjContext.getVirtualEntity());
        // The virtual-entity parameters are derived from the shared context, the new context and
        // the reset column copy, so they match the fields actually queried.
        context.setVirtualEntityQueryParamInfo(
                ParseUtils.getVirtualEntityQueryParamInfoWithColList(complexObjContext, context,
                        copyColumnFields));
        context.setVirtualEntityQueryService(complexObjContext.getVirtualEntityQueryService());
        //设置过滤条件
        context.setQfilterList(complexObjContext.getQfilterList());
        // 设置无顺序
        context.setOrder(false);
        //返回依赖排序值
        context.setReturnDependOrderValue(true);
        //设置纬度排序字段
        SortFieldUtil.initSortField(context, copyColumnFields, calculateInfo.getReportId());
        //设置AlgoX队列号
        context.setAlgoxJobKey(String.format("%s_column", complexObjContext.getAlgoxJobKey()));
        LOGGER.info("ColFieldParser_query_context_{}" + context);
        IReportQueryPlan reportQueryPlan =
                QueryServiceFactory.getReportQueryPlanByALgoX(calculateInfo, context);
        // The query returns one map per distinct combination, keyed by field, with DimensionData
        // values.
        List<Map<String, DimensionData>> dimensionData = reportQueryPlan.queryDimensionData();
        //获取所有列维度数据
        ColumnAllValueHelper columnValueHelper =
                new ColumnAllValueHelper(complexObjContext, columnFieldList);
        // The helper works from the shared context and the original column list, not the reset
        // copy.
        List<Map<String, DimensionData>> allDimValue =
                columnValueHelper.getAllDimensionData(dimensionData);
        // 基于排序字段进行排序
        if (!sortFields.isEmpty()) {
            allDimValue.sort(new DimComparator(sortFields));
        }
        // The DimensionData maps are converted to Object-valued maps for the caller.
        return ColumnAllValueHelper.convertToObjMapList(allDimValue);
    }

    /**
     * 由算法组件别名获取算法组件别名扩展
     *
     * @param algoXAlias 算法组件别名
     * @return 算法组件别名扩展列表
     */
    public List<String> getAlgoXAliasExtend(String algoXAlias) {
        List<String> algoXAliasExtendList = new ArrayList<>();
        // An alias that was never registered yields an empty list rather than null. An alias
        // registered twice under extended aliases a1 and a2 yields both keys, in the inner map's
        // key-set order.
        Map<String, AlgoXField> algoXFieldMap = allAliasFieldMap.get(algoXAlias);
        if (algoXFieldMap != null) {
            algoXAliasExtendList.addAll(algoXFieldMap.keySet());
        }
        return algoXAliasExtendList;
    }

    /**
     * False means no column fields existed at construction time. It does not mean that parsing
     * failed for some field.
     */
    public boolean isParseFlag() {
        return parseFlag;
    }

}
