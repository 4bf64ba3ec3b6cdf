// Stand-in for the host platform's ObjectUtils (kd.bos), written for this project's callers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ObjectUtils {
    protected ObjectUtils() {
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a.equals(b);
    }
}
