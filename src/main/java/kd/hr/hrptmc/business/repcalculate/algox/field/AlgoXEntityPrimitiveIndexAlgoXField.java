/*
 * Binds an entity primitive index report field to its AlgoX field info. Alias and data type come
 * from that info, and the getter returns the field with its own type.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;

/**
 * 实体原值指标字段
 */
public class AlgoXEntityPrimitiveIndexAlgoXField extends AlgoXCalculateAlgoXField {

    private static final long serialVersionUID = -6037720536736564200L;

    /**
     * 构造方法
     */
    public AlgoXEntityPrimitiveIndexAlgoXField(EntityPrimitiveIndexField entityPrimitiveIndexField, AlgoXFieldInfo algoxFieldInfo) {
        super(algoxFieldInfo, entityPrimitiveIndexField);
    }

    /**
     * get entityPrimitiveIndexField
     */
    public EntityPrimitiveIndexField getEntityPrimitiveIndexField() {
        // The constructor accepts only an EntityPrimitiveIndexField, so this cast matches what was
        // passed in.
        return (EntityPrimitiveIndexField) this.reportField;
    }

}
