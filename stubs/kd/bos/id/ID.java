// Stand-in for the host platform's ID generator (kd.bos), written for this project's callers.
package kd.bos.id;

import kd.bos.orm.DataStore;

/** Unique ids from the store's sequence. */
public class ID {
    protected ID() {
    }

    public static long genLongId() {
        return DataStore.newId();
    }

    public static long[] genLongIds(int count) {
        return DataStore.newIds(count);
    }

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
