// Stand-in for the host platform's BusinessDataServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.load(entityNumber, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    /** Objects by id, in the order of the ids (missing ids are skipped). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.loadSingle(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.loadSingle(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return DataStore.loadSingle(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.loadSingle(type.getName(), pk);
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

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, null, filters);
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : DataStore.load(entityNumber, filters, null, 0, -1)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.loadSingle(entityNumber, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }
}
