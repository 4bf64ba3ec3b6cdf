// Stand-in for the HR module's FieldTreeNode (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A node of the field tree shown when fields are chosen: an entity or group node (field false) or
 * a field node with its alias, path, types and base data entity; children hold sub-fields (such as
 * the number and name under a base data id).
 */
public class FieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String entityNumber;
    private LocaleString name;
    private String number;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String controlType;
    private String complexType;
    private String baseDataNum;
    private String enumEntityNum;
    private Boolean field = Boolean.FALSE;
    private Boolean selected = Boolean.FALSE;
    private Boolean disabled = Boolean.FALSE;
    private Boolean child = Boolean.FALSE;
    private String isv;
    private List<FieldTreeNode> children = new ArrayList<>();

    public FieldTreeNode() {
    }

    /** An entity or group node (not a field): name, key (alias, may be empty), number, selected, disabled. */
    public FieldTreeNode(LocaleString name, String fieldAlias, String number, Boolean selected, Boolean disabled) {
        this.name = name;
        this.fieldAlias = fieldAlias;
        this.number = number;
        this.selected = selected;
        this.disabled = disabled;
        this.field = Boolean.FALSE;
    }

    /** A field node of an entity; the last argument is the ISV that owns the field (may be empty). */
    public FieldTreeNode(String entityName, String entityNumber, LocaleString name, String number, String fieldAlias,
                         String fieldPath, String valueType, Boolean selected, Boolean disabled, String isv) {
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.name = name;
        this.number = number;
        this.fieldAlias = fieldAlias;
        this.fieldPath = fieldPath;
        this.valueType = valueType;
        this.selected = selected;
        this.disabled = disabled;
        this.isv = isv;
        this.field = Boolean.TRUE;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public Boolean getField() {
        return field;
    }

    public void setField(Boolean field) {
        this.field = field;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getChild() {
        return child;
    }

    public void setChild(Boolean child) {
        this.child = child;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children == null ? new ArrayList<FieldTreeNode>() : children;
    }
}
