/*
 * Rebuilds report-configuration records from exported JSON rows during import and finds which
 * imported records already exist. initDynamicObjValues fills one property of a DynamicObject from
 * a row, choosing a branch by property type. Cells may be gzip-compressed, so string values are
 * decompressed first. Entry rows recurse back into the same method, and dates and base data go to
 * helper methods. Parse failures are written to the ImportLogger against the row number instead of
 * being thrown, so one bad cell does not stop the import. queryExistData loads matching stored
 * records for each imported entity, then buildCoverData adds stored child records that have no
 * sheet of their own. The enabled-language list is loaded once into a static field and shared by
 * every enum lookup.
 */
package kd.hr.hrptmc.business.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.util.GzipCompress;

/**
 * @Description 报表导入工具类
 */
public class HReportImportUtil {

    /**
     * Logs the technical cause of each parse failure; the row-level message a user sees goes to
     * the ImportLogger.
     */
    private static final Log LOGGER = LogFactory.getLog(HReportImportUtil.class);

    /**
	 * 当前启用的语言列表
	 */
	private static DynamicObjectCollection currentLanCol = null;
	
    /**
     * 清除缓存
     */
    public static void clearCache() {
        // Each removed key has the current session and user appended, so only this user's session
        // entries in the "HRPTMC" app cache are cleared. The cached enabled-language list is a
        // separate static field and is not reset here.
        IAppCache appCache = AppCache.get("HRPTMC");
        appCache.remove(getImportCacheKeySuffix("HR_REPORT_IMP_BaseDataId"));
        appCache.remove(getImportCacheKeySuffix("HR_REPORT_IMP_baseDataIdResult"));
    }

    /**
     * 缓存key
     */
    public static String getImportCacheKeySuffix(String key) {
        // The key, global session id and user id are joined with no separator. For example, key
        // "K", session "s1" and user 42 give "Ks142".
        return key + RequestContext.get().getGlobalSessionId()
                + RequestContext.get().getCurrUserId();
    }

    /**
     * 分录更新名称分录实体数据
     * @param dy 分录数据
     * @param nameCol 名称分录实体数据
     * @param helper  名称实体Helper
     */
    public static void updateNameData(DynamicObject dy, List<DynamicObject> nameCol, HRBaseServiceHelper helper) {
        // The entry row's number is the only match key between the entry and the name entity.
        String number = dy.getString("number");
        // Any name record with the same number is reused. If none exists, a new empty record is
        // created, given the number and appended to nameCol, so the caller's list is changed and
        // must accept additions.
        DynamicObject name = nameCol.stream().filter(
                nameDy -> HRStringUtils.equals(nameDy.getString("number"), number)
        ).findAny().orElseGet(
                () -> {
                    DynamicObject newNameDy = helper.generateEmptyDynamicObject();
                    newNameDy.set("number", number);
                    nameCol.add(newNameDy);
                    return newNameDy;
                }
        );
        // The whole multi-language name is copied over, replacing every language value the name
        // record held before.
        name.set("name", dy.getLocaleString("name"));
    }

    /**
     * 多语言名称查重
     * @param nameMulti 当前数据多语言
     * @param names 全部数据多语言列表
     * @return 是否重复 false：重复；true：不重复
     */
    public static boolean validateNameRepeat(JSONArray nameMulti, List<ILocaleString> names) {
        // Each element of nameMulti carries a language code ("lan") and a text ("value"). The
        // method returns false at the first element whose text equals the same language's text in
        // any existing name.
        for (Object obj : nameMulti) {
            JSONObject jsonObj = (JSONObject) obj;
            String lan = jsonObj.getString("lan");
            String value = jsonObj.getString("value");
            for (ILocaleString name : names) {
                // Only the same language is compared. For example, {"lan":"en_US","value":"Sales"}
                // clashes with a name whose en_US item is "Sales", but not with one whose zh_CN
                // item is "Sales". Null values never count as a clash.
                if (value != null && HRStringUtils.equals((String) name.getItem(lan),value)) {
                    return false;
                }
            }
        }
        // An empty nameMulti or an empty names list also reaches this point and counts as not
        // repeated.
        return true;
    }

