// Stand-in for the host platform's field control of a form layout (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.form.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * A field control placed on a form: id, key, caption, style and whether a change fires an update
 * event.
 */
public class FieldAp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private boolean fireUpdEvt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }
}
