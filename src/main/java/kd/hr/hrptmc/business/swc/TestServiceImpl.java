/*
 * Supplies data for a report built on the salary detail report query entity, through the HR
 * virtual-entity helpers. Each public query turns the report filter list into a QFilter array and
 * the sort map into an order-by string. It then builds an HRVirtualEntityQueryInfo and either runs
 * it directly or turns it into an HRComplexObjContext for ReportQueryService. Selected fields
 * without a field path never reach the query; they are appended afterwards as constant columns.
 * The only shared state is the static logger and entity number, so calls can come in any order.
 */
package kd.hr.hrptmc.business.swc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.virtulentity.HRVirtualEntityHelper;
import kd.hr.hbp.business.virtulentity.HRVirtualEntityQueryInfo;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.business.virtulentity.VirtualConfigInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Every query method reads the selected fields from the parameter object and splits them by
 * whether a field path is set: path-backed fields go to the entity query, path-less ones become
 * constant columns.
 */
public class TestServiceImpl implements IVirtualEntityService {

    private static final Log LOGGER = LogFactory.getLog(TestServiceImpl.class);

    /**
     * Entity number whose metadata getQueryEntityType loads; every query in this class targets
     * this entity.
     */
    private static final String HSAS_SALARYDETAILRPTQUERY = "hsas_salarydetailrptquery";

    @Override
    public VirtualConfigInfo getVirtualConfig() {
        // A fresh config is built on each call, with custom sort, historical date query, org tree,
        // total row and field sort all switched on.
        VirtualConfigInfo virtualConfigInfo = new VirtualConfigInfo();
        virtualConfigInfo.setCustomSort(true);
        virtualConfigInfo.setHisDateQuery(true);
        virtualConfigInfo.setOrgTree(true);
        virtualConfigInfo.setTotalRow(true);
        virtualConfigInfo.setFieldSort(true);
        return virtualConfigInfo;
    }



    @Override
    public DataSet getDetailReportData(VirtualEntityQueryParamInfo queryParamInfo) {
        // Detail and summary data share one path: report filters, the row sort map, then
        // queryData.
        QFilter[] qFilters = getFilters(queryParamInfo);
        String orderBy = getOrderBy(queryParamInfo);

        // 执行查询
        DataSet dataSet = queryData(queryParamInfo, qFilters, orderBy);

        return dataSet;
    }

    @Override
    public QueryEntityType getQueryEntityType() {
        // The cast assumes the metadata registered under this number is a QueryEntityType; any
        // other entity type would throw ClassCastException here.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(HSAS_SALARYDETAILRPTQUERY);

        return queryEntityType;
    }

    @Override
    public SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        String orderBy = getOrderBy(queryParamInfo);
        // 执行查询
        DataSet dataSet = queryData(queryParamInfo, qFilters, orderBy);

        // Wraps the same DataSet that getDetailReportData would return for these parameters.
        SummaryQueryResultInfo summaryQueryResultInfo = new SummaryQueryResultInfo(dataSet, true);

