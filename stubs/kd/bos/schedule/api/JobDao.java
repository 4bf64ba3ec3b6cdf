// Stand-in for the host platform's scheduler job store (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.api;

public interface JobDao {

    /**
     * Stores the job (new or replaced) under its id.
     */
    void save(JobInfo jobInfo);

    JobInfo get(String jobId);

    boolean existed(String jobId);

    void delete(String jobId);
}
