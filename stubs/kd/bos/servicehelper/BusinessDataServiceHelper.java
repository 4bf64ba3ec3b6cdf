// Stand-in for the host platform's BusinessDataServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads full entity objects (copies) from the store. The select list does not narrow what is loaded. */
public class BusinessDataServiceHelper {
    protected BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = DataStore.load(entityNumber, filters, orderBy, 0, -1);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.loadSingle(entityNumber, pk);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.load(entityNumber, filters, null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return DataStore.loadSingle(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
        return DataStore.loadSingle(entityNumber, pk);
    }
}
