// Stand-in for the host platform's list plug-in base (kd.bos.list), written for this project's callers.
package kd.bos.list.plugin;

import kd.bos.form.IFormView;

/**
 * Base of a list page plug-in; the host gives it its view.
 */
public class AbstractListPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
