/*
 * Loads a tree of export data for a configured entity and flattens it into maps held by
 * ExpEntityBo nodes. A root record is found by a relation value. Its one-to-one children are then
 * loaded by the root's foreign-key value, and its one-to-many children as lists keyed by child
 * entity number. After the whole tree is loaded, a second depth-first pass hands each node's
 * complex-property descriptors to converters from a factory. That pass passes along two pieces of
 * instance state: queryFieldArr, captured while loading, and anObjPk, read from the root. Loading
 * must finish before conversion, and a reused instance keeps both values for later calls.
 */
package kd.hr.hrptmc.business.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exp.complexconvert.BaseComplexPropConvert;
import kd.hr.hrptmc.business.exp.complexconvert.ComplexPropConvertFactory;
import kd.hr.hrptmc.common.model.exp.ExpEntityBo;
import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * @description 导出配置查询服务
 */
public class HReportConfExpService {

    /**
     * Records from the most recently loaded "hrptmc_anobjqueryfield" list; stays null until such a
     * list is loaded and is handed to every converter.
     */
    private DynamicObject[] queryFieldArr;

    /**
     * Key handed to converters; it is read from the root's anObjPkField only while queryFieldArr
     * is still null, so otherwise it keeps its previous value (null on a fresh instance).
     */
    private Object anObjPk;

    /**
     * @param expEntityConf 实体配置
     * @param relData       主体关联数据
     * @return ExpEntityBo 导出业务实体
     */
    public ExpEntityBo getExpEntityData(HReportConfExpEntityConf expEntityConf, Object relData) {
        // Loading builds the full tree, children included, so any nested query-field list has
        // already set queryFieldArr before the check below.
        ExpEntityBo expEntityBo = loadExpData(expEntityConf, relData,
                null, null);
        if (queryFieldArr == null) {
            String anObjPkField = expEntityConf.getAnObjPkField();
            anObjPk = expEntityBo.getData().get(anObjPkField);
        }
        recursionTransBdProp(expEntityBo);
        return expEntityBo;
    }

    /**
     * @param expEntityConf 实体配置
     * @param relData       主体关联数据
     * @return ExpEntityBo List<业务实体>
     */
    public List<ExpEntityBo> getExpEntityDataList(HReportConfExpEntityConf expEntityConf, Object relData) {
        // Each returned element is a complete tree; a null relData yields an empty list, so
        // nothing is converted.
        List<ExpEntityBo> expEntityBoList = loadExpDataList(expEntityConf, relData,
                null, null);
        // Each entity sets `anObjPk` to its own key just before its own converters run.
        for (ExpEntityBo expEntityBo : expEntityBoList) {
            if (queryFieldArr == null) {
                anObjPk = expEntityBo.getData().get(expEntityConf.getAnObjPkField());
            }
            recursionTransBdProp(expEntityBo);
        }
        return expEntityBoList;
    }

    /**
     * 基础资料数据打平&复杂属性转换
     * @param expEntityBo
     */
    private void recursionTransBdProp(ExpEntityBo expEntityBo) {
        // Converts this node before its children: one-to-one children first, then every list of
        // one-to-many children.
        transBdPropData(expEntityBo);
        List<ExpEntityBo> one2OneEntityList = expEntityBo.getOne2OneEntityList();
        for (ExpEntityBo entityBo : one2OneEntityList) {
            recursionTransBdProp(entityBo);
        }
        Map<String, List<ExpEntityBo>> one2ManyEntityMapList = expEntityBo.getOne2ManyEntityMapList();
        one2ManyEntityMapList.forEach((key, value) -> {
            for (ExpEntityBo entityBo : value) {
                recursionTransBdProp(entityBo);
            }
        });
    }

