/*
 * Converts stored base-data primary keys into portable unique keys, each made of the record's
 * number and name. Subclasses implement transBdPropData for one kind of complex property and reach
 * the database through the helpers here. transBdPksToUks resolves the base-data entity, parses the
 * comma-separated ids by the entity's key type and joins the keys it finds; getUniqueKeyList and
 * getUniqueKeyMap each run one query for that work. queryFieldArr and anObjPk are plain state a
 * caller sets before converting; ComplexConditionConvert reads them to match filter parameters to
 * query fields.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exp.util.FieldAliasParseUtil;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public abstract class BaseComplexPropConvert {

    protected MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

    private DynamicObject[] queryFieldArr;

    private Object anObjPk;


    public abstract void transBdPropData(String mainEntityNumber, Map<String, String> relEntityMap,
                                         Map<String, Object> data, RptRefComplexPropBo refComplexPropBo);

    /**
     * Finds the base-data entity behind the field alias from the main entity and its
     * related-entity map, then converts as the two-argument overload does.
     */
    protected String transBdPksToUks(String mainEntityNumber, Map<String, String> relEntityMap, String fieldAlias, String pkStr) {
        String bdEntityNumber = FieldAliasParseUtil.getBdPropEntityNumber(mainEntityNumber, relEntityMap, fieldAlias,entityTypeUtil);
        return transBdPksToUks(bdEntityNumber,pkStr);
    }

    /**
     * 将基础资料数据转换为唯一标识
     *
     * @param bdEntityNumber 基础资料数据实体
     * @param pkStr 基础资料的id，多个用逗号分割
     * @return 基础资料数据的唯一标识 ,多个的情况用逗号分割，在转换的时候需要进行解析
     */
    protected String transBdPksToUks(String bdEntityNumber, String pkStr) {
        // Returns null when either input is empty, and no query runs.
        if (HRStringUtils.isEmpty(bdEntityNumber) || HRStringUtils.isEmpty(pkStr)) {
            return null;
        }
        // The primary-key type decides the parsing: with a Long key, "101,102" becomes [101L,
        // 102L], and with a String key the parts stay strings. A non-numeric part under a Long key
        // makes Long.valueOf throw NumberFormatException.
        Class<?> propertyType = this.entityTypeUtil.getMainEntityType(bdEntityNumber).getPrimaryKey().getPropertyType();
        List<Object> pkList;
        String ID_SPLIT = ",";
        if (propertyType == String.class) {
            pkList = Arrays.stream(pkStr.split(ID_SPLIT)).collect(Collectors.toList());
        } else {
            pkList = Arrays.stream(pkStr.split(ID_SPLIT)).map(Long::valueOf).collect(Collectors.toList());
        }
        List<String> uniqueKeyList = getUniqueKeyList(bdEntityNumber, pkList);
        // Keys are joined in the order the query returns rows, and ids with no matching row are
        // dropped. An input with no matches therefore gives an empty string, not null.
        return String.join(ID_SPLIT, uniqueKeyList);
    }

    /**
     * 获取基础资料数据的唯一标识
     * @param entityNumber 基础资料数据实体
     * @param pkList id数据列表
     * @return 唯一标识
     */
    protected List<String> getUniqueKeyList(String entityNumber, List<Object> pkList) {
        List<String> uniqueKeyList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(pkList)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            // A single IN query loads id, number and name for all the ids at once.
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name", new QFilter[]{new QFilter("id", "in", pkList)});
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                // Number and name are joined by ε, so number A01 with name Sales gives
                // "A01εSales".
                String uniqueKey = number + "ε" + name;
                uniqueKeyList.add(uniqueKey);
            }
        }
        return uniqueKeyList;
    }

    /**
     * 获取基础资料数据的唯一标识
     * @param entityNumber 基础资料数据实体
     * @param pkList id数据列表
     * @return id和唯一标识的映射关系
     */
    protected Map<Object, String> getUniqueKeyMap(String entityNumber, List<Object> pkList) {
        // Runs the same query as getUniqueKeyList but keys each result by the row's loaded id, so
        // callers can replace values one by one. An empty or null pkList gives an empty map
        // without a query.
        Map<Object, String> uniqueKeyMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(pkList)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name", new QFilter[]{new QFilter("id", "in", pkList)});
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                String uniqueKey = number + "ε" + name;
                uniqueKeyMap.put(dynamicObject.get("id"), uniqueKey);
            }
        }
        return uniqueKeyMap;
    }

    /**
     * Loads the query-field record with this primary key and returns its alias, or null when no
     * such record exists.
     */
    protected String queryFieldAlias(Long pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("fieldalias", pk);
        if (dynamicObject == null) {
            return null;
        } else {
            return dynamicObject.getString("fieldalias");
        }
    }

    protected String getFieldAlias(Map<String, Object> data, RptRefComplexPropBo refComplexPropBo) {
        if (MapUtils.isEmpty(data)) {
            return null;
        } else {
            // The field-name store field holds either the alias itself or the primary key of a
            // query-field record, and isStoreFieldIsPk picks which. In the key case the value must
            // be a Long, or the cast fails.
            Object fieldAliasObj = data.get(refComplexPropBo.getFieldNameStoreField());
            if (fieldAliasObj == null) {
                return null;
            } else {
                String fieldAlias;
                if (refComplexPropBo.isStoreFieldIsPk()) {
                    fieldAlias = this.queryFieldAlias((Long)fieldAliasObj);
                } else {
                    fieldAlias = fieldAliasObj.toString();
                }
                return fieldAlias;
            }
        }
    }

    public DynamicObject[] getQueryFieldArr() {
        return queryFieldArr;
    }

    /**
     * Preloaded query fields. When this is null, ComplexConditionConvert loads them by anObjPk
     * instead.
     */
    public void setQueryFieldArr(DynamicObject[] queryFieldArr) {
        this.queryFieldArr = queryFieldArr;
    }

    public Object getAnObjPk() {
        return anObjPk;
    }

    public void setAnObjPk(Object anObjPk) {
        this.anObjPk = anObjPk;
    }
}
