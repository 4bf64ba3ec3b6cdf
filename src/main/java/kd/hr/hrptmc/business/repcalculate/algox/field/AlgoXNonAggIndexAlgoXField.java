/*
 * Wraps a non-aggregate index field without any AlgoXFieldInfo. The alias is the report field's
 * own alias passed through replaceAlgoxAlias, and the data type is resolved from the field's type.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 非聚合指标字段
 */
public class AlgoXNonAggIndexAlgoXField extends AlgoXField {

	private static final long serialVersionUID = -7882965948238126143L;

	/**
	 * 非聚合指标字段构造方法,使用ReportField中的别名
	 */
	public AlgoXNonAggIndexAlgoXField(ReportField reportField) {
		super(AlgoXFieldInfo.replaceAlgoxAlias(reportField.getFieldAlias()), reportField, DataTypeEnum.of(reportField.getFieldType()));
	}

	/**
	 * get NonAggregateIndexField
	 */
	public NonAggregateIndexField getNonAggregateIndexField() {
		// The constructor accepts any ReportField, so this cast throws ClassCastException unless a
		// NonAggregateIndexField was passed.
		return (NonAggregateIndexField) reportField;
	}

}
