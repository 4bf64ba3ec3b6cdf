/*
 * Serves a virtual report entity over salary calculation results: detail rows, distinct
 * column-dimension combinations, paged summary rows, total rows, a record count and the catalog of
 * fields a report can pick. Each data method builds QFilters from the report filters.
 * SalaryCalResultRptEntityResolveService splits the requested fields into calculation-person
 * fields and item maps, SalaryCalResultRptQueryHelper loads the rows, and buildResultDataSet
 * renames item columns to the field numbers. The summary-side methods first fetch
 * calculation-person ids, split them into chunks of batchLimit and query one chunk at a time. A
 * batch number from the caller picks the chunk, and isAllData marks a chunk shorter than
 * batchLimit.
 */
package kd.hr.hrptmc.business.swc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.business.virtulentity.VirtualConfigInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.BaseDataDimensionValueInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hrptmc.common.constant.swc.SalaryRptItemTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state besides the two limits below, so every call builds its own resolve service and
 * query helper from the query parameters it receives.
 */
public class SalaryCalResultRptServiceImpl implements IVirtualEntityService {

    /**
     * Used as the limit argument, with offset 0 and no order, when the column, summary and total
     * methods fetch calculation-person ids, so the ids they work from come from that one call.
     */
    int dataLimit = 1000;
    /**
     * Both the chunk size for Lists.partition and the threshold for isAllData. With 1000 ids,
     * batch 0 and batch 1 each hold 500, so neither is flagged as the last; batch 2 is empty and
     * is flagged.
     */
    int batchLimit = 500;// 每批查询的计算人员id数量


    @Override
    public VirtualConfigInfo getVirtualConfig() {
        return null;
    }

    /**
     * 获取明细报表数据
     *
     * @param queryParamInfo 获取数据的查询条件信息
     * @return DataSet数据集
     */
    @Override
    public DataSet getDetailReportData(VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        String orderBy = getOrderBy(queryParamInfo);

        // The resolve service is built from the selected fields only. Its cal-person fields and
        // item, data-type and item-data-type maps drive the query, and its item code map and
        // no-item-data codes are reused by buildResultDataSet to shape the columns.
        SalaryCalResultRptEntityResolveService service = new SalaryCalResultRptEntityResolveService(queryParamInfo.getSelectedFieldInfoList());
        List<String> calPersonFields = service.getCalPersonFields();
        Map<String, List<Long>> itemMap = service.getItemMap();
        Map<String, DataType> dataTypeMap = service.getDataTypeMap();
        Map<String, String> itemDataTypeMap = service.getItemDataTypeMap();
        // Detail paging is pushed down into the query through start and limit. The summary method
        // instead pages on row-dimension keys after it has loaded them.
        DataSet dataSet = new SalaryCalResultRptQueryHelper().buildDetailDataSet(qFilters, orderBy,
                queryParamInfo.getStart(), queryParamInfo.getLimit(),
                calPersonFields, itemMap, dataTypeMap, itemDataTypeMap);
        // 构造返回结果的数据集
        return buildResultDataSet(dataSet, queryParamInfo.getSelectedFieldInfoList(), service.getItemCodeMap(), service.getNoItemDataCodeList());
    }

