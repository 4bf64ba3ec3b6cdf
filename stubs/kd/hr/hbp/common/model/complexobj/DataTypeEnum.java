// Stand-in for the HR module's field value type enum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.util.Locale;

/**
 * Value type of a complex-object field. Keys are lower case ("string", "long", ...).
 */
public enum DataTypeEnum {
    STRING("string"),
    INTEGER("integer"),
    LONG("long"),
    BIGDECIMAL("bigdecimal"),
    DATETIME("datetime"),
    BOOLEAN("boolean"),
    LOCALESTRING("localestring");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /**
     * The type for a key, ignoring case; the short forms "int", "bool", "date", "decimal" and
     * "text" are accepted too. A null, empty or unknown key gives STRING.
     */
    public static DataTypeEnum of(String key) {
        if (key == null) {
            return STRING;
        }
        String lower = key.trim().toLowerCase(Locale.ROOT);
        for (DataTypeEnum value : values()) {
            if (value.dataTypeKey.equals(lower)) {
                return value;
            }
        }
        switch (lower) {
            case "int":
                return INTEGER;
            case "bool":
                return BOOLEAN;
            case "date":
            case "time":
                return DATETIME;
            case "decimal":
            case "number":
                return BIGDECIMAL;
            case "bigint":
                return LONG;
            default:
                return STRING;
        }
    }

    public boolean isNumber() {
        return this == INTEGER || this == LONG || this == BIGDECIMAL;
    }
}
