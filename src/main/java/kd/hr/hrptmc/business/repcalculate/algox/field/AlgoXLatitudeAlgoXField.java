/*
 * Binds a latitude report field to its AlgoX field info. Alias and data type come from that info,
 * and the getter returns the field as a LatitudeField.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;

public class AlgoXLatitudeAlgoXField extends AlgoXCalculateAlgoXField {

	private static final long serialVersionUID = 2250319606160109874L;

	/**
	 * 构造方法
	 */
	public AlgoXLatitudeAlgoXField(LatitudeField latitudeField, AlgoXFieldInfo algoxFieldInfo) {
		super(algoxFieldInfo, latitudeField);
	}

	/**
	 * get latitudeField
	 */
	public LatitudeField getLatitudeField() {
		// The constructor accepts only a LatitudeField, so this cast matches its input.
		return (LatitudeField) this.reportField;
	}

}
