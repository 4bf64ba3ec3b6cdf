/*
 * Carries one data permission rule of an analysis object. It holds the analysis object and one of
 * its fields as platform DynamicObject records, the permission object they are checked against,
 * the name of the field on that permission object, an id and an order index.
 */
package kd.hr.hrptmc.common.model.anobj;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data permission rule of an analysis object: which field is checked against which permission object.
 */
public class AnObjPermDataBo {

    /**
     * Boxed, so it is null until set, while index is a primitive and starts at 0.
     */
    private Long id;

    private int index;

    private DynamicObject anObj;

    private DynamicObject anObjField;

    private DynamicObject permObj;

    private String permField;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DynamicObject getAnObj() {
        return anObj;
    }

    public void setAnObj(DynamicObject anObj) {
        this.anObj = anObj;
    }

    public DynamicObject getAnObjField() {
        return anObjField;
    }

    public void setAnObjField(DynamicObject anObjField) {
        this.anObjField = anObjField;
    }

    public DynamicObject getPermObj() {
        return permObj;
    }

    public void setPermObj(DynamicObject permObj) {
        this.permObj = permObj;
    }

    public String getPermField() {
        return permField;
    }

    public void setPermField(String permField) {
        this.permField = permField;
    }
}
