/*
 * Lists the sort modes a report field offers, pairing a display name from MultiLangEnumBridge with
 * a lowercase token. Lookups by token go through the constants in declaration order with
 * case-sensitive equals, and return null when nothing matches.
 */
package kd.hr.hrptmc.business.repdesign.enums;

/**
 * 排序
 */
public enum SortEnum {

    CUSTOM(new MultiLangEnumBridge("自定义", "SortEnum_1", "hrmp-hrptmc-business"), "custom"),

    NONE(new MultiLangEnumBridge("不排序", "SortEnum_2", "hrmp-hrptmc-business"), "none"),

    ASC(new MultiLangEnumBridge("升序", "SortEnum_3", "hrmp-hrptmc-business"), "asc"),

    DESC(new MultiLangEnumBridge("降序", "SortEnum_4", "hrmp-hrptmc-business"), "desc"),

    FIELD(new MultiLangEnumBridge("字段排序", "SortEnum_5", "hrmp-hrptmc-business"), "field");

    private final MultiLangEnumBridge name;

    private final String value;

    SortEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }
    public String getName() {
        return name.loadKDString();
    }
    /**
     * Null input returns null before the loop; for example getName("desc") returns the DESC
     * display name, while "DESC" finds nothing.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (SortEnum se : SortEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null sort returns null rather than throwing, since each constant's token is the receiver
     * of equals.
     */
    public static SortEnum getEnum(String sort) {
        for (SortEnum sortEnum : SortEnum.values()) {
            if (sortEnum.getValue().equals(sort)) {
                return sortEnum;
            }
        }
        return null;
    }
}
