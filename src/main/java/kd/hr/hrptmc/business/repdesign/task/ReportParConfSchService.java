/*
 * Keeps the scheduler job and plans of each report extraction config in step with its settings.
 * handleSchedule decides per config whether to create a job, rebuild its plans or delete the
 * schedule. createScheduleJob and updatePlan turn the config's cycle into cron plans through
 * getPlanInfoList and getPlanInfo, and fillSchedule writes the new plan ids back. The job runs
 * ReportDataExtractTask with the report id as its parameter, and these methods set fields on the
 * passed config without saving it.
 */
package kd.hr.hrptmc.business.repdesign.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;

public class ReportParConfSchService implements RepQueryConfigConstants {
	private static final Log LOGGER = LogFactory.getLog(ReportParConfSchService.class);

	public void handleSchedule(DynamicObject[] dynamicObjects) {
		for (DynamicObject config : dynamicObjects) {
			// The job field may hold a loaded reference object or a plain id string, so both forms
			// are read into jobId.
			Object job = config.get("job");
			String jobId;
			if (job instanceof DynamicObject) {
				jobId = config.getString("job.id");
			} else {
				jobId = (String) job;
			}
			if (config.getBoolean("enableextract")) {
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sch_job");
				// A job id that no longer exists in sch_job is treated like a missing one, so a
				// fresh job and plans are created.
				if (HRStringUtils.isEmpty(jobId) || !serviceHelper.isExists(jobId)) {
					createScheduleJob(config);
				} else {
					DynamicObjectCollection dynamicObjectCollection = config.getDynamicObjectCollection("mulschedule");
					List<String> scheduleIdList = Lists.newArrayListWithExpectedSize(dynamicObjectCollection.size());
					for (DynamicObject dynamicObject : dynamicObjectCollection) {
						DynamicObject schedule = dynamicObject.getDynamicObject("fbasedataid");
						if (schedule != null) {
							scheduleIdList.add(schedule.getString("id"));
						}
					}
					// The old plan ids are gathered first because updatePlan deletes them before
					// creating new plans; the job itself is kept.
					updatePlan(config, jobId, scheduleIdList);
				}
			} else if (!HRStringUtils.isEmpty(jobId)) {
				// Disabling clears the job, plans, generated entity number and table after the
				// schedule is deleted, so a later enable goes through createScheduleJob.
				ReportDataStoreServiceHelper.deleteReportSchedule(config, jobId);
				config.set("job", null);
				config.set("mulschedule", null);
				config.set("newentitynum", null);
				config.set("newtable", null);
			}
		}
	}

	public void deleteScheduleJob(String jobId, String scheduleId) {
		// 删除原有的定时作业
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		proxy.deletePlan(scheduleId);
		proxy.deleteJob(jobId);
	}

	public void createScheduleJob(DynamicObject config) {
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		JobInfo jobInfo = getJobInfo(config);
		String jobId = proxy.createJob(jobInfo);
		List<PlanInfo> planInfoList = getPlanInfoList(config, jobId);
		List<String> planIdList = Lists.newArrayListWithExpectedSize(planInfoList.size());
		for (PlanInfo planInfo : planInfoList) {
			String planId = proxy.createPlan(planInfo);
			planIdList.add(planId);
		}
		config.set("job", jobId);
		fillSchedule(config, planIdList);
		// With executewithsave set, the job is also dispatched once right away, tied to the first
		// created plan when there is one.
		if (config.getBoolean("executewithsave")) {
			if (!planIdList.isEmpty()) {
				jobInfo.setScheduleId(planIdList.get(0));
			}
			JobClient.dispatch(jobInfo);
		}
	}

	public void updatePlan(DynamicObject config, String jobId, List<String> scheduleIdList) {
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		for (String scheduleId : scheduleIdList) {
			proxy.deletePlan(scheduleId);
		}
		List<PlanInfo> planInfoList = getPlanInfoList(config, jobId);
		// 刷新计划
		List<String> planIdList = Lists.newArrayListWithExpectedSize(planInfoList.size());
		for (PlanInfo planInfo : planInfoList) {
			String planId = proxy.createPlan(planInfo);
			planIdList.add(planId);
		}
		fillSchedule(config, planIdList);
		// 保存时立即执行
		if (config.getBoolean("executewithsave")) {
			// A fresh JobInfo gets the existing job id so that the immediate dispatch targets the
			// job kept by handleSchedule.
			JobInfo jobInfo = getJobInfo(config);
			jobInfo.setId(jobId);
			if (!planIdList.isEmpty()) {
				jobInfo.setScheduleId(planIdList.get(0));
			}
			JobClient.dispatch(jobInfo);
		}
	}

	private JobInfo getJobInfo(DynamicObject config) {
		String reportName = config.getString("report.name");
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setNumber("ReportParamConfigJob_" + config.getString("report.number"));
		jobInfo.setName("ReportParamConfigJob_" + reportName);
		jobInfo.setJobType(JobType.BIZ);
		jobInfo.setParams(null);
		jobInfo.setAppId("hrptmc");
		// 任务实现类
		jobInfo.setTaskClassname("kd.hr.hrptmc.business.repdesign.task.ReportDataExtractTask");
		jobInfo.setEnable(true);
		jobInfo.setRunByUserId(0L);
		Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
		long reportId = config.getLong("report.id");
		param.put("report", reportId);
		jobInfo.setParams(param);
		return jobInfo;
	}

