// Stand-in for the host platform's scheduler job type (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}
