// Stand-in for the host platform's scheduler plan description (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A plan: when a job runs (cron expression, repeat mode, start and end).
 */
public class PlanInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String jobId;
    private String number;
    private String name;
    private Calendar startTime;
    private Calendar endTime;
    private boolean enable = true;
    private RepeatModeEnum repeatMode = RepeatModeEnum.NONE;
    private String cronExpression;
    private String daysExp;
    private String monthsExp;
    private String weekdaysExp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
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

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public String getMonthsExp() {
        return monthsExp;
    }

    public void setMonthsExp(String monthsExp) {
        this.monthsExp = monthsExp;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }

    @Override
    public String toString() {
        return "PlanInfo{id=" + id + ", jobId=" + jobId + ", number=" + number + ", name=" + name + ", repeatMode=" + repeatMode
                + ", cronExpression=" + cronExpression + ", enable=" + enable + "}";
    }
}
