/*
 * Turns one imported row, given as a JSONObject, into DynamicObjects grouped by entity number in
 * the shared allPreData map. build fills a new main-entity object from keys that match main-entity
 * properties; every other key is treated as a gzip-compressed JSON value naming a sub entity,
 * which buildSubEntity decompresses and parses as an array or an object. Each parsed object
 * becomes an instance of the entity named by its key, and entities listed under that key in the
 * report-manage JSON key configuration are built one level deeper from fields of the same object.
 * Subclasses only set helper, which build and save rely on.
 */
package kd.hr.hrptmc.business.imp.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exp.HReportConfExpEntityConfHolder;
import kd.hr.hrptmc.business.imp.HReportImportUtil;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.util.GzipCompress;

public abstract class AbstractImportService {
    private static final Log LOG = LogFactory.getLog(AbstractImportService.class);
    /**
     * Service helper for the entity the subclass imports; it creates the empty main object and
     * performs saves.
     */
    protected HRBaseServiceHelper helper;
    //  logId
    protected Long logId;

    /**
     * 保存单据
     *
     * @param dobjs
     */
    public void save(DynamicObject[] dobjs) {
        helper.save(dobjs);
    }

    /**
     * 生成dynamicObj
     *
     * @param impEnum
     * @param rowData
     * @param importLogger
     * @param allPreData
     */
    public void build(int rowNum, HREXPImpEnum impEnum, JSONObject rowData, ImportLogger importLogger,
                      Map<String, List<DynamicObject>> allPreData, Long logId) {
        this.logId = logId;
        // Objects of the same entity from earlier rows are kept in allPreData, so each call
        // appends to that list rather than replacing it.
        List<DynamicObject> objectList = Lists.newArrayListWithCapacity(10);
        if (allPreData.containsKey(impEnum.getNumber())) {
            objectList = allPreData.get(impEnum.getNumber());
        }
        // 生成空Dynamic
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(impEnum.getNumber());
        rowData.keySet().stream().forEach(key -> {
            boolean subEntityFlag = true;
            // Property names are compared ignoring case, and a key matching no property leaves
            // subEntityFlag true, marking it as a sub-entity column.
            for (IDataEntityProperty prop : mainEntityType.getProperties()) {
                if (HRStringUtils.equalsIgnoreCase(key, prop.getName())) {
                    HReportImportUtil.initDynamicObjValues(rowNum, dynamicObject, prop, importLogger, rowData, false);
                    subEntityFlag = false;
                }
            }
            buildSubEntity(rowNum, rowData, importLogger, allPreData, key, subEntityFlag);
        });
        // System fields are set after all values are filled, just before the object is stored.
        HRBaseUtils.setSysField(dynamicObject);
        objectList.add(dynamicObject);
        allPreData.put(impEnum.getNumber(), objectList);
    }

    /**
     * 生成对应子类
     *
     * @param rowNum
     * @param rowData
     * @param importLogger
     * @param allPreData
     * @param key
     * @param subEntityFlag
     */
    protected void buildSubEntity(int rowNum, JSONObject rowData, ImportLogger importLogger,
                                  Map<String, List<DynamicObject>> allPreData, String key, boolean subEntityFlag) {
        // Keys that matched a main property, or are absent, are skipped; the value is expected to
        // be gzip-compressed JSON text.
        if (subEntityFlag && rowData.containsKey(key)) {
            // 压缩过的json
            String gzipCompressedStr = rowData.getString(key);
            // 解压缩
            String json = GzipCompress.decompressFromString(gzipCompressedStr);
            // An empty array or object yields no sub entity, and nothing is added to allPreData
            // for the key.
            if (HRStringUtils.equalsIgnoreCase("[]", json) || HRStringUtils.equalsIgnoreCase("{}", json)) {
                return;
            }
            //  在循环体之前获取最新的jsonKey
            Map<String, Set<String>> jsonEntityKey = HReportConfExpEntityConfHolder.getJsonEntityKey(
                    HREXPImpEnum.REPORTMANAGE);
            List<DynamicObject> objectList = allPreData.get(key);
            if (objectList == null) {
                objectList = Lists.newArrayListWithCapacity(10);
            }
            List<DynamicObject> finalObjectList = objectList;
            // Parsing as an array is tried first; a failed parse logs and returns null, and only
            // then is the text parsed as a single object.
            JSONArray jSONArray = getJSONArray(json);
            if (jSONArray != null) {
                buildSubJsonArr(rowNum, importLogger, allPreData, key, jsonEntityKey, finalObjectList, jSONArray);
                allPreData.put(key, finalObjectList);
                return;
            }
            JSONObject jsonObject = getJSONObject(json);
            if (jsonObject != null) {
                parseJsonObject(rowNum, importLogger, key, finalObjectList, jsonObject);
                allPreData.put(key, finalObjectList);
                buildSubEntity(rowNum, importLogger, allPreData, key, jsonEntityKey, jsonObject);
            }
        }
    }

