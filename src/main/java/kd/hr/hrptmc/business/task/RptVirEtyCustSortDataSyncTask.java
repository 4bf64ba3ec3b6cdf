/*
 * Rebuilds the self-sort (custom order) rows of virtual-entity reports in each application
 * database. execute first calls getWaitSyncRptPk. That call keeps only the candidate reports that
 * have custom sort definitions and caches those definition rows in rptCustSortColl.
 * syncSingleReport reads that cache, so it must run after that call. For each report, the
 * definitions are grouped by the database route of their entity. The source order rows are then
 * read from the hmp database, and syncDataToDb replaces the target table's rows for those sort
 * field ids in one transaction.
 */
package kd.hr.hrptmc.business.task;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 报表虚拟实体的自定义排序数据同步
 *
 */
public class RptVirEtyCustSortDataSyncTask extends RptVirEtySortDataSyncTask {

    private static final Log LOGGER = LogFactory.getLog(RptVirEtyCustSortDataSyncTask.class);

    /**
     * Custom sort definitions (id, entity number, entity field, report) for every candidate
     * report. getWaitSyncRptPk fills it, and syncSingleReport only reads it afterwards.
     */
    private DynamicObjectCollection rptCustSortColl;

    /**
     * 查询等待同步的虚拟实体自定义排序字段信息
     *
     * @param map
     * @return
     */
    @Override
    protected Set<Long> getWaitSyncRptPk(Map<String, Object> map) {
        Set<Long> rtpPkSet = super.getWaitSyncRptPk(map);
        HRBaseServiceHelper customSortHelper = new HRBaseServiceHelper("hrptmc_customsort");
        rptCustSortColl = customSortHelper.queryOriginalCollection("id,entitynumber,entityfield,rptmanage",
                new QFilter[]{new QFilter("rptmanage", "in", rtpPkSet)});
        // The returned set is rebuilt from the definition rows, so reports without a definition
        // drop out. With candidates {1,2} and definitions only on report 2, the result is {2} and
        // report 1 is never synced.
        rtpPkSet = rptCustSortColl.stream()
                .map(dy -> dy.getLong("rptmanage"))
                .collect(Collectors.toSet());
        LOGGER.info("virtual_customSort_sync_rptPK:{}", rtpPkSet);
        return rtpPkSet;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Set<Long> rptIds = getWaitSyncRptPk(map);
        if (CollectionUtils.isEmpty(rptIds)) {
            return;
        }

        // Each report is synced on its own. An exception thrown for one report leaves the loop, so
        // the reports after it are not synced in this run.
        rptIds.forEach(this::syncSingleReport);
    }

    /**
     * Builds one SortDataSyncTaskInfo per route, each carrying the self-sort table registered for
     * that route's key. A definition whose route key has no registered table is logged and left
     * out, so its old rows are not deleted or rebuilt in this run.
     */
    private Map<DBRoute, SortDataSyncTaskInfo> getSortDataSyncTaskMap(List<DynamicObject> customSortDys) {
        Map<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskMap = Maps.newHashMapWithExpectedSize(customSortDys.size());
        for (DynamicObject customSortDy : customSortDys) {
            String entityNumber = customSortDy.getString("entitynumber");
            Long sortFieldId = customSortDy.getLong("id");

            String dbRouteKey = getDBRouteKey(entityNumber);
            DBRoute dbRoute = DBRoute.of(getDBRouteKey(entityNumber));
            String bizSortTable = getBizSortTableByDbRouteKey(dbRouteKey, ReportSortTypeEnum.SELF_SORT.getSortType());
            if (StringUtils.isEmpty(bizSortTable)) {
                LOGGER.info("virtual_customSort_sync_skip,noRegister bizSortTable,dbRouteKey:{}", dbRouteKey);
                continue;
            }
            // Calling getOrDefault and then put creates the holder on a route's first definition
            // and reuses it afterwards. As a result, every map entry holds at least one field id.
            SortDataSyncTaskInfo sortDataSyncTaskInfo =
                    sortDataSyncTaskMap.getOrDefault(dbRoute, new SortDataSyncTaskInfo(bizSortTable));
            sortDataSyncTaskInfo.addFieldId(entityNumber, sortFieldId);
            sortDataSyncTaskMap.put(dbRoute, sortDataSyncTaskInfo);
        }
        return sortDataSyncTaskMap;
    }

    @Override
    protected void syncSingleReport(Long rptId) {
        LOGGER.info("virtual_customSort_sync_start:{}", rptId);

        // Picks this report's definitions from the rows cached by getWaitSyncRptPk; no new query
        // is made here.
        List<DynamicObject> customSortDys = rptCustSortColl.stream()
                .filter(customSortDyo -> rptId.longValue() == customSortDyo.getLong("rptmanage"))
                .collect(Collectors.toList());
        Map<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskMap = getSortDataSyncTaskMap(customSortDys);

        LOGGER.info("virtual_customSort_sync_sortDataSyncTaskMap:{}", sortDataSyncTaskMap);

        for (Map.Entry<DBRoute, SortDataSyncTaskInfo> sortDataSyncTaskEntry : sortDataSyncTaskMap.entrySet()) {
            DBRoute dbRoute = sortDataSyncTaskEntry.getKey();
            SortDataSyncTaskInfo sortDataSyncTaskInfo = sortDataSyncTaskEntry.getValue();

            String bizSortTable = sortDataSyncTaskInfo.getBizSortTable();
            LOGGER.info("virtual_customSort_sync_dbRoute:{}", dbRoute.getRouteKey());

            // Merges the field ids of all entities on this route. Because every entry has at least
            // one id, the IN list built by genSortData is never empty.
            Set<Long> fieldIdSet = sortDataSyncTaskInfo.getEntityFieldIdMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            LOGGER.info("virtual_customSort_sync_fieldIdSet:{}", fieldIdSet);

            List<Object[]> sortDataList = genSortData(fieldIdSet);
            LOGGER.info("virtual_customSort_sync_sortDataList:{}", sortDataList);

            // 构造删除的排序字段ID，按应用库重建数据
            Set<Long> deleteSortFieldIds = fieldIdSet;
            LOGGER.info("virtual_customSort_sync_deleteSortFieldIds:{}", deleteSortFieldIds);
            // 数据入库
            syncDataToDb(bizSortTable, dbRoute, sortDataList, deleteSortFieldIds);
        }
        LOGGER.info("virtual_customSort_sync_end:{}", rptId);
    }

    /**
     * 查询数据库的排序数据，用于批量插入
     *
     * @param fieldIdSet
     * @return
     */
    private List<Object[]> genSortData(Set<Long> fieldIdSet) {
        // Reads the source rows from the hmp database, with the ids joined straight into the SQL
        // text. The array order must match the insert in the base class: fentryid goes to fid, fid
        // to fentitysortfieldid, then flong and fstring, and fseq goes to findex. Reordering these
        // five values changes what is stored.
        String hmpSortDataSql = "select fentryid,fid,flong,fstring,fseq from t_hrptmc_customsortety where fid in ("
                + Joiner.on(",").join(fieldIdSet) + " ) ";
        return HRDBUtil.query(DBRoute.of("hmp"), hmpSortDataSql, new Object[]{}, rs -> {
            List<Object[]> dataList = new ArrayList<>(10);
            while (rs.next()) {
                Object[] objects = new Object[5];
                objects[0] = rs.getLong("fentryid");
                objects[1] = rs.getLong("fid");
                objects[2] = rs.getLong("flong");
                objects[3] = rs.getString("fstring");
                objects[4] = rs.getInt("fseq");
                dataList.add(objects);
            }
            return dataList;
        });
    }
}
