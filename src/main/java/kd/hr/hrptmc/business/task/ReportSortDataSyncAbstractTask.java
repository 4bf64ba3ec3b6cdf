/*
 * Template for scheduled report sort-data sync. execute asks the subclass for report ids, groups
 * them by "dbRouteKey:appNumber" through ReportSortService and merges in pending messages from
 * AnObjDataExtractService. For each route it resolves the sort table for the subclass's sort type
 * and calls doSync only when the route, table and reports are present and checkSortTable passes.
 * Subclasses build the rows and call syncDataToDb, which deletes old rows and batch-inserts the
 * new ones in one transaction.
 */
package kd.hr.hrptmc.business.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.complexobj.ExtendSortService;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjDataExtractService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 报表字段排序数据同步抽象任务类
 */
public abstract class ReportSortDataSyncAbstractTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ReportSortDataSyncAbstractTask.class);

    /**
     * Used by execute to find and check each route's sort table for the subclass's sort type.
     */
    protected final ExtendSortService extendSortService = new ExtendSortService();

    /**
     * 获取本次任务执行需要同步数据的报表
     */
    protected abstract Set<Long> getWaitSyncRptPk(Map<String, Object> map);

    /**
     * 同步任务执行逻辑
     */
    protected abstract void doSync(DBRoute dbRoute, Map<Long, Set<String>> rptEntityMap, String bizSortTable);

    /**
     * 返回当前任务执行的数据来源类型
     */
    protected abstract ReportSortTypeEnum getSortTypeEnum();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null or empty set ends the run with no database changes.
        Set<Long> rptIds = this.getWaitSyncRptPk(map);
        if (CollectionUtils.isEmpty(rptIds)) {
            return;
        }
        ReportSortService reportSortService = new ReportSortService();
        Map<String, Map<Long, Set<String>>> dbRouteRptEntityMap = reportSortService.batchRptEntityByDbRoute(rptIds);
        // Keys have the form "dbRouteKey:appNumber". A route's reports are merged, not replaced,
        // when the same key appears in both maps.
        Map<String, Map<Long, Set<String>>> reportCustomSortSyncMsg = AnObjDataExtractService.getInstance().getReportCustomSortSyncMsg();
        reportCustomSortSyncMsg.forEach((key, rptMap) -> dbRouteRptEntityMap.computeIfAbsent(key, k -> new HashMap<>()).putAll(rptMap));
        LOGGER.info("Report-sort-data-sync wait sync dbRouteRptEntityMap:{}", dbRouteRptEntityMap);
        for (Map.Entry<String, Map<Long, Set<String>>> dbRouteRptEntityEntry : dbRouteRptEntityMap.entrySet()) {
            // The limit -1 keeps empty parts; for example "hr:hrptmc" gives route "hr" and app
            // "hrptmc".
            String[] split = dbRouteRptEntityEntry.getKey().split(":", -1);
            String dbRouteKey = split[0];
            String appNumber = split[1];
            Map<Long, Set<String>> rptEntityMap = dbRouteRptEntityEntry.getValue();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            // 获取对应排序类型的扩展表
            String bizSortTable = this.extendSortService.getBizSortTableByDbRouteKey(appNumber, dbRouteKey, this.getSortTypeEnum().getSortType());

            // A route failing any of these checks is skipped with no further log.
            if (dbRoute != null && !HRStringUtils.isEmpty(bizSortTable) && !MapUtils.isEmpty(rptEntityMap) && this.extendSortService.checkSortTable(dbRouteKey, bizSortTable)) {
                LOGGER.info("Report-sort-data-sync start sync dbRouteKey:{},bizSortTable:{},rptEntityMap:{}", dbRouteKey, bizSortTable, rptEntityMap);
                this.doSync(dbRoute, rptEntityMap, bizSortTable);
            }
        }
    }

    /**
     * 当前任务数据同步到业务数据库逻辑
     *
     * @param fullSync            是否全量删除后同步
     * @param sortTable           数据库排序扩展表
     * @param dbRoute             当前同步目标数据库
     * @param sortDataList        本次同步到扩展表的排序数据
     * @param deleteSortFieldIds  非全量同步时本次需要删除排序关系的字段id
     */
    protected void syncDataToDb(boolean fullSync, String sortTable, DBRoute dbRoute, List<Object[]> sortDataList, Set<Long> deleteSortFieldIds) {
        // Delete and insert run inside one TX.required scope, rolled back together on a failure.
        try (TXHandle tx = TX.required()) {
            // After markRollback the error is rethrown, so it leaves execute and no later route is
            // processed in that run.
            try {
                // 删除同步的数据 （非全量时只删本次变动字段）
                this.deleteOldData(fullSync, sortTable, dbRoute, deleteSortFieldIds);
                // 同步新的数据
                this.insertSortData(sortTable,dbRoute, sortDataList);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

    }

    /**
     * 删除原有已排序关系的数据
     *
     * @param deleteAll             全删
     * @param sortTable             从扩展表删除
     * @param dbRoute               从指定数据库删除
     * @param deleteSortFieldIds  需要删除的排序实体字段id
     */
    private void deleteOldData(boolean deleteAll, String sortTable, DBRoute dbRoute, Set<Long> deleteSortFieldIds) {
        // Full mode truncates the whole table. In partial mode a null or empty id set deletes
        // nothing, and ids {5,9} give "delete ... where fentitysortfieldid in (5,9)".
        if (deleteAll) {
            // 全删
            String delSql = "truncate table " + sortTable;
            HRDBUtil.execute(dbRoute, delSql, null);
        } else if (null != deleteSortFieldIds && deleteSortFieldIds.size() > 0) {
            // 只删部分
            String delSql = "delete from " + sortTable+" where fentitysortfieldid in (" + deleteSortFieldIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
            HRDBUtil.execute(dbRoute,delSql,null);
        }
    }

    /**
     * 插入新的排序数据到指定业务数据库的指定表
     */
    private void insertSortData(String sortTable, DBRoute dbRoute, List<Object[]> sortDataList) {
        // A null or empty list inserts nothing. Otherwise each Object[] binds in order to fid,
        // fentitysortfieldid, flong, fstring and findex.
        if (CollectionUtils.isEmpty(sortDataList)) {
            return;
        }
        String insertSql = "insert into " + sortTable+"(fid,fentitysortfieldid,flong,fstring,findex) values (?,?,?,?,?)";
        HRDBUtil.executeBatch(dbRoute,insertSql,sortDataList);
    }


}
