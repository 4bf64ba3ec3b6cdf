// Stand-in for the host platform's QueryServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Plain queries over the store: flat rows with the selected names. */
public class QueryServiceHelper {
    protected QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.toCollection(entityNumber, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, top));
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection col = query(entityNumber, selectFields, filters, null, 1);
        return col.isEmpty() ? null : col.get(0);
    }
}
