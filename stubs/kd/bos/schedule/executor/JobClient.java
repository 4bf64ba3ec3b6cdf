// Stand-in for the host platform's job dispatch (kd.bos.schedule): runs the job's task class in-process.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.DtsFullSync;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

/**
 * Dispatches a job: creates the task class named in the job with its no-arg constructor and calls
 * {@code execute(RequestContext.get(), params)} on the calling thread. A failing task is logged and
 * recorded, not thrown to the dispatcher, as a scheduler would.
 */
public class JobClient {

    private static final Log LOGGER = LogFactory.getLog(JobClient.class);

    private static final List<Map<String, Object>> RUNS = Collections.synchronizedList(new ArrayList<>());

    private JobClient() {
    }

    public static void dispatch(JobInfo jobInfo) {
        String className = jobInfo.getTaskClassname();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams());
        Map<String, Object> run = new HashMap<>();
        run.put("jobId", jobInfo.getId());
        run.put("jobName", jobInfo.getName());
        run.put("scheduleId", jobInfo.getScheduleId());
        run.put("taskClassname", className);
        run.put("params", params);
        RUNS.add(run);
        if (className == null || className.trim().isEmpty()) {
            run.put("status", "failed");
            run.put("error", "job has no task class");
            LOGGER.error("schedule: job {} has no task class", jobInfo.getId());
            return;
        }
        LOGGER.info("schedule: dispatch job {} task {} params {}", jobInfo.getId(), className, params);
        long start = System.currentTimeMillis();
        try {
            Class<?> clazz = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : JobClient.class.getClassLoader());
            AbstractTask task = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            run.put("status", "completed");
        } catch (Throwable e) {
            run.put("status", "failed");
            run.put("error", String.valueOf(e));
            LOGGER.error("schedule: job " + jobInfo.getId() + " failed", e);
        } finally {
            run.put("millis", System.currentTimeMillis() - start);
        }
        // the data sync takes over the configurations the task saved once the task has finished
        DtsFullSync.runSaved();
    }

    /**
     * The dispatched runs so far (job id, task class, params, status, error), oldest first.
     */
    public static List<Map<String, Object>> getRuns() {
        synchronized (RUNS) {
            return new ArrayList<>(RUNS);
        }
    }
}
