// Stand-in for the host platform's scheduler plan repeat mode (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE,
    ByHours,
    ByDays,
    ByWeeks,
    ByMonths
}
