// Stand-in for the host platform's root form element of form metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormAp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private LocaleString name;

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
}
