/*
 * Stores the data extraction settings of an analysis object: whether extraction is on and whether
 * to run it at once. It also stores the schedule: a cycle, a cron expression, a schedule plan id,
 * a last plan id, a job id, a metadata number and a run status. The bean has no logic, so nothing
 * keeps cycle and cronExpr consistent or checks the cron text.
 */
package kd.hr.hrptmc.common.model.dataextract;

import java.io.Serializable;

/**
 * The data extraction settings of an analysis object and its schedule.
 */
public class AnObjExtractConfigBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are boxed and stay null until set, unlike the primitive long ids of the pivot and
     * history version beans.
     */
    private Long id;

    private Long anObjId;

    /**
     * Both flags start false, so a new config has extraction off and no immediate run.
     */
    private boolean openExtract;

    private boolean executeNow;

    private String cycle;

    private String cronExpr;

    private String schedulePlanId;

    private String schedulePlanLastId;

    private String scheduleJobId;

    private String metadataNum;

    /**
     * Free text, and this class enforces no set of statuses.
     */
    private String runStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(Long anObjId) {
        this.anObjId = anObjId;
    }

    public boolean isOpenExtract() {
        return openExtract;
    }

    public void setOpenExtract(boolean openExtract) {
        this.openExtract = openExtract;
    }

    public boolean isExecuteNow() {
        return executeNow;
    }

    public void setExecuteNow(boolean executeNow) {
        this.executeNow = executeNow;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public String getSchedulePlanId() {
        return schedulePlanId;
    }

    public void setSchedulePlanId(String schedulePlanId) {
        this.schedulePlanId = schedulePlanId;
    }

    public String getSchedulePlanLastId() {
        return schedulePlanLastId;
    }

    public void setSchedulePlanLastId(String schedulePlanLastId) {
        this.schedulePlanLastId = schedulePlanLastId;
    }

    public String getScheduleJobId() {
        return scheduleJobId;
    }

    public void setScheduleJobId(String scheduleJobId) {
        this.scheduleJobId = scheduleJobId;
    }

    public String getMetadataNum() {
        return metadataNum;
    }

    public void setMetadataNum(String metadataNum) {
        this.metadataNum = metadataNum;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }
}
