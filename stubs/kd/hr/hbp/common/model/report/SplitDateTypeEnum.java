// Stand-in for the HR module's SplitDateTypeEnum (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.report;

/**
 * Ways a date field is split into periods. A split field's alias is the date field's alias, "!"
 * and the key, e.g. "hrpi_person.birthday!fn_year_month". SN_ kinds give named values
 * ("2024年", "第一季度"); FN_ kinds give numeric values ("2024", "1") that the quarter, month and
 * day enums map to their keys.
 */
public enum SplitDateTypeEnum {
    SN_YEAR("sn_year", "年"),
    SN_YEAR_QUARTER("sn_year_quarter", "年季度"),
    SN_YEAR_MONTH("sn_year_month", "年月"),
    SN_QUARTER("sn_quarter", "季度"),
    SN_MONTH("sn_month", "月份"),
    SN_DAY("sn_day", "日"),
    FN_YEAR("fn_year", "年(数字)"),
    FN_YEAR_QUARTER("fn_year_quarter", "年季度(数字)"),
    FN_YEAR_MONTH("fn_year_month", "年月(数字)"),
    FN_YEAR_MONTH_DAY("fn_year_month_day", "年月日(数字)"),
    FN_QUARTER("fn_quarter", "季度(数字)"),
    FN_MONTH("fn_month", "月份(数字)"),
    FN_DAY("fn_day", "日(数字)");

    private final String key;
    private final String name;

    SplitDateTypeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The kind with this key (or constant name, ignoring case); null when there is none. */
    public static SplitDateTypeEnum getEnum(String key) {
        if (key == null) {
            return null;
        }
        for (SplitDateTypeEnum value : values()) {
            if (value.key.equals(key) || value.name().equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
