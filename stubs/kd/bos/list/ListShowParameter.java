// Stand-in for the host platform's list show parameter (kd.bos.list), written for this project's callers.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Opens a list (or F7 selection list) of a bill form.
 */
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
