// Stand-in for the HR module's HRQueryEntityHelper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries over a query entity. They run over the rows of the query entity's main entity (or, when
 * it names none, over rows stored under the query entity's own number).
 */
public class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    protected HRQueryEntityHelper() {
    }

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    private static String source(QueryEntityType type) {
        MainEntityType main = type.getMainEntityType();
        return main != null ? main.getName() : type.getName();
    }

    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBys) {
        return queryAllPkByKSql(type, filters, orderBys, 0, -1);
    }

    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBys, int start, int limit) {
        DataStore.Result r = DataStore.query(source(type), "id", filters, orderBys, Math.max(start, 0), limit);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : r.rows) {
            if (!ids.contains(row[0])) {
                ids.add(row[0]);
            }
        }
        return ids;
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectProperties, QFilter[] filters, String orderBys) {
        String src = source(type);
        return DataStore.toDataSet("HRQueryEntityHelper." + type.getName(),
                DataStore.query(src, selectProperties, filters, orderBys == null || orderBys.isEmpty() ? null : orderBys, 0, -1));
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectProperties, QFilter[] filters, String orderBys, int start, int limit) {
        return DataStore.toDataSet("HRQueryEntityHelper." + type.getName(), DataStore.query(source(type), selectProperties, filters,
                orderBys == null || orderBys.isEmpty() ? null : orderBys, Math.max(start, 0), limit));
    }
}
