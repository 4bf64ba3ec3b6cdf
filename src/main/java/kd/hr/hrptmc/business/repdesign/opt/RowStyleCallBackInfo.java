/*
 * Serializable callback payload under the event key rowStyle that carries a list of report body
 * rows and a creation timestamp in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;

public class RowStyleCallBackInfo implements Serializable {

	private static final long serialVersionUID = -5961162193732501038L;

	private String eventKey = "rowStyle";

	private List<ReportBodyRowInfo> body;

	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public RowStyleCallBackInfo() {
	}

	/**
	 * Stores the list reference as given, so null is accepted and later edits to the caller's list
	 * show through getBody; eventKey and timeMillis keep their defaults.
	 */
	public RowStyleCallBackInfo(List<ReportBodyRowInfo> body) {
		this.body = body;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public List<ReportBodyRowInfo> getBody() {
		return body;
	}

	public void setBody(List<ReportBodyRowInfo> body) {
		this.body = body;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}
}
