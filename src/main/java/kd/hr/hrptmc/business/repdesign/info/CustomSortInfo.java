/*
 * Describes a custom sort: the entity and field the sort values come from, how that field is
 * edited, the values' data type and the values themselves in the wanted order. It is a
 * serializable bean with no checks. The list is stored as passed and returned by reference, so
 * changes made through getValue show in this object.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.List;

/**
 * 自定义排序信息：按 value 中的顺序排列维度值
 */
public class CustomSortInfo implements Serializable {

    private static final long serialVersionUID = -1536237400856271620L;

    /**
     * 排序值所在实体（基础资料或枚举所在实体）
     */
    private String entityNumber;

    /**
     * 排序值对应的实体字段
     */
    private String field;

    /**
     * 编辑方式："enum" 取下拉项名称，其他按 id 取 field 的值
     */
    private String fieldType;

    /**
     * 排序值数据类型
     */
    private String valueType;

    /**
     * 按顺序排列的值
     */
    private List<String> value;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<String> getValue() {
        return value;
    }

    /**
     * The list passed in is kept, not copied, so later changes by the caller change this sort.
     */
    public void setValue(List<String> value) {
        this.value = value;
    }

    /**
     * Prints every field for logging, with the list in its own toString form; any unset field
     * prints as null.
     */
    @Override
    public String toString() {
        return "CustomSortInfo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", field='" + field + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", valueType='" + valueType + '\'' +
                ", value=" + value +
                '}';
    }
}
