/*
 * Scheduled job that reads an analysis object id from its parameters, builds the data-store task
 * service for that id, and calls its pre-check and then execute only when the pre-check returns
 * true. Any exception from those steps is written to the data-store log and rethrown as a business
 * exception.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.common.constant.dataextract.AnObjExtractConstants;

/**
 * 分析对象数据抽取任务
 */
public class AnObjDataExtractTask extends AbstractTask implements AnObjExtractConstants {
	private static final Log LOGGER = LogFactory.getLog(AnObjDataExtractTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		String anObjIdStr = (String) map.get("anObjId");
		// A missing id is only logged, and the job returns normally without touching any data.
		if(anObjIdStr == null){
			LOGGER.error("AnObjDataExtractTask execute error: anObjId param is null!");
			return;
		}
		// Long.parseLong throws NumberFormatException for non-numeric text, and it runs before the
		// try block, so that error is not written to the data-store log.
		long anObjId = Long.parseLong(anObjIdStr);

		LOGGER.info("AnObjDataExtractTask_execute,anObjId:{}", anObjId);
		AnObjDataStoreTaskService anObjDataStoreService = new AnObjDataStoreTaskService(anObjId);

		try{
			boolean check = anObjDataStoreService.beforeExecute();
			if(check){
				anObjDataStoreService.execute();
			}
		}catch (Exception e){
			DataStoreLogService dataStoreLogService = new DataStoreLogService(anObjId, false);
			dataStoreLogService.error(e.toString());
			throw new KDBizException(e.getMessage());
		}
	}

}
