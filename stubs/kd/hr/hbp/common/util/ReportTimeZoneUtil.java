// Stand-in for the HR module's ReportTimeZoneUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

/**
 * The current user's date and date-time display formats. They come from the settings
 * kd.hr.user.dateformat and kd.hr.user.datetimeformat (system properties), with the usual
 * patterns as defaults.
 */
public class ReportTimeZoneUtil {

    private ReportTimeZoneUtil() {
    }

    public static String getUserDateFormat() {
        return System.getProperty("kd.hr.user.dateformat", "yyyy-MM-dd");
    }

    public static String getUserDateTimeFormat() {
        return System.getProperty("kd.hr.user.datetimeformat", "yyyy-MM-dd HH:mm:ss");
    }
}
