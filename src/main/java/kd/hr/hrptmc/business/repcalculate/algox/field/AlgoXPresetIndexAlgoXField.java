/*
 * Binds a preset index report field to its AlgoX field info. Alias and data type come from that
 * info, and the getter returns the field with its own type.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;

/**
 * 预设指标字段
 */
public class AlgoXPresetIndexAlgoXField extends AlgoXCalculateAlgoXField {

    private static final long serialVersionUID = -7210993894397286099L;

    /**
     * 构造方法
     */
    public AlgoXPresetIndexAlgoXField(PresetIndexField presetIndexField, AlgoXFieldInfo algoxFieldInfo) {
        super(algoxFieldInfo, presetIndexField);
    }

    /**
     * get presetIndexField
     */
    public PresetIndexField getPresetIndexField() {
        // The constructor accepts only a PresetIndexField, so this cast matches its input.
        return (PresetIndexField) this.reportField;
    }

}
