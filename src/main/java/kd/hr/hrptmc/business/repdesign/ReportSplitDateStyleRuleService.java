/*
 * Decides whether a text value satisfies one style rule made of an operator, a rule value and a
 * value type. matchRule first turns the rule value into a list. That list has a single element for
 * plain operators and several for IN, NOT_IN and between operators whose value is a JSON list, and
 * each element stays text or becomes a Date for the datetime type. It then dispatches on the
 * operator. Comparison operators compare the numbers formed by the digits on each side, while
 * month, quarter and year operators compare the value with the current date shifted by the named
 * period.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.report.MonthTypeEnum;
import kd.hr.hbp.common.model.report.QuarterTypeEnum;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptmc.business.repdesign.enums.OptEnum;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleRuleInfo;

/**
 * 二维表规则配置校验服务类
 */
public class ReportSplitDateStyleRuleService {



    /**
     * 匹配规则，真表示满足规则，假表示不满足规则
     * 
     * @param value 值
     * @param rule 规则
     * @return boolean
     */
    public static boolean matchRule(String value, ReportStyleRuleInfo rule) {
        return matchRule(rule.getO(), value, getValue(rule));
    }

    // 将月度、上个月、下个月转换成具体的月份
    private static int getMonth(String value, int num) {
        // 为空时返回0
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        // 不是枚举值的情况下去除所有非数字的字符，超过12返回0
        if (null == MonthTypeEnum.getEnum(value)) {
            // 仅保留数字
            String str = org.apache.commons.lang3.StringUtils.getDigits(value);
            // 先判断是否为年月格式
            String year = HRDateTimeUtils.getYear(HRDateTimeUtils.addMonth(new Date(), num)) + "";
            // num shifts the current date by months before its year is taken, so LAST_MONTH
            // checked in January looks for the previous year's prefix. A digit run that starts
            // with that year has every occurrence of the year text removed, and the rest is
            // returned without the 12 limit.
            if (str.startsWith(year)) {
                return Integer.parseInt(str.replace(year, ""));
            }
            // A value with no digits leaves an empty string, which is treated as 0.
            int month = str.isEmpty() ? 0 : Integer.parseInt(str);
            // 如果大于12返回0
            if (month <= 12) {
                return month;
            } else {
                return 0;
            }
        }

        // Enum names M01 to M12 map to months 1 to 12.
        switch (MonthTypeEnum.valueOf(value)) {
            case M01:
                return 1;
            case M02:
                return 2;
            case M03:
                return 3;
            case M04:
                return 4;
            case M05:
                return 5;
            case M06:
                return 6;
            case M07:
                return 7;
            case M08:
                return 8;
            case M09:
                return 9;
            case M10:
                return 10;
            case M11:
                return 11;
            case M12:
                return 12;
            default:
                return 0;
        }
    }

    // 获取数字
    private static int getDigits(String value) {
        // Keeps only the digit characters, so 3月 gives 3 and a value with no digits gives 0; a
        // digit run too long for an int makes parseInt throw.
        String digits = org.apache.commons.lang3.StringUtils.getDigits(value);
        return StringUtils.isEmpty(digits) ? 0 : Integer.parseInt(digits);
    }

    // A datetime rule value is a Date; its digits are those of its yyyy-MM-dd text.
    private static int getDigits(Object value) {
        return value instanceof Date ? getDigits(HRDateTimeUtils.format((Date) value, "yyyy-MM-dd"))
            : getDigits((String) value);
    }

    // 将季度、上个季度、下个季度转换成具体的季度
    private static int getQuarter(String value, int num) {
        // 为空时返回0
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        // 不是枚举值的情况下去除所有非数字的字符，超过4返回0
        if (null == QuarterTypeEnum.getEnum(value)) {
            // 仅保留数字
            String str = org.apache.commons.lang3.StringUtils.getDigits(value);
            // 先判断是否为年季度格式
            String year = HRDateTimeUtils.getYear(HRDateTimeUtils.addMonth(new Date(), num)) + "";
            // num is -3 or 3 for the last and next quarter, so the year prefix follows the quarter
            // being tested; as with months, a year-prefixed run is not limited to 4.
            if (str.startsWith(year)) {
                return Integer.parseInt(str.replace(year, ""));
            }
            int quarter = str.isEmpty() ? 0 : Integer.parseInt(str);
            // 如果大于4返回0
            if (quarter <= 4) {
                return quarter;
            } else {
                return 0;
            }
        }

        // Enum names Q1 to Q4 map to quarters 1 to 4.
        switch (QuarterTypeEnum.valueOf(value)) {
            case Q1:
                return 1;
            case Q2:
                return 2;
            case Q3:
                return 3;
            case Q4:
                return 4;
            default:
                return 0;
        }
    }

    // 计算季度
    private static int addQuarter(int quarter, int addQuarter) {
        // Wraps only one step past either end: quarter 1 minus 1 gives 0 and returns 4, and
        // quarter 4 plus 1 gives 5 and returns 1.
        quarter = quarter + addQuarter;
        if (quarter == 0) {
            return 4;
        }
        if (quarter == 5) {
            return 1;
        }
        return quarter;
    }

    // 提取年份
    private static int getYear(String value) {
        // The year is the number made of all the digits in the value, so a year operator matches
        // only when the value's digits together equal that year number.
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        return getDigits(value);
    }

