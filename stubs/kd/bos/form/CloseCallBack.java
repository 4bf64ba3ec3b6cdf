// Stand-in for the host platform's form close callback (kd.bos.form), written for this project's callers.
package kd.bos.form;

import java.io.Serializable;

/**
 * Names the plug-in and the action that receive a form's return data when it closes.
 */
public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
