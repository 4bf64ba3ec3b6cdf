// Stand-in for the host platform's HR rule-engine condition (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

/**
 * One condition of a filter: parameter (field), operator and value, with display texts and types.
 */
public class ConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private String name;
    private String param;
    private String displayParam;
    private String paramType;
    private String operators;
    private String value;
    private String displayValue;
    private String valueType;
    private String valueDataType;
    private String valueDateFormat;
    private String dateFormat;
    private String objectNumber;
    private boolean target;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    /** The type of the parameter, e.g. "dynamicObject" for base data. */
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }

    public String getValueDateFormat() {
        return valueDateFormat;
    }

    public void setValueDateFormat(String valueDateFormat) {
        this.valueDateFormat = valueDateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        this.objectNumber = objectNumber;
    }

    public boolean isTarget() {
        return target;
    }

    public void setTarget(boolean target) {
        this.target = target;
    }
}
