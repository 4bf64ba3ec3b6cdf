// Stand-in for the HR module's field time zone info (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

/**
 * How a date-time field is shifted between time zones: the zone id and the transfer type (1: shown
 * in the user's time zone).
 */
public class TimeZoneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String timeZone;

    private Integer timeZoneTransType;

    public TimeZoneInfo() {
    }

    public TimeZoneInfo(String timeZone, Integer timeZoneTransType) {
        this.timeZone = timeZone;
        this.timeZoneTransType = timeZoneTransType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Integer getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(Integer timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    @Override
    public String toString() {
        return "TimeZoneInfo{timeZone=" + timeZone + ", timeZoneTransType=" + timeZoneTransType + "}";
    }
}
