/*
 * Serves report queries for a virtual entity whose rows sit in a physical table, building SQL text
 * on the "hmp" route from the entity's data store table, the report filters and the sort map.
 * Detail queries select the chosen fields, optionally left join one enum table per custom-sorted
 * field, and stamp each row with its position in rptdbsortidx. Summary queries run twice: first
 * they read the group tuples with paging, then all detail rows matching those tuples. The table
 * lookup is cached in an instance field on first use, so one instance answers for a single virtual
 * entity. Column dimensions, total rows and counts reuse the same filter, sort and join builders.
 */
package kd.hr.hrptmc.business.filesource;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.business.virtulentity.VirtualConfigInfo;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.common.DataSetTransUtil;
import kd.hr.hrptmc.business.datastore.physicaltable.model.AnObjFileSourceDataStoreTableBo;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 文件源虚拟实体service
 */
public class FileSourceVirtualService implements IVirtualEntityService {
	
	private static final Log LOGGER = LogFactory.getLog(FileSourceVirtualService.class);

	private static final Pattern SORT_FIELD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Set by the first getDataStoreTable call and returned unchanged by every later one.
	 */
	private AnObjFileSourceDataStoreTableBo dataStoreTableBo = null;
	
	/**
	* 虚拟实体相关配置
	*
	* @return 虚拟实体配置，如组织树权限、自定义排序配置
	*/
	@Override
	public VirtualConfigInfo getVirtualConfig() {
		// Org tree is off; custom sort, field sort, total row and historical date query are on.
		VirtualConfigInfo virtualConfigInfo = new VirtualConfigInfo();
		virtualConfigInfo.setOrgTree(false);
		virtualConfigInfo.setCustomSort(true);
		virtualConfigInfo.setFieldSort(true);
		virtualConfigInfo.setTotalRow(true);
		virtualConfigInfo.setHisDateQuery(true);
		return virtualConfigInfo;
	}

	/**
	* 获取明细报表数据
	*
	* @param queryParamInfo 查询参数相关信息
	* @return 报表数据
	*/
	@Override
	public DataSet getDetailReportData(VirtualEntityQueryParamInfo queryParamInfo) {
		// Filters, sort clause and custom sort joins are built once and fed into queryDetailData.
		List<QFilter> qFilters = getFilters(queryParamInfo);
		String orderBy = getOrderBy(queryParamInfo, false);
		String leftJoin = getCustomOrder(queryParamInfo);

		DataSet dataSet = queryDetailData(queryParamInfo, qFilters, leftJoin, orderBy); // 数据查询
		// The field list is taken from the row meta before the rows are read;
		// dataSetToListMapAndAddOrderField appends rptdbsortidx to this same list, so the rebuilt
		// DataSet carries that column.
		List<Field> fieldList = Arrays.stream(dataSet.getRowMeta().getFields()).collect(Collectors.toList());
		List<Map<String, Object>> dataSetMap = dataSetToListMapAndAddOrderField(fieldList, dataSet);
		// All rows are already copied into maps, so the source DataSet can be closed before the
		// in-memory one is built.
		dataSet.close();
		dataSet = DataSetTransUtil.listToDataset(dataSetMap, fieldList);

		return dataSet;
	}

