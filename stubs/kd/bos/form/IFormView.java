// Stand-in for the host platform's form view (kd.bos.form), written for this project's callers.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;

/**
 * The page a plug-in works on: what it was opened with, and what it shows or runs.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey, OperateOption option);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void download(String url);

    void openUrl(String url);
}
