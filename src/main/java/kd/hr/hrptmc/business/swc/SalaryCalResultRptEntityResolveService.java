/*
 * Sorts a list of virtual report fields into calculating-person fields and salary item unique
 * codes, which are grouped by item type. It then queries each group's item entity to record the
 * item ids, the display and storage data types, and any codes with no matching item. The
 * constructor must run initFieldInfo first, because setItemData reads the groups that
 * initFieldInfo builds in itemUniqueCodeMap. dataTypeMap, itemDataTypeMap and the values of
 * itemCodeMap all use keys made of the item type code, an underscore and the item id. The query
 * helper builds its item column names in the same form.
 */
package kd.hr.hrptmc.business.swc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hrptmc.common.constant.swc.SalaryRptItemTypeEnum;

/**
 * 解析动态实体数据及数值
 */
public class SalaryCalResultRptEntityResolveService {
	/**
	 * 核算人员的动态字段
	 */
	private List<String> calPersonFields = new ArrayList<>(10);
	/**
	 * 项目来源，项目唯一编码
	 */
	private Map<String, List<String>> itemUniqueCodeMap = new HashMap<>(16);
	/**
	 * 项目来源，对应项目id
	 */
	private Map<String, List<Long>> itemMap = new HashMap<>(16);
	/**
	 * 项目来源_项目id，类型
	 */
	private Map<String, DataType> dataTypeMap = new HashMap<>(16);
	/**
	 * Same key as dataTypeMap; the value is the item's raw datatype.storagetype string rather than
	 * a mapped DataType.
	 */
	private Map<String, String> itemDataTypeMap = new HashMap<>(16);
	/**
	 * Maps an item unique code to its type-code_id key, so a selected field number can be turned
	 * into its column key.
	 */
	private Map<String, String> itemCodeMap = new HashMap<>(16);
	/**
	 * Unique codes that were selected but matched no item row in the query.
	 */
	private List<String> noItemDataCodeList = new ArrayList<>(10);

	/**
	 * Reads no state of its own: all maps are filled here, one setItemData call per item type
	 * group found in the field list.
	 */
	public SalaryCalResultRptEntityResolveService(List<VirtualFieldInfo> virtualFieldList) {
		initFieldInfo(virtualFieldList);

		for (Map.Entry<String, List<String>> itemUniqueData : itemUniqueCodeMap.entrySet()) {
			//记录项目id、数据类型
			this.setItemData(itemUniqueData.getKey(), itemUniqueData.getValue());
		}
	}


	/**
	 * 根据项目列表集合，拿到项目id
	 *
	 * @param code
	 * @param itemUniqueCodes
	 */
	private void setItemData(String code, List<String> itemUniqueCodes) {
		// The code is always an enum getCode() value, because addItemUniqueCodes is the only
		// writer of itemUniqueCodeMap keys.
		SalaryRptItemTypeEnum itemTypeEnum = SalaryRptItemTypeEnum.getEnumByCode(code);
		if (itemUniqueCodes.isEmpty()) {
			return;
		}
		HRBaseServiceHelper itemSlHelper = new HRBaseServiceHelper(itemTypeEnum.getEntityCode());
		// One query per item type loads every selected unique code of that type.
		QFilter qFilter = new QFilter("uniquecode", "in", itemUniqueCodes);
		DynamicObject[] itemDys = itemSlHelper.query("id,uniquecode,datatype.showtype,datatype.storagetype",
				qFilter.toArray());
		List<Long> ids = new ArrayList<>(itemUniqueCodes.size());
		Set<String> existsUniqueCodes = new HashSet<>(10);
		for (DynamicObject item : itemDys) {
			ids.add(item.getLong("id"));
			// For an item type code T and item id 42, the key is "T_42".
			String key = itemTypeEnum.getCode() + "_" + item.getLong("id");
			String storageType = item.getString("datatype.storagetype");
			String showType = item.getString("datatype.showtype");
			String uniqueCode = item.getString("uniquecode");
			existsUniqueCodes.add(uniqueCode);
			// Both maps get an entry for each found item, keyed the same way.
			dataTypeMap.put(key, getDataType(showType));
			itemDataTypeMap.put(key, storageType);
			itemCodeMap.put(uniqueCode, key);
		}
		// If the codes a, b and c were selected and the query found only a and c, then b is added
		// to noItemDataCodeList.
		Set<String> tmpUniqueCodes = new HashSet<>(itemUniqueCodes);
		tmpUniqueCodes.removeAll(existsUniqueCodes);
		noItemDataCodeList.addAll(tmpUniqueCodes);
		// Only a type with at least one found item gets an itemMap entry, so the query helper
		// joins nothing for a type with no matches.
		if (ids.size() > 0) {
			itemMap.put(itemTypeEnum.getCode(), ids);
		}
	}

