/*
 * Describes a group field of an analysis object and its groups. The grouped source is held either
 * in anObjField, a query field, or in anObjCalField, a calculated field, and the class does not
 * check which one is set. The group list starts empty and is stored and returned by reference, so
 * callers can add groups through getGroup. Each GroupItem has a localised name, a number,
 * condition text and a flag that marks the un-group item.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * A group field of an analysis object: groups the values of a query field or a calculated field.
 */
public class AnObjGroupField implements Serializable {

    /**
     * Fixed serial id; keep it unchanged so copies serialized earlier still read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private int index;

    private LocaleString name;

    private String number;

    private boolean numberLock;

    private String anObjId;

    private String fieldType;

    private String type;

    private QueryFieldBo anObjField;

    private CalculateFieldBo anObjCalField;

    /**
     * Starts as an empty list, so getGroup returns null only after setGroup is given null; the 10
     * is only the initial capacity, not a limit.
     */
    private List<GroupItem> group = new ArrayList<>(10);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public boolean getNumberLock() {
        return numberLock;
    }

    public void setNumberLock(boolean numberLock) {
        this.numberLock = numberLock;
    }

    public String getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(String anObjId) {
        this.anObjId = anObjId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public QueryFieldBo getAnObjField() {
        return anObjField;
    }

    public void setAnObjField(QueryFieldBo anObjField) {
        this.anObjField = anObjField;
    }

    public CalculateFieldBo getAnObjCalField() {
        return anObjCalField;
    }

    public void setAnObjCalField(CalculateFieldBo anObjCalField) {
        this.anObjCalField = anObjCalField;
    }

    public List<GroupItem> getGroup() {
        return group;
    }

    /**
     * Replaces the list reference; the list passed in is kept, not copied, so later changes to it
     * show here.
     */
    public void setGroup(List<GroupItem> group) {
        this.group = group;
    }

    /**
     * One group of a group field: its name and number and the condition of the values it holds;
     * the un-group item takes the values no other item holds.
     */
    public static class GroupItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private LocaleString itemName;

        private String itemNumber;

        private String itemCondition;

        /**
         * Boxed Boolean, so it may be null when unset as well as true or false; unboxing a null in
         * a condition throws NullPointerException.
         */
        private Boolean unGroupItem;

        public LocaleString getItemName() {
            return itemName;
        }

        public void setItemName(LocaleString itemName) {
            this.itemName = itemName;
        }

        public String getItemNumber() {
            return itemNumber;
        }

        public void setItemNumber(String itemNumber) {
            this.itemNumber = itemNumber;
        }

        public String getItemCondition() {
            return itemCondition;
        }

        public void setItemCondition(String itemCondition) {
            this.itemCondition = itemCondition;
        }

        public Boolean getUnGroupItem() {
            return unGroupItem;
        }

        public void setUnGroupItem(Boolean unGroupItem) {
            this.unGroupItem = unGroupItem;
        }
    }
}
