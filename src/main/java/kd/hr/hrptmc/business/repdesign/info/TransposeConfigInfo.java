/*
 * Holds the transpose configuration as two lists of report fields: the fields to transpose and the
 * value fields. Reading the transpose list never yields null, and both key helpers use each
 * field's unique key in list order.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * @Description:附加转置配置
 */
public class TransposeConfigInfo implements Serializable {

    private static final long serialVersionUID = 4291482073657041789L;

    /**
     * @Description:所有转置字段列表
     */
    private List<ReportField> transposeFieldList;

    /**
     * 转置值字段
     */
    private List<ReportField> transposeValueFieldList;

    /**
     * Joins the unique keys with "λ", so keys a and b give "aλb"; the result splits back
     * unambiguously only if no key contains that character.
     */
    public String getTransConfKeys() {
        String str = getTransposeFieldList().stream().map(e -> e.getUniqueKey()).collect(Collectors.joining("λ"));
        return str;
    }

    /**
     * A null list comes back as a new empty list that is not stored, so adding to it leaves this
     * object unchanged; use the setter instead.
     */
    public List<ReportField> getTransposeFieldList() {
        if (transposeFieldList == null) {
            return new ArrayList<>(0);
        }
        return transposeFieldList;
    }

    public List<String> getTransposeFieldUniKeyList() {
        return getTransposeFieldList().stream().map(e -> e.getUniqueKey()).collect(Collectors.toList());
    }

    public void setTransposeFieldList(List<ReportField> transposeFieldList) {
        this.transposeFieldList = transposeFieldList;
    }

    /**
     * Unlike the transpose list, this can return null.
     */
    public List<ReportField> getTransposeValueFieldList() {
        return transposeValueFieldList;
    }

    public void setTransposeValueFieldList(List<ReportField> transposeValueFieldList) {
        this.transposeValueFieldList = transposeValueFieldList;
    }

    @Override
    public String toString() {
        return "TransposeConfigInfo{" +
                "transposeFieldList=" + transposeFieldList +
                ", transposeValueFieldList=" + transposeValueFieldList +
                '}';
    }
}
