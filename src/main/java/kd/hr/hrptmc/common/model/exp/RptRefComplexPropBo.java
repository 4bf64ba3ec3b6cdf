package kd.hr.hrptmc.common.model.exp;

import kd.bos.orm.query.QFilter;

/**
 * A property of an exported entity whose value refers to base data (ids) that must be turned into
 * unique keys on export. The value is in the field-value store field; the field it belongs to (to
 * find its base data) is named by the field-name store field, or the base data is given directly
 * as the entity number. The type says how the value is stored and picks the converter.
 */
public class RptRefComplexPropBo {

    /** a plain field holding the ids */
    public static final String TYPE_NORMAL = "normal";

    /** an entry field ("entry.field") holding the ids, all rows belonging to one field */
    public static final String TYPE_MAIN_ENTRY = "mainentry";

    /** a filter condition */
    public static final String TYPE_CONDITION = "condition";

    /** an expression */
    public static final String TYPE_EXPR = "expr";

    /** a field of the rows of an entry, each row naming its own field */
    public static final String TYPE_ENTRY_FIELD = "entryfield";

    /** the sort entries of a custom sort */
    public static final String TYPE_CUSTOM_SORT = "customsort";

    /** the conditions of a condition style */
    public static final String TYPE_CONDITION_STYLE = "conditionstyle";

    /** the values of the join conditions of an entity relation */
    public static final String TYPE_JOIN_CONDITION = "joincondition";

    private String type = TYPE_NORMAL;

    private String fieldNameStoreField;

    private String fieldValStoreField;

    private String entityNumber;

    private String entryName;

    private boolean storeFieldIsPk;

    private QFilter specialQFilter;

    public RptRefComplexPropBo(String fieldNameStoreField, String fieldValStoreField) {
        this.fieldNameStoreField = fieldNameStoreField;
        this.fieldValStoreField = fieldValStoreField;
    }

    public void markOneToEntity() {
        this.type = TYPE_MAIN_ENTRY;
    }

    public void markCondition() {
        this.type = TYPE_CONDITION;
    }

    public void markExpr() {
        this.type = TYPE_EXPR;
    }

    public void markEntryField(String entryName) {
        this.type = TYPE_ENTRY_FIELD;
        this.entryName = entryName;
    }

    public void markCustomSort() {
        this.type = TYPE_CUSTOM_SORT;
    }

    public void markConditionStyle() {
        this.type = TYPE_CONDITION_STYLE;
    }

    public void markJoinCondition(String entryName) {
        this.type = TYPE_JOIN_CONDITION;
        this.entryName = entryName;
    }

    /**
     * Limits the conversion to the records (or entry rows) whose property has this value. A
     * second call adds its condition to the first.
     */
    public void addSpecialQFilter(String property, String value) {
        QFilter qFilter = new QFilter(property, "=", value);
        if (specialQFilter == null) {
            specialQFilter = qFilter;
        } else {
            specialQFilter.and(qFilter);
        }
    }

    public String getType() {
        return type;
    }

    public String getFieldNameStoreField() {
        return fieldNameStoreField;
    }

    public String getFieldValStoreField() {
        return fieldValStoreField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isStoreFieldIsPk() {
        return storeFieldIsPk;
    }

    public void setStoreFieldIsPk(boolean storeFieldIsPk) {
        this.storeFieldIsPk = storeFieldIsPk;
    }

    public QFilter getSpecialQFilter() {
        return specialQFilter;
    }
}