    /**
     * 获取汇总报表列布局的维度数据，列维度值不可重复。
     *
     * @param queryParamInfo 获取数据的查询条件信息
     * @return 列维度值的组合集合
     * 说明：
     * -- 先查询计算人员id
     * -- 按batchLimit分批，用计算人员id查询列维度字段的数据，项目字段也在同一次查询出来
     * -- 合并去重
     * -- 转换为维度值集合返回
     */
    @Override
    public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo queryParamInfo) {
        List<VirtualFieldInfo> columnDimensionList = queryParamInfo.getColumnDimensionList();
        // With no column dimensions there is nothing to combine, so no query runs and an empty
        // list comes back.
        if (columnDimensionList == null || columnDimensionList.size() == 0) {
            return new ArrayList<>(0);
        }
        // 获取查询条件
        QFilter[] qFilters = getFilters(queryParamInfo);

        SalaryCalResultRptEntityResolveService service = new SalaryCalResultRptEntityResolveService(queryParamInfo.getColumnDimensionList());
        List<String> calPersonFields = service.getCalPersonFields();
        Map<String, List<Long>> itemMap = service.getItemMap();
        Map<String, DataType> dataTypeMap = service.getDataTypeMap();
        Map<String, String> itemDataTypeMap = service.getItemDataTypeMap();
        // If the dimensions resolve to neither calculation-person fields nor items, nothing could
        // be selected, so the method returns early before any id query.
        if ((calPersonFields == null || calPersonFields.size() == 0) && (itemMap == null || itemMap.size() == 0)) {
            return new ArrayList<>(0);
        }

        SalaryCalResultRptQueryHelper helper = new SalaryCalResultRptQueryHelper();
        // 获取总数据的计算人员id
        QueryEntityType queryEntityType = helper.getQueryEntityType();
        List<Long> pkList = helper.getCalPersonIds(queryEntityType, qFilters, null, 0, dataLimit);
        // Each element is rebuilt from its string form, so whatever numeric object the helper
        // placed in the list ends up as a Long. An element whose text is not a number would throw
        // NumberFormatException here.
        pkList = pkList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
        // 分批查询
        List<List<Long>> pkLists = Lists.partition(pkList, batchLimit);

        // 用于返回的结果（列维度的组合值，去重过）
        List<List<DimensionValueInfo>> list = new ArrayList<>(10);
        // Collects the distinct dimension combinations across every batch. It is closed in the
        // outer finally, including when a batch query throws.
        DataSet resultDataSet = null;
        try {
            // Plain field numbers are enough here because buildResultDataSet has already renamed
            // item columns to their field numbers before groupBy runs.
            List<String> selectList = getQueryFieldList(queryParamInfo.getColumnDimensionList(), service.getItemCodeMap());
            String[] selectProperties = selectList.toArray(new String[0]);
            // 注意：要分批查询
            int size = pkLists.size();
            for (int i = 0; i < size; i++) {
                List<Long> subPkList = pkLists.get(i);
                DataSet dataSet = null;
                try {
                    dataSet = helper.buildDetailDataSet(queryEntityType, subPkList, calPersonFields, itemMap, dataTypeMap, itemDataTypeMap);
                    if (dataSet != null) {
                        dataSet = buildResultDataSet(dataSet, queryParamInfo.getColumnDimensionList(), service.getItemCodeMap(), service.getNoItemDataCodeList());
                        // A groupBy over every dimension column with no aggregate keeps one row
                        // per distinct combination within this batch.
                        dataSet = dataSet.groupBy(selectProperties).finish();
                        if (resultDataSet == null) {
                            // The batch set is closed in the inner finally, so the first batch
                            // result is kept through copy() rather than by holding the batch
                            // reference.
                            resultDataSet = dataSet.copy();
                        } else {
                            // union后使用groupBy去重
                            resultDataSet = resultDataSet.union(dataSet).groupBy(selectProperties).finish();
                        }
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
            // Reached when no batch ran, that is, when no calculation-person id matched the
            // filters.
            if (resultDataSet == null) {
                return new ArrayList<>(0);
            }
            while (resultDataSet.hasNext()) {
                List<DimensionValueInfo> dataList = new ArrayList<>(10);
                Row row = resultDataSet.next();
                // Values are read in the order of the column dimension list, so each inner list
                // lines up position by position with the dimensions.
                for (VirtualFieldInfo virtualFieldInfo : queryParamInfo.getColumnDimensionList()) {
                    Object dimValueObj = row.get(virtualFieldInfo.getNumber());
                    // Base-data values arrive as DynamicObject and keep their id, name and number.
                    // Any other value uses String.valueOf for both value and display text, so a
                    // null becomes the text "null".
                    if (dimValueObj instanceof DynamicObject) {
                        DynamicObject dimValue = (DynamicObject) dimValueObj;
                        dataList.add(new BaseDataDimensionValueInfo(String.valueOf(dimValue.getLong("id")), dimValue.getString("name"), dimValue.getString("number")));
                    } else {
                        dataList.add(new DimensionValueInfo(String.valueOf(dimValueObj), String.valueOf(dimValueObj)));
                    }
                }
                list.add(dataList);
            }
        } finally {
            if (resultDataSet != null) {
                resultDataSet.close();
            }
        }
        return list;
    }

    /**
     * 获取汇总报表的数据
     * <p>
     * -- 先查询出行维度字段数据，使用map将每一个行维度字段值组合作为每行的key，对应其主键id
     * -- 根据分页信息获取实际加载的key，得到所有的主键id集合
     * -- 重新加载所选的字段，包括项目和关联属性的数据
     *
     * @param queryParamInfo 获取数据的查询条件信息
     * @return 汇总查询结果
     */
    @Override
    public SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        int start = queryParamInfo.getStart();
        int limit = queryParamInfo.getLimit();
        // The row dimensions are the selected fields flagged as group fields, kept in their
        // selected order. That order also fixes the order of parts in each row key.
        List<VirtualFieldInfo> groupFieldList = getGroupFieldInfoList(queryParamInfo);
        SalaryCalResultRptEntityResolveService group_service = new SalaryCalResultRptEntityResolveService(groupFieldList);
        List<String> group_calPersonFields = group_service.getCalPersonFields();
        Map<String, List<Long>> group_itemMap = group_service.getItemMap();
        Map<String, DataType> group_dataTypeMap = group_service.getDataTypeMap();
        Map<String, String> group_itemDataTypeMap = group_service.getItemDataTypeMap();

        SalaryCalResultRptQueryHelper helper = new SalaryCalResultRptQueryHelper();

        // 1、获取所有的计算人员id
        QueryEntityType queryEntityType = helper.getQueryEntityType();
        // Unlike the column method, these ids are used as returned, without the toString re-parse.
        List<Long> pkList = helper.getCalPersonIds(queryEntityType, qFilters, null, 0, dataLimit);
        List<List<Long>> pkLists = Lists.partition(pkList, batchLimit);

        // 2、根据计算id分批查询行维度字段数据
        Map<String, List<Long>> dimDataIdMap = new HashMap<>();
        int size = pkLists.size();
        for (int i = 0; i < size; i++) {
            List<Long> subPkList = pkLists.get(i);
            DataSet dataSet = helper.buildDetailDataSet(queryEntityType, subPkList,
                    group_calPersonFields, group_itemMap, group_dataTypeMap, group_itemDataTypeMap);
            if (dataSet != null) {
                try {
                    // Item fields are selected as "itemKey number", so each column is read back
                    // under its field number in the key loop below.
                    List<String> selectProperties = getQueryFieldAliasList(groupFieldList, group_service.getItemCodeMap());
                    // The id column is added only when missing, so each row can be tied back to
                    // its calculation-person id. The list from getQueryFieldAliasList is a fresh
                    // ArrayList, so adding to it changes nothing else.
                    if (!selectProperties.contains("id")) {
                        selectProperties.add("id");
                    }
                    dataSet = dataSet.select(selectProperties.toArray(new String[0]));
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // The row key is each group field value appended in groupFieldList order, each
                        // prefixed by its length; a null value appends as the text "null".
                        StringBuilder dimKeyBuilder = new StringBuilder();
                        // With no group fields, every row gets the empty key, so all ids fall
                        // under one key and the whole result is a single page entry.
                        for (VirtualFieldInfo groupField : groupFieldList) {
                            String dimValue = String.valueOf(row.get(groupField.getNumber()));
                            // The length prefix keeps keys apart where plain joining would merge
                            // them: values "ab","c" give "2:ab1:c" and values "a","bc" give
                            // "1:a2:bc", while both would join to "abc".
                            dimKeyBuilder.append(dimValue.length()).append(':').append(dimValue);
                        }
                        Long id = row.getLong("id");
                        String dimKey = dimKeyBuilder.toString();
                        // Rows with equal group values share one key, so a key's list gathers
                        // every calculation-person id belonging to that summary row.
                        List<Long> idList = dimDataIdMap.get(dimKey);
                        if (idList == null) {
                            idList = new ArrayList<>();
                            dimDataIdMap.put(dimKey, idList);
                        }
                        idList.add(id);
                    }
                } finally {
                    dataSet.close();
                }
            }
        }
        // 3、行维度每行的key值集合
        List<String> keyList = new ArrayList<>(dimDataIdMap.keySet());
        // 4、根据分页信息获取实际加载的行维度key集合
        SalaryCalResultRptEntityResolveService service = new SalaryCalResultRptEntityResolveService(queryParamInfo.getSelectedFieldInfoList());
        List<String> calPersonFields = service.getCalPersonFields();
        Map<String, List<Long>> itemMap = service.getItemMap();
        Map<String, DataType> dataTypeMap = service.getDataTypeMap();
        Map<String, String> itemDataTypeMap = service.getItemDataTypeMap();
        List<Long> subIds = new ArrayList<>();
        List<String> subKeyList;
        // A negative limit turns paging off and keeps every key.
        if (limit < 0) {
            subKeyList = keyList;
        } else {
            // Example: with 25 keys, start 20 and limit 10, end is 30, is clamped to 25, and keys
            // 20 to 24 are used. With exactly 20 keys and start 20, an empty data set with the
            // selected columns is returned and flagged as all data.
            start = start < 0 ? 0 : start;
            int end = limit + start;
            if (keyList.size() <= start) {
                DataSet dataSet = createEmptyDataSet(queryParamInfo.getSelectedFieldInfoList());
                SummaryQueryResultInfo summaryQueryResultInfo = new SummaryQueryResultInfo(dataSet, true);
                return summaryQueryResultInfo;
            } else {
                end = keyList.size() < end ? keyList.size() : end;
                subKeyList = keyList.subList(start, end);
            }
        }
        for (String subKey : subKeyList) {
            // The ids of the chosen keys are appended in key order. Every key in the slice came
            // from dimDataIdMap, so each lookup finds its list.
            subIds.addAll(dimDataIdMap.get(subKey));
        }

        // 5、重新加载所选字段的数据
        int batchIndex = queryParamInfo.getSummaryQueryParamInfo().getSummaryQueryBatchNo();
        List<List<Long>> batchPkLists = Lists.partition(subIds, batchLimit);
        // Lists.partition splits subIds into chunks of at most batchLimit, and an index counts
        // only if the list has more than batchIndex chunks. For example, 1200 ids give chunks of
        // 500, 500 and 200; index 0, 1 or 2 picks a chunk, while index 3 gives an empty list (3 > 3
        // is false).
        List<Long> currBatchPkList = batchPkLists.size() > batchIndex ? batchPkLists.get(batchIndex) : new ArrayList<>();
        // A chunk shorter than batchLimit, including an empty one, marks the end. When the id
        // count is an exact multiple of 500, the last full chunk still reports false and only the
        // next, empty batch reports true.
        boolean isAllData = (currBatchPkList == null || currBatchPkList.size() < batchLimit) ? true : false;
        // The final load covers the ids of the current batch of the chosen keys.
        DataSet dataSet = helper.buildDetailDataSet(queryEntityType, currBatchPkList, calPersonFields, itemMap, dataTypeMap, itemDataTypeMap);
        // Shapes the loaded batch to the selected fields. Missing items become null columns, and a
        // null data set becomes an empty one with the same columns.
        DataSet rsDataSet = buildResultDataSet(dataSet, queryParamInfo.getSelectedFieldInfoList(), service.getItemCodeMap(), service.getNoItemDataCodeList());

        SummaryQueryResultInfo summaryQueryResultInfo = new SummaryQueryResultInfo(rsDataSet, isAllData);
        return summaryQueryResultInfo;
    }

    /**
     * 获取总计行数据
     *
     * @param queryParamInfo 获取数据的查询条件信息
     * @return 总计行数据
     * <p>
     * 说明：
     * -- 先查询所有人员计算id
     * -- 按batchLimit分段，按批次号用计算id查询当前批次的数据，所有项目字段也在一次查询出来
     */
    @Override
    public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        // Unlike the summary method, no row-dimension keys are built here. The batch is taken
        // straight from all matching ids.
        SalaryCalResultRptEntityResolveService service = new SalaryCalResultRptEntityResolveService(queryParamInfo.getSelectedFieldInfoList());
        SalaryCalResultRptQueryHelper helper = new SalaryCalResultRptQueryHelper();

        // 1、获取所有的计算人员id
        QueryEntityType queryEntityType = helper.getQueryEntityType();
        List<Long> pkList = helper.getCalPersonIds(queryEntityType, qFilters, null, 0, dataLimit);

        int batchIndex = queryParamInfo.getSummaryQueryParamInfo().getSummaryQueryBatchNo();
        List<List<Long>> batchPkLists = Lists.partition(pkList, batchLimit);
        // Uses the same batch selection as getSummaryReportData. For example, 700 ids with batch
        // number 1 select the last 200 ids and report isAllData true.
        List<Long> currBatchPkList = batchPkLists.size() > batchIndex ? batchPkLists.get(batchIndex) : new ArrayList<>();
        boolean isAllData = (currBatchPkList == null || currBatchPkList.size() < batchLimit) ? true : false;

        // 2、加载当前批次的数据字段值，包括明细项目值和其它字段
        DataSet dataSet = helper.buildDetailDataSet(queryEntityType, currBatchPkList, service.getCalPersonFields(), service.getItemMap(),
                service.getDataTypeMap(), service.getItemDataTypeMap());

        return new TotalRowValueInfo(buildResultDataSet(dataSet, queryParamInfo.getSelectedFieldInfoList(),
                service.getItemCodeMap(), service.getNoItemDataCodeList()), isAllData);
    }

    /**
     * 返回满足查询条件的总条数
     *
     * @param queryParamInfo 获取数据的查询条件信息
     * @return 总记录数
     */
    @Override
    public Long getTotalCount(VirtualEntityQueryParamInfo queryParamInfo) {
        QFilter[] qFilters = getFilters(queryParamInfo);
        // The count relies only on the report filters and does not depend on the selected fields,
        // sorting or batches.
        return new SalaryCalResultRptQueryHelper().getTotalCount(qFilters);
    }

    /**
     * 获取虚拟实体的排序字段
     *
     * @return List<OrderField> 获取虚拟实体的排序字段
     */
    @Override
    public List<OrderField> getOrderFields() {
        return null;
    }

    /**
     * 获取查询过滤条件
     */
    @NotNull
    private QFilter[] getFilters(VirtualEntityQueryParamInfo queryParamInfo) {
        // Copies only the report filters. When those are null or empty, the result is a
        // zero-length array rather than null, so callers can pass it on without a check.
        List<QFilter> qFilterList = new ArrayList<>(10);
        List<QFilter> reportFilterList = queryParamInfo.getReportFilterList();
        if (reportFilterList != null && !reportFilterList.isEmpty()) {
            qFilterList.addAll(reportFilterList);
        }

        QFilter[] qFilters = new QFilter[qFilterList.size()];
        int index = 0;
        for (QFilter qFilter : qFilterList) {
            qFilters[index++] = qFilter;
        }
        return qFilters;
    }

    /**
     * 获取排序字段
     */
    @NotNull
    private String getOrderBy(VirtualEntityQueryParamInfo queryParamInfo) {
        // 传入的排序方式
        StringBuilder orderBySb = new StringBuilder();
        // Builds "field direction" pairs in the map's insertion order. For example, {a→asc,
        // b→desc} gives "a asc,b desc,", and the last comma is then removed. An empty map gives an
        // empty string.
        LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo.getSortFieldsMap();
        for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
            orderBySb.append(entry.getKey()).append(' ').append(entry.getValue()).append(',');
        }
        int indexPoint = orderBySb.lastIndexOf(",");
        if (indexPoint != -1) {
            orderBySb.deleteCharAt(indexPoint);
        }
        return orderBySb.toString();
    }

    /**
     * Item fields are turned into "itemKey number" alias expressions so the selected column
     * carries the field number. For example, if the map sends field f1 to k1, the result is "k1
     * f1". Other fields are selected by number as they are.
     */
    @NotNull
    private List<String> getQueryFieldAliasList(List<VirtualFieldInfo> fieldInfoList, Map<String, String> itemCodeMap) {
        List<String> selectProperties = new ArrayList<>(fieldInfoList.size());
        for (VirtualFieldInfo fieldInfo : fieldInfoList) {
            String itemKey = itemCodeMap.get(fieldInfo.getNumber());
            if (StringUtils.isNotBlank(itemKey)) {
                selectProperties.add(itemKey + " " + fieldInfo.getNumber());
            } else {
                selectProperties.add(fieldInfo.getNumber());
            }
        }
        return selectProperties;
    }

    /**
     * Returns the field numbers alone, for data sets whose item columns are already renamed.
     */
    @NotNull
    private List<String> getQueryFieldList(List<VirtualFieldInfo> fieldInfoList, Map<String, String> itemCodeMap) {
        List<String> selectProperties = new ArrayList<>(fieldInfoList.size());
        for (VirtualFieldInfo fieldInfo : fieldInfoList) {
            selectProperties.add(fieldInfo.getNumber());
        }
        return selectProperties;
    }

    /**
     * Filters the selected fields down to those flagged as group fields, keeping their order.
     */
    @NotNull
    private List<VirtualFieldInfo> getGroupFieldInfoList(VirtualEntityQueryParamInfo queryParamInfo) {
        List<VirtualFieldInfo> groupFieldList = new ArrayList<>(10);
        for (VirtualFieldInfo fieldInfo : queryParamInfo.getSelectedFieldInfoList()) {
            if (fieldInfo.isGroupField()) {
                groupFieldList.add(fieldInfo);
            }
        }
        return groupFieldList;
    }

    /**
     * 构造返回结果的数据集
     *
     * @param noItemDataCodes 需要扩展的字段
     */
    private DataSet buildResultDataSet(DataSet dataSet, List<VirtualFieldInfo> fieldInfoList, Map<String, String> itemCodeMap, List<String> noItemDataCodes) {
        // A null data set still yields a result with the requested columns, so callers always get
        // a data set back.
        if (dataSet == null) {
            return createEmptyDataSet(fieldInfoList);
        }
        List<String> selectProperties = getQueryFieldAliasList(fieldInfoList, itemCodeMap);

        // 扩展的字段补充为空值
        if (!noItemDataCodes.isEmpty()) {
            // Codes with no item data are added as null columns before the select, because the
            // select would otherwise ask for columns the data set does not have.
            dataSet = dataSet.addNullField(noItemDataCodes.toArray(new String[0]));
        }
        return dataSet.select(selectProperties.toArray(new String[0]));
    }

    /**
     * 创建空数据集
     */
    public DataSet createEmptyDataSet(List<VirtualFieldInfo> fieldInfoList) {
        List<String> columnKeys = Lists.newArrayListWithExpectedSize(fieldInfoList.size());
        List<DataType> columnTypes = Lists.newArrayListWithExpectedSize(fieldInfoList.size());
        for (VirtualFieldInfo fieldInfo : fieldInfoList) {
            DataTypeEnum fieldValueType = fieldInfo.getFieldValueType();
            columnKeys.add(fieldInfo.getNumber());
            DataType columnType;
            switch (fieldValueType) {
                case DATETIME:
                    columnType = DataType.DateType;
                    break;
                case BIGDECIMAL:
                    columnType = DataType.BigDecimalType;
                    break;
                case STRING:
                    columnType = DataType.StringType;
                    break;
                case LONG:
                    columnType = DataType.LongType;
                    break;
                case BOOLEAN:
                    columnType = DataType.BooleanType;
                    break;
                case INTEGER:
                    columnType = DataType.IntegerType;
                    break;
                case LOCALESTRING:
                default:
                    columnType = DataType.StringType;
                    break;
            }
            columnTypes.add(columnType);
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columnKeys.toArray(new String[0]), columnTypes.toArray(new DataType[0]));
        CollectionInput inputs = new CollectionInput(rowMeta, new ArrayList<>());
        // The empty CollectionInput gives the data set its column layout and no rows.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 返回虚拟实体所有的虚拟字段信息，用于查看所有的虚拟字段，选择配置使用
     */
    @Override
    public DynamicObjectCollection getAllVirtualFieldCollection() {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        SalaryCalResultRptQueryHelper helper = new SalaryCalResultRptQueryHelper();
        // Query-entity fields are added first, flagged as common, and item fields after them,
        // flagged as not common.
        coll.addAll(getQueryVirtualFields(helper.getQueryEntityType()));
        coll.addAll(getItemVirtualFields());
        return coll;
    }

    /**
     * 获取所用的项目字段信息
     */
    private DynamicObjectCollection getItemVirtualFields() {
        // For every item type in SalaryRptItemTypeEnum, queries that type's entity for rows with
        // status "C" and enable "1". Each item becomes a field row keyed by its uniquecode with an
        // empty path, and its datatype.showtype decides the value type and control type.
        DynamicObjectCollection coll = new DynamicObjectCollection();
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("hrptmc_virtentfields");
        SalaryRptItemTypeEnum[] itemTypeEnums = SalaryRptItemTypeEnum.values();
        for (SalaryRptItemTypeEnum itemTypeEnum : itemTypeEnums) {
            HRBaseServiceHelper itemSlHelper = new HRBaseServiceHelper(itemTypeEnum.getEntityCode());
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and("enable", "=", "1");
            DynamicObject[] itemDys = itemSlHelper.query("id,number,name,uniquecode,datatype.showtype,datatype.storagetype", qFilter.toArray());
            for (DynamicObject item : itemDys) {
                DynamicObject dynamicObject = dataServiceHelper.generateEmptyDynamicObject();
                dynamicObject.set("fieldnumber", item.getString("uniquecode"));
                dynamicObject.set("fieldname", item.getString("name"));
                dynamicObject.set("fieldpath", "");
                String showType = item.getString("datatype.showtype");
                dynamicObject.set("fieldvaluetype", getItemFieldvaluetype(showType));
                dynamicObject.set("controltype", getItemControlType(showType));
                dynamicObject.set("complextype", getItemFlexType(showType));
                dynamicObject.set("iscommonfield", false);
                dynamicObject.set("group", 0);
                coll.add(dynamicObject);
            }
        }
        return coll;
    }

    /**
     * 获取项目字段的灵活域类型
     */
    private Object getItemFlexType(String showType) {
        // Every item field gets "normal" whatever its show type is.
        return "normal";
    }

    /**
     * 获取项目字段的控件类型
     */
    private Object getItemControlType(String showType) {
        // The "num" and "amount" show types both map to DecimalField. Any show type not listed,
        // including a new one, falls back to TextField.
        if (showType.equals("text")) {
            //文本
            return "TextField";
        } else if (showType.equals("num")) {
            //数量
            return "DecimalField";
        } else if (showType.equals("int")) {
            //整数
            return "IntegerField";
        } else if (showType.equals("amount")) {
            //金额
            return "DecimalField";
        } else if (showType.equals("date")) {
            return "DateField";
        } else if (showType.equals("bool")) {
            //布尔型
            return "CheckBoxField";
        }
        return "TextField";
    }

    /**
     * 获取项目字段的值类型
     */
    private Object getItemFieldvaluetype(String showType) {
        // Follows the same cases as getItemControlType. "num" and "amount" give "bigdecimal", and
        // unlisted show types give "string".
        if (showType.equals("text")) {
            //文本
            return "string";
        } else if (showType.equals("num")) {
            //数量
            return "bigdecimal";
        } else if (showType.equals("int")) {
            //整数
            return "integer";
        } else if (showType.equals("amount")) {
            //金额
            return "bigdecimal";
        } else if (showType.equals("date")) {
            return "datetime";
        } else if (showType.equals("bool")) {
            //布尔型
            return "boolean";
        }
        return "string";
    }

    /**
     * 获取查询元数据查询的字段
     */
    @NotNull
    private DynamicObjectCollection getQueryVirtualFields(QueryEntityType queryEntityType) {
        // Turns each select field of the query entity into a field row whose number and path are
        // both the field's alias, then resolves the alias path to a property to set its types.
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        MainEntityType queryMainEntityType = queryEntityType.getMainEntityType();
        List<MainEntityType> allJoinEntityType = queryEntityType.getAllJoinEntityType();
        // The map holds every joined entity plus the main entity under their names.
        // Collectors.toMap throws IllegalStateException if two joined entities share a name, and
        // the main entity, put last, replaces a joined one of the same name.
        Map<String, MainEntityType> entityTypeMap = allJoinEntityType.stream().collect(Collectors.toMap(DynamicObjectType::getName, e -> e));
        entityTypeMap.put(queryMainEntityType.getName(), queryMainEntityType);

        DynamicObjectCollection coll = new DynamicObjectCollection();
        HRBaseServiceHelper dataServiceHelper = new HRBaseServiceHelper("hrptmc_virtentfields");
        for (QuerySelectField selectField : selectFields) {
            DynamicObject dynamicObject = dataServiceHelper.generateEmptyDynamicObject();
            dynamicObject.set("fieldnumber", selectField.getAlias());
            dynamicObject.set("fieldname", selectField.getDisplayName());
            dynamicObject.set("fieldpath", selectField.getAlias());
            // 按别名路径解析字段属性
            String[] paths = selectField.getAlias().split("\\.");
            IDataEntityProperty property = null;
            MainEntityType entityType = null;
            int index = 0;
            for (String path : paths) {
                //最后一个属性，取字段属性
                if (index == paths.length - 1) {
                    // 第一个字段，假设使用的都是主实体，如果不是主实体需要使用后面的是实体进行查找
                    if (index == 0) {
                        entityType = queryMainEntityType;
                        property = entityType.getProperty(path);
                    } else if (entityType != null && property == null) {
                        property = entityType.getProperty(path);
                    } else {
                        property = getFieldProperty(property, path);
                    }
                } else {
                    if (index == 0) {
                        entityType = entityTypeMap.get(path);
                        if (entityType == null) {
                            entityType = queryMainEntityType;
                            property = entityType.getProperty(path);
                        }
                    } else if (entityType != null && property == null) {
                        property = entityType.getProperty(path);
                    } else {
                        property = getFieldProperty(property, path);
                    }
                }
                index++;
            }
            // getFieldvaluetype throws for property types it does not handle, and also when the
            // path left the property null, so one such select field stops the whole collection
            // from being built.
            dynamicObject.set("fieldvaluetype", getFieldvaluetype(property));
            dynamicObject.set("controltype", getControlType(property));
            dynamicObject.set("complextype", getFlexType(property));
            dynamicObject.set("iscommonfield", true);
            dynamicObject.set("group", 0);
            coll.add(dynamicObject);
        }
        return coll;
    }

    /**
     * HisModelBasedataProp is tested before BasedataProp, so a property matching both is reported
     * as "hisbasedata".
     */
    private String getFlexType(IDataEntityProperty fieldProperty) {
        if (fieldProperty instanceof HisModelBasedataProp) {
            //历史型基础资料
            return "hisbasedata";
        } else if (fieldProperty instanceof BasedataProp) {
            //基础资料
            return "basedata";
        } else if (fieldProperty instanceof OrgProp) {
            return "adminorg";
        } else {
            return "normal";
        }
    }

    /**
     * The first matching instanceof wins, so the order of the checks matters: MulComboProp is
     * tested before ComboProp and HisModelBasedataProp before BasedataProp. A property matching
     * none of them, including null, keeps the text default.
     */
    private String getControlType(IDataEntityProperty fieldProperty) {
        String controlType = FieldControlType.TEXT.getValue();  // 默认文本属性
        if (fieldProperty instanceof MuliLangTextProp) {  // 多语言属性（多语言文本）
            controlType = FieldControlType.MUL_LANG_TEXT.getValue();
        } else if (fieldProperty instanceof BigIntProp) {  // BigInt 属性
            controlType = FieldControlType.BIGINT.getValue();
        } else if (fieldProperty instanceof IntegerProp) {  // 整型属性
            controlType = FieldControlType.INTEGER.getValue();
        } else if (fieldProperty instanceof DateProp) {  // 日期属性
            controlType = FieldControlType.DATE.getValue();
        } else if (fieldProperty instanceof DateTimeProp) {  // 日期时间属性
            controlType = FieldControlType.DATE_TIME.getValue();
        } else if (fieldProperty instanceof TimeProp) {  // 时间属性
            controlType = FieldControlType.TIME.getValue();
        } else if (fieldProperty instanceof MulComboProp) {  // 多选属性
            controlType = FieldControlType.MUL_COMBO.getValue();
        } else if (fieldProperty instanceof ComboProp) {  // 下拉框属性
            controlType = FieldControlType.COMBO.getValue();
        } else if (fieldProperty instanceof DecimalProp) {  // 十进制属性（数字文本框）
            controlType = FieldControlType.DECIMAL.getValue();
        } else if (fieldProperty instanceof BooleanProp) {  // 布尔属性（复选框）
            controlType = FieldControlType.CHECKBOX.getValue();
        } else if (fieldProperty instanceof LargeTextProp) {  // 大文本属性（多行文本）
            controlType = FieldControlType.LARGE_TEXT.getValue();
        } else if (fieldProperty instanceof AdminDivisionProp) {  // 行政区划属性
            controlType = FieldControlType.ADMIN_DIVISION.getValue();
        } else if (fieldProperty instanceof AddressProp) {  // 详细地点属性
            controlType = FieldControlType.ADDRESS.getValue();
        } else if (fieldProperty instanceof UserProp) {  // 用户属性（操作员）
            controlType = FieldControlType.USER.getValue();
        } else if (fieldProperty instanceof OrgProp) {  // 组织属性（行政组织）
            controlType = FieldControlType.ORG.getValue();
        } else if (fieldProperty instanceof HisModelBasedataProp) {  // 历史型基础资料
            controlType = FieldControlType.HIS_BASE_DATA.getValue();
        } else if (fieldProperty instanceof BasedataProp) {  // 基础数据
            controlType = FieldControlType.BASE_DATA.getValue();
        } else if (fieldProperty instanceof TextProp) {  // 文本属性
            controlType = FieldControlType.TEXT.getValue();
        }
        return controlType;
    }

    /**
     * Base-data properties report "long", the type of the id they hold. Any type not listed, or a
     * null property, makes the method throw KDBizException, and the message carries the property's
     * string form.
     */
    private String getFieldvaluetype(IDataEntityProperty fieldProperty) {
        String valueType = null;
        if (fieldProperty instanceof BooleanProp) {
            valueType = "boolean";
        } else if (fieldProperty instanceof TextProp || fieldProperty instanceof ComboProp) {
            valueType = "string";
        } else if (fieldProperty instanceof BigIntProp || fieldProperty instanceof LongProp || fieldProperty instanceof BasedataProp) {
            valueType = "long";
        } else if (fieldProperty instanceof IntegerProp) {
            valueType = "integer";
        } else if (fieldProperty instanceof DecimalProp) {
            valueType = "bigdecimal";
        } else if (fieldProperty instanceof DateTimeProp) {
            valueType = "datetime";
        } else {
            throw new KDBizException(String.format("unexpectedly fieldProperty type for getFieldvaluetype:%s!", fieldProperty));
        }
        return valueType;
    }

    /**
     * Only base-data properties can be stepped into. The segment is matched by exact name, one at
     * a time, against the properties of the base-data complex type, and no match or any other
     * property type throws KDBizException.
     */
    private IDataEntityProperty getFieldProperty(IDataEntityProperty fieldProperty, String path) {
        IDataEntityProperty resultProperty = null;
        if (fieldProperty instanceof BasedataProp) {
            DataEntityPropertyCollection propertyColl = ((BasedataProp) fieldProperty).getComplexType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                if (iDataEntityProperty.getName().equals(path)) {
                    resultProperty = iDataEntityProperty;
                    break;
                }
            }
            if (resultProperty == null) {
                throw new KDBizException(String.format("the ComplexProperty %s of %s is not exists!", path, fieldProperty));
            }
        } else {
            throw new KDBizException("fieldProperty type error!");
        }
        return resultProperty;
    }
}