        // 出参
        return summaryQueryResultInfo;
    }

    /**
     * 处理查询
     */
    private DataSet queryData(VirtualEntityQueryParamInfo queryParamInfo, QFilter[] qFilters, String orderBy) {
        // 命中的字段列表
        List<VirtualFieldInfo> selectedFieldInfoList = queryParamInfo.getSelectedFieldInfoList();

        //分组字段
        Set<String> groupByField = selectedFieldInfoList.stream().filter(VirtualFieldInfo::isGroupField)
                .map(VirtualFieldInfo::getNumber).collect(Collectors.toSet());

        // 来自实体的字段
        List<VirtualFieldInfo> virtualFieldInfos = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isNotEmpty(bo.getFieldPath())).collect(Collectors.toList());

        //不属于该实体字段的字段
        List<VirtualFieldInfo> bkjxFieldInfo = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isEmpty(bo.getFieldPath())).collect(Collectors.toList());

        // Placeholder with no fields and no rows, so that when no selected field has a path the
        // constant columns below still have a DataSet to extend.
        DataSetBuilder dataSetBuilder = Algo.create("test").createDataSetBuilder(new RowMeta(new Field[0]));
        DataSet dataSet = dataSetBuilder.build();


        // The entity is queried only if at least one selected field has a field path. Otherwise
        // the result is the placeholder plus constant columns.
        if (virtualFieldInfos.size() > 0) {
            // All selected field numbers are passed as query fields here, path-less ones included,
            // not just virtualFieldInfos.
            HRVirtualEntityQueryInfo hrVirtualEntityQueryInfo = getHrVirtualEntityQueryInfo(queryParamInfo, qFilters, orderBy, selectedFieldInfoList);

            HRVirtualEntityHelper entityHelper = HRVirtualEntityHelper.getInstance();
            HRComplexObjContext context = entityHelper.getHrComplexObjContext(hrVirtualEntityQueryInfo);
            // When grouping is requested, the context's group list is narrowed to the complex
            // fields whose alias matches a selected group field number, and the query mode is set
            // to "2", as the column dimension query also does.
            if (!groupByField.isEmpty()) {
                List<HRComplexObjFieldInfo> complexObjFieldInfoList = (List) context.getComplexObjFieldInfoList()
                        .stream().filter(field -> groupByField.contains(field.getAlias()))
                        .collect(Collectors.toList());
                context.setGroupFieldList(complexObjFieldInfoList);
                context.setQueryMode("2");
            }

            // The placeholder is closed before being replaced so it is not left open.
            dataSet.close();
            // Paging uses the start and limit copied from the request into the query info.
            dataSet = entityHelper.getQueryDataSet(context, hrVirtualEntityQueryInfo.getStart(), hrVirtualEntityQueryInfo.getLimit());
        }

        //不属于该实体的字段如栏位注释
        for(VirtualFieldInfo virtualFieldInfo : bkjxFieldInfo){
            // Numeric value types (INTEGER, BIGDECIMAL, LONG) get the constant expression 10 and
            // any other type gets a quoted string literal. For example, a path-less LONG field "x"
            // adds a column x holding 10 on every row. A null value type throws
            // NullPointerException at this equals call.
            if(virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.INTEGER) || virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.BIGDECIMAL)|| virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.LONG)){
                dataSet = dataSet.addField("10",virtualFieldInfo.getNumber());
            }else{
                dataSet = dataSet.addField("\"kstrb10\"",virtualFieldInfo.getNumber());
            }
        }
        return dataSet;
    }

    /**
     * Shared by the row, column-dimension, total-row and count queries, so they all run against
     * the same entity with the same paging and filter handling.
     */
    private HRVirtualEntityQueryInfo getHrVirtualEntityQueryInfo(VirtualEntityQueryParamInfo queryParamInfo, QFilter[] qFilters, String orderBy, List<VirtualFieldInfo> selectedFieldInfoList) {
        HRVirtualEntityQueryInfo hrVirtualEntityQueryInfo = new HRVirtualEntityQueryInfo();
        QueryEntityType queryEntityType = getQueryEntityType();
        hrVirtualEntityQueryInfo.setQueryEntityType(queryEntityType);
        // Collecting into a Set drops duplicate numbers, e.g. [a, b, a] becomes two fields, and
        // the joined order follows the Set, not the selection order.
        Set<String> collect = selectedFieldInfoList.stream().map(bo -> bo.getNumber()).collect(Collectors.toSet());
        hrVirtualEntityQueryInfo.setQueryFields(String.join(",", collect));
        hrVirtualEntityQueryInfo.setStart(queryParamInfo.getStart());
        hrVirtualEntityQueryInfo.setLimit(queryParamInfo.getLimit());
        hrVirtualEntityQueryInfo.setOrderBys(orderBy);
        // The filters are copied into a new ArrayList; ON filters always start empty.
        hrVirtualEntityQueryInfo.setWhereQFilters(new ArrayList<>(Arrays.asList(qFilters)));
        hrVirtualEntityQueryInfo.setOnQFilters(new ArrayList<>());
        // A missing report id is sent as 0.
        hrVirtualEntityQueryInfo.setReportId(queryParamInfo.getReportId() == null ? 0 : queryParamInfo.getReportId());
        return hrVirtualEntityQueryInfo;
    }

    /**
     * 查询列维度信息
     */
    @Override
    public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(
            VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        // Column dimensions use the column sort map rather than the row sort map.
        String orderBy = getColOrderBy(queryParamInfo);
        List<VirtualFieldInfo> selectedFieldInfoList = queryParamInfo.getColumnDimensionList();
        List<VirtualFieldInfo> virtualFieldInfos = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isNotEmpty(bo.getFieldPath())).collect(Collectors.toList());
        List<List<DimensionValueInfo>> list = new ArrayList<>(16);
        // Nothing is queried, and an empty list is returned, when no column dimension has a field
        // path.
        if(virtualFieldInfos.size() > 0){
            HRVirtualEntityQueryInfo hrVirtualEntityQueryInfo = getHrVirtualEntityQueryInfo(queryParamInfo, qFilters, orderBy, selectedFieldInfoList);
            HRComplexObjContext hrComplexObjContext = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(hrVirtualEntityQueryInfo);
            hrComplexObjContext.setQueryMode("2");

            // 修改分组字段为非数字字段
            List<HRComplexObjFieldInfo> groupField = (List) hrComplexObjContext.getComplexObjFieldInfoList().stream().filter(field -> !field.isNumber()).collect(Collectors.toList());
            hrComplexObjContext.setGroupFieldList(groupField);

            // Distinct rows are requested and the context applies no ordering. Order-by values and
            // raw enum values are returned instead, and they feed setReferToOrderValue below.
            hrComplexObjContext.setDistinct(true);
            hrComplexObjContext.setOrder(false);
            hrComplexObjContext.setReturnDependOrderValue(true);
            hrComplexObjContext.setReturnEnumOriginalValue(true);

            LOGGER.info("queryDimensionData hrComplexObjContext:{}", hrComplexObjContext);
            ReportQueryService reportQueryService = new ReportQueryService(hrComplexObjContext);
            List<Map<String, DimensionData>> listMap = reportQueryService.queryDimensionData();
            LOGGER.info("queryDimensionData size:{}", listMap.size());
            // Each result row becomes one list of DimensionValueInfo, in the order of
            // virtualFieldInfos.
            for (Map<String, DimensionData> map : listMap) {
                List<DimensionValueInfo> dimensionValueInfos = new ArrayList<>(10);
                boolean right = true;
                for (VirtualFieldInfo virtualFieldInfo : virtualFieldInfos) {
                    String fieldName = virtualFieldInfo.getNumber();
                    DimensionData dimensionData = map.get(fieldName);
                    // A row missing any path-backed dimension is dropped entirely. For example,
                    // with dimensions dept and level, a row holding only dept adds nothing.
                    if (dimensionData == null) {
                        right = false;
                        break;
                    }
                    DimensionValueInfo dimensionValueInfo = new DimensionValueInfo();
                    dimensionValueInfo.setName(dimensionData.getValue());
                    dimensionValueInfo.setReferToOrderValue(dimensionData.getReferToOrderValue());
                    dimensionValueInfo.setId(dimensionData.getId());
                    dimensionValueInfos.add(dimensionValueInfo);
                }
                if (right) {
                    list.add(dimensionValueInfos);
                }
            }
        }

        return  list;
    }

    /**
     * Unlike queryData, no group fields or query mode are set here. The helper runs the query info
     * directly, which still carries the request's start and limit.
     */
    @Override
    public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo queryParamInfo) {
        // 取筛选条件
        QFilter[] qFilters = getFilters(queryParamInfo);
        // 取排序条件
        String orderBy = getOrderBy(queryParamInfo);
        // 列表字段列表
        List<VirtualFieldInfo> selectedFieldInfoList = queryParamInfo.getSelectedFieldInfoList();

        // 来自实体的字段
        List<VirtualFieldInfo> virtualFieldInfos = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isNotEmpty(bo.getFieldPath())).collect(Collectors.toList());

        //不属于该实体字段的字段
        List<VirtualFieldInfo> bkjxFieldInfo = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isEmpty(bo.getFieldPath())).collect(Collectors.toList());

        DataSetBuilder dataSetBuilder = Algo.create("test").createDataSetBuilder(new RowMeta(new Field[0]));
        DataSet dataSet = dataSetBuilder.build();


        if (virtualFieldInfos.size() > 0) {
            HRVirtualEntityQueryInfo hrVirtualEntityQueryInfo = getHrVirtualEntityQueryInfo(queryParamInfo, qFilters, orderBy, selectedFieldInfoList);

            // Same placeholder swap as in queryData: the empty DataSet is closed only when a real
            // query replaces it.
            dataSet.close();
            dataSet = HRVirtualEntityHelper.getInstance().getQueryDataSet(hrVirtualEntityQueryInfo);
        }

        //不属于该实体的字段如栏位注释
        for(VirtualFieldInfo virtualFieldInfo : bkjxFieldInfo){
            // Path-less fields get the same constants as in queryData, so total rows line up with
            // the detail columns.
            if(virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.INTEGER) || virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.BIGDECIMAL)|| virtualFieldInfo.getFieldValueType().equals(DataTypeEnum.LONG)){
                dataSet = dataSet.addField("10",virtualFieldInfo.getNumber());
            }else{
                dataSet = dataSet.addField("\"kstrb10\"",virtualFieldInfo.getNumber());
            }
        }
        // 出参
        TotalRowValueInfo totalRowValueInfo = new TotalRowValueInfo(dataSet, true);
        return totalRowValueInfo;
    }

    /**
     * The order-by string is built here too, but the count comes from ReportQueryService using the
     * request's start and limit.
     */
    @Override
    public Long getTotalCount(VirtualEntityQueryParamInfo queryParamInfo) {
        // 取筛选条件
        QFilter[] qFilters = getFilters(queryParamInfo);
        // 取排序条件
        String orderBy = getOrderBy(queryParamInfo);
        // 列表字段列表
        List<VirtualFieldInfo> selectedFieldInfoList = queryParamInfo.getSelectedFieldInfoList();

        // 来自实体的字段
        List<VirtualFieldInfo> virtualFieldInfos = selectedFieldInfoList
                .stream().filter(bo -> HRStringUtils.isNotEmpty(bo.getFieldPath())).collect(Collectors.toList());

        if (virtualFieldInfos.size() > 0) {
            HRVirtualEntityQueryInfo hrVirtualEntityQueryInfo = getHrVirtualEntityQueryInfo(queryParamInfo, qFilters, orderBy, selectedFieldInfoList);

            HRComplexObjContext hrComplexObjContext = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(hrVirtualEntityQueryInfo);
            ReportQueryService reportQueryService = new ReportQueryService(hrComplexObjContext);


            return reportQueryService.queryDataCount(queryParamInfo.getStart(), queryParamInfo.getLimit());
        }

        // Returns zero without querying when no selected field has a field path.
        return (long)0;
    }

    @Override
    public List<OrderField> getOrderFields() {
        // Callers receive null here, not an empty list.
        return null;
    }

    @Override
    public DynamicObjectCollection getAllVirtualFieldCollection() {
        // An empty object of hrptmc_virtentfields supplies the element type, so each copied row
        // matches what this collection holds; its parent is null.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrptmc_virtentfields");
        DynamicObject virField = hrBaseServiceHelper.generateEmptyDynamicObject();
        DynamicObjectCollection allVirtualFieldCollection = new DynamicObjectCollection(virField.getDynamicObjectType(), null);


        HRBaseServiceHelper aaaa = new HRBaseServiceHelper("kdtest_hrptmc_aaaaaa");

        // The source entity is queried for the listed columns with no filter passed.
        DynamicObject[] query = aaaa.query("id,fieldnumber,fieldname,fieldvaluetype,controltype,complextype,fieldpath,iscommonfield,group", null);
        for(DynamicObject dynamicObject  : query) {
            // Each source row is copied column by column into a new target-typed object. "group"
            // is copied as a raw value, while the other columns go through typed getters.
            DynamicObject dyn = hrBaseServiceHelper.generateEmptyDynamicObject();
            dyn.set("id",dynamicObject.getLong("id"));
            dyn.set("fieldnumber",dynamicObject.getString("fieldnumber"));
            dyn.set("fieldname",dynamicObject.getString("fieldname"));
            dyn.set("fieldvaluetype",dynamicObject.getString("fieldvaluetype"));
            dyn.set("controltype",dynamicObject.getString("controltype"));
            dyn.set("complextype",dynamicObject.getString("complextype"));
            dyn.set("fieldpath",dynamicObject.getString("fieldpath"));
            dyn.set("iscommonfield", dynamicObject.getBoolean("iscommonfield"));
            dyn.set("group", dynamicObject.get("group"));
            allVirtualFieldCollection.add(dyn);
        }

        return allVirtualFieldCollection;
    }


    /**
     * 排序 sql 生成
     *
     * @param queryParamInfo 查询参数
     */
    private String getOrderBy(VirtualEntityQueryParamInfo queryParamInfo) {
        StringBuilder orderBySb = new StringBuilder();

        // Entries are appended as "key value," in the map's insertion order; a null map throws
        // NullPointerException.
        LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo.getSortFieldsMap();
        for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
            orderBySb.append(entry.getKey()).append(' ').append(entry.getValue()).append(',');
        }

        // Only the trailing comma is removed. For example, {salary: desc, name: asc} gives "salary
        // desc,name asc", and an empty map gives "".
        int indexPoint = orderBySb.lastIndexOf(",");
        if (indexPoint != -1) {
            orderBySb.deleteCharAt(indexPoint);
        }
        return orderBySb.toString();
    }

    /**
     * 列排序 sql 生成
     *
     * @param queryParamInfo 查询参数
     */
    private String getColOrderBy(VirtualEntityQueryParamInfo queryParamInfo) {
        StringBuilder orderBySb = new StringBuilder();

        // Same construction as getOrderBy, but it reads the column sort map.
        LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo.getColSortFieldsMap();
        for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
            orderBySb.append(entry.getKey()).append(' ').append(entry.getValue()).append(',');
        }

        // The last comma is the trailing one, so an empty column sort map gives "".
        int indexPoint = orderBySb.lastIndexOf(",");
        if (indexPoint != -1) {
            orderBySb.deleteCharAt(indexPoint);
        }
        return orderBySb.toString();
    }

    /**
     * 过滤条件 转 sql筛选条件
     */
    private QFilter[] getFilters(VirtualEntityQueryParamInfo queryParamInfo) {

        // 出参
        List<QFilter> qFilterList = new ArrayList<>(10);

        // 页面过滤项
        List<QFilter> reportFilterList = queryParamInfo.getReportFilterList();
        // A null or empty report filter list produces a zero-length array rather than null.
        if (reportFilterList != null && !reportFilterList.isEmpty()) {
            qFilterList.addAll(reportFilterList);
        }

        // The array is sized to the list, so every slot is filled by the loop below.
        QFilter[] qFilters = new QFilter[qFilterList.size()];
        int index = 0;
        for (QFilter qFilter : qFilterList) {
            qFilters[index++] = qFilter;
        }

        // The returned array is newly built on each call, so callers that keep it do not share it
        // with this method.
        return qFilters;
    }
}
