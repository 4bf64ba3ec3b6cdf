/*
 * Serializable callback payload for a subtotal operation, carrying the list of row fields under
 * the event key subTotal together with a creation timestamp as epoch-millisecond text.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;

/**
 * @Description 小计操作回调信息
 */
public class SubTotalOptCallBackInfo implements Serializable {

    private static final long serialVersionUID = -1570891418219264932L;
    private String eventKey = "subTotal";

    private List<RowFieldInfo> rows;

    private String timeMillis = String.valueOf(System.currentTimeMillis());

    public SubTotalOptCallBackInfo() {
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getRows; the no-argument constructor leaves rows null.
     */
    public SubTotalOptCallBackInfo(List<RowFieldInfo> rows) {
        this.rows = rows;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public List<RowFieldInfo> getRows() {
        return rows;
    }

    public void setRows(List<RowFieldInfo> rows) {
        this.rows = rows;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }
}