	/**
	* 获取汇总报表数据
	*
	* @param queryParamInfo 查询参数相关信息
	* @return 汇总查询结果相关信息，如报表数据、是否是全量数据
	*/
	@Override
	public SummaryQueryResultInfo getSummaryReportData(
			VirtualEntityQueryParamInfo queryParamInfo) {
		List<QFilter> qFilters = getFilters(queryParamInfo);
		List<VirtualFieldInfo> groupFields = queryParamInfo.getSelectedFieldInfoList()
				.stream().filter(VirtualFieldInfo::isGroupField).collect(Collectors.toList());
		List<String> groupFieldNumberSet = groupFields.stream()
				.map(VirtualFieldInfo::getNumber).collect(Collectors.toList());
		// getGroupBy appends any sort field missing from groupFieldNumberSet to that list, so
		// dimFields, joined from the same list, also selects those sort columns.
		String groupBy = getGroupBy(groupFields, groupFieldNumberSet, queryParamInfo);
		// With a group by, custom sort columns are wrapped in max(...) because findex is not among
		// the grouped columns.
		String orderBy = getOrderBy(queryParamInfo, HRStringUtils.isNotEmpty(groupBy));
		String leftJoin = getCustomOrder(queryParamInfo);

		// 先查维度数据，同时对维度值进行排序，实现最终结果的排序
		String dimFields = String.join(",", groupFieldNumberSet);
		AnObjFileSourceDataStoreTableBo dataStoreTable = getDataStoreTable(
				queryParamInfo);
		DataSet dimDataSet;
		// Paging applies to the grouped dimension tuples, so a page holds whole groups rather than
		// a fixed number of detail rows.
		if (queryParamInfo.getLimit() > 0) {
			dimDataSet = queryData(dataStoreTable.getTableName(), qFilters, leftJoin,
					orderBy, groupBy, dimFields, queryParamInfo.getLimit(),
					queryParamInfo.getStart());
		} else {
			dimDataSet = queryData(dataStoreTable.getTableName(), qFilters, leftJoin,
					orderBy, groupBy, dimFields);
		}
		List<Map<String, Object>> dimListMap = dataSetToListMap(dimDataSet);
		dimDataSet.close();
		// Per-column IN filters drawn from the dimension tuples; an empty tuple list gives a "1 !=
		// 1" filter, so the second query returns no rows.
		List<QFilter> dimQFilters = generateQFilterByDimValue(dimListMap, queryParamInfo);
		dimQFilters.addAll(qFilters);

		// 通过维度查询到所有的明细数据
		orderBy = getOrderBy(queryParamInfo, false);
		String selectedFields = queryParamInfo.getSelectedFieldInfoList().stream()
				.map(VirtualFieldInfo::getNumber).collect(Collectors.joining(","));
		DataSet dataSet = queryData(dataStoreTable.getTableName(), dimQFilters, leftJoin,
				orderBy, null, selectedFields);
		List<Field> fieldList = Arrays
				.stream(dataSet.getRowMeta().getFields()).collect(Collectors.toList());
		List<Map<String, Object>> dataSetMap = dataSetToListMapAndAddOrderField(fieldList,
				dataSet);
		dataSet.close();
		// 过滤一下不满足条件的数据
		List<Map<String, Object>> result = filterByDimTuple(dataSetMap, dimListMap);
		DataSet dataset = DataSetTransUtil.listToDataset(result, fieldList);

		SummaryQueryResultInfo summaryQueryResultInfo = new SummaryQueryResultInfo();
		summaryQueryResultInfo.setDataSet(dataset);
		// The result is marked as complete data, since every detail row of the paged groups is
		// returned.
		summaryQueryResultInfo.setAllData(true);

		return summaryQueryResultInfo;
	}

	/** @Description 获取汇总报表列维度字段值相关信息（需排序） **/
	@Override
	public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(
			VirtualEntityQueryParamInfo queryParamInfo) {
		List<List<DimensionValueInfo>> dimValues = Lists.newArrayListWithCapacity(10);
		List<VirtualFieldInfo> columnDimensionList = queryParamInfo
				.getColumnDimensionList();
		// No column dimensions means an empty list and no database query.
		if (columnDimensionList == null || columnDimensionList.isEmpty()) {
			return dimValues;
		}

		AnObjFileSourceDataStoreTableBo dataStoreTable = getDataStoreTable(
				queryParamInfo);
		List<QFilter> qFilters = getFilters(queryParamInfo);
		String orderBy = getOrderBy(queryParamInfo, false);
		String leftJoin = getCustomOrder(queryParamInfo);

		// 列维度要按照拼接字段编码处理
		String colFields = columnDimensionList.stream().map(VirtualFieldInfo::getNumber)
				.collect(Collectors.joining(","));
		// Each distinct row of the column dimension query becomes one list of values, in the order
		// the rows come, with id and name both set to the string value.
		DataSet dimDataSet = queryData(dataStoreTable.getTableName(), qFilters, leftJoin,
				orderBy, null, colFields);

		String[] fieldNames = dimDataSet.getRowMeta().getFieldNames();
		Set<List<String>> tuples = new HashSet<>(16);
		for (Row row : dimDataSet) {
			// The row's values as strings, in field order, form the key; a repeat tuple is
			// skipped, so the first occurrence keeps its place in the sorted order.
			if (!tuples.add(Arrays.stream(fieldNames).map(row::getString).collect(Collectors.toList()))) {
				continue;
			}
			List<DimensionValueInfo> dimensionValueInfoList = Lists
					.newArrayListWithExpectedSize(fieldNames.length);
			for (String fieldName : fieldNames) {
				DimensionValueInfo info = new DimensionValueInfo();
				String value = row.getString(fieldName);
				info.setId(value);
				info.setName(value);
				dimensionValueInfoList.add(info);
			}
			dimValues.add(dimensionValueInfoList);
		}
		dimDataSet.close();

		return dimValues;
	}

