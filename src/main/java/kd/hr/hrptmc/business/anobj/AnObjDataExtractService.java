/*
 * Works out database index column sets for an analysis object's extracted table, and manages that
 * object's extraction config, scheduler job and plans. Index sets come from the reports bound to
 * the object. Filter indexes are collected first, then each work page's row and column dimensions.
 * Each new set is checked against every set already kept. Report field aliases become table column
 * names through the field map list passed in. For scheduling, createScheduleJob supplies the job
 * whose id saveSchedulePlan gives its plans. saveSchedulePlan writes the plan ids back onto the
 * config bo, so saveAnObjExtractConfig must run after it for those ids to be stored.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.constant.dataextract.AnObjExtractConstants;
import kd.hr.hrptmc.common.model.dataextract.AnObjExtractConfigBo;

public class AnObjDataExtractService implements AnalyseObjectConstants, AnObjExtractConstants {

    private final HRBaseServiceHelper extractHelper;
    private final HRBaseServiceHelper storeFieldMapHelper;
    /**
     * Lazily created shared instance. The field is volatile so the double-checked locking in
     * getInstance never hands another thread a partly constructed object.
     */
    private static volatile AnObjDataExtractService service = null;

    private static final Log LOGGER = LogFactory.getLog(AnObjDataExtractService.class);

    /**
     * The two helpers are the only instance state: one for the per-object extraction config entity
     * and one for the stored field mapping entity.
     */
    private AnObjDataExtractService() {
        extractHelper = new HRBaseServiceHelper("hrptmc_anobjextract");
        storeFieldMapHelper = new HRBaseServiceHelper("hrptmc_anobjfieldmap");
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each building an instance.
     */
    public static AnObjDataExtractService getInstance() {
        if(service == null) {
            synchronized (AnObjDataExtractService.class) {
                if(service == null) {
                    service = new AnObjDataExtractService();
                }
            }
        }
        return service;
    }

    /**
     * Returns index name mapped to an ordered list of table column names. Only report fields that
     * appear in metaFieldMapList can become index columns. Filters are collected before row and
     * column layouts. So if a row layout yields exactly the same columns as a filter index, it is
     * dropped rather than stored twice.
     */
    public Map<String, List<String>> getReportsTableIndexes(long anObjId, String tableName, List<RptMetaFieldMap> metaFieldMapList) {
        Map<String, List<String>> indexFieldsMap = Maps.newHashMapWithExpectedSize(16);
        // 查出所有报表信息(报表id)
        HRBaseServiceHelper rptHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObjectCollection reportDys = rptHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("anobjid", "=", anObjId)});
        List<Long> reportIds = reportDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 字段设置
        Map<String, RptMetaFieldMap> fieldMap = metaFieldMapList.stream().collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias, Function.identity(), (k1, k2) -> k1));
        // 报表的过滤条件
        collectReportFiltersIndexFields(tableName, reportIds, indexFieldsMap, fieldMap);

        // 报表的每行维度和每列维度
        collectReportRowColIndexFields(tableName, reportIds, indexFieldsMap, fieldMap);
        // An empty column list passes the duplicate check the first time, because no earlier list
        // matches it. Later empty lists are rejected as duplicates of that one. This line removes
        // it, so an index name with no columns never reaches the caller.
        indexFieldsMap.entrySet().removeIf(map -> map.getValue().isEmpty());
        LOGGER.info("AnObjDataExtractService.getReportsTableIndexes anObjId: {}, indexFieldsMap: {}", anObjId, indexFieldsMap);
        return indexFieldsMap;
    }

    /**
     * 报表的每行维度和每列维度
     */
    private void collectReportRowColIndexFields(String tableName, List<Long> reportIds, Map<String, List<String>> resultMap, Map<String, RptMetaFieldMap> fieldMap) {
        // 报表锁定行列字段、行列组信息
        HRBaseServiceHelper workPageHelper = new HRBaseServiceHelper("hrptmc_workreport");
        // Loads every work page of the given reports, then groups them by report id. One report
        // can contribute several row and column indexes, one pair per work page.
        DynamicObject[] workPageDys = workPageHelper.query("row, column, rptmanage", new QFilter[]{new QFilter("rptmanage", "in", reportIds)});
        Map<Long, List<DynamicObject>> workPageDyMap = Arrays.stream(workPageDys).collect(Collectors.groupingBy(workPageDy -> workPageDy.getDynamicObject("rptmanage").getLong("id")));
        // The row and column counters are shared by all reports and only advance when an index is
        // kept. Names therefore run IDX_ROW_<table>_0, _1, … with no gaps or repeats across
        // reports.
        String rowIndexNamePrefix = "IDX_ROW_";
        AtomicInteger rowCount = new AtomicInteger();
        String colIndexNamePrefix = "IDX_COL_";
        AtomicInteger colCount = new AtomicInteger();
        workPageDyMap.forEach((reportId, workPageDyList) -> {
            for (DynamicObject workPageDy : workPageDyList) {
                List<String> rowIndexFields = Lists.newArrayListWithCapacity(10);
                //1.收集行
                String rowStr = workPageDy.getString("row");
                List<RowFieldInfo> rows = Lists.newArrayListWithCapacity(10);
                // A blank row setting leaves rows empty. The resulting empty column list is
                // removed at the end of getReportsTableIndexes.
                if (HRStringUtils.isNotEmpty(rowStr)) {
                    rows = SerializationUtils.fromJsonStringToList(rowStr, RowFieldInfo.class);
                }
                for (RowFieldInfo row : rows) {
                    // 行组
                    String sort = row.getGroupName().getSort();
                    // A row group joins the index only when it has a sort set. Unsorted groups and
                    // fields do not add columns.
                    if (sort != null) {
                        addIndexField(rowIndexFields, row.getGroupName().getNumber(), fieldMap);
                    }
                    // 行维度
                    List<FieldInfo> fields = row.getFields();
                    if (fields != null && !fields.isEmpty()) {
                        // 遍历行维度字段和子维度字段(跳过type为0的字段)，sort不为null的字段加入索引
                        recursive(fields, field -> {
                            if (field.getSort() != null) {
                                addIndexField(rowIndexFields, field.getNumber(), fieldMap);
                            }
                        });
                    }
                }
                // 不存在相同字段的索引时保存行索引数据
                if (resultMap.values().stream().noneMatch(list ->
                        new HashSet<>(list).containsAll(rowIndexFields) && list.size() == rowIndexFields.size())) {
                    // Reached only when no kept list has the same size and contains every one of
                    // these columns. addIndexField keeps each list free of repeats, so this means
                    // an equal set in any order. For example, existing [a, b] blocks a new [b, a].
                    String indexName = rowIndexNamePrefix + tableName + "_" + rowCount.getAndIncrement();
                    resultMap.put(indexName, rowIndexFields);
                }
                // 2.收集列
                List<String> colIndexFields = Lists.newArrayListWithCapacity(10);
                // Unlike rows, which are groups holding fields, the column setting is a flat list
                // of fields, each of which may have nested child fields.
                String colStr = workPageDy.getString("column");
                List<FieldInfo> cols = Lists.newArrayListWithCapacity(10);
                if (HRStringUtils.isNotEmpty(colStr)) {
                    cols = SerializationUtils.fromJsonStringToList(colStr, FieldInfo.class);
                }
                for (FieldInfo colField : cols) {
                    // The top-level column field is checked for a sort directly, without the type
                    // "0" test that recursive applies to its children.
                    String sort = colField.getSort();
                    if (sort != null) {
                        addIndexField(colIndexFields, colField.getNumber(), fieldMap);
                    }
                    List<FieldInfo> fields = colField.getFields();
                    if (fields != null && !fields.isEmpty()) {
                        // 遍历列维度字段和子维度字段(跳过type为0的字段)，sort不为null的字段加入索引
                        recursive(fields, field -> {
                            if (field.getSort() != null) {
                                addIndexField(colIndexFields, field.getNumber(), fieldMap);
                            }
                        });
                    }
                }
                // 不存在相同字段的索引时保存列索引数据
                if (resultMap.values().stream().noneMatch(list ->
                        new HashSet<>(list).containsAll(colIndexFields) && list.size() == colIndexFields.size())) {
                    // Uses its own counter, so row and column names are numbered separately, e.g.
                    // IDX_ROW_t_0 and IDX_COL_t_0 can both exist.
                    String indexName = colIndexNamePrefix + tableName + "_" + colCount.getAndIncrement();
                    resultMap.put(indexName, colIndexFields);
                }
            }
        });
    }

    /**
     * 递归遍历维度字段和子维度字段，type等于0的字段不交给consumer处理
     */
    private void recursive(List<FieldInfo> fields, Consumer<FieldInfo> consumer) {
        // Ends the recursion on a null or empty child list, so leaf fields need no special
        // handling.
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (FieldInfo children : fields) {
            // Writing the constant first means a field with a null type is still passed to the
            // consumer. Only an exact "0" is skipped.
            if (!"0".equals(children.getType())) {
                consumer.accept(children);
            }
            if (CollectionUtils.isNotEmpty(children.getFields())) {
                recursive(children.getFields(), consumer);
            }
        }
    }

    /**
     * 报表的过滤条件
     */
    private void collectReportFiltersIndexFields(String tableName, List<Long> reportIds, Map<String, List<String>> resultMap, Map<String, RptMetaFieldMap> fieldMap) {
        // 报表过滤条件
        HRBaseServiceHelper filterHelper = new HRBaseServiceHelper("hrptmc_filter");
        // Loads every filter of the given reports, then groups them by report. Each report yields
        // at most one filter index.
        DynamicObject[] filterDys = filterHelper.query("anobjfield, groupdate, begindate, enddate, splitdate, isgroupfield, groupfield, ismust, rptmanage", new QFilter[]{new QFilter("rptmanage", "in", reportIds)});
        Map<Long, List<DynamicObject>> filterDyMap = Arrays.stream(filterDys).collect(Collectors.groupingBy(filterDy -> filterDy.getDynamicObject("rptmanage").getLong("id")));
        String indexNamePrefix = "IDX_FILTER_";
        AtomicInteger count = new AtomicInteger();
        // 按报表遍历过滤条件
        filterDyMap.forEach((reportId, filterDyList) -> {
            List<String> filterIndexFields = Lists.newArrayListWithCapacity(10);
            // 必须输入的过滤条件
            List<DynamicObject> mustInputFilterDys = filterDyList.stream().filter(filterDy -> filterDy.getBoolean("ismust")).collect(Collectors.toList());
            if (!mustInputFilterDys.isEmpty()) {
                for (DynamicObject filterDy : mustInputFilterDys) {
                    // 过滤参数
                    if (filterDy.getBoolean("isgroupfield")) {
                        DynamicObject groupFieldDy = filterDy.getDynamicObject("groupfield");
                        if (groupFieldDy != null) {
                            addIndexField(filterIndexFields, groupFieldDy.getString("number"), fieldMap);
                        }
                    } else {
                        // groupdate为1时取开始日期和结束日期字段
                        if (HRStringUtils.equals(filterDy.getString("groupdate"), "1")) {
                            DynamicObject startDateDy = filterDy.getDynamicObject("begindate");
                            if (startDateDy != null) {
                                addIndexField(filterIndexFields, startDateDy.getString("fieldalias"), fieldMap);
                            }
                            DynamicObject endDateDy = filterDy.getDynamicObject("enddate");
                            if (endDateDy != null) {
                                addIndexField(filterIndexFields, endDateDy.getString("fieldalias"), fieldMap);
                            }
                        } else {
                            // 其他情况取过滤字段
                            DynamicObject fieldDy = filterDy.getDynamicObject("anobjfield");
                            if (fieldDy != null) {
                                addIndexField(filterIndexFields, fieldDy.getString("fieldalias"), fieldMap);
                            }
                        }
                    }
                }
            } else {
                // 取第一个行政组织名称或编码字段
                filterDyList.stream().filter(filterDy -> {
                    DynamicObject fieldDy = filterDy.getDynamicObject("anobjfield");
                    if (fieldDy != null) {
                        // 类型
                        String complexType = fieldDy.getString("complextype");
                        // 字段别名
                        String fieldAlias = fieldDy.getString("fieldalias");
                        // With no mandatory filters, the first filter qualifies if its field has
                        // the admin-organization complex type and an alias ending in ".name" or
                        // ".number". For example, "org.number" qualifies. Only that one field goes
                        // into the index.
                        return HRStringUtils.equals(FieldComplexType.ADMIN_ORG.getValue(), complexType) && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"));
                    }
                    return false;
                }).findFirst().ifPresent(filterDy -> addIndexField(filterIndexFields, filterDy.getDynamicObject("anobjfield").getString("fieldalias"), fieldMap));
            }
            // 不存在相同字段的索引时保存过滤索引数据
            if (resultMap.values().stream().noneMatch(list ->
                    new HashSet<>(list).containsAll(filterIndexFields) && list.size() == filterIndexFields.size())) {
                // Filter indexes are named IDX_FILTER_<table>_n. n is shared by all reports and
                // only advances when a set is kept.
                String indexName = indexNamePrefix + tableName + "_" + count.getAndIncrement();
                resultMap.put(indexName, filterIndexFields);
            }
        });
    }

    /**
     * 将字段别名对应的表字段名加入索引字段
     */
    private void addIndexField(List<String> filterIndexes, String fieldAlias, Map<String, RptMetaFieldMap> fieldMap) {
        // Turns an alias into its table column name and appends it in call order, which becomes
        // the index column order. Unmapped aliases and columns already in the list are ignored.
        RptMetaFieldMap rptMetaFieldMap = fieldMap.get(fieldAlias);
        if (rptMetaFieldMap != null && !filterIndexes.contains(rptMetaFieldMap.getTableFieldName())) {
            filterIndexes.add(rptMetaFieldMap.getTableFieldName());
        }
    }

    /**
     * 报表自定义排序同步配置
     */
    public Map<String, Map<Long, Set<String>>> getReportCustomSortSyncMsg() {
        // Builds a map with the single key "hros:hrom", holding report id → set with the entity
        // number of that report's analysis object. For example, object 5 with entity "e5" and
        // custom-sorted report 9 gives {hros:hrom={9=[e5]}}. Any failure is logged and an empty
        // map is returned.
        Map<String, Map<Long, Set<String>>> customSortSyncMsg = Maps.newHashMapWithExpectedSize(1);
        try {
            // Only objects with extraction switched on and an entity configured can contribute
            // reports.
            Map<Long, String> anObjEntityMap = getAllExtractConfigAnObjIds();
            Map<Long, Long> configCustomSortReports = getConfigCustomSortReports(anObjEntityMap.keySet());
            Map<Long, Set<String>> reportMap = Maps.newHashMapWithExpectedSize(configCustomSortReports.size());
            configCustomSortReports.forEach((reportId, anObjId) -> {
                Set<String> entityNums = Sets.newHashSetWithExpectedSize(1);
                entityNums.add(anObjEntityMap.get(anObjId));
                reportMap.put(reportId, entityNums);
            });
            // 报表自定义排序同步实体
            customSortSyncMsg.put("hros:hrom", reportMap);
        } catch (Exception exception) {
            LOGGER.error("AnObjDataExtractService getReportCustomSortSyncMsg error: ", exception);
        }
        return customSortSyncMsg;
    }

    /**
     * Returns analysis object id → entity number. Blank numbers are filtered in the query and
     * again in memory. Two configs for the same object would make toMap throw
     * IllegalStateException, which the caller's catch turns into an empty result.
     */
    private Map<Long, String> getAllExtractConfigAnObjIds() {
        DynamicObjectCollection anObjConfigCol = extractHelper.queryOriginalCollection("anobj.id, metadatanum", new QFilter[]{
                new QFilter("openextract", "=", Boolean.TRUE),
                new QFilter("metadatanum", "is not null", null),
                new QFilter("metadatanum", "!=", " ")
        });
        // 过滤掉没有实体配置的数据
        return anObjConfigCol.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString("metadatanum")))
                .collect(Collectors.toMap(dy -> dy.getLong("anobj.id"), dy -> dy.getString("metadatanum")));
    }

    /**
     * 获取配置了自定义排序的报表id
     * @return key:reportId, value:anObjId
     */
    private Map<Long, Long> getConfigCustomSortReports(Set<Long> anObjIds) {
        // Returns report id → analysis object id for the given objects' reports that have at least
        // one custom sort record. Reports without one are left out.
        HRBaseServiceHelper reportManageHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        // 查出所有报表信息(报表id)
        DynamicObjectCollection reportCol = reportManageHelper.queryOriginalCollection("id,anobjid", new QFilter[]{
                new QFilter("anobjid", "in", anObjIds)});

        List<Long> reportIds = reportCol.stream().map(reportDy -> reportDy.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper customSortHelper = new HRBaseServiceHelper("hrptmc_customsort");
        DynamicObjectCollection customSortDys = customSortHelper.queryOriginalCollection("rptmanage.id", new QFilter[]{
                new QFilter("rptmanage", "in", reportIds)});
        List<Long> configCustomSortReportIds = customSortDys.stream().map(dy -> dy.getLong("rptmanage.id")).collect(Collectors.toList());
        Map<Long, Long> reportIdMap = Maps.newHashMapWithExpectedSize(reportCol.size());
        for (DynamicObject reportDy : reportCol) {
            long reportId = reportDy.getLong("id");
            // Several custom sort rows for one report just repeat the id in the list, so each
            // report is put at most once.
            if (configCustomSortReportIds.contains(reportId)) {
                reportIdMap.put(reportId, reportDy.getLong("anobjid"));
            }
        }
        return reportIdMap;
    }

    /**
     * False both when the object has no config and when its config has extraction switched off.
     */
    public boolean isAnObjOpenExtractConfig(long anObjId) {
        DynamicObject configDy = extractHelper.queryOriginalOne("openextract", new QFilter("anobj", "=", anObjId));
        return configDy != null && configDy.getBoolean("openextract");
    }

    public AnObjExtractConfigBo getAnObjExtractConfig(long anObjId) {
        // Loads the full config so the reference fields can be read. No config gives null. Missing
        // plan or job references leave those ids unset on the bo.
        DynamicObject configDy = extractHelper.loadDynamicObject(new QFilter("anobj", "=", anObjId));
        if (configDy == null) {
            return null;
        } else {
            AnObjExtractConfigBo anObjExtractConfigBo = new AnObjExtractConfigBo();
            anObjExtractConfigBo.setId(configDy.getLong("id"));
            anObjExtractConfigBo.setAnObjId(anObjId);
            anObjExtractConfigBo.setOpenExtract(configDy.getBoolean("openextract"));
            anObjExtractConfigBo.setExecuteNow(configDy.getBoolean("executenow"));
            anObjExtractConfigBo.setCycle(configDy.getString("cycle"));
            anObjExtractConfigBo.setCronExpr(configDy.getString("cronexpr"));
            DynamicObject planDy = configDy.getDynamicObject("scheplan");
            if (planDy != null) {
                anObjExtractConfigBo.setSchedulePlanId(planDy.getString("id"));
            }
            DynamicObject planLastDy = configDy.getDynamicObject("scheplanlast");
            if (planLastDy != null) {
                anObjExtractConfigBo.setSchedulePlanLastId(planLastDy.getString("id"));
            }
            DynamicObject jobDy = configDy.getDynamicObject("schejob");
            if (jobDy != null) {
                anObjExtractConfigBo.setScheduleJobId(jobDy.getString("id"));
            }
            anObjExtractConfigBo.setMetadataNum(configDy.getString("metadatanum"));
            anObjExtractConfigBo.setRunStatus(configDy.getString("runstatus"));
            return anObjExtractConfigBo;
        }
    }

    /**
     * 获取实体配置，若数据迁移中返回null
     */
    public String getStoreMetadataNumber(long anObjId) {
        // Returns null in three cases: no config, runstatus "1", or extraction switched off. Only
        // then is the stored entity number returned, and it may itself be empty.
        DynamicObject configDy = extractHelper.queryOriginalOne("id, openextract, runstatus, metadatanum", new QFilter("anobj", "=", anObjId));
        if (configDy == null) {
            return null;
        }
        if (HRStringUtils.equals(configDy.getString("runstatus"), "1")) {
            // 数据迁移中，返回null
            return null;
        } else {
            if (configDy.getBoolean("openextract")) {
                return configDy.getString("metadatanum");
            } else {
                return null;
            }
        }
    }

    /**
     * 查询该对象的字段映射关系集合
     */
    public  List<RptMetaFieldMap> queryFieldMapList(long anObjId) {
        // Each stored mapping becomes one RptMetaFieldMap, passing null for the second constructor
        // argument. These entries are what getReportsTableIndexes uses to turn aliases into column
        // names.
        DynamicObject[] dyCol = storeFieldMapHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("anobj", "=", anObjId)});
        List<RptMetaFieldMap> fieldMaps = Lists.newArrayListWithCapacity(dyCol.length);
        for (DynamicObject fieldMapDy : dyCol) {
            String fieldAlias = fieldMapDy.getString("fieldalias");
            String fieldNumber = fieldMapDy.getString("fieldnum");
            String tableFieldName = fieldMapDy.getString("fieldname");
            int fieldLength = fieldMapDy.getInt("fieldlength");
            String fieldControlType = fieldMapDy.getString("controltype");
            String tableFieldType = fieldMapDy.getString("tablefieldtype");
            RptMetaFieldMap rptMetaFieldMapBo = new RptMetaFieldMap(fieldAlias, null, fieldNumber, tableFieldName,
                    fieldLength, fieldControlType, tableFieldType);
            fieldMaps.add(rptMetaFieldMapBo);
        }
        return fieldMaps;
    }

    /**
     * 删除字段映射配置
     */
    public void deleteFieldMapList(long anObjId) {
        // Removes every stored field mapping of the object in one filtered delete.
        storeFieldMapHelper.deleteByFilter(new QFilter[] {new QFilter("anobj", "=", anObjId)});
    }

    /**
     * 保存实体统计配置
     */
    public void saveAnObjExtractConfig(AnObjExtractConfigBo anObjExtractConfig) {
        // A non-null id reloads the existing config; otherwise a new one is created. Every field
        // is then overwritten from the bo. So a null last-day plan id, as set by saveSchedulePlan,
        // clears that reference.
        DynamicObject anObjExtractConfigDy;
        if (anObjExtractConfig.getId() != null) {
            anObjExtractConfigDy = extractHelper.loadSingle(anObjExtractConfig.getId());
        } else {
            anObjExtractConfigDy = extractHelper.generateEmptyDynamicObject();
        }
        anObjExtractConfigDy.set("anobj", anObjExtractConfig.getAnObjId());
        anObjExtractConfigDy.set("cycle", anObjExtractConfig.getCycle());
        anObjExtractConfigDy.set("cronexpr", anObjExtractConfig.getCronExpr());
        anObjExtractConfigDy.set("metadatanum", anObjExtractConfig.getMetadataNum());
        anObjExtractConfigDy.set("runstatus", anObjExtractConfig.getRunStatus());
        // 开启
        anObjExtractConfigDy.set("openextract", anObjExtractConfig.isOpenExtract());
        // 执行数据迁移
        anObjExtractConfigDy.set("executenow", anObjExtractConfig.isExecuteNow());
        // 一般计划
        anObjExtractConfigDy.set("scheplan", anObjExtractConfig.getSchedulePlanId());
        // 最后一天计划
        anObjExtractConfigDy.set("scheplanlast", anObjExtractConfig.getSchedulePlanLastId());
        anObjExtractConfigDy.set("schejob", anObjExtractConfig.getScheduleJobId());
        extractHelper.saveOne(anObjExtractConfigDy);
    }

    /**
     * Registers a business job with a newly generated string id. The analysis object id is passed
     * to the task as the string parameter anObjId. The name and number wrap the object's name and
     * number with "hrptmc_" and "_SKDJ_S". The returned JobInfo's id is the one saveSchedulePlan
     * gives every plan it builds.
     */
    public JobInfo createScheduleJob(long anObjId, String anObjName, String anObjNum) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("hrptmc");
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setName("hrptmc_" + anObjName + "_SKDJ_S");
        jobInfo.setNumber("hrptmc_" + anObjNum + "_SKDJ_S");
        String id = ID.genStringId();
        jobInfo.setId(id);
        jobInfo.setTaskDefineId("408V8JH1AOMP");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        params.put("anObjId", String.valueOf(anObjId));
        jobInfo.setParams(params);
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        proxy.createJob(jobInfo);
        return jobInfo;
    }

    /**
     * Splits a day-of-month list that mixes "L" with other days into two plans, because both are
     * kept as separate plans. For example, "1,15,L" gives the main plan days "1,15" and a second
     * plan, suffixed "_L", day "L". "L" alone or no "L" keeps one plan and deletes any earlier
     * last-day plan. The resulting plan ids are written back onto the config bo.
     */
    public void saveSchedulePlan(AnObjExtractConfigBo anObjExtractConfig, JobInfo jobInfo, String cycle, String cronExpr, String anObjName, String anObjNum) {
        PlanInfo planInfo = generateSchedulePlanInfo(anObjExtractConfig.getSchedulePlanId(), jobInfo, cycle, anObjName, anObjNum);
        CronStruct cronParser = CronStruct.parse(cronExpr);
        // 分割，过滤最后一天
        String dayOfMonth = cronParser.getDayOfMonth();
        List<String> dayNoLast = Lists.newArrayListWithCapacity(10);
        StringBuilder dayLast = new StringBuilder();
        // Only an entry that is exactly "L" goes to the last-day side. dayLast serves only as a
        // flag that at least one such entry was seen.
        Arrays.stream(dayOfMonth.split(",")).forEach(day -> {
            if (HRStringUtils.equals(day, "L")) {
                dayLast.append(day);
            } else {
                dayNoLast.add(day);
            }
        });
        // 该月的某些天，需要配置最后一天
        if (dayLast.length() > 0 && dayNoLast.size() > 0) {
            // 常规天数
            cronParser.setDayOfMonth(String.join(",", dayNoLast));
            // The main plan's cron must be copied here, before the shared parser's day-of-month is
            // overwritten with "L" below. setSchedulePlanCron reads the parser's current state
            // immediately.
            setSchedulePlanCron(planInfo, cronParser);
            // 最后一天
            PlanInfo planInfoLast = generateSchedulePlanInfo(anObjExtractConfig.getSchedulePlanLastId(), jobInfo, cycle, anObjName + "_L", anObjNum + "_L");
            cronParser.setDayOfMonth("L");
            setSchedulePlanCron(planInfoLast, cronParser);
            String planInfoLastId = savePlanInfo(planInfoLast);
            anObjExtractConfig.setSchedulePlanLastId(planInfoLastId);
        } else {
            setSchedulePlanCron(planInfo, cronParser);
            // 删除最后一天计划(最后一天没配置)
            if (HRStringUtils.isNotEmpty(anObjExtractConfig.getSchedulePlanLastId())) {
                deleteSchedulePlan(anObjExtractConfig.getSchedulePlanLastId());
                anObjExtractConfig.setSchedulePlanLastId(null);
            }
        }
        String planInfoId = savePlanInfo(planInfo);
        anObjExtractConfig.setSchedulePlanId(planInfoId);
    }

    /**
     * Reuses the given plan id so savePlanInfo can update rather than duplicate. The plan runs
     * from now until 31 December 2099, since Calendar month 11 is December, and the current time
     * of day is kept.
     */
    private PlanInfo generateSchedulePlanInfo(String planId, JobInfo jobInfo, String cycle, String anObjName, String anObjNum) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setId(planId);
        planInfo.setJobId(jobInfo.getId());
        planInfo.setName("hrptmc_" + anObjName + "_SKDP_S");
        planInfo.setNumber("hrptmc_" + anObjNum + "_SKDP_S");
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(2099, 11, 31);
        planInfo.setStartTime(startCalendar);
        planInfo.setEndTime(endCalendar);
        planInfo.setRepeatMode(getRepeatMode(cycle));
        return planInfo;
    }

    /**
     * Updates only when the id is non-empty and the plan still exists. A blank id, or one whose
     * plan was deleted, creates a new plan. The id returned by the proxy is what callers store.
     */
    private String savePlanInfo(PlanInfo planInfo) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        if(HRStringUtils.isNotEmpty(planInfo.getId()) && scheduleDao.existed(planInfo.getId())) {
            return proxy.updatePlan(planInfo);
        } else {
            return proxy.createPlan(planInfo);
        }
    }

    /**
     * Deletes plans before the job inside a new transaction, skipping blank ids. Any failure marks
     * the transaction for rollback, logs the cause and rethrows as KDBizException, so callers see
     * one error type.
     */
    public void deleteSchedulePlanAndJob(String planId, String planLastId, String jobId) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (HRStringUtils.isNotEmpty(planId)) {
                    deleteSchedulePlan(planId);
                }
                if (HRStringUtils.isNotEmpty(planLastId)) {
                    deleteSchedulePlan(planLastId);
                }
                if (HRStringUtils.isNotEmpty(jobId)) {
                    deleteScheduleJob(jobId);
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw new KDBizException("delete scheduleJob and schedulePlan error.");
            }
        }
    }

    public void deleteSchedulePlan(String planId) {
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.delete(planId);
    }

    public void deleteScheduleJob(String jobId) {
        JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
        jobDao.delete(jobId);
    }

    private void setSchedulePlanCron(PlanInfo planInfo, CronStruct cronParser) {
        planInfo.setCronExpression(cronParser.toString());
        // "?" means unspecified in a cron day field, so it is stored as null instead of as a days
        // or weekdays expression.
        planInfo.setDaysExp(HRStringUtils.equals(cronParser.getDayOfMonth(), "?") ? null : cronParser.getDayOfMonth());
        planInfo.setMonthsExp(cronParser.getMonth());
        planInfo.setWeekdaysExp(HRStringUtils.equals(cronParser.getDayOfWeek(), "?") ? null : cronParser.getDayOfWeek());
    }

    /**
     * "hour", "day", "week" and "month" map to their repeat modes, and any other text gives NONE.
     * A null cycle throws NullPointerException, since switching on a null string does.
     */
    private RepeatModeEnum getRepeatMode(String cycle) {
        RepeatModeEnum repeatMode = RepeatModeEnum.NONE;
        switch (cycle) {
            case "hour":
                repeatMode = RepeatModeEnum.ByHours;
                break;
            case "day":
                repeatMode = RepeatModeEnum.ByDays;
                break;
            case "week":
                repeatMode = RepeatModeEnum.ByWeeks;
                break;
            case "month":
                repeatMode = RepeatModeEnum.ByMonths;
                break;
            default:
                break;
        }
        return repeatMode;
    }
}