    /**
     * 生成子实体
     *
     * @param rowNum
     * @param importLogger
     * @param allPreData
     * @param key
     * @param jsonEntityKey
     * @param finalObjectList
     * @param jSONArray
     */
    private void buildSubJsonArr(int rowNum, ImportLogger importLogger, Map<String, List<DynamicObject>> allPreData,
                                 String key, Map<String, Set<String>> jsonEntityKey, List<DynamicObject> finalObjectList,
                                 JSONArray jSONArray) {
        if (jSONArray == null) {
            return;
        }
        jSONArray.stream().forEach(jsonObject -> {
            // 防止【[[]]】这种格式的数据
            if (jsonObject instanceof JSONArray) {
                JSONArray jSONArraySub = (JSONArray) jsonObject;
                buildSubJsonArr(rowNum, importLogger, allPreData, key, jsonEntityKey, finalObjectList, jSONArraySub);
            } else if (jsonObject instanceof JSONObject) {
                parseJsonObject(rowNum, importLogger, key, finalObjectList, (JSONObject) jsonObject);
                buildSubEntity(rowNum, importLogger, allPreData, key, jsonEntityKey, (JSONObject) jsonObject);
            }
        });
    }

    /**
     * 查询存在的列表
     *
     * @param rowNum
     * @param importLogger
     * @param allPreData
     * @param key
     * @param jsonEntityKey
     * @param jsonObject
     */
    private void buildSubEntity(int rowNum, ImportLogger importLogger, Map<String, List<DynamicObject>> allPreData,
                                String key, Map<String, Set<String>> jsonEntityKey, JSONObject jsonObject) {
        // 如果不存在该key则直接返回
        if (!jsonEntityKey.containsKey(key)) {
            return;
        }
        // Only one level of nesting is built here: objects created for nested keys do not look up
        // nested keys of their own.
        Set<String> entityKey = jsonEntityKey.get(key);
        entityKey.forEach(data -> {
            // Each nested field is read as a string and parsed like the outer value, but without
            // decompression.
            String entityJson = jsonObject.getString(data);
            List<DynamicObject> objectList1 = allPreData.get(data);
            if (objectList1 == null) {
                objectList1 = Lists.newArrayListWithCapacity(10);
            }
            JSONArray jSONArray = getJSONArray(entityJson);
            if (jSONArray != null) {
                List<DynamicObject> finalObjectList = objectList1;
                jSONArray.stream().forEach(jsonObject2 -> {
                    // Elements are cast to JSONObject, so the nested array is expected to hold
                    // objects only.
                    parseJsonObject(rowNum, importLogger, data, finalObjectList, (JSONObject) jsonObject2);
                });
                allPreData.put(data, objectList1);
                return;
            }
            JSONObject jsonObject2 = getJSONObject(entityJson);
            if (jsonObject2 != null) {
                parseJsonObject(rowNum, importLogger, data, objectList1, jsonObject2);
                allPreData.put(data, objectList1);
            }
        });

    }

    /**
     * 转成JSONArray
     *
     * @param json
     * @return
     */
    private JSONArray getJSONArray(String json) {
        JSONArray jSONArray = null;
        try {
            // A parse failure is logged and swallowed, returning null, which callers use to choose
            // between array and object form.
            jSONArray = JSONArray.parseArray(json);
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }
        return jSONArray;
    }

    /**
     * 转成JSONObject
     *
     * @param json
     * @return
     */
    private JSONObject getJSONObject(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = JSONObject.parseObject(json);
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }
        return jsonObject;
    }

    /**
     * 解析json对象
     *
     * @param rowNum
     * @param importLogger
     * @param key
     * @param finalObjectList
     * @param object
     */
    private void parseJsonObject(int rowNum, ImportLogger importLogger, String key,
                                 List<DynamicObject> finalObjectList, JSONObject object) {
        // The JSON key is used directly as the entity number whose metadata defines the new
        // object.
        MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(key);
        DynamicObject dataEntity = (DynamicObject) subEntityType.createInstance();
        for (IDataEntityProperty prop : subEntityType.getProperties()) {
            // Only properties present in the JSON are set, each through the same
            // initDynamicObjValues used for main-entity fields.
            if (object.containsKey(prop.getName())) {
                HReportImportUtil.initDynamicObjValues(rowNum, dataEntity, prop, importLogger, object, false);
            }
        }
        // System fields are set only on entities that have both creator and modifier properties.
        if (dataEntity.containsProperty("creator")
                && dataEntity.containsProperty("modifier")) {
            HRBaseUtils.setSysField(dataEntity);
        }
        finalObjectList.add(dataEntity);
    }
}
