/*
 * Wraps a display scheme in a serializable callback payload tagged with an event key and a
 * creation timestamp. Both constructors leave the key at setDisplayScheme and stamp the time; only
 * the one-argument constructor fills the scheme, and every field can be replaced later through
 * setters.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

import kd.hr.hrptmc.business.repdesign.info.DisplaySchemeInfo;

/**
 * @Description 报表显示方案回调信息
 */
public class  RptDispScmCallBackInfo implements Serializable {

    private static final long serialVersionUID = 6048060523033761438L;

    private String eventKey = "setDisplayScheme";

    private DisplaySchemeInfo displaySchemeInfo;

    /**
     * The epoch-millisecond count as decimal text, taken when the instance is built; instances
     * built within the same millisecond get equal values.
     */
    private String timeMillis = String.valueOf(System.currentTimeMillis());

    public RptDispScmCallBackInfo() {
    }

    public RptDispScmCallBackInfo(DisplaySchemeInfo displaySchemeInfo) {
        this.displaySchemeInfo = displaySchemeInfo;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public DisplaySchemeInfo getDisplaySchemeInfo() {
        return displaySchemeInfo;
    }

    public void setDisplaySchemeInfo(DisplaySchemeInfo displaySchemeInfo) {
        this.displaySchemeInfo = displaySchemeInfo;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }
}
