/*
 * Decides whether one report cell value satisfies one style rule, so the caller can apply the
 * rule's style. The public matchRule first runs checkValidate, which rejects incomplete rules and
 * empty values. If a split-date type is given, the value goes to ReportSplitDateStyleRuleService;
 * otherwise the private overload parses date strings and turns the rule's operand text into typed
 * values through getValue and getValues. The three-argument matchRule then dispatches on the
 * OptEnum operator to one comparison helper. All methods are static and share no state.
 */
package kd.hr.hrptmc.business.repdesign;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.util.query.DateTimeUtils;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil;
import kd.hr.hrptmc.business.repdesign.enums.OptEnum;
import kd.hr.hrptmc.business.repdesign.enums.ParamTypeEnum;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleRuleInfo;

/**
 * 报表样式规则服务
 */
public class ReportStyleRuleService {

    /**
     * 判断样式规则是否生效
     *
     * @param value               数据值
     * @param reportStyleRuleInfo 报表样式规则
     * @return 是否生效
     */
    private static boolean checkValidate(Object value, ReportStyleRuleInfo reportStyleRuleInfo) {
        // && binds tighter than ||, so an empty operand V makes the rule unusable only when the
        // operator needs one; NULL, NOT_NULL and the this/last/next month, quarter and year
        // operators are accepted with V empty.
        boolean b = null == reportStyleRuleInfo || StringUtils.isEmpty(reportStyleRuleInfo.getO())
                || StringUtils.isEmpty(reportStyleRuleInfo.getV()) && !isOnlyOpt(reportStyleRuleInfo.getO());
        if (b) return false;
        // A null or empty-string value can only satisfy NULL or NOT_NULL; for example value ""
        // with EQUALS returns false here, before any operand is read.
        if (isNull(value) && !isOptNullOrNotNull(reportStyleRuleInfo.getO()))
            return false;
        return true;
    }

    /**
     * 判断样式规则是否生效
     *
     * @param value               数据值
     * @param reportStyleRuleInfo 报表样式规则
     * @return 是否生效
     */
    public static boolean matchRule(Object value, ReportStyleRuleInfo reportStyleRuleInfo, SplitDateTypeEnum splitDateTypeEnum) {
        if (!checkValidate(value, reportStyleRuleInfo))
            return false;
        if (null != splitDateTypeEnum) {
            // On this path the value must be a String, because the cast fails for any other type.
            return ReportSplitDateStyleRuleService.matchRule((String) value, reportStyleRuleInfo);
        } else {
            return matchRule(value, reportStyleRuleInfo);
        }
    }

    /**
     * 判断样式规则是否生效
     *
     * @param value               数据值
     * @param reportStyleRuleInfo 报表样式规则
     * @return 是否生效
     */
    private static boolean matchRule(Object value, ReportStyleRuleInfo reportStyleRuleInfo) {
        // 日期字段处理值
        if (DataTypeEnum.DATETIME.getDataTypeKey().equals(reportStyleRuleInfo.getVt())
                && value instanceof String) {
            // For DATETIME rules a string value is tried as yyyy-MM-dd first, then in the user's
            // date format; if both fail it becomes null, which only NULL/NOT_NULL can still match
            // (see the value == null check below).
            try {
                value = DateTimeUtils.parseDate((String) value, "yyyy-MM-dd");
            } catch (ParseException e) {
                String format = DateTimeFieldTimeZoneUtil.getUserDateFormat();
                try {
                    value = DateTimeUtils.parseDate((String) value, format);
                } catch (ParseException ex) {
                    value = null;
                }
            }
        }
        // NULL/NOT_NULL take no operand, so getValue is skipped and the rule's V is never parsed
        // for them.
        if (isOptNullOrNotNull(reportStyleRuleInfo.getO()))
            return ReportStyleRuleService.matchRule(reportStyleRuleInfo.getO(), value, Collections.emptyList());
        if (value == null)
            return false;
        return ReportStyleRuleService.matchRule(reportStyleRuleInfo.getO(), value, ReportStyleRuleService.getValue(reportStyleRuleInfo));
    }

