// Stand-in for the HR module's HRStringUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

/**
 * Null-safe string checks.
 */
public class HRStringUtils {

    private HRStringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /** True when both are null or both hold the same characters. */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }
}
