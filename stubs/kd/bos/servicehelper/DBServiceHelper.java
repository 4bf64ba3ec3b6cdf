// Stand-in for the host platform's DBServiceHelper (kd.bos), written for this project's callers.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {
    protected DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