    /**
     * 是否仅操作符
     *
     * @param opt 操作符
     * @return 是否仅操作符
     */
    private static boolean isOnlyOpt(String opt) {
        return OptEnum.NULL.getOpt().equals(opt) ||
                OptEnum.NOT_NULL.getOpt().equals(opt) ||
                OptEnum.THIS_MONTH.getOpt().equals(opt) ||
                OptEnum.LAST_MONTH.getOpt().equals(opt) ||
                OptEnum.NEXT_MONTH.getOpt().equals(opt) ||
                OptEnum.THIS_QUARTER.getOpt().equals(opt) ||
                OptEnum.LAST_QUARTER.getOpt().equals(opt) ||
                OptEnum.NEXT_QUARTER.getOpt().equals(opt) ||
                OptEnum.THIS_YEAR.getOpt().equals(opt) ||
                OptEnum.LAST_YEAR.getOpt().equals(opt) ||
                OptEnum.NEXT_YEAR.getOpt().equals(opt);
    }

    /**
     * 操作符是否为为空和不为空
     *
     * @param opt 操作符
     * @return 操作符是否为为空和不为空
     */
    private static boolean isOptNullOrNotNull(String opt) {
        return OptEnum.NULL.getOpt().equals(opt) ||
                OptEnum.NOT_NULL.getOpt().equals(opt);
    }

    /**
     * 获取值
     *
     * @param reportStyleRuleInfo 报表样式规则
     * @return 值
     */
    private static List<Object> getValue(ReportStyleRuleInfo reportStyleRuleInfo) {
        // Chooses the operand source. For ENUM or BOOLEAN parameters with a non-empty Dv, Dv is
        // read as a JSON string list. For between operators, BASEDATA or ADMINORG parameters with
        // a non-empty V, V is read as a JSON string list instead. Otherwise the raw V string is
        // used.
        String opt = reportStyleRuleInfo.getO();
        Object value = reportStyleRuleInfo.getV();
        if ((ParamTypeEnum.ENUM.getType().equals(reportStyleRuleInfo.getPt())
                || ParamTypeEnum.BOOLEAN.getType().equals(reportStyleRuleInfo.getPt()))
                && StringUtils.isNotEmpty(reportStyleRuleInfo.getDv())) {
            value = SerializationUtils.fromJsonStringToList(reportStyleRuleInfo.getDv(), String.class);
        }
        // This check runs after the Dv check, so when both apply the list from V wins.
        if ((opt.startsWith("between") || ParamTypeEnum.BASEDATA.getType().equals(reportStyleRuleInfo.getPt())
                || ParamTypeEnum.ADMINORG.getType().equals(reportStyleRuleInfo.getPt()))
                && StringUtils.isNotEmpty(reportStyleRuleInfo.getV())) {
            value = SerializationUtils.fromJsonStringToList(reportStyleRuleInfo.getV(), String.class);
        }
        return ReportStyleRuleService.getValues(value, reportStyleRuleInfo.getVt());
    }

    private static List<Object> getValues(Object value, String valueType) {
        // Each list element is converted on its own. A plain string is wrapped with
        // Collections.singletonList, and in() recognises exactly that class name to switch to
        // substring matching. Example: V "[\"1\",\"10\"]" with Vt INTEGER gives [1, 10].
        if (value instanceof List) {
            return ((List<String>) value).stream().map((val) -> ReportStyleRuleService.getValue(val, valueType)).collect(Collectors.toList());
        }
        return Collections.singletonList(ReportStyleRuleService.getValue((String) value, valueType));
    }

