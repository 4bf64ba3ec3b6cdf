/*
 * Serializable callback payload under the event key mergeOpt that carries a report configuration,
 * a list of row fields and a creation timestamp in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;

public class MergeOptCallBackInfo implements Serializable {

	private static final long serialVersionUID = -1301705780966467571L;

	private String eventKey = "mergeOpt";

	private ReportConfigInfo reportConfig;

	private List<RowFieldInfo> rows;

	/**
	 * Fixed at creation time; no constructor changes it, only setTimeMillis does.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public MergeOptCallBackInfo() {
	}

	/**
	 * Keeps the given references without copying; either may be null, and later changes to the
	 * passed list show through getRows.
	 */
	public MergeOptCallBackInfo(ReportConfigInfo reportConfig, List<RowFieldInfo> rows) {
		this.reportConfig = reportConfig;
		this.rows = rows;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public ReportConfigInfo getReportConfig() {
		return reportConfig;
	}

	public void setReportConfig(ReportConfigInfo reportConfig) {
		this.reportConfig = reportConfig;
	}

	public List<RowFieldInfo> getRows() {
		return rows;
	}

	public void setRows(List<RowFieldInfo> rows) {
		this.rows = rows;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}
}
