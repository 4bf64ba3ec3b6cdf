package kd.hr.hrptmc.common.model.repdesign.queryscheme.enums;

/**
 * The operators of the conditions of a query scheme. The code is what a condition stores as its
 * compare; the comparison operators use the operator text itself.
 */
public enum EnumOperatorEnum {

    /** equal */
    EQUAL("=="),

    /** not equal */
    NOT_EQUAL("!="),

    /** greater than */
    GREATER_THAN(">"),

    /** greater than or equal */
    GREATER_OR_EQUAL(">="),

    /** less than */
    LESS_THAN("<"),

    /** less than or equal */
    LESS_OR_EQUAL("<="),

    /** one of the values */
    IN("in"),

    /** none of the values */
    NOT_IN("not_in"),

    /** contains the value */
    CONTAINS("contains"),

    /** does not contain the value */
    NOT_CONTAINS("not_contains"),

    /** starts with the value */
    STARTS_WITH("starts_with"),

    /** ends with the value */
    ENDS_WITH("ends_with"),

    /** empty */
    IS_NULL("is_null"),

    /** not empty */
    IS_NOT_NULL("is_not_null"),

    /** between two values ("low,high") */
    BETWEEN("between"),

    /** within a date range */
    SCOPE("scope"),

    /** today */
    TODAY("today"),

    /** yesterday */
    YESTERDAY("yesterday"),

    /** tomorrow */
    TOMORROW("tomorrow"),

    /** before today */
    LESS_TODAY("less_today"),

    /** today or before */
    LESS_OR_EQUALS_TODAY("less_or_equals_today"),

    /** after today */
    GREATER_TODAY("greater_today"),

    /** today or after */
    GREATER_OR_EQUALS_TODAY("greater_or_equals_today"),

    /** this week */
    THIS_WEEK("this_week"),

    /** last week */
    LAST_WEEK("last_week"),

    /** next week */
    NEXT_WEEK("next_week"),

    /** this month */
    THIS_MONTH("this_month"),

    /** last month */
    LAST_MONTH("last_month"),

    /** next month */
    NEXT_MONTH("next_month"),

    /** the last month up to today */
    LAST1MONTH("last1month"),

    /** the next month from today */
    NEXT1MONTH("next1month"),

    /** the last three months up to today */
    LAST3MONTH("last3month"),

    /** the next three months from today */
    NEXT3MONTH("next3month"),

    /** this quarter */
    THIS_QUARTER("this_quarter"),

    /** last quarter */
    LAST_QUARTER("last_quarter"),

    /** next quarter */
    NEXT_QUARTER("next_quarter"),

    /** this year */
    THIS_YEAR("this_year"),

    /** last year */
    LAST_YEAR("last_year"),

    /** next year */
    NEXT_YEAR("next_year"),

    /** the last three days */
    LAST3DAY("last3day"),

    /** the last seven days */
    LAST7DAY("last7day"),

    /** the last fifteen days */
    LAST15DAY("last15day"),

    /** the last sixty days */
    LAST60DAY("last60day"),

    /** from the start of the month to today */
    MONTH2TODAY("month2today"),

    /** from the start of the year to today */
    YEAR2TODAY("year2today");

    private final String code;

    EnumOperatorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the operator with this code, or null if there is none
     */
    public static EnumOperatorEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        for (EnumOperatorEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
