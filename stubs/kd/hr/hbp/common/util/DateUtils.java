// Stand-in for the HR module's DateUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

/**
 * Lenient date conversion: a text that is no date gives null.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date stringToDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