	/**
	 * Maps a showtype to an algo DataType: num and amount both become BigDecimalType, and any
	 * unlisted value falls back to StringType. A null showtype throws NullPointerException from
	 * the string switch.
	 */
	private DataType getDataType(String showtype) {
		DataType o;
		switch (showtype) {
		case "text":
			o = DataType.StringType;
			break;
		case "num":
			o = DataType.BigDecimalType;
			break;
		case "int":
			o = DataType.IntegerType;
			break;
		case "amount":
			o = DataType.BigDecimalType;
			break;
		case "date":
			o = DataType.DateType;
			break;
		case "bool":
			o = DataType.BooleanType;
			break;
		default:
			o = DataType.StringType;
			break;
		}
		return o;
	}

	/**
	 * Skips null or empty numbers. Prefixes are tested in the order ITEMSL, ITEMFT, ITEMSP, ITEMBS
	 * and the first match wins; anything else is treated as a calculating-person field. Duplicates
	 * are kept.
	 */
	private void initFieldInfo(List<VirtualFieldInfo> selectedFieldInfoList) {

		for (VirtualFieldInfo fieldInfo : selectedFieldInfoList) {
			String fieldNumber = fieldInfo.getNumber();
			if (StringUtils.isEmpty(fieldNumber)) {
				continue;
			}

			if (fieldNumber.startsWith(SalaryRptItemTypeEnum.ITEMSL.getUniqueCodePrefix())) {
				addItemUniqueCodes(fieldNumber, SalaryRptItemTypeEnum.ITEMSL);
			} else if (fieldNumber.startsWith(SalaryRptItemTypeEnum.ITEMFT.getUniqueCodePrefix())) {
				addItemUniqueCodes(fieldNumber, SalaryRptItemTypeEnum.ITEMFT);
			} else if (fieldNumber.startsWith(SalaryRptItemTypeEnum.ITEMSP.getUniqueCodePrefix())) {
				addItemUniqueCodes(fieldNumber, SalaryRptItemTypeEnum.ITEMSP);
			} else if (fieldNumber.startsWith(SalaryRptItemTypeEnum.ITEMBS.getUniqueCodePrefix())) {
				addItemUniqueCodes(fieldNumber, SalaryRptItemTypeEnum.ITEMBS);
			} else {
				calPersonFields.add(fieldNumber);
			}
		}
	}

	/**
	 * 按项目类型分组，增加项目唯一编码
	 *
	 * @param fieldNumber
	 * @param itemTypeEnum
	 */
	private void addItemUniqueCodes(String fieldNumber, SalaryRptItemTypeEnum itemTypeEnum) {
		// Creates the list for a type the first time it is seen, so each type appears at most once
		// as a key.
		List<String> uniqueCodes = itemUniqueCodeMap.get(itemTypeEnum.getCode());
		if (uniqueCodes == null) {
			uniqueCodes = new ArrayList<>();
			itemUniqueCodeMap.put(itemTypeEnum.getCode(), uniqueCodes);
		}
		uniqueCodes.add(fieldNumber);
	}


	/**
	 * Returns the list itself. The query helper's buildDetailDataSet appends "id" to the list it
	 * is given when it is missing, so passing this list there changes it.
	 */
	public List<String> getCalPersonFields() {
		return calPersonFields;
	}

	public void setCalPersonFields(List<String> calPersonFields) {
		this.calPersonFields = calPersonFields;
	}


	public Map<String, List<Long>> getItemMap() {
		return itemMap;
	}


	public void setItemMap(Map<String, List<Long>> itemMap) {
		this.itemMap = itemMap;
	}


	public Map<String, DataType> getDataTypeMap() {
		return dataTypeMap;
	}


	public void setDataTypeMap(Map<String, DataType> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}


	public Map<String, String> getItemDataTypeMap() {
		return itemDataTypeMap;
	}


	public void setItemDataTypeMap(Map<String, String> itemDataTypeMap) {
		this.itemDataTypeMap = itemDataTypeMap;
	}


	public Map<String, String> getItemCodeMap() {
		return itemCodeMap;
	}


	public void setItemCodeMap(Map<String, String> itemCodeMap) {
		this.itemCodeMap = itemCodeMap;
	}


	public List<String> getNoItemDataCodeList() {
		return noItemDataCodeList;
	}


	public void setNoItemDataCodeList(List<String> noItemDataCodeList) {
		this.noItemDataCodeList = noItemDataCodeList;
	}

}
