/*
 * Describes sorting by the values of another field: the field to sort by, the direction and that
 * field's data type, kept as unchecked strings in a serializable bean.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 字段排序：按另一个字段（number）的值排序
 */
public class FieldSortInfo implements Serializable {

    private static final long serialVersionUID = 4905283360129406433L;

    /**
     * 排序依据的字段
     */
    private String number;

    /**
     * 排序方式：asc / desc
     */
    private String sort;

    /**
     * 排序字段的数据类型
     */
    private String fieldType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Lists all three fields for logging; any unset one prints as null.
     */
    @Override
    public String toString() {
        return "FieldSortInfo{" +
                "number='" + number + '\'' +
                ", sort='" + sort + '\'' +
                ", fieldType='" + fieldType + '\'' +
                '}';
    }
}
