/*
 * Checked exception built from a message, a cause, or both, all passed unchanged to the Exception
 * constructors; it holds no extra state.
 */
package kd.hr.hrptmc.business.filesource.exception;

public class RptFileSourceCreateAnObjException extends Exception{
    private static final long serialVersionUID = 6504808725363556522L;

    public RptFileSourceCreateAnObjException(String msg){
        super(msg);
    }
    public RptFileSourceCreateAnObjException(Exception exception){
        super(exception);
    }
    public RptFileSourceCreateAnObjException(String msg, Exception exception){
        super(msg, exception);
    }
}
