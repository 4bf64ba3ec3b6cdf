/*
 * Turns one query-scheme condition, held in a QuerySchemeValueBo, into an ORM QFilter on a single
 * field, with one public static method per field kind: base data, enum, date, text, number and
 * boolean. Each method reads the operator code, the value and the field alias, cuts the alias at
 * its first "δ", maps the code through EnumOperatorEnum and builds the filter for that operator. A
 * null return means no condition is added; it comes from empty values and, in the base data, enum,
 * date and text methods, from unhandled operators. Date operators get their period bounds from
 * SchemeFilterDateUtils, which fills a two-element array that the method then compares against or
 * shifts. The methods keep no mutable state, so calls need no order.
 */
package kd.hr.hrptmc.business.repdesign;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.utils.ReportCenterAdminOrgFilterUtil;
import kd.hr.hrptmc.business.repdesign.util.SchemeFilterDateUtils;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.enums.EnumOperatorEnum;

/**
 * 匹配 单个字段 的 过滤值
 */
public class ReportQuerySchemeRuleService {


   private static final Log LOGGER = LogFactory.getLog(ReportQuerySchemeRuleService.class);

    /**
     * 基础资料 过滤匹配
     */
    public static QFilter matchBaseData(QuerySchemeValueBo querySchemeValueBo) {
        String baseDataId = querySchemeValueBo.getBaseDataId();
        // The id is passed through ReportCenterAdminOrgFilterUtil and its result replaces the raw
        // id for every branch below.
        baseDataId = ReportCenterAdminOrgFilterUtil.getAdminOrgBoIdForQueryScheme(querySchemeValueBo, baseDataId);
        String compare = querySchemeValueBo.getCompare();
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        // Everything from the first "δ" onward is dropped before the alias is used as a property
        // path.
        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }
        //基础资料 应该和操作符等于是等价的，基础资料过滤是不会模糊过滤的
        String propertyPrefix = fieldAlias.substring(0, fieldAlias.lastIndexOf('.'));
        // Collects the parsed ids for the multi-value operators; each entry keeps its own type, so
        // a list can mix Long and String values.
        List<Object> ids = new ArrayList<>();
        boolean isLong = false;
        // An operator code that EnumOperatorEnum cannot map makes requireNonNull throw a
        // NullPointerException instead of returning null.
        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {
            case EQUAL:
                if (HRStringUtils.isEmpty(baseDataId)) {
                    return null;
                }
                // Probes whether the id is numeric, so the filter compares against a Long when it
                // can and against the raw string otherwise; a parse failure only leaves isLong
                // false.
                try {
                    Long.parseLong(baseDataId);
                    isLong = true;
                } catch (Exception e) {
                    // 不做处理
                }
                if (isLong) {
                    // A single id is still wrapped in a one-element list and matched with "in", so
                    // EQUAL behaves like IN with one value. For alias "org.name" and id "100",
                    // this gives "org.id in [100L]".
                    return new QFilter(propertyPrefix + ".id", "in", Lists.newArrayList(Long.parseLong(baseDataId)));
                } else {
                    return new QFilter(propertyPrefix + ".id", "in", Lists.newArrayList(baseDataId));
                }
            case NOT_EQUAL:
                if (HRStringUtils.isEmpty(baseDataId)) {
                    return null;
                }
                try {
                    Long.parseLong(baseDataId);
                    isLong = true;
                } catch (Exception e) {
                    // 不做处理
                }
                if (isLong) {
                    // Same numeric probe as EQUAL, but this builds a scalar "!=" comparison
                    // against the id column.
                    return new QFilter(propertyPrefix + ".id", "!=", Long.parseLong(baseDataId));
                } else {
                    return new QFilter(propertyPrefix + ".id", "!=", baseDataId);
                }
            case IN:
            case CONTAINS:
                if (HRStringUtils.isEmpty(baseDataId)) {
                    return null;
                }

                // Splits the comma-separated ids and skips blank pieces; isLong is set again for
                // every piece, so "12,,abc" gives [12L, "abc"]. A value made only of commas leaves
                // ids empty, and the filter is then built with an empty list.
                for (String str : baseDataId.split(",")) {
                    if (HRStringUtils.isNotEmpty(str)) {
                        try {
                            Long.parseLong(str);
                            isLong = true;
                        } catch (Exception e) {
                            isLong = false;
                        }
                        if (isLong) {
                            ids.add(Long.parseLong(str));
                        } else {
                            ids.add(str);
                        }
                    }
                }
                return new QFilter(propertyPrefix + ".id", "in", ids);
            case NOT_IN:
            case NOT_CONTAINS:
                if (HRStringUtils.isEmpty(baseDataId)) {
                    return null;
                }
                // Same splitting and typing as the IN branch, with the resulting list used for
                // "not in".
                for (String str : baseDataId.split(",")) {
                    if (HRStringUtils.isNotEmpty(str)) {
                        try {
                            Long.parseLong(str);
                            isLong = true;
                        } catch (Exception e) {
                            isLong = false;
                        }
                        if (isLong) {
                            ids.add(Long.parseLong(str));
                        } else {
                            ids.add(str);
                        }
                    }
                }
                return new QFilter(propertyPrefix + ".id", "not in", ids);
            case IS_NULL:
                // Counts a row as empty when either the alias itself or the id column under its
                // prefix holds the ORM empty value; removeBaseDataKey yields the same prefix as
                // propertyPrefix.
                return new QFilter(fieldAlias, "=", QEmptyValue.value)
                        .or(new QFilter(removeBaseDataKey(fieldAlias) + ".id", "=", QEmptyValue.value));
            case IS_NOT_NULL:
                // Besides a non-null alias, the value must also differ from the empty string and
                // from a single space.
                return new QFilter(fieldAlias, "is not null", null)
                        .and(new QFilter(fieldAlias, "!=", "")
                                .and(new QFilter(fieldAlias, "!=", " ")));
            default:
                return null;
        }
    }

    /**
     * 枚举类型 过滤匹配
     */
    public static QFilter matchEnum(QuerySchemeValueBo querySchemeValueBo) {
        String compare = querySchemeValueBo.getCompare();
        String value = querySchemeValueBo.getValue();
        // The alias is the column that every filter in this method targets; the control type only
        // matters for CONTAINS.
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        String controlType = querySchemeValueBo.getQuerySchemeFieldBo().getControlType();

        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }
        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {


            case EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                return new QFilter(fieldAlias, "=", value);
            case NOT_EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                return new QFilter(fieldAlias, "!=", value);
            case IN:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // String.split drops trailing empty pieces, and List.remove("") drops only the
                // first empty entry left, so ",a,b" becomes [a, b]; an empty list makes the method
                // return null.
                String[] split = value.split(",");
                List<String> list = new ArrayList<>(Arrays.asList(split));
                list.remove("");
                if (list.size() != 0) {
                    return new QFilter(fieldAlias, "in", list);
                } else {
                    return null;
                }
            // 枚举多选下拉框控件需对like操作符进行处理
            case CONTAINS:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // For a multi-select combo, each chosen item becomes its own "like" on that item
                // wrapped in commas, all joined with AND on top of "1=1". So "A,B" needs both
                // ",A," and ",B," to be in the stored text.
                if(HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())){
                    String[] mulSplit = value.split(",");
                    List<String> arrayList = new ArrayList<>(Arrays.asList(mulSplit));
                    arrayList.remove("");
                    if (arrayList.size() != 0) {
                       QFilter qFilter = QFilter.of("1=1");
                       for(String s : arrayList) {
                           qFilter.and(new QFilter(fieldAlias,"like","%"+","+s+","+"%"));
                       }
                        return qFilter;
                    } else {
                        return null;
                    }

                } else {
                    // Other control types pass the value to "like" unchanged, with no wildcards
                    // added, unlike matchText.
                    return new QFilter(fieldAlias, "like", value);
                }
            case NOT_IN:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // Same splitting and empty-entry removal as the IN branch, here feeding "not in".
                String[] splitNot = value.split(",");
                List<String> listNot = new ArrayList<>(Arrays.asList(splitNot));
                listNot.remove("");
                if (listNot.size() != 0) {
                    return new QFilter(fieldAlias, "not in", listNot);
                } else {
                    return null;
                }
            case NOT_CONTAINS:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // The value goes to "not like" unchanged, with no wildcards added.
                return new QFilter(fieldAlias, "not like", value);
            case IS_NULL:
                // Only the ORM empty value is matched here; blank or single-space strings are not.
                return new QFilter(fieldAlias, "=", QEmptyValue.value);
            case IS_NOT_NULL:
                // 不为空时，非拆分日期字段加上不等于''和' '的过滤
                if (fieldAlias.endsWith(SplitDateTypeEnum.FN_MONTH.getKey()) ||
                        fieldAlias.endsWith(SplitDateTypeEnum.SN_MONTH.getKey()) ||
                        fieldAlias.endsWith(SplitDateTypeEnum.FN_QUARTER.getKey()) ||
                        fieldAlias.endsWith(SplitDateTypeEnum.SN_QUARTER.getKey()) ||
                        fieldAlias.endsWith(SplitDateTypeEnum.FN_DAY.getKey()) ||
                        fieldAlias.endsWith(SplitDateTypeEnum.SN_DAY.getKey())) {
                    // Aliases that end in one of the six split-date keys get only the not-null
                    // check; any other alias also has to differ from "" and " ".
                    return new QFilter(fieldAlias, "is not null", null);
                } else {
                    return new QFilter(fieldAlias, "is not null", null)
                            .and(new QFilter(fieldAlias, "!=", "")
                                    .and(new QFilter(fieldAlias, "!=", " ")));
                }
            default:
                return null;
        }

    }

    private static String removeBaseDataKey(String param){
        // Cuts the text at its last '.', so "org.name" becomes "org"; text with no '.' makes
        // substring throw.
        return param.substring(0,param.lastIndexOf("."));
    }
    /**
     * 日期 类型过滤匹配
     */
    public static QFilter matchDate(QuerySchemeValueBo querySchemeValueBo) throws ParseException {
        String compare = querySchemeValueBo.getCompare();
        String value = querySchemeValueBo.getValue();
        // The secondary date type and the field's time zone both go to SchemeFilterDateUtils,
        // which works out the period bounds.
        String secondDateType = querySchemeValueBo.getSecondDateType();
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        TimeZoneInfo timeZoneInfo = querySchemeValueBo.getQuerySchemeFieldBo().getTimeZoneInfo();

        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }
        // Output array that SchemeFilterDateUtils fills: index 0 is the start bound and index 1
        // the end bound of the period in question.
        Date[] dates = new Date[2];

        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {

            case EQUAL:
                // A true result from equalOrNotDate makes the method return null; otherwise the
                // method uses dates as filled and keeps both ends of the period.
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
                }
            case NOT_EQUAL:
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    // The inverse of EQUAL: rows before the period start or after its end.
                    return new QFilter(fieldAlias, "<", dates[0]).or(new QFilter(fieldAlias, ">", dates[1]));
                }
            case SCOPE:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // A value made only of commas splits into an empty array, and only then is the
                // list empty and null returned; otherwise getDateByScope fills both bounds from
                // the pieces.
                String[] split = value.split(",");
                List<String> list = new ArrayList<>(Arrays.asList(split));
                if (list.size() != 0) {
                    SchemeFilterDateUtils.getDateByScope(dates, fieldAlias, list, timeZoneInfo);
                    return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
                } else {
                    return null;
                }
            case GREATER_THAN:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    // "Greater than" means after the whole period, so it compares with the end
                    // bound rather than the start.
                    return new QFilter(fieldAlias, ">", dates[1]);
                }
            case GREATER_OR_EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    // "Greater or equal" includes the whole period, so it compares with the start
                    // bound.
                    return new QFilter(fieldAlias, ">=", dates[0]);
                }
            case LESS_THAN:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    // "Less than" means before the whole period, so it compares with the start
                    // bound.
                    return new QFilter(fieldAlias, "<", dates[0]);
                }
            case LESS_OR_EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                if (SchemeFilterDateUtils.equalOrNotDate(value, fieldAlias, secondDateType, dates, timeZoneInfo)) {
                    return null;
                } else {
                    // "Less or equal" includes the whole period, so it compares with the end
                    // bound.
                    return new QFilter(fieldAlias, "<=", dates[1]);
                }
            case TODAY:
                // getDateByValue fills the bounds for the day of the given date in the field's
                // time zone; the TODAY family below all reuse today's bounds.
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
            case LESS_TODAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, "<", dates[0]);
            case LESS_OR_EQUALS_TODAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, "<=", dates[1]);
            case GREATER_TODAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">", dates[1]);
            case GREATER_OR_EQUALS_TODAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]);
            case YESTERDAY:
                // Moves the current time back one day before getting the bounds; TOMORROW below
                // moves it forward one day the same way.
                SchemeFilterDateUtils.getDateByValue(HRDateTimeUtils.addDay(new Date(), -1l), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
            case TOMORROW:
                SchemeFilterDateUtils.getDateByValue(HRDateTimeUtils.addDay(new Date(), 1l), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
            case THIS_WEEK:
                SchemeFilterDateUtils.getDateByWeek(dates, timeZoneInfo);
                // Week ranges are half-open, with "<" on the end bound, unlike the inclusive day
                // ranges.
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<", dates[1]));
            case LAST_WEEK:
                SchemeFilterDateUtils.getDateByWeek(dates, timeZoneInfo);
                // 本周范围前移7天
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], -7l)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addDay(dates[1], -7l)));
            case NEXT_WEEK:
                SchemeFilterDateUtils.getDateByWeek(dates, timeZoneInfo);
                // 本周范围后移7天
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], 7l)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addDay(dates[1], 7l)));
            case THIS_MONTH:
                // The end bound plus one day, compared with "<", gives the upper limit of the
                // month.
                SchemeFilterDateUtils.getDateByMonth(dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addDay(dates[1], 1l)));
            case LAST_MONTH:
                SchemeFilterDateUtils.getDateByMonth(dates, timeZoneInfo);
                // 本月范围前移1个月
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], -1)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addMonth(HRDateTimeUtils.addDay(dates[1], 1l), -1)));
            case NEXT_MONTH:
                SchemeFilterDateUtils.getDateByMonth(dates, timeZoneInfo);
                // 本月范围后移1个月
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], 1)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addMonth(HRDateTimeUtils.addDay(dates[1], 1l), 1)));
            case LAST3MONTH:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                // Starts three months before the start of today and runs to the end of today, both
                // ends inclusive; LAST1MONTH below does the same with one month.
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], -3)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case NEXT3MONTH:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                // Starts at the start of today and runs to the end of today plus three months;
                // NEXT1MONTH below does the same with one month.
                return new QFilter(fieldAlias, ">=", dates[0]).and(
                        new QFilter(fieldAlias, "<=", HRDateTimeUtils.addMonth(dates[1], 3)));
            case LAST1MONTH:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], -1)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case NEXT1MONTH:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(
                        new QFilter(fieldAlias, "<=", HRDateTimeUtils.addMonth(dates[1], 1)));
            case THIS_QUARTER:
                SchemeFilterDateUtils.getDateByQuarter(dates, timeZoneInfo);
                // Quarter ranges are half-open like weeks; the previous and next quarters shift
                // both bounds by three months.
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<", dates[1]));
            case LAST_QUARTER:
                SchemeFilterDateUtils.getDateByQuarter(dates, timeZoneInfo);
                // 本季度范围前移3个月
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], -3)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addMonth(dates[1], -3)));
            case NEXT_QUARTER:
                SchemeFilterDateUtils.getDateByQuarter(dates, timeZoneInfo);
                // 本季度范围后移3个月
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addMonth(dates[0], 3)).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addMonth(dates[1], 3)));
            case THIS_YEAR:
                // The current year is formatted as a four-digit "yyyy" string before getDateByYear
                // builds the inclusive year bounds.
                SchemeFilterDateUtils.getDateByYear(dates, HRDateTimeUtils.format(new Date(), "yyyy"), timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
            case LAST_YEAR:
                SchemeFilterDateUtils.getDateByYear(dates, HRDateTimeUtils.format(new Date(), "yyyy"), timeZoneInfo);
                // Both inclusive bounds of this year move back one year; NEXT_YEAR below moves
                // them forward one year.
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addYear(dates[0], -1)).and(
                        new QFilter(fieldAlias, "<=", HRDateTimeUtils.addYear(dates[1], -1)));
            case NEXT_YEAR:
                SchemeFilterDateUtils.getDateByYear(dates, HRDateTimeUtils.format(new Date(), "yyyy"), timeZoneInfo);
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addYear(dates[0], 1)).and(
                        new QFilter(fieldAlias, "<=", HRDateTimeUtils.addYear(dates[1], 1)));
            case LAST3DAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                // Going back two days from today's start gives a three-day window that includes
                // today; the 7, 15 and 60 day cases below subtract one less than their count for
                // the same reason.
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], -2l)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case LAST7DAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], -6l)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case LAST15DAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], -14l)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case LAST60DAY:
                SchemeFilterDateUtils.getDateByValue(new Date(), dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", HRDateTimeUtils.addDay(dates[0], -59l)).and(
                        new QFilter(fieldAlias, "<=", dates[1]));
            case MONTH2TODAY:
                SchemeFilterDateUtils.getDateByMonth(dates, timeZoneInfo);
                // Only the start of the month is used from dates here; the upper limit is built
                // from a Calendar in the JVM default time zone, not from timeZoneInfo.
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date());
                // The field and value pairs set the hour, minute, second and millisecond to zero,
                // giving the midnight that starts today.
                SchemeFilterDateUtils.setTime(startCal, Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0, Calendar.SECOND, 0,
                        Calendar.MILLISECOND, 0);
                return new QFilter(fieldAlias, ">=", dates[0]).and(
                        new QFilter(fieldAlias, "<", HRDateTimeUtils.addDay(startCal.getTime(), 1l)));
            case YEAR2TODAY:
                // getDateByYear2Today fills the bounds from the start of the year through today,
                // and both ends are inclusive.
                SchemeFilterDateUtils.getDateByYear2Today(dates, timeZoneInfo);
                return new QFilter(fieldAlias, ">=", dates[0]).and(new QFilter(fieldAlias, "<=", dates[1]));
            default:
                return null;

        }
    }

    /**
     * 文本 过滤匹配
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter matchText(QuerySchemeValueBo querySchemeValueBo) {
        String compare = querySchemeValueBo.getCompare();
        String value = querySchemeValueBo.getValue();
        // Every filter in this method targets this alias; the comments in the cases below call the
        // wildcard handling fuzzy matching.
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }
        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {

            case EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                return new QFilter(fieldAlias, "=", value);
            case NOT_EQUAL:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                return new QFilter(fieldAlias, "!=", value);
            case IN:
            case CONTAINS:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                //这里默认使用的是模糊查询的方式
                return new QFilter(fieldAlias, "like", "%" + value + "%");
            case NOT_IN:
            case NOT_CONTAINS:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                //这里默认使用的是模糊查询的方式
                return new QFilter(fieldAlias, "not like", "%" + value + "%");
            case IS_NULL:
                // Unlike the enum and base-data methods, this uses SQL null checks, so an empty
                // string counts as not null here.
                return new QFilter(fieldAlias, "is null", null);
            case IS_NOT_NULL:
                return new QFilter(fieldAlias, "is not null", null);
            case STARTS_WITH:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                //这里默认使用的是模糊查询的方式
                return new QFilter(fieldAlias, "like", value + "%");
            case ENDS_WITH:
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                //这里默认使用的是模糊查询的方式
                return new QFilter(fieldAlias, "like", "%" + value);
            default:
                return null;

        }
    }

    /**
     * 数字 过滤匹配
     */
    public static QFilter matchNumber(QuerySchemeValueBo querySchemeValueBo) {
        String compare = querySchemeValueBo.getCompare();
        String value = querySchemeValueBo.getValue();
        // An empty value returns null before the alias or the operator is read, so no operator
        // adds a condition without a value.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }
        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {

            case EQUAL:
                // The value is parsed as a BigDecimal; text that is not a number makes the
                // constructor throw a NumberFormatException.
                return new QFilter(fieldAlias, "=", new BigDecimal(value));
            case NOT_EQUAL:
            case GREATER_THAN:
            case GREATER_OR_EQUAL:
            case LESS_THAN:
            case LESS_OR_EQUAL:
                // The operator code itself is used as the QFilter operator, so these five codes
                // must be spellings that QFilter accepts.
                return new QFilter(fieldAlias, compare, new BigDecimal(value));
            case BETWEEN:
                // BETWEEN expects two comma-separated numbers and makes an inclusive range:
                // "10,20" gives >= 10 and <= 20. A value with no comma leaves number with one
                // element, and reading number[1] throws.
                String[] number = value.split(",");
                return new QFilter(fieldAlias, ">=", new BigDecimal(number[0])).and(
                        new QFilter(fieldAlias, "<=", new BigDecimal(number[1])));
            default:
                // Operators this method does not handle fall back to equality instead of returning
                // null.
                return new QFilter(fieldAlias, "=", new BigDecimal(value));
        }
    }

    /**
     * 布尔 过滤匹配
     */
    public static QFilter matchBoolean(QuerySchemeValueBo querySchemeValueBo) {
        String compare = querySchemeValueBo.getCompare();
        String value = querySchemeValueBo.getValue();
        // The value is compared as a string; there is no empty check, so a null or empty value
        // still builds a filter.
        String fieldAlias = querySchemeValueBo.getQuerySchemeFieldBo().getFieldAlias();
        if (fieldAlias.contains("δ")) {
            fieldAlias = fieldAlias.substring(0, fieldAlias.indexOf("δ"));
        }

        switch (Objects.requireNonNull(EnumOperatorEnum.getEnum(compare))) {

            case NOT_EQUAL:
                return new QFilter(fieldAlias, "!=", value);
            case EQUAL:
            // EQUAL and any other operator both become an equality check; only NOT_EQUAL differs.
            default:
                return new QFilter(fieldAlias, "=", value);
        }
    }

}
