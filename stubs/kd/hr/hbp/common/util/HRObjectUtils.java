// Stand-in for the HR module's HRObjectUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Object comparison, deep copy and text conversion.
 */
public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** Null-safe equality; numbers of different classes compare by value (1L equals 1). */
    public static boolean equals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Deep copy through Java serialization; the object must be Serializable. */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj) {
        if (obj == null) {
            return null;
        }
        return (T) SerializationUtils.clone((Serializable) obj);
    }

    /** Text form of a value: null stays null, dates as yyyy-MM-dd HH:mm:ss, decimals without exponent. */
    public static String convertObjectToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) obj);
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).toPlainString();
        }
        return String.valueOf(obj);
    }
}
