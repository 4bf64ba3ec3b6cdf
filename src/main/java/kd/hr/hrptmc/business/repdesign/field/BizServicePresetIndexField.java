/*
 * Adds no members, so only its runtime type separates it from PresetIndexField.
 */
package kd.hr.hrptmc.business.repdesign.field;

/**
 * 业务服务预置指标字段
 */
public class BizServicePresetIndexField extends PresetIndexField {

    private static final long serialVersionUID = 8166102886347563326L;

}
