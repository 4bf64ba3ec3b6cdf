/*
 * Serializable request that describes an operation by its type, field alias, method name,
 * operation area and a data string. Every field is null until set, and the class adds no logic
 * beyond its accessors.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

public class RowOrColClickOptInfo implements Serializable {

	private static final long serialVersionUID = -6734116908334596590L;

	private String operateType;

	private String fieldAlias;

	private String method;

	private String operateArea;
	
	/**
	 * Free-form string that this class neither parses nor validates.
	 */
	private String data;

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setOperateArea(String operateArea) {
		this.operateArea = operateArea;
	}

	public String getOperateArea() {
		return operateArea;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
