/*
 * Holds one mapping between a field alias, a number alias, a metadata field number and a table
 * column name. It can also carry a length, a control type and a column type. It is serializable
 * with a fixed version id and otherwise offers only plain getters, setters and a toString listing
 * every field.
 */
package kd.hr.hrptmc.business.datastore.metadata.model;

import java.io.Serializable;

/**
 * 描述：管理扩展实体元数据字段别名与字段编码映射关系
 */

public class RptMetaFieldMap implements Serializable {
    /**
     * The fixed id keeps serialized copies readable across builds only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 8581313274536167809L;

    private String fieldAlias;
    private String fieldNumberAlias;
    private String metaFieldNumber;
    private String tableFieldName;
    private int fieldLength;
    private String fieldControlType;
    private String tableFieldType;


    /**
     * The short form leaves the length at 0 and both type strings null, and readers of the object
     * see those defaults.
     */
    public RptMetaFieldMap(String fieldAlias, String fieldNumberAlias, String metaFieldNumber, String tableFieldName) {
        this.fieldAlias = fieldAlias;
        this.fieldNumberAlias = fieldNumberAlias;
        this.metaFieldNumber = metaFieldNumber;
        this.tableFieldName = tableFieldName;
    }

    /**
     * The full form sets all seven fields in one step and stores every argument unchecked.
     */
    public RptMetaFieldMap(String fieldAlias
            , String fieldNumberAlias
            , String metaFieldNumber
            , String tableFieldName
            , int fieldLength
            , String fieldControlType
            , String tableFieldType) {
        this.fieldAlias = fieldAlias;
        this.fieldNumberAlias = fieldNumberAlias;
        this.metaFieldNumber = metaFieldNumber;
        this.tableFieldName = tableFieldName;
        this.fieldLength = fieldLength;
        this.fieldControlType = fieldControlType;
        this.tableFieldType = tableFieldType;
    }


    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldNumberAlias() {
        return fieldNumberAlias;
    }

    public void setFieldNumberAlias(String fieldNumberAlias) {
        this.fieldNumberAlias = fieldNumberAlias;
    }

    public String getMetaFieldNumber() {
        return metaFieldNumber;
    }

    public void setMetaFieldNumber(String metaFieldNumber) {
        this.metaFieldNumber = metaFieldNumber;
    }

    public String getTableFieldName() {
        return tableFieldName;
    }

    public void setTableFieldName(String tableFieldName) {
        this.tableFieldName = tableFieldName;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    /**
     * No bound is enforced, so zero or negative lengths are kept as given.
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    public String getFieldControlType() {
        return fieldControlType;
    }

    public void setFieldControlType(String fieldControlType) {
        this.fieldControlType = fieldControlType;
    }

    public String getTableFieldType() {
        return tableFieldType;
    }

    public void setTableFieldType(String tableFieldType) {
        this.tableFieldType = tableFieldType;
    }

    /**
     * String fields are wrapped in quotes and the length is printed bare, so a null string shows
     * as 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "RptMetaFieldMap{" +
                "fieldAlias='" + fieldAlias + '\'' +
                ", fieldNumberAlias='" + fieldNumberAlias + '\'' +
                ", metaFieldNumber='" + metaFieldNumber + '\'' +
                ", tableFieldName='" + tableFieldName + '\'' +
                ", fieldLength=" + fieldLength +
                ", fieldControlType='" + fieldControlType + '\'' +
                ", tableFieldType='" + tableFieldType + '\'' +
                '}';
    }
}
