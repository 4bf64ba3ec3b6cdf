// Stand-in for the HR module's resolved entity field (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

/**
 * A query field resolved against entity metadata: the column alias, the entity key and property
 * path it is read from, the kind of property, and for combo fields the value to caption map.
 */
public class EntityFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;

    private String fullPath;

    private String entityKey;

    private String entityNumber;

    private String propertyPath;

    private DataTypeEnum dataType;

    private FieldControlType controlType;

    private FieldComplexType complexType = FieldComplexType.NORMAL;

    private String baseDataNumber;

    private Map<String, String> comboItems = new LinkedHashMap<>(4);

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public FieldControlType getControlType() {
        return controlType;
    }

    public void setControlType(FieldControlType controlType) {
        this.controlType = controlType;
    }

    public FieldComplexType getComplexType() {
        return complexType;
    }

    public void setComplexType(FieldComplexType complexType) {
        this.complexType = complexType;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    /** Combo value to caption, empty for other fields. */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public void setComboItems(Map<String, String> comboItems) {
        this.comboItems = comboItems;
    }

    public boolean isCombo() {
        return controlType == FieldControlType.COMBO || controlType == FieldControlType.MUL_COMBO;
    }

    @Override
    public String toString() {
        return "EntityFieldInfo{alias=" + alias + ", entity=" + entityNumber + ", path=" + propertyPath
                + ", control=" + controlType + "}";
    }
}
