/*
 * Copies a report's data into a generated entity and physical table, and keeps that copy filled
 * from DTS batches. The constructor loads the report, its schedule config and its main join
 * entity. beforeExecute, execute, batchSynData and endSyn then drive a status held in the shared
 * config row: "1" while running, "2" when finished, and "3" after a failed batch. execute builds
 * the metadata, table, indexes and hrptmc_reportmapping rows, drops the store recorded before it,
 * and registers a full-text DTS config on the main entity. Each batch reads those mapping rows
 * back, deletes the stored rows for its ids and queries them again page by page.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.datastore.DataStoreLogService;
import kd.hr.hrptmc.business.datastore.IDataStoreService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetadataContentBaseMsg;
import kd.hr.hrptmc.business.datastore.metadata.service.RptMetadataService;
import kd.hr.hrptmc.business.datastore.model.BatchQueryAndSaveDataBo;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.RptPhysicalTableHandlerCreator;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.util.QFilterUtils;
import kd.hr.hrptmc.common.constant.repdesign.RepQueryConfigConstants;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * MAX_SIZE and the unqualified calls generateEntityNum, generateTableName, setUserId,
 * getEntityIdFieldList and isWarningDtsConfig are not declared here, so they resolve through the
 * implemented interfaces.
 */
public class ReportDataStoreService implements IDataStoreService, RepQueryConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportDataStoreService.class);

    /**
     * Stays null when no join entity has type "main". When several do, the last one in the list
     * wins. It is used for saving and deleting the DTS config and for the entity-id field lookup.
     */
    private String mainEntityNum = null;

    private final DynamicObject reportDyn;

    /**
     * One in-memory config row shared by every phase. Status, newentitynum and newtable are set on
     * it and saved through CONFIG_SERVICE_HELPER, so each save writes all changes made to it so
     * far.
     */
    private final DynamicObject config;

    private final ReportDataStoreFieldService dataStoreFieldService;

    private static final HRBaseServiceHelper CONFIG_SERVICE_HELPER = new HRBaseServiceHelper("hrptmc_paramconfig");

    private final DataStoreLogService dataStoreLogService;

    public DynamicObject getConfig() {
        return config;
    }

    public ReportDataStoreService(Long reportId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        reportDyn = serviceHelper.loadDynamicObject(new QFilter("id", "=", reportId));
        config = ReportManageService.getParamConfigWithSchedule(reportId);
        // Reads the analyse-object id through the "anobjid.id" property path. That id selects the
        // join entities and, later, the query fields.
        long anObjId = reportDyn.getLong("anobjid.id");
        AnalyseObjectService instance = AnalyseObjectService.getInstance();
        List<JoinEntityBo> joinEntityBos = instance.queryAndAssembleJoinEntities(anObjId);
        for (JoinEntityBo joinEntityBo : joinEntityBos) {
            if ("main".equals(joinEntityBo.getType())) {
                mainEntityNum = joinEntityBo.getEntityNumber();
            }
        }
        dataStoreFieldService = new ReportDataStoreFieldService(reportDyn, joinEntityBos);
        dataStoreLogService = new DataStoreLogService(reportId, true);
    }

    @Override
    public boolean beforeExecute() {
        // A status of "1" means a run is already under way, so the result comes from the
        // dirty-data check. Any other status starts a run: "1" is saved and execution proceeds.
        String status = config.getString("schedulestatus");
        if ("1".equals(status)) {
            return isDirtyData(reportDyn.getLong("id"));
        } else {
            config.set("schedulestatus", "1");
            CONFIG_SERVICE_HELPER.saveOne(config);
        }
        return true;
    }

    @Override
    public void execute() {
        // Read before generateMetadata, because handleConfig overwrites these keys. The values
        // held here describe the previous store, which is deleted only after the new table and
        // mappings exist.
        String newEntityNum = config.getString("newentitynum");
        String newTable = config.getString("newtable");
        FieldDataStoreBO dataStoreBO = dataStoreFieldService.getField();
        generateMetadata(dataStoreBO);
        if (!HRStringUtils.isEmpty(newEntityNum)) {
            ReportDataStoreServiceHelper.deleteMetadataAndTable(newEntityNum, newTable);
        }
        // Registered after generateMetadata has rebuilt this report's mapping rows and config.
        saveDTSConfig();
        LOGGER.info("ReportDataStoreService_execute_finish");
        // Reads config again, so the log records the freshly saved entity and table rather than
        // the values captured at the start.
        dataStoreLogService.insertLog(config.getString("newentitynum"), config.getString("newtable"));
    }

    @Override
    public void endExecute() {

    }

    @Override
    public void endSyn() {
        // Marks the run finished ("2") before closing the log and removing the DTS config.
        config.set("schedulestatus", "2");
        CONFIG_SERVICE_HELPER.saveOne(config);
        dataStoreLogService.end();
        long reportId = reportDyn.getLong("id");
        // The DTS config is deleted inside a new transaction whose handle is closed even if the
        // deletion throws.
        TXHandle txHandle = TX.requiresNew();
        try {
            ReportDataStoreServiceHelper.deleteDtsConfig(reportId, mainEntityNum);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    private void generateMetadata(FieldDataStoreBO dataStoreBO) {
        List<FieldInfo> storeFieldList = dataStoreBO.getStoreFieldInfoList();
        // With no store fields, nothing is created and config and mappings keep their old values.
        if (storeFieldList.isEmpty()) {
            LOGGER.info("ReportDataStoreService_execute_fieldIsEmpty!");
            return;
        }
        RptMetadataService service = RptMetadataService.getInstance();
        String entityNum = generateEntityNum();
        String tableName = generateTableName(entityNum);
        RptMetadataContentBaseMsg contentBaseMsg = new RptMetadataContentBaseMsg(entityNum, entityNum, "3+JJD4IUAS56",
                "hros", tableName);
        long anObjId = reportDyn.getDynamicObject("anobjid").getLong("id");
        RptFormMetadataContent rptFormMetadataContent = service.generateMetaData(contentBaseMsg, anObjId, storeFieldList);
        // Order matters here: the table must exist before indexes are added to it. The table is
        // bound to the metadata next, and only then are the config and mapping rows rewritten to
        // point at it.
        PhysicalTableHandler handler = RptPhysicalTableHandlerCreator.getHandler(rptFormMetadataContent);
        handler.createTable();
        List<RptMetaFieldMap> metaFieldList = getMetaFieldList(rptFormMetadataContent);
        creatIndex(dataStoreBO, metaFieldList, handler, entityNum, tableName);
        service.bindTable(rptFormMetadataContent);
        handleConfig(entityNum, tableName);
        generateMapping(metaFieldList);
        LOGGER.info("ReportDataStoreService_generateMetadata_success,entityNum:{},tableName:{}", entityNum, tableName);
    }

    private List<RptMetaFieldMap> getMetaFieldList(RptFormMetadataContent rptFormMetadataContent) {
        List<RptMetaFieldMap> metaFieldMapList = rptFormMetadataContent.getMetaFieldMapList();
        LOGGER.info("ReportDataStoreService_generateMapping:{}", metaFieldMapList);
        return metaFieldMapList;
    }

    /**
     * Collects candidate indexes from five sources and passes them through optimizeIndex before
     * creating any. The sources are each sort-field group, each admin-org filter, each admin-org
     * extended filter, all must-input filters together, and each distinct-field group. For an
     * entity number "abc", the second sort group of type t is named "IDX_ABC_S_t1", and the first
     * admin-org filter is named "IDX_ABC_FO_0".
     */
    private void creatIndex(FieldDataStoreBO dataStoreBO, List<RptMetaFieldMap> metaFieldList, PhysicalTableHandler handler, String entityNum, String tableName) {
        List<IndexBo> indexBoList = new ArrayList<>(10);
        List<SortFieldDataStoreBO> sortFieldInfoList = dataStoreBO.getSortFieldInfoList();
        // Keyed by field alias. When two map entries share an alias, the merge function keeps the
        // first.
        Map<String, RptMetaFieldMap> metaFieldMap = metaFieldList.stream().collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias, mf -> mf, (k1, k2) -> k1));
        String idxPre = "IDX_";
        for (int i = 0; i < sortFieldInfoList.size(); i++) {
            SortFieldDataStoreBO sortFieldDataStoreBO = sortFieldInfoList.get(i);
            List<String> sortFieldNumList = new ArrayList<>(sortFieldInfoList.size());
            // Sort fields are looked up by their own number, not by the id property derived from
            // it.
            addIdxField(sortFieldDataStoreBO.getSortFieldInfoList(), sortFieldNumList, metaFieldMap, false);
            if (!sortFieldNumList.isEmpty()) {
                indexBoList.add(new IndexBo(idxPre + entityNum.toUpperCase(Locale.ROOT) + "_S_" + sortFieldDataStoreBO.getType() + i,
                        tableName, sortFieldNumList.toArray(new String[0])));
            }
        }

        List<FieldDataStoreInfo> filterFieldInfoList = dataStoreBO.getFilterFieldInfoList();
        int orgCount = 0;
        for (FieldInfo fieldInfo : filterFieldInfoList) {
            // Each admin-org filter shown by number or name gets its own single-column index on
            // the id column that QFilterUtils.prop2Id derives from the field.
            if (isAdminOrg(fieldInfo)) {
                String idProp = QFilterUtils.prop2Id(fieldInfo.getNumber());
                indexBoList.add(new IndexBo(idxPre + entityNum.toUpperCase(Locale.ROOT) + "_FO_" + orgCount,
                        tableName, metaFieldMap.get(idProp).getTableFieldName()));
                orgCount++;
            }
        }

        List<FieldDataStoreInfo> filterExtFieldInfoList = dataStoreBO.getFilterExtFieldInfoList();
        // The counter restarts for the extended filters, because the "_FEO_" prefix already keeps
        // their names apart from the "_FO_" ones.
        orgCount = 0;
        for (FieldInfo fieldInfo : filterExtFieldInfoList) {
            if (isAdminOrg(fieldInfo)) {
                String idProp = QFilterUtils.prop2Id(fieldInfo.getNumber());
                indexBoList.add(new IndexBo(idxPre + entityNum.toUpperCase(Locale.ROOT) + "_FEO_" + orgCount,
                        tableName, metaFieldMap.get(idProp).getTableFieldName()));
                orgCount++;
            }
        }

        // Must-input filters from both lists, apart from admin-org ones (already indexed above),
        // are merged and sorted by FieldDataStoreInfo order. They form one composite index named
        // "_F_MI".
        List<FieldDataStoreInfo> filterMustFieldInfoList = new ArrayList<>(filterFieldInfoList.size() + filterExtFieldInfoList.size());
        filterFieldInfoList.forEach(info -> {
            if (info.isMustInput() && !isAdminOrg(info)) {
                filterMustFieldInfoList.add(info);
            }
        });
        filterExtFieldInfoList.forEach(info -> {
            if (info.isMustInput() && !isAdminOrg(info)) {
                filterMustFieldInfoList.add(info);
            }
        });
        filterMustFieldInfoList.sort(FieldDataStoreInfo::compareTo);

        List<String> sortFieldNumList = new ArrayList<>(sortFieldInfoList.size());
        // prop2Id is true here, so each must-input field contributes the table column of its id
        // property.
        addIdxField(new ArrayList<>(filterMustFieldInfoList), sortFieldNumList, metaFieldMap, true);
        if (!sortFieldNumList.isEmpty()) {
            indexBoList.add(new IndexBo(idxPre + entityNum.toUpperCase(Locale.ROOT) + "_F_MI",
                    tableName, sortFieldNumList.toArray(new String[0])));
        }

        // Each distinct-field group becomes one composite index. The counter advances only when a
        // group yields at least one indexable column, so names stay consecutive.
        List<List<FieldInfo>> distinctFieldInfoLists = dataStoreBO.getDistinctFieldInfoList();
        int distinctCount = 0;
        for (List<FieldInfo> distinctFieldInfoList : distinctFieldInfoLists) {
            List<String> distinctFieldNumList = new ArrayList<>(distinctFieldInfoList.size());
            addDistinctIdxField(new ArrayList<>(distinctFieldInfoList), distinctFieldNumList, metaFieldMap);
            if (!distinctFieldNumList.isEmpty()) {
                indexBoList.add(new IndexBo(idxPre + entityNum.toUpperCase(Locale.ROOT) + "_DI_MI" + distinctCount++,
                        tableName, distinctFieldNumList.toArray(new String[0])));
            }
        }
        // Optimization may remove entries, so the empty check comes after it and no createIndex
        // call is made with nothing to create.
        optimizeIndex(indexBoList);
        if (!indexBoList.isEmpty()) {
            handler.createIndex(indexBoList);
        }
    }

    /**
     * Sorts with IndexBo ordering, cuts each index to five columns and joins its columns with
     * commas into a key. An index is dropped when its key equals a kept key or is a string prefix
     * of one. With "c1,c2,c3" already kept, "c1,c2" is removed.
     */
    private void optimizeIndex(List<IndexBo> indexBoList) {
        indexBoList.sort(IndexBo::compareTo);
        LOGGER.info("Before optimizeIndex:{}", indexBoList);
        Iterator<IndexBo> iterator = indexBoList.iterator();
        List<String> indexKeyList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            IndexBo indexBo = iterator.next();
            String[] indexFields = optimizeIdxField(indexBo.getFieldNames());
            indexBo.setFieldNames(indexFields);
            String indexKey = String.join(",", indexFields);
            if (indexKeyList.contains(indexKey)) {
                iterator.remove();
            } else {
                // drop an index already covered by the leading columns of a kept one
                boolean addKey = true;
                for (String key : indexKeyList) {
                    // This is a plain string prefix test on the comma-joined column names, so
                    // which indexes survive depends on the order set by the sort above.
                    if (key.startsWith(indexKey)) {
                        iterator.remove();
                        addKey = false;
                        break;
                    }
                }
                if (addKey) {
                    indexKeyList.add(indexKey);
                }
            }
        }
        LOGGER.info("After optimizeIndex:{}", indexBoList);
    }

    /**
     * Keeps at most the first five columns; seven columns become the first five. An array of five
     * or fewer is returned as it is, not copied.
     */
    private String[] optimizeIdxField(String... fieldNames) {
        String[] tempNames;
        if (fieldNames.length > 5) {
            tempNames = new String[5];
            System.arraycopy(fieldNames, 0, tempNames, 0, 5);
        } else {
            tempNames = fieldNames;
        }
        return tempNames;
    }

    /**
     * True only for admin-org complex fields whose number ends in ".number" or ".name".
     */
    private boolean isAdminOrg(FieldInfo fieldInfo) {
        return FieldComplexType.ADMIN_ORG.getValue().equals(fieldInfo.getComplexType()) &&
                (fieldInfo.getNumber().endsWith(".number") ||
                        fieldInfo.getNumber().endsWith(".name"));
    }

    /**
     * Records the new entity and table and persists them at once. Later batches read
     * "newentitynum" from this row to find where to write.
     */
    private void handleConfig(String entityNum, String tableName) {
        config.set("newentitynum", entityNum);
        config.set("newtable", tableName);
        CONFIG_SERVICE_HELPER.saveOne(config);
    }

    /**
     * Replaces this report's mapping rows: the old rows are deleted first, then one row per
     * metadata field map is saved in a single call. queryFieldMapList reads these rows back during
     * each batch.
     */
    private void generateMapping(List<RptMetaFieldMap> metaFieldList) {
        long reportId = reportDyn.getLong("id");
        ReportManageService.deleteReportMappings(reportId);
        DynamicObjectCollection col = new DynamicObjectCollection();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_reportmapping");
        for (RptMetaFieldMap rptMetaFieldMap : metaFieldList) {
            String metaFieldNumber = rptMetaFieldMap.getMetaFieldNumber();
            String fieldControlType = rptMetaFieldMap.getFieldControlType();
            String tableFieldType = rptMetaFieldMap.getTableFieldType();
            int fieldLength = rptMetaFieldMap.getFieldLength();
            String fieldAlias = rptMetaFieldMap.getFieldAlias();
            String fieldNumberAlias = rptMetaFieldMap.getFieldNumberAlias();
            DynamicObject mappingDyn = serviceHelper.generateEmptyDynamicObject();
            mappingDyn.set("report", reportId);
            mappingDyn.set("numberalias", fieldNumberAlias);
            mappingDyn.set("fieldalias", fieldAlias);
            mappingDyn.set("metadatafieldkey", metaFieldNumber);
            mappingDyn.set("metadatacontrolkey", fieldControlType);
            mappingDyn.set("tablefieldtype", tableFieldType);
            mappingDyn.set("tablefieldlength", fieldLength);
            col.add(mappingDyn);
        }
        serviceHelper.save(col);
    }

    /**
     * Once the status is "3", every later batch returns at once. On failure, the status is set to
     * "3" and saved at once, the DTS config is removed on a pool thread, and the error is rethrown
     * as KDBizException.
     */
    @Override
    public void batchSynData(List<Object> idList) {
        if (isTermination()) {
            return;
        }
        try {
            executeBatchSynData(idList);
        } catch (Exception e) {
            LOGGER.error(e);
            dataStoreLogService.error(e.toString());
            long reportId = this.reportDyn.getLong("id");
            config.set("schedulestatus", "3");
            // The failure status is saved in its own transaction, so "3" is stored even though the
            // batch work failed.
            TXHandle statusTx = TX.requiresNew();
            try {
                CONFIG_SERVICE_HELPER.saveOne(config);
            } finally {
                if (statusTx != null) {
                    statusTx.close();
                }
            }
            // The DTS config is removed on a pool thread. reportId and mainEntityNum are taken
            // from this instance, and the exception is thrown without waiting for the removal.
            ThreadPools.executeOnce("ReportDataStoreService_batchSynData_error", () -> {
                ReportDataStoreServiceHelper.deleteDtsConfig(reportId, this.mainEntityNum);
            });
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Loads one batch of source records by id and writes them into the generated entity, replacing
     * any rows already stored for those ids.
     */
    private void executeBatchSynData(List<Object> idList) {
        setUserId();
        long time0 = System.currentTimeMillis();
        long reportId = reportDyn.getLong("id");
        long anObjId = reportDyn.getLong("anobjid.id");
        AnalyseObjectService instance = AnalyseObjectService.getInstance();
        List<QueryFieldBo> allQueryFieldBoList = instance.queryAndAssembleQueryFields(anObjId);
        // The source query is limited to the batch ids, the analyse object's own filters and the
        // report's "datafilter" setting.
        List<QFilter> newQFilterList = Lists.newArrayList(new QFilter("id", "in", idList));
        List<QFilter> qFilters = instance.getQueryQFilter(anObjId, allQueryFieldBoList);
        List<QFilter> dataFilters = ReportDataStoreServiceHelper.getDataFilter(reportDyn.getString("datafilter"), allQueryFieldBoList);
        newQFilterList.addAll(qFilters);
        newQFilterList.addAll(dataFilters);
        List<RptMetaFieldMap> rptMetaFieldMapList = queryFieldMapList(reportId);
        FieldDataStoreBO dataStoreBO = dataStoreFieldService.getField();
        List<FieldInfo> entityIdFieldList = getEntityIdFieldList(anObjId, rptMetaFieldMapList, this.mainEntityNum);
        // The entity-id fields are appended to the store field list, so they are queried and saved
        // too and count toward fieldSize below.
        dataStoreBO.getStoreFieldInfoList().addAll(entityIdFieldList);
        // Collectors.toMap without a merge function throws IllegalStateException if two mapping
        // rows share a number alias.
        Map<String, RptMetaFieldMap> mappingFieldMap = rptMetaFieldMapList.stream().collect(Collectors.toMap(RptMetaFieldMap::getFieldNumberAlias, mi -> mi));
        Map<String, Map<Object, Integer>> customSortMap = ReportDataStoreServiceHelper.getCustomSortMap(reportId);
        String newEntityNum = config.getString("newentitynum");
        HRBaseServiceHelper newServiceHelper = new HRBaseServiceHelper(newEntityNum);
        // Existing rows for these ids are deleted only when an "id" mapping exists, which lets a
        // batch be synced again without leaving duplicates.
        RptMetaFieldMap idRptMetaFieldMap = mappingFieldMap.get("id");
        if (idRptMetaFieldMap != null) {
            newServiceHelper.deleteByFilter(new QFilter[]{new QFilter(idRptMetaFieldMap.getMetaFieldNumber(), "in", idList)});
        }
        long time1 = System.currentTimeMillis();
        LOGGER.info("ReportDataStoreService_batchSynData_prepare_time:{}", time1 - time0);
        int start = 0;
        TXHandle txHandle = TX.requiresNew();
        try {
            int fieldSize = dataStoreBO.getStoreFieldInfoList().size();
            // The page size falls as the field count rises. Integer division throws
            // ArithmeticException when fieldSize is zero.
            int queryCount = MAX_SIZE / fieldSize;
            ReportDataExtractQueryService queryService = new ReportDataExtractQueryService();
            while (true) {
                BatchQueryAndSaveDataBo bo = new BatchQueryAndSaveDataBo(anObjId, reportId, newServiceHelper, mappingFieldMap,
                        dataStoreBO, customSortMap, newQFilterList, queryService, start, queryCount, null, idList);
                int querySize = batchQueryAndSaveData(bo);
                // A short page ends the loop. With queryCount 100 and pages of 100, 100 and 37
                // rows, start ends at 237.
                if (querySize < queryCount) {
                    start += querySize;
                    break;
                }
                start += queryCount;
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

        long time2 = System.currentTimeMillis();
        LOGGER.info("ReportDataStoreService_batchSynData_queryAndSave_time:{}", time2 - time1);
        LOGGER.info("ReportDataStoreService_batchSynData_time:{}", time2 - time0);
        // start now holds the number of rows saved in this batch, which is passed to the run log.
        dataStoreLogService.updateCount(start);
    }

    @Override
    public String getMainEntityNumber() {
        return this.mainEntityNum;
    }

    @Override
    public String generateEntityNumPre() {
        // Prefix used for the entity numbers this service generates.
        return "hrom_re_";
    }

    /**
     * Registers full-text DTS sync on the main entity in region "hr", enabled, with "id" as the
     * entity field and this report's mapping rule and business type.
     */
    private void saveDTSConfig() {
        long reportId = reportDyn.getLong("id");
        // Any existing config for the report and main entity is removed first, so a repeated
        // execute registers one config, not two.
        ReportDataStoreServiceHelper.deleteDtsConfig(reportId, mainEntityNum);
        String mappingRule = ReportDataStoreServiceHelper.getMappingRule(reportId);
        String businessType = new ReportDtsBusinessType().getBusinessTypeCode();
        DtsConfigOperatorInfo dtsConfigOperatorInfo = new DtsConfigOperatorInfo();
        dtsConfigOperatorInfo.setEntityNumber(mainEntityNum);
        dtsConfigOperatorInfo.setDtsDestType(DtsDestTypeEnum.FULLTEXT);
        dtsConfigOperatorInfo.setRegion("hr");
        dtsConfigOperatorInfo.setMappingRule(mappingRule);
        dtsConfigOperatorInfo.setBusinessType(businessType);
        dtsConfigOperatorInfo.setEnable("1");
        dtsConfigOperatorInfo.setEntityFields(new String[]{"id"});
        DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
        dtsConfigOperator.saveDtsConfig(dtsConfigOperatorInfo);
    }

    /**
     * Uses the main entity together with the report's current mapping rule to decide whether a run
     * that is already marked as running should proceed.
     */
    private boolean isDirtyData(long reportId) {
        return isWarningDtsConfig(this.mainEntityNum, ReportDataStoreServiceHelper.getMappingRule(reportId));
    }

    /**
     * "3" is the status batchSynData saves on failure. Later batches check it and skip their work.
     */
    private boolean isTermination() {
        return HRStringUtils.equals("3", config.getString("schedulestatus"));
    }

    /**
     * Adds each field's table column in list order, looked up either by the field number or by its
     * id property. Unmapped fields are skipped, so the list can stay empty.
     */
    private void addIdxField(List<FieldInfo> fieldInfoList, List<String> fieldNumList, Map<String, RptMetaFieldMap> metaFieldMap, boolean prop2Id) {
        for (FieldInfo fieldInfo : fieldInfoList) {
            String fieldAlias = prop2Id ? QFilterUtils.prop2Id(fieldInfo.getNumber()) : fieldInfo.getNumber();
            addTableFieldName(fieldNumList, fieldAlias, metaFieldMap);
        }
    }

    /**
     * For a field whose id property differs from its number, the id column is added before the
     * field's own column, so both lead the composite index in that order.
     */
    private void addDistinctIdxField(List<FieldInfo> fieldInfoList, List<String> fieldNumList, Map<String, RptMetaFieldMap> metaFieldMap) {
        for (FieldInfo fieldInfo : fieldInfoList) {
            String propId = QFilterUtils.prop2Id(fieldInfo.getNumber());
            String fieldAlias = fieldInfo.getNumber();
            if (propId.equals(fieldAlias)) {
                addTableFieldName(fieldNumList, fieldAlias, metaFieldMap);
            } else {
                addTableFieldName(fieldNumList, propId, metaFieldMap);
                addTableFieldName(fieldNumList, fieldAlias, metaFieldMap);
            }
        }
    }

    /**
     * Adds nothing for an alias with no mapping, a column already in the list, or a TEXT column.
     * This is why callers check for an empty list before building an index.
     */
    private void addTableFieldName(List<String> fieldNumList, String fieldAlias, Map<String, RptMetaFieldMap> metaFieldMap) {
        RptMetaFieldMap rptMetaFieldMap = metaFieldMap.get(fieldAlias);
        LOGGER.info("fieldAlias:{}", fieldAlias);
        LOGGER.info("metaFieldMap:{}", metaFieldMap);
        if (null != rptMetaFieldMap && !fieldNumList.contains(rptMetaFieldMap.getTableFieldName())
                && !ReportDataStoreType.TEXT.getType().equals(rptMetaFieldMap.getTableFieldType())) {
            fieldNumList.add(rptMetaFieldMap.getTableFieldName());
        }
    }

    private List<RptMetaFieldMap> queryFieldMapList(long reportId) {
        DynamicObject[] reportMappings = ReportManageService.getReportMappings(reportId);
        List<RptMetaFieldMap> fieldMaps = Lists.newArrayListWithCapacity(reportMappings.length);
        for (DynamicObject fieldMapDy : reportMappings) {
            String numberAlias = fieldMapDy.getString("numberalias");
            String fieldAlias = fieldMapDy.getString("fieldalias");
            String metaFieldNumber = fieldMapDy.getString("metadatafieldkey");
            int fieldLength = fieldMapDy.getInt("tablefieldlength");
            String fieldControlType = fieldMapDy.getString("metadatacontrolkey");
            String tableFieldType = fieldMapDy.getString("tablefieldtype");
            RptMetaFieldMap rptMetaFieldMapBo = new RptMetaFieldMap(fieldAlias, numberAlias,
                    metaFieldNumber, null, fieldLength, fieldControlType, tableFieldType);
            fieldMaps.add(rptMetaFieldMapBo);
        }
        return fieldMaps;
    }
}