    // 将值统一为列表
    private static List<Object> getValue(ReportStyleRuleInfo rule) {
        // 获取操作符
        String opt = rule.getO();
        // 获取用于比较的值
        Object value = rule.getV();
        // 此时需考虑是否为IN、区间类型
        boolean flag =
            (opt.startsWith(OptEnum.IN.getOpt()) || opt.startsWith(OptEnum.NOT_IN.getOpt()) || opt.startsWith("between"))
                && StringUtils.isNotEmpty(rule.getV());
        // The emptiness check applies to IN, NOT_IN and between alike; only non-empty values are
        // parsed as a JSON list.
        if (flag) {
            // Each JSON element is converted by the rule's value type and list order is kept,
            // which between5 relies on to read the lower bound first and the upper bound second.
            value = SerializationUtils.fromJsonStringToList(rule.getV(), String.class);
            return ((List<String>)value).stream().map(val -> getValue(val, rule.getVt())).collect(Collectors.toList());
        } else {
            // Any other operator, or an empty rule value, gives a one-element list, and operators
            // that read right.get(0) use that element.
            return Collections.singletonList(getValue((String)value, rule.getVt()));
        }
    }

    public static Object getValue(String value, String valueType) {
        // A value type other than STRING or DATETIME is returned unchanged as text.
        switch (DataTypeEnum.of(valueType)) {
            case STRING:
                return value;
            case DATETIME:
                return DateUtils.stringToDate(value);
            default:
                return value;
        }
    }

    private static boolean matchRule(String opt, String left, List<Object> right) {
        // requireNonNull turns a null result from OptEnum.of into a NullPointerException here,
        // before the switch runs.
        switch (Objects.requireNonNull(OptEnum.of(opt))) {
            case EQUALS:
                return equals(left, right.get(0));
            case NOT_EQUALS:
                return !equals(left, right.get(0));
            case NULL:
                // NULL and NOT_NULL look only at the value and ignore the rule value.
                return isNull(left);
            case NOT_NULL:
                return !isNull(left);
            case IN:
                return in(left, right);
            case NOT_IN:
                return !in(left, right);
            case LESS:
                return less(left, right.get(0));
            case GREATER:
                return greater(left, right.get(0));
            case LESS_OR_EQUAL:
                return lessOrEquals(left, right.get(0));
            case GREATER_OR_EQUAL:
                return greaterOrEquals(left, right.get(0));
            case BETWEEN5:
                return between5(left, right);
            case THIS_MONTH:
                // The value's month number must equal the current month; for example, 3月 matches
                // during March.
                return getMonth(left, 0) == HRDateTimeUtils.getMonth(new Date());
            case LAST_MONTH:
                return getMonth(left, -1) == HRDateTimeUtils.getMonth(HRDateTimeUtils.addMonth(new Date(), -1));
            case NEXT_MONTH:
                return getMonth(left, 1) == HRDateTimeUtils.getMonth(HRDateTimeUtils.addMonth(new Date(), 1));
            case THIS_QUARTER:
                return getQuarter(left, 0) == HRDateTimeUtils.getQuarter(new Date());
            case LAST_QUARTER:
                // The expected quarter comes from addQuarter, so while in quarter 1, LAST_QUARTER
                // expects 4.
                return getQuarter(left, -3) == addQuarter(HRDateTimeUtils.getQuarter(new Date()), -1);
            case NEXT_QUARTER:
                return getQuarter(left, 3) == addQuarter(HRDateTimeUtils.getQuarter(new Date()), 1);
            case THIS_YEAR:
                return getYear(left) == HRDateTimeUtils.getYear(new Date());
            case LAST_YEAR:
                return getYear(left) == HRDateTimeUtils.getYear(HRDateTimeUtils.addYear(new Date(), -1));
            case NEXT_YEAR:
                return getYear(left) == HRDateTimeUtils.getYear(HRDateTimeUtils.addYear(new Date(), 1));
            default:
                return false;
        }

    }

    private static boolean equals(String left, Object right) {
        // Equality compares the digit numbers only, so 2-1 and 21 both give 21 and match; with a
        // Date on the right, the left side must hold its digits in year, month, day order.
        return getDigits(left) == getDigits(right);
    }

    private static boolean isNull(Object left) {
        if (left == null) {
            return true;
        }
        if (left instanceof String) {
            return StringUtils.isEmpty((String)left);
        }
        return false;
    }

    /**
     * Returns true on the first matching element; an empty list gives false, so NOT_IN then holds.
     */
    private static boolean in(String left, List<Object> rights) {
        for (Object right : rights) {
            if (equals(left, right)) {
                return true;
            }
        }
        return false;
    }

    private static boolean less(String left, Object right) {
        return getDigits(left) < getDigits(right);
    }

    private static boolean lessOrEquals(String left, Object right) {
        // Defined as not greater, so equal digit numbers pass.
        return !greater(left, right);
    }

    private static boolean greater(String left, Object right) {
        return getDigits(left) > getDigits(right);
    }

    private static boolean greaterOrEquals(String left, Object right) {
        // Defined as not less, so equal digit numbers pass.
        return !less(left, right);
    }

    private static boolean between5(String left, List<Object> right) {
        // Inclusive at both ends: with bounds 3 and 6, the values 3 and 6 match and 7 does not.
        return !less(left, right.get(0)) && !greater(left, right.get(1));
    }

}