    /**
     * 基础资料数据打平&复杂属性转换
     * @param expEntityData
     */
    private void transBdPropData(ExpEntityBo expEntityData) {
        List<RptRefComplexPropBo> refComplexPropBoList = expEntityData.getRefComplexPropBoList();
        // Nodes with no complex-property configuration keep their loaded values unchanged.
        if (refComplexPropBoList == null) {
            return;
        }
        Map<String, Object> data = expEntityData.getData();
        for (RptRefComplexPropBo refComplexPropBo : refComplexPropBoList) {
            BaseComplexPropConvert complexPropConvert = ComplexPropConvertFactory
                    .produceConvert(refComplexPropBo.getType());
            // Types the factory does not map give null and are skipped without error.
            if (complexPropConvert != null) {
                // The shared state is set on each converter just before use, and the converter
                // receives this node's own data map rather than a copy.
                complexPropConvert.setQueryFieldArr(queryFieldArr);
                complexPropConvert.setAnObjPk(anObjPk);
                complexPropConvert.transBdPropData(expEntityData.getAnObjMainEntityNumber(),
                        expEntityData.getAnObjRelEntityMap(), data, refComplexPropBo);
            }
        }
    }

    /**
     * 加载业务实体数据
     *
     * @param expEntityConf       实体配置
     * @param relData             主体关联数据
     * @param anObjEntityNumber   分析对象主实体
     * @param anObjRelEntityMap   分析对象关联实体
     * @return ExpEntityBo 业务实体
     */
    public ExpEntityBo loadExpData(HReportConfExpEntityConf expEntityConf, Object relData,
                                   String anObjEntityNumber, Map<String, String> anObjRelEntityMap) {
        List<String> fieldList = expEntityConf.getFieldList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(expEntityConf.getEntityNumber());
        String relField = expEntityConf.getRelField();
        DynamicObject dynamicObject = null;
        // relData is used only when it is non-null and its string form is neither empty nor "0";
        // otherwise dynamicObject stays null and the node gets empty data, while its children
        // still load with a null relation value.
        if (relData != null && !HRStringUtils.isEmpty(relData.toString()) && !"0".equals(relData.toString())) {
            if (HRStringUtils.isEmpty(relField)) {// 找不到关联字段，用主键查询
                try {
                    // Any load failure leaves dynamicObject null, so the result is a node with
                    // empty data instead of an exception.
                    dynamicObject = serviceHelper.loadSingle(relData);
                } catch (Exception e) {
                    // ignore
                }
            } else {// 用关联字段查询
                QFilter qFilter = new QFilter(relField, "=", relData);
                dynamicObject = serviceHelper.loadDynamicObject(qFilter);
            }
        }
        // 构造实体数据实体
        return getExpEntityBo(expEntityConf, fieldList, dynamicObject, anObjEntityNumber, anObjRelEntityMap);
    }

    /**
     * 分析对象相关的实体查询
     *
     * @param anObjPk 分析对象id
     * @return DynamicObject[] 实体与别名的映射
     */
    private DynamicObject[] queryJoinEntity(Object anObjPk) {
        // Each row for the analysis object gives an entity number, its alias and a type, where
        // type "main" marks the main entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_anobjjoinentity");
        return serviceHelper.queryOriginalArray("entitynumber,entityalias,type",
                new QFilter[]{new QFilter("anobj", "=", anObjPk)});
    }

