/*
 * Serializable request holding an operation type, an opt string and a field alias, all null until
 * set.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

public class IdxOptInfo implements Serializable {

	private static final long serialVersionUID = 3670684882934680378L;

	/**
	 * These two strings are the operation-type values this class declares; setOperateType still
	 * accepts any string, including null.
	 */
	public static String OPERATE_TYPE_CALC_IDX = "calcIdx";

	public static String OPERATE_TYPE_PRE_IDX = "preIdx";

	private String operateType;

	private String opt;

	private String fieldAlias;

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}
}
