/*
 * Serializable callback payload under the event key updateRptCfg that carries one report
 * configuration and a creation timestamp in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;

public class RptCfgCallBackInfo implements Serializable{

	private static final long serialVersionUID = -3541471239740623717L;
	
	private String eventKey = "updateRptCfg";
	
	private ReportConfigInfo rptCfg;
	
	/**
	 * Set when the object is built; only setTimeMillis changes it.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());
	
	public RptCfgCallBackInfo() {
	}
	
	/**
	 * Keeps the given configuration reference without copying; the no-argument constructor leaves
	 * it null.
	 */
	public RptCfgCallBackInfo(ReportConfigInfo rptCfg) {
		this.rptCfg = rptCfg;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public ReportConfigInfo getRptCfg() {
		return rptCfg;
	}

	public void setRptCfg(ReportConfigInfo rptCfg) {
		this.rptCfg = rptCfg;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}

	
	
}
