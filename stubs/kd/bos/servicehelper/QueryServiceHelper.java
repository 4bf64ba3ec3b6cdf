// Stand-in for the host platform's QueryServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Plain queries over the store: flat rows with the selected names. */
public class QueryServiceHelper {
    protected QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.toCollection(entityNumber, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, top));
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection col = query(entityNumber, selectFields, filters, null, 1);
        return col.isEmpty() ? null : col.get(0);
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return DataStore.exists(entityNumber, filters);
    }

    public static boolean exists(String entityNumber, Object pk) {
        return DataStore.loadSingle(entityNumber, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, top));
    }
}
