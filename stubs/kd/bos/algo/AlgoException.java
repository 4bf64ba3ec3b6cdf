// Stand-in for the host platform's data set engine error (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
