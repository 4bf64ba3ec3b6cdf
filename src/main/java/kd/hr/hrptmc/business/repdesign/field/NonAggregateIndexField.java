/*
 * Holds a calculated field's formula and the fields it depends on, like AggregateIndexField but
 * with no aggregation function and no index or dimension test on its field type.
 */
package kd.hr.hrptmc.business.repdesign.field;

import java.util.Set;

/**
 * 非聚合计算字段
 */
public class NonAggregateIndexField extends ReportField {

    private static final long serialVersionUID = -3718104692906385182L;

    /**
     * 如果为计算字段类型时，需要设置
     * 1、创建计算字段使用的公式信息
     * 2、计算字段使用的标识字段的集合
     */
    private String calcFormulaInfo;

    /**
     * Null until setDependentFieldSet is called.
     */
    private Set<String> dependentFieldSet;

    public String getCalcFormulaInfo() {
        return calcFormulaInfo;
    }

    public void setCalcFormulaInfo(String calcFormulaInfo) {
        this.calcFormulaInfo = calcFormulaInfo;
    }

    public Set<String> getDependentFieldSet() {
        return dependentFieldSet;
    }

    public void setDependentFieldSet(Set<String> dependentFieldSet) {
        this.dependentFieldSet = dependentFieldSet;
    }
}
