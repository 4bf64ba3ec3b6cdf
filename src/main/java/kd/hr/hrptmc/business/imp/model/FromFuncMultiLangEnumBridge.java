package kd.hr.hrptmc.business.imp.model;

import kd.hr.hrptmc.business.repdesign.enums.MultiLangEnumBridge;

/**
 * Display name of a BaseDataFromFunctionEnum value: default text, resource key and project,
 * loaded in the current language on each read.
 */
public class FromFuncMultiLangEnumBridge extends MultiLangEnumBridge {

    public FromFuncMultiLangEnumBridge(String text, String key, String project) {
        super(text, key, project);
    }
}
