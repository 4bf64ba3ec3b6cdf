/*
 * Base for scheduled tasks that rebuild the per-database sort rows of virtual-entity reports.
 * execute resolves report ids from the job parameters through getWaitSyncRptPk and calls the
 * subclass's syncSingleReport for each one. Subclasses use getDBRouteKey and
 * getBizSortTableByDbRouteKey to find where rows go, and syncDataToDb to write them. The
 * entity-to-route cache belongs to the task instance, so it lasts only as long as that object.
 */
package kd.hr.hrptmc.business.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 报表虚拟实体排序字段数据同步基类
 *
 */
public abstract class RptVirEtySortDataSyncTask extends AbstractTask {

    /**
     * Maps an entity number to its database route key and is filled lazily by getDBRouteKey. An
     * entity with no metadata is not stored, so it is looked up again on every call.
     */
    private final Map<String, String> entityDbRouteCache = new HashMap<>(16);

    /**
     * 查询等待同步的虚拟报表管理ID
     *
     * @param map
     * @return
     */
    protected Set<Long> getWaitSyncRptPk(Map<String, Object> map) {
        Object rptManage = map.get("rptmanage");
        Set<Long> rtpPkSet = new HashSet<>(16);
        // Only a positive Long selects a single report. A missing, null, zero or negative value,
        // or a non-Long such as an Integer 5, falls back to every report built on a virtual
        // analyse object.
        if (rptManage instanceof Long && (long) rptManage > 0) {
            rtpPkSet.add((Long) rptManage);
        } else {
            rtpPkSet = getAllVirtualRptId();
        }
        return rtpPkSet;
    }

    protected abstract void syncSingleReport(Long rptId);

    /**
     * Runs two queries: first the analyse objects whose type is virtualentity, then the reports
     * whose anobjid is one of them. It returns an empty set when no virtual analyse object exists,
     * and execute then returns without doing any work.
     */
    protected Set<Long> getAllVirtualRptId() {
        Set<Long> rtpPkSet = new HashSet<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_analyseobject");
        DynamicObjectCollection virtualColl = helper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("objecttype", "=", "virtualentity")});
        if (null == virtualColl || virtualColl.size() == 0) {
            return rtpPkSet;
        } else {
            List<Long> virtualAnalyseIds = virtualColl.stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
            HRBaseServiceHelper rptHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
            DynamicObjectCollection rptManageColl = rptHelper.queryOriginalCollection("id",
                    new QFilter[]{new QFilter("anobjid", "in", virtualAnalyseIds)});
            return rptManageColl.stream()
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toSet());
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Set<Long> rptIds = getWaitSyncRptPk(map);
        if (CollectionUtils.isEmpty(rptIds)) {
            return;
        }
        rptIds.forEach(this::syncSingleReport);
    }

    protected void syncDataToDb(String sortTable, DBRoute dbRoute, List<Object[]> sortDataList, Set<Long> deleteSortFieldIds) {
        // Runs in its own new transaction so the delete and the insert commit together. Any
        // Throwable marks the transaction for rollback and is rethrown, so a failed insert does
        // not leave the old rows deleted.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                deleteOldData(sortTable, dbRoute, deleteSortFieldIds);
                insertSortData(sortTable, dbRoute, sortDataList);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 先删除之前的老报表的排序字段数据
     *
     * @param sortTable
     * @param dbRoute
     * @param deleteSortFieldIds
     */
    private void deleteOldData(String sortTable, DBRoute dbRoute, Set<Long> deleteSortFieldIds) {
        // With no ids, nothing is deleted. The ids are joined into the SQL text; for example,
        // {7,9} gives fentitysortfieldid in (7,9).
        if (null != deleteSortFieldIds && deleteSortFieldIds.size() > 0) {
            String delSql = "delete from " + sortTable + " where fentitysortfieldid in (" +
                    deleteSortFieldIds.stream().map(String::valueOf).collect(Collectors.joining(",")) +
                    ")";
            HRDBUtil.execute(dbRoute, delSql, null);
        }
    }

    private void insertSortData(String sortTable, DBRoute dbRoute, List<Object[]> sortDataList) {
        // An empty list inserts nothing. The delete set comes from the definitions, so their old
        // rows are removed all the same.
        if (CollectionUtils.isEmpty(sortDataList)) {
            return;
        }
        // Each array must hold five values in this column order: fid, fentitysortfieldid, flong,
        // fstring, findex.
        String insertSql = "insert into " + sortTable + "(fid,fentitysortfieldid,flong,fstring,findex) values (?,?,?,?,?)";
        HRDBUtil.executeBatch(dbRoute, insertSql, sortDataList);
    }

    /**
     * 获取实体的应用库标识
     *
     * @param entityNumber
     * @return
     */
    public String getDBRouteKey(String entityNumber) {
        // A null or empty entity number gives an empty key. An entity without metadata gives null,
        // and an empty cached value triggers a fresh metadata lookup.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return "";
        }

        String dbRouteKey = entityDbRouteCache.get(entityNumber);
        if (HRStringUtils.isEmpty(dbRouteKey)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dataEntityType != null) {
                dbRouteKey = dataEntityType.getDBRouteKey();
                entityDbRouteCache.put(entityNumber, dbRouteKey);
            }
        }
        return dbRouteKey;
    }

    /**
     * 根据应用库查询虚拟实体排序字段配置表
     *
     * @param dbRouteKey
     * @param sortType
     * @return
     */
    public String getBizSortTableByDbRouteKey(String dbRouteKey, String sortType) {
        return getBizSortEntityDynamicObject(dbRouteKey, sortType, "table");
    }

    /**
     * 查询虚拟实体排序字段配置
     *
     * @param dbRouteKey
     * @param sortType
     * @param type
     * @return
     */
    private String getBizSortEntityDynamicObject(String dbRouteKey, String sortType, String type) {
        // Loads the hrptmc_bizsortentity row that matches both the route key and the sort type. A
        // type of "entity" returns its sortentity and any other value returns its sorttable. Null
        // comes back when no row matches, and the custom-sort caller treats that as an
        // unregistered table.
        String result = null;
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrptmc_bizsortentity");
        QFilter dbRouteKeyFilter = new QFilter("dbroutekey", "=", dbRouteKey);
        QFilter sortTypeFilter = new QFilter("sorttype", "=", sortType);
        QFilter[] qFilters = {dbRouteKeyFilter, sortTypeFilter};
        DynamicObject dynamicObject = hrBaseServiceHelper.loadDynamicObject(qFilters);
        if (dynamicObject != null) {
            if ("entity".equals(type)) {
                result = dynamicObject.getString("sortentity");
            } else {
                result = dynamicObject.getString("sorttable");
            }
        }
        return result;
    }
}
