// Stand-in for the host platform's ORM (kd.bos), written for this project's callers.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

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

    public Object[] save(DynamicObject[] objs) {
        DataStore.save(objs);
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }
}
