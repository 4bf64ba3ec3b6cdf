/*
 * Holds the display formatting for a value: display mode, rule for null values, number of decimal
 * places and rounding method, each stored as given without validation.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 数据格式化信息
 */
public class DataFormatInfo implements Serializable {
    private static final long serialVersionUID = -7357942570640246313L;
    /**
     * 展示方式
     */
    private String displayMode;

    /**
     * 空值处理
     */
    private String nullRule;

    /**
     * 小数位
     */
    private int decimalDigits;

    /**
     * 进舍规则
     */
    private String roundMethod;

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public String getNullRule() {
        return nullRule;
    }

    public void setNullRule(String nullRule) {
        this.nullRule = nullRule;
    }

    /**
     * Defaults to 0 when never set; this class does not reject negative values.
     */
    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public String getRoundMethod() {
        return roundMethod;
    }

    public void setRoundMethod(String roundMethod) {
        this.roundMethod = roundMethod;
    }
}
