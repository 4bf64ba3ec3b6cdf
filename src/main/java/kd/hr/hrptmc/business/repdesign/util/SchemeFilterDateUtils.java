/*
 * Turns report filter values into a start and end Date, written into a caller-supplied array with
 * at least two slots. Accepted values are a year, a "year-Qn" quarter, a "year-month", a single
 * day or a two-element range. It also builds current-period ranges: this week, this month, this
 * quarter and year to date. Bounds are computed with Calendar in the JVM default zone, dates[0]
 * first and then dates[1], and most builders then pass the array to dateFormat, which moves the
 * same wall-clock text into the given zone only when the transfer type is 1. ParseExceptions are
 * logged rather than thrown, except in the last branch of equalOrNotDate.
 */
package kd.hr.hrptmc.business.repdesign.util;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.ext.hr.util.query.DateTimeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil;

public class SchemeFilterDateUtils {
    private static final Log LOGGER = LogFactory.getLog(SchemeFilterDateUtils.class);

    /**
     * 根据year设置开始日期和结束日期
     * @param dates
     * @param year
     */
    public static void getDateByYear(Date[] dates, String year, TimeZoneInfo timeZoneInfo) {
        // 开始日期
        Calendar c = Calendar.getInstance();
        // Fields not set here keep the values of the current time until they are overwritten
        // below; for example, year "2020" gives 2020-01-01 00:00:00.000.
        setTime(c, Calendar.YEAR, Integer.parseInt(year), Calendar.MONTH, 0, Calendar.DAY_OF_MONTH, 1, Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dates[0] = c.getTime();
        // 结束日期
        Calendar c2 = Calendar.getInstance();
        c2.setTime(dates[0]);
        setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
        // The last millisecond of the start day is moved forward one year and back one day, so
        // 2020-01-01 23:59:59.999 becomes 2020-12-31 23:59:59.999, an inclusive bound.
        dates[1] = DateTimeUtils.addDay(DateTimeUtils.addYear(c2.getTime(), 1), -1);
        // 对时间进行格式化处理
        dateFormat(dates, timeZoneInfo);
    }

    /**
     * 根据quarter设置开始日期和结束日期
     * @param dates
     * @param quarter
     */
    public static void getDateByQuarter(Date[] dates, String quarter, TimeZoneInfo timeZoneInfo) {
        // 开始日期
        Calendar c = Calendar.getInstance();
        setTime(c, Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Expects "year-Qn", such as "2021-Q3". A label other than Q1 to Q4 falls to default,
        // which leaves the month of the current date in place.
        String[] s = quarter.split("-");
        String year = s[0];
        String quart = s[1];
        c.set(Calendar.YEAR, Integer.parseInt(year));
        switch (quart) {
            case "Q1":
                c.set(Calendar.MONTH, 0);
                break;
            case "Q2":
                c.set(Calendar.MONTH, 3);
                break;
            case "Q3":
                c.set(Calendar.MONTH, 6);
                break;
            case "Q4":
                c.set(Calendar.MONTH, 9);
                break;
            default:
                break;
        }
        dates[0] = c.getTime();
        // 结束日期
        Calendar c2 = Calendar.getInstance();
        c2.setTime(dates[0]);
        setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
        // For "2021-Q3", the start 2021-07-01 gives an end of 2021-09-30 23:59:59.999 (three
        // months on, then one day back).
        dates[1] = DateTimeUtils.addDay(DateTimeUtils.addMonth(c2.getTime(), 3), -1);
        // 对时间进行格式化处理
		dateFormat(dates, timeZoneInfo);
    }

    /**
     * 根据month设置开始日期和结束日期
     * @param dates
     * @param monthStr
     */
    public static void getDateByMonth(Date[] dates, String monthStr, TimeZoneInfo timeZoneInfo) {
        // The month number in the text is 1-based and is turned into Calendar's 0-based month
        // below.
        String[] month = monthStr.split("-");
        String year = month[0];
        String mon = month[1];

        // 开始日期
        Calendar c = Calendar.getInstance();
        setTime(c, Calendar.YEAR, Integer.parseInt(year), Calendar.MONTH, Integer.parseInt(mon) - 1, Calendar.DAY_OF_MONTH, 1, Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dates[0] = c.getTime();
        // 结束日期
        Calendar c2 = Calendar.getInstance();
        c2.setTime(dates[0]);
        setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
        // For "2021-02", 2021-02-01 23:59:59.999 plus one month is 2021-03-01, and minus one day
        // is 2021-02-28, so the calendar supplies the month's length.
        dates[1] = DateTimeUtils.addDay(DateTimeUtils.addMonth(c2.getTime(), 1), -1);
        // 对时间进行格式化处理
		dateFormat(dates, timeZoneInfo);
    }

    /**
     * 设置日期
     * @param c
     * @param field1 日期域
     * @param amount1 值
     * @param field2 日期域
     * @param amount2 值
     * @param field3 日期域
     * @param amount3 值
     * @param field4 日期域
     * @param amount4 值
     */
    public static void setTime(Calendar c, int field1, int amount1,
                               int field2, int amount2, int field3, int amount3,int field4, int amount4) {
        // Pairs are applied in argument order, so a field repeated later wins; Calendar recomputes
        // the time only when it is next read.
        c.set(field1, amount1);
        c.set(field2, amount2);
        c.set(field3, amount3);
        c.set(field4, amount4);
    }

    /**
     * 根据范围设置开始日期和结束日期
     * @param dates
     * @param scope
     */
    public static void getDateByScope(Date[] dates, List<String> scope, TimeZoneInfo timeZoneInfo) {

        // The outer catch handles a failed fallback parse: it logs the error, leaves dates[1] as
        // it was and skips zone conversion, while dates[0] may already hold a parsed start.
        try{
            // 开始日期
            Date startTime;
            // 结束日期
            Date endTime;
            try {
                // dates[0] is assigned before the end is parsed, so if only the end fails here,
                // the retry below overwrites the start as well.
                startTime = DateTimeUtils.parseDate(scope.get(0), "yyyy-MM-dd");
                dates[0] = startTime;
                endTime = DateTimeUtils.parseDate(scope.get(1), "yyyy-MM-dd");
            }catch (ParseException e){
                // 按用户日期格式重新解析
                String userDateFormat = DateTimeFieldTimeZoneUtil.getUserDateFormat();
                // Both values are parsed again in the user's format, even if only one of them
                // failed the yyyy-MM-dd pattern.
                startTime = DateTimeUtils.parseDate(scope.get(0), userDateFormat);
                dates[0] = startTime;
                endTime = DateTimeUtils.parseDate(scope.get(1), userDateFormat);
            }
            Calendar c2 = Calendar.getInstance();
            c2.setTime(endTime);
            // Only the end is moved to the last millisecond of its day; the start keeps whatever
            // time the parse produced.
            setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
            dates[1] = c2.getTime();
            // 对时间进行格式化处理
            dateFormat(dates, timeZoneInfo);
        }catch (ParseException e){
            LOGGER.error(e);
        }

    }


    /**
     * 用户即刻针对单个日期页签，筛选单个日期（日期筛选）
     * @param date
     * @param dates
     */
    public static void getDateByValue(Date date, Date[] dates, TimeZoneInfo timeZoneInfo) {
        // 开始日期
        Calendar c = Calendar.getInstance();
        // Both bounds come from the same input day, 00:00:00.000 through 23:59:59.999, so an
        // equality filter covers the whole day.
        c.setTime(date);
        setTime(c, Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        dates[0] = c.getTime();
        // 结束日期
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
        dates[1] = c2.getTime();
        // 对时间进行格式化处理
        dateFormat(dates, timeZoneInfo);
    }

    /**
     * 对日期进行格式化处理
     * @param dates
     */
    private static void dateFormat(Date[] dates, TimeZoneInfo timeZoneInfo) {
        try {
			// With no zone info, or any other transfer type, the bounds stay as computed in the
			// default zone.
			if (null == timeZoneInfo || 1 != timeZoneInfo.getTimeZoneTransType().intValue()) {
			    // 仅时区转换类型为1时需要转换
			   return;
			}
            String userDateTimeFormat = DateTimeFieldTimeZoneUtil.getUserDateTimeFormat();
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneInfo.getTimeZone());
            // Each bound is printed in the default zone and parsed back in the target zone, so the
            // wall-clock reading is kept and the instant shifts. Parts that the user format omits
            // are lost, and a failure on the end leaves dates[0] already converted.
            String startDate = DateTimeUtils.format(dates[0], userDateTimeFormat);
            dates[0] = DateTimeUtils.parseDate(startDate, userDateTimeFormat, timeZone);
            String endDate = DateTimeUtils.format(dates[1], userDateTimeFormat);
            dates[1] = DateTimeUtils.parseDate(endDate, userDateTimeFormat, timeZone);
        } catch (ParseException e) {
            LOGGER.error(e);
		}
    }

    /**
     * 获取当前季度起始日期
     * @param dates
     */
    public static void getDateByQuarter(Date[] dates, TimeZoneInfo timeZoneInfo) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        // Calendar months are 0-based, so May (4) gives 4 / 3 + 1 = 2 and the start becomes April
        // 1.
        int quarter = instance.get(Calendar.MONTH) / 3 + 1;
        // 获取当前时间
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        switch (quarter) {
            case 1:
                c.set(Calendar.MONTH, 0);
                break;
            case 2:
                c.set(Calendar.MONTH, 3);
                break;
            case 3:
                c.set(Calendar.MONTH, 6);
                break;
            case 4:
                c.set(Calendar.MONTH, 9);
                break;
            default:
                break;
        }
        dates[0] = c.getTime();
        // Unlike the string overload, this end is the first instant of the next quarter (July 1
        // 00:00 for Q2), not the last millisecond of the current one.
        dates[1] = DateTimeUtils.addMonth(dates[0], 3);
        dateFormat(dates, timeZoneInfo);
    }

    /**
     * 获取当前年度起始日期
     * @param dates
     */
    public static void getDateByYear2Today(Date[] dates, TimeZoneInfo timeZoneInfo) {
        // 开始日期
        Calendar c = Calendar.getInstance();
        // The year comes from formatting now with "yyyy", and the end is today's last millisecond,
        // giving a year-to-date range.
        setTime(c, Calendar.YEAR, Integer.parseInt(HRDateTimeUtils.format(new Date(), "yyyy")), Calendar.MONTH, 0, Calendar.DAY_OF_MONTH, 1, Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dates[0] = c.getTime();
        // 结束日期
        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        setTime(c2, Calendar.HOUR_OF_DAY, 23, Calendar.MINUTE, 59, Calendar.SECOND, 59, Calendar.MILLISECOND, 999);
        dates[1] = c2.getTime();
        dateFormat(dates, timeZoneInfo);
    }

    /**
     * 获取日期级的时间域条件-本周
     * @param dates
     */
    public static void getDateByWeek(Date[] dates, TimeZoneInfo timeZoneInfo) {
        LocalDate today = LocalDate.now();
        // The adjusters stay within today's Monday-to-Sunday week; on Wednesday 2021-06-09 they
        // give Monday 06-07 and Sunday 06-13.
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        LocalDate sunday = today.with(DayOfWeek.SUNDAY);
        dates[0] = Date.from(monday.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        // The end is midnight after Sunday, which is the following Monday at 00:00, taken in the
        // system default zone.
        dates[1] = HRDateTimeUtils.addDay(
                Date.from(sunday.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),1);
        dateFormat(dates, timeZoneInfo);
    }

	/**
	 * 获取当前月份起始日期
	 * @param dates
	 */
	public static void getDateByMonth(Date[] dates, TimeZoneInfo timeZoneInfo) {
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
		instance.set(Calendar.DAY_OF_MONTH, 1);
		dates[0] = instance.getTime();
		// The default Calendar is lenient, so day 0 of the next month resolves to the last day of
		// this month: in June, July with day 0 becomes June 30, at 00:00 rather than end of day.
		instance.add(Calendar.MONTH, 1);
		instance.set(Calendar.DAY_OF_MONTH, 0);
		dates[1] = instance.getTime();
		dateFormat(dates, timeZoneInfo);
	}

	/**
	 * 处理等于或者不等于的日期时间值
	 * @param firstValue 选择的日期值
	 * @param fieldAlias 选择的字段名别名
	 * @param dates 返回处理的日期
	 *
	 */
	public static boolean equalOrNotDate(String firstValue, String fieldAlias,
										 String secondDateType, Date[] dates,TimeZoneInfo timeZoneInfo)
			throws
			ParseException {
		// An empty value leaves dates untouched and returns true; every other path fills both
		// slots and returns false.
		if (HRStringUtils.isEmpty(firstValue)) {
			return true;
		}
		// Month is tested before quarter and year, so the first suffix or secondDateType that
		// matches decides the branch.
		if (fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR_MONTH.getKey())
				|| fieldAlias.endsWith(SplitDateTypeEnum.SN_YEAR_MONTH.getKey())
				|| HRStringUtils.equals(secondDateType, "month")) {
			getDateByMonth(dates, firstValue, timeZoneInfo);
		} else if (fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR_QUARTER.getKey())
				|| fieldAlias.endsWith(
				SplitDateTypeEnum.SN_YEAR_QUARTER.getKey())
				|| HRStringUtils.equals(secondDateType, "quarter")) {
			getDateByQuarter(dates, firstValue,timeZoneInfo);
		} else if (fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR.getKey())
				|| fieldAlias.endsWith(
				SplitDateTypeEnum.SN_YEAR.getKey())
				|| HRStringUtils.equals(secondDateType, "year")) {
			getDateByYear(dates, firstValue,timeZoneInfo);
		} else {
			// Otherwise the value is read as a single yyyy-MM-dd day, and a ParseException here
			// reaches the caller.
			getDateByValue(HRDateTimeUtils.parseDate(firstValue, "yyyy-MM-dd"),
					dates,timeZoneInfo);
		}
		return false;
	}

	/**
	 * 处理范围的日期时间值
	 * @param dates
	 * @param fieldAlias
	 * @param scope
	 */
	public static void getDateByScope(Date[] dates, String fieldAlias,
									  List<String> scope,TimeZoneInfo timeZoneInfo) {
		try {
			// Each endpoint is expanded into its own scratch array, and only the first period's
			// start and the last period's end are kept; for example, ["2021-01", "2021-03"] gives
			// 2021-01-01 00:00 through 2021-03-31 23:59:59.999.
			if (fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR_MONTH.getKey())
					|| fieldAlias.endsWith(SplitDateTypeEnum.SN_YEAR_MONTH.getKey())) {
				Date[] temp = new Date[2];
				getDateByMonth(temp, scope.get(0),timeZoneInfo);
				dates[0] = temp[0];
				temp = new Date[2];
				getDateByMonth(temp, scope.get(1),timeZoneInfo);
				dates[1] = temp[1];
			} else if (
					fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR_QUARTER.getKey())
							|| fieldAlias.endsWith(
							SplitDateTypeEnum.SN_YEAR_QUARTER.getKey())) {
				Date[] temp = new Date[2];
				getDateByQuarter(temp, scope.get(0),timeZoneInfo);
				dates[0] = temp[0];
				temp = new Date[2];
				getDateByQuarter(temp, scope.get(1),timeZoneInfo);
				dates[1] = temp[1];
			} else if (fieldAlias.endsWith(SplitDateTypeEnum.FN_YEAR.getKey())
					|| fieldAlias.endsWith(
					SplitDateTypeEnum.SN_YEAR.getKey())) {
				// Year and day ranges skip dateFormat, so timeZoneInfo has no effect in these
				// branches; the year end is the second parsed year moved forward one year.
				dates[0] = DateTimeUtils.parseDate(scope.get(0), "yyyy");
				dates[1] = HRDateTimeUtils.addYear(
						DateTimeUtils.parseDate(scope.get(1), "yyyy"), 1);
			} else {
				dates[0] = DateTimeUtils.parseDate(scope.get(0), "yyyy-MM-dd");
				Date endDate = DateTimeUtils.parseDate(scope.get(1), "yyyy-MM-dd");
				Calendar end = Calendar.getInstance();
				end.setTime(endDate);
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				end.set(Calendar.MILLISECOND, 999);
				dates[1] = end.getTime();
			}
		} catch (ParseException e) {
            // On a ParseException, slots assigned before the failure keep their new values and the
            // others are left unchanged.
            LOGGER.error(e);
		}
	}
}
