/*
 * Base for every report field type here, holding identity, alias, display order, type and sort
 * settings. It is Serializable, so subclasses with their own serialVersionUID carry these fields
 * too. Identity falls back from uniqueKey to fieldAlias, and the reported type switches to string
 * for aliases containing an exclamation mark. Three setters return this for chaining; the rest
 * return nothing.
 */
package kd.hr.hrptmc.business.repdesign.field;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;

/**
 * 报表字段
 */
public class ReportField implements Serializable {

    private static final long serialVersionUID = 7507023996984874917L;
    /**
     * Boxed, so it stays null until setFieldId is called.
     */
    private Long fieldId;
    /**
     * 唯一标识，为空时取字段别名
     */
    private String uniqueKey;
    /**
     * 字段别名
     */
    private String fieldAlias;
    /**
     * 字段显示顺序
     */
    private int fieldSeq;
    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 字段原始排序设置
     */
    private String sortord;

    /**
     * 是否依赖字段
     */
    private boolean dependField = false;

    /**
     * 自定义排序信息
     */
    private CustomSortInfo customSort;

    /**
     * 字段排序信息
     */
    private FieldSortInfo fieldSort;

    /**
     * 高级排序排序顺序
     */
    private Integer sortSeq;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public ReportField setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
        return this;
    }

    public int getFieldSeq() {
        return fieldSeq;
    }

    public ReportField setFieldSeq(int fieldSeq) {
        this.fieldSeq = fieldSeq;
        return this;
    }

    public String getFieldType() {
        return fieldType;
    }

    public ReportField setFieldType(String fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    /**
     * An alias such as "emp!name" yields the STRING type key whatever fieldType holds; otherwise
     * fieldType is returned unchanged. fieldAlias must be non-null, or contains throws
     * NullPointerException.
     */
    public String getRealFieldType() {
        if (this.fieldAlias.contains("!")) {
            return DataTypeEnum.STRING.getDataTypeKey();
        }
        return fieldType;
    }

    /**
     * HRStringUtils.isNotEmpty decides the fallback: with uniqueKey unset and alias "age" the
     * result is "age", so two fields that share an alias and lack unique keys also share this key.
     */
    public String getUniqueKey() {

        if (HRStringUtils.isNotEmpty(this.uniqueKey)) {
            return this.uniqueKey;
        }

        return this.fieldAlias;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public boolean isDependField() {
        return dependField;
    }

    public void setDependField(boolean dependField) {
        this.dependField = dependField;
    }

    public String getSortord() {
        return sortord;
    }

    public void setSortord(String sortord) {
        this.sortord = sortord;
    }

    public CustomSortInfo getCustomSort() {
        return customSort;
    }

    public void setCustomSort(CustomSortInfo customSort) {
        this.customSort = customSort;
    }

    public FieldSortInfo getFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(FieldSortInfo fieldSort) {
        this.fieldSort = fieldSort;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Null when no advanced sort order was set, unlike fieldSeq, which is a primitive that
     * defaults to 0.
     */
    public Integer getSortSeq() {
        return sortSeq;
    }

    public void setSortSeq(Integer sortSeq) {
        this.sortSeq = sortSeq;
    }

    /**
     * Prints the raw uniqueKey field, so it can show null where getUniqueKey would return the
     * alias.
     */
    @Override
    public String toString() {
        return "ReportField{" +
                "fieldId=" + fieldId +
                ", uniqueKey='" + uniqueKey + '\'' +
                ", fieldAlias='" + fieldAlias + '\'' +
                ", fieldSeq=" + fieldSeq +
                ", fieldType='" + fieldType + '\'' +
                ", sortord='" + sortord + '\'' +
                ", dependField=" + dependField +
                ", customSort=" + customSort +
                ", fieldSort=" + fieldSort +
                ", sortSeq=" + sortSeq +
                '}';
    }
}