	private List<PlanInfo> getPlanInfoList(DynamicObject config, String jobId) {
		String reportName = "ReportParamConfigPlan_" + config.getString("report.name");
		String number = "ReportParamConfigPlan_" + config.getString("report.number");
		// 执行周期
		String cycle = config.getString("cycle");
		List<PlanInfo> planInfoList = Lists.newArrayListWithExpectedSize(2);
		RepeatModeEnum repeatModeEnum;
		String cronExpression;
		String scheduleTime;
		// Switching on a null cycle throws NullPointerException, and any value other than 0, 1 or
		// 2 falls to the monthly branch. Cron fields are second, minute, hour, day of month, month
		// and day of week.
		switch (cycle) {
		// 每小时
		case "0":
			repeatModeEnum = RepeatModeEnum.ByHours;
			cronExpression = "0 0 * * * ?";
			planInfoList.add(getPlanInfo(jobId, number, reportName, repeatModeEnum, cronExpression));
			break;
		// 每天
		case "1":
			repeatModeEnum = RepeatModeEnum.ByDays;
			scheduleTime = config.getString("scheduletime");
			// scheduletime fills the hour field; for example 8 gives 0 0 8 * * ?, one run each day
			// at 08:00.
			cronExpression = "0 0 " + scheduleTime + " * * ?";
			planInfoList.add(getPlanInfo(jobId, number, reportName, repeatModeEnum, cronExpression));
			break;
		// 每周
		case "2":
			repeatModeEnum = RepeatModeEnum.ByWeeks;
			scheduleTime = config.getString("scheduletime");
			String week = config.getString("week");
			// Leading and trailing commas are stripped: ,2,4, becomes 2,4 and the cron 0 0 8 ? *
			// 2,4, with ? as day of month because day of week is set.
			if (week.startsWith(",")) {
				week = week.substring(1);
			}
			if (week.endsWith(",")) {
				week = week.substring(0, week.length() - 1);
			}
			cronExpression = "0 0 " + scheduleTime + " ? * " + week;
			PlanInfo planInfo = getPlanInfo(jobId, number, reportName, repeatModeEnum, cronExpression);
			planInfo.setWeekdaysExp(week);
			planInfoList.add(planInfo);
			break;
		// 每月
		default:
			repeatModeEnum = RepeatModeEnum.ByMonths;
			scheduleTime = config.getString("scheduletime");
			String dayStr = config.getString("day");
			String[] split = dayStr.split(",");
			List<String> otherDayList = Lists.newArrayListWithExpectedSize(split.length);
			String lastDay = null;
			// Splitting 1,15,L gives L, kept apart as the last-day marker, plus 1 and 15; empty
			// pieces from stray commas are dropped.
			for (String day : split) {
				if ("L".equals(day)) {
					lastDay = day;
				} else if (!HRStringUtils.isEmpty(day)) {
					otherDayList.add(day);
				}
			}
			// L gets its own plan with the ReportParamConfigPlan2_ prefix, e.g. 0 0 8 L * ?, and
			// is added first, so an immediate dispatch uses it. The other days share one plan,
			// e.g. 0 0 8 1,15 * ?, and with no days no plan is made.
			if (!HRStringUtils.isEmpty(lastDay)) {
				cronExpression = "0 0 " + scheduleTime + " " + lastDay + " * ?";
				PlanInfo planInfo2 = getPlanInfo(jobId, "ReportParamConfigPlan2_" + config.getString("report.number"), "ReportParamConfigPlan2_" + config.getString("report.name"), repeatModeEnum, cronExpression);
				planInfo2.setDaysExp(lastDay);
				planInfoList.add(planInfo2);
			}
			if (!otherDayList.isEmpty()) {
				String join = String.join(",", otherDayList);
				cronExpression = "0 0 " + scheduleTime + " " + join + " * ?";
				PlanInfo planInfo2 = getPlanInfo(jobId, number, reportName, repeatModeEnum, cronExpression);
				planInfo2.setDaysExp(join);
				planInfoList.add(planInfo2);
			}
		}
		return planInfoList;
	}

	private PlanInfo getPlanInfo(String jobId, String number, String name, RepeatModeEnum repeatModeEnum, String cronExpression) {
		PlanInfo planInfo = new PlanInfo();
		planInfo.setJobId(jobId);
		planInfo.setName(name);
		planInfo.setNumber(number);
		Calendar startTime = Calendar.getInstance();// 计划起始日期
		planInfo.setStartTime(startTime);
		Calendar endTime = Calendar.getInstance(); // 计划结束日期
		endTime.set(Calendar.YEAR, 2999); // 结束时间无限期
		planInfo.setEndTime(endTime);
		planInfo.setEnable(true);
		planInfo.setRepeatMode(repeatModeEnum);
		planInfo.setCronExpression(cronExpression);
		return planInfo;
	}

	private void fillSchedule(DynamicObject config, List<String> planIdList) {
		DynamicObjectCollection dynamicObjectCollection = config.getDynamicObjectCollection("mulschedule");
		// Clearing first leaves exactly the new plan ids. Each entry wraps a bare sch_schedule
		// object holding only the plan id, which handleSchedule later reads back through
		// fbasedataid.
		dynamicObjectCollection.clear();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sch_schedule");
		for (String planId : planIdList) {
			DynamicObject mulSchedule = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
			DynamicObject schedule = (DynamicObject) mainEntityType.createInstance();
			schedule.set("id", planId);
			mulSchedule.set("fbasedataid", schedule);
			dynamicObjectCollection.add(mulSchedule);
		}
		config.set("mulschedule", dynamicObjectCollection);
	}
}
