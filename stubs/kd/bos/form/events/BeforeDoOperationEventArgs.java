// Stand-in for the host platform's before-operation event (kd.bos.form), written for this project's callers.
package kd.bos.form.events;

/**
 * Raised before an operation runs; setting cancel stops it.
 */
public class BeforeDoOperationEventArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
