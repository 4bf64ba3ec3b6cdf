/*
 * Describes one field of a report entity. It records the id, localized name, alias, full path,
 * control and value types, source, field, entity and base data numbers, and flags for
 * virtual-entity and calculated fields. All members are plain storage except getValueType, which
 * resolves between two stored value types. DimensionFieldInfo extends this class and reuses its
 * toString.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表实体字段信息
 */
public class AnObjFieldInfo implements Serializable {
    /**
     * Fixed serial version so that this class and its subclasses keep a stable serialized form.
     */
    private static final long serialVersionUID = -7548952467475295380L;
    /**
     * 字段id
     */
    private String fieldId;

    /**
     * 名称
     */
    private LocaleString fieldName;

    /**
     * 字段别名
     */
    private String fieldAlias;

    /**
     * 字段全路径
     */
    private String fieldPath;

    /**
     * 字段类型
     */
    private String controlType;

    /**
     * 值类型
     */
    private String valueType;

    /**
     * 来源值类型，非空时优先于valueType
     */
    private String sourceValueType;

    /**
     * 字段来源
     */
    private String fieldSrc;

    /**
     * 字段编码
     */
    private String fieldNumber;
    /**
     * 字段实体编码
     */
    private String entityNumber;

    /**
     * 基础资料编码
     */
    private String baseDataNum;

    /**
     * 是否虚实体字段
     */
    protected boolean virtualEntityField = false;


    /**
     * 是否为计算字段,默认否
     */
    private boolean calculateField = false;

    /**
     * The name is a LocaleString and may therefore carry several language versions rather than a
     * single text.
     */
    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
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

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getValueType() {
        // isNoneBlank with a single argument is true only when sourceValueType is non-null,
        // non-empty and not just whitespace. For example, sourceValueType "A" with valueType "B"
        // returns "A", while a sourceValueType of null, "" or "  " returns "B".
        return StringUtils.isNoneBlank(sourceValueType) ? sourceValueType : valueType;
    }

    public void setValueType(String valueType) {
        // The stored value only shows through getValueType while sourceValueType is blank.
        this.valueType = valueType;
    }

    public String getSourceValueType() {
        // Returns the raw value, even when it is blank and getValueType is falling back to
        // valueType.
        return sourceValueType;
    }

    public void setSourceValueType(String sourceValueType) {
        this.sourceValueType = sourceValueType;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldSrc() {
        return fieldSrc;
    }

    public void setFieldSrc(String fieldSrc) {
        this.fieldSrc = fieldSrc;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    /**
     * The backing field is protected, so subclasses can also change it directly without calling
     * this setter.
     */
    public boolean getVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    /**
     * Defaults to false until setCalculateField is called.
     */
    public boolean isCalculateField() {
        return calculateField;
    }

    public void setCalculateField(boolean calculateField) {
        this.calculateField = calculateField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String toString() {
        // Prints valueType and sourceValueType separately as stored, not the resolved value that
        // getValueType returns.
        return "AnObjFieldInfo{" +
                "fieldId='" + fieldId + '\'' +
                ", fieldName=" + fieldName +
                ", fieldAlias='" + fieldAlias + '\'' +
                ", fieldPath='" + fieldPath + '\'' +
                ", controlType='" + controlType + '\'' +
                ", valueType='" + valueType + '\'' +
                ", sourceValueType='" + sourceValueType + '\'' +
                ", fieldSrc='" + fieldSrc + '\'' +
                ", fieldNumber='" + fieldNumber + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", baseDataNum='" + baseDataNum + '\'' +
                ", virtualEntityField=" + virtualEntityField +
                ", calculateField=" + calculateField +
                '}';
    }
}
