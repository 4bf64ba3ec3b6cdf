/*
 * Starts the report sort-data sync tasks through the scheduler. Each public sync method puts the
 * report id under rptmanage and passes a job name and a task class name to execute. execute builds
 * a realtime JobInfo with a random id and the current language, then dispatches it.
 */
package kd.hr.hrptmc.business.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

/**
 * 触发排序数据同步任务执行
 *
 */
public class TaskExecuteUtil {

    public static void syncCustomSortData(Long rptManage) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("rptmanage", rptManage);
        // The job name is a fixed prefix followed by the id; for example, report 100 gives
        // hrptmc_rptcustomsortdatasync_task_100.
        execute("hrptmc", "hrptmc_rptcustomsortdatasync_task_" + rptManage, "kd.hr.hrptmc.business.task.ReportCustomSortDataSyncTask", params);
    }

    public static void syncCommonSortData(Long rptManage) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("rptmanage", rptManage);
        execute("hrptmc", "hrptmc_rptcommonsortdatasync_task_" + rptManage, "kd.hr.hrptmc.business.task.ReportCommonSortDataSyncTask", params);
    }

    public static void syncVirtualCustomSortData(Long rptManage) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("rptmanage", rptManage);
        // Shares its job-name prefix with syncCustomSortData. A null rptManage puts null under
        // rptmanage, and RptVirEtySortDataSyncTask then syncs every virtual report.
        execute("hrptmc", "hrptmc_rptcustomsortdatasync_task_" + rptManage, "kd.hr.hrptmc.business.task.RptVirEtyCustSortDataSyncTask", params);
    }

    public static void syncVirtualCommonSortData(Long rptManage) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("rptmanage", rptManage);
        execute("hrptmc", "hrptmc_rptcommonsortdatasync_task_" + rptManage, "kd.hr.hrptmc.business.task.RptVirEtyComSortDataSyncTask", params);
    }

    public static void execute(String appId,
                               String jobName,
                               String taskClazzName,
                               Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();

        // The job runs with the language of the calling request.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(jobName);
        // Each call gets its own random job id, even when two calls use the same job name.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClazzName);

        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);
    }
}
