// Stand-in for the host platform's KDBizException (kd.bos): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message, null, new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
