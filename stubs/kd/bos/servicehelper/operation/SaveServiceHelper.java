// Stand-in for the host platform's SaveServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Writes objects to the store (insert or replace by id); assigns ids where missing. */
public class SaveServiceHelper {
    protected SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        DataStore.save(objs);
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i] == null ? null : objs[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objs) {
        DataStore.save(objs);
    }

    public static void update(DynamicObject obj) {
        DataStore.save(new DynamicObject[] {obj});
    }
}