    /**
     * 获取值
     *
     * @param value     值
     * @param valueType 值类型
     * @return 值
     */
    public static Object getValue(String value, String valueType) {
        // Converts operand text by the rule's value type; non-numeric text for INTEGER, LONG or
        // BIGDECIMAL throws NumberFormatException, and types without a case keep the raw string.
        switch (DataTypeEnum.of(valueType)) {
            case INTEGER:
                return Integer.valueOf(value);
            case LONG:
                return Long.valueOf(value);
            case BIGDECIMAL:
                return new BigDecimal(value);
            case STRING:
            case BOOLEAN:
                return value;
            case DATETIME:
                return DateUtils.stringToDate(value);
            default:
                return value;
        }
    }

    /**
     * 判断样式规则是否生效
     *
     * @param opt   操作符
     * @param left  左值
     * @param right 右值
     * @return 是否生效
     */
    private static boolean matchRule(String opt, Object left, List<Object> right) {
        // An operator OptEnum.of does not resolve throws NullPointerException here. The
        // single-operand operators read only right.get(0). Operators without a case, such as the
        // month, quarter and year ones, return false.
        switch (Objects.requireNonNull(OptEnum.of(opt))) {
            case EQUALS:
                return ReportStyleRuleService.equals(left, right);
            case NOT_EQUALS:
                return !ReportStyleRuleService.equals(left, right);
            case NULL:
                return ReportStyleRuleService.isNull(left);
            case NOT_NULL:
                return !ReportStyleRuleService.isNull(left);
            case LESS:
                return ReportStyleRuleService.less(left, right.get(0));
            case GREATER:
                return ReportStyleRuleService.greater(left, right.get(0));
            case LESS_OR_EQUAL:
                return ReportStyleRuleService.lessOrEquals(left, right.get(0));
            case GREATER_OR_EQUAL:
                return ReportStyleRuleService.greaterOrEquals(left, right.get(0));
            case BETWEEN1:
                return ReportStyleRuleService.between1(left, right);
            case BETWEEN2:
                return ReportStyleRuleService.between2(left, right);
            case BETWEEN3:
                return ReportStyleRuleService.between3(left, right);
            case BETWEEN4:
                return ReportStyleRuleService.between4(left, right);
            case BETWEEN5:
                return ReportStyleRuleService.between5(left, right);
            case IN:
                return ReportStyleRuleService.in(left, right);
            case NOT_IN:
                return !ReportStyleRuleService.in(left, right);
            case CONTAINS:
                return ReportStyleRuleService.contains(left, right.get(0));
            case NOT_CONTAINS:
                return !ReportStyleRuleService.contains(left, right.get(0));
            case STARTS_WITH:
                return ReportStyleRuleService.startsWith(left, right.get(0));
            case ENDS_WITH:
                return ReportStyleRuleService.endsWith(left, right.get(0));
            default:
                return false;
        }
    }

