// Stand-in for the HR module's field control type enum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

/**
 * The kind of input control a field uses.
 */
public enum FieldControlType {
    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    LARGE_TEXT("largetext"),
    INTEGER("integer"),
    BIGINT("bigint"),
    DECIMAL("decimal"),
    AMOUNT("amount"),
    STEPPER("stepper"),
    DATE("date"),
    DATE_TIME("datetime"),
    TIME("time"),
    DATE_RANGE("daterange"),
    TIME_RANGE("timerange"),
    COMBO("combo"),
    MUL_COMBO("mulcombo"),
    CHECKBOX("checkbox"),
    BASE_DATA("basedata"),
    HIS_BASE_DATA("hisbasedata"),
    ORG("org"),
    USER("user"),
    HR_USER("hruser"),
    ADMIN_DIVISION("admindivision"),
    ADDRESS("address"),
    OTHER("other");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The control type for a stored value (case ignored); null gives null, unknown gives OTHER. */
    public static FieldControlType getFieldControlTypeByValue(String value) {
        if (value == null) {
            return null;
        }
        for (FieldControlType type : values()) {
            if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return OTHER;
    }
}
