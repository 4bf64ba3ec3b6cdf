// Stand-in for the host platform's import-support collection helpers (kd.bos.entity.plugin), written for this project's callers.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