	/** @Description 获取合计行数据 **/
	@Override
	public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo queryParamInfo) {
		// The total row comes from the detail query, so the same filters, sort and limit/start
		// paging apply to it.
		DataSet detailData = getDetailReportData(queryParamInfo);
		return new TotalRowValueInfo(detailData, true);
	}

	/** @Description 获取总记录数 **/
	@Override
	public Long getTotalCount(VirtualEntityQueryParamInfo queryParamInfo) {
		// 无分组时取对应表的数据总个数，有分组时按分组字段取分组记录数
		AnObjFileSourceDataStoreTableBo dataStoreTable = getDataStoreTable(
				queryParamInfo);
		String tableName = dataStoreTable.getTableName();

		DBRoute dbRoute = DBRoute.of("hmp");

		List<QFilter> qFilters = getFilters(queryParamInfo);
		List<VirtualFieldInfo> groupFields = queryParamInfo.getSelectedFieldInfoList()
				.stream().filter(VirtualFieldInfo::isGroupField).collect(Collectors.toList());
		List<String> groupFieldNumberSet = groupFields.stream()
				.map(VirtualFieldInfo::getNumber).collect(Collectors.toList());
		String groupBy = getGroupBy(groupFields, groupFieldNumberSet, queryParamInfo);

		// With a group by, the SQL yields one count row per group, so counting result rows gives
		// the number of groups; for example three distinct departments return three rows and a
		// total of 3.
		if (HRStringUtils.isNotEmpty(groupBy)) {
			// 存在分组
			String whereGroupByAndOrderBy = getWhereGroupByAndOrderBy(qFilters, groupBy,
					null, dbRoute);
			String querySql = String.format("select count(*) from %s %s", tableName,
					whereGroupByAndOrderBy);
			LOGGER.info("FileSourceVirtualService getTotalCount Sql: {}", querySql);
			return HRDBUtil.query(dbRoute, querySql, new Object[0], resultSet -> {
				long result = 0L;
				while (resultSet.next()) {
					result += 1;
				}
				return result;
			});
		} else {
			// 不存在分组
			String whereGroupByAndOrderBy = getWhereGroupByAndOrderBy(qFilters, null,
					null, dbRoute);
			String querySql = String.format("select count(*) from %s %s", tableName,
					whereGroupByAndOrderBy);
			LOGGER.info("FileSourceVirtualService getTotalCount Sql: {}", querySql);
			return HRDBUtil.query(dbRoute, querySql, new Object[0], resultSet -> {
				long result = 0L;
				while (resultSet.next()) {
					// Without grouping the query returns one row, and its single count column is
					// the total; no row leaves the result at 0.
					result = resultSet.getLong(1);
				}
				return result;
			});
		}
	}

	/**
	 * @Description 获取排序字段，包括排序字段编码、排序字段名称、排序字段类型、排序方式
	 */
	@Override
	public List<OrderField> getOrderFields() {
		List<OrderField> orderFields = Lists.newArrayListWithExpectedSize(1);
		// Declares rptdbsortidx as an ascending integer order field, matching the column that
		// dataSetToListMapAndAddOrderField fills with each row's position.
		orderFields.add(new OrderField("rptdbsortidx", "rptdbsortidx", DataTypeEnum.INTEGER, "asc", true));
		return orderFields;
	}
	
	@Override
	public DynamicObjectCollection getAllVirtualFieldCollection() {
		return IVirtualEntityService.super.getAllVirtualFieldCollection();
	}

	/** @Description 获取明细数据 **/
	private DataSet queryDetailData(VirtualEntityQueryParamInfo queryParamInfo,
			List<QFilter> qFilters, String leftJoin, String orderBy) {
		AnObjFileSourceDataStoreTableBo dataStoreTable = getDataStoreTable(
				queryParamInfo);

		// Field numbers are joined with commas and placed directly after select.
		String selectedFields = queryParamInfo.getSelectedFieldInfoList().stream()
				.map(VirtualFieldInfo::getNumber).collect(Collectors.joining(","));
		DataSet dimDataSet;
		if (queryParamInfo.getLimit() > 0) {
			dimDataSet = queryData(dataStoreTable.getTableName(), qFilters, leftJoin,
					orderBy, null, selectedFields, queryParamInfo.getLimit(),
					queryParamInfo.getStart());
		} else {
			dimDataSet = queryData(dataStoreTable.getTableName(), qFilters, leftJoin,
					orderBy, null, selectedFields);
		}

		return dimDataSet;
	}

	/**
	 * Unpaged query: select fields, table, join text, then the where/group/order tail, each
	 * separated by a space.
	 */
	private DataSet queryData(String tableName, List<QFilter> qFilters, String leftJoin,
			String orderBy, String groupBy, String selectedFields) {
		DBRoute dbRoute = DBRoute.of("hmp");
		String whereGroupByAndOrderBy = getWhereGroupByAndOrderBy(qFilters, groupBy,
				orderBy, dbRoute);
		String querySql = String.format("select %s from %s %s %s", selectedFields,
				tableName, leftJoin, whereGroupByAndOrderBy);
		LOGGER.info("FileSourceVirtualService queryData Sql: {}", querySql);
		return HRDBUtil.queryDataSet("FileSourceVirtualService_queryDetailData",
				dbRoute, querySql, new Object[0]);
	}

	private DataSet queryData(String tableName, List<QFilter> qFilters, String leftJoin,
			String orderBy, String groupBy, String selectedFields, int limit,
			int start) {
		DBRoute dbRoute = DBRoute.of("hmp");
		String whereGroupByAndOrderBy = getWhereGroupByAndOrderBy(qFilters, groupBy,
				orderBy, dbRoute);
		// The paged form puts limit then start after top, in that order, ahead of the field list.
		String querySql = String.format("select top %s,%s %s from %s %s %s", limit, start,
				selectedFields, tableName, leftJoin, whereGroupByAndOrderBy);
		LOGGER.info("FileSourceVirtualService queryData Sql: {}", querySql);
		return HRDBUtil.queryDataSet("FileSourceVirtualService_queryDetailData",
				dbRoute, querySql, new Object[0]);
	}

	/** @Description 根据虚拟实体id获取文件源数据表中间表信息 **/
	private AnObjFileSourceDataStoreTableBo getDataStoreTable(
			VirtualEntityQueryParamInfo queryParamInfo) {
		// Once cached, queryParamInfo is not read again, so a different virtual entity id on a
		// later call still gets the first table.
		if (dataStoreTableBo != null) {
			return dataStoreTableBo;
		}

		VirtualEntityInfo virtualEntityInfo = queryParamInfo.getVirtualEntityInfo();
		Long virtualObjectId = virtualEntityInfo.getId();

		dataStoreTableBo = FileSourceTableMsgService.getInstance()
				.queryTableMsgBoByVirtualObj(virtualObjectId);

		return dataStoreTableBo;
	}

	private String getGroupBy(List<VirtualFieldInfo> groupFields,
			List<String> groupFieldNumberSet,
			VirtualEntityQueryParamInfo queryParamInfo) {
		String groupBy = "";
		// No group fields gives an empty string, which callers test with isNotEmpty to choose
		// grouped or plain behaviour.
		if (!groupFields.isEmpty()) {
			// 排序字段也需加入分组
			List<String> orderByFieldNumSet = getOrderByFieldNumList(queryParamInfo);
			for (String orderByFieldNum : orderByFieldNumSet) {
				// Existing entries are kept, so a field that both groups and sorts appears once;
				// the passed list is changed in place.
				if (!groupFieldNumberSet.contains(orderByFieldNum)) {
					groupFieldNumberSet.add(orderByFieldNum);
				}
			}
			groupBy = "group by " + String.join(",", groupFieldNumberSet);
		}
		return groupBy;
	}

	private String getWhereGroupByAndOrderBy(List<QFilter> qFilters, String groupBy,
			String orderBy, DBRoute dbRoute) {
		StringBuilder whereSqlBuilder = new StringBuilder();
		// One temp table map is shared by all filters converted in this call.
		Map<String, PKTempTable> tmpTableMap = Maps.newHashMapWithExpectedSize(16);
		for (QFilter filter : qFilters) {
			// Null filters are skipped; the rest are joined with " and ".
			if (filter != null) {
				String sqlStr = QFilterUtilHR.toQFilterString(filter, true, true,
						tmpTableMap, dbRoute, 1000);
				if (whereSqlBuilder.length() > 0) {
					whereSqlBuilder.append(" and ");
				}
				whereSqlBuilder.append(sqlStr);
			}
		}

		// Each part is added only when present, e.g. one filter plus "group by a" gives "where
		// <filter> group by a", and no filters, group or order give "".
		String result = "";
		if (whereSqlBuilder.length() > 0) {
			result += "where " + whereSqlBuilder;
		}
		if (HRStringUtils.isNotEmpty(groupBy)) {
			result += " " + groupBy;
		}
		if (HRStringUtils.isNotEmpty(orderBy)) {
			result += " " + orderBy;
		}
		return result;
	}

	/** @Description DataSet转List<Map<String,Object>> **/
	private List<Map<String, Object>> dataSetToListMap(DataSet dimDataSet) {
		List<Map<String, Object>> dimListMap = Lists.newArrayListWithCapacity(10);
		String[] fieldNames = dimDataSet.getRowMeta().getFieldNames();
		// Each row becomes a new map keyed by the row meta field names, with raw values as
		// returned, nulls included.
		for (Row row : dimDataSet) {
			Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
			for (String fieldName : fieldNames) {
				dataMap.put(fieldName, row.get(fieldName));
			}
			dimListMap.add(dataMap);
		}
		return dimListMap;
	}

	/** @Description DataSet转List<Map<String,Object>>，同时加上排序字段 **/
	private List<Map<String, Object>> dataSetToListMapAndAddOrderField(List<Field> fieldList,
			DataSet dimDataSet) {
		// 加上排序字段
		Field sortNumField = new Field("rptdbsortidx", DataType.IntegerType);
		// The caller's list is extended, so the caller's later listToDataset builds its schema
		// with this extra column.
		fieldList.add(sortNumField);
		List<Map<String, Object>> dimListMap = Lists.newArrayListWithCapacity(10);
		int index = 0;
		for (Row row : dimDataSet) {
			Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
			for (Field field : fieldList) {
				// 排序字段需要单独拼接
				if (HRStringUtils.equals(field.getName(), "rptdbsortidx")) {
					// The position counts from 0 in read order, e.g. three rows get 0, 1 and 2,
					// which keeps the SQL sort after the rows are rebuilt.
					dataMap.put(field.getName(), index);
				} else {
					dataMap.put(field.getName(), row.get(field.getName()));
				}
			}
			dimListMap.add(dataMap);
			++index;
		}

		return dimListMap;
	}

	/** @Description 获取报表过滤条件 **/
	private List<QFilter> getFilters(VirtualEntityQueryParamInfo queryParamInfo) {
		// A fresh list, so callers never alter the list held by queryParamInfo; null or empty
		// report filters give an empty list.
		List<QFilter> qFilterList = new ArrayList<>(10);
		List<QFilter> reportFilterList = queryParamInfo.getReportFilterList();
		if (reportFilterList != null && !reportFilterList.isEmpty()) {
			qFilterList.addAll(reportFilterList);
		}

		return qFilterList;
	}

	private List<String> getOrderByFieldNumList(
			VirtualEntityQueryParamInfo queryParamInfo) {
		List<String> orderByFieldNumSet = Lists.newArrayListWithCapacity(10);
		LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo
				.getSortFieldsMap();
		// Keys of the sort map are the field numbers, in insertion order; each is checked before
		// use.
		for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
			orderByFieldNumSet.add(checkSortField(entry.getKey()));
		}
		return orderByFieldNumSet;
	}

	private static String checkSortField(String fieldNumber) {
		// Only names of letters, digits and underscores not starting with a digit pass, since the
		// name is placed straight into SQL text; null also throws.
		if (fieldNumber == null || !SORT_FIELD_PATTERN.matcher(fieldNumber).matches()) {
			throw new IllegalArgumentException("Invalid sort field: " + fieldNumber);
		}
		return fieldNumber;
	}

	private static String checkSortDirection(String direction) {
		// The direction is returned as given, case kept; anything else, null included, throws
		// IllegalArgumentException.
		if ("asc".equalsIgnoreCase(direction) || "desc".equalsIgnoreCase(direction)) {
			return direction;
		}
		throw new IllegalArgumentException("Invalid sort direction: " + direction);
	}

	/** @Description 拼接排序语句，支持多字段排序及自定义排序 **/
	private String getOrderBy(VirtualEntityQueryParamInfo queryParamInfo,
			boolean hasGroupBy) {
		StringBuilder orderBySb = new StringBuilder();
		LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo
				.getSortFieldsMap();
		int index = 0;
		// Custom entries get aliases custom_sort0, custom_sort1 and so on, counted only over
		// custom entries, matching the aliases getCustomOrder creates in the same map order.
		for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
			if (HRStringUtils.equals(entry.getValue(), "custom")) {
				// 自定义排序
				String customTbAlias = "custom_sort" + index;
				if (hasGroupBy) {// 分组属于聚合排序，需要加聚合函数
					orderBySb.append("max(").append(customTbAlias).append(".")
							.append("findex").append(")").append(',');
				} else {
					orderBySb.append(customTbAlias).append(".").append("findex")
							.append(',');
				}
				++index;
			} else {
				// 明细字段排序
				orderBySb.append(checkSortField(entry.getKey())).append(' ')
						.append(checkSortDirection(entry.getValue())).append(',');
			}
		}
		// Every entry ends with a comma, so the last comma is the trailing one; e.g. {dept:custom,
		// age:desc} yields "order by custom_sort0.findex,age desc".
		int indexPoint = orderBySb.lastIndexOf(",");
		if (indexPoint != -1) {
			orderBySb.deleteCharAt(indexPoint);
		}
		if (orderBySb.length() > 0) {
			return "order by " + orderBySb;
		}
		return "";
	}

	/** @Description 自定义排序需要返回左关联自定义枚举表的sql，枚举表存放了当前文件源数据的自定义排序值 **/
	private String getCustomOrder(VirtualEntityQueryParamInfo queryParamInfo) {
		LinkedHashMap<String, String> sortFieldInfoList = queryParamInfo.getSortFieldsMap();
		// Without any custom entry no table lookup is done and the join text is empty.
		if (sortFieldInfoList.values().stream().noneMatch(value -> HRStringUtils.equals(value, "custom"))) {
			return "";
		}
		AnObjFileSourceDataStoreTableBo dataStoreTable = getDataStoreTable(
				queryParamInfo);
		// 为每个自定义排序字段拼接左关联枚举表的sql
		StringBuilder customOrder = new StringBuilder();
		int index = 0;
		for (Map.Entry<String, String> entry : sortFieldInfoList.entrySet()) {
			// The alias uses the custom-only counter, so a non-custom entry between two custom
			// ones does not shift the numbering.
			String customTbAlias = "custom_sort" + index;
			if (HRStringUtils.equals(entry.getValue(), "custom")) {
				// 自定义排序
				String sortField = checkSortField(entry.getKey());
				// For sort field dept this appends the left join keyword, then "t_hrptmc_fsenum
				// custom_sort0 ON custom_sort0.ftablename = '<table>' AND custom_sort0.ffieldname
				// = 'dept' AND custom_sort0.fenum = dept", linking each data row to its enum
				// entry.
				customOrder.append(' ').append(KsqlJoinHint.LEFTJOIN.getJoin())
						.append(' ').append("t_hrptmc_fsenum").append(' ')
						.append(customTbAlias).append(" ON ").append(customTbAlias)
						.append('.').append("ftablename").append(" = ").append("'")
						.append(dataStoreTable.getTableName()).append("'").append(" AND ")
						.append(customTbAlias).append('.').append("ffieldname")
						.append(" = ").append("'").append(sortField).append("'")
						.append(" AND ").append(customTbAlias).append('.').append("fenum")
						.append(" = ").append(sortField).append(' ');
				++index;
			}
		}
		return customOrder.toString();
	}

	/** @Description 根据维度数据生成明细查询的过滤条件 **/
	private List<QFilter> generateQFilterByDimValue(
			List<Map<String, Object>> dimListMap, VirtualEntityQueryParamInfo queryParamInfo) {
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (CollectionUtils.isEmpty(dimListMap)) {
			qFilterList.add(QFilter.of("1 != 1", new Object[0]));
			return qFilterList;
		}
		// Keyed by every selected field, not only the dimension columns; toMap throws
		// IllegalStateException on a duplicate field number.
		Map<String, DataTypeEnum> fieldAliasMap = queryParamInfo
				.getSelectedFieldInfoList().stream()
				.collect(Collectors.toMap(VirtualFieldInfo::getNumber,
						VirtualFieldInfo::getFieldValueType));
		Map<String, Set<Object>> dimDataMap = new HashMap<>(16);
		Set<String> nvlValFieldSet = new HashSet<>(16);
		for (Map<String, Object> dimData : dimListMap) {
			// Selected fields absent from the dimension rows read as null and only land in
			// nvlValFieldSet, so they get no filter.
			for (String fieldAlias : fieldAliasMap.keySet()) {
				Object dataVal = dimData.get(fieldAlias);
				if (dataVal == null) {
					nvlValFieldSet.add(fieldAlias);
				} else {
					Set<Object> dataList = dimDataMap.get(fieldAlias);
					if (dataList == null) {
						dataList = new HashSet<>(16);
					}
					dataList.add(dataVal);
					// An empty string also admits a single space, e.g. dims {dept:A}, {dept:""},
					// {dept:null} give dept in (A, "", " ") or dept is null.
					if ("".equals(dataVal)) {
						dataList.add(" "); // 空字符串同时匹配空格
					}
					dimDataMap.put(fieldAlias, dataList);
				}
			}
		}
		for (Map.Entry<String, Set<Object>> dimDataEntry : dimDataMap.entrySet()) {
			String fieldAlias = dimDataEntry.getKey();
			Set<Object> value = dimDataEntry.getValue();
			if (CollectionUtils.isEmpty(value)) {
				qFilterList.add(QFilter.isNull(fieldAlias));
				nvlValFieldSet.remove(fieldAlias);
			} else {
				DataTypeEnum valueType = fieldAliasMap.get(fieldAlias);
				Set<Object> dbVals = new HashSet<>(value.size());
				for (Object obj : value) {
					// Each value is converted to its stored form using the field's value type
					// before going into the IN list.
					dbVals.add(DataTypeConvertUtil.toConvertDbStore(valueType, obj));
				}
				QFilter qFilter = new QFilter(fieldAlias, "in", dbVals);
				// A null seen in any tuple widens the IN filter with an is-null alternative for
				// that column.
				if (nvlValFieldSet.contains(fieldAlias)) {
					qFilter.or(QFilter.isNull(fieldAlias));
				}
				qFilterList.add(qFilter);
			}
		}
		return qFilterList;
	}

	/** @Description 拼接第二次查询过滤掉不符合的元组 **/
	private List<Map<String, Object>> filterByDimTuple(List<Map<String, Object>> listDB,
			List<Map<String, Object>> dimListMap) {
		if (CollectionUtils.isEmpty(dimListMap)) {
			return listDB;
		}
		// The first tuple's key set fixes the field order used for both sides, so the keys line
		// up.
		Set<String> dimFieldAliasSet = dimListMap.get(0).keySet();
		Set<String> allDimStbCache = new HashSet<>(16);
		// Each tuple becomes a string of name and value pairs, e.g. deptAageX, where a null value
		// adds the text null.
		for (Map<String, Object> dimData : dimListMap) {
			StringBuilder allDimStb = new StringBuilder();
			for (String dimFieldName : dimFieldAliasSet) {
				Object dimVal = dimData.get(dimFieldName);
				allDimStb.append(dimFieldName).append(dimVal);
			}
			allDimStbCache.add(allDimStb.toString());
		}
		// Rows are removed from listDB in place and the same list is returned.
		Iterator<Map<String, Object>> iterator = listDB.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> next = iterator.next();
			StringBuilder allDimStb = new StringBuilder();
			for (String dimFieldName : dimFieldAliasSet) {
				Object dimVal = next.get(dimFieldName);
				allDimStb.append(dimFieldName).append(dimVal);
			}
			if (!allDimStbCache.contains(allDimStb.toString())) {
				iterator.remove();
			}
		}
		return listDB;
	}
	
}
