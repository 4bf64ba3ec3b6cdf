// Stand-in for the HR module's HRDateTimeUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date parsing, formatting and calendar arithmetic in the JVM's default time zone.
 */
public class HRDateTimeUtils {

    /** Patterns tried in turn by {@link #parseDate(String)}, longest first. */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM", "yyyy"
    };

    private HRDateTimeUtils() {
    }

    /**
     * Parses a date written in one of the usual patterns (date, date and time, year-month, year).
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            throw new ParseException("empty date", 0);
        }
        return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(dateStr.trim(), PATTERNS);
    }

    public static Date parseDate(String dateStr, String pattern) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("empty date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(dateStr.trim());
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getNowDate() {
        return new Date();
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, (int) days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** Month of the year, 1 to 12. */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /** Quarter of the year, 1 to 4. */
    public static int getQuarter(Date date) {
        return calendar(date).get(Calendar.MONTH) / 3 + 1;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
