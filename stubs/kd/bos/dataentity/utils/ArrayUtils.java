// Stand-in for the host platform's ArrayUtils (kd.bos), written for this project's callers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    protected ArrayUtils() {
    }

    /** A new array with the elements of a followed by those of b (a null array counts as empty). */
    public static <T> T[] addAll(T[] a, T[] b) {
        return org.apache.commons.lang3.ArrayUtils.addAll(a, b);
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }
}
