/*
 * Builds "common sort" rows for reports. For each report it collects the base-data entity fields
 * used in common sorting and reads each entity's table ordered by that field, once per enabled
 * language for multilingual text and combo fields. The resulting orders become rows of (id,
 * sort-field definition id, long value, string value, index). getWaitSyncRptPk chooses between all
 * reports and a single report, and the inherited execute then calls doSync once per database
 * route. Per-entity orders accumulate in sortDataMap across those calls, so later routes reuse
 * lists already loaded. Rows are written through syncDataToDb, which truncates the table in full
 * mode or deletes only the affected definitions in single-report mode.
 */
package kd.hr.hrptmc.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.ReportManageService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 报表通用排序数据同步任务类
 */
public class ReportCommonSortDataSyncTask extends ReportSortDataSyncAbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ReportCommonSortDataSyncTask.class);

    /**
     * Reads hrptmc_commonsort, the sort-field definitions whose id, entity, field, value type and
     * locale drive genSortData.
     */
    private final HRBaseServiceHelper commonSortHelper = new HRBaseServiceHelper("hrptmc_commonsort");

    /**
     * Enabled language numbers, loaded once per task instance by getLangNumSet.
     */
    private Set<String> langNumSet;

    /**
     * Starts true and is set false by getWaitSyncRptPk when a single report id is passed; doSync
     * then builds a targeted delete set instead of letting syncDataToDb truncate the table.
     */
    private boolean fullSync = true;

    // 按实体处理 实体-字段-数据ID list
    private final Map<String, Map<String, List<Object>>> sortDataMap = new HashMap<>(16);

    /**
     * Only a positive Long under "rptmanage" selects one report. Any other value falls back to
     * every report from ReportSortService: absent, zero, negative or a String such as "1001". For
     * example, {"rptmanage": 1001L} returns {1001} and clears fullSync.
     */
    @Override
    protected Set<Long> getWaitSyncRptPk(Map<String, Object> map) {
        Object rptManage = map.get("rptmanage");
        Set<Long> rtpPkSet = new HashSet<>(16);
        if (rptManage instanceof Long && ((Long) rptManage) > 0) {
            Long rtpPk = (Long) rptManage;
            rtpPkSet.add(rtpPk);
            this.fullSync = false;
        } else {
            ReportSortService reportSortService = new ReportSortService();
            rtpPkSet = reportSortService.getAllRptPkSet();
        }
        return rtpPkSet;
    }

    /**
     * Works in three phases: collect entity to fields from each report's common sort fields, load
     * the sort orders per entity, then load the definitions for those entities, turn them into
     * rows and write them. A failing report or entity is logged and skipped, so the others still
     * sync.
     */
    @Override
    protected void doSync(DBRoute dbRoute, Map<Long, Set<String>> rptFieldMap, String bizSortTable) {
        // 待同步的基础资料实体字段及排序字段id信息
        Map<String, Set<String>> entityFieldsMap = new HashMap<>(16);
        // Only the report ids are used here; the field sets held as map values are not read.
        Set<Long> rptPKSet = rptFieldMap.keySet();
        for (Long rtpPk : rptPKSet) {
            try {
                DynamicObjectCollection commonSortField = ReportManageService.getCommonSortAndFieldSortField(rtpPk);
                for (DynamicObject dynamicObject : commonSortField) {
                    String entityNumber = dynamicObject.getString("entitynumber");
                    if (HRStringUtils.isEmpty(entityNumber)) {
                        continue;
                    }
                    // Entities without metadata are skipped because their table and properties
                    // cannot be resolved.
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    if (dataEntityType == null) {
                        continue;
                    }
                    String fieldType = dynamicObject.getString("fieldtype");
                    // 同库基础资料数据单独关联排序
                    if ("basedata".equals(fieldType) && dbRoute.getRouteKey().equals(dataEntityType.getDBRouteKey())) {
                        continue;
                    }
                    String entityField = dynamicObject.getString("entityfield");
                    // Putting the set back keeps it in the map whether or not the helper already
                    // stored it.
                    Set<String> fieldSet = MapCacheUtil.getMapSetVal(entityFieldsMap, entityNumber);
                    fieldSet.add(entityField);
                    entityFieldsMap.put(entityNumber, fieldSet);
                }
            } catch (Exception e) {
                LOGGER.error("Report-sort-data-sync:common sort entity field deal exception, reportPK:" + rtpPk, e);
            }

        }

        LOGGER.info("Report-sort-data-sync:common need sync entityField:{}", entityFieldsMap);
        // With no fields to sync for this route, the method returns before any delete, so the sort
        // table is left as it is even in full mode.
        if (MapUtils.isEmpty(entityFieldsMap)) {
            return;
        }

        for (Map.Entry<String, Set<String>> entry : entityFieldsMap.entrySet()) {
            String entityNumber = entry.getKey();
            try {
                // A null or empty result (no metadata or no table alias) is not stored, so
                // genSortData later skips that entity's definitions.
                Map<String, List<Object>> fieldPksMap = syncSingleBdSortData(entityNumber, entry.getValue());
                if (MapUtils.isEmpty(fieldPksMap)) {
                    continue;
                }
                this.sortDataMap.put(entityNumber, fieldPksMap);
            } catch (Exception e) {
                LOGGER.error("Report-sort-data-sync:common bd data query exception,entityNumber:" + entityNumber, e);
            }

        }

        // The filter is by entity only, so definitions for other fields of these entities are
        // loaded too. genSortData emits rows for them only when sortDataMap already holds an order
        // for that field.
        QFilter[] qFilters = {new QFilter("entitynumber", "in", entityFieldsMap.keySet())};
        DynamicObject[] dynamicObjects = commonSortHelper.queryOriginalArray("id,entitynumber,entityfield,fieldtype,valuetype,locale", qFilters);
        List<Object[]> dataList = this.genSortData(dynamicObjects);

        Set<Long> deleteSortFieldIds = null;

        // The delete set covers the definitions of the synced fields, including ones that produce
        // no new rows.
        if (!this.fullSync) {
            // 局部同步时本次要被删除参与排序的字段id
            deleteSortFieldIds = Arrays.stream(dynamicObjects).filter(dyo -> entityFieldsMap.get(dyo.getString("entitynumber"))
                    .contains(dyo.getString("entityfield"))).map(dyo -> dyo.getLong("id")).collect(Collectors.toSet());
        }
        // In full mode deleteSortFieldIds stays null and syncDataToDb truncates the whole table
        // before inserting.
        this.syncDataToDb(this.fullSync, bizSortTable, dbRoute, dataList, deleteSortFieldIds);
    }

    @Override
    protected ReportSortTypeEnum getSortTypeEnum() {
        return ReportSortTypeEnum.COMMON_SORT;
    }

    /**
     * For each definition it looks up the order list for its field, falling back to the language
     * key "field_l.<locale>" used by multilingual and combo fields. Each position i in that list
     * becomes one row with index i. For example, order [30,10,20] for a "long" definition with id
     * 7 gives rows (id,7,30," ",0), (id,7,10," ",1) and (id,7,20," ",2).
     */
    private List<Object[]> genSortData(DynamicObject[] dynamicObjects) {
        List<Object[]> dataList = new ArrayList<>(10);
        String curEntityNumber;
        String curField;
        String curValType;
        long curPk;
        for (DynamicObject dynamicObject : dynamicObjects) {
            curEntityNumber = dynamicObject.getString("entitynumber");
            Map<String, List<Object>> fieldPKsMap = this.sortDataMap.get(curEntityNumber);
            if (MapUtils.isEmpty(fieldPKsMap)) {
                continue;
            }
            curField = dynamicObject.getString("entityfield");
            List<Object> list = fieldPKsMap.get(curField);
            // The plain field key wins when present; the locale key is only tried when the field
            // has no plain entry.
            if (null == list) {
                String curLocalId = dynamicObject.getString("locale");
                list = fieldPKsMap.get(curField + "_l." + curLocalId);
            }
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            LOGGER.info("Report-sort-data-sync:common gen sort data, entityNumber:{},field:{}", curEntityNumber, curField);
            curValType = dynamicObject.getString("valuetype");
            curPk = dynamicObject.getLong("id");

            for (int i = 0; i < list.size(); i++) {
                Object pkVal = list.get(i);
                Object[] objects = new Object[5];
                objects[0] = 0L;
                objects[1] = curPk;
                // A "long" value is parsed into the long column and the string column gets a
                // single space; any other type puts 0 in the long column and the text in the
                // string column.
                if ("long".equals(curValType)) {
                    objects[2] = Long.valueOf(String.valueOf(pkVal));
                    objects[3] = " ";
                } else {
                    objects[2] = 0L;
                    objects[3] = String.valueOf(pkVal);
                }
                objects[4] = i;
                dataList.add(objects);
            }

        }

        // Slot 0 is filled here from one batch of generated ids, one per row, in list order.
        long[] longIds = ID.genLongIds(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i)[0] = longIds[i];
        }
        return dataList;
    }

    /**
     * Returns a map keyed by the bare field name for plain fields and by "field_l.<lang>" for
     * combo and multilingual fields. Each value is an ordered list of primary keys, or of combo
     * values for combo fields. It returns null when the entity has no metadata or no table alias.
     * Non-empty lists already in sortDataMap for the entity are reused instead of querying again.
     */
    private Map<String, List<Object>> syncSingleBdSortData(String entityNumber, Set<String> fieldSet) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType == null) {
            return null;
        }

        String table = dataEntityType.getAlias();
        if (HRStringUtils.isEmpty(table)) {
            return null;
        }
        // The language table name is the main table alias plus "_l", for example t_x becomes
        // t_x_l.
        String mulangTable = table + "_l";
        String pkAlias = dataEntityType.getPrimaryKey().getAlias();
        String dbRouteKey = dataEntityType.getDBRouteKey();

        // 排序后的数据
        Map<String, List<Object>> sortMap = new HashMap<>(16);
        // 已排序的数据
        Map<String, List<Object>> loadSortMap = this.sortDataMap.get(entityNumber);
        if (null == loadSortMap) {
            loadSortMap = new HashMap<>(0);
        }

        for (String field : fieldSet) {
            List<Object> cachePkList = loadSortMap.get(field);
            // Only non-empty cached lists are reused; an empty cached list leads to a fresh query.
            if (CollectionUtils.isNotEmpty(cachePkList)) {
                sortMap.put(field, cachePkList);
                continue;
            }

            DynamicProperty property = dataEntityType.getProperty(field);
            // Fields not stored in the database get no entry and therefore produce no rows.
            if (property.isDbIgnore()) {
                continue;
            }

            if (property instanceof ComboProp) {
                // 枚举字段处理
                ComboProp comboProp = (ComboProp) property;
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                Set<String> langNumSet = getLangNumSet();
                for (String langNum : langNumSet) {
                    String cacheKey = field + "_l." + langNum;
                    List<Object> mulangFieldPks = loadSortMap.get(cacheKey);
                    if (CollectionUtils.isNotEmpty(mulangFieldPks)) {
                        sortMap.put(cacheKey, mulangFieldPks);
                        continue;
                    }

                    // 按各语言下的枚举名称排序
                    List<Object> valList = comboItems.stream().sorted(Comparator.comparing(item -> item.getName().getItem(langNum),
                            Comparator.nullsLast(Comparator.naturalOrder()))).map(ValueMapItem::getValue).collect(Collectors.toList());

                    sortMap.put(cacheKey, valList);
                }
            } else if (property instanceof MuliLangTextProp) {
                // 多语排序
                Set<String> langNumSet = getLangNumSet();
                for (String langNum : langNumSet) {
                    String cacheKey = field + "_l." + langNum;
                    List<Object> mulangFieldPks = loadSortMap.get(cacheKey);
                    if (CollectionUtils.isNotEmpty(mulangFieldPks)) {
                        sortMap.put(cacheKey, mulangFieldPks);
                        continue;
                    }
                    // Reads only rows of one locale from the language table, ordered by the
                    // field's column.
                    String querySql = "select " + pkAlias + " from " + mulangTable + " where flocaleid = '" + langNum + "' order by " + property.getAlias();
                    // Values are taken from the fid column of each returned row.
                    List<Object> pkList = queryFieldList(dbRouteKey, querySql, "fid");
                    sortMap.put(cacheKey, pkList);
                }

            } else {
                // Plain fields read the whole main table in the field's column order, giving one
                // list under the bare field name.
                String querySql = "select " + pkAlias + " from " + table + " order by " + property.getAlias();
                List<Object> pkList = queryFieldList(dbRouteKey, querySql, "fid");
                sortMap.put(field, pkList);
            }
        }
        return sortMap;
    }

    /**
     * Runs the SQL on the entity's own route and collects one column from every row in result
     * order; no rows gives an empty list.
     */
    private List<Object> queryFieldList(String dbRouteKey, String sql, String field) {
        return HRDBUtil.query(DBRoute.of(dbRouteKey), sql, new Object[0], rs -> {
            List<Object> list = new ArrayList<>(10);
            while (rs.next()) {
                list.add(rs.getObject(field));
            }
            return list;
        });
    }


    /**
     * The enabled languages are fetched on the first call and cached in the field for every later
     * entity and field in the run.
     */
    private Set<String> getLangNumSet() {
        if (null == this.langNumSet) {
            InteServiceImpl intService = new InteServiceImpl();
            this.langNumSet = intService.getEnabledLang().stream().map(EnabledLang::getNumber).collect(Collectors.toSet());
        }
        return this.langNumSet;
    }


}
