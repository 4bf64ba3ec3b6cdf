/*
 * Names the parameter types a filter field can take, each with a lowercase token;
 * ControlType2ParamType produces these values from control types, and of resolves a token back to
 * its constant.
 */
package kd.hr.hrptmc.business.repdesign.enums;

import kd.hr.hbp.common.util.HRStringUtils;

public enum ParamTypeEnum {

    /**
     * 是否
     */
    BOOLEAN("boolean"),

    /**
     * 日期
     */
    DATE("date"),

    /**
     * 文本
     */
    TEXT("text"),

    /**
     * 行政组织
     */
    ADMINORG("adminorg"),

    /**
     * 基础资料
     */
    BASEDATA("basedata"),

    /**
     * 数字
     */
    NUMBER("number"),

    /**
     * 枚举
     */
    ENUM("enum");

    private final String type;

    ParamTypeEnum(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the first constant whose token matches under HRStringUtils.equalsIgnoreCase, or null
     * when none does.
     */
    public static ParamTypeEnum of(final String type) {
        for (final ParamTypeEnum temp : ParamTypeEnum.values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.getType(), type)) {
                return temp;
            }
        }
        return null;
    }

}
