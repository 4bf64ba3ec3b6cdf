/*
 * Business exception raised with a message when a report query fails, built on KDBizException.
 */
package kd.hr.hrptmc.business.exception;

import kd.bos.exception.KDBizException;

public class ReportQueryBizException extends KDBizException {
    private static final long serialVersionUID = -1177961621524153785L;

    public ReportQueryBizException(String message) {
        super(message);
    }

}
