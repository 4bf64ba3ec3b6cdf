/*
 * Serializable callback payload that pairs an event key with a list of index fields and is stamped
 * with its creation time.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;

public class IdxOptCallBackInfo implements Serializable {

	private static final long serialVersionUID = 3496854033358410293L;

	/**
	 * Unlike the other callback payloads here, the key has no default, so the no-argument
	 * constructor leaves both it and indexList null.
	 */
	private String eventKey;

	private List<IndexFieldInfo> indexList;

	/**
	 * Taken when the instance is created, so each construction gets the then-current epoch
	 * milliseconds as text.
	 */
	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public IdxOptCallBackInfo() {
	}

	public IdxOptCallBackInfo(String eventKey, List<IndexFieldInfo> indexList) {

		this.eventKey = eventKey;
		this.indexList = indexList;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public List<IndexFieldInfo> getIndexList() {
		return indexList;
	}

	public void setIndexList(List<IndexFieldInfo> indexList) {
		this.indexList = indexList;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}
}
