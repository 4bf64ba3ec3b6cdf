/*
 * Base class that gathers every possible value of a report dimension and combines them. The
 * constructor collects the main entity number and every non-null join relation's entity into
 * entityNumberSet, which getEntityNumberFromFullPath uses to decide whether a path's first segment
 * names an entity. It also takes a per-instance limit from the context. getEnumAllValue reads
 * combo items from entity metadata, and getBaseDataAllValue queries base data records.
 * distinctDimensionData removes duplicate values and exhaustAllDimensionData builds the cartesian
 * product, capped by dimensionMaxDataCount. convertToObjMapList then reduces each combination to
 * plain values.
 */
package kd.hr.hrptmc.business.repcalculate.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;

public class DimensionAllValueHelper {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(DimensionAllValueHelper.class);

    /**
     * 最大纬度数据数量
     */
    private static long DIMENSION_MAX_DATA_COUNT = 1000L;

    /**
     * 参数
     */
    protected final HRComplexObjContext complexObjContext;

    /**
     * 实体编号集合
     */
    protected final Set<String> entityNumberSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 本实例使用的最大纬度数据数量
     */
    private long dimensionMaxDataCount = DIMENSION_MAX_DATA_COUNT;

    public DimensionAllValueHelper(HRComplexObjContext complexObjContext) {
        this.complexObjContext = complexObjContext;
        entityNumberSet.add(complexObjContext.getEntityNumber());
        List<HRComplexObjJoinRelation> joinRelationList = complexObjContext.getJoinRelationList();
        if (joinRelationList != null && !joinRelationList.isEmpty()) {
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                if (joinRelation == null) {
                    continue;
                }
                entityNumberSet.add(joinRelation.getRelEntityNumber());
            }
        }
        // A zero or negative limit in the context keeps the default limit.
        if (complexObjContext.getDimensionMaxDataCount() > 0) {
            dimensionMaxDataCount = complexObjContext.getDimensionMaxDataCount();
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<DimensionData> getEnumAllValue(String entityNumber, String propertyName, boolean isCustomOrder) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ComboProp property;
        // For a dotted path, the first three segments are tried in turn as a property of the main
        // entity; segments beyond the third are never tried.
        if (propertyName.contains(".")) {
            String[] splitValue = propertyName.split("\\.");
            String propName = splitValue[0];
            // 依次尝试前三级路径作为属性名，超过3级不处理
            DynamicProperty prop = dataEntityType.getProperty(propName);
            if (prop == null && splitValue.length > 1) {
                propName = splitValue[1];
                prop = dataEntityType.getProperty(propName);
            }
            if (prop == null && splitValue.length > 2) {
                propName = splitValue[2];
                prop = dataEntityType.getProperty(propName);
            }
            // For an entry property, the entry's entity type is looked up by the matched segment,
            // and the last segment is read as the combo property. Example: "entry.gender" matches
            // "entry" and then reads "gender" from that entry.
            if (prop instanceof EntryProp) {
                EntityType entityType = (EntityType) dataEntityType.getAllEntities().get(propName);
                if (entityType == null || splitValue.length <= 1) {
                    LOGGER.error(MessageFormat.format("get_entry_property_error_propertyName_is_{0}", propertyName));
                    return new ArrayList<>(0);
                }
                String entryPropertyName = splitValue[splitValue.length - 1];
                property = (ComboProp) entityType.getProperty(entryPropertyName);
            } else if (prop instanceof ComboProp) {
                property = (ComboProp) prop;
            } else {
                LOGGER.error(MessageFormat.format("get_entry_property_error_propertyName_is_{0}", propertyName));
                return new ArrayList<>(0);
            }
        } else {
            // A path without a dot is read directly as a property of the main entity.
            property = (ComboProp) dataEntityType.getProperty(propertyName);
        }
        if (property == null) {
            LOGGER.error(MessageFormat.format("get_combo_property_is_null_propertyName_is_{0}", propertyName));
            return new ArrayList<>(0);
        }
        // Each combo item becomes one DimensionData built from the item's value and localized
        // name, in the order the combo defines.
        return property.getComboItems().stream().map(item -> new DimensionData(item.getValue(), item.getName().getLocaleValue(), isCustomOrder, null)).collect(Collectors.toList());
    }

