// Stand-in for the host platform's full-text common utilities (kd.bos.fulltext), written for this project's callers.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {

    private CommonUtil() {
    }

    /** The stack trace of a throwable, as printed by printStackTrace. */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter printer = new PrintWriter(writer)) {
            throwable.printStackTrace(printer);
        }
        return writer.toString();
    }
}
