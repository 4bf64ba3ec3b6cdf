package kd.hr.hrptmc.business.repdesign.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text, resource key and project of an enum's display name, so the name is
 * loaded in the current language each time it is read rather than once when the enum is built.
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
