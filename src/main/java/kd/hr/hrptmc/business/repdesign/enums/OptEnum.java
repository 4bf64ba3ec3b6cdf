/*
 * Enumerates filter operators, each bound to the token stored in filter settings, and resolves a
 * token back to its constant. Tokens cover comparisons, null tests, five between variants, set
 * membership and text matching. Relative periods are written as a signed offset plus a unit letter
 * m, q or y, such as "-1q" for LAST_QUARTER.
 */
package kd.hr.hrptmc.business.repdesign.enums;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 过滤条件运算符
 */
public enum OptEnum {

    /**
     * =
     */
    EQUALS("=="),

    /**
     * !=
     */
    NOT_EQUALS("!="),


    /**
     * is_null
     */
    NULL("is_null"),


    /**
     * is_not_null
     */
    NOT_NULL("is_not_null"),


    /**
     * <
     */
    LESS("<"),


    /**
     * >
     */
    GREATER(">"),


    /**
     * <=
     */
    LESS_OR_EQUAL("<="),

    /**
     * >=
     */
    GREATER_OR_EQUAL(">="),


    /**
     * between(between1-5)
     */
    BETWEEN1("between1"),
    /**
     * Each between variant has its own token, so of resolves them separately and none of them
     * matches a plain "between".
     */
    BETWEEN2("between2"),
    BETWEEN3("between3"),
    BETWEEN4("between4"),
    BETWEEN5("between5"),


    /**
     * in
     */
    IN("in"),


    /**
     * not_in
     */
    NOT_IN("not_in"),

    /**
     * contains
     */
    CONTAINS("contains"),
    /**
     * not_contains
     */
    NOT_CONTAINS("not_contains"),

    /**
     * starts_with
     */
    STARTS_WITH("startsWith"),

    /**
     * ends_with
     */
    ENDS_WITH("endsWith"),

    /**
     * this_month
     */
    THIS_MONTH("0m"),

    /**
     * last_month
     */
    LAST_MONTH("-1m"),

    /**
     * next_month
     */
    NEXT_MONTH("1m"),

    /**
     * this_quarter
     */
    THIS_QUARTER("0q"),

    /**
     * last_quarter
     */
    LAST_QUARTER("-1q"),

    /**
     * next_quarter
     */
    NEXT_QUARTER("1q"),

    /**
     * this_year
     */
    THIS_YEAR("0y"),

    /**
     * last_year
     */
    LAST_YEAR("-1y"),

    /**
     * next_year
     */
    NEXT_YEAR("1y");

    private final String opt;

    OptEnum(final String opt) {
        this.opt = opt;
    }

    public String getOpt() {
        return opt;
    }

    /**
     * Walks the constants in declaration order, compares tokens through
     * HRStringUtils.equalsIgnoreCase, and returns the first match, or null when nothing matches.
     */
    public static OptEnum of(final String operate) {
        for (final OptEnum temp : OptEnum.values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.getOpt(), operate)) {
                return temp;
            }
        }
        return null;
    }
}
