package kd.hr.hrptmc.common.model.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One exported record of an entity: its field values and the records of its one-to-one and
 * one-to-many tables, and, for analysis object data, the entities of the analysis object (main
 * entity and the related entities by alias).
 */
public class ExpEntityBo {

    private String entityNumber;

    private List<String> fields;

    private Map<String, Object> data = new LinkedHashMap<>(16);

    private List<RptRefComplexPropBo> refComplexPropBoList;

    private String anObjMainEntityNumber;

    private Map<String, String> anObjRelEntityMap;

    private List<ExpEntityBo> one2OneEntityList = new ArrayList<>(10);

    private Map<String, List<ExpEntityBo>> one2ManyEntityMapList = new LinkedHashMap<>(16);

    /**
     * The record as one row of its sheet: the field values in field order, then one column per
     * one-to-one table (that record's row, as a map) and one column per one-to-many table (the list
     * of its records' rows), each under the table's entity number.
     */
    public Map<String, Object> getDataRecursion() {
        Map<String, Object> result = new LinkedHashMap<>(data == null ? 16 : data.size() + 16);
        if (data != null) {
            result.putAll(data);
        }
        for (ExpEntityBo one2One : one2OneEntityList) {
            result.put(one2One.getEntityNumber(), one2One.getData() == null || one2One.getData().isEmpty()
                    ? new LinkedHashMap<>(0) : one2One.getDataRecursion());
        }
        for (Map.Entry<String, List<ExpEntityBo>> entry : one2ManyEntityMapList.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>(entry.getValue() == null ? 0 : entry.getValue().size());
            if (entry.getValue() != null) {
                for (ExpEntityBo one2Many : entry.getValue()) {
                    rows.add(one2Many.getDataRecursion());
                }
            }
            result.put(entry.getKey(), rows);
        }
        return result;
    }

    public void addAnObjRelEntityMap(String entityAlias, String entityNumber) {
        if (anObjRelEntityMap == null) {
            anObjRelEntityMap = new HashMap<>(16);
        }
        anObjRelEntityMap.put(entityAlias, entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<RptRefComplexPropBo> getRefComplexPropBoList() {
        return refComplexPropBoList;
    }

    public void setRefComplexPropBoList(List<RptRefComplexPropBo> refComplexPropBoList) {
        this.refComplexPropBoList = refComplexPropBoList;
    }

    public String getAnObjMainEntityNumber() {
        return anObjMainEntityNumber;
    }

    public void setAnObjMainEntityNumber(String anObjMainEntityNumber) {
        this.anObjMainEntityNumber = anObjMainEntityNumber;
    }

    public Map<String, String> getAnObjRelEntityMap() {
        return anObjRelEntityMap;
    }

    public void setAnObjRelEntityMap(Map<String, String> anObjRelEntityMap) {
        this.anObjRelEntityMap = anObjRelEntityMap;
    }

    public List<ExpEntityBo> getOne2OneEntityList() {
        return one2OneEntityList;
    }

    public Map<String, List<ExpEntityBo>> getOne2ManyEntityMapList() {
        return one2ManyEntityMapList;
    }
}
