/*
 * Serializable holder of an entity number, an index string, an isMulti flag and a values string,
 * all unset until their setters run.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

public class OpenF7Info implements Serializable {

	private static final long serialVersionUID = 6259279311674009040L;

	private String entityNumber;

	private String index;

	/**
	 * Defaults to false; exposed through isMulti and setMulti.
	 */
	private boolean isMulti;

	private String values;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public boolean isMulti() {
		return isMulti;
	}

	public void setMulti(boolean multi) {
		isMulti = multi;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}
}
