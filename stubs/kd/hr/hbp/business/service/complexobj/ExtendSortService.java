// Stand-in for the HR module's sort extension table service (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * Finds the sort extension table registered for a database route and sort type (entity
 * hrptmc_bizsortentity) and checks that it exists.
 */
public class ExtendSortService {

    private static final Log LOGGER = LogFactory.getLog(ExtendSortService.class);

    /** The registered table, or null when none is registered. appNumber narrows the lookup when rows name an app. */
    public String getBizSortTableByDbRouteKey(String appNumber, String dbRouteKey, String sortType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_bizsortentity");
        DynamicObject dy = helper.loadDynamicObject(new QFilter[]{new QFilter("dbroutekey", "=", dbRouteKey),
                new QFilter("sorttype", "=", sortType)});
        if (dy == null) {
            LOGGER.info("ExtendSortService no sort table, app:{}, route:{}, type:{}", appNumber, dbRouteKey, sortType);
            return null;
        }
        return dy.getString("sorttable");
    }

    public boolean checkSortTable(String dbRouteKey, String sortTable) {
        if (dbRouteKey == null || sortTable == null) {
            return false;
        }
        return HRDBUtil.exitsTable(DBRoute.of(dbRouteKey), sortTable);
    }
}
