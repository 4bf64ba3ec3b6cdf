/*
 * Loads the salary detail report rows for a set of calculating persons and widens each row with
 * one column per selected salary item. The public entry first pages ids from the
 * hsas_salarydetailrptquery query entity, then loads the person fields for those ids. For each
 * item type in itemMap, it pivots the matching hsas_caltable entries into a dataset keyed by
 * calpersonid and hash-joins that dataset onto the person rows by id. Item column names are the
 * type code, SPLIT_CODE and the item id, matching the keys of dataTypeMap and itemDataTypeMap.
 * getTotalCount counts the matching ids over the same query entity without paging.
 */
package kd.hr.hrptmc.business.swc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hrptmc.common.constant.swc.SalaryRptItemTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

public class SalaryCalResultRptQueryHelper {

	private static final String HSAS_SALARYDETAILRPTQUERY = "hsas_salarydetailrptquery";

	/**
	 * Must stay identical to the underscore used when the resolve service builds its map keys;
	 * otherwise the data type lookups return null.
	 */
	public static final String SPLIT_CODE = "_";

	public DataSet buildDetailDataSet(QFilter[] qFilters, String orderBys, int start, int limit,
			List<String> calPersonFields, Map<String, List<Long>> itemMap, Map<String, DataType> dataTypeMap,
			Map<String, String> itemDataTypeMap) {
		QueryEntityType queryEntityType = getQueryEntityType();
		// Paging with start and limit applies only to the id query. The detail query then loads
		// the rows for exactly those ids, in the same order.
		List<Long> pkList = getCalPersonIds(queryEntityType, qFilters, orderBys, start, limit);
		return buildDetailDataSet(queryEntityType, pkList, calPersonFields, itemMap, dataTypeMap, itemDataTypeMap, orderBys);
	}

	public QueryEntityType getQueryEntityType() {
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache
				.getDataEntityType(HSAS_SALARYDETAILRPTQUERY);
		return queryEntityType;
	}

