/*
 * Checked exception whose three constructors accept a message, a wrapped exception, or both,
 * forwarding each directly to Exception without further handling.
 */
package kd.hr.hrptmc.business.filesource.exception;

public class RptFileSourceCreateTableException extends Exception {
    private static final long serialVersionUID = -450456401739921547L;

    public RptFileSourceCreateTableException(String msg){
        super(msg);
    }
    public RptFileSourceCreateTableException(Exception exception){
        super(exception);
    }
    public RptFileSourceCreateTableException(String msg, Exception exception){
        super(msg, exception);
    }
}
