// Stand-in for the host platform's scheduler service (kd.bos.schedule): jobs and plans kept as rows of the store (sch_job, sch_schedule).
package kd.bos.schedule.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;

/**
 * Holds the scheduler's jobs and plans for this process. Each is also a row of the store, so code that
 * reads or deletes sch_job / sch_schedule rows sees and removes it.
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

    /** A job or plan is also a row of the store (sch_job, sch_schedule: id, number, name); it lives while its row does. */
    private static void saveRow(String entity, String id, String number, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("number", number);
        row.put("name", name);
        DataStore.loadRows(entity, Collections.singletonList(row));
    }

    private static DynamicObject row(String entity, String id) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> rows = DataStore.load(entity, new QFilter[] {new QFilter("id", "=", id)}, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static class MemoryJobDao implements JobDao {

        private final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();

        @Override
        public void save(JobInfo jobInfo) {
            jobs.put(jobInfo.getId(), jobInfo);
            saveRow("sch_job", jobInfo.getId(), jobInfo.getNumber(), jobInfo.getName());
        }

        @Override
        public JobInfo get(String jobId) {
            DynamicObject row = row("sch_job", jobId);
            if (row == null) {
                return null;
            }
            JobInfo job = jobs.get(jobId);
            if (job == null) {
                job = new JobInfo();
                job.setId(jobId);
                job.setNumber(row.getString("number"));
                job.setName(row.getString("name"));
            }
            return job;
        }

        @Override
        public boolean existed(String jobId) {
            return row("sch_job", jobId) != null;
        }

        @Override
        public void delete(String jobId) {
            if (jobId != null) {
                jobs.remove(jobId);
                DataStore.delete("sch_job", new Object[] {jobId});
            }
        }
    }

    private static class MemoryScheduleDao implements ScheduleDao {

        private final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();

        @Override
        public void save(PlanInfo planInfo) {
            plans.put(planInfo.getId(), planInfo);
            saveRow("sch_schedule", planInfo.getId(), planInfo.getNumber(), planInfo.getName());
        }

        @Override
        public PlanInfo get(String planId) {
            DynamicObject row = row("sch_schedule", planId);
            if (row == null) {
                return null;
            }
            PlanInfo plan = plans.get(planId);
            if (plan == null) {
                plan = new PlanInfo();
                plan.setId(planId);
                plan.setNumber(row.getString("number"));
                plan.setName(row.getString("name"));
            }
            return plan;
        }

        @Override
        public boolean existed(String planId) {
            return row("sch_schedule", planId) != null;
        }

        @Override
        public void delete(String planId) {
            if (planId != null) {
                plans.remove(planId);
                DataStore.delete("sch_schedule", new Object[] {planId});
            }
        }
    }
}
