// Stand-in for the host platform's upgrade result (kd.bos.service.upgrade), written for this project's callers.
package kd.bos.service.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpgradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String log;
    private final List<String> logs = new ArrayList<>();
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The last log line set. */
    public String getLog() {
        return log;
    }

    /** Sets the log line; every line set is also kept in {@link #getLogs()}. */
    public void setLog(String log) {
        this.log = log;
        this.logs.add(log);
    }

    public List<String> getLogs() {
        return logs;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /** The level of the result, e.g. "warning". */
    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", el=" + el + ", logs=" + logs + ", errorInfo=" + errorInfo + "}";
    }
}