    /**
     * 多语言字段转换
     *
     * @param multis 当前行 多语言字段
     * @return 转换后的多语言
     */
    public static LocaleString transMultiField(JSONArray multis) {
        // Each array element must be a JSONObject with "lan" and "value"; its value is stored
        // under that language code.
        LocaleString localeString = new LocaleString();
        multis.stream().map(obj ->(JSONObject) obj).forEach(
                jsonObj -> {
                    String lan = jsonObj.getString("lan");
                    String value = jsonObj.getString("value");
                    localeString.setItem(lan, value);
                }
        );
        return localeString;
    }

    /**
     * 枚举类型字段转换
	 * @param entityNum    实体标识
	 * @param fieldNum     字段单据标识
	 * @param displayVal   显示值
	 * @return String      对应枚举值
     */
    public static String getEnumFieldValue(String entityNum, String fieldNum, String displayVal) {
        // Only fields of the main entity are searched. A missing field gives null, which fails the
        // instanceof check, so an unknown field, a field that is not a combo, or an empty display
        // value returns displayVal unchanged.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNum).getFields().get(fieldNum);
        if (property instanceof ComboProp && HRStringUtils.isNotEmpty(displayVal)) {
        	List<ValueMapItem> valueMapItemList = ((ComboProp) property).getComboItems();
        	return getEnumValueInLan(valueMapItemList, displayVal);
        }
        return displayVal;
    }
    
    
    /**
     * 枚举类型字段转换
	 * @param entityNum    实体标识
	 * @param entryNum     分录标识
	 * @param fieldNum     字段单据标识
	 * @param displayVal   显示值
	 * @return String      对应枚举值
     */
    public static String getEnumFieldValue(String entityNum, String entryNum, String fieldNum, String displayVal) {
        EntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        // The field is resolved inside the entity named entryNum under the main entity and is cast
        // to ComboProp without a type check.
        List<ValueMapItem> valueMapItemList = ((ComboProp) entityType.getAllEntities().get(entryNum).getFields().get(fieldNum)).getComboItems();
        return getEnumValueInLan(valueMapItemList, displayVal);
    }

	/**
	 * 在所有语言中查找枚举值的标识
	 * 
	 * @param valueMapItemList 枚举项
	 * @param displayVal 枚举名称
	 * @return 枚举名对应的枚举项标识
	 */
	private static String getEnumValueInLan(List<ValueMapItem> valueMapItemList, String displayVal) {
		// The enabled languages are queried on the first lookup and then kept in the static field
		// for every later call, whichever entity is asked about.
		if(currentLanCol == null) {
			setCurrentEnabledLan();
		}
		// Items are the outer loop and languages the inner one, so the first combo item whose name
		// matches in any enabled language wins. For example, an item with value "1" named "男" in
		// zh_CN and "Male" in en_US turns either "男" or "Male" into "1".
		for (ValueMapItem item : valueMapItemList) {
			for (DynamicObject lan : currentLanCol) {
				String name = (String)item.getName().getItem(lan.getString("number"));
		        if (HRStringUtils.equals(name, displayVal)) {
		            return item.getValue();
		        }
			}
		}
		// When no item name matches in any language, the display text is returned as it was given.
		return displayVal;
	}

