/*
 * Scheduled task that runs data extraction for one report, whose id arrives as a Long under the
 * key report in the job parameters. It returns without work for an unknown report and lets only
 * one thread per report run at a time through a static map. Extraction runs only when its
 * pre-check passes.
 */
package kd.hr.hrptmc.business.repdesign.task;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreService;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;

public class ReportDataExtractTask extends AbstractTask implements RepQueryConfigConstants {
	private static final Log LOGGER = LogFactory.getLog(ReportDataExtractTask.class);
	private static final ConcurrentHashMap<Long, Long> CONCURRENT_HASH_MAP = new ConcurrentHashMap<>();

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Long reportId = (Long) map.get("report");
		LOGGER.info("ReportDataExtractTask_execute,reportId:{}", reportId);
		boolean existsRptId = ReportManageService.isExistsRptId(reportId);
		if (!existsRptId) {
			return;
		}
		// 同一报表已有其他线程在执行时跳过
		Long threadId = CONCURRENT_HASH_MAP.putIfAbsent(reportId, Thread.currentThread().getId());
		if (threadId != null && !Objects.equals(Thread.currentThread().getId(), threadId)) {
			LOGGER.info("ReportDataExtractTask_execute_thread:{}", threadId);
			return;
		}
		CONCURRENT_HASH_MAP.put(reportId, Thread.currentThread().getId());
		try {
			ReportDataStoreService reportDataStoreService = new ReportDataStoreService(reportId);
			// 执行前校验通过才执行抽取
			if (reportDataStoreService.beforeExecute()) {
				reportDataStoreService.execute();
			}
		} catch (Exception exception) {
			// Any failure sets the schedule status to "3" (failed), writes the data store log and
			// rethrows, so the job run is marked failed.
			DynamicObject config = ReportManageService.getParamConfigWithSchedule(reportId);
			ReportManageService.updateScheduleStatus(config, "3");
			LOGGER.error(exception);
			DataStoreLogService dataStoreLogService = new DataStoreLogService(reportId, true);
			dataStoreLogService.error(exception.toString());
			throw new KDBizException(exception.getMessage());
		} finally {
			// Removing the entry in finally frees the report even when extraction fails, so the
			// next run is not skipped.
			CONCURRENT_HASH_MAP.remove(reportId);
		}
	}
}
