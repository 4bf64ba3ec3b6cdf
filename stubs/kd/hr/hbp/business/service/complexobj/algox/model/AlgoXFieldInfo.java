// Stand-in for the HR module's AlgoX query field (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * A query field as the AlgoX engine names it. AlgoX column names cannot hold ".", so every "."
 * of an alias becomes {@value #DOC_SPLIT} ("org.name" gives "org_DOC_SPLIT_name").
 */
public class AlgoXFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DOC_SPLIT = "_DOC_SPLIT_";

    /** Field of the main entity. */
    public static final String TYPE_MAIN = "main";

    /** Field of a joined entity. */
    public static final String TYPE_REL = "rel";

    /** Calculated field or preset index. */
    public static final String TYPE_CALCULATE = "calculate";

    private final HRComplexObjFieldInfo fieldInfo;

    private final String algoXAlias;

    private final String type;

    private AlgoXFieldInfo(HRComplexObjFieldInfo fieldInfo, String type) {
        this.fieldInfo = fieldInfo;
        this.type = type;
        this.algoXAlias = replaceAlgoxAlias(fieldInfo.getAlias());
    }

    public static AlgoXFieldInfo createMainFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        return new AlgoXFieldInfo(fieldInfo, TYPE_MAIN);
    }

    public static AlgoXFieldInfo createRelFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        return new AlgoXFieldInfo(fieldInfo, TYPE_REL);
    }

    public static AlgoXFieldInfo createCalculateFieldInfo(HRComplexObjFieldInfo fieldInfo) {
        return new AlgoXFieldInfo(fieldInfo, TYPE_CALCULATE);
    }

    /** The AlgoX name of an alias; applying it twice changes nothing. */
    public static String replaceAlgoxAlias(String alias) {
        return alias == null ? null : alias.replace(".", DOC_SPLIT);
    }

    public HRComplexObjFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public String getAlgoXAlias() {
        return algoXAlias;
    }

    public String getAlias() {
        return fieldInfo.getAlias();
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AlgoXFieldInfo{" + type + " " + algoXAlias + "}";
    }
}
