/*
 * Serializable payload for the refreshReport event that carries a status, the report management
 * configuration and display flags. When either argument-taking constructor runs, it also captures
 * the user's enabled languages, time zone, date format and date-time format. The no-argument
 * constructor skips those lookups, so the language and format fields stay null until setters fill
 * them. Every instance stamps its creation time in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hrptmc.business.common.DateTimeFieldTimeZoneUtil;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;

public class InitCallBackInfo implements Serializable {

	private static final long serialVersionUID = 3709215901542734218L;

	private String eventKey = "refreshReport";

	private String status;

	private ReportManageConfigInfo reportManageConfigInfo;

	/**
	 * Defaults to true and is changed only through its setter; no constructor touches it.
	 */
	private boolean allPreIndexComplete = true;

	/**
	 * False by default; only the three-argument constructor or the setter sets it.
	 */
	private boolean onlyShowReport = false;

	/**
	 * False by default; read through getPublish and written through setPublish.
	 */
	private boolean publish = false;
	
	/**
	 * 默认报表视图，提供单元格跳转再打开其下看板渲染的方法条件
	 */
	private boolean reportJump = false;

	/**
	 * Initialised when the object is created, before any constructor body runs, as epoch
	 * milliseconds in decimal text.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());
	
	private List<EnabledLang> enableLang;
	
	private String userTimeZone;
	
	private String userDateFormat;

	private String userDateTimeFormat;

	public InitCallBackInfo() {
	}

	/**
	 * Stores the given references without copying, then calls InteServiceHelper and
	 * DateTimeFieldTimeZoneUtil once each for the languages, time zone, date format and date-time
	 * format. These are snapshots that this class never queries again, and onlyShowReport stays
	 * false.
	 */
	public InitCallBackInfo(String status, ReportManageConfigInfo reportManageConfigInfo) {
		this.status = status;
		this.reportManageConfigInfo = reportManageConfigInfo;
		this.enableLang = InteServiceHelper.getEnabledLang();
		this.userTimeZone = DateTimeFieldTimeZoneUtil.getUserTimeZone();
		this.userDateFormat = DateTimeFieldTimeZoneUtil.getUserDateFormat();
		this.userDateTimeFormat = DateTimeFieldTimeZoneUtil.getUserDateTimeFormat();
	}

	/**
	 * Same as the two-argument constructor but also sets onlyShowReport; its four lookups repeat
	 * those above, so a change to one constructor's lookups must be made in the other as well.
	 */
	public InitCallBackInfo(String status, ReportManageConfigInfo reportManageConfigInfo, boolean onlyShowReport) {
		this.status = status;
		this.reportManageConfigInfo = reportManageConfigInfo;
		this.onlyShowReport = onlyShowReport;
		this.enableLang = InteServiceHelper.getEnabledLang();
		this.userTimeZone = DateTimeFieldTimeZoneUtil.getUserTimeZone();
		this.userDateFormat = DateTimeFieldTimeZoneUtil.getUserDateFormat();
		this.userDateTimeFormat = DateTimeFieldTimeZoneUtil.getUserDateTimeFormat();
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ReportManageConfigInfo getReportManageConfigInfo() {
		return reportManageConfigInfo;
	}

	public void setReportManageConfigInfo(ReportManageConfigInfo reportManageConfigInfo) {
		this.reportManageConfigInfo = reportManageConfigInfo;
	}

	public boolean isOnlyShowReport() {
		return onlyShowReport;
	}

	public void setOnlyShowReport(boolean onlyShowReport) {
		this.onlyShowReport = onlyShowReport;
	}

	public boolean isAllPreIndexComplete() {
		return allPreIndexComplete;
	}

	public void setAllPreIndexComplete(boolean allPreIndexComplete) {
		this.allPreIndexComplete = allPreIndexComplete;
	}

	public boolean getPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	public boolean isReportJump() {
		return reportJump;
	}

	public void setReportJump(boolean reportJump) {
		this.reportJump = reportJump;
	}

	public String getTimeMillis() {
		return this.timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}

	public List<EnabledLang> getEnableLang() {
		return enableLang;
	}

	public void setEnableLang(List<EnabledLang> enableLang) {
		this.enableLang = enableLang;
	}

	public String getUserTimeZone() {
		return userTimeZone;
	}

	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	public String getUserDateFormat() {
		return userDateFormat;
	}

	public void setUserDateFormat(String userDateFormat) {
		this.userDateFormat = userDateFormat;
	}

	public String getUserDateTimeFormat() {
		return userDateTimeFormat;
	}

	public void setUserDateTimeFormat(String userDateTimeFormat) {
		this.userDateTimeFormat = userDateTimeFormat;
	}
}
