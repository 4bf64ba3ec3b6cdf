/*
 * Copies, converts and reads platform dynamic objects for report code. copy walks every property
 * of the target, resolves the source name through an optional rename map and an ignore set, and
 * hands each value to putObj, which refills entry collections row by row through clearCopy and a
 * recursive copy. The other helpers stand alone: convertDynamicObjectToMap turns an object tree
 * into nested maps and lists, getQueryFields builds a comma list of field names, getStringValue
 * turns admin-division and combo values into display text, and the last few build empty objects or
 * compare ids and properties. All methods are static and keep no state.
 */
package kd.hr.hrptmc.business.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRReportDynamicObjectUtils {


    /**
     * 复制表属性
     * @param fromObj
     * @param toObj
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String,String> transKeyMap){
        // Returns silently when either object is null or either type has no properties, so nothing
        // is copied in those cases.
        if(fromObj==null
                || toObj==null){
            return;
        }
        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if(CollectionUtils.isEmpty(fromPros))return;

        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if(CollectionUtils.isEmpty(toPros))return;

        // Property names of both sides are collected lower-cased with Locale.ROOT; handletoPros
        // checks names against these sets before reading a source value.
        HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(String.valueOf((pro.getName())).toLowerCase(Locale.ROOT));
        }

        HashSet<String> toPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(String.valueOf((pro.getName())).toLowerCase(Locale.ROOT));
        }
        handletoPros(fromObj, toObj, ignoreKeys, transKeyMap, toPros, fromPsSet, toPsSet);

    }

    /**
     * Drives the copy from the target's property list. For each target property name N: if
     * transKeyMap maps N to M, N is read from the source and written to M, and N is struck from a
     * working copy of the map; otherwise N is skipped when it is in ignoreKeys, so ignoreKeys
     * applies only to names without a mapping. Rename entries whose key never appears as a target
     * property name are handled in the second pass below.
     */
    private static void handletoPros(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
                                     Map<String, String> transKeyMap, DataEntityPropertyCollection toPros,
                                     HashSet<String> fromPsSet, HashSet<String> toPsSet) {
        Map<String,String> toObjNotExistTransKeyMap = null;
        if(transKeyMap!=null){
            toObjNotExistTransKeyMap = new HashMap<>(transKeyMap);
        }
        for (IDataEntityProperty pro : toPros) {
            String toProName = pro.getName();
            String fromProName = toProName;
            if(transKeyMap!=null && Objects.nonNull(transKeyMap.get(fromProName))){
                toProName = transKeyMap.get(fromProName);
                if(toObjNotExistTransKeyMap!=null){
                    // 已匹配的目标字段从toObjNotExistTransKeyMap中移除
                    toObjNotExistTransKeyMap.remove(fromProName);
                }
            }else if(ignoreKeys!=null && ignoreKeys.contains(toProName)){
                continue;
            }
            // from/to object 中任一存在的key，才执行赋值操作
            if(!fromPsSet.contains(fromProName) && !toPsSet.contains(toProName)){
                continue;
            }
            Object value = fromObj.get(fromProName);
            // 如果是表格数据，则需特殊处理避免触发引用问题
            putObj(toObj, ignoreKeys, transKeyMap, toProName, pro, value);
        }
        // Second pass for leftover rename entries, for instance "oldname" mapped to "newname"
        // where the target has no property called oldname; here both names must be in their sets,
        // unlike the first pass.
        if (Objects.nonNull(toObjNotExistTransKeyMap) && !toObjNotExistTransKeyMap.isEmpty()){
            for (Map.Entry<String, String> transEntry: toObjNotExistTransKeyMap.entrySet()){
                String fromProName = transEntry.getKey();
                String toProName = transEntry.getValue();
                // from/to object 中都存在的key，才执行赋值操作
                if(!fromPsSet.contains(fromProName) || !toPsSet.contains(toProName)){
                    continue;
                }
                Object value = fromObj.get(fromProName);
                // 此处传入的属性对象为空
                putObj(toObj, ignoreKeys, transKeyMap, toProName, null, value);
            }
        }
    }

    /**
     * Writes one value into the target. Multilingual collections are left untouched; other
     * collections are not assigned by reference but refilled in place through clearCopy, so the
     * target keeps its own entry type. Plain values go to any target name not ending in "_id", so
     * a companion field such as "org_id" is never written here.
     */
    private static void putObj(DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap, String toProName, IDataEntityProperty pro, Object value){
        if(value instanceof DynamicObjectCollection){
            if(value instanceof LocaleDynamicObjectCollection){
                // 多语言字段不转换
                return;
            }
            DynamicObjectCollection formEntity = (DynamicObjectCollection)value;
            DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
            if(toEntity != null){
                DynamicObjectType entityType = toEntity.getDynamicObjectType();
                clearCopy(formEntity, toEntity, ignoreKeys, entityType, transKeyMap);
            }
            // When getDynamicObjectCollection gives null, toEntity stays null and null is set
            // under this name.
            toObj.set(toProName, toEntity);
        }
        else if(!toProName.endsWith("_id")){
            toObj.set(toProName, value);
        }
    }

    /**
     * Turns a numeric id into the referenced base-data record: only a BasedataProp with a Long or
     * Integer value triggers a load from the property's base entity, so id 100L becomes the loaded
     * record with id 100. Any other value, or an id for which loadSingle returns null, comes back
     * unchanged.
     */
    public static Object buildBaseData(IDataEntityProperty prop, Object value){
        if(prop instanceof BasedataProp &&
                (value instanceof Long || value instanceof Integer))
        {
            BasedataProp basedataProp = (BasedataProp) prop;
            String baseEntityId = basedataProp.getBaseEntityId();
            DynamicObject baseData = BusinessDataServiceHelper.loadSingle(value, baseEntityId);
            if(baseData != null){
                value = baseData;
            }
        }
        return value;
    }


    /**
     * Clears the target first so it ends up holding only copies of the source rows; each source
     * row becomes a new row of the target's entry type, filled by a recursive copy with the same
     * ignore set and rename map.
     */
    private static void clearCopy(DynamicObjectCollection formEntity, DynamicObjectCollection toEntity, Set<String> ignoreKeys,
                                  DynamicObjectType entityType, Map<String, String> transKeyMap) {

        toEntity.clear();
        for(DynamicObject baseEntry : formEntity){
            DynamicObject newEntry = new DynamicObject(entityType);
            copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
            toEntity.add(newEntry);
        }
    }

    /**
     * 将动态类型对象转化为Map
     * @param dy
     * @return
     */
    public static Map convertDynamicObjectToMap(DynamicObject dy) throws KDBizException {
        // A null object or one without properties gives an empty map; nested objects become nested
        // maps, entry collections become lists of maps, and every other value is put as is under
        // its property name.
        Map<String,Object> map = new HashMap<>();
        if(dy==null){
            return map;
        }
        DataEntityPropertyCollection dePros = dy.getDataEntityType().getProperties();
        if(dePros==null || dePros.size()==0){
            return map;
        }


        for(IDataEntityProperty pro : dePros){
            String proName = pro.getName();

            Object value = dy.get(proName);

            if(value instanceof DynamicObject){
                Map<String, Object> f7Map = convertDynamicObjectToMap((DynamicObject) value);

                map.put(proName, f7Map);
            }
            else if(value instanceof DynamicObjectCollection){
                List<Map<String,Object>> entryList = new ArrayList<>();
                DynamicObjectCollection dyEntrys = (DynamicObjectCollection)value;
                for(DynamicObject dyEntry : dyEntrys){
                    Map<String,Object> entryMap = convertDynamicObjectToMap(dyEntry);
                    entryList.add(entryMap);
                }

                map.put(proName, entryList);
            }
            else{
                map.put(proName, value);
            }
        }

        return map;
    }


    /**
     * 根据参数动态表单的所有有效属性，获取查询字段
     * @param dy
     * @return
     */
    public static String getQueryFields(DynamicObject dy){
        // Returns an empty string for a null object or an empty property list. Names are
        // lower-cased and those ending in "_id" or "text" are dropped, so properties id, name,
        // org, org_id and nametext give "id,name,org".
        if(dy==null){
            return "";
        }

        DataEntityPropertyCollection pros = dy.getDataEntityType().getProperties();
        if(pros==null || pros.size()==0){
            return "";
        }

        StringBuilder queryFieldsStr = new StringBuilder();
        for(IDataEntityProperty pro : pros){
            String proStr = pro.getName().toLowerCase(Locale.ROOT);
            if(proStr.endsWith("_id")){
                continue;
            }
            if(proStr.endsWith("text")){
                continue;
            }
            queryFieldsStr.append(proStr).append(',');
        }

        // Removes the trailing comma left by the loop.
        if(queryFieldsStr.length()>0){
            queryFieldsStr.delete(queryFieldsStr.length()-1, queryFieldsStr.length());
        }
        return queryFieldsStr.toString();
    }



    /**
     * Two objects count as equal when they are the same reference, or both non-null with equal
     * "id" values; one null and one non-null gives false.
     */
    public static boolean equals(DynamicObject obj1, DynamicObject obj2){
        if(obj1 == obj2){
            return true;
        }
        if(obj1==null
                || obj2==null){
            return false;
        }
        return obj1.getLong("id") == obj2.getLong("id");
    }

    /**
     * 获取动态对象的字符串值
     *
     * @param dy   数据对象
     * @param field 值字段属性
     * @return 字段值（处理后的）
     */
    public static String getStringValue(DynamicObject dy, String field) {

        // The field's property metadata decides how the raw value, first turned into a string, is
        // formatted.
        Object propObject = dy.getDataEntityType().getProperties().get(field);

        String result = HRObjectUtils.convertObjectToString(dy.get(field));
        if (propObject instanceof AdminDivisionProp && !HRStringUtils.isEmpty(result)) {
            // 行政区域
            String adminDivision = "";
            // The value is taken as a division id, so a non-numeric string makes Long.parseLong
            // throw NumberFormatException.
            long adminDivisionId = Long.parseLong(result);
            QFilter idFilter = new QFilter("id", "=", adminDivisionId);
            DynamicObject admindivisionDynamic = QueryServiceHelper.queryOne("bd_admindivision", "fullname", idFilter.toArray());
            // With no matching division row the raw id string is split instead; a full name
            // "A_B_C" becomes "A/B/C".
            String admindivisionFullName = admindivisionDynamic != null ? admindivisionDynamic.getString("fullname") : result;
            String[] admindivisionArray = admindivisionFullName.split("_");
            StringBuilder adminDivisionBuilder = new StringBuilder();
            for (String s : admindivisionArray) {
                adminDivisionBuilder.append(s).append('/');
            }
            if (adminDivisionBuilder.length() > 0) {
                adminDivision = adminDivisionBuilder.substring(0, adminDivisionBuilder.length() - 1);
            }
            return adminDivision;

        } else if (propObject instanceof ComboProp) {
            // 下拉字段
            for (ValueMapItem comboItem : ((ComboProp) propObject).getComboItems()) {
                if (comboItem.getValue().equals(result)) {
                    result = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 判断属性是否存在
     */
    public static boolean isPropertyExist(DynamicObject dynamicObject, String propertyName){
        // A null object gives false; otherwise the property is looked up by name on the object's
        // own type.
        if(Objects.isNull(dynamicObject)){
            return false;
        }
        DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);
        return Objects.nonNull(property);
    }

    public static DynamicObjectType buildDyObjType(String entityName){
        // A blank name fails the assertion before any type is built; the type is then constructed
        // directly from the name.
        HRAssert.notBlank(entityName, "entityName cannot be empty");
        return new DynamicObjectType(entityName);
    }

    public static DynamicObject createEmptyDyObj(String entityName){
        // Goes through buildDyObjType, so the same blank-name check applies.
        return new DynamicObject(buildDyObjType(entityName));
    }



}
