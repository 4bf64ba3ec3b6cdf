// Stand-in for the host platform's form view (kd.bos.form): a plain view that keeps what the code asks it to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;

/**
 * Records every form shown, operation invoked, notification, download and opened url, in order,
 * so that a run can show them.
 */
public class RecordingFormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());

    public RecordingFormView() {
        this(new FormShowParameter());
    }

    public RecordingFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        events.add("showForm:" + parameter.getFormId());
    }

    @Override
    public void invokeOperation(String operationKey, OperateOption option) {
        events.add("invokeOperation:" + operationKey);
    }

    @Override
    public void showErrorNotification(String message) {
        events.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        events.add("success:" + message);
    }

    @Override
    public void download(String url) {
        events.add("download:" + url);
    }

    @Override
    public void openUrl(String url) {
        events.add("openUrl:" + url);
    }

    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public List<FormShowParameter> getShownForms() {
        synchronized (shownForms) {
            return new ArrayList<>(shownForms);
        }
    }
}