    protected List<DimensionData> getBaseDataAllValue(FieldComplexType fieldComplexType, String entityNumber, String propertyName, boolean isCustomOrder) {

        // propertyName is split on dots, and fewer than two segments gives an empty list. The
        // second segment, or else the third, must name a property of the base data entity.
        // Example: "dept.name" looks up "name".
        HRBaseServiceHelper baseDataHelper = new HRBaseServiceHelper(entityNumber);
        String[] splitArray = propertyName.split("\\.");
        if (splitArray.length < 2) {
            return new ArrayList<>(0);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String realPropertyName = splitArray[1];
        DynamicProperty property = dataEntityType.getProperty(realPropertyName);
        // 第二级找不到时尝试第三级，超过3级不处理
        if (property == null && splitArray.length > 2) {
            realPropertyName = splitArray[2];
            property = dataEntityType.getProperty(realPropertyName);
        }
        if (property == null) {
            LOGGER.error(MessageFormat.format("get_baseData_property_is_null_entityNumber_is_{0},propertyName_is_{1}", entityNumber, propertyName));
            return new ArrayList<>(0);
        }
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        String finalPropertyName = realPropertyName;
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        // Records are limited to enabled ones only when the entity has an "enable" property.
        DynamicProperty enableProperty = dataEntityType.getProperty("enable");
        if (enableProperty != null) {
            qFilterList.add(new QFilter("enable", "=", "1"));
        }
        // For historical base data and admin orgs, only current versions are read, and only when
        // the entity has an "iscurrentversion" property.
        if (FieldComplexType.HIS_BASE_DATA == fieldComplexType || FieldComplexType.ADMIN_ORG == fieldComplexType) {
            DynamicProperty isCurrentProperty = dataEntityType.getProperty("iscurrentversion");
            if (isCurrentProperty != null) {
                qFilterList.add(new QFilter("iscurrentversion", "=", '1'));
            }
        }
        // All matching records are fetched with no row limit. Each is built like a combo item,
        // with the primary key in place of the item value and the property text in place of the
        // item name.
        DynamicObject[] dbData = baseDataHelper.queryOriginalArray(primaryKey.getName() + "," + finalPropertyName, qFilterList.toArray(new QFilter[0]));
        return Arrays.stream(dbData)
                .map(dy -> new DimensionData(dy.getString(primaryKey.getName()), dy.getString(finalPropertyName), isCustomOrder, null))
                .collect(Collectors.toList());
    }

    /**
     * 穷举出全部纬度数据
     *
     * @param fieldAliases 字段别名
     * @param allDimensionDataMap 字段别名对应的纬度数据
     * @return 全部纬度数据组合
     */
    protected List<Map<String, DimensionData>> exhaustAllDimensionData(Collection<String> fieldAliases, Map<String, List<DimensionData>> allDimensionDataMap) {
        // The count is the product of every list size in the map, not only those named in
        // fieldAliases. Example: sizes 3, 4 and 5 give 60, under the default 1000; sizes 10, 10
        // and 11 give 1100 and throw. Any empty list makes the count 0.
        long count = 1;
        for (Map.Entry<String,  List<DimensionData>> allDimensionDataEntry : allDimensionDataMap.entrySet()) {
            int size = allDimensionDataEntry.getValue().size();
            LOGGER.info("DimensionData_alias_is_{},count_is_{}", allDimensionDataEntry.getKey(), size);
            LOGGER.info("DimensionData_alias_is_{},value_is_{}", allDimensionDataEntry.getKey(), allDimensionDataEntry.getValue());
            count = count * size;
        }
        LOGGER.info("DimensionData_totalCount_is_{}", count);
        if (count > dimensionMaxDataCount) {
            throw new KDBizException(ResManager.loadKDString(MessageFormat.format("维度数量超过{0}。", dimensionMaxDataCount), "DimensionAllValueHelper_0", "hrmp-hrptmc-business"));
        }
        List<Map<String, DimensionData>> returnDimensionDataMap = Lists.newArrayListWithExpectedSize((int)count);
        for (String fieldAlias : fieldAliases) {
            List<DimensionData> allDimensionDataSet = allDimensionDataMap.get(fieldAlias);
            // Every alias must have an entry in the map. If any alias has no values, there are no
            // combinations and the result is empty.
            if (allDimensionDataSet.isEmpty()) {
                return new ArrayList<>(0);
            }
            // Earlier combinations move to tempList and the result is cleared. Each value of this
            // alias is then joined to every earlier combination. Example: a with [a1, a2] then b
            // with [b1, b2, b3] gives 2 maps, then 6.
            List<Map<String, DimensionData>> tempList = Lists.newArrayListWithExpectedSize((returnDimensionDataMap.size() + 1) * allDimensionDataSet.size());
            tempList.addAll(returnDimensionDataMap);
            returnDimensionDataMap.clear();
            for (DimensionData dimensionData : allDimensionDataSet) {
                Map<String, DimensionData> currentDimMap = Maps.newHashMapWithExpectedSize(1);
                currentDimMap.put(fieldAlias, dimensionData);
                // For the first alias there is nothing to join, so each value becomes a single-key
                // map.
                if (! tempList.isEmpty()) {
                    for (Map<String, DimensionData> preDimMap : tempList) {
                        Map<String, DimensionData> dimMap = Maps.newHashMapWithExpectedSize(preDimMap.size() + 1);
                        dimMap.putAll(preDimMap);
                        dimMap.putAll(currentDimMap);
                        returnDimensionDataMap.add(dimMap);
                    }
                } else {
                    returnDimensionDataMap.add(currentDimMap);
                }

            }
        }
        return returnDimensionDataMap;
    }


    /**
     * 从字段全路径获取实体编号
     * @param fieldFullPath 字段全路径
     * @return 实体编号
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getEntityNumberFromFullPath(String fieldFullPath) {
        String entityNumber = fieldFullPath.split("\\.")[0];
        // The first segment counts as an entity only if it is in entityNumberSet, or if the
        // context is a virtual entity and MetadataDao.checkNumber accepts it. Otherwise the main
        // entity number is used.
        if (! entityNumberSet.contains(entityNumber) && (! complexObjContext.getVirtualEntity() || ! MetadataDao.checkNumber(entityNumber))) {
            entityNumber = complexObjContext.getEntityNumber();
        }
        return entityNumber;
    }

    protected String getRealFieldNameFromFullPath(String entityNumber, String fieldFullPath) {
        // The entity number is used as a regular expression, and only the first match is removed.
        // Example: entity "ent" turns "ent.dept.name" into "dept.name"; a path without that prefix
        // is returned unchanged.
        return fieldFullPath.replaceFirst(entityNumber + "\\.","");
    }

    /**
     * Keeps each combination's keys and replaces every DimensionData with its getValue.
     */
    public static List<Map<String, Object>> convertToObjMapList(List<Map<String, DimensionData>> dimensionDataList) {
        return dimensionDataList.stream().map(aliasToDimMap -> {
            Map<String, Object> dimMap = Maps.newHashMapWithExpectedSize(aliasToDimMap.size());
            for (Map.Entry<String, DimensionData> aliasToDimensionDataEntry : aliasToDimMap.entrySet()) {
                dimMap.put(aliasToDimensionDataEntry.getKey(), aliasToDimensionDataEntry.getValue().getValue());
            }
            return dimMap;
        }).collect(Collectors.toList());
    }

    /**
     * 根据每个纬度的数据按照排序规则去重。有排序值时保留排序靠前的，否则取先来的舍弃后来的。
     * @param reportField 报表字段
     * @param dimensionData 纬度数据
     * @return 去重后的纬度数据
     */
    protected List<DimensionData> distinctDimensionData(ReportField reportField, List<DimensionData> dimensionData) {
        // Under custom sort, duplicates are found by id; otherwise, including when reportField is
        // null, by value.
        Map<String, DimensionData> distinctDimensionMap = dimensionData.stream().collect(Collectors.toMap(dimension -> {
            if (reportField == null) {
                return dimension.getValue();
            } else if (SortEnum.CUSTOM.getValue().equals(reportField.getSortord())) {
                return dimension.getId();
            } else {
                return dimension.getValue();
            }
        }, Function.identity(), (d1, d2) -> {
            // On a clash, values are compared with the field's sort settings, or with
            // FieldSortInfo's type, sort and refer-to-order values when present. If the second
            // value is null, empty or the text "null", the first is kept. Otherwise the second is
            // kept only when sortCompareTo returns a positive result.
            if (reportField != null) {
                // 按字段排序规则比较，有参照排序时使用参照排序值
                String fieldType = reportField.getFieldType();
                String sort = reportField.getSortord();
                Object compareValue1 = d1.getValue();
                Object compareValue2 = d2.getValue();
                FieldSortInfo fieldSort = reportField.getFieldSort();
                if (fieldSort != null) {
                    fieldType = fieldSort.getFieldType();
                    sort = fieldSort.getSort();
                    compareValue1 = d1.getReferToOrderValue();
                    compareValue2 = d2.getReferToOrderValue();
                }
                if (compareValue2 != null && !"".equals(compareValue2) && !"null".equals(compareValue2)) {
                    int compareResult = DimensionData.sortCompareTo(fieldType, sort, compareValue1, compareValue2);
                    if (compareResult > 0) {
                        return d2;
                    } else {
                        return d1;
                    }
                }

            }
            return d1;
        }));

        // The result order follows hash map iteration, not the input order.
        return Lists.newArrayList(distinctDimensionMap.values());
    }

}
