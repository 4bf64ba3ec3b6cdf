/*
 * Checked exception wrapping a message, an underlying exception, or both through its constructors,
 * which simply call the matching Exception constructor.
 */
package kd.hr.hrptmc.business.filesource.exception;

public class RptFileSourceInsertDataException extends Exception {
    private static final long serialVersionUID = -5090252329319943796L;

    public RptFileSourceInsertDataException(String msg){
        super(msg);
    }
    public RptFileSourceInsertDataException(Exception exception){
        super(exception);
    }
    public RptFileSourceInsertDataException(String msg, Exception exception){
        super(msg, exception);
    }
}
