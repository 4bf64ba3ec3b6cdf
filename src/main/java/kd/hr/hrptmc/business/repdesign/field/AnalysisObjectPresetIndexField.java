/*
 * Adds no members; it differs from PresetIndexField only by its type.
 */
package kd.hr.hrptmc.business.repdesign.field;

/**
 * 分析对象预置指标字段
 */
public class AnalysisObjectPresetIndexField extends PresetIndexField {
    private static final long serialVersionUID = 2473922950116428894L;
}
