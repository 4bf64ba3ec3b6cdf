/*
 * Identifies a preset index that a calculated field refers to by id, number and name, all strings,
 * in a serializable bean without logic.
 */
package kd.hr.hrptmc.common.model.calfield;

import java.io.Serializable;

/**
 * A preset index that a calculated field refers to.
 */
public class PreIndexBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String fieldNumber;

    /**
     * A plain string, unlike the localized name of a calculated field.
     */
    private String fieldName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