	public List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit) {
		return getCalPersonIds(getQueryEntityType(), qFilters, orderBys, start, limit);
	}

	public List<Long> getCalPersonIds(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start,
			int limit) {
		// Fetches only primary keys with ordering and paging applied.
		List<Object> pkObjList = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, qFilters,
				orderBys, start, limit);
		List<Long> pkList = Lists.newArrayListWithExpectedSize(16);
		// A null result gives an empty list. Each key is parsed from its string form, so a
		// non-numeric key throws NumberFormatException.
		if (pkObjList != null) {
			pkList = pkObjList.stream().map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
		}
		return pkList;
	}

	public DataSet buildDetailDataSet(String queryEntityCode, List<Long> ids, List<String> calPersonFields,
			Map<String, List<Long>> itemMap, Map<String, DataType> dataTypeMap, Map<String, String> itemDataTypeMap) {
		// The entity is resolved by the code given, not the fixed report entity, and ids are
		// copied into a new list before use.
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityCode);
		List<Long> pkList = new ArrayList<>(ids);
		return buildDetailDataSet(queryEntityType, pkList, calPersonFields, itemMap, dataTypeMap, itemDataTypeMap);
	}

	public DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<Long> pkList, List<String> calPersonFields,
			Map<String, List<Long>> itemMap, Map<String, DataType> dataTypeMap, Map<String, String> itemDataTypeMap) {
		// An empty orderBys means the detail rows are loaded without an explicit order.
		return buildDetailDataSet(queryEntityType, pkList, calPersonFields, itemMap, dataTypeMap, itemDataTypeMap, "");
	}

	private DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<Long> pkList, List<String> calPersonFields,
			Map<String, List<Long>> itemMap, Map<String, DataType> dataTypeMap, Map<String, String> itemDataTypeMap,
			String orderBys) {
		// id is the left join key, so it must be selected. This mutates the caller's list.
		if (!calPersonFields.contains("id")) {
			calPersonFields.add("id");
		}
		String selectProperties = String.join(",", calPersonFields);
		// All item queries below reuse this same pkList, so the joined item data is limited to the
		// loaded persons.
		QFilter qFilter = new QFilter("id", "in", pkList);
		DataSet dataSet = HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType, selectProperties,
				new QFilter[] { qFilter }, orderBys);

		if (dataSet == null) {
			return null;
		}
		// Without item types, only the person fields are returned.
		if (itemMap == null || itemMap.size() == 0) {
			return dataSet;
		}
		HashJoinDataSet hashJoinDataSet = null;

		for (Map.Entry<String, List<Long>> itemEntry : itemMap.entrySet()) {
			DataSet entryDataSet = this.buildEntryData(itemEntry.getKey(), itemEntry.getValue(), pkList, dataTypeMap,
					itemDataTypeMap);
			// Column 0 of each entry dataset is calpersonid, as buildEntryRowMeta puts it first,
			// so removing it joins only the item columns.
			String[] fieldNames = entryDataSet.getRowMeta().getFieldNames();
			fieldNames = (String[]) ArrayUtils.remove(fieldNames, 0);
			if (hashJoinDataSet == null) {
				// The first type starts the join on id, and each later type adds its table to the
				// same join. Each person row thus gains the columns of every type.
				hashJoinDataSet = dataSet.hashJoin(entryDataSet.toHashTable("calpersonid"), "id", fieldNames, true);
			} else {
				hashJoinDataSet = hashJoinDataSet.addHashTable(entryDataSet.toHashTable("calpersonid"), "id", fieldNames,
						true);
			}
		}
		if (hashJoinDataSet != null) {
			// Keeps all person fields and adds the joined item columns after them.
			return hashJoinDataSet.selectLeftFields(dataSet.getRowMeta().getFieldNames()).finish();
		}
		return dataSet;
	}

	/**
	 * Person fields only; the null item map skips every join.
	 */
	public DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<Long> pkList, List<String> calPersonFields) {
		return buildDetailDataSet(queryEntityType, pkList, calPersonFields, null, null, null);
	}

	/**
	 * 获取到特定项目分录数据
	 *
	 * @param itemKey           项目类型key
	 * @param itemIds           选中的项目id
	 * @param pkList            核算人员id
	 * @param dataTypeMap       项目id对应数据类型
	 * @param itemDataTypeMap
	 * @return
	 */
	private DataSet buildEntryData(String itemKey, List<Long> itemIds, Collection pkList,
			Map<String, DataType> dataTypeMap, Map<String, String> itemDataTypeMap) {
		SalaryRptItemTypeEnum itemEnum = SalaryRptItemTypeEnum.getEnumByCode(itemKey);
		// Limits the entries to the selected items of this type, through the enum's item field.
		QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), "in", itemIds);
		QFilter calPersonFilter = new QFilter("calpersonid", "in", pkList);
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
		DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable", itemEnum.getSelectProperties(),
				new QFilter[] { calPersonFilter, entryFilter });
		// transferEntry reads every row into an in-memory collection before returning, so the
		// source dataset can be closed before the result is used.
		try {
			return transferEntry(itemEnum, dataSet, itemIds, dataTypeMap, itemDataTypeMap);
		} finally {
			dataSet.close();
		}
	}

	/**
	 * 将薪酬项目分录数据转换成需要的结构
	 *
	 * @param itemEnum        项目枚举类型
	 * @param dataSet         查询得到的分录数据
	 * @param itemIds         当前选中的项目集合
	 * @param dataTypeMap     项目id与对应数据类型
	 * @param itemDataTypeMap
	 * @return
	 */
	private DataSet transferEntry(SalaryRptItemTypeEnum itemEnum, DataSet dataSet, List<Long> itemIds,
			Map<String, DataType> dataTypeMap, Map<String, String> itemDataTypeMap) {
		// The row meta and the row values are both built by walking itemIds in the same order,
		// which keeps each value under its column.
		RowMeta rowMeta = buildEntryRowMeta(itemEnum, itemIds, dataTypeMap);
		Collection<Object[]> coll = buildEntryDataColl(itemEnum, dataSet, itemIds, itemDataTypeMap, rowMeta);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		DataSet resultDataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
		return resultDataSet;
	}

	/**
	 * 构造项目行头标题
	 *
	 * @param itemEnum    项目枚举类型
	 * @param itemIds     当前选中的项目集合
	 * @param dataTypeMap 项目id与对应数据类型
	 * @return
	 */
	private RowMeta buildEntryRowMeta(SalaryRptItemTypeEnum itemEnum, List<Long> itemIds,
			Map<String, DataType> dataTypeMap) {
		// 构造行头的列标题和类型;注意行头的顺序
		List<String> columnKeys = Lists.newArrayListWithCapacity(itemIds.size());
		List<DataType> columnTypes = Lists.newArrayListWithCapacity(itemIds.size());
		// calpersonid must be first: buildEntryDataColl writes the person id at index 0, and the
		// join removes field 0.
		columnKeys.add("calpersonid");
		columnTypes.add(DataType.LongType);

		for (Long salaryItemId : itemIds) {
			String columnKey = itemEnum.getCode() + SPLIT_CODE + salaryItemId;
			columnKeys.add(columnKey);
			// The type comes from the resolve service's dataTypeMap, keyed by the same
			// type-code_id string.
			DataType dataType = dataTypeMap.get(columnKey);
			columnTypes.add(dataType);
		}

		RowMeta rowMeta = RowMetaFactory.createRowMeta(columnKeys.toArray(new String[0]),
				columnTypes.toArray(new DataType[0]));

		return rowMeta;
	}

	/**
	 * 构造分录各行数据
	 *
	 * @param itemEnum
	 * @param dataSet
	 * @param itemIds
	 * @param itemDataTypeMap
	 * @param rowMeta
	 * @return
	 */
	private Collection<Object[]> buildEntryDataColl(SalaryRptItemTypeEnum itemEnum, DataSet dataSet, List<Long> itemIds,
			Map<String, String> itemDataTypeMap, RowMeta rowMeta) {
		Collection<Object[]> coll = Lists.newArrayListWithCapacity(16);
		// Pivots the entry rows so that each person collects one value per item column.
		Map<Long, Map<String, Object>> map = new HashMap<>(16);// <人员id,<项目类型编码_项目id,数据>>
		for (Row tmpRow : dataSet) {
			Map<String, Object> rowMap = null;
			Long tmpRowId = tmpRow.getLong("calpersonid");
			if (map.get(tmpRowId) != null) {
				rowMap = map.get(tmpRowId);
			} else {
				rowMap = new HashMap<String, Object>(16);
				map.put(tmpRowId, rowMap);
			}
			String salaryItemId = tmpRow.getString(itemEnum.getWholeItemFieldCode());
			String columnKey = itemEnum.getCode() + SPLIT_CODE + salaryItemId;
			// The value field is chosen from the item's storage type. A second entry for the same
			// person and item overwrites the first.
			rowMap.put(columnKey, tmpRow.get(itemEnum.getWholeValueFieldCode(itemDataTypeMap.get(columnKey))));
		}

		// Emits one row only for each person who has at least one entry of this type.
		for (Map.Entry<Long, Map<String, Object>> rowEntry : map.entrySet()) {
			Long calPersonId = rowEntry.getKey();
			Map<String, Object> dataMap = rowEntry.getValue();
			Object[] obj = new Object[rowMeta.getFieldCount()];
			obj[0] = calPersonId;
			// 默认第一个是人员id
			int index = 1;
			for (Long salaryItemId : itemIds) {
				String columnKey = itemEnum.getCode() + SPLIT_CODE + salaryItemId;
				String itemDataTypeStr = itemDataTypeMap.get(columnKey);
				// Missing num or amount values become zero, while other types stay null. For items
				// [7, 8], where 8 is amount and the person has an entry only for 7, the row is
				// [personId, value7, 0].
				if ("num".equals(itemDataTypeStr) || "amount".equals(itemDataTypeStr)) {
					obj[index] = dataMap.get(columnKey) != null ? dataMap.get(columnKey) : BigDecimal.ZERO;
				} else {
					obj[index] = dataMap.get(columnKey);
				}
				index++;
			}
			coll.add(obj);
		}
		return coll;
	}
	
	/**
     * 计算总行数
     * @param qFilters
     * @return
     */
    public Long getTotalCount(QFilter[] qFilters){
        // Loads every matching primary key and counts them; a null result counts as 0.
        List<Object> list = HRQueryEntityHelper.getInstance().queryAllPkByKSql(getQueryEntityType(), qFilters, null);
        if(list != null){
            return (long)list.size();
        }else{
            return 0L;
        }
    }

}
