/*
 * Holds one boxed start index, null until set; unlike its sibling payloads, this class is not
 * Serializable.
 */
package kd.hr.hrptmc.business.repdesign.opt;

public class RptCfgLazyLoadInfo {

	private Integer startIndex;
	
	public Integer getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

}
