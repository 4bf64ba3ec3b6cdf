/*
 * Checked exception offering message-only, cause-only and message-plus-cause constructors, all
 * delegating to Exception; nothing else is stored or computed here.
 */
package kd.hr.hrptmc.business.filesource.exception;

public class RptFileSourceCreateVirtualObjException extends Exception{
    private static final long serialVersionUID = -5899357203003576524L;

    public RptFileSourceCreateVirtualObjException(String msg){
        super(msg);
    }
    public RptFileSourceCreateVirtualObjException(Exception exception){
        super(exception);
    }
    public RptFileSourceCreateVirtualObjException(String msg, Exception exception){
        super(msg, exception);
    }
}