    /**
     * 构造实体数据实体
     *
     * @param expEntityConf
     * @param fieldList
     * @param dynamicObject     实体数据
     * @param anObjEntityNumber 分析对象主实体
     * @param anObjRelEntityMap 分析对象关联实体
     * @return ExpEntityBo
     */
    private ExpEntityBo getExpEntityBo(HReportConfExpEntityConf expEntityConf, List<String> fieldList,
                                       DynamicObject dynamicObject, String anObjEntityNumber, Map<String, String> anObjRelEntityMap) {
        // Builds this node, then recursively loads the children named in the configuration; the
        // recursion ends at configurations with no child lists.
        ExpEntityBo expEntityBo = new ExpEntityBo();
        expEntityBo.setEntityNumber(expEntityConf.getEntityNumber());
        expEntityBo.setFields(fieldList);
        // 设置属性是否设置默认值
        expEntityBo.setData(genDataNodeList(dynamicObject, fieldList, expEntityConf.getDefValMap()));
        // 设置复杂属性
        expEntityBo.setRefComplexPropBoList(expEntityConf.getRefComplexPropBoList());
        String anObjPkField = expEntityConf.getAnObjPkField();

        // A mapping passed down from the parent takes precedence; only a node without one looks up
        // its own, so a subtree shares the first mapping found above it.
        if (HRStringUtils.isNotEmpty(anObjEntityNumber)) {
            expEntityBo.setAnObjMainEntityNumber(anObjEntityNumber);
            expEntityBo.setAnObjRelEntityMap(anObjRelEntityMap);
        } else if (HRStringUtils.isNotEmpty(anObjPkField)) {// 分析对象存在使用子实体配置 获取分析对象实体映射关系
            loadAnObjRelEntityInfo(expEntityBo, anObjPkField);
        }
        // 加载相关一对一数据
        Object relObj = null;
        if (dynamicObject != null) {
            // Children are matched on this record's foreign-key value; when the record was not
            // found, relObj stays null and every child comes back empty.
            relObj = dynamicObject.get(expEntityConf.getForeignKey());
        }
        List<HReportConfExpEntityConf> one2OneConfList = expEntityConf.getOne2OneConfList();
        if (one2OneConfList != null) {
            for (HReportConfExpEntityConf conf : one2OneConfList) {
                expEntityBo.getOne2OneEntityList().add(loadExpData(conf, relObj,
                        expEntityBo.getAnObjMainEntityNumber(), expEntityBo.getAnObjRelEntityMap()));
            }
        }
        // 加载相关一对多数据
        List<HReportConfExpEntityConf> one2ManyConfList = expEntityConf.getOne2ManyConfList();
        if (one2ManyConfList != null) {
            for (HReportConfExpEntityConf conf : one2ManyConfList) {
                // Lists are keyed by child entity number, so two child configurations with the
                // same entity number leave only the later list.
                expEntityBo.getOne2ManyEntityMapList().put(conf.getEntityNumber(),
                        loadExpDataList(conf, relObj, expEntityBo.getAnObjMainEntityNumber(),
                                expEntityBo.getAnObjRelEntityMap()));
            }
        }
        return expEntityBo;
    }

    private void loadAnObjRelEntityInfo(ExpEntityBo expEntityBo, String anObjPkField) {
        // 加载分析对象关联实体数据
        Object anObjPk = expEntityBo.getData().get(anObjPkField);
        // Only a Long key triggers the lookup; a missing field, a non-Long default value or empty
        // data leaves the mapping unset.
        if (!(anObjPk instanceof Long)) {
            return;
        }
        // 查询分析对象关联的实体与别名映射关系
        DynamicObject[] joinEntityDyoArr = queryJoinEntity(anObjPk);
        if (joinEntityDyoArr == null) {
            return;
        }
        for (DynamicObject joinEntityDyo : joinEntityDyoArr) {
            // Every other row is stored as alias to entity number; if several rows are marked
            // "main", the last one read wins.
            if ("main".equals(joinEntityDyo.getString("type"))) {
                expEntityBo.setAnObjMainEntityNumber(joinEntityDyo.getString("entitynumber"));
            } else {
                expEntityBo.addAnObjRelEntityMap(joinEntityDyo.getString("entityalias"),
                        joinEntityDyo.getString("entitynumber"));
            }
        }
    }

