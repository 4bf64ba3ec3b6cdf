/*
 * Wraps a report header's row and column configuration in a serializable callback payload whose
 * event key defaults to updateRowAndColCfg. Each instance stamps its creation time as
 * epoch-millisecond text, and the no-argument constructor leaves the configuration null until
 * setRowAndColCfg fills it.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

import kd.hr.hrptmc.business.repdesign.info.ReportHeadRowAndColCfgInfo;

/**
 * @Description 普通字段回调信息
 */
public class RptFieldCallBackInfo implements Serializable {

    private static final long serialVersionUID = -1112659062473919367L;
    private String eventKey = "updateRowAndColCfg";

    private ReportHeadRowAndColCfgInfo rowAndColCfg;

    /**
     * Captured at construction and rewritable through setTimeMillis, so the value need not match
     * the moment the payload is sent.
     */
    private String timeMillis = String.valueOf(System.currentTimeMillis());

    public RptFieldCallBackInfo() {
    }

    public RptFieldCallBackInfo(ReportHeadRowAndColCfgInfo rowAndColCfg) {
        this.rowAndColCfg = rowAndColCfg;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public ReportHeadRowAndColCfgInfo getRowAndColCfg() {
        return rowAndColCfg;
    }

    public void setRowAndColCfg(ReportHeadRowAndColCfgInfo rowAndColCfg) {
        this.rowAndColCfg = rowAndColCfg;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }
}