    /**
     * 属性值解析
     * @param fieldKey 字段标识
     * @param fieldValue 字段值
     * @param dyObj 当前实体数据
     * @param importLogger 导入日志
     * @param rowNum 行数
     */
    public static void parsePropData(String fieldKey, Object fieldValue, DynamicObject dyObj,
                                     ImportLogger importLogger, Integer rowNum) {
        // A parse failure is caught here, so only this field stays unset and the import goes on
        // with the next field.
        try {
            // A null or empty value leaves the field untouched rather than clearing it.
            if (Objects.nonNull(fieldValue) && HRStringUtils.isNotEmpty(fieldValue.toString())) {
                dyObj.set(fieldKey, HRDateTimeUtils.parseDate(String.valueOf(fieldValue)));
            }
        } catch (ParseException e) {
            LOGGER.error("日期转换错误,", e);
            // The message puts the rejected value into the localized text so the user can find the
            // bad cell.
            String msg = String.format(ResManager.loadKDString("日期转换错误。无效值为：“%s”。",
                    "HReportImportUtil_1", "hrmp-hrptmc-business", new Object[] {}), fieldValue);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * Used for DateTimeProp fields. It follows the same steps as parsePropData, including skipping
     * empty values and logging parse failures to the row.
     */
    public static void parseTimePropData(String fieldKey, Object fieldValue, DynamicObject dyObj,
                                     ImportLogger importLogger, Integer rowNum) {
        // Like parsePropData, the value is parsed with HRDateTimeUtils.parseDate.
        try {
            if (Objects.nonNull(fieldValue) && HRStringUtils.isNotEmpty(fieldValue.toString())) {
                dyObj.set(fieldKey, HRDateTimeUtils.parseDate(String.valueOf(fieldValue)));
            }
        } catch (ParseException e) {
            LOGGER.error("日期转换错误,", e);
            String msg = String.format(ResManager.loadKDString("日期转换错误。无效值为：“%s”。",
                    "HReportImportUtil_1", "hrmp-hrptmc-business", new Object[] {}), fieldValue);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * 属性赋值
     * @param rowNum      当前行号
     * @param dynamicObject 模型
     * @param prop        属性
     * @param importLogger 错误日志
     * @param rowData 当前行数据
     * @param isEntry 是否分录属性
     */
    public static void initDynamicObjValues(int rowNum, DynamicObject dynamicObject, IDataEntityProperty prop,
                                            ImportLogger importLogger, JSONObject rowData, boolean isEntry) {
        // 注意有分录和没有分录要分开处理
        if (prop instanceof EntryProp) {
            // An entry cell holds a compressed JSON array of entry rows. Any failure here, whether
            // from decompressing, parsing or the cast to JSONArray, logs one error for the whole
            // cell. Entry rows added before the failure stay in the collection.
            try {
                // 解压（超长单元格导出时被压缩）
                JSONArray jsonArray = (JSONArray) JSON.parse(GzipCompress.decompressFromString(rowData.getString(prop.getName())));
                // A null parse result leaves the entry collection untouched.
                if (jsonArray != null) {
                    DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection(prop.getName());
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject rowSubData = jsonArray.getJSONObject(i);
                        DynamicObjectType entryType = entryCollection.getDynamicObjectType();
                        // Each array element becomes a new row appended to the existing entry
                        // collection.
                        DynamicObject entryItem = entryCollection.addNew();
                        for (IDataEntityProperty p : entryType.getProperties()) {
                            // Only properties named as keys in the entry's JSON are filled,
                            // through a recursive call with isEntry true; all other properties
                            // keep their defaults.
                            if (rowSubData.containsKey(p.getName())) {
                                initDynamicObjValues(rowNum, entryItem, p, importLogger, rowSubData, true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("分录json解析错误,", e);
                String msg = String.format(ResManager.loadKDString("JSON解析错误，无效值为:%s。",
                        "HReportImportUtil_2", "hrmp-hrptmc-business", new Object[] {}), rowData.get(prop.getName()));
                importLogger.log(rowNum, msg);
            }
            // The return keeps entry properties out of the scalar handling below.
            return;
        }

        // Only string values are decompressed. Numbers, booleans and already-parsed JSON values
        // are used as they are.
        Object rowDataVal = rowData.get(prop.getName());
        if (rowDataVal instanceof String) {
            // 解压
            rowDataVal = GzipCompress.decompressFromString((String) rowDataVal);
        }

        try {
            // A multi-language value is accepted either as an object mapping language code to
            // text, or as an array of {lan, value} pairs. Any other type, including null, leaves
            // the field unchanged without an error.
            if (prop instanceof MuliLangTextProp) {
                if (rowDataVal instanceof JSONObject) {
                    Map<String, String> multiProperty = (Map<String, String>) rowDataVal;
                    dynamicObject.set(prop.getName(), LocaleString.fromMap(multiProperty));
                } else if (rowDataVal instanceof JSONArray) {
                    JSONArray multiProperty = (JSONArray) rowDataVal;
                    LocaleString multiPropertyLocale = transMultiField(multiProperty);
                    dynamicObject.set(prop.getName(), multiPropertyLocale);
                }
            } else if (prop instanceof TextProp || prop instanceof LargeTextProp || prop instanceof VarcharProp ||
                    prop instanceof ComboProp || prop instanceof BooleanProp) {
                // Text, combo and boolean values are stored raw. A combo value is not mapped from
                // display text here; getEnumFieldValue does that mapping separately.
                dynamicObject.set(prop.getName(), rowDataVal);
            } else if (prop instanceof DecimalProp) {
                // An empty decimal cell is skipped. "12.50" becomes BigDecimal 12.50, while
                // non-numeric text throws NumberFormatException, which the catch below logs for
                // this row.
                Object fieldValue = rowDataVal;
                if (Objects.nonNull(fieldValue) && HRStringUtils.isNotEmpty(fieldValue.toString())) {
                    dynamicObject.set(prop.getName(), new BigDecimal(String.valueOf(fieldValue)));
                }
            } else if (prop instanceof DateProp) {
                // Date and date-time parsing log their own errors, so those failures never reach
                // the outer catch.
                parsePropData(prop.getName(), rowDataVal, dynamicObject, importLogger, rowNum);
            } else if (prop instanceof DateTimeProp) {
                parseTimePropData(prop.getName(), rowDataVal, dynamicObject, importLogger, rowNum);
            } else if (prop instanceof CreaterProp || prop instanceof ModifierProp) {
                // 创建人、修改人不导入
            } else if (prop instanceof BasedataProp) {
                // 权限对象特殊处理
                if (HRStringUtils.equalsIgnoreCase("permobj", prop.getName())) {
                    // For "permobj" the value is taken as an id in hbp_entityobject and is set
                    // only when such a record exists; otherwise an error is logged. The return
                    // skips the general base-data conversion.
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_entityobject");
                    QFilter idFilter = new QFilter("id", "=", rowDataVal);
                    if (helper.isExists(idFilter)) {
                        dynamicObject.set(prop.getName(), rowDataVal);
                    } else {
                        String msg = String.format(ResManager.loadKDString("属性解析错误。无效值为：“%s”。",
                                "HReportImportUtil_3", "hrmp-hrptmc-business", new Object[] {}), rowDataVal);
                        importLogger.log(rowNum, msg);
                    }
                    return;
                }

                // All other base data is converted from the raw row value, not from the
                // decompressed rowDataVal.
                transferBaseDataProp(rowData, dynamicObject, prop);
            } else if (prop instanceof MulBasedataProp) {
                // Reads the decompressed value as a JSON array; each element becomes a new row
                // appended after any rows already in the collection.
                JSONArray jsonArray = (JSONArray) JSON.parse(GzipCompress.decompressFromString(rowData.getString(prop.getName())));
                // The compressed cell is parsed as a JSON array of rows. A null result leaves the
                // collection as it was.
                if (jsonArray != null) {
                    MulBasedataProp multiProp = (MulBasedataProp)prop;
                    DynamicObjectCollection multiCollection = dynamicObject.getDynamicObjectCollection(multiProp);
                    DynamicObjectType multiDyObjType = multiCollection.getDynamicObjectType();
                    int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject rowSubData = jsonArray.getJSONObject(i);
                        DynamicObject multiDy = new DynamicObject(multiDyObjType);
                        for(IDataEntityProperty p :multiDyObjType.getProperties()) {
                            if (rowSubData.containsKey(p.getName())
                                    && HRStringUtils.equalsIgnoreCase(p.getName(), "fbasedataid")) {
                                // The "fbasedataid" key is turned into a base-data object of the
                                // property's complex type that carries only the given id.
                                DynamicObject instance = (DynamicObject)multiProp.getComplexType().createInstance();
                                instance.set("id", rowSubData.get(p.getName()));
                                multiDy.set("fbasedataid", instance);
                            } else if (rowSubData.containsKey(p.getName())){
                                // Any other key present in the row is copied to the same-named
                                // property unchanged.
                                multiDy.set(p.getName(), rowSubData.get(p.getName()));
                            }
                        }
                        multiCollection.add(multiDy);
                    }
                }
            } else {
                // Property types not handled above get the decompressed value assigned directly.
                dynamicObject.set(prop.getName(), rowDataVal);
            }
        } catch (Exception e) {
            // Failures from any branch above are logged against this row with the decompressed
            // value, and processing goes on with the next property.
            LOGGER.error("属性解析错误,", e);
            String msg = String.format(ResManager.loadKDString("属性解析错误。无效值为：“%s”。",
                    "HReportImportUtil_3", "hrmp-hrptmc-business", new Object[] {}), rowDataVal);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * 转换基础数据属性值
     * @param rowData 行数据
     * @param dynamicObject 当前实体数据
     * @param prop 字段
     */
    private static void transferBaseDataProp(JSONObject rowData, DynamicObject dynamicObject, IDataEntityProperty prop) {
        // 基础数据
        Object baseDataStr = rowData.get(prop.getName());
        // A null or empty cell leaves the base-data field unchanged.
        if (Objects.isNull(baseDataStr) || HRStringUtils.isEmpty(baseDataStr.toString())) {
            return;
        }
        // The cell is expected as number and name joined by "ε". For example, "A01εHead Office"
        // splits into "A01" and "Head Office"; parts after the second are ignored.
        String[] baseDataArr = baseDataStr.toString().split("ε");
        // Without the separator, the whole cell value is set as is.
        if (baseDataArr.length < 2) {
            dynamicObject.set(prop.getName(), baseDataStr);
        } else {
            // 创建组织
            if (HRStringUtils.equalsIgnoreCase(prop.getName(), "createorg")) {
                // For "createorg" a new, unsaved bos_org object with only number and name is
                // built; no stored organisation is looked up.
                HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
                DynamicObject dyObj = helper.generateEmptyDynamicObject();
                dyObj.set("number", baseDataArr[0]);
                dyObj.set("name", baseDataArr[1]);
                dynamicObject.set(prop.getName(), dyObj);
                return;
            }
            QFilter numberFilter = new QFilter("number", "=", baseDataArr[0]);
            QFilter nameFilter = new QFilter("name", "=", baseDataArr[1]);
            String baseDataEntityId = ((BasedataProp) prop).getBaseEntityId();
            // Other base data is looked up by both number and name in the property's base entity,
            // loading only the id.
            DynamicObject dyObj = BusinessDataServiceHelper.loadSingle(baseDataEntityId, "id", new QFilter[]{numberFilter, nameFilter});
            // When no record matches both number and name, the field stays unchanged and nothing
            // is logged.
            if (dyObj != null) {
                dynamicObject.set(prop.getName(), dyObj.getLong("id"));
            }
        }
    }

    /**
     * 所有字段值查询
     * @param entityNumber 单据标识
     * @return 选择字段
     */
    public static String buildProperties(String entityNumber) {
        // For example, a main entity "x" with fields id and number, plus an entry "entry" with
        // field seq, gives "id,number,entry.seq".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder selectProperties = new StringBuilder();
        // Property names containing "_id" are left out; for entities other than the main one, the
        // entity key and a dot are put in front of each name.
        for (Map.Entry<String, EntityType> entityType : mainEntityType.getAllEntities().entrySet()) {
            String entityKey = entityType.getKey();
            String fields;
            // 过滤字段
            if (HRStringUtils.equalsIgnoreCase(entityNumber, entityKey)) {
                fields = entityType.getValue().getProperties().stream()
                        .filter(o -> o.getName().indexOf("_id") < 0).map(IMetadata::getName).collect(Collectors.joining(","));
            } else {
                // 查询分录字段
                fields = entityType.getValue().getProperties().stream()
                        .filter(o -> o.getName().indexOf("_id") < 0)
                        .map(o -> entityKey + "." + o.getName()).collect(Collectors.joining(","));
            }
            // A comma is added only between non-empty parts, so an entity with no kept fields
            // leaves no empty slot in the list.
            if (selectProperties.length() > 0 && !fields.isEmpty()) {
                selectProperties.append(",");
            }
            selectProperties.append(fields);
        }
        return selectProperties.toString();
    }

    /**
     * 数据查重
     * @param allPreData 全部预览数据
     * @param allExistData 全部已存在数据
     */
    public static void queryExistData(Map<String, List<DynamicObject>> allPreData,
                                      Map<String, List<DynamicObject>> allExistData) {
        // Each preview entity key runs its own query. The filter starts as id IN the preview ids
        // and is then widened or replaced according to the key. The matches are stored in
        // allExistData under the same key.
        allPreData.entrySet().stream().forEach(entry ->
        {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            List<Long> idList = dynamicObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", idList);
            // Entities that have a sheet in HREXPImpEnum also match on number or name, so stored
            // records with a different id but the same number or name are found too.
            if (HREXPImpEnum.getSheetByNumber(entry.getKey()) != null) {
                List<String> numberList = dynamicObjectList.stream().map(dyObj -> dyObj.getString("number")).collect(Collectors.toList());
                QFilter numberFilter = new QFilter("number", "in", numberList);
                idFilter.or(numberFilter);
                List<String> nameList = dynamicObjectList.stream().map(dyObj -> dyObj.getString("name")).collect(Collectors.toList());
                QFilter nameFilter = new QFilter("name", "in", nameList);
                idFilter.or(nameFilter);
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_reportpreindex")) {
                List<Long> reportIdList = dynamicObjectList.stream().map(dyObj -> dyObj.getLong("report")).collect(Collectors.toList());
                List<Long> preIndexIdList = dynamicObjectList.stream().map(dyObj -> dyObj.getLong("preindex")).collect(Collectors.toList());
                // For pre-index links the id filter is replaced by report IN the reports AND
                // preindex IN the pre-indexes. This matches any combination of the listed values,
                // not only the imported pairs.
                idFilter = new QFilter("report", "in",reportIdList);
                idFilter.and(new QFilter("preindex", "in", preIndexIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjqueryfield")
                    && allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null) {
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
                List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                // Analysis-object child records also match when their anobj is one of the analysis
                // objects in this same import.
                idFilter.or(new QFilter("anobj", "in", anObjIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjpivot")
                    && allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null) {
                // 分析透视表
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
                List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                idFilter.or(new QFilter("anobj", "in", anObjIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_calculatefield")
                    && allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null) {
                // 分析计算字段
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
                List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                idFilter.or(new QFilter("anobj", "in", anObjIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjgroupfield")
                    && allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null) {
                // 分析分组字段
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
                List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                idFilter.or(new QFilter("anobj", "in", anObjIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjsidebar")
                    && allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null) {
                // 分析侧边栏
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
                List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                idFilter.or(new QFilter("anobj", "in", anObjIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_customsort")
                    && allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber()) != null) {
                // 自定义排序
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
                List<Long> rptManageIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                // Custom sorts are linked to report management through "rptmanage", while report
                // jumps use the "report" field.
                idFilter.or(new QFilter("rptmanage", "in", rptManageIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_reportjump")
                    && allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber()) != null) {
                // 报表跳转
                List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
                List<Long> rptManageIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                idFilter.or(new QFilter("report", "in", rptManageIdList));
            } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), HREXPImpEnum.WORKREPORT.getNumber())
                    && allPreData.get(HREXPImpEnum.WORKREPORT.getNumber()) != null) {
                // 新增数据的key从已有最大值依次递增，避免key重复
                try {
                    // New work-report rows get keys that continue after the largest stored key for
                    // the same report management ids. For example, a stored maximum of 5 and two
                    // new rows give keys 6 and 7. Rows whose id is already stored keep their key,
                    // and with no stored rows no key is changed.
                    List<DynamicObject> list = allPreData.get(HREXPImpEnum.WORKREPORT.getNumber());
                    List<Long> rptManageIdList = list.stream().map(dyObj -> dyObj.getLong("rptmanage")).collect(Collectors.toList());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
                    DynamicObject[] dynamicObjectArray = helper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("rptmanage", "in", rptManageIdList)
                    });
                    List<Integer> keys = Arrays.stream(dynamicObjectArray).map(dyObj -> dyObj.getInt("key")).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(keys)) {
                        Integer max = Collections.max(keys);
                        List<Long> ids = Arrays.stream(dynamicObjectArray).map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                        for(DynamicObject dyObj : list) {
                            Long id = dyObj.getLong("id");
                            if(!ids.contains(id)) {
                                dyObj.set("key", max = max + 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while numbering keys is only logged; the existence query below
                    // still runs for this entity.
                    LOGGER.error(e);
                }
            }
            // Stored rows matching the filter replace any earlier value for this key in
            // allExistData.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            DynamicObject[] existData = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
            allExistData.put(entry.getKey(), Arrays.asList(existData));
        }
        );
        // Child records are added only after every preview key has been queried.
        buildCoverData(allPreData, allExistData);
    }

    /**
     * 查询覆盖更新的数据
     * @param allPreData 全部预览数据
     * @param allExistData 全部已存在数据
     */
    private static void buildCoverData(Map<String, List<DynamicObject>> allPreData,
                                       Map<String, List<DynamicObject>> allExistData) {
        // 分析侧边栏
        if (allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null
                && allPreData.get("hrptmc_anobjsidebar") == null) {
            // When analysis objects are imported without a sidebar sheet, the stored sidebar rows
            // of those objects are still loaded. They are kept only when at least one exists.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjsidebar");
            List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
            List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("anobj", "in", anObjIdList);
            DynamicObject[] existData = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (existData != null && existData.length > 0) {
                allExistData.put("hrptmc_anobjsidebar", Arrays.asList(existData));
            }

        }
        // 分析透视表
        if (allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()) != null
                && allPreData.get("hrptmc_anobjpivot") == null) {
            // Pivot tables are handled the same way: stored rows are loaded by anobj when the
            // import has analysis objects but no pivot sheet.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_anobjpivot");
            List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
            List<Long> anObjIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("anobj", "in", anObjIdList);
            DynamicObject[] existData = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (existData != null && existData.length > 0) {
                allExistData.put("hrptmc_anobjpivot", Arrays.asList(existData));
            }

        }

        // 自定义排序
        if (allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber()) != null
                && allPreData.get("hrptmc_customsort") == null) {
            // Custom sorts of imported report management records are loaded by rptmanage when the
            // import has no custom-sort sheet.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_customsort");
            List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
            List<Long> rptManageIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("rptmanage", "in", rptManageIdList);
            DynamicObject[] existData = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (existData != null && existData.length > 0) {
                allExistData.put("hrptmc_customsort", Arrays.asList(existData));
            }
        }
        // 报表跳转
        if (allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber()) != null
                && allPreData.get("hrptmc_reportjump") == null) {
            // Report jumps are loaded through the "report" field when the import has report
            // management records but no report-jump sheet.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportjump");
            List<DynamicObject> analyseObjectList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
            List<Long> rptManageIdList = analyseObjectList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("report", "in", rptManageIdList);
            DynamicObject[] existData = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (existData != null && existData.length > 0) {
                allExistData.put("hrptmc_reportjump", Arrays.asList(existData));
            }
        }
    }
    
    /**
     * 查询当前启用的语言
     */
    private static void setCurrentEnabledLan() {
		// Only languages with enabledlang "1" are loaded. Their "number" is the language code that
		// getEnumValueInLan uses to read combo item names.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("inte_enabledlanguage");
		currentLanCol = helper.queryOriginalCollection("name, number", new QFilter[] {
				new QFilter("enabledlang", "=", "1")
		});
	}
}
