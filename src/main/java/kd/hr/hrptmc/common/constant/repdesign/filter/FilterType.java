package kd.hr.hrptmc.common.constant.repdesign.filter;

/**
 * The kinds of report filters. The value is what a filter row stores in its filter type.
 */
public enum FilterType {

    BASE_DATA("base_data"),
    HIS_BASE_DATA("his_base_data"),
    BASE_DATA_ENUM("base_data_enum"),
    ADMIN_ORG("admin_org"),
    NUMBER("number"),
    STRING("string"),
    DATE("date"),
    ENUM("enum"),
    BOOLEAN("boolean");

    private final String value;

    FilterType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the filter type with this value, or null if there is none
     */
    public static FilterType getFilterTypeByValue(String value) {
        if (value == null) {
            return null;
        }
        for (FilterType filterType : values()) {
            if (filterType.value.equals(value)) {
                return filterType;
            }
        }
        return null;
    }
}
