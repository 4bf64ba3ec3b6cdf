/*
 * Serializable callback payload whose event key defaults to closeDataFilter and which records a
 * creation timestamp; setters can overwrite both.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

public class DataFilterCallBackInfo implements Serializable{

	private static final long serialVersionUID = -1216291552957399972L;

	private String eventKey = "closeDataFilter";

	/**
	 * Set once when the instance is created, as epoch milliseconds in decimal text.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}
}
