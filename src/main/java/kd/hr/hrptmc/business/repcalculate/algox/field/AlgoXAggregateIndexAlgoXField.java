/*
 * Binds an aggregate index report field to its AlgoX field info. The alias and data type come from
 * that info, and the report field can be read back with its own type.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;

/**
 * 聚合指标字段
 */
public class AlgoXAggregateIndexAlgoXField extends AlgoXCalculateAlgoXField {

    private static final long serialVersionUID = -3970641604164633513L;

    /**
     * 构造方法
     */
    public AlgoXAggregateIndexAlgoXField(AggregateIndexField aggregateIndexField, AlgoXFieldInfo algoxFieldInfo) {
        super(algoxFieldInfo, aggregateIndexField);
    }

    /**
     * get aggregateIndexField
     */
    public AggregateIndexField getAggregateIndexField() {
        // This cast holds because the constructor accepts only an AggregateIndexField.
        return (AggregateIndexField) this.reportField;
    }

}
