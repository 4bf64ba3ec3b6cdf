// Stand-in for the host platform's scheduler job description (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * A job: which task class runs, in which app, with which params.
 */
public class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private String taskDefineId;
    private Map<String, Object> params;
    private Lang runByLang;
    private long runByUserId;
    private boolean enable = true;
    private String scheduleId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public String toString() {
        return "JobInfo{id=" + id + ", number=" + number + ", name=" + name + ", appId=" + appId + ", jobType=" + jobType
                + ", taskClassname=" + taskClassname + ", taskDefineId=" + taskDefineId + ", params=" + params
                + ", scheduleId=" + scheduleId + "}";
    }
}
