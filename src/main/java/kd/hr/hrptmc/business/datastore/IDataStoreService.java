/*
 * Declares the steps of a data-store run (beforeExecute, execute, endExecute, endSyn,
 * batchSynData) and gives implementers shared default helpers. These helpers generate a unique
 * dynamic entity number and its table name, and check the data-sync subscription config.
 * batchQueryAndSaveData copies one page of queried report or analysis-object rows into a target
 * entity, converting base-data ids, custom sort indexes and plain values in different ways.
 * getEntityIdFieldList builds FieldInfo descriptors for the id columns of joined entities.
 */
package kd.hr.hrptmc.business.datastore;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.metadata.util.RptDataStoreUtil;
import kd.hr.hrptmc.business.datastore.model.BatchQueryAndSaveDataBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.datastore.FieldDataStoreBO;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

/**
 * ClassName: kd.hr.hrptmc.business.datastore.IDataStoreService.java
 * Description: 固化流程抽象层
 *
 */
public interface IDataStoreService {

    Log LOGGER = LogFactory.getLog(IDataStoreService.class);

    /**
     * Holds 36 candidate characters, lower-case letters then digits, used for the random part of
     * entity numbers.
     */
    char[] RANDOM_CHAR = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    SecureRandom RANDOM = new SecureRandom();

    Integer MAX_SIZE = 100000;

    boolean beforeExecute();

    void execute();

    void endExecute();

    void endSyn();

    void batchSynData(List<Object> dataList);

    /**
     * 获取主实体名称
     */
    String getMainEntityNumber();

    /**
     * 动态实体编码前缀
     */
    String generateEntityNumPre();

    /**
     * 随机生产8位动态实体编码
     */
    default String generateEntityNum() {
        // If the number already exists in bos_entitymeta, the method draws again by recursion.
        // Each draw has 36^8 possible suffixes.
        String entityNum = this.generateEntityNumPre() + this.genRandomPwd();
        if (this.isEntityNumExist(entityNum)) {
            return this.generateEntityNum();
        }
        return entityNum;
    }

    /**
     * 根据动态实体编码，生产数据库动态实体表名
     */
    default String generateTableName(String entityNum) {
        // For example, entity number N maps to table t_N.
        return "t_" + entityNum;
    }

    default String genRandomPwd() {
        int maxNum = 36;
        int count = 0;
        StringBuilder pwd = new StringBuilder();
        // nextInt(36) already gives 0 to 35, so every draw passes the check and the loop appends
        // exactly eight characters.
        while (count < 8) {
            int i = Math.abs(RANDOM.nextInt(maxNum));
            if (i >= 0 && i < RANDOM_CHAR.length) {
                pwd.append(RANDOM_CHAR[i]);
                count++;
            }
        }
        return pwd.toString();
    }

    default void setUserId() {
        String userId = RequestContext.get().getUserId();
        // Sets user id "1" only when the request context has no user id, and leaves an existing id
        // alone.
        if (userId == null) {
            RequestContext.get().setUserId("1");
        }
    }

