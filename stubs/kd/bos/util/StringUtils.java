// Stand-in for the host platform's string helpers (kd.bos.util), written for this project's callers.
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
