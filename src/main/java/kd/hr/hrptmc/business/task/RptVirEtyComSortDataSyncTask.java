/*
 * Builds common-sort data for reports: for each sort field it ranks the entity's keys, or its
 * combo values, and writes that ranking into the business sort table registered for the entity's
 * database route. execute first calls getWaitSyncRptPk, which stores the report-to-sort references
 * in rptComRefColl; syncSingleReport reads that field, so it must run afterwards. For each report,
 * sort fields are grouped by route, and ranked lists are computed or reused from sortDataMap.
 * genSortData turns them into rows, which are handed to syncDataToDb. sortDataMap and the language
 * set live on the instance, so rankings computed for one report are reused by later reports.
 */
package kd.hr.hrptmc.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 虚拟实体常用字段排序同步
 *
 */
public class RptVirEtyComSortDataSyncTask extends RptVirEtySortDataSyncTask {
    private static final Log LOGGER = LogFactory.getLog(RptVirEtyComSortDataSyncTask.class);
    /**
     * Numbers of the enabled languages, loaded once by getLangNumSet and kept for the life of this
     * instance.
     */
    private Set<String> langNumSet;
    // 排好序的缓存数据 entityNumber->fieldNumber->分组内的 排好序pk数组
    private final Map<String, Map<String, List<Object>>> sortDataMap = new HashMap<>(16);
    /**
     * The commonsort/rptmanage reference rows loaded by getWaitSyncRptPk; syncSingleReport filters
     * them by report id.
     */
    private DynamicObjectCollection rptComRefColl;

    /**
     * 获取存在常用排序字段的待同步报表ID
     *
     * @param map 自定义参数
     */
    @Override
    protected Set<Long> getWaitSyncRptPk(Map<String, Object> map) {
        // The base set only bounds the reference query. The returned set comes from the reference
        // rows, so reports with no reference drop out, and the rows are kept for syncSingleReport.
        Set<Long> rtpPkSet = super.getWaitSyncRptPk(map);
        HRBaseServiceHelper rptComRefHelper = new HRBaseServiceHelper("hrptmc_rptcomref");
        this.rptComRefColl = rptComRefHelper.queryOriginalCollection("commonsort,rptmanage", new QFilter[]{new QFilter("rptmanage", "in", rtpPkSet)});
        rtpPkSet = rptComRefColl.stream().map(dy -> dy.getLong("rptmanage")).collect(Collectors.toSet());
        LOGGER.info("virtual_commonSort_sync_rptPK:{}", rtpPkSet);
        return rtpPkSet;
    }

    /**
     * 按数据库路由分组排序字段，跳过未注册排序表的路由
     */
    private Map<DBRoute, SortDataSyncTaskInfo> getSortDataSyncTaskMap(DynamicObjectCollection rptComSortColl) {
        Map<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskMap = new HashMap<>();
        for (DynamicObject commonSortDy : rptComSortColl) {
            String entityNumber = commonSortDy.getString("entitynumber");
            String sortFieldNumber = commonSortDy.getString("entityfield");
            String dbRouteKey = getDBRouteKey(entityNumber);
            DBRoute dbRoute = DBRoute.of(getDBRouteKey(entityNumber));
            String bizSortTable = getBizSortTableByDbRouteKey(dbRouteKey, ReportSortTypeEnum.COMMON_SORT.getSortType());
            if (StringUtils.isEmpty(bizSortTable)) {
                LOGGER.info("virtual_commonSort_sync_skip,noRegister bizSortTable,dbRouteKey:{}", dbRouteKey);
                continue;
            }
            // getOrDefault creates a new info only for a route seen for the first time, and the
            // put stores it so later rows on that route add to it. For example, rows (A, x) and
            // (B, y) on one route give A -> {x} and B -> {y}.
            SortDataSyncTaskInfo sortDataSyncTaskInfo = sortDataSyncTaskMap.getOrDefault(dbRoute, new SortDataSyncTaskInfo(bizSortTable));
            sortDataSyncTaskInfo.addFieldNumber(entityNumber, sortFieldNumber);
            sortDataSyncTaskMap.put(dbRoute, sortDataSyncTaskInfo);
        }
        return sortDataSyncTaskMap;
    }

