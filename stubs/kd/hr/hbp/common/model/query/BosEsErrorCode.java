// Stand-in for the HR module's BosEsErrorCode (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the search index access.
 */
public class BosEsErrorCode {

    /** A search index request failed; the argument is the cause. */
    public static final ErrorCode esException = new ErrorCode("bos.es.exception", "search index request failed: %s");

    private BosEsErrorCode() {
    }
}
