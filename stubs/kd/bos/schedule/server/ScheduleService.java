// Stand-in for the host platform's scheduler service (kd.bos.schedule): jobs and plans kept in memory.
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;

/**
 * Holds the scheduler's jobs and plans for this process.
 */
public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * Gives the stores of jobs and plans.
     */
    public static class ObjectFactory {

        private final MemoryJobDao jobDao = new MemoryJobDao();
        private final MemoryScheduleDao scheduleDao = new MemoryScheduleDao();

        public JobDao getJobDao() {
            return jobDao;
        }

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }
    }

    private static class MemoryJobDao implements JobDao {

        private final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();

        @Override
        public void save(JobInfo jobInfo) {
            jobs.put(jobInfo.getId(), jobInfo);
        }

        @Override
        public JobInfo get(String jobId) {
            return jobId == null ? null : jobs.get(jobId);
        }

        @Override
        public boolean existed(String jobId) {
            return jobId != null && jobs.containsKey(jobId);
        }

        @Override
        public void delete(String jobId) {
            if (jobId != null) {
                jobs.remove(jobId);
            }
        }

        @Override
        public List<JobInfo> list() {
            return new ArrayList<>(jobs.values());
        }
    }

    private static class MemoryScheduleDao implements ScheduleDao {

        private final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();

        @Override
        public void save(PlanInfo planInfo) {
            plans.put(planInfo.getId(), planInfo);
        }

        @Override
        public PlanInfo get(String planId) {
            return planId == null ? null : plans.get(planId);
        }

        @Override
        public boolean existed(String planId) {
            return planId != null && plans.containsKey(planId);
        }

        @Override
        public void delete(String planId) {
            if (planId != null) {
                plans.remove(planId);
            }
        }

        @Override
        public List<PlanInfo> list() {
            return new ArrayList<>(plans.values());
        }
    }
}
