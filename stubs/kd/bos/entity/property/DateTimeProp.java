// Stand-in for the host platform's DateTimeProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int timeZoneTransType;

    /** 1 when values are converted to the user's time zone, 0 when not. */
    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }
}
