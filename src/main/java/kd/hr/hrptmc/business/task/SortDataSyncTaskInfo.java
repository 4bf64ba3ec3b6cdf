/*
 * Holds what one sort-data sync needs for one database route. That is the target sort table plus,
 * for each entity number, the sort field ids and field numbers gathered for it. The add methods
 * fill the maps through lazy getters, so a fresh instance starts with null maps that are created
 * on first use.
 */
package kd.hr.hrptmc.business.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SortDataSyncTaskInfo implements Serializable {

    private static final long serialVersionUID = -1152983126161636883L;

    private String bizSortTable;
    /**
     * Map<实体编码,该实体上的排序字段id集合>
     */
    private Map<String, Set<Long>> entityFieldIdMap;

    /**
     * Map<实体编码,该实体上的排序字段编码集合>
     */
    private Map<String, Set<String>> entityFieldNumberMap;

    public SortDataSyncTaskInfo() {
    }

    public SortDataSyncTaskInfo(String bizSortTable) {
        this.bizSortTable = bizSortTable;
    }

    public String getBizSortTable() {
        return bizSortTable;
    }

    public void setBizSortTable(String bizSortTable) {
        this.bizSortTable = bizSortTable;
    }

    public Map<String, Set<Long>> getEntityFieldIdMap() {
        if (null == this.entityFieldIdMap) {
            this.entityFieldIdMap = new HashMap<>(16);
        }
        return entityFieldIdMap;
    }

    public void setEntityFieldIdMap(Map<String, Set<Long>> entityFieldIdMap) {
        this.entityFieldIdMap = entityFieldIdMap;
    }

    public void addFieldId(String entityNumber, Long sortFieldId) {
        // Calling getOrDefault and then put creates the set on an entity's first id and keeps
        // adding to it afterwards. A repeated id is stored only once, since the value is a set.
        Set<Long> entityFieldSet = this.getEntityFieldIdMap().getOrDefault(entityNumber, new HashSet<>(10));
        entityFieldSet.add(sortFieldId);
        this.getEntityFieldIdMap().put(entityNumber, entityFieldSet);
    }

    public Map<String, Set<String>> getEntityFieldNumberMap() {
        if (null == this.entityFieldNumberMap) {
            this.entityFieldNumberMap = new HashMap<>(16);
        }
        return entityFieldNumberMap;
    }

    public void setEntityFieldNumberMap(Map<String, Set<String>> entityFieldNumberMap) {
        this.entityFieldNumberMap = entityFieldNumberMap;
    }

    public void addFieldNumber(String entityNumber, String sortFieldNumber) {
        // Works the same way as addFieldId, but on the field-number map.
        Set<String> entityFieldSet = this.getEntityFieldNumberMap().getOrDefault(entityNumber, new HashSet<>(10));
        entityFieldSet.add(sortFieldNumber);
        this.getEntityFieldNumberMap().put(entityNumber, entityFieldSet);
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, so a map that was never
        // touched prints as null.
        return "SortDataSyncTaskInfo{" +
                "bizSortTable='" + bizSortTable + '\'' +
                ", entityFieldIdMap=" + entityFieldIdMap +
                ", entityFieldNumberMap=" + entityFieldNumberMap +
                '}';
    }
}
