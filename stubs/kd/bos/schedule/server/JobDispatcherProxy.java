// Stand-in for the host platform's scheduler job/plan registration (kd.bos.schedule): jobs and plans kept in memory.
package kd.bos.schedule.server;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;

/**
 * Creates, updates and deletes jobs and plans in the {@link ScheduleService} stores and returns
 * their ids.
 */
public class JobDispatcherProxy {

    private static final Log LOGGER = LogFactory.getLog(JobDispatcherProxy.class);

    private JobDao jobDao() {
        return ScheduleService.getInstance().getObjectFactory().getJobDao();
    }

    private ScheduleDao scheduleDao() {
        return ScheduleService.getInstance().getObjectFactory().getScheduleDao();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Registers the job; a job without an id gets a new one, which is also set on the job.
     */
    public String createJob(JobInfo jobInfo) {
        if (jobInfo.getId() == null || jobInfo.getId().trim().isEmpty()) {
            jobInfo.setId(newId());
        }
        jobDao().save(jobInfo);
        LOGGER.info("schedule: job created {}", jobInfo);
        return jobInfo.getId();
    }

    public void deleteJob(String jobId) {
        jobDao().delete(jobId);
        LOGGER.info("schedule: job deleted {}", jobId);
    }

    /**
     * Registers the plan for its job; a plan without an id gets a new one, which is also set on the
     * plan.
     */
    public String createPlan(PlanInfo planInfo) {
        if (planInfo.getId() == null || planInfo.getId().trim().isEmpty()) {
            planInfo.setId(newId());
        }
        scheduleDao().save(planInfo);
        LOGGER.info("schedule: plan created {}", planInfo);
        return planInfo.getId();
    }

    /**
     * Replaces a stored plan; an unknown or missing id creates it.
     */
    public String updatePlan(PlanInfo planInfo) {
        return createPlan(planInfo);
    }

    public void deletePlan(String planId) {
        scheduleDao().delete(planId);
        LOGGER.info("schedule: plan deleted {}", planId);
    }
}
