/*
 * Imports related report-definition records (analyse objects, business services, pre-indexes,
 * reports and their child rows) from uploaded Excel files and saves them in one transaction.
 * resolveExcel parses each file into the context's queue for that url. importData then drains each
 * queue in batches and turns the rows into entity objects, grouped by entity number in allPreData.
 * Those objects are compared with the stored records, validated, and passed through a base-data id
 * pass that may hand work to a lister thread and wait for it; then they are inserted, updated or
 * deleted. importLoggerMap (one logger per sheet) and dataCount carry per-sheet results across all
 * phases, and an app-cache suspend key is polled between phases to stop early.
 */
package kd.hr.hrptmc.business.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.log.ModifyDirtyManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.imp.model.ReportImportBaseDataBo;
import kd.hr.hrptmc.business.imp.model.ReportImportDetailVo;
import kd.hr.hrptmc.business.imp.service.AnalyseObjectImportService;
import kd.hr.hrptmc.business.imp.service.BusServiceImportService;
import kd.hr.hrptmc.business.imp.service.CustomSortImportService;
import kd.hr.hrptmc.business.imp.service.PreIndexImportService;
import kd.hr.hrptmc.business.imp.service.QueryFieldImportService;
import kd.hr.hrptmc.business.imp.service.ReportImportBaseDataIdService;
import kd.hr.hrptmc.business.imp.service.ReportManageImportService;
import kd.hr.hrptmc.business.imp.service.WorkSheetImportService;
import kd.hr.hrptmc.business.imp.validator.AnalyseObjectImportValidator;
import kd.hr.hrptmc.business.imp.validator.BusServiceImportValidator;
import kd.hr.hrptmc.business.imp.validator.PreIndexImportValidator;
import kd.hr.hrptmc.business.imp.validator.ReportManageImportValidator;
import kd.hr.hrptmc.business.repdesign.task.ReportParConfSchService;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.util.HRImpDuplicateData;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the platform batch import by overriding its two phases, resolveExcel and importData;
 * each instance keeps its own services, validators and per-run result maps.
 */
