/*
 * Checked exception that carries a message, a wrapped cause, or both, each handed straight to
 * Exception; it adds no fields or behaviour.
 */
package kd.hr.hrptmc.business.filesource.exception;

public class RptFileSourceAlterTableException extends Exception {
    private static final long serialVersionUID = 8671089408193570393L;

    public RptFileSourceAlterTableException(String msg){
        super(msg);
    }
    public RptFileSourceAlterTableException(Exception exception){
        super(exception);
    }
    public RptFileSourceAlterTableException(String msg, Exception exception){
        super(msg, exception);
    }
}
