/*
 * Static helpers for report data storage: tearing down a report's sync schedule, its DTS
 * configuration, generated metadata and physical table, and converting or classifying report
 * fields. The main teardown path is deleteReportSchedule with a config and job id. It deletes the
 * schedule plans and the job, then hands DTS, metadata and table deletion to a background task
 * through deleteDtsConfig and deleteMetadataAndTable. The other methods stand alone: they map
 * value and control types, build custom sort orders and data filters, convert period-split values
 * and copy FieldInfo into QueryFieldBo. The only static state is a logger and the parameter-config
 * helper that stopSyn saves through.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.report.DayTypeEnum;
import kd.hr.hbp.common.model.report.MonthTypeEnum;
import kd.hr.hbp.common.model.report.QuarterTypeEnum;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetadataContentBaseMsg;
import kd.hr.hrptmc.business.datastore.metadata.service.RptMetadataService;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.RptPhysicalTableHandlerCreator;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public class ReportDataStoreServiceHelper implements RepQueryConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportDataStoreServiceHelper.class);
    /**
     * Service helper for the hrptmc_paramconfig entity, used by stopSyn to save the changed
     * config.
     */
    private static final HRBaseServiceHelper CONFIG_SERVICE_HELPER = new HRBaseServiceHelper("hrptmc_paramconfig");

    /**
     * Sets schedulestatus to "3", the same value deleteReportSchedule writes, and saves the config
     * before stopping the report's data-store log. A report with no such config is left untouched,
     * and no log is stopped.
     */
    public static void stopSyn(Long reportId) {
        DynamicObject config = ReportManageService.getParamConfigWithSchedule(reportId);
        if (config != null) {
            // 暂停同步
            config.set("schedulestatus", "3");
            CONFIG_SERVICE_HELPER.saveOne(config);
            DataStoreLogService dataStoreLogService = new DataStoreLogService(reportId, true);
            dataStoreLogService.stop();
        }
    }

    /**
     * Drops the table first and then the metadata, skipping each step when its name is null or
     * empty, and logs both names either way. The content object carries only the names and
     * constant values with an empty field list, because deleteTable needs it only to pick a
     * handler.
     */
    public static void deleteMetadataAndTable(String entityNum, String tableName) {
        // 删除元数据、删除表
        RptMetadataContentBaseMsg contentBaseMsg = new RptMetadataContentBaseMsg(entityNum, null,
                "3+JJD4IUAS56", "hros", tableName);
        RptFormMetadataContent rptFormMetadataContent = new RptFormMetadataContent(contentBaseMsg, Collections.emptyList());
        if (!HRStringUtils.isEmpty(tableName)) {
            deleteTable(rptFormMetadataContent);
        }
        if (!HRStringUtils.isEmpty(entityNum)) {
            deleteMetadata(entityNum);
        }
        LOGGER.info("ReportDataStoreServiceHelper_deleteMetadataAndTable_success,entityNum:{},tableName:{}", entityNum,
                tableName);
    }

    /**
     * The delete is keyed by the entity number, the ReportDtsBusinessType code, the fixed "hr"
     * value and this report's mapping rule.
     */
    public static void deleteDtsConfig(long reportId, String entityNum) {
        // start 删除DTS配置
        DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
        String mappingRule = getMappingRule(reportId);
        String businessType = new ReportDtsBusinessType().getBusinessTypeCode();
        dtsConfigOperator.deleteDtsConfig(entityNum, businessType, "hr", mappingRule);
        // end 删除DTS配置
    }

    /**
     * 构造映射id生成规则
     *
     * @param reportId
     * @return mappingRule
     */
    public static String getMappingRule(long reportId) {
        // For report id 42 this yields "reportmapping#reportId=42", so each report id gets its own
        // rule.
        return "reportmapping#reportId=" + reportId;
    }

    /**
     * 删除任务计划
     *
     * @param reportId
     */
    public static void deleteReportSchedule(long reportId) {
        // Does nothing when the report has no parameter config or its job id is empty; otherwise
        // it delegates to the two-argument overload.
        DynamicObject config = ReportManageService.getParamConfigWithSchedule(reportId);
        if (config != null) {
            String jobId = config.getString("job.id");
            if (!HRStringUtils.isEmpty(jobId)) {
                deleteReportSchedule(config, jobId);
            }
        }
    }

    /**
     * @description 删除任务计划
     *
     */
    public static void deleteReportSchedule(DynamicObject config, String jobId) {
        // Each plan in the mulschedule entry is deleted by its base data id before the job itself
        // is deleted.
        DynamicObjectCollection dynamicObjectCollection = config.getDynamicObjectCollection("mulschedule");
        List<String> scheduleIdList = (List) dynamicObjectCollection.stream()
                .map(dc -> dc.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        for (String scheduleId : scheduleIdList) {
            proxy.deletePlan(scheduleId);
        }
        // 删除任务
        proxy.deleteJob(jobId);
        // Data cleanup runs only when a generated entity number is recorded. The table name may
        // still be empty, and deleteMetadataAndTable then skips the table.
        String entityNum = config.getString("newentitynum");
        String table = config.getString("newtable");
        if (!HRStringUtils.isEmpty(entityNum)) {
            long reportId = config.getLong("report.id");
            // 设置任务状态停用
            config.set("schedulestatus", "3");
            // 清除数据
            ThreadPools.executeOnce("ReportParConfSchService.handleSchedule.delete", () -> {
                // Runs on a pool thread, so the caller returns before the DTS config, metadata and
                // table are gone, while the report mappings below are removed at once. The DTS key
                // uses the report's current main entity number, not newentitynum.
                deleteDtsConfig(reportId, new ReportDataStoreService(reportId).getMainEntityNumber());
                // 删除数据
                deleteMetadataAndTable(entityNum, table);
            });
            // 删除分析对象和报表模型关联的子表报表映射
            ReportManageService.deleteReportMappings(reportId);
        }

    }

    /**
     * LONG, INTEGER and BIGDECIMAL give type "2"; every other value type, dates and text included,
     * gives "1".
     */
    public static void setType(FieldInfo fieldInfo) {
        String type;
        switch (DataTypeEnum.of(fieldInfo.getValueType())) {
        case LONG:
        case INTEGER:
        case BIGDECIMAL:
            type = "2";
            break;
        default:
            type = "1";
            break;
        }
        fieldInfo.setType(type);
    }

    /**
     * For example, LONG gives BIGINT, and BOOLEAN gives TEXT just as STRING does; value types with
     * no case keep OTHER.
     */
    public static String getDefaultControlType(String valueType) {
        String controlType = FieldControlType.OTHER.getValue();
        switch (DataTypeEnum.of(valueType)) {
        case LONG:
            controlType = FieldControlType.BIGINT.getValue();
            break;
        case INTEGER:
            controlType = FieldControlType.INTEGER.getValue();
            break;
        case BIGDECIMAL:
            controlType = FieldControlType.DECIMAL.getValue();
            break;
        case BOOLEAN:
        case STRING:
            controlType = FieldControlType.TEXT.getValue();
            break;
        case LOCALESTRING:
            controlType = FieldControlType.MUL_LANG_TEXT.getValue();
            break;
        case DATETIME:
            controlType = FieldControlType.DATE.getValue();
            break;
        default:
            break;
        }
        return controlType;
    }

    /**
     * @description 获取报表模型自定义排序字段排序顺序缓存
     **/
    public static Map<String, Map<Object, Integer>> getCustomSortMap(long rptId) {
        // 获取报表模型自定义排序字段排序顺序缓存
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_customsort");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("rptmanage", "=", rptId)});
        Map<String, Map<Object, Integer>> customSortMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dyn : dynamicObjects) {
            String rptFieldId = dyn.getString("rptfieldid");
            DynamicObjectCollection dynamicObjectCollection = dyn.getDynamicObjectCollection("entryentity");
            // getOrDefault merges rows that share a rptfieldid into one map, and a later row's seq
            // wins for a repeated value.
            Map<Object, Integer> idMap = customSortMap.getOrDefault(rptFieldId, Maps.newHashMapWithExpectedSize(dynamicObjectCollection.size()));
            String valueType = dyn.getString("valuetype");
            for (DynamicObject row : dynamicObjectCollection) {
                int seq = row.getInt("seq");
                // Keys are Longs only for LONG value types and Strings otherwise, so lookups must
                // use the same type. For example, seq 1 for 100 and seq 2 for 200 give {100L=1,
                // 200L=2}, and get("100") finds nothing.
                if (DataTypeEnum.LONG.getDataTypeKey().equals(valueType)) {
                    idMap.put(row.getLong("long"), seq);
                } else {
                    idMap.put(row.getString("string"), seq);
                }
            }
            customSortMap.put(rptFieldId, idMap);
        }
        return customSortMap;
    }

    /**
     * An alias without "!" returns the value unchanged. For an alias "a!b", segment "b" picks the
     * split-date type, and the quarter, month or day cases swap the value for what the matching
     * enum returns. The value must then be a String or null, because it is cast before the switch.
     */
    public static Object convertValue(String fieldAlias, Object value) {
        Object newValue = value;
        // 处理期间分割
        if (fieldAlias.contains("!")) {
            String[] dateSplit = fieldAlias.split("!");
            SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(dateSplit[1]);
            String valueStr = (String) value;
            switch (splitDateType) {
            case FN_QUARTER:
                newValue = QuarterTypeEnum.getValue(valueStr);
                break;
            case FN_MONTH:
                newValue = MonthTypeEnum.getValue(valueStr);
                break;
            case FN_DAY:
                newValue = DayTypeEnum.getValue(valueStr);
                break;
            default:
                break;
            }
        }
        return newValue;
    }

    /**
     * Returns true only for the seven reference-like control types, and only when the alias is
     * exactly "id" or ends with ".id". For example, "org.id" with ORG gives true and "org.name"
     * gives false.
     */
    public static boolean isBaseData(String fieldAlias, String controlType) {
        boolean isBaseData = false;
        switch (FieldControlType.getFieldControlTypeByValue(controlType)) {
        case BASE_DATA:
        case ORG:
        case HIS_BASE_DATA:
        case USER:
        case HR_USER:
        case ADDRESS:
        case ADMIN_DIVISION:
            if ("id".equals(fieldAlias) || fieldAlias.endsWith(".id")) {
                isBaseData = true;
            }
            break;
        default:
            break;
        }
        return isBaseData;
    }

    /**
     * 是否是基础资料名称或编码字段
     *
     * @param complexType
     * @param fieldAlias
     * @return
     */
    public static boolean isBaseDataNameOrNum(String complexType, String fieldAlias) {
        // 维度字段不能翻译,否则分组不生效
        return !fieldAlias.startsWith("RPTDIMCOUNT_") && AnalyseObjectUtil.isBaseDataType(complexType)
                && (fieldAlias.endsWith(".name")
                || fieldAlias.endsWith(".number"));
    }

    /**
     * @description 根据filter的配置构建filter
     **/
    public static List<QFilter> getDataFilter(String dataFilter, List<QueryFieldBo> queryFieldBos) {
        // Never returns null. The list is empty when the config is empty or converts to null;
        // otherwise it holds that one filter.
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        if (!HRStringUtils.isEmpty(dataFilter)) {
            QFilter qFilter = HRFilterUtil.condition2QFilter4HRReport(dataFilter, SerializationUtils.toJsonString(queryFieldBos));
            if (Objects.nonNull(qFilter)) {
                qFilterList.add(qFilter);
            }
        }
        return qFilterList;
    }

    /**
     * The names shift here: FieldInfo's number becomes the alias, its display name the field name,
     * and its field id the id.
     */
    public static QueryFieldBo fieldInfo2QueryFieldBo(FieldInfo fieldInfo) {
        QueryFieldBo queryFieldBo = new QueryFieldBo();
        queryFieldBo.setId(fieldInfo.getFieldId());
        queryFieldBo.setFieldAlias(fieldInfo.getNumber());
        queryFieldBo.setFieldPath(fieldInfo.getFieldPath());
        queryFieldBo.setBaseDataNum(fieldInfo.getBaseDataNum());
        queryFieldBo.setFieldName(fieldInfo.getDisplayName());
        queryFieldBo.setValueType(fieldInfo.getValueType());
        queryFieldBo.setComplexType(fieldInfo.getComplexType());
        queryFieldBo.setControlType(fieldInfo.getControlType());
        queryFieldBo.setEntityNumber(fieldInfo.getEntityNumber());
        return queryFieldBo;
    }

    private static void deleteMetadata(String entityNum) {
        RptMetadataService service = RptMetadataService.getInstance();
        service.deleteMetaData(entityNum);
    }

    /**
     * @description 删除数据库表
     **/
    private static void deleteTable(RptFormMetadataContent content) {
        // The handler comes from the content built in deleteMetadataAndTable, which names the
        // table to drop.
        PhysicalTableHandler handler = RptPhysicalTableHandlerCreator.getHandler(content);
        handler.deleteTable('a');
    }
}
