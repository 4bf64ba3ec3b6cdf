/*
 * Carries the entity-property metadata of a report field: the property name and full path, the
 * complex and control types, the show-all-values flag, the base data number and time zone
 * information. The control type and complex type are the two inputs ControlType2ParamType needs to
 * pick a filter parameter type.
 */
package kd.hr.hrptmc.business.repdesign.field;

import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;

/**
 * 实体属性字段
 *
 */
public class EntityPropField extends ReportField {
    private static final long serialVersionUID = -4182046574926784150L;

    private String propName;

    private String propFullPath;

    private FieldComplexType fieldComplexType;

    /**
     * 控件类型
     */
    private FieldControlType fieldControlType;

    /**
     * 维度是否显示全部字段值
     */
    private boolean showAllColValue;

    /**
     * 字段为基础资料字段时保存字段的基础资料标识
     */
    private String baseDataNumber;

    /**
     * 时区时间字段信息
     */
    private TimeZoneInfo timeZoneInfo;

    public String getPropName() {
        return propName;
    }

    /**
     * Returns this typed as EntityPropField so it chains. The inherited setters return
     * ReportField, so calls on this class must come first in a chain:
     * setPropName(n).setFieldAlias(a) compiles, but the reverse order does not.
     */
    public EntityPropField setPropName(String propName) {
        this.propName = propName;
        return this;
    }

    public String getPropFullPath() {
        return propFullPath;
    }

    public EntityPropField setPropFullPath(String propFullPath) {
        this.propFullPath = propFullPath;
        return this;
    }

    public FieldComplexType getFieldComplexType() {
        return fieldComplexType;
    }

    public void setFieldComplexType(FieldComplexType fieldComplexType) {
        this.fieldComplexType = fieldComplexType;
    }

    public FieldControlType getFieldControlType() {
        return fieldControlType;
    }

    /**
     * Stays null until set, and ControlType2ParamType would then throw when switching on it.
     */
    public void setFieldControlType(FieldControlType fieldControlType) {
        this.fieldControlType = fieldControlType;
    }

    public boolean isShowAllColValue() {
        return showAllColValue;
    }

    public void setShowAllColValue(boolean showAllColValue) {
        this.showAllColValue = showAllColValue;
    }

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

}
