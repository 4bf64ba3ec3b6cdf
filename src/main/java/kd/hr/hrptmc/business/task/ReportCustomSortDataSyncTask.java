/*
 * Copies user-defined sort entries into each business database's sort table. getWaitSyncRptPk
 * loads sort definitions from hrptmc_customsort, either all of them or one report's, keeps them in
 * sortDyoArr and returns their report ids. The inherited execute then calls doSync per route,
 * which selects that route's definitions, reads their entries from t_hrptmc_customsortety on the
 * "hmp" route and writes them through syncDataToDb. doSync depends on sortDyoArr, so
 * getWaitSyncRptPk must run first.
 */
package kd.hr.hrptmc.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 报表自定义排序定时任务类
 */
public class ReportCustomSortDataSyncTask extends ReportSortDataSyncAbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ReportCustomSortDataSyncTask.class);

    private final HRBaseServiceHelper customSortHelper = new HRBaseServiceHelper("hrptmc_customsort");

    /**
     * Definitions loaded once by getWaitSyncRptPk and filtered by report in each doSync call.
     */
    private DynamicObject[] sortDyoArr;

    /**
     * Set false when a single report id is passed, so doSync deletes only that report's
     * definitions instead of truncating the table.
     */
    private boolean fullSync = true;

    @Override
    protected Set<Long> getWaitSyncRptPk(Map<String, Object> map) {
        Object rptManage = map.get("rptmanage");
        QFilter[] customSortQFilters;
        // Only a positive Long selects one report; any other value loads every definition.
        if (rptManage instanceof Long && ((Long) rptManage) > 0) {
            this.fullSync = false;
            Long rtpPk = (Long) rptManage;
            customSortQFilters = new QFilter[]{new QFilter("rptmanage", "=", rtpPk)};
        } else {
            customSortQFilters = new QFilter[0];
        }

        LOGGER.info("Report-sort-data-sync:custom full-sync:{}", this.fullSync);

        this.sortDyoArr = this.customSortHelper.queryOriginalArray("id,rptmanage,rptfieldid,entitynumber,entityfield,fieldtype,valuetype",
                customSortQFilters);

        // Report ids are deduplicated by the set; if no definitions are found, execute stops
        // before any route is processed.
        return Arrays.stream(this.sortDyoArr).map(customSortDyo -> customSortDyo.getLong("rptmanage")).collect(Collectors.toSet());
    }

    @Override
    protected ReportSortTypeEnum getSortTypeEnum() {
        return ReportSortTypeEnum.SELF_SORT;
    }

    @Override
    protected void doSync(DBRoute dbRoute, Map<Long, Set<String>> rptFieldMap, String bizSortTable) {

        Set<Long> rptPKSet = rptFieldMap.keySet();
        // Keeps the definitions whose report is on this route. Their ids filter the entries and,
        // in partial mode, form the delete set.
        Set<Long> customSortPKSet = Arrays.stream(this.sortDyoArr).filter(customSortDyo -> rptPKSet.contains(customSortDyo.getLong("rptmanage")))
                .map(customSortDyo -> customSortDyo.getLong("id"))
                .collect(Collectors.toSet());

        LOGGER.info("Report-sort-data-sync:custom sync entityfieldid:{}", customSortPKSet);

        // With no definitions on this route, nothing is deleted or inserted.
        if (CollectionUtils.isEmpty(customSortPKSet)) {
            return;
        }
        // Each row already follows the sort table's column order: fentryid goes to fid, fid to
        // fentitysortfieldid, then flong, fstring, and fseq to findex.
        String hmpSortDataSql = "select fentryid,fid,flong,fstring,fseq from t_hrptmc_customsortety where fid in (" + customSortPKSet.stream().map(String::valueOf).collect(Collectors.joining(",")) + " ) ";
        List<Object[]> sortDataList = HRDBUtil.query(DBRoute.of("hmp"), hmpSortDataSql, new Object[0], rs -> {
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

        Set<Long> deleteSortFieldIds = null;

        // Ids come from the definitions routed here, so in partial mode a definition with no
        // entries also has its old rows removed.
        if (!this.fullSync) {
            // 局部同步时本次要被删除参与排序的字段id
            deleteSortFieldIds = customSortPKSet;
        }
        this.syncDataToDb(this.fullSync, bizSortTable, dbRoute, sortDataList, deleteSortFieldIds);
    }

}