    /**
     * 等于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否等于
     */
    private static boolean equals(Object left, Object right) {
        // With more than one operand, left is compared with the JSON text of the whole operand
        // list. Dates use equals and BigDecimals use compareTo, so 1.0 equals 1.00. Other values
        // compare as strings, so Integer 5 matches "5".
        List<Object> rs = (List<Object>) right;
        if (rs.size() > 1) {
            return Objects.equals(left, SerializationUtils.toJsonString(right));
        }
        if (left instanceof Date && rs.get(0) instanceof Date) {
            return Objects.equals(left, rs.get(0));
        }
        if (left instanceof BigDecimal && rs.get(0) instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) rs.get(0)) == 0;
        }
        // Any other left value is compared with the operand by their String forms.
        return Objects.equals(String.valueOf(left), String.valueOf(rs.get(0)));
    }

    /**
     * 是否为空
     *
     * @param left 左值
     * @return 是否为空
     */
    private static boolean isNull(Object left) {
        // Only null and the empty string count as empty; 0, false and a blank " " do not.
        if (left == null) {
            return true;
        }
        if (left instanceof String) {
            return StringUtils.isEmpty((String) left);
        }
        return false;
    }

    /**
     * 小于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否小于
     */
    private static boolean less(Object left, Object right) {
        // Two Dates are compared by time; any other pair, including a Date against a non-Date,
        // goes through BigDecimal of their string forms, which throws for non-numeric text.
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).before((Date) right);
        }
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right))) < 0;
    }

    /**
     * 小于等于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否小于等于
     */
    private static boolean lessOrEquals(Object left, Object right) {
        // Defined as not-greater; e.g. 5 against 5: greater is false, so this returns true.
        return !ReportStyleRuleService.greater(left, right);
    }

    /**
     * 大于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否大于
     */
    private static boolean greater(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).after((Date) right);
        }
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right))) > 0;
    }

    /**
     * 大于等于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否大于等于
     */
    private static boolean greaterOrEquals(Object left, Object right) {
        // Defined as not-less; e.g. 5 against 5 gives true.
        return !ReportStyleRuleService.less(left, right);
    }

    /**
     * 介于(\[\))
     *
     * @param left  左值
     * @param right 右值
     * @return 是否介于
     */
    private static boolean between1(Object left, List<Object> right) {
        // Half-open [low, high): with operands [1, 10], 1 matches and 10 does not.
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(0)))) >= 0
                && new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(1)))) < 0;
    }

    /**
     * 介于(\(\])
     *
     * @param left  左值
     * @param right 右值
     * @return 是否介于
     */
    private static boolean between2(Object left, List<Object> right) {
        // Half-open (low, high]: with operands [1, 10], 1 does not match and 10 does.
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(0)))) > 0
                && new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(1)))) <= 0;
    }

    /**
     * 介于(\(\))
     *
     * @param left  左值
     * @param right 右值
     * @return 是否介于
     */
    private static boolean between3(Object left, List<Object> right) {
        // Open (low, high): with operands [1, 10], neither 1 nor 10 matches.
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(0)))) > 0
                && new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(1)))) < 0;
    }

    /**
     * 介于(\[\])
     *
     * @param left  左值
     * @param right 右值
     * @return 是否介于
     */
    private static boolean between4(Object left, List<Object> right) {
        // Closed [low, high]: with operands [1, 10], both 1 and 10 match.
        return new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(0)))) >= 0
                && new BigDecimal(String.valueOf(left)).compareTo(new BigDecimal(String.valueOf(right.get(1)))) <= 0;
    }

    /**
     * 介于(日期包含)
     *
     * @param left  左值
     * @param right 右值
     * @return 是否介于
     */
    private static boolean between5(Object left, List<Object> right) {
        // Inclusive at both ends for Dates, written as not-before and not-after. Both value and
        // operands must be Dates, which the DATETIME conversion produces.
        return !((Date) left).before((Date) right.get(0))
                && !((Date) left).after((Date) right.get(1));
    }

    /**
     * 包含于
     *
     * @param left  左值
     * @param right 右值
     * @return 是否包含于
     */
    private static boolean in(Object left, List<Object> right) {
        // When the operand came from a single raw string, the test is a substring test on that
        // string: operand "a,b,c" and value "b" gives true. A real list uses element equals, so
        // the value's type must match the converted elements.
        if ("SingletonList".equals(right.getClass().getSimpleName())) {
            return ((String) right.get(0)).contains((String) left);
        }
        return right.contains(left);
    }

    /**
     * 包含
     *
     * @param left  左值
     * @param right 右值
     * @return 是否包含
     */
    private static boolean contains(Object left, Object right) {
        // A null value never matches. Both value and operand must be Strings; the same holds for
        // startsWith and endsWith.
        return left != null && ((String) left).contains((String) right);
    }

    /**
     * 以什么开头
     *
     * @param left  左值
     * @param right 右值
     * @return 是否为以什么开头
     */
    private static boolean startsWith(Object left, Object right) {
        return left != null && ((String) left).startsWith((String) right);
    }

    /**
     * 以什么结尾
     *
     * @param left  左值
     * @param right 右值
     * @return 是否以什么结尾
     */
    private static boolean endsWith(Object left, Object right) {
        return left != null && ((String) left).endsWith((String) right);
    }

}
