/*
 * Reads and writes group-field definitions stored in the hrptmc_anobjgroupfield entity, where each
 * definition sorts the values of one query field or one calculated field into named group items,
 * any of which may be flagged as a catch-all. Loading goes through assembleGroupField, which works
 * out the group type (enum, baseData, datetime or number) and rewrites each stored item condition
 * from comma-joined ids into a JSON list of id/name pairs. Saving, filter building and expression
 * building all call transferItemConditionForSave to turn that JSON back into ids. From the loaded
 * models the service builds QFilter conditions for selected group items, either "in" or "not in";
 * the catch-all item stands for the complement of all other items. It also builds a nested IF
 * expression that becomes a string-valued calculated field. All callers share one lazily created
 * instance and one static helper bound to the entity.
 */
package kd.hr.hrptmc.business.anobj;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.repdesign.info.AnObjDetailInfo;
import kd.hr.hrptmc.common.constant.anobj.AnObjGroupFieldConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;

/**
 * Raw and unchecked warnings are suppressed because the JSON parsing below yields untyped maps and
 * lists that are cast straight to typed Lists and Maps.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class AnObjGroupFieldService implements AnObjGroupFieldConstants {

    // Volatile is needed for the double-checked locking in getInstance, so another thread can
    // never see a reference to a half-built instance.
    private static volatile AnObjGroupFieldService service = null;

    // Every load, query, save and delete of group-field rows in this class goes through this one
    // helper bound to the group-field entity.
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrptmc_anobjgroupfield");

    private static final Log LOGGER = LogFactory.getLog(AnObjGroupFieldService.class);

    private AnObjGroupFieldService() {
        //初始化
    }

    // The second null check inside the lock stops two threads that both passed the first check
    // from each creating an instance.
    public static AnObjGroupFieldService getInstance() {
        if (service == null) {
            synchronized (AnObjGroupFieldService.class) {
                if (service == null) {
                    service = new AnObjGroupFieldService();
                }
            }
        }
        return service;
    }

    /**
     * 将分组字段的枚举项赋到值域筛选bo里面
     * @param anObjInfo
     * @param filterBo
     * @param textFilterRange
     * @param customParams
     * @param list
     */
    public void addGroupFieldEnumsToFilterBo(AnObjDetailInfo anObjInfo, FilterBo filterBo,
                                             String textFilterRange, Map<String, Object> customParams,
                                             List<ComboItem> list) {
        String[] split = textFilterRange.split(",");
        // The flag is read as a nullable Boolean, so a missing key and false both lead to the live
        // lookup by group field id.
        Boolean isVersion = (Boolean)customParams.get("isVersion");
        List<Map<String, Object>> groupFieldEnums;
        //版本数据从分析对象信息中取分组枚举，否则实时查询
        if (isVersion != null && isVersion) {
            // For version data the group field is looked up inside the analysis object snapshot,
            // matching its number against the filter's field alias, so no database read happens.
            groupFieldEnums = this.getGroupFieldEnums(anObjInfo, filterBo.getFieldAlias());
        } else {
            // The filter carries the group field id as a string; it must parse as a long. The
            // definition is then reloaded from the database, so it reflects the latest saved
            // items.
            groupFieldEnums = this.getGroupFieldEnums(Long.parseLong(filterBo.getGroupFieldId()));
        }
        //按值域过滤枚举
        if (HRStringUtils.isNotEmpty(textFilterRange)) {
            // The range is a comma-separated list of group item numbers, and the match is exact.
            // Example: items A, B and C with range "A,C" give combo items A and C, in item order
            // rather than range order.
            List<String> rangeNumbers = Arrays.asList(split);
            for (Map<String, Object> groupFieldEnum : groupFieldEnums) {
                String number = (String) groupFieldEnum.get("number");
                if (rangeNumbers.contains(number)) {
                    // The name is cast back to LocaleString because buildGroupFieldEnumMaps stores
                    // the item's LocaleString under "name".
                    list.add(new ComboItem((LocaleString) groupFieldEnum.get("name"),
                            (String) groupFieldEnum.get("number")));
                }
            }
        } else {
            // With an empty range every group item becomes a combo item.
            for (Map<String, Object> groupFieldEnum : groupFieldEnums) {
                list.add(new ComboItem((LocaleString) groupFieldEnum.get("name"),
                        (String) groupFieldEnum.get("number")));
            }
        }
    }

    // Loads the group fields fresh by id and maps each group field number to its items as
    // ValueMapItems. The item number is the value and the image is an empty string. The name is
    // copied into a new LocaleString from the current-locale text only.
    public Map<String, List<ValueMapItem>> getGroupFieldEnumsForReport(List<Long> groupFieldIds,
                                                                       List<QueryFieldBo> loadQueryFields){
        //实时获取最新的分组
        List<AnObjGroupField> groupFields = getGroupFields(groupFieldIds, loadQueryFields);
        Map<String, List<ValueMapItem>> groupFieldMap = Maps.newHashMapWithExpectedSize(16);
        for (AnObjGroupField groupField : groupFields) {
            List<AnObjGroupField.GroupItem> group = groupField.getGroup();
            List<ValueMapItem> valueMapItems = Lists.newArrayListWithExpectedSize(group.size());
            for (AnObjGroupField.GroupItem groupItem : group) {
                ValueMapItem valueMapItem = new ValueMapItem("", groupItem.getItemNumber(),
                        new LocaleString(groupItem.getItemName().getLocaleValue()));
                valueMapItems.add(valueMapItem);
            }
            // Keyed by group field number, so if two loaded fields share a number, the one later
            // in index order replaces the earlier.
            groupFieldMap.put(groupField.getNumber(), valueMapItems);
        }
        return groupFieldMap;
    }

    /**
     * 获取分组字段的枚举项
     * @param anObjInfo
     * @param fieldAlias
     */
    public List<Map<String, Object>> getGroupFieldEnums(AnObjDetailInfo anObjInfo, String fieldAlias) {
        // This empty list is returned when no group field of the analysis object has a number
        // equal to the alias.
        List<Map<String, Object>> groupFieldEnums = Lists.newArrayListWithExpectedSize(10);
        //查询当前字段下的枚举值
        List<AnObjGroupField> anObjGroupFields = anObjInfo.getAnObjGroupFields();
        // findAny is used, so if several group fields share the alias, which one is returned is
        // not fixed.
        Optional<AnObjGroupField> groupField = anObjGroupFields.stream()
                .filter(field -> HRStringUtils.equals(field.getNumber(), fieldAlias))
                .findAny();
        return groupField.map(this::buildGroupFieldEnumMaps).orElse(groupFieldEnums);
    }

    /**
     * 获取分组字段的枚举项
     * @param groupFieldId
     * @return
     */
    public List<Map<String, Object>> getGroupFieldEnums(long groupFieldId) {
        // getGroupField returns null for id 0 without touching the database.
        AnObjGroupField groupField = this.getGroupField(groupFieldId);
        return buildGroupFieldEnumMaps(groupField);
    }

    // Produces one map per group item, in item order, holding the item's LocaleString under "name"
    // and its item number under "number".
    private List<Map<String, Object>> buildGroupFieldEnumMaps(AnObjGroupField groupField) {
        List<Map<String, Object>> groupFieldEnums = Lists.newArrayListWithExpectedSize(10);
        List<AnObjGroupField.GroupItem> group = groupField.getGroup();
        for (AnObjGroupField.GroupItem groupItem : group) {
            Map<String, Object> groupItemMap = Maps.newHashMapWithExpectedSize(16);
            groupItemMap.put("name", groupItem.getItemName());
            groupItemMap.put("number", groupItem.getItemNumber());
            groupFieldEnums.add(groupItemMap);
        }
        return groupFieldEnums;
    }

    /**
     * 获取分组字段的过滤条件
     * @param groupFieldInfo
     * @param groupFields
     * @param isEqual
     * @return
     */
    public List<QFilter> getGroupFieldQFilter(List<Map<Long, String>> groupFieldInfo,
                                              List<AnObjGroupField> groupFields,
                                              boolean isEqual) {
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(10);
        // With no selections there is nothing to filter on, so the group field list is not even
        // indexed.
        if (groupFieldInfo.isEmpty()) {
            return qFilterList;
        }
        // Group field ids are strings on the model and are parsed to Long so they match the map
        // keys of the selection info; two models with the same id make toMap throw
        // IllegalStateException.
        Map<Long, AnObjGroupField> groupFieldMap = groupFields
                .stream()
                .collect(Collectors.toMap(field -> Long.valueOf(field.getId()), Function.identity()));
        // Each map may hold several group field ids, each with a comma-separated list of selected
        // item numbers, and each entry yields at most one filter.
        for (Map<Long,String> groupFieldInfoMap : groupFieldInfo) {
            for (Map.Entry<Long,String> groupFieldInfoEntry : groupFieldInfoMap.entrySet()) {
                Long groupFieldId = groupFieldInfoEntry.getKey();
                AnObjGroupField groupField = groupFieldMap.get(groupFieldId);
                String selectIds = groupFieldInfoEntry.getValue();
                QFilter groupFieldQFilter = this.getGroupFieldQFilter(selectIds, groupField, isEqual);
                // A null result means none of the selected numbers matched an item of that group
                // field, so that entry adds no condition.
                if (groupFieldQFilter != null) {
                    qFilterList.add(groupFieldQFilter);
                }
            }
        }
        return qFilterList;
    }

    /**
     * 根据分组项名称获取分组项编码
     * @param groupItemName
     * @param groupField
     * @return
     */
    public String findGroupItemIdByName(String groupItemName, AnObjGroupField groupField){
        // The match is against each item's current-locale name only.
        List<AnObjGroupField.GroupItem> group = groupField.getGroup();
        Optional<AnObjGroupField.GroupItem> any = group.stream()
                .filter(groupItem ->
                        HRStringUtils.equals(groupItemName, groupItem.getItemName().getLocaleValue()))
                .findAny();
        if (any.isPresent()){
            return any.get().getItemNumber();
        }
        // When no item has that name, the input comes back unchanged, so a value that is already
        // an item number passes through as is.
        return groupItemName;
    }


    /**
     * 获取单个分组的过滤条件
     * @param selectIds 选择的枚举数据
     * @param groupField 分组枚举字段
     * @return
     */
    public QFilter getGroupFieldQFilter(String selectIds, AnObjGroupField groupField) {
        // Defaults to the "equals" sense: rows must fall into one of the selected items.
        return getGroupFieldQFilter(selectIds, groupField, true);
    }

    /**
     * 获取单个分组的过滤条件
     * @param selectIds 选择的枚举数据
     * @param groupField 分组枚举字段
     * @param isEqual 是否取等
     * @return
     */
    public QFilter getGroupFieldQFilter(String selectIds, AnObjGroupField groupField, boolean isEqual) {
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        List<String> groupItemIds = Lists.newArrayListWithCapacity(10);
        // Splits the selection into item numbers, for example "A,C" becomes A and C; a value
        // without a comma is taken as one number.
        if (selectIds.contains(",")) {
            String[] split = selectIds.split(",");
            groupItemIds.addAll(Arrays.stream(split).collect(Collectors.toList()));
        } else {
            groupItemIds.add(selectIds);
        }
        //去除空的项目 InSQL条件中如果有为空的项目，会用坏整条SQL语句
        groupItemIds.remove("");
        // Collects every item number of the field and then removes the selected ones; numbers that
        // are not items of this field are simply ignored here. Example: items A, B and C with
        // selection "C,A,B" leave the set empty, so the equal case returns 1=1.
        Set<String> allGroupItemIds = groupField.getGroup().stream()
                .map(AnObjGroupField.GroupItem::getItemNumber).collect(Collectors.toSet());
        groupItemIds.forEach(allGroupItemIds::remove);
        //选择的分组项是否覆盖全部分组项，覆盖则不按分组项设置过滤条件
        if (allGroupItemIds.isEmpty()){
            //如果是取等则相当于无需筛选，如果是取不等，则相当于筛选的条件是分组枚举为空
            if (isEqual){
                return QFilter.of("1=1");
            }else {
                return QFilter.of("1!=1");
            }
        }
        //处理所有分组项的过滤
        this.handleGroupItemQFilter(groupField, groupItemIds, qFilterList, isEqual);
        //合并过滤条件，取等时取并集，取不等时取交集
        QFilter resultQFilter = null;
        // The first filter becomes the accumulator and is changed in place by or/and. Example:
        // selecting A and C gives fA or fC when equal, and notA and notC when not equal. If no
        // filters were built, null is returned.
        for (QFilter qFilter : qFilterList) {
            if (resultQFilter == null) {
                resultQFilter = qFilter;
            } else {
                if (isEqual) {
                    resultQFilter.or(qFilter);
                } else {
                    resultQFilter.and(qFilter);
                }
            }
        }
        return resultQFilter;
    }

    /**
     * 封装处理分组项的过滤
     * @param groupField
     * @param groupItemIds
     * @param qFilterList
     * @param isEqual
     */
    private void handleGroupItemQFilter(AnObjGroupField groupField, List<String> groupItemIds,
                                                   List<QFilter> qFilterList, boolean isEqual) {
        // For a field group this is the query field alias, and for a calculated group it is the
        // calculated field number.
        String fieldAlias = getFieldAlias(groupField);
        // A selected number that matches no group item is skipped without error.
        for (String groupItemId : groupItemIds) {
            groupField.getGroup().stream()
                    .filter(groupItem -> HRStringUtils.equals(groupItemId, groupItem.getItemNumber()))
                    .findAny()
                    .ifPresent(groupItem -> {
                        //兜底处理分组
                        if (groupItem.getUnGroupItem() != null && groupItem.getUnGroupItem()) {
                            // A catch-all item has no condition of its own; it is expressed as the
                            // negation of all the other items.
                            this.handleUnGroupItemQFilter(groupField, qFilterList, isEqual);
                        } else {
                            String itemCondition = groupItem.getItemCondition();
                            String type = groupField.getType();
                            // Starts as 1=1, which is what gets added if the type matches none of
                            // the four cases.
                            QFilter qFilter = QFilter.of("1=1");
                            switch (type) {
                                case "enum":
                                    // The model holds the condition as a JSON list of id/name
                                    // pairs; this turns it into "v1,v2" so it can be split into
                                    // the enum values.
                                    itemCondition = transferItemConditionForSave(groupField, itemCondition);
                                    String[] enums = itemCondition.split(",");
                                    if (isEqual) {
                                        qFilter = new QFilter(fieldAlias, "in", enums);
                                    } else {
                                        qFilter = new QFilter(fieldAlias, "not in", enums);
                                    }
                                    break;
                                case "baseData":
                                    List<Object> ids = Lists.newArrayListWithExpectedSize(10);
                                    //基础档案中存的不是id，而是id和name对象json
                                    itemCondition = transferItemConditionForSave(groupField, itemCondition);
                                    String[] baseDataIds = itemCondition.split(",");
                                    // Base-data conditions hold record ids, so the last alias
                                    // segment is swapped for id, for example "dept.name" becomes
                                    // "dept.id". The alias must contain a dot.
                                    String fieldIdAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf('.')) + ".id";
                                    for (String baseDataId : baseDataIds) {
                                        // Ids stay strings only when the base-data id type is
                                        // "string"; otherwise each one goes through Long.valueOf,
                                        // which throws NumberFormatException on non-numeric text.
                                        if (HRStringUtils.equals(groupField.getAnObjField().getBaseDataIdType(), "string")) {
                                            ids.add(baseDataId);
                                        } else {
                                            ids.add(Long.valueOf(baseDataId));
                                        }
                                    }
                                    if (isEqual) {
                                        qFilter = new QFilter(fieldIdAlias, "in", ids);
                                    } else {
                                        qFilter = new QFilter(fieldIdAlias, "not in", ids);
                                    }
                                    break;
                                case "datetime":
                                    // The datetime condition is a JSON array of two date strings
                                    // [start, end]. In the equal sense both bounds are inclusive.
                                    String[] dateArr = JSON.parseObject(itemCondition, String[].class);
                                    try {
                                        if (isEqual) {
                                            qFilter = new QFilter(fieldAlias, ">=", HRDateTimeUtils.parseDate(dateArr[0]));
                                            qFilter.and(new QFilter(fieldAlias, "<=", HRDateTimeUtils.parseDate(dateArr[1])));
                                        } else {
                                            // The not-equal sense is the exact complement: before
                                            // start or after end.
                                            qFilter = new QFilter(fieldAlias, "<", HRDateTimeUtils.parseDate(dateArr[0]));
                                            qFilter.or(new QFilter(fieldAlias, ">", HRDateTimeUtils.parseDate(dateArr[1])));
                                        }

                                    } catch (ParseException e) {
                                        LOGGER.error(e);
                                    }
                                    break;
                                case "number":
                                    // The number condition is JSON
                                    // {"value":[v0,v1],"op":[op0,op1]}, meaning v0 op0 x and x op1
                                    // v1. Both values must be JSON strings holding integers,
                                    // because of the String cast and Long.valueOf.
                                    Map<String, Object> numMap = JSON.parseObject(itemCondition);
                                    List<Object> value = (List<Object>) numMap.get("value");
                                    List<Object> op = (List<Object>) numMap.get("op");
                                    if (isEqual) {
                                        // Example: value ["37","66"] and op ["<=","<"] give
                                        // getReversOp("<=", false) = ">=", so the filter is x >=
                                        // 37 and x < 66.
                                        qFilter = new QFilter(fieldAlias, getReversOp((String) op.get(0), false), Long.valueOf((String) value.get(0)));
                                        qFilter.and(new QFilter(fieldAlias, (String) op.get(1), Long.valueOf((String) value.get(1))));
                                    } else {
                                        // For the same example, getOpForUnGroupItem("<=") gives
                                        // "<" and getReversOp("<", true) gives ">=", so the filter
                                        // is x < 37 or x >= 66.
                                        qFilter = new QFilter(fieldAlias, getOpForUnGroupItem((String) op.get(0)), Long.valueOf((String) value.get(0)));
                                        qFilter.or(new QFilter(fieldAlias, getReversOp((String) op.get(1), true), Long.valueOf((String) value.get(1))));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Each matched non-catch-all item adds exactly one filter to the
                            // shared list.
                            qFilterList.add(qFilter);
                        }
                    });
        }
    }

    /**
     * 兜底项的过滤
     * @param groupField
     * @param qFilterList
     * @param isEqual
     */
    private void handleUnGroupItemQFilter(AnObjGroupField groupField, List<QFilter> qFilterList, boolean isEqual) {
        // Builds the catch-all condition from every non-catch-all item. In the equal sense each
        // item is negated and the results are ANDed, so the value falls into no item. In the
        // not-equal sense the items' own conditions are ORed. Example: enum items "a1" and "b1"
        // give not in (a1) and not in (b1).
        List<AnObjGroupField.GroupItem> group = groupField.getGroup();
        String fieldAlias = getFieldAlias(groupField);
        QFilter finalQFilter = null;
        for (AnObjGroupField.GroupItem groupItem : group) {
            // Catch-all items, including the one being handled, contribute nothing themselves.
            if (groupItem.getUnGroupItem() != null && groupItem.getUnGroupItem()) {
                continue;
            }
            String itemCondition = groupItem.getItemCondition();
            String type = groupField.getType();
            QFilter qFilter = null;
            switch (type) {
                case "enum":
                    itemCondition = transferItemConditionForSave(groupField, itemCondition);
                    String[] enums = itemCondition.split(",");
                    if (isEqual) {
                        // The senses are swapped relative to handleGroupItemQFilter, because here
                        // equal means outside every ordinary item.
                        qFilter = new QFilter(fieldAlias, "not in", enums);
                    } else {
                        qFilter = new QFilter(fieldAlias, "in", enums);
                    }
                    break;
                case "baseData":
                    List<Object> ids = Lists.newArrayListWithExpectedSize(10);
                    //基础档案中存的不是id，而是id和name对象json
                    itemCondition = transferItemConditionForSave(groupField, itemCondition);
                    String[] baseDataIds = itemCondition.split(",");
                    // As in the positive path, "dept.name" becomes "dept.id", so the alias must
                    // contain a dot.
                    String fieldIdAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf('.')) + ".id";
                    for (String baseDataId : baseDataIds) {
                        if (HRStringUtils.equals(groupField.getAnObjField().getBaseDataIdType(), "string")) {
                            ids.add(baseDataId);
                        } else {
                            ids.add(Long.valueOf(baseDataId));
                        }
                    }
                    if (isEqual) {
                        qFilter = new QFilter(fieldIdAlias, "not in", ids);
                    } else {
                        qFilter = new QFilter(fieldIdAlias, "in", ids);
                    }
                    break;
                case "datetime":
                    String[] dateArr = JSON.parseObject(itemCondition, String[].class);
                    try {
                        if (isEqual) {
                            // In the equal sense the row must lie outside [start, end]; in the
                            // not-equal sense it must lie inside it.
                            qFilter = new QFilter(fieldAlias, "<", HRDateTimeUtils.parseDate(dateArr[0]));
                            qFilter.or(new QFilter(fieldAlias, ">", HRDateTimeUtils.parseDate(dateArr[1])));
                        } else {
                            qFilter = new QFilter(fieldAlias, ">=", HRDateTimeUtils.parseDate(dateArr[0]));
                            qFilter.and(new QFilter(fieldAlias, "<=", HRDateTimeUtils.parseDate(dateArr[1])));
                        }

                    } catch (ParseException e) {
                        LOGGER.error(e);
                    }
                    break;
                case "number":
                    Map<String, Object> map = JSON.parseObject(itemCondition);
                    List<Object> value = (List<Object>) map.get("value");
                    List<Object> op = (List<Object>) map.get("op");
                    if (isEqual) {
                        // These are the same operator rewrites as in handleGroupItemQFilter, with
                        // the senses swapped. For value ["37","66"] and op ["<=","<"], equal gives
                        // x < 37 or x >= 66.
                        qFilter = new QFilter(fieldAlias, getOpForUnGroupItem((String) op.get(0)), Long.valueOf((String) value.get(0)));
                        qFilter.or(new QFilter(fieldAlias, getReversOp((String) op.get(1), true), Long.valueOf((String) value.get(1))));
                    } else {
                        qFilter = new QFilter(fieldAlias, getReversOp((String) op.get(0), false), Long.valueOf((String) value.get(0)));
                        qFilter.and(new QFilter(fieldAlias, (String) op.get(1), Long.valueOf((String) value.get(1))));
                    }
                    break;
                default:
                    break;
            }
            // The first item's filter becomes the accumulator and later ones are attached to it in
            // place.
            if (finalQFilter == null) {
                finalQFilter = qFilter;
            } else {
                //取求值条件的相反数
                if (isEqual) {
                    finalQFilter.and(qFilter);
                } else {
                    finalQFilter.or(qFilter);
                }
            }
        }
        //合并起来
        if (finalQFilter != null) {
            qFilterList.add(finalQFilter);
        }
    }

    /**
     * 取相反的操作符
     * @param op
     * @param withEqual 是否带等号
     * @return
     */
    private String getReversOp(String op, boolean withEqual) {
        // With withEqual false the comparison is mirrored so the value moves to the right side,
        // for example "37 < x" becomes "x > 37". With withEqual true it is negated, for example
        // not(x < 66) becomes x >= 66. Operators outside the four comparisons are returned
        // unchanged.
        if (HRStringUtils.equals(op, "<")) { return withEqual ? ">=" : ">";}
        if (HRStringUtils.equals(op, "<=")) { return withEqual ? ">" : ">=";}
        if (HRStringUtils.equals(op, ">")) { return withEqual ? "<=" : "<";}
        if (HRStringUtils.equals(op, ">=")) { return withEqual ? "<" : "<=";}
        return op;
    }

    /**
     * 兜底项使用的操作符，同方向并切换是否带等号
     * @param op
     * @return
     */
    private String getOpForUnGroupItem(String op) {
        // Negates "v op x" and rewrites it with x on the left: not(37 <= x) is x < 37, so "<="
        // maps to "<", and not(37 < x) is x <= 37.
        if (HRStringUtils.equals(op, "<")) { return "<=";}
        if (HRStringUtils.equals(op, "<=")) { return "<";}
        if (HRStringUtils.equals(op, ">")) { return ">=";}
        if (HRStringUtils.equals(op, ">=")) { return ">";}
        return op;
    }

    /**
     * 转换分组字段为查询结果字段
     * @param anObjCalculateFields
     * @param queryFields
     * @param groupField
     * @return
     */
    public CalculateFieldBo transferGroupField(List<CalculateFieldBo> anObjCalculateFields,
                                               List<QueryFieldBo> queryFields,
                                               AnObjGroupField groupField) {
        // The calculated field takes the group field's name and number, so report results are
        // keyed by the group field number.
        CalculateFieldBo calFieldBo = new CalculateFieldBo(groupField.getName(), groupField.getNumber());
        calFieldBo.setAnObjId(groupField.getAnObjId());
        String fieldType = groupField.getFieldType();
        //如果是字段分组
        if (HRStringUtils.equals(fieldType, "field")) {
            // A field group depends only on a raw query field, so it gets order 0.
            calFieldBo.setOrder(0);
            String fieldAlias = groupField.getAnObjField().getFieldAlias();
            // get() throws NoSuchElementException if the supplied query fields do not contain the
            // group field's alias.
            QueryFieldBo queryFieldBo = queryFields.stream()
                    .filter(field -> HRStringUtils.equals(field.getFieldAlias(), fieldAlias))
                    .findAny()
                    .get();
            List<String> refEntityFields = Lists.newArrayListWithExpectedSize(1);
            refEntityFields.add(fieldAlias);
            // For base data shown by .name or .number, the .id column is also referenced, because
            // the generated expression compares $…id$ values. Example: "dept.name" gives
            // references "dept.name" and "dept.id".
            boolean isBaseData = AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType())
                    && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"));
            if (isBaseData) {
                refEntityFields.add(fieldAlias.substring(0, fieldAlias.lastIndexOf('.')) + ".id");
            }
            calFieldBo.setRefEntityFields(refEntityFields);
        } else {
            CalculateFieldBo anObjCalField = groupField.getAnObjCalField();
            // Takes an order one higher than the referenced calculated field's order.
            calFieldBo.setOrder(anObjCalField.getOrder() + 1);
            List<CalculateFieldBo> refCalculateFields = Lists.newArrayListWithExpectedSize(1);
            // The referenced calculated field is matched by field number; with no match the
            // reference list stays empty.
            anObjCalculateFields.stream()
                    .filter(field -> HRStringUtils.equals(field.getFieldNumber(), anObjCalField.getFieldNumber()))
                    .findAny()
                    .ifPresent(refCalculateFields::add);
            calFieldBo.setRefCalculateFields(refCalculateFields);
        }
        //取结果值都按字符串来处理
        calFieldBo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
        calFieldBo.setSource("anobj");
        calFieldBo.setType("complex");
        calFieldBo.setSelected(true);
        calFieldBo.setGroupField(true);
        calFieldBo.setGroupFieldId(groupField.getId());
        // The IF expression is built last, from the group items and the field type.
        transferCalculateExpr(calFieldBo, groupField);
        return calFieldBo;
    }

    /**
     * 转换计算字段的表达式
     * 针对类似这样的分组情况
     * 1、男
     * 2、第三项
     * 3、勾选项（女）
     *====转换完： *IF($propertyNumber1$ = "12","女",*IF($propertyNumber2$<66 and $propertyNumber2$>37,"第三项","男"))===
     * 1、分组取值:对分组项的条件翻译，并拼接在一起
     * * * * *IF(条件, 分组项1, *IF(条件, 分组项2, *IF(条件, 分组项3, *IF(条件, 分组项4, 勾选的字段很多))))======
     * 每个条件是由分组项的 itemCondition 翻译过来的，至于如何翻译请看下面的分组过滤条件注释
     */
    private void transferCalculateExpr(CalculateFieldBo calFieldBo, AnObjGroupField groupField) {
        StringBuilder runExprSb = new StringBuilder();
        List<AnObjGroupField.GroupItem> group = groupField.getGroup();
        //先判断是否有勾选的兜底项
        Optional<AnObjGroupField.GroupItem> unGroupItemOp = group.stream()
                .filter(groupItem1 -> groupItem1.getUnGroupItem() != null && groupItem1.getUnGroupItem())
                .findFirst();
        // Reverses a copy of the group list: the last item's IF is written first and tested first,
        // while the group field keeps its own order.
        group = Lists.newArrayList(group);
        Collections.reverse(group);
        for (AnObjGroupField.GroupItem groupItem : group) {
            //排除勾选的兜底项
            if (groupItem.getUnGroupItem() != null && groupItem.getUnGroupItem()) {
                continue;
            }
            // Each ordinary item adds "IF(condition, "name", " and leaves its else branch open for
            // the next item.
            String itemCondition = groupItem.getItemCondition();
            //控件库格式的条件转换为逗号分隔的id
            itemCondition = transferItemConditionForSave(groupField, itemCondition);
            //====分组过滤条件如何翻译这边再补充一下=========================
            //====================================================
            //某项itemCondition为：===>
            // "[{"id":"2_jo4q0cys46r9","name":"人事"},{"id":"2_jo4q0qijybkf","name":"行政"}]"
            //翻译为：===>
            // 1、枚举/基础数据转换后= $propertyNumber$ = "2_jo4q0cys46r9" or $propertyNumber$ = "2_jo4q0qijybkf" ==>
            // 2、数字/年龄值域转换后= 37 <= $propertyNumber$ and $propertyNumber$ < 66 ==>
            // 3、日期值域转换后= DATEDIF("1669953148000", $propertyNumber$, "D") >= 0 and DATEDIF($propertyNumber$, "1669953010000", "D") >= 0
            //====================================================
            runExprSb.append("IF(");
            // Base-data ids compare against the .id column, for example $dept.id$=101 or
            // $dept.id$=102, and they are quoted when the id type is "string".
            if (HRStringUtils.equals(groupField.getType(), "baseData")) {
                String[] baseDataIds = itemCondition.split(",");
                String fieldAlias = groupField.getAnObjField().getFieldAlias();
                String fieldIdAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf('.')) + ".id";
                for (String baseDataId : baseDataIds) {
                    runExprSb.append("$").append(fieldIdAlias).append("$").append("=");
                    if (HRStringUtils.equals(groupField.getAnObjField().getBaseDataIdType(), "string")) {
                        runExprSb.append("\"").append(baseDataId).append("\"");
                    } else {
                        runExprSb.append(baseDataId);
                    }
                    runExprSb.append(" or ");
                }
                // Removes the trailing " or " (four characters) left by the last id.
                runExprSb.delete(runExprSb.length() - 4, runExprSb.length());
            } else if (HRStringUtils.equals(groupField.getType(), "enum")) {
                // Enum values are always quoted, for example $gender$="1" or $gender$="2".
                String[] enums = itemCondition.split(",");
                String fieldAlias = groupField.getAnObjField().getFieldAlias();
                for (String anEnum : enums) {
                    runExprSb.append("$").append(fieldAlias).append("$").append("=");
                    runExprSb.append("\"").append(anEnum).append("\"").append(" or ");
                }
                runExprSb.delete(runExprSb.length() - 4, runExprSb.length());
            } else if (HRStringUtils.equals(groupField.getType(), "datetime")) {
                // The two date strings become inclusive bounds through DATEDIF day differences,
                // start to field >= 0 and field to end >= 0.
                String[] dateArr = JSON.parseObject(itemCondition, String[].class);
                String fieldAlias = getFieldAlias(groupField);
                runExprSb.append("DATEDIF(").append("\"").append(dateArr[0]).append("\"").append(", ")
                        .append("$").append(fieldAlias).append("$").append(", ");
                runExprSb.append("\"").append("D").append("\"").append(")").append(" >= 0 and DATEDIF(")
                        .append("$").append(fieldAlias).append("$").append(", ");
                runExprSb.append("\"").append(dateArr[1]).append("\"").append(", ").append("\"")
                        .append("D").append("\"").append(") >= 0");
            } else {
                // Writes the number range with no spaces around operators, for example 37<=$age$
                // and $age$<66.
                Map<String, Object> numMap = JSON.parseObject(itemCondition);
                List<Object> value = (List<Object>) numMap.get("value");
                List<Object> op = (List<Object>) numMap.get("op");
                String fieldAlias = getFieldAlias(groupField);
                runExprSb.append(value.get(0)).append(op.get(0)).append("$").append(fieldAlias)
                        .append("$").append(" and ");
                runExprSb.append("$").append(fieldAlias).append("$").append(op.get(1)).append(value.get(1));
            }
            // The item's current-locale name is the THEN value, and the trailing ", " makes
            // whatever comes next, the following IF or the catch-all name, its ELSE branch.
            runExprSb.append(", ").append("\"").append(groupItem.getItemName().getLocaleValue()).append("\"")
                    .append(", ");
        }
        // The catch-all name, if any, is written as the innermost ELSE value.
        unGroupItemOp.ifPresent(groupItem -> runExprSb.append("\"").append(groupItem.getItemName()).append("\""));
        //补齐右括号，每个IF一个（兜底项不写IF）
        for (int i = 0; i < group.size() - (unGroupItemOp.isPresent() ? 1 : 0); i++) {
            runExprSb.append(")");
        }
        // The runtime expression and the displayed expression are the same string.
        calFieldBo.setExpr(runExprSb.toString());
        calFieldBo.setViewExpr(runExprSb.toString());
    }

    // Returns the column the conditions test: the query field alias for "field" groups, or the
    // calculated field number otherwise.
    private String getFieldAlias(AnObjGroupField groupField) {
        if (HRStringUtils.equals(groupField.getFieldType(), "field")) {
            return groupField.getAnObjField().getFieldAlias();
        } else {
            return groupField.getAnObjCalField().getFieldNumber();
        }
    }

    public AnObjGroupField getGroupField(long groupFieldId){
        // Id 0 means no group field and returns null without a query.
        if (groupFieldId == 0){
            return null;
        }
        DynamicObject groupFieldDy = HELPER.loadDynamicObject(new QFilter("id", "=", groupFieldId));
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // An empty preload map is passed, so a field group always loads its query field through
        // AnalyseObjectService.
        return assembleGroupField(groupFieldDy, Maps.newHashMapWithExpectedSize(16),
                mainEntityTypeUtil);
    }

    /**
     * 获取分组字段
     * @param groupFieldIds
     * @param loadQueryFields
     * @return
     */
    public List<AnObjGroupField> getGroupFields(Collection<Long> groupFieldIds, List<QueryFieldBo> loadQueryFields){
        // Only rows whose ids are in the collection are loaded; the result is sorted by index, not
        // by the order of the ids.
        DynamicObject[] groupFields = HELPER.loadDynamicObjectArray(new QFilter("id", "in", groupFieldIds));
        return getGroupFieldBos(groupFields, loadQueryFields);
    }

    public DynamicObjectCollection getGroupFieldDys(long anObjId){
        // A light projection of id, name and number per group field, without group items or
        // conversion.
        return HELPER.queryOriginalCollection("id, name, number", new QFilter("anobj","=",anObjId));
    }

    /**
     * 获取分组字段
     * @param anObjId
     * @param loadQueryFields
     * @return
     */
    public List<AnObjGroupField> getGroupFields(Long anObjId, List<QueryFieldBo> loadQueryFields){
        // A null or zero analysis object id yields an empty list without querying.
        if (anObjId == null || anObjId == 0){
            return Lists.newArrayListWithCapacity(10);
        }
        DynamicObject[] groupFields = HELPER.loadDynamicObjectArray(new QFilter("anobj", "=", anObjId));
        return getGroupFieldBos(groupFields, loadQueryFields);
    }

    private List<AnObjGroupField> getGroupFieldBos(DynamicObject[] groupFields, List<QueryFieldBo> loadQueryFields) {
        // Preloaded query fields are indexed by alias so field groups can reuse them; duplicate
        // aliases make toMap throw IllegalStateException.
        Map<String, QueryFieldBo> loadQueryFieldMap = loadQueryFields.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity()));
        List<AnObjGroupField> result = Lists.newArrayListWithExpectedSize(groupFields.length);
        // One MainEntityTypeUtil is shared by every field of the batch for the enum combo lookups
        // in transferItemConditionForGet.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (DynamicObject groupFieldDy : groupFields) {
            AnObjGroupField groupField = assembleGroupField(groupFieldDy, loadQueryFieldMap, mainEntityTypeUtil);
            result.add(groupField);
        }
        // Sorted ascending by the index that saveGroupFields writes as the list position, which
        // restores the saved order.
        return result.stream().sorted(Comparator.comparingInt(AnObjGroupField::getIndex)).collect(Collectors.toList());
    }

    private AnObjGroupField assembleGroupField(DynamicObject groupFieldDy, Map<String, QueryFieldBo> loadQueryFieldMap,
                                               MainEntityTypeUtil mainEntityTypeUtil) {
        AnObjGroupField groupField = new AnObjGroupField();
        groupField.setId(groupFieldDy.getString("id"));
        groupField.setIndex(groupFieldDy.getInt("index"));
        OrmLocaleValue groupFieldName = (OrmLocaleValue) groupFieldDy.getLocaleString("name");
        groupField.setName(AnalyseObjectUtil.getLocaleString(groupFieldName));
        groupField.setNumber(groupFieldDy.getString("number"));
        //不可修改
        groupField.setNumberLock(true);
        groupField.setAnObjId(groupFieldDy.getDynamicObject("anobj").getString("id"));
        // The stored "type" column is the field type ("field" or a calculated group), which is
        // separate from the group type worked out below.
        String type = groupFieldDy.getString("type");
        groupField.setFieldType(type);
        //如果是字段分组
        if (HRStringUtils.equals(type, "field")) {
            //复杂统计项
            DynamicObject anObjFieldDy = groupFieldDy.getDynamicObject("anobjfield");
            // The preloaded query field is reused when its alias matches. Otherwise the field is
            // queried by its stored id and the first result is taken.
            QueryFieldBo queryFieldBo = loadQueryFieldMap.get(anObjFieldDy.getString("fieldalias"));
            if (queryFieldBo == null) {
                List<Long> queryFieldIds = Lists.newArrayListWithExpectedSize(1);
                queryFieldIds.add(Long.valueOf(anObjFieldDy.getLong("id")));
                List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance()
                        .queryAndAssembleQueryFields(queryFieldIds);
                queryFieldBo = queryFieldBos.get(0);
            }
            groupField.setAnObjField(queryFieldBo);
            // The group type must be set before the items are converted, because
            // transferItemConditionForGet branches on it.
            groupField.setType(getDependQueryFieldTyp(queryFieldBo.getFieldAlias(), queryFieldBo.getValueType(),
                    queryFieldBo.getComplexType(), queryFieldBo.getControlType()));
        } else {
            // A calculated-field group takes its field and its type from the calculated field.
            CalculateFieldBo calFieldBo = CalculateFieldService.getInstance().loadCalFieldByAnObjIdForBo(
                    Long.valueOf(groupField.getAnObjId()), groupFieldDy.getDynamicObject("anobjcalfield").getString("number"));
            // As in the field branch, the group type is set here before the items are converted.
            groupField.setAnObjCalField(calFieldBo);
            groupField.setType(getDependQueryFieldTyp(calFieldBo.getFieldNumber(), calFieldBo.getValueType(),
                    null, calFieldBo.getControlType()));
        }
        // Items keep their stored entry order, which decides combo order and the nesting of the IF
        // expression.
        DynamicObjectCollection groupItemEntry = groupFieldDy.getDynamicObjectCollection("group");
        List<AnObjGroupField.GroupItem> groupItemList = Lists.newArrayListWithExpectedSize(groupItemEntry.size());
        for (DynamicObject groupItemDy : groupItemEntry) {
            AnObjGroupField.GroupItem groupItem = new AnObjGroupField.GroupItem();
            OrmLocaleValue itemName = (OrmLocaleValue) groupItemDy.getLocaleString("itemname");
            groupItem.setItemName(AnalyseObjectUtil.getLocaleString(itemName));
            groupItem.setItemNumber(groupItemDy.getString("itemnumber"));
            //将条件赋值到控件库要求的格式
            String itemCondition = groupItemDy.getString("itemcondition");
            //系统中保存的是id，翻译成“{"id": "", "name": ""}”
            itemCondition = transferItemConditionForGet(groupField, itemCondition, mainEntityTypeUtil);
            groupItem.setItemCondition(itemCondition);
            // Reads the catch-all flag as a boolean from the entry row.
            groupItem.setUnGroupItem(groupItemDy.getBoolean("isungroupitem"));
            groupItemList.add(groupItem);
        }
        groupField.setGroup(groupItemList);
        return groupField;
    }

    /**
     * 获取依赖查询项类型
     * @param fieldAlias 对于基础项这个值可能包含 .name/.number/.id
     * @param valueType
     * @param complexType
     * @param controlType
     * @return
     */
    public String getDependQueryFieldTyp(String fieldAlias,String valueType,
                                    String complexType, String controlType) {
        // Precedence is enum first, then baseData, then datetime, then number. A base-data alias
        // ending in .id does not count as baseData and falls through to the later checks, usually
        // becoming number.
        String type;
        boolean isBaseData = AnalyseObjectUtil.isBaseDataType(complexType)
                && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"));
        if (AnalyseObjectUtil.isEnumType(controlType)) {
            type = "enum";
        } else if (isBaseData) {
            //基础档案这边只处理.name和.number的
            type = "baseData";
        } else if (HRStringUtils.equals(valueType, DataTypeEnum.DATETIME.getDataTypeKey())) {
            type = "datetime";
        }else {
            //数字
            type = "number";
        }
        return type;
    }

    /**
     *
     * @param anObjId 分析对象ID
     * @param anObjGroupFields 当前所有分组字段
     * @param queryFields 刷新所有查询结果字段
     * @param calculatedFields 刷新设计器的所有字段
     */
    public void saveGroupFields(Long anObjId,
                                List<AnObjGroupField> anObjGroupFields,
                                List<QueryFieldBo> queryFields,
                                List<CalculateFieldBo> calculatedFields) {
        // Existing rows of the analysis object are loaded so models with a matching id update them
        // in place.
        DynamicObject[] groupFields = HELPER.loadDynamicObjectArray(
                new QFilter("anobj", "=", anObjId));
        Map<String, DynamicObject> groupFieldMap = Arrays.stream(groupFields).collect(
                Collectors.toMap(field -> field.getString("id"), Function.identity()));
        //记录已有的分组id，用于删除不是这次保存的分组数据
        List<String> allIds = Arrays.stream(groupFields).map(field -> field.getString("id"))
                .collect(Collectors.toList());
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        //先判断是否有新的数据
        long newIdCount = anObjGroupFields.stream()
                .filter(anObjGroupField1 -> HRStringUtils.isEmpty(anObjGroupField1.getId()))
                .count();
        //新的分组id
        long[] newIds = new long[1];
        int idIndex = 0;
        if (newIdCount > 0) {
            // The long count is narrowed to int through its string form before generating ids.
            newIds = ID.genLongIds(Integer.parseInt(String.valueOf(newIdCount)));
        }
        int index = 0;
        for (AnObjGroupField anObjGroupField : anObjGroupFields) {
            DynamicObject groupFieldDy = groupFieldMap.get(anObjGroupField.getId());
            // An existing row receives a fresh, detached item collection, so setting "group" below
            // replaces all of its old items.
            DynamicObjectCollection groupItemEntry = new DynamicObjectCollection();
            // When no loaded row of this analysis object matches the model's id, a new entity is
            // created and takes the next pre-generated id.
            if (groupFieldDy == null) {
                groupFieldDy = HELPER.generateEmptyDynamicObject();
                groupItemEntry = groupFieldDy.getDynamicObjectCollection("group");
                //新分组使用预先生成的id
                long newId = newIds[idIndex ++];
                groupFieldDy.set("id", newId);
                // The new id is written back to the model, so the caller's models carry their
                // saved ids.
                anObjGroupField.setId(String.valueOf(newId));
                // The number is written only on creation, matching the numberLock set on load.
                groupFieldDy.set("number", anObjGroupField.getNumber());
            }
            groupFieldDy.set("type", anObjGroupField.getFieldType());
            if (HRStringUtils.equals(anObjGroupField.getFieldType(), "field")) {
                //复杂统计项
                String id = anObjGroupField.getAnObjField().getId();
                if (HRStringUtils.isEmpty(id)) {
                    QueryFieldBo queryFieldBo = queryFields.stream()
                            .filter(field -> HRStringUtils.equals(anObjGroupField.getAnObjField().getFieldAlias(),
                                    field.getFieldAlias()))
                            .findFirst()
                            .get();
                    groupFieldDy.set("anobjfield", Long.parseLong(queryFieldBo.getId()));
                } else {
                    groupFieldDy.set("anobjfield", Long.parseLong(id));
                }
            } else {
                //一般计算字段
                String id = anObjGroupField.getAnObjCalField().getId();
                if (HRStringUtils.isEmpty(id)) {
                    CalculateFieldBo calculateFieldBo = calculatedFields.stream()
                            .filter(field -> HRStringUtils.equals(anObjGroupField.getAnObjCalField().getFieldNumber(),
                                    field.getFieldNumber()))
                            .findFirst()
                            .get();
                    groupFieldDy.set("anobjcalfield", Long.parseLong(calculateFieldBo.getId()));
                } else {
                    groupFieldDy.set("anobjcalfield", Long.valueOf(id));
                }
            }
            groupFieldDy.set("name", anObjGroupField.getName());
            for (AnObjGroupField.GroupItem groupItem : anObjGroupField.getGroup()) {
                DynamicObject groupItemDy = HELPER.generateEmptyEntryDynamicObject("group");
                groupItemDy.set("itemname", groupItem.getItemName());
                groupItemDy.set("itemnumber", groupItem.getItemNumber());
                String itemCondition = groupItem.getItemCondition();
                //控件库格式的条件转换为逗号分隔的id保存
                itemCondition = transferItemConditionForSave(anObjGroupField, itemCondition);
                groupItemDy.set("itemcondition", itemCondition);
                groupItemDy.set("isungroupitem", groupItem.getUnGroupItem());
                groupItemEntry.add(groupItemDy);
            }
            groupFieldDy.set("group", groupItemEntry);
            groupFieldDy.set("anobj", anObjId);
            // The index is the position in the given list, which getGroupFieldBos later sorts by.
            groupFieldDy.set("index", index ++);
            saveCol.add(groupFieldDy);
        }
        //如果是编辑，则先清掉不属于当前分组的
        if (allIds.size() > 0) {
            List<String> currentIDs = anObjGroupFields.stream().map(AnObjGroupField::getId).collect(Collectors.toList());
            allIds.removeAll(currentIDs);
            if (!allIds.isEmpty()) {
                // Ids are parsed to long and de-duplicated before the delete call.
                HELPER.delete(allIds.stream().map(Long::parseLong).distinct().toArray());
            }
        }
        // Deletion runs before the save of all current rows, new and updated, in one call.
        HELPER.save(saveCol);
    }

    public void deleteGroupFieldsByAnObjId(List<Object> anObjIds) {
        // Deletes every group field belonging to any of the given analysis objects in one filtered
        // delete.
        HELPER.deleteByFilter(new QFilter("anobj", "in", anObjIds));
    }

    /**
     * 将控件库格式的itemCondition转换为系统中保存的格式
     * @param itemCondition
     * @return
     */
    private String transferItemConditionForSave(AnObjGroupField anObjGroupField, String itemCondition) {
        // Null or empty conditions pass through unchanged.
        if (HRStringUtils.isEmpty(itemCondition)) {
            return itemCondition;
        }
        if (HRStringUtils.equals(anObjGroupField.getType(), "baseData")
                || HRStringUtils.equals(anObjGroupField.getType(), "enum")) {
            // Example: [{"id":"a","name":"A"},{"id":"b","name":"B"}] becomes "a,b". Each id must
            // be a JSON string because of the cast.
            List<Map<String, Object>> dataList = JSON.parseObject(itemCondition, List.class);
            List<String> ids = dataList.stream()
                    .map(map -> (String) map.get("id")).collect(Collectors.toList());
            return String.join(",", ids);
        } else {
            // Datetime and number conditions are stored in the same JSON form they use at runtime.
            return itemCondition;
        }
    }

    /**
     * 将系统中保存的itemCondition转换为控件库要求的格式
     * @param itemCondition 保存在数据库中的条件数据，基础数据格式：id1,id2,id3；枚举格式：enum1, enum2, enum3；日期格式：["startDate", "endDate"]
     * @param mainEntityTypeUtil 实体工具类
     * @return
     */
    private String transferItemConditionForGet(AnObjGroupField anObjGroupField, String itemCondition,
                                               MainEntityTypeUtil mainEntityTypeUtil) {
        // Null or empty conditions pass through unchanged.
        if (HRStringUtils.isEmpty(itemCondition)) {
            return itemCondition;
        }
        List<Map<String, String>> dataList = Lists.newArrayListWithExpectedSize(10);
        // Base-data ids are looked up in the referenced base-data entity to add their names. Ids
        // with no matching record are dropped, and the order follows the query result.
        if (HRStringUtils.equals(anObjGroupField.getType(), "baseData")) {
            String baseDataNum = anObjGroupField.getAnObjField().getBaseDataNum();
            HRBaseServiceHelper baseDataHelper = new HRBaseServiceHelper(baseDataNum);
            String baseDataIdType = anObjGroupField.getAnObjField().getBaseDataIdType();
            DynamicObjectCollection dys;
            List<String> strIds = Arrays.stream(itemCondition.split(","))
                    .collect(Collectors.toList());
            // Ids are queried as longs unless the base-data id type is "string".
            if (!HRStringUtils.equals(baseDataIdType, "string")) {
                List<Long> longIds = strIds.stream().map(Long::parseLong).collect(Collectors.toList());
                dys = baseDataHelper.queryOriginalCollection("id, name",
                        new QFilter("id", "in", longIds));
            } else {
                dys = baseDataHelper.queryOriginalCollection("id, name",
                        new QFilter("id", "in", strIds));
            }
            for (DynamicObject dy : dys) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("id", dy.getString("id"));
                map.put("name", dy.getString("name"));
                dataList.add(map);
            }
            // Serialized as a JSON list of id/name maps, the form transferItemConditionForSave
            // expects.
            return SerializationUtils.toJsonString(dataList);
        } else if (HRStringUtils.equals(anObjGroupField.getType(), "enum")) {
            // The enum property is looked up on the base-data entity when one is set, otherwise on
            // the query field's own entity.
            String baseDataNum = anObjGroupField.getAnObjField().getBaseDataNum();
            if (HRStringUtils.isEmpty(baseDataNum)) {
                baseDataNum = anObjGroupField.getAnObjField().getEntityNumber();
            }
            String fieldAlias = anObjGroupField.getAnObjField().getFieldAlias();
            // Only the last alias segment names the property, for example "emp.gender" becomes
            // "gender".
            if (fieldAlias.contains(".")) {
                fieldAlias = fieldAlias.substring(fieldAlias.lastIndexOf(".") + 1);
            }
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(baseDataNum);
            ComboProp comboProp = (ComboProp) mainEntityType.getAllFields().get(fieldAlias);
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            // Maps each combo value to its current-locale name; duplicate combo values would make
            // toMap throw.
            Map<String, String> idToNameMap = comboItems.stream().collect(Collectors.toMap(
                    ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
            List<String> strIds = Arrays.stream(itemCondition.split(",")).collect(Collectors.toList());
            for (String strId : strIds) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("id", strId);
                // A stored value that is no longer a combo item keeps its id with a null name.
                map.put("name", idToNameMap.get(strId));
                dataList.add(map);
            }
            return SerializationUtils.toJsonString(dataList);
        } else {
            return itemCondition;
        }
    }
}
