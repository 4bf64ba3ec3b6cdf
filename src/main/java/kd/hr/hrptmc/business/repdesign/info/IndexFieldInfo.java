/*
 * Extends AnObjFieldInfo with index settings: a calculated-field source, an algorithm, a
 * calculation method and pivot details (dimension alias, value, name and index alias). Every
 * member is a plain accessor with no checks. calMethod starts as "normal" and pivotIndex as false,
 * while the other added members start as null.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

public class IndexFieldInfo extends AnObjFieldInfo implements Serializable {

	private static final long serialVersionUID = 6307060625938350298L;

	private String calcFieldSrc;
	private String algorithm;
	/**
	 * Defaults to "normal", so a fresh instance never returns null here unless a caller sets it.
	 */
	private String calMethod = "normal";
	private boolean pivotIndex;
	/**
	 * The four pivot strings are stored independently; nothing here requires them to be set when
	 * pivotIndex is true.
	 */
	private String pivotDimAlias;
	private String pivotDimVal;
	private String pivotDimName;
	private String pivotIndexAlias;

	public String getCalcFieldSrc() {
		return calcFieldSrc;
	}

	public void setCalcFieldSrc(String calcFieldSrc) {
		this.calcFieldSrc = calcFieldSrc;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getPivotDimAlias() {
		return pivotDimAlias;
	}

	public void setPivotDimAlias(String pivotDimAlias) {
		this.pivotDimAlias = pivotDimAlias;
	}

	public String getPivotDimVal() {
		return pivotDimVal;
	}

	public void setPivotDimVal(String pivotDimVal) {
		this.pivotDimVal = pivotDimVal;
	}

	public String getPivotDimName() {
		return pivotDimName;
	}

	public void setPivotDimName(String pivotDimName) {
		this.pivotDimName = pivotDimName;
	}

	public String getPivotIndexAlias() {
		return pivotIndexAlias;
	}

	public void setPivotIndexAlias(String pivotIndexAlias) {
		this.pivotIndexAlias = pivotIndexAlias;
	}

	public String getCalMethod() {
		return calMethod;
	}

	public void setCalMethod(String calMethod) {
		this.calMethod = calMethod;
	}

	public boolean isPivotIndex() {
		return pivotIndex;
	}

	public void setPivotIndex(boolean pivotIndex) {
		this.pivotIndex = pivotIndex;
	}
}
