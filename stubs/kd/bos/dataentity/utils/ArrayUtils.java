// Stand-in for the host platform's ArrayUtils (kd.bos), written for this project's callers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    protected ArrayUtils() {
    }

    /** A new array with the elements of a followed by those of b (a null array counts as empty). */
    public static <T> T[] addAll(T[] a, T[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        T[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmpty(a);
    }
}
