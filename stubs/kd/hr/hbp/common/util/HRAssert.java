// Stand-in for the HR module's HRAssert (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import kd.bos.exception.KDBizException;

/**
 * Argument checks that fail with a business exception.
 */
public class HRAssert {

    private HRAssert() {
    }

    /** Fails when the text is null, empty or only blanks. */
    public static void notBlank(String text, String message) {
        if (text == null || text.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }
}