    /**
     * 是否警告dts数据订阅
     *
     * @param entityNum 目标实体
     * @param mappingRule 映射规则
     * @return 是否警告 默认true
     */
    default boolean isWarningDtsConfig(String entityNum, String mappingRule) {
        String sql = "SELECT FSTATUS,FENTITYNUMBER,FMAPPINGRULE FROM T_DTS_DATASYNCCONFIG WHERE FENTITYNUMBER = ? AND " +
                "FMAPPINGRULE = ?";
        // Reads the sync-config rows on the sys route that match both the entity number and the
        // mapping rule.
        DataSet dataSet = HRDBUtil.queryDataSet("IDataStoreService#getDtsConfigStatus", new DBRoute("sys"), sql,
                new Object[]{entityNum, mappingRule});
        // 配置未存在 未知 - 警告
        if (dataSet.isEmpty()) {
            dataSet.close();
            return true;
        }
        String status = null;
        // When several rows match, the status of the last row read is the one used.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            status = row.getString("FSTATUS");
        }
        dataSet.close();
        // Warns only for working and prepareError. Any other status, null included, returns false.
        return HRStringUtils.equals("working", status) || HRStringUtils.equals("prepareError", status);
    }

    /**
     * 动态实体编码是否存在
     *
     * @param entityNum 动态实体编码
     */
    default boolean isEntityNumExist(String entityNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entitymeta");
        return serviceHelper.isExists(new QFilter("number", "=", entityNum));
    }

    /**
     * 批量查询并保存数据
     *
     * @param bo 参数bo
     * @return 完成批量查询并保存数据的数量
     */
    default int batchQueryAndSaveData(BatchQueryAndSaveDataBo bo) {
        long anObjId = bo.getAnObjId();
        long reportId = bo.getReportId();
        HRBaseServiceHelper newServiceHelper = bo.getNewServiceHelper();
        ReportDataExtractQueryService queryService = bo.getQueryService();
        FieldDataStoreBO dataStoreBO = bo.getDataStoreBO();
        int start = bo.getStart();
        int limit = bo.getLimit();
        List<QFilter> newQFilterList = bo.getNewQFilterList();

        long time0 = System.currentTimeMillis();
        //批量查询数据
        ReportResult reportResult;
        // A non-zero reportId queries with the report's store fields. Zero falls back to the
        // analysis-object query with the bo's filtered field list. In both cases start and limit
        // page the detail rows.
        if (reportId != 0L) {
            reportResult = queryService.queryDetailData(anObjId, reportId, dataStoreBO.getStoreFieldInfoList(), start, limit, newQFilterList);
        } else {
            reportResult = queryService.queryDetailData(anObjId, bo.getFilterStoreFieldListByAno(), start, limit,
                    newQFilterList);
        }
        long time1 = System.currentTimeMillis();
        LOGGER.info("IDataStoreService_batchSynData_singleQuery_time:{},start:{},limit:{}", time1 - time0, start,
                limit);
        //构造保存数据
        List<CalResult> calResultList = reportResult.getCalResultList();

        List<FieldInfo> storeFieldList = dataStoreBO.getStoreFieldInfoList();
        // Keyed by numberAlias. toMap throws IllegalStateException if two store fields share an
        // alias.
        Map<String, FieldInfo> rep2AnoMapping = storeFieldList.stream().collect(Collectors.toMap(FieldInfo::getNumberAlias, sf -> sf));
        DynamicObjectCollection saveCol = new DynamicObjectCollection();
        for (CalResult calResult : calResultList) {
            DynamicObject row = newServiceHelper.generateEmptyDynamicObject();
            Row rowData = calResult.getRowData();
            // Each entry's key is the column in the result row, and its value names the target
            // field to write.
            for (Map.Entry<String, RptMetaFieldMap> entry : bo.getMappingFieldMap().entrySet()) {
                String key = entry.getKey();
                RptMetaFieldMap value = entry.getValue();
                String fieldControlType = value.getFieldControlType();
                String metaFieldNumber = value.getMetaFieldNumber();
                String fieldAlias = value.getFieldAlias();
                Object newValue = null;
                if (ReportDataStoreServiceHelper.isBaseData(fieldAlias, fieldControlType)) {
                    //基础资料
                    metaFieldNumber = metaFieldNumber.substring(0, metaFieldNumber.lastIndexOf(".id"));
                    newValue = rowData.get(key);
                } else if (key.endsWith("\u03b9index")) {
                    //自定义排序字段
                    // a!name - a!name_indexιindex
                    FieldInfo sortIndexField = rep2AnoMapping.get(key);
                    // The custom sort map is found by the sort field's row field id and maps an
                    // original value to its sort position. Without such a map, the target field is
                    // set to null.
                    Map<Object, Integer> idMap = bo.getCustomSortMap().get(sortIndexField.getRowFieldId());
                    if (idMap != null) {
                        // Removing the six-character suffix gives back the source column name.
                        String numberAliasKey = key.substring(0, key.length() - 6);
                        FieldInfo sortOriginField = rep2AnoMapping.get(numberAliasKey);
                        if (FieldComplexType.BASE_DATA.getValue().equals(sortOriginField.getComplexType())) {
                            // Base-data sources are looked up by their id column, so the part
                            // after the last dot becomes id, e.g. "dept.name" gives "dept.id".
                            numberAliasKey = numberAliasKey.substring(0, numberAliasKey.lastIndexOf(".")) + ".id";
                        }
                        newValue = idMap.get(rowData.get(numberAliasKey));
                    }
                } else {
                    newValue = ReportDataStoreServiceHelper.convertValue(fieldAlias, rowData.get(key));
                }
                row.set(metaFieldNumber, newValue);
            }
            saveCol.add(row);
        }
        // The whole batch is saved in one call. The returned count is the number of queried rows,
        // which is also the number of rows saved.
        newServiceHelper.save(saveCol);
        long time2 = System.currentTimeMillis();
        LOGGER.info("IDataStoreService_batchSynData_singleSave_time:{}", time2 - time1);
        return calResultList.size();
    }

    /**
     * 获取关联实体字段id信息
     *
     * @param anoId               分析对象id
     * @param rptMetaFieldMapList 拓展字段映射元数据拼接字段在实体字段id信息
     * @param mainEntityNum       分析对象实体编码
     */
    default List<FieldInfo> getEntityIdFieldList(long anoId, List<RptMetaFieldMap> rptMetaFieldMapList,
                                                  String mainEntityNum) {
        // Only the join-entity id mappings returned for this analysis object become FieldInfos,
        // though the list is sized for the full mapping list.
        List<RptMetaFieldMap> joinEntityIdFieldMap = RptDataStoreUtil.getJoinEntityIdFieldMap(anoId, rptMetaFieldMapList);
        List<FieldInfo> entityIdFieldList = Lists.newArrayListWithExpectedSize(rptMetaFieldMapList.size());
        for (RptMetaFieldMap rptMetaFieldMap : joinEntityIdFieldMap) {
            String fieldAlias = rptMetaFieldMap.getFieldAlias();
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setNumber(fieldAlias);
            fieldInfo.setNumberAlias(fieldInfo.getNumber());
            fieldInfo.setName(new LocaleString(fieldAlias));
            fieldInfo.setDisplayName(fieldInfo.getName());
            String tableFieldType = rptMetaFieldMap.getTableFieldType();
            // BIGINT columns map to LONG values, and every other table type maps to STRING.
            if (ReportDataStoreType.BIGINT.getType().equals(tableFieldType)) {
                fieldInfo.setValueType(DataTypeEnum.LONG.getDataTypeKey());
            } else {
                fieldInfo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
            }
            fieldInfo.setFieldPath(fieldAlias);
            ReportDataStoreServiceHelper.setType(fieldInfo);
            // An alias without ".id", e.g. "id", belongs to the main entity. Otherwise the entity
            // number is the text before the last ".id", e.g. "dept.id" gives "dept".
            int index = fieldAlias.lastIndexOf(".id");
            String entityNum;
            if (index == -1) {
                // 主实体 id
                entityNum = mainEntityNum;
            } else {
                // 辅实体 id
                entityNum = fieldAlias.substring(0, index);
            }
            fieldInfo.setEntityNumber(entityNum);
            entityIdFieldList.add(fieldInfo);
        }
        return entityIdFieldList;
    }


}
