// Stand-in for the HR module's complex-object query constants (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import kd.bos.exception.ErrorCode;

/**
 * Constants of the complex-object query.
 */
public final class ComplexConstant {

    /** Raised when a query is known to return nothing (for example an empty dimension page). */
    public static final ErrorCode NO_QUERY = new ErrorCode("hbp.complexobj.noquery", "no data to query");

    /** Name of the column holding a row's position in the ordered result. */
    public static final String SORT_INDEX_FIELD = "rptdbsortidx";

    private ComplexConstant() {
    }
}