    /**
     * 同步单个报表下的排序字段
     */
    @Override
    protected void syncSingleReport(Long rptId) {
        LOGGER.info("virtual_commonSort_sync_start:{}", rptId);
        // Collects every common sort id this report references; several references give several
        // ids.
        List<Long> commonSortIds = rptComRefColl.stream()
                .filter(dy -> rptId == dy.getLong("rptmanage"))
                .map(dy -> dy.getLong("commonsort"))
                .collect(Collectors.toList());
        LOGGER.info("virtual_commonSort_sync_commonSortIds:{}", commonSortIds);
        HRBaseServiceHelper rptComSortHelper = new HRBaseServiceHelper("hrptmc_commonsort");
        DynamicObjectCollection rptComSortColl = rptComSortHelper.queryOriginalCollection("id,entitynumber,entityfield,fieldtype,valuetype,locale",
                new QFilter[]{new QFilter("id", "in", commonSortIds)});
        // 按数据库路由分组的排序字段
        Map<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskMap = getSortDataSyncTaskMap(rptComSortColl);
        LOGGER.info("virtual_commonSort_sync_sortDataSyncTaskMap:{}", sortDataSyncTaskMap);
        for (Map.Entry<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskEntry : sortDataSyncTaskMap.entrySet()) {
            DBRoute dbRoute = sortDataSyncTaskEntry.getKey();
            SortDataSyncTaskInfo sortDataSyncTaskInfo = sortDataSyncTaskEntry.getValue();
            String bizSortTable = sortDataSyncTaskInfo.getBizSortTable();
            LOGGER.info("virtual_commonSort_sync_dbRoute:{}", dbRoute.getRouteKey());
            for (Map.Entry<String, Set<String>> entityFieldEntry : sortDataSyncTaskInfo.getEntityFieldNumberMap().entrySet()) {
                String entityNumber = entityFieldEntry.getKey();
                // 缓存实体的 排好序pk数组
                Map<String, List<Object>> fieldPksMap = syncSingleBdSortData(entityNumber, entityFieldEntry.getValue());
                // A null or empty result, from missing metadata, no table alias or only db-ignored
                // fields, leaves any earlier cache entry for the entity in place.
                if (MapUtils.isEmpty(fieldPksMap)) {
                    continue;
                }
                // The put replaces the entity's whole cache map. That map holds only this call's
                // fields, whether reused or computed, so lists cached earlier for other fields of
                // the entity are dropped.
                sortDataMap.put(entityNumber, fieldPksMap);
            }
            //当前需要计算排序的 字段编码
            Set<String> fieldNumberSet = sortDataSyncTaskInfo.getEntityFieldNumberMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            //当前需要排序的字段
            DynamicObject[] dynamicObjects = rptComSortColl.stream().filter(dy -> sortDataSyncTaskInfo.getEntityFieldNumberMap()
                    .getOrDefault(dy.getString("entitynumber"), Collections.emptySet()).contains(dy.getString("entityfield"))).toArray(DynamicObject[]::new);
            LOGGER.info("virtual_commonSort_sync_fieldNumberSet:{}", fieldNumberSet);
            // dynamicObjects holds only the sort rows whose entity and field pair belongs to this
            // route, so rows of skipped routes never reach genSortData.
            List<Object[]> sortDataList = genSortData(dynamicObjects);
            LOGGER.info("virtual_commonSort_sync_sortDataList:{}", sortDataList);
            // Every sort row of this route is passed in deleteSortFieldIds, including rows for
            // which genSortData produced no data.
            Set<Long> deleteSortFieldIds = Arrays.stream(dynamicObjects)
                    .map(dyo -> dyo.getLong("id"))
                    .collect(Collectors.toSet());
            LOGGER.info("virtual_commonSort_sync_deleteSortFieldIds:{}", deleteSortFieldIds);
            syncDataToDb(bizSortTable, dbRoute, sortDataList, deleteSortFieldIds);
        }
        LOGGER.info("virtual_commonSort_sync_end:{}", rptId);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Set<Long> rptIds = getWaitSyncRptPk(map);
        // With no waiting report, nothing is queried per report and no cache is built.
        if (CollectionUtils.isEmpty(rptIds)) {
            return;
        }
        for (Long rptId : rptIds) {
            syncSingleReport(rptId);
        }
    }

