/*
 * Serializable callback payload under the event key clickMenuItem that holds an operation type,
 * field info and operation area. It can also carry a data string, a report configuration or a list
 * of string maps, together with a success flag. Five constructors fill different subsets of these
 * fields and leave the rest null, except isSuccess, which stays true unless a constructor or
 * setter changes it. Each instance carries its creation time in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;

public class RowOrColClickOptCallBackInfo implements Serializable {

	private static final long serialVersionUID = -4535004215155697271L;

	private String eventKey = "clickMenuItem";

	private String operateType;

	private String fieldInfo;

	private String operateArea;
	
	private String data;
	
	private ReportConfigInfo rptCfg;

	/**
	 * True by default, so the three-argument constructor always reports success; exposed as
	 * isSuccess and setSuccess.
	 */
	private boolean isSuccess = true;

	private List<Map<String, String>> listMap;

	/**
	 * Captured at creation; no constructor overrides it.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public RowOrColClickOptCallBackInfo() {
	}

	public RowOrColClickOptCallBackInfo(String operateType, String fieldInfo, String operateArea) {
		this.operateType = operateType;
		this.fieldInfo = fieldInfo;
		this.operateArea = operateArea;
	}
	
	/**
	 * The only constructor that sets data; it also sets the success flag and the report
	 * configuration.
	 */
	public RowOrColClickOptCallBackInfo(String operateType, String fieldInfo, String operateArea, String data,
			boolean isSuccess, ReportConfigInfo rptCfg) {
		this.operateType = operateType;
		this.fieldInfo = fieldInfo;
		this.operateArea = operateArea;
		this.data = data;
		this.isSuccess = isSuccess;
		this.rptCfg = rptCfg;
	}

	/**
	 * Sets the success flag explicitly; rptCfg, data and listMap stay null.
	 */
	public RowOrColClickOptCallBackInfo(String operateType, String fieldInfo, String operateArea, boolean isSuccess) {
		this.operateType = operateType;
		this.fieldInfo = fieldInfo;
		this.operateArea = operateArea;
		this.isSuccess = isSuccess;
	}
	
	/**
	 * Like the four-argument constructor plus the report configuration; data and listMap stay
	 * null.
	 */
	public RowOrColClickOptCallBackInfo(String operateType, String fieldInfo, String operateArea, boolean isSuccess, ReportConfigInfo rptCfg) {
		this.operateType = operateType;
		this.fieldInfo = fieldInfo;
		this.operateArea = operateArea;
		this.isSuccess = isSuccess;
		this.rptCfg = rptCfg;
	}

	/**
	 * The only constructor that fills listMap; rptCfg and data stay null here.
	 */
	public RowOrColClickOptCallBackInfo(String operateType, String fieldInfo, String operateArea, boolean isSuccess,
			List<Map<String, String>> listMap) {
		this.operateType = operateType;
		this.fieldInfo = fieldInfo;
		this.operateArea = operateArea;
		this.isSuccess = isSuccess;
		this.listMap = listMap;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getFieldInfo() {
		return fieldInfo;
	}

	public void setFieldInfo(String fieldInfo) {
		this.fieldInfo = fieldInfo;
	}

	public void setOperateArea(String operateArea) {
		this.operateArea = operateArea;
	}

	public String getOperateArea() {
		return operateArea;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean success) {
		isSuccess = success;
	}

	public List<Map<String, String>> getListMap() {
		return listMap;
	}

	public void setListMap(List<Map<String, String>> listMap) {
		this.listMap = listMap;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public ReportConfigInfo getRptCfg() {
		return rptCfg;
	}

	public void setRptCfg(ReportConfigInfo rptCfg) {
		this.rptCfg = rptCfg;
	}
}