public class HReportImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(HReportImportPlugin.class);

    /**
     * Writes change logs for the main form's saved records; it is initialised again for each list
     * that saveLog passes to it.
     */
    private final ModifyDirtyManager modifyDirtyManager = new ModifyDirtyManager();

    /**
     * Static, so every plugin instance shares it; its two threads run the lister that resolves
     * base-data ids while fetchBatchQueenData waits on syncLock.
     */
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("HReportImportLister", 2, 2);
    /**
     * Monitor that fetchBatchQueenData waits on after submitting the lister, which receives this
     * plugin and supplies the wake-up.
     */
    public Object syncLock = new Object();
    /**
     * Row builders, one per sheet type, chosen by sheet in importBatchData; the validators below
     * run once in validateData, after all rows have been read.
     */
    private final AnalyseObjectImportService analyseService = new AnalyseObjectImportService();
    private final BusServiceImportService busImportService = new BusServiceImportService();
    private final PreIndexImportService indexImportService = new PreIndexImportService();
    private final ReportManageImportService manageImportService = new ReportManageImportService();
    private final QueryFieldImportService queryFieldImportService = new QueryFieldImportService();
    private final CustomSortImportService customSortImportService = new CustomSortImportService();
    private final WorkSheetImportService workSheetImportService = new WorkSheetImportService();
    private final AnalyseObjectImportValidator analyseObjectValidator = new AnalyseObjectImportValidator();
    private final BusServiceImportValidator busServiceValidator = new BusServiceImportValidator();
    private final PreIndexImportValidator preIndexValidator = new PreIndexImportValidator();
    private final ReportManageImportValidator reportManageValidator = new ReportManageImportValidator();

    /**
     * Keyed by sheet number. It is handed to the sheet handlers during parsing, then read by the
     * services, validators, progress reports and the final summary.
     */
    private final Map<String, ImportLogger> importLoggerMap = Maps.newHashMap();

    /**
     * Per-entity insert, update and failed counts, keyed by entity number; the first entry for a
     * key wins, because buildDataCount skips keys that are already present.
     */
    private final Map<String, ReportImportDetailVo> dataCount = Maps.newHashMapWithExpectedSize(16);


    @Override
    protected void resolveExcel() {
        // One reader serves every file; each file is fed to a sheet handler built for its own url,
        // which shares importLoggerMap.
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();
        for (String url : this.ctx.getAllUrls()) {
            try {
                try (InputStream in = service.getInputStream(url)) {
                    excelReader.read(in, new HReportImportSheetHandler(ctx, url, importLoggerMap));
                }
            } catch (Exception e) {
                // Business exceptions arrive wrapped, so the cause's message is logged as is; any
                // other exception is logged as a formatted stack.
                Throwable cause = e.getCause();
                if (cause instanceof KDBizException) {
                    this.ctx.getLogger(url).log(0, cause.getMessage());
                } else {
                    this.ctx.getLogger(url).log(3, ImportLogger.formatException(e));
                }
                LOGGER.error("resolveExcel_error", e);
                // A sentinel row carrying errCode is queued and the url is marked resolved.
                // drainData therefore stops waiting, and importBatchData throws with this message,
                // which sends the import down the failure path.
                JSONObject json = new JSONObject();
                json.put("errCode", e.getMessage());
                ctx.getDataQueue(url).add(new ImportBillData(json, 0, 0));
                ctx.setResolveComplete(url);
            }
        }
    }

    @Override
    protected void importData() {
        try {
            for (String url : this.ctx.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = this.ctx.getDataQueue(url);
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = this.ctx.getLogger(url);
                // Each url's logger gets a fresh delRows list; feedbackProgressDealWith counts its
                // size as completed rows.
                importLogger.setDelRows(delRows);
                this.fetchBatchQueenData(this.ctx, url, dataQ);
            }
        } catch (Exception e) {
            // Marks every row that has no log entry of its own as an import error, so the summary
            // shows the whole file as failed.
            this.handleFailed();
            LOGGER.error("report_importData_error: ", e);
        } finally {
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", true);
            retdata.put("info", this.ctx.getUrlLoggers());
            retdata.put("importLoggerMap", importLoggerMap);
            retdata.put("dataCount", dataCount);
            // failed counts logged rows (logCache keys), so rows skipped as duplicates count here
            // too. Example: two sheets with totals 10 and 4, and 1 and 0 logged rows, give total
            // 14 and failed 1.
            int total = 0;
            int failed = 0;
            for (Map.Entry<String, ImportLogger> loggerEntry : importLoggerMap.entrySet()) {
                ImportLogger logger = loggerEntry.getValue();
                total += logger.getTotal();
                failed += logger.getLogCache().size();

                Map<String, Integer> sheetResult = Maps.newHashMapWithExpectedSize(2);
                sheetResult.put("sheetTotal", logger.getTotal());
                sheetResult.put("sheetFailed", logger.getLogCache().size());

                // Each sheet also gets its own entry in retdata under its sheet number, beside the
                // fixed keys.
                retdata.put(loggerEntry.getKey(), sheetResult);
            }
            // Writing the failed rows rereads the uploaded file, so it must run before
            // clearAttachmentFile deletes that file.
            for (String url : this.ctx.getAllUrls()) {
                if (failed > 0) {
                    outputFailedData(url, ctx.getLogger(url));
                }
            }

            ImportLogHelper.logAll(this.ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            this.ctx.feedbackProgress(100, null, null);
            HReportImportUtil.clearCache();
            clearAttachmentFile();
        }
    }

    /**
     * Deletes each uploaded file from the attachment service; importData calls it as its last
     * step.
     */
    private void clearAttachmentFile() {
        for (String url : this.ctx.getAllUrls()) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            service.delete(url);
        }
    }

    /**
     * Runs the phases for one url in a fixed order: drain rows, load stored data, validate,
     * resolve base-data ids, apply the corrected ids, save. Between phases it returns early on a
     * suspend key, or when a sheet has more logged rows than ignored duplicates. After a return or
     * an exception, the finally block still reports progress.
     */
    private void fetchBatchQueenData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ) {
        // Both counters start here, and drainData advances its own copies of them.
        int timeout = 0;

        // allPreData maps entity number to the objects built from imported rows, allExistData does
        // the same for stored records, and allCorrectDataSet holds the row numbers ignored as
        // duplicates.
        Map<String, List<DynamicObject>> allPreData = Maps.newHashMapWithExpectedSize(16);
        Set<Object> allCorrectDataSet = Sets.newHashSetWithExpectedSize(16);
        Map<String, List<DynamicObject>> allExistData = Maps.newHashMapWithExpectedSize(16);

        int batchId = 1;
        List<HRImpDuplicateData> dataList = parseDuplicateData(conf);

        try {
            drainData(conf, url, dataQ, timeout, allPreData, allCorrectDataSet, batchId, dataList);
            if (isFailed(allCorrectDataSet)) {
                feedbackProgressDealWith(conf, importLoggerMap);
                return;
            }

            // Suspension is checked after each long phase; returning here still runs the finally
            // block.
            if (HRStringUtils.isNotEmpty(this.getSuspendKey(conf))) {
                return;
            }

            // Stored records are loaded only after every row is read, so validation and saving see
            // the complete import.
            HReportImportUtil.queryExistData(allPreData, allExistData);
            this.validateData(allPreData, allExistData);

            if (HRStringUtils.isNotEmpty(this.getSuspendKey(conf))) {
                return;
            }

            // True only when parse mode cached unresolved base-data items; a lister thread must
            // then resolve them before anything is saved.
            boolean lock = parseBaseDataId(allPreData);
            if (lock) {
                HReportImportLister lister = new HReportImportLister(this);

                synchronized (syncLock) {
                    // Submitted while the lock is held, so the lister's notifyAll cannot come
                    // before this wait. Phases that run after this point read the lister's
                    // result from the cache when the thread wakes.
                    threadPool.submit(lister);
                    syncLock.wait();
                }
            }

            if (HRStringUtils.isNotEmpty(this.getSuspendKey(conf))) {
                return;
            }

            // The lister's answer is a JSON list under the result key; it is removed as soon as it
            // is read, so it is applied at most once.
            IAppCache appCache = AppCache.get("HRPTMC");
            String baseDataIdStr = appCache.get(HReportImportUtil.getImportCacheKeySuffix("HR_REPORT_IMP_baseDataIdResult"), String.class);
            if (HRStringUtils.isNotEmpty(baseDataIdStr)) {
                appCache.remove(HReportImportUtil.getImportCacheKeySuffix("HR_REPORT_IMP_baseDataIdResult"));
                List<ReportImportBaseDataBo> correctBaseDataBos = JSON.parseArray(baseDataIdStr, ReportImportBaseDataBo.class);
                this.correctBaseDataId(allPreData, new HashSet<>(correctBaseDataBos));
            }

            // Checked again because the validators and the id passes receive the sheet loggers and
            // may have added errors.
            if (isFailed(allCorrectDataSet)) {
                feedbackProgressDealWith(conf, importLoggerMap);
                return;
            }

            if (HRStringUtils.isNotEmpty(this.getSuspendKey(conf))) {
                return;
            }

            this.saveBatch(allPreData, allExistData, dataList, conf);
        } catch (Exception ex) {
            this.handleFailed();
            LOGGER.error("report_fetchBatchQueenData_error: ", ex);
        } finally {
            feedbackProgressDealWith(conf, importLoggerMap);
        }
    }

    /**
     * Parse mode: a null correction set makes handleBaseDataId collect the unresolved items and
     * cache them.
     */
    private boolean parseBaseDataId(Map<String, List<DynamicObject>> allPreData) {
        return handleBaseDataId(allPreData, null);
    }

    /**
     * Correction mode: writes the lister's corrected ids into the allPreData objects. The result
     * is ignored, because nothing is collected in this mode.
     */
    private void correctBaseDataId(Map<String, List<DynamicObject>> allPreData, Set<ReportImportBaseDataBo> correctedBaseDataIdBos) {
        handleBaseDataId(allPreData, correctedBaseDataIdBos);
    }

    /**
     * Groups every child list of allPreData by its owning analyse object or report id, then runs
     * one ReportImportBaseDataIdService per analyse object over the object, its children and each
     * of its reports. With a null or empty correction set, the service output is gathered into
     * resultSet and cached as JSON, and true is returned when it is non-empty. With a non-empty
     * set, the corrected items are fed into the service and its output is dropped, so false is
     * returned.
     */
    private boolean handleBaseDataId(Map<String, List<DynamicObject>> allPreData, Set<ReportImportBaseDataBo> correctedBaseDataIdBos) {
        List<DynamicObject> anObjDys = allPreData.getOrDefault("hrptmc_analyseobject", Lists.newArrayListWithCapacity(16));
        List<DynamicObject> allQueryFields = allPreData.getOrDefault("hrptmc_anobjqueryfield", Lists.newArrayListWithCapacity(16));
        List<DynamicObject> allEntities = allPreData.getOrDefault("hrptmc_anobjjoinentity", Lists.newArrayListWithCapacity(16));
        List<DynamicObject> allEntityRelations = allPreData.getOrDefault("hrptmc_anobjentityrel", Lists.newArrayListWithCapacity(16));

        // Join entities and relations are looked up with get, so an analyse object that has none
        // passes null instead of an empty list.
        Map<Long, List<DynamicObject>> entityMap = allEntities.stream()
                .collect(Collectors.groupingBy(entityDy -> entityDy.getLong("anobj")));

        Map<Long, List<DynamicObject>> entityRelationMap = allEntityRelations.stream()
                .collect(Collectors.groupingBy(relationDy -> relationDy.getLong("anobj")));

        Map<Long, List<DynamicObject>> queryFieldMap = allQueryFields.stream()
                .collect(Collectors.groupingBy(fieldDy -> fieldDy.getLong("anobj")));

        List<DynamicObject> allCalculateFields = allPreData.getOrDefault("hrptmc_calculatefield", Lists.newArrayListWithCapacity(16));

        // Calculated fields are split by source: those with source anobj are grouped by anobj
        // here, and those with source report are grouped by report id further down.
        Map<Long, List<DynamicObject>> anObjCalFieldMap = allCalculateFields.stream()
                .filter(calculateDy -> HRStringUtils.equals(calculateDy.getString("source"), "anobj"))
                .collect(Collectors.groupingBy(fieldDy -> fieldDy.getLong("anobj")));

        List<DynamicObject> anObjPivotBoList = allPreData.getOrDefault("hrptmc_anobjpivot", Lists.newArrayListWithCapacity(16));
        Map<Long, List<DynamicObject>> anObjPivotMap = anObjPivotBoList.stream()
                .collect(Collectors.groupingBy(anObjPivot -> anObjPivot.getLong("anobj")));

        List<DynamicObject> allGroupFields = allPreData.getOrDefault("hrptmc_anobjgroupfield", Lists.newArrayListWithCapacity(16));

        Map<Long, List<DynamicObject>> groupFieldMap = allGroupFields.stream()
                .collect(Collectors.groupingBy(fieldDy -> fieldDy.getLong("anobj")));

        List<DynamicObject> allReportDys = allPreData.getOrDefault("hrptmc_reportmanage", Lists.newArrayListWithCapacity(16));

        // Reports are keyed by anobjid, while filters, jumps and custom sorts hang off report ids,
        // in the rptmanage or report field.
        Map<Long, List<DynamicObject>> reportMap = allReportDys.stream()
                .collect(Collectors.groupingBy(reportDy -> reportDy.getLong("anobjid")));

        List<DynamicObject> allFilterDyList = allPreData.getOrDefault("hrptmc_filter", Lists.newArrayListWithCapacity(16));
        Map<Long, List<DynamicObject>> filterMap = allFilterDyList.stream()
                .collect(Collectors.groupingBy(filterDy -> filterDy.getLong("rptmanage")));

        List<DynamicObject> allReportJumpDys = allPreData.getOrDefault("hrptmc_reportjump", Lists.newArrayListWithCapacity(16));
        Map<Long, List<DynamicObject>> reportJumpMap = allReportJumpDys.stream()
                .collect(Collectors.groupingBy(reportJumpDy -> reportJumpDy.getLong("report")));

        List<DynamicObject> allCustomSortDyList = allPreData.getOrDefault("hrptmc_customsort", Lists.newArrayListWithCapacity(16));
        Map<Long, List<DynamicObject>> customSortMap = allCustomSortDyList.stream()
                .collect(Collectors.groupingBy(customSort -> customSort.getLong("rptmanage")));

        Map<Long, List<DynamicObject>> reportCalFieldMap = allCalculateFields.stream()
                .filter(calculateDy -> HRStringUtils.equals(calculateDy.getString("source"), "report"))
                .collect(Collectors.groupingBy(fieldDy -> fieldDy.getLong("report")));

        Set<ReportImportBaseDataBo> resultSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject anObjDy : anObjDys) {
            long anObjId = anObjDy.getLong("id");
            List<DynamicObject> joinEntityList = entityMap.get(anObjId);
            List<DynamicObject> joinEntityRelations = entityRelationMap.get(anObjId);
            List<DynamicObject> queryFields = queryFieldMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(1));
            List<DynamicObject> anObjCalFields = anObjCalFieldMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(1));
            List<DynamicObject> anObjPivots = anObjPivotMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(1));
            List<DynamicObject> groupFields = groupFieldMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(1));

            // One service per analyse object is reused for all of that object's reports, so the
            // report pass runs on the same instance that parsed the object.
            ReportImportBaseDataIdService service = new ReportImportBaseDataIdService(anObjDy, queryFields);
            if (correctedBaseDataIdBos != null && !correctedBaseDataIdBos.isEmpty()) {
                service.setCorrectData(true);
                // Corrected items are grouped by base-data number and added to the service's
                // no-matched map before parsing; this grouping is rebuilt for each analyse object.
                Map<String, Set<ReportImportBaseDataBo>> baseDataBoMap = correctedBaseDataIdBos.stream()
                        .collect(Collectors.groupingBy(ReportImportBaseDataBo::getBaseDataNum, Collectors.toSet()));
                service.getNoMatchedBaseDataBoMap().putAll(baseDataBoMap);
                service.parseAnalyseObject(joinEntityList, joinEntityRelations, anObjCalFields, anObjPivots, groupFields);
            } else {
                resultSet.addAll(service.parseAnalyseObject(joinEntityList, joinEntityRelations, anObjCalFields, anObjPivots, groupFields));
            }

            List<DynamicObject> reportDys = reportMap.getOrDefault(anObjId, Lists.newArrayListWithCapacity(1));

            for (DynamicObject reportDy : reportDys) {
                long reportId = reportDy.getLong("id");
                List<DynamicObject> reportCalFields = reportCalFieldMap.getOrDefault(reportId, Lists.newArrayListWithCapacity(1));

                // Filters also come through get, so a report without filters passes null.
                List<DynamicObject> filterDys = filterMap.get(reportId);
                List<DynamicObject> reportJumpDys = reportJumpMap.getOrDefault(reportId, Lists.newArrayListWithCapacity(1));
                List<DynamicObject> customSortDyList = customSortMap.getOrDefault(reportId, Lists.newArrayListWithCapacity(1));

                if (correctedBaseDataIdBos != null && !correctedBaseDataIdBos.isEmpty()) {
                    service.parseReport(reportDy, reportCalFields, filterDys, reportJumpDys, customSortDyList);
                } else {
                    resultSet.addAll(service.parseReport(reportDy, reportCalFields, filterDys, reportJumpDys, customSortDyList));
                }
            }
        }

        if (!resultSet.isEmpty()) {
            IAppCache appCache = AppCache.get("HRPTMC");
            // Cached for the lister to read; the key suffix comes from HReportImportUtil.
            appCache.put(HReportImportUtil.getImportCacheKeySuffix("HR_REPORT_IMP_BaseDataId"), SerializationUtils.toJsonString(resultSet));
            return true;
        }

        return false;
    }

    /**
     * Failures here are logged and swallowed, so a problem writing the change log never rolls back
     * the import. Inserts and updates are logged in two passes, because init takes one entity type
     * and one array; each list's type is taken from its first element.
     */
    private void saveLog(List<DynamicObject> saveDataList, List<DynamicObject> updateDataList) {
        try {
            if (saveDataList.size() > 0) {
                modifyDirtyManager.init(saveDataList.get(0).getDynamicObjectType(), saveDataList.toArray(new DynamicObject[saveDataList.size()]), "save");
                modifyDirtyManager.batchInsertLog(saveDataList.toArray(new DynamicObject[saveDataList.size()]));
            }

            if (updateDataList.size() > 0) {
                modifyDirtyManager.init(updateDataList.get(0).getDynamicObjectType(), updateDataList.toArray(new DynamicObject[updateDataList.size()]), "save");
                modifyDirtyManager.batchInsertLog(updateDataList.toArray(new DynamicObject[updateDataList.size()]));
            }
        } catch (Exception exception) {
            LOGGER.error("report_saveLog_error: ", exception);
        }
    }

    /**
     * Runs the four top-level validators in turn, each with its own sheet's logger and both data
     * maps.
     */
    private void validateData(Map<String, List<DynamicObject>> allPreData, Map<String, List<DynamicObject>> allExistData) {
        analyseObjectValidator.validate(2, ctx, HREXPImpEnum.ANALYSEOBJECT, allPreData, importLoggerMap.get(HREXPImpEnum.ANALYSEOBJECT.getNumber()), allExistData);
        busServiceValidator.validate(2, ctx, HREXPImpEnum.BUSISERVICE, allPreData, importLoggerMap.get(HREXPImpEnum.BUSISERVICE.getNumber()), allExistData);
        preIndexValidator.validate(2, ctx, HREXPImpEnum.PREINDEX, allPreData, importLoggerMap.get(HREXPImpEnum.PREINDEX.getNumber()), allExistData);
        reportManageValidator.validate(2, ctx, HREXPImpEnum.REPORTMANAGE, allPreData, importLoggerMap.get(HREXPImpEnum.REPORTMANAGE.getNumber()), allExistData);
    }

    /**
     * Saves every entity list of allPreData inside one new transaction. For each entity number, an
     * imported object that matches a stored record is copied onto it and updated, and the rest are
     * inserted; some child entities also delete stored rows that found no match. Any exception
     * rolls back, marks rows as save failures and is rethrown to fetchBatchQueenData.
     */
    private void saveBatch(Map<String, List<DynamicObject>> allPreData, Map<String, List<DynamicObject>> allExistData, List<HRImpDuplicateData> dataList, ImportContext conf) {
        TXHandle txHandle = TX.requiresNew();
        try {
            // 报表编码和名称
            Map<Long, Map<String, String>> reportNumAndName = getReportNumAndName(allPreData);

            allPreData.entrySet().stream().forEach(entry -> {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
                List<DynamicObject> dynamicObjectList = entry.getValue();
                List<DynamicObject> saveDataList = Lists.newArrayListWithExpectedSize(10);
                List<DynamicObject> updateDataList = Lists.newArrayListWithExpectedSize(10);
                List<Long> deleteDataList = Lists.newArrayListWithExpectedSize(10);
                List<Long> ids = Lists.newArrayListWithExpectedSize(10);

                // Expects allExistData to hold a list for every entity number in allPreData; each
                // imported object is compared with every stored one.
                List<DynamicObject> existDynamicList = allExistData.get(entry.getKey());
                dynamicObjectList.forEach(dynamicObject -> {
                    final boolean[] updateFlag = {false};

                    existDynamicList.forEach(data -> {
                        // Report pre-index links match on both the report id and the pre-index id.
                        // A match only suppresses the insert and adds nothing to updateDataList,
                        // so existing links are left untouched.
                        if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_reportpreindex")) {
                            if (data != null && data.containsProperty("report") && dynamicObject != null && data.getDynamicObject("report") != null
                                    && data.getDynamicObject("report").getLong("id") == dynamicObject.getLong("report") && data.getDynamicObject("preindex").getLong("id") == dynamicObject.getLong("preindex")) {
                                updateFlag[0] = true;
                            }
                        } else if (data != null && dynamicObject != null && data.getLong("id") == dynamicObject.getLong("id")) {
                            // Other entities match on id; the imported values are copied onto the
                            // stored object, and the stored object, not the imported one, is what
                            // gets updated.
                            HRReportDynamicObjectUtils.copy(dynamicObject, data, null, null);
                            updateDataList.add(data);
                            updateFlag[0] = true;
                        }

                    });

                    if (!updateFlag[0]) {
                        // A common sort is inserted once per id even when several imported rows
                        // share it; every other entity inserts all of its unmatched objects.
                        if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_commonsort")) {
                            // 只根据id排除相同数据
                            if (!ids.contains(dynamicObject.getLong("id"))) {
                                saveDataList.add(dynamicObject);
                                ids.add(dynamicObject.getLong("id"));
                            }
                        } else {
                            saveDataList.add(dynamicObject);
                        }
                    }
                });

                //根据条件对数据获取待删除项
                if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjgroupfield")) {
                    // For these child entities, stored rows with no updated counterpart are
                    // deleted: matched by number here, by fieldalias for query fields and by id
                    // for the rest. Example: stored group fields A and B, with only A imported as
                    // an update, leave B to be deleted.
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> HRStringUtils.equalsIgnoreCase(other.getString("number"), data.getString("number")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_calculatefield")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> HRStringUtils.equalsIgnoreCase(other.getString("number"), data.getString("number")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjqueryfield")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> HRStringUtils.equalsIgnoreCase(other.getString("fieldalias"), data.getString("fieldalias")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjsidebar")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> other.getLong("id") == (data.getLong("id")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_anobjpivot")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> other.getLong("id") == (data.getLong("id")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_customsort")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> other.getLong("id") == (data.getLong("id")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                } else if (HRStringUtils.equalsIgnoreCase(entry.getKey(), "hrptmc_reportjump")) {
                    deleteDataList.addAll(existDynamicList.stream().filter(data -> !updateDataList.stream().anyMatch(other -> other.getLong("id") == (data.getLong("id")))).map(data -> data.getLong("id")).collect(Collectors.toSet()));
                }

                if (deleteDataList.size() > 0) {
                    helper.delete(deleteDataList.toArray());
                }

                //处理每张sheet重复导入数据
                checkDuplicateRelateData(conf, entry.getKey(), dataList, saveDataList, updateDataList, allPreData);

                // Deletions were worked out before the duplicate pruning above, so an update
                // pruned there is neither saved nor deleted. Inserts go through SaveServiceHelper
                // and updates through the entity's own helper.
                if (saveDataList.size() > 0) {
                    SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[]{}));
                }
                if (updateDataList.size() > 0) {
                    helper.save(updateDataList.toArray(new DynamicObject[]{}));
                }

                // Counted after saving; this is skipped when the pruning step has already recorded
                // this entity.
                buildDataCount(conf, entry.getKey(), dataList, saveDataList, updateDataList);

                // Change logs are written only for the main form's entity.
                if (HRStringUtils.equalsIgnoreCase(conf.getBillFormId(), entry.getKey())) {
                    saveLog(saveDataList, updateDataList);
                }

                // Runs after the configs are saved: each config is given its imported report's id,
                // number and name before scheduling.
                if ("hrptmc_paramconfig".equals(entry.getKey())) {
                    handleParamConfig(entry, reportNumAndName);
                }
            });
            // 处理覆盖导入
            this.deleteCoverData(allPreData,allExistData);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("report_import_saveBatch_error: ", ex);
            this.handleSaveFailed();
            throw ex;
        } finally {
            // The main form's count is still recorded when it has no list in allPreData, or when
            // the save failed before buildDataCount reached it.
            if (!dataCount.containsKey(conf.getBillFormId())) {
                buildDuplicateCount(conf, conf.getBillFormId(), dataList);
            }
            txHandle.close();
        }
    }

    /**
     * Removes every stored row of any entity that has stored data but no imported list, so an
     * overwrite import leaves such entities empty; it runs inside saveBatch's transaction.
     */
    private void deleteCoverData(Map<String,List<DynamicObject>> allPreData, Map<String,List<DynamicObject>> allExistData){
        allExistData.entrySet().forEach(data->{
            if(!allPreData.containsKey(data.getKey())){
                HRBaseServiceHelper helper = new HRBaseServiceHelper(data.getKey());
                if(data.getValue().size()>0){
                    helper.delete(data.getValue().stream().map(item->item.getLong("id")).toArray());
                }
            }
        });
    }

    /**
     * Acts only when duplicates are being ignored (importtype 1 and a non-empty duplicate list).
     * Related sheets other than the main form then keep only the updates still referenced by
     * imported rows, and the number dropped is recorded as failed in dataCount. The return value
     * is always false.
     */
    private boolean checkDuplicateRelateData(ImportContext conf, String entryNumber, List<HRImpDuplicateData> dataList, List<DynamicObject> saveDataList, List<DynamicObject> updateDataList, Map<String, List<DynamicObject>> allPreData) {
        String importType = (String) conf.getOption().get("importtype");

        //针对每张关联sheet是否忽略重复数据进行统计
        if (HREXPImpEnum.getSheetByNumber(entryNumber) != null && !HRStringUtils.equalsIgnoreCase(conf.getBillFormId(), entryNumber)
                && dataList.size() > 0 && HRStringUtils.equalsIgnoreCase("1", importType)) {
            int sourceCount = updateDataList.size();

            // Analyse objects must first be referenced by an imported report's anobjid; only when
            // that removes nothing are they filtered by the anobj of the imported pre-indexes.
            if (HRStringUtils.equalsIgnoreCase(entryNumber, HREXPImpEnum.ANALYSEOBJECT.getNumber())) {
                List<DynamicObject> reportManageList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
                boolean flag = updateDataList.removeIf(data -> CollectionUtils.isEmpty(reportManageList) || !reportManageList.stream().anyMatch(other -> other.getLong("anobjid") == (data.getLong("id"))));

                if (!flag) {
                    List<DynamicObject> preIndexList = allPreData.get(HREXPImpEnum.PREINDEX.getNumber());
                    updateDataList.removeIf(data -> CollectionUtils.isEmpty(preIndexList) || !preIndexList.stream().anyMatch(other -> other.getLong("anobj") == (data.getLong("id"))));
                }
            } else if (HRStringUtils.equalsIgnoreCase(entryNumber, HREXPImpEnum.PREINDEX.getNumber())) {
                // A pre-index survives only if a report pre-index link ties it to an imported
                // report; when several links exist, whichever one is found first is used.
                List<DynamicObject> reportManageList = allPreData.get(HREXPImpEnum.REPORTMANAGE.getNumber());
                List<DynamicObject> preIndexList = allPreData.get("hrptmc_reportpreindex");

                updateDataList.removeIf(data -> {
                    // 查找该指标关联的报表
                    Long reportId = CollectionUtils.isEmpty(preIndexList) ? null : preIndexList.stream()
                            .filter(preIndex -> data.getLong("id") == preIndex.getLong("preindex"))
                            .map(preIndex -> preIndex.getLong("report")).findAny().orElse(null);
                    return CollectionUtils.isEmpty(reportManageList) || reportId == null
                            || !reportManageList.stream().anyMatch(other -> other.getLong("id") == reportId);
                });
            } else if (HRStringUtils.equalsIgnoreCase(entryNumber, HREXPImpEnum.BUSISERVICE.getNumber())) {
                List<DynamicObject> preIndexList = allPreData.get(HREXPImpEnum.PREINDEX.getNumber());
                updateDataList.removeIf(data -> CollectionUtils.isEmpty(preIndexList) ||
                        !preIndexList.stream().anyMatch(other -> other.getLong("service") == (data.getLong("id"))));
            }

            // Example: 5 updates with 2 left give failed 3 and total equal to the inserts plus 2
            // plus 3.
            if (sourceCount != updateDataList.size()) {
                ReportImportDetailVo vo = new ReportImportDetailVo();
                vo.setEntryNumber(entryNumber);
                vo.setInsertSucceed(saveDataList.size());
                vo.setUpdateSucceed(updateDataList.size());
                vo.setFailed(sourceCount - updateDataList.size());
                vo.setErrMsg(ResManager.loadKDString("重复数据忽略", "HReportImportPlugin_5", "hrmp-hrptmc-business", new Object[0]));
                vo.setTotal(vo.getFailed() + vo.getInsertSucceed() + vo.getUpdateSucceed());
                dataCount.put(entryNumber, vo);
            }
        }

        return false;
    }

    /**
     * Fallback count for the main form. With duplicates ignored, it reports them as failed and
     * total equals that count; otherwise every count is zero.
     */
    private void buildDuplicateCount(ImportContext conf, String entryNumber, List<HRImpDuplicateData> dataList) {
        if (HREXPImpEnum.getSheetByNumber(entryNumber) != null) {
            ReportImportDetailVo vo = new ReportImportDetailVo();
            vo.setEntryNumber(entryNumber);
            String importType = (String) conf.getOption().get("importtype");
            if (HRStringUtils.equalsIgnoreCase(conf.getBillFormId(), entryNumber) && dataList.size() > 0 && HRStringUtils.equalsIgnoreCase("1", importType)) {
                vo.setFailed(dataList.size());
                vo.setErrMsg(ResManager.loadKDString("重复数据忽略", "HReportImportPlugin_5", "hrmp-hrptmc-business", new Object[0]));
            }
            vo.setTotal(vo.getFailed());
            dataCount.put(entryNumber, vo);
        }
    }

    /**
     * Records inserts and updates for a known sheet unless pruning already did so; for the main
     * form with duplicates ignored, the duplicate count is added as failed. Example: 3 inserts, 2
     * updates and 4 duplicates give total 9.
     */
    private void buildDataCount(ImportContext conf, String entryNumber, List<HRImpDuplicateData> dataList, List<DynamicObject> saveDataList, List<DynamicObject> updateDataList) {
        if (HREXPImpEnum.getSheetByNumber(entryNumber) != null && !dataCount.containsKey(entryNumber)) {
            ReportImportDetailVo vo = new ReportImportDetailVo();
            vo.setEntryNumber(entryNumber);
            vo.setInsertSucceed(saveDataList.size());
            vo.setUpdateSucceed(updateDataList.size());
            String importType = (String) conf.getOption().get("importtype");
            if (HRStringUtils.equalsIgnoreCase(conf.getBillFormId(), entryNumber) && dataList.size() > 0 && HRStringUtils.equalsIgnoreCase("1", importType)) {
                vo.setFailed(dataList.size());
                vo.setErrMsg(ResManager.loadKDString("重复数据忽略", "HReportImportPlugin_5", "hrmp-hrptmc-business", new Object[0]));
            }
            vo.setTotal(vo.getFailed() + vo.getInsertSucceed() + vo.getUpdateSucceed());
            dataCount.put(entryNumber, vo);
        }
    }

    /**
     * A non-empty cache value under IMPT_SUSPEND_, the form id and the log id means the import was
     * asked to stop; the value is read afresh at each check.
     */
    private String getSuspendKey(ImportContext conf) {
        IAppCache appCache = AppCache.get("HRPTMC");
        String key = "IMPT_SUSPEND_" + conf.getBillFormId() + "_" + conf.getLogId();
        return appCache.get(key, String.class);
    }

    /**
     * Pulls rows until the file is fully parsed and the queue is empty, handing each batch to
     * importBatchData. It also returns on a suspend key, or once six polls in a row have each
     * waited 10 seconds and brought nothing, about a minute of silence.
     */
    private void drainData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ, int timeout
            , Map<String, List<DynamicObject>> allPreData, Set<Object> allCorrectDataSet, int batchId, List<HRImpDuplicateData> dataList) throws Exception {
        while (!conf.isResolveComplete(url) || !dataQ.isEmpty()) {
            if (timeout > 5 || HRStringUtils.isNotEmpty(this.getSuspendKey(conf))) {
                return;
            }

            int lastLeftCount;
            // rowDatas is new on every pass, so lastLeftCount is 0 and needCount is always 500.
            List<ImportBillData> rowDatas = new ArrayList<>();
            lastLeftCount = rowDatas.size();
            int needCount = 500 - lastLeftCount;

            if (rowDatas.isEmpty() && needCount > 0) {
                // Waits up to 10 seconds for the first row, then drains up to 500 more without
                // waiting, so a batch holds at most 501 rows before empty ones are dropped.
                ImportBillData rowdata = dataQ.poll(10L, TimeUnit.SECONDS);
                if (rowdata != null && !rowdata.isEmpty()) {
                    rowDatas.add(rowdata);
                    dataQ.drainTo(rowDatas, needCount);
                    rowDatas.removeIf(ImportBillData::isEmpty);
                } else if (rowDatas.isEmpty()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(conf.getBillFormId() + "...read...null");
                    }
                    timeout++;
                    continue;
                }
            }
            timeout = 0;
            if (rowDatas.size() > 0) {
                importBatchData(conf.getBillFormId(), rowDatas, conf.getOption(), allPreData, allCorrectDataSet, batchId, dataList);
                batchId++;
            }
            rowDatas.clear();
        }
    }

    @NotNull
    private List<HRImpDuplicateData> parseDuplicateData(ImportContext conf) {
        List<HRImpDuplicateData> dataList = Lists.newArrayListWithExpectedSize(10);
        if (conf.getOption().containsKey("duplicateDataSet")) {
            JSONArray duplicateDataSet = (JSONArray) conf.getOption().get("duplicateDataSet");
            dataList = duplicateDataSet.stream().map(obj -> (HRImpDuplicateData) SerializationUtils.fromJsonString(((JSON) obj).toJSONString(), HRImpDuplicateData.class)).collect(Collectors.toList());
        }
        return dataList;
    }

    private void importBatchData(String billFormId, List<ImportBillData> rowdatas, Map<String, Object> option, Map<String, List<DynamicObject>> allPreData, Set<Object> allCorrectDataSet, int batchId, List<HRImpDuplicateData> dataList) throws Exception {
        // A leading errCode row, queued by resolveExcel on failure, aborts the whole import with
        // its message.
        if (rowdatas.get(0).getData().containsKey("errCode")) {
            throw new Exception((String) rowdatas.get(0).getData().get("errCode"));
        }

        String importType = (String) option.get("importtype");

        for (ImportBillData billData : rowdatas) {
            JSONObject rowJson = billData.getData();
            // Each row carries its row number, its sheet number and the cell values under data;
            // number is the key that duplicate checking compares.
            int rowNum = rowJson.getIntValue("rownum");
            String sheetNum = rowJson.getString("sheetNum");

            JSONObject rowData = rowJson.getJSONObject("data");
            String dataNumber = rowData.getString("number");

            //取得对应sheet对应的导入对象
            ImportLogger importLogger = importLoggerMap.get(sheetNum);
            HREXPImpEnum impEnum = HREXPImpEnum.getByNumber(sheetNum);

            //重复数据忽略
            if (HRStringUtils.equalsIgnoreCase(sheetNum, billFormId) && (checkDuplicateImport(importType, dataList, rowNum, dataNumber, importLogger, allCorrectDataSet)))
                continue;

            // If getByNumber yields null for a sheet number, requireNonNull throws and the whole
            // batch fails.
            switch (Objects.requireNonNull(impEnum)) {
                case ANALYSEOBJECT:
                    analyseService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case BUSISERVICE:
                    busImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case PREINDEX:
                    indexImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case REPORTMANAGE:
                    manageImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case QUERYFIELD:
                    queryFieldImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case CUSTOMSORT:
                    customSortImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                case WORKREPORT:
                    workSheetImportService.build(rowNum, impEnum, rowData, importLogger, allPreData, (Long) ctx.getLogId());
                    break;
                default:
                    continue;
            }
        }
        if (isFailed(allCorrectDataSet)) {
            return;
        }
    }

    //重复导入报错忽略
    private boolean checkDuplicateImport(String importType, List<HRImpDuplicateData> dataList, int rowNum, String dataNumber, ImportLogger importLogger, Set<Object> allCorrectDataSet) {
        // Applies only with importtype 1 and a non-empty duplicate list. A row whose number equals
        // a duplicate's distNumber, ignoring case, is logged as ignored, and its row number goes
        // into allCorrectDataSet so that isFailed does not count it.
        if (dataList.size() > 0 && HRStringUtils.equalsIgnoreCase("1", importType)) {
            if (dataList.stream().anyMatch(data -> HRStringUtils.equalsIgnoreCase(data.getDistNumber(), dataNumber))) {
                String msg = String.format(ResManager.loadKDString("忽略导入:%s。", "HReportImportPlugin_1", "hrmp-hrptmc-business", new Object[0]), dataNumber);
                importLogger.log(rowNum, msg);
                allCorrectDataSet.add(rowNum);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports progress as the share of rows that are done: delRows plus logged rows, over the
     * total of all sheets. A rounded 100 is sent as 99, so only importData's final call reports
     * completion. Example: 199 of 200 rounds to 100 and is sent as 99, while 50 of 200 gives 25.
     */
    public static void feedbackProgressDealWith(ImportContext conf, Map<String, ImportLogger> importLoggerMap) {
        if (importLoggerMap == null || importLoggerMap.size() == 0)
            return;

        int failNum = 0;
        int total = 0;
        int done = 0;
        for (Map.Entry<String, ImportLogger> loggerEntry : importLoggerMap.entrySet()) {
            ImportLogger logger = loggerEntry.getValue();
            failNum += logger.getLogCache().size();
            total += logger.getTotal();
            done += logger.getDelRows().size() + logger.getLogCache().size();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format(Locale.ROOT, "----import %s --batch", logger.getSrcFile()));
            }
        }
        int result = 0;
        if (total != 0) {
            result = Math.round(done * 1.0F / total * 100.0F);
        }
        conf.feedbackProgress(result == 100 ? 99 : result, total, failNum);
        LOGGER.info(String.format(Locale.ROOT, "--batch--succeed=%d--failed=%d", total - failNum, failNum));
    }

    /**
     * Rereads the uploaded file with the failed-sheet handler; any error goes to the url's logger
     * on row 0 instead of propagating.
     */
    private void outputFailedData(String url, ImportLogger importLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            ExcelReader excelReader = new ExcelReader();
            try (InputStream in = service.getInputStream(url)) {
                excelReader.read(in, new HReportImportFailedSheetHandler(ctx, importLogger, service, importLoggerMap));
            }
        } catch (Exception e) {
            importLogger.log(0, e);
        }
    }

    /**
     * True when any sheet has more logged rows than there are ignored duplicates, and each sheet
     * is compared with the total across all sheets. Example: 3 logged rows with 3 ignored is no
     * failure, but 4 logged rows is.
     */
    private boolean isFailed(Set<Object> allCorrectDataSet) {
        boolean isFailed = false;
        for (Map.Entry<String, ImportLogger> entry : importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            if (logger.getLogCache().size() > 0 && logger.getLogCache().size() > allCorrectDataSet.size()) {
                isFailed = true;
                break;
            }
        }
        return isFailed;
    }

    /**
     * Row numbers run from 2 to total + 1, so with total 3 the rows checked are 2, 3 and 4; only
     * rows with no log yet get the generic import error.
     */
    private void handleFailed() {
        importLoggerMap.forEach((key, importLogger) -> {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
            for (int i = 2; i < importLogger.getTotal() + 2; i++) {
                if (logCache.get(i) == null || logCache.get(i).isEmpty()) {
                    importLogger.log(i, ResManager.loadKDString("导入异常", "HReportImportPlugin_7", "hrmp-hrptmc-business", new Object[0]));
                }
            }
        });
    }

    /**
     * Same sweep as handleFailed but with the save error message; rows already logged keep their
     * own message.
     */
    private void handleSaveFailed() {
        importLoggerMap.forEach((key, importLogger) -> {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = importLogger.getLogCache();
            for (int i = 2; i < importLogger.getTotal() + 2; i++) {
                if (logCache.get(i) == null || logCache.get(i).isEmpty()) {
                    importLogger.log(i, ResManager.loadKDString("保存数据异常", "HReportImportPlugin_6", "hrmp-hrptmc-business", new Object[0]));
                }
            }
        });
    }

    /**
     * Hands the param configs to ReportParConfSchService for scheduling.
     */
    private void handleSchedule(DynamicObject[] dyn) {
        ReportParConfSchService service = new ReportParConfSchService();
        service.handleSchedule(dyn);
    }

    /**
     * Maps each imported report's id to its number and name; the map is empty when no reports were
     * imported.
     */
    private Map<Long, Map<String, String>> getReportNumAndName(Map<String, List<DynamicObject>> allPreData) {
        Map<Long, Map<String, String>> reportNumAndName;
        // 报表清单列表
        List<DynamicObject> reportManageList = allPreData.get("hrptmc_reportmanage");
        if (!CollectionUtils.isEmpty(reportManageList)) {
            reportNumAndName = Maps.newHashMapWithExpectedSize(reportManageList.size());
            for (DynamicObject dynamicObject : reportManageList) {
                Map<String, String> numAndName = Maps.newHashMapWithExpectedSize(2);
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                numAndName.put("number", number);
                numAndName.put("name", name);
                reportNumAndName.put(dynamicObject.getLong("id"), numAndName);
            }
        } else {
            reportNumAndName = Maps.newHashMap();
        }
        return reportNumAndName;
    }

    /**
     * Each param config whose report was imported gets a new reportmanage object, carrying that
     * report's id, number and name, in place of its report value; the others are left as they are.
     * All configs are then passed to scheduling.
     */
    private void handleParamConfig(Map.Entry<String, List<DynamicObject>> entry,
                                   Map<Long, Map<String, String>> reportNumAndName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hrptmc_reportmanage");
        for (DynamicObject dynamicObject : entry.getValue()) {
            long rptId = dynamicObject.getLong("report");
            Map<String, String> numAndNameMap = reportNumAndName.get(rptId);
            if (numAndNameMap != null) {
                DynamicObject rpt = (DynamicObject) type.createInstance();
                rpt.set("id", rptId);
                rpt.set("number", numAndNameMap.get("number"));
                rpt.set("name", numAndNameMap.get("name"));
                dynamicObject.set("report", rpt);
            }
        }
        this.handleSchedule(entry.getValue().toArray(new DynamicObject[]{}));
    }
}
