// Stand-in for the host platform's metadata save error (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.exception;

import java.io.Serializable;

public class ErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String error;

    public ErrorInfo(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error;
    }
}
