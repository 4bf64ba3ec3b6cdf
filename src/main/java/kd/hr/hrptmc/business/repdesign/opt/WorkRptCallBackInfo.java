/*
 * Serializable callback payload that carries a report management configuration under the event key
 * updateWorkRptInfo, along with a creation timestamp. Each field can be reset through its setter,
 * and the timestamp is the epoch-millisecond count as text taken at construction.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;

/**
 * @Description 工作底稿报表回调信息
 */
public class WorkRptCallBackInfo implements Serializable {

    private static final long serialVersionUID = -1216291552957399972L;
    private String eventKey = "updateWorkRptInfo";

    private ReportManageConfigInfo rptMngCfgInfo;

    private String timeMillis = String.valueOf(System.currentTimeMillis());

    public WorkRptCallBackInfo() {
    }

    /**
     * Besides setRptMngCfgInfo, the only path that fills the configuration; the no-argument
     * constructor leaves it null.
     */
    public WorkRptCallBackInfo(ReportManageConfigInfo rptMngCfgInfo) {
        this.rptMngCfgInfo = rptMngCfgInfo;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public ReportManageConfigInfo getRptMngCfgInfo() {
        return rptMngCfgInfo;
    }

    public void setRptMngCfgInfo(ReportManageConfigInfo rptMngCfgInfo) {
        this.rptMngCfgInfo = rptMngCfgInfo;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }
}
