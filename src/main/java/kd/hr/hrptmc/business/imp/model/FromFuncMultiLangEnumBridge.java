package kd.hr.hrptmc.business.imp.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Display name of a BaseDataFromFunctionEnum value: default text, resource key and project,
 * loaded in the current language on each read.
 */
public class FromFuncMultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String project;

    public FromFuncMultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
