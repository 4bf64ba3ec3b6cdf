// Stand-in for the host platform's form closed-callback event (kd.bos.form), written for this project's callers.
package kd.bos.form.events;

/**
 * Raised when a form opened with a close callback closes; carries the data it returned.
 */
public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
