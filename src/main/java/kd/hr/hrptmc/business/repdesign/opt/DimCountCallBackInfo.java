/*
 * Serializable callback payload that carries a list of row fields and a list of index fields under
 * the event key dimCount, stamped with its creation time in epoch milliseconds.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;

public class DimCountCallBackInfo implements Serializable {

	private static final long serialVersionUID = -5548580003171179922L;

	private String eventKey = "dimCount";

	/**
	 * The no-argument constructor leaves both lists empty but non-null; the capacity of 10 only
	 * presizes them and does not cap their size.
	 */
	private List<RowFieldInfo> rows = Lists.newArrayListWithCapacity(10);

	private List<IndexFieldInfo> indexList = Lists.newArrayListWithCapacity(10);

	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public DimCountCallBackInfo() {
	}

	/**
	 * Field initializers run first, so the empty default lists are discarded and replaced by the
	 * given references, which may be null and are not copied.
	 */
	public DimCountCallBackInfo(List<RowFieldInfo> rows, List<IndexFieldInfo> indexList) {
		this.rows = rows;
		this.indexList = indexList;
	}

	public List<RowFieldInfo> getRows() {
		return rows;
	}

	public void setRows(List<RowFieldInfo> rows) {
		this.rows = rows;
	}

	public List<IndexFieldInfo> getIndexList() {
		return indexList;
	}

	public void setIndexList(List<IndexFieldInfo> indexList) {
		this.indexList = indexList;
	}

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
