// Stand-in for the host platform's SaveServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Writes objects to the store (insert or replace by id); assigns ids where missing. Returns the saved objects. */
public class SaveServiceHelper {
    protected SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        DynamicObject[] saved = DataStore.save(objs);
        return java.util.Arrays.copyOf(saved, saved.length, Object[].class);
    }
}
