// Stand-in for the host platform's BosErrorCode (kd.bos): the platform error codes the project throws with.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");

    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");

    private BosErrorCode() {
    }
}
