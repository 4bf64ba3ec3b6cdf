// Stand-in for the HR module's field complex type enum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

/**
 * How a field refers to other data: a plain value, base data, history base data or an admin org.
 */
public enum FieldComplexType {
    NORMAL("normal"),
    BASE_DATA("basedata"),
    HIS_BASE_DATA("hisbasedata"),
    ADMIN_ORG("adminorg");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type for a stored value (case ignored); null or unknown gives NORMAL. */
    public static FieldComplexType getEnum(String value) {
        if (value != null) {
            for (FieldComplexType type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
        }
        return NORMAL;
    }
}
