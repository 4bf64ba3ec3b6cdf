/*
 * Serializable payload under the event key mulEvent that bundles several callback objects into one
 * list, in the order given.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class MulCallBackInfo implements Serializable {

	private static final long serialVersionUID = -4267218145858311978L;

	private String eventKey = "mulEvent";

	private List<Object> callBackInfo;

	private String timeMillis = String.valueOf(System.currentTimeMillis());

	public MulCallBackInfo() {
	}

	/**
	 * Copies the varargs into a new list that grows past its initial capacity of 10. Calling with
	 * no arguments gives an empty list, while new MulCallBackInfo() picks the no-argument
	 * constructor and leaves the list null.
	 */
	public MulCallBackInfo(Object... callBacks) {
		this.callBackInfo = Lists.newArrayListWithCapacity(10);
		Collections.addAll(callBackInfo, callBacks);
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public List<Object> getCallBackInfo() {
		return callBackInfo;
	}

	public void setCallBackInfo(List<Object> callBackInfo) {
		this.callBackInfo = callBackInfo;
	}

	public String getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(String timeMillis) {
		this.timeMillis = timeMillis;
	}
}