    private List<Object[]> genSortData(DynamicObject[] dynamicObjects) {
        // 生成最终排序数据
        List<Object[]> dataList = new ArrayList<>(10);
        // Each sort row looks up its ranked list first by the plain field and then by field +
        // "_l." + locale. For example, field name with locale zh_CN gives name_l.zh_CN, the key
        // used for multilingual and combo fields. Rows without a list add nothing.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String curEntityNumber = dynamicObject.getString("entitynumber");
            // 当前实体下 各字段排好序的 id 数组
            Map<String, List<Object>> fieldPKsMap = sortDataMap.get(curEntityNumber);
            if (MapUtils.isEmpty(fieldPKsMap)) {
                continue;
            }
            String curField = dynamicObject.getString("entityfield");
            List<Object> list = fieldPKsMap.get(curField);
            if (list == null) {
                String curLocalId = dynamicObject.getString("locale");
                list = fieldPKsMap.get(curField + "_l." + curLocalId);
            }
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            LOGGER.info("virtual_commonSort_sync,entityNumber:{},field:{}", curEntityNumber, curField);
            // 根据数据类型 将排好的pk数组插入
            String curValType = dynamicObject.getString("valuetype");
            long curPk = dynamicObject.getLong("id");
            // One row per ranked value: [id, sort row id, long value, string value, rank]. For
            // valuetype long the value goes in slot 2 and slot 3 holds a single space; otherwise
            // slot 2 is 0 and the value goes in slot 3. A list [105, 101] for sort row 7 of type
            // long gives [_, 7, 105, " ", 0] and [_, 7, 101, " ", 1].
            for (int i = 0; i < list.size(); i++) {
                Object pkVal = list.get(i);
                Object[] objects = new Object[5];
                objects[0] = 0L;
                objects[1] = curPk;
                if ("long".equals(curValType)) {
                    objects[2] = pkVal;
                    objects[3] = " ";
                } else {
                    objects[2] = 0L;
                    objects[3] = pkVal;
                }
                objects[4] = i;
                dataList.add(objects);
            }
        }
        // Slot 0 starts at 0 and is filled here, in list order, with ids generated in one batch
        // for all rows; an empty list asks for zero ids.
        long[] longIds = ID.genLongIds(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i)[0] = longIds[i];
        }
        return dataList;
    }

    /**
     * Returns field key to ordered list for one entity, or null when it has no metadata or no
     * table alias. Lists already in sortDataMap are reused as they are, and db-ignored properties
     * get no entry. Plain fields use the field number as key; multilingual and combo fields get
     * one key per enabled language.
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
        // Multilingual text is read from the table named by the entity alias plus "_l", filtered
        // by locale.
        String mulangTable = table + "_l";
        String pkAlias = dataEntityType.getPrimaryKey().getAlias();
        String dbRouteKey = dataEntityType.getDBRouteKey();
        Map<String, List<Object>> sortMap = new HashMap<>(16);
        Map<String, List<Object>> loadSortMap = sortDataMap.get(entityNumber);
        if (loadSortMap == null) {
            loadSortMap = new HashMap<>(0);
        }
        for (String field : fieldSet) {
            List<Object> cachePkList = loadSortMap.get(field);
            if (CollectionUtils.isNotEmpty(cachePkList)) {
                sortMap.put(field, cachePkList);
                continue;
            }
            DynamicProperty property = dataEntityType.getProperty(field);
            if (property.isDbIgnore()) {
                continue;
            }
            // Combo values are sorted in memory by item name per language, so the list holds combo
            // values, not row pks. Items with no name in a language come last.
            if (property instanceof ComboProp) {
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
                    List<Object> valList = comboItems.stream()
                            .sorted(Comparator.comparing(item -> (String) item.getName().getItem(langNum),
                                    Comparator.nullsLast(Comparator.naturalOrder())))
                            .map(ValueMapItem::getValue)
                            .collect(Collectors.toList());
                    sortMap.put(cacheKey, valList);
                }
            } else if (property instanceof MuliLangTextProp) {
                Set<String> langNumSet = getLangNumSet();
                for (String langNum : langNumSet) {
                    String cacheKey = field + "_l." + langNum;
                    List<Object> mulangFieldPks = loadSortMap.get(cacheKey);
                    if (CollectionUtils.isNotEmpty(mulangFieldPks)) {
                        sortMap.put(cacheKey, mulangFieldPks);
                        continue;
                    }
                    // 直接获取对应的语言表，由数据库计算排序
                    String querySql = "select " + pkAlias + " from " + mulangTable
                            + " where flocaleid = '" + langNum + "' order by " + property.getAlias();
                    List<Object> pkList = queryFieldId(dbRouteKey, querySql);
                    sortMap.put(cacheKey, pkList);
                }
            } else {
                // 直接获取对应的主数据表，由数据库计算排序
                String querySql = "select " + pkAlias + " from " + table + " order by " + property.getAlias();
                List<Object> pkList = queryFieldId(dbRouteKey, querySql);
                sortMap.put(field, pkList);
            }
        }
        return sortMap;
    }

    /**
     * Runs the query on the given route with no parameters and collects each row's fid column in
     * result order, so the list keeps the ORDER BY sequence.
     */
    private List<Object> queryFieldId(String dbRouteKey, String sql) {
        return HRDBUtil.query(DBRoute.of(dbRouteKey), sql, new Object[]{}, rs -> {
            List<Object> list = new ArrayList<>(10);
            while (rs.next()) {
                list.add(rs.getObject("fid"));
            }
            return list;
        });
    }

    private Set<String> getLangNumSet() {
        // Only the first call asks the internationalization service; later calls return the same
        // set even if languages change during the run.
        if (langNumSet == null) {
            InteServiceImpl intService = new InteServiceImpl();
            langNumSet = intService.getEnabledLang().stream()
                    .map(EnabledLang::getNumber)
                    .collect(Collectors.toSet());
        }
        return langNumSet;
    }
}
