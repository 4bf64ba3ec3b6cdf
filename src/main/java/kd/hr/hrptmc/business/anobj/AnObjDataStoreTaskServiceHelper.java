/*
 * Tears down the data-extraction setup of analysis objects and tracks the run status stored in
 * hrptmc_anobjextract. A batch delete clears each object's config through clearConfig and then
 * removes the config rows. clearConfig deletes the schedule plan and job. When a metadata number
 * is set, it also removes the field mappings at once and hands the DTS config, report metadata and
 * physical table deletions to a thread pool. clearConfig only resets fields on the object passed
 * in and saves nothing itself.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.datastore.AnObjDtsBusinessType;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.business.datastore.metadata.service.RptMetadataService;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;
import kd.hr.hrptmc.common.constant.dataextract.AnObjExtractConstants;
import kd.hr.hrptmc.common.model.dataextract.AnObjExtractConfigBo;

public class AnObjDataStoreTaskServiceHelper implements AnObjExtractConstants {

    /**
     * Builds the mapping rule that deleteDtsConfig passes to the DTS operator, e.g. anObjId 42
     * gives "anobjmapping#anObjId=42".
     */
    public static String getMappingRule(long anObjId) {
        return "anobjmapping#anObjId=" + anObjId;
    }

    public static void deleteDtsConfig(long anObjId, String entityNum) {
        DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
        String mappingRule = getMappingRule(anObjId);
        // The business type code comes from AnObjDtsBusinessType, so the delete targets only
        // configs of that type for the entity, together with "hr" and the object's mapping rule.
        String businessType = new AnObjDtsBusinessType().getBusinessTypeCode();
        dtsConfigOperator.deleteDtsConfig(entityNum, businessType, "hr", mappingRule);
    }

    /**
     * 删除指定分析对象数组的数据萃取的定时任务，并删除全量萃取配置信息
     *
     * @param anObjIds 分析对象ids
     */
    public static void deleteAnoSchedule(List<Object> anObjIds) {
        // Each element is cast to Long and unboxed for the single-id overload, so a null or
        // non-Long element throws.
        for (Object anObjId : anObjIds) {
            deleteAnoSchedule((Long) anObjId);
        }
        // Config rows are removed only after the loop, because the single-id overload reads each
        // config before clearing it.
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_anobjextract");
        configHelper.deleteByFilter(new QFilter[]{new QFilter("anobj", "in", anObjIds)});
    }

    /**
     * 删除指定单个分析对象的数据萃取的定时任务
     *
     * @param anObjId 分析对象id
     */
    public static void deleteAnoSchedule(long anObjId) {
        AnObjDataExtractService anObjDataExtractService = AnObjDataExtractService.getInstance();
        AnObjExtractConfigBo anObjExtractConfig = anObjDataExtractService.getAnObjExtractConfig(anObjId);
        // An object with no extraction config has nothing to clear.
        if (anObjExtractConfig != null) {
            clearConfig(anObjExtractConfig);
        }
    }

    /**
     * 重置配置（定时任务、分析对象元数据）
     *
     * @param anObjExtractConfig 配置
     */
    public static void clearConfig(AnObjExtractConfigBo anObjExtractConfig) {
        anObjExtractConfig.setCycle(null);
        anObjExtractConfig.setCronExpr(null);
        //删除定时任务、每日任务和定时任务中的task信息
        AnObjDataExtractService.getInstance().deleteSchedulePlanAndJob(anObjExtractConfig.getSchedulePlanId(),
                anObjExtractConfig.getSchedulePlanLastId(), anObjExtractConfig.getScheduleJobId());
        anObjExtractConfig.setSchedulePlanId(null);
        anObjExtractConfig.setSchedulePlanLastId(null);
        anObjExtractConfig.setScheduleJobId(null);
        // Metadata, table and field-mapping cleanup runs only when a metadata number was recorded.
        if (HRStringUtils.isNotEmpty(anObjExtractConfig.getMetadataNum())) {
            final String metadataNum = anObjExtractConfig.getMetadataNum();
            String dbRouteKey;
            String tableName;
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(anObjExtractConfig.getMetadataNum());
                dbRouteKey = dataEntityType.getDBRouteKey();
                tableName = dataEntityType.getAlias();
            } catch (Exception exception) {
                tableName = "t_" + metadataNum;
                dbRouteKey = "hros";
            }
            Long anObjId = anObjExtractConfig.getAnObjId();
            final String finalDbRouteKey = dbRouteKey;
            final String finalTableName = tableName;
            // The main entity number is read here, before the background task, and captured along
            // with the final route and table name.
            String mainEntityNum = AnalyseObjectService.getInstance().getMainEntityNumber(anObjId);
            // These deletions are submitted to a thread pool, so they may not have finished when
            // this method returns, while the field mappings below are deleted on the calling
            // thread.
            ThreadPools.executeOnce("AnObjDataStoreTaskServiceHelper.clearConfig.delete", () -> {
                deleteDtsConfig(anObjId, mainEntityNum);
                RptMetadataService.getInstance().deleteMetaData(metadataNum);
                PhysicalTableHandler tableHandler = new PhysicalTableHandler(new DataStoreTableBo(finalTableName, new DBRoute(finalDbRouteKey)));
                tableHandler.deleteTable('a');
            });
            AnObjDataExtractService.getInstance().deleteFieldMapList(anObjExtractConfig.getAnObjId());
        }
        anObjExtractConfig.setMetadataNum(null);
        anObjExtractConfig.setExecuteNow(false);
        anObjExtractConfig.setRunStatus("0");
    }

    /**
     * Loads only the runstatus field of the object's config and saves it with the new value; no
     * config row means no change.
     */
    public static void updateConfigRunStatus(long anObjId, String runStatus) {
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_anobjextract");
        DynamicObject configDy = configHelper.queryOne("runstatus", new QFilter[]{new QFilter("anobj", "=", anObjId)});
        if (configDy != null) {
            configDy.set("runstatus", runStatus);
            configHelper.saveOne(configDy);
        }
    }

    public static void stopSyn(Long anObjId) {
        // Marks the config with status "3" before stopping the object's data-store log.
        updateConfigRunStatus(anObjId, "3");
        DataStoreLogService dataStoreLogService = new DataStoreLogService(anObjId, false);
        dataStoreLogService.stop();
    }

    public static DynamicObject getConfigDyn(long anObjId) {
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_anobjextract");
        return configHelper.loadDynamicObject(new QFilter[]{new QFilter("anobj", "=", anObjId)});
    }
}
