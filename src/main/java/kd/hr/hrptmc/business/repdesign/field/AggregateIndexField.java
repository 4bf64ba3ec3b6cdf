/*
 * Describes a calculated report field built from a formula and the set of fields it depends on,
 * with an aggregation function that starts as "sum". The field classifies itself as an index or a
 * dimension from its declared field type.
 */
package kd.hr.hrptmc.business.repdesign.field;

import java.util.Set;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * 计算字段pojo
 */
public class AggregateIndexField extends ReportField{

    private static final long serialVersionUID = 6920782153018115904L;

    /**
     * 如果为计算字段类型时，需要设置
     * 1、创建计算字段使用的公式信息
     * 2、计算字段使用的标识字段的集合
     */
    private String calcFormulaInfo;

    /**
     * 创建数据集时使用的函数
     * 默认为sum
     */
    private String calcFunction="sum";

    private Set<String>dependentFieldSet;

    /**
     * isIndexField and isLatitudeField are exact complements, and both are computed from isNumber.
     */
    public boolean isIndexField() {
        return isNumber();
    }

    public boolean isLatitudeField(){
        return !isNumber();
    }

    /**
     * Only the BIGDECIMAL, LONG and INTEGER type keys count as numeric, compared ignoring case.
     * fieldType must be set first, or equalsIgnoreCase throws NullPointerException;
     * getRealFieldType is not consulted.
     */
    private boolean isNumber() {
        String fieldType = getFieldType();
        boolean isIndexField = fieldType.equalsIgnoreCase(DataTypeEnum.BIGDECIMAL.getDataTypeKey())
                ||  fieldType.equalsIgnoreCase(DataTypeEnum.LONG.getDataTypeKey())
                ||	fieldType.equalsIgnoreCase(DataTypeEnum.INTEGER.getDataTypeKey());
        return isIndexField;
    }

    public Set<String> getDependentFieldSet() {
        return dependentFieldSet;
    }

    public void setDependentFieldSet(Set<String> dependentFieldSet) {
        this.dependentFieldSet = dependentFieldSet;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getCalcFormulaInfo() {
        return calcFormulaInfo;
    }

    public void setCalcFormulaInfo(String calcFormulaInfo) {
        this.calcFormulaInfo = calcFormulaInfo;
    }

    public String getCalcFunction() {
        return calcFunction;
    }

    public void setCalcFunction(String calcFunction) {
        this.calcFunction = calcFunction;
    }
}
