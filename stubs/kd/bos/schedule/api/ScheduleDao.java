// Stand-in for the host platform's scheduler plan store (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

public interface ScheduleDao {

    /**
     * Stores the plan (new or replaced) under its id.
     */
    void save(PlanInfo planInfo);

    PlanInfo get(String planId);

    boolean existed(String planId);

    void delete(String planId);
}
