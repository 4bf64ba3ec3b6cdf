// Stand-in for the HR module's virtual entity field (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

/**
 * A field of a virtual entity: its number (the column name the service returns), name, path in
 * the backing entity, value, complex and control types, and whether the query groups by it.
 */
public class VirtualFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private String fieldPath;

    private DataTypeEnum fieldValueType;

    private FieldComplexType complexType;

    private FieldControlType controlType;

    private boolean commonField;

    private boolean groupField;

    private String virtualEntityId;

    public VirtualFieldInfo() {
    }

    public VirtualFieldInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public DataTypeEnum getFieldValueType() {
        return fieldValueType;
    }

    public void setFieldValueType(DataTypeEnum fieldValueType) {
        this.fieldValueType = fieldValueType;
    }

    public FieldComplexType getComplexType() {
        return complexType;
    }

    public void setComplexType(FieldComplexType complexType) {
        this.complexType = complexType;
    }

    public FieldControlType getControlType() {
        return controlType;
    }

    public void setControlType(FieldControlType controlType) {
        this.controlType = controlType;
    }

    public boolean isCommonField() {
        return commonField;
    }

    public void setCommonField(boolean commonField) {
        this.commonField = commonField;
    }

    public boolean isGroupField() {
        return groupField;
    }

    public void setGroupField(boolean groupField) {
        this.groupField = groupField;
    }

    public String getVirtualEntityId() {
        return virtualEntityId;
    }

    public void setVirtualEntityId(String virtualEntityId) {
        this.virtualEntityId = virtualEntityId;
    }

    @Override
    public String toString() {
        return "VirtualFieldInfo{number=" + number + ", fieldPath=" + fieldPath + ", type=" + fieldValueType
                + ", groupField=" + groupField + "}";
    }
}
