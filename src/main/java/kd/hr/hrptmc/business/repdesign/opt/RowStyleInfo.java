/*
 * Serializable holder for a last-style object, a map from string keys to lists of style map
 * entries, and a list of report body rows. It has no constructor logic, so all three start null.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportLastStyleInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleMapInfo;

public class RowStyleInfo implements Serializable {

	private static final long serialVersionUID = 572057427693926761L;

	private ReportLastStyleInfo lastStyle;

	/**
	 * The getter and setter pass the map itself, not a copy, so callers share it and can mutate
	 * it.
	 */
	private Map<String, List<ReportStyleMapInfo>> fieldStyleMap;

	private List<ReportBodyRowInfo> body;

	public ReportLastStyleInfo getLastStyle() {
		return lastStyle;
	}

	public void setLastStyle(ReportLastStyleInfo lastStyle) {
		this.lastStyle = lastStyle;
	}

	public Map<String, List<ReportStyleMapInfo>> getFieldStyleMap() {
		return fieldStyleMap;
	}

	public void setFieldStyleMap(Map<String, List<ReportStyleMapInfo>> fieldStyleMap) {
		this.fieldStyleMap = fieldStyleMap;
	}

	public List<ReportBodyRowInfo> getBody() {
		return body;
	}

	public void setBody(List<ReportBodyRowInfo> body) {
		this.body = body;
	}
}
