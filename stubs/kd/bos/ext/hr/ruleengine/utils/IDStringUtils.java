// Stand-in for the host platform's HR id utilities (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.ruleengine.utils;

public class IDStringUtils {

    private IDStringUtils() {
    }

    /** True for null, a blank text, 0 and "0". */
    public static boolean idEmpty(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String text = id.toString().trim();
        return text.isEmpty() || "0".equals(text) || "null".equalsIgnoreCase(text);
    }

    public static boolean idNotEmpty(Object id) {
        return !idEmpty(id);
    }
}
