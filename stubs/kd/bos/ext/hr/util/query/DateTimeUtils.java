// Stand-in for the host platform's HR date utilities (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.util.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Parses a text (its start must match the pattern) in the JVM zone. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        return parseDate(text, pattern, null);
    }

    /** Parses a text (its start must match the pattern) in a zone (the JVM zone when null). */
    public static Date parseDate(String text, String pattern, TimeZone timeZone) throws ParseException {
        if (text == null) {
            throw new ParseException("date text is null", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.parse(text.trim());
    }

    public static String format(Date date, String pattern) {
        return HRDateTimeUtils.format(date, pattern);
    }

    public static Date addDay(Date date, long days) {
        return HRDateTimeUtils.addDay(date, days);
    }

    public static Date addMonth(Date date, int months) {
        return HRDateTimeUtils.addMonth(date, months);
    }

    public static Date addYear(Date date, int years) {
        return HRDateTimeUtils.addYear(date, years);
    }
}