    /**
     * 加载业务实体数据
     *
     * @param expEntityConf
     * @param relData               主体关联数据
     * @param anObjEntityNumber 分析对象主实体
     * @param anObjRelEntityMap 分析对象关联实体
     * @return List<ExpEntityBo>  业务实体
     */
    public List<ExpEntityBo> loadExpDataList(HReportConfExpEntityConf expEntityConf, Object relData,
                                             String anObjEntityNumber, Map<String, String> anObjRelEntityMap) {
        List<ExpEntityBo> expEntityBoList = new ArrayList<>(10);
        // Unlike loadExpData, an empty string or "0" is still queried here; only null returns
        // early.
        if (relData == null) {
            return expEntityBoList;
        }
        List<String> fieldList = expEntityConf.getFieldList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(expEntityConf.getEntityNumber());
        String relField = expEntityConf.getRelField();
        QFilter qFilter = new QFilter(relField, "=", relData);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        // 如果是分析对象分析字段 记录下
        if ("hrptmc_anobjqueryfield".equals(expEntityConf.getEntityNumber())) {
            queryFieldArr = dynamicObjects;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            ExpEntityBo expEntityBo = getExpEntityBo(expEntityConf, fieldList, dynamicObject, anObjEntityNumber,
                    anObjRelEntityMap);
            expEntityBoList.add(expEntityBo);
        }
        return expEntityBoList;
    }


    /**
     * 获取数据的Node List
     *
     * @param dynamicObject 数据实体
     * @param fields        属性集合
     * @param defValMap     默认值Map
     * @return Node List
     */
    private Map<String, Object> genDataNodeList(DynamicObject dynamicObject, List<String> fields,
                                                Map<String, Object> defValMap) {
        // A missing record gives an empty map, so later lookups on it return null.
        Map<String, Object> data = new LinkedHashMap<>(0);
        if (dynamicObject == null) {
            return data;
        }
        for (String field : fields) {
            boolean needAddField = true;
            if (defValMap != null) {
                Object defVal = defValMap.get(field);
                // 如果存在默认值 则不获取值
                if (Objects.nonNull(defVal)) {
                    data.put(field, defVal);
                    needAddField = false;
                }
            }
            // 否则设置属性真实值
            if (needAddField) {
                Object obj = dynamicObject.get(field);
                Object val = obj;
                // A reference field is exported as the referenced record's primary key, and an
                // entry collection as a list of row maps.
                if (obj instanceof DynamicObject) {
                    DynamicObject subDyo = (DynamicObject) obj;
                    val = getDynObjKey(subDyo);
                } else if (obj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(field);
                    val = transEntryToListMap(dynamicObjectCollection);
                }
                data.put(field, val);
            }
        }
        return data;
    }

    /**
     * Turns each entry row into a map of its persisted properties, resolving references to their
     * primary keys.
     */
    private List<Map<String, Object>> transEntryToListMap(DynamicObjectCollection dynamicObjectCollection) {
        List<Map<String, Object>> entryData = new ArrayList<>(10);
        DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (DynamicObject object : dynamicObjectCollection) {
            // 构造子单据体属性集合
            Map<String, Object> tmpData = new HashMap<>(16);
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                // Non-persisted and locale properties are left out of each row map.
                if (property.isDbIgnore() || property instanceof DynamicLocaleProperty) {
                    // 无需导出的属性过滤掉
                    continue;
                }
                // A reference-id property drops a trailing "_id" from its name, so a property
                // named "dept_id" is stored under "dept"; a later property with that name would
                // overwrite it.
                if (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId()) {
                    String realProp = propertyName;
                    if (realProp.endsWith("_id")) {
                        realProp = realProp.substring(0, realProp.length() - 3);
                    }
                    tmpData.put(realProp, object.get(propertyName));
                } else if (property instanceof DynamicComplexProperty) {
                    DynamicObject tmpDyo = object.getDynamicObject(propertyName);
                    // A null reference stays null rather than failing on the key lookup.
                    tmpData.put(propertyName, tmpDyo == null ? null : getDynObjKey(tmpDyo));
                } else {
                    tmpData.put(propertyName, object.get(propertyName));
                }
            }
            entryData.add(tmpData);
        }
        return entryData;
    }

    private Object getDynObjKey(DynamicObject dynObj) {
        return dynObj.getPkValue();
    }
}
