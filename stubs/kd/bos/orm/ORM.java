// Stand-in for the host platform's ORM (kd.bos), written for this project's callers.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Object access to the store. */
public class ORM {
    protected ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return DataStore.newIds(count);
    }

    public DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return DataStore.toCollection(entityNumber, DataStore.query(entityNumber, selectFields, filters, null, 0, -1));
    }

    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.toCollection(entityNumber, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityNumber, selectFields, filters, null, 0, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.toDataSet(algoKey, DataStore.query(entityNumber, selectFields, filters, orderBy, 0, -1));
    }

    public List<DynamicObject> load(String entityNumber, QFilter[] filters) {
        return DataStore.load(entityNumber, filters, null, 0, -1);
    }

    public Object[] save(DynamicObject[] objs) {
        DataStore.save(objs);
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }
}
