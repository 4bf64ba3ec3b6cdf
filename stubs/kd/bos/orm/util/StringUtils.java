// Stand-in for the host platform's orm StringUtils (kd.bos), written for this project's callers.
package kd.bos.orm.util;

public class StringUtils {
    protected StringUtils() {
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }
}
