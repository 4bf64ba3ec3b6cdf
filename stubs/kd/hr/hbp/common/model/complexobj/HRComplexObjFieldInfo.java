// Stand-in for the HR module's complex-object query field (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * One field of a complex-object query. Field type "1" is an entity field read by its full path
 * (for example "org.name", or "hrpi_person.name" for a joined entity), "3" a calculated field whose
 * full path is the formula ($alias$ references), "4" a preset index filled later. The alias names
 * the column in the result.
 */
public class HRComplexObjFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fullPath;

    private String fieldType = "1";

    private String alias;

    private DataTypeEnum dataType;

    private boolean dependField;

    private TimeZoneInfo timeZoneInfo;

    private Set<String> refFieldAliasSet = new HashSet<>(4);

    private Set<String> refFieldIsAnObjPivotIndexSet = new HashSet<>(4);

    private boolean anObjPivotIndex;

    private Boolean number;

    public HRComplexObjFieldInfo() {
    }

    public HRComplexObjFieldInfo(String fullPath, String alias) {
        this.fullPath = fullPath;
        this.alias = alias;
    }

    public HRComplexObjFieldInfo(String fullPath, String fieldType, String alias) {
        this.fullPath = fullPath;
        this.fieldType = fieldType;
        this.alias = alias;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isDependField() {
        return dependField;
    }

    public void setDependField(boolean dependField) {
        this.dependField = dependField;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet == null ? new HashSet<String>(4) : refFieldAliasSet;
    }

    public Set<String> getRefFieldIsAnObjPivotIndexSet() {
        return refFieldIsAnObjPivotIndexSet;
    }

    public void setRefFieldIsAnObjPivotIndexSet(Set<String> refFieldIsAnObjPivotIndexSet) {
        this.refFieldIsAnObjPivotIndexSet = refFieldIsAnObjPivotIndexSet == null
                ? new HashSet<String>(4) : refFieldIsAnObjPivotIndexSet;
    }

    public boolean isAnObjPivotIndex() {
        return anObjPivotIndex;
    }

    public void setAnObjPivotIndex(boolean anObjPivotIndex) {
        this.anObjPivotIndex = anObjPivotIndex;
    }

    /**
     * Whether the field holds a measure (a number to add up) rather than a dimension: as set, or
     * else whether its type is decimal or integer (long values are ids and count as dimensions).
     */
    public boolean isNumber() {
        if (number != null) {
            return number;
        }
        return dataType == DataTypeEnum.BIGDECIMAL || dataType == DataTypeEnum.INTEGER;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "HRComplexObjFieldInfo{alias=" + alias + ", fullPath=" + fullPath + ", fieldType=" + fieldType
                + ", dataType=" + dataType + ", dependField=" + dependField + "}";
    }
}
