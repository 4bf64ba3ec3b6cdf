// Stand-in for the HR module's map-of-collections helpers (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * The collection stored under a key, created and stored first when the key is new.
 */
public final class MapCacheUtil {

    private MapCacheUtil() {
    }

    public static List<QFilter> getMapListQFilterVal(Map<String, List<QFilter>> map, String key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>(4));
    }

    public static <K, V> Set<V> getMapSetVal(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>(8));
    }

    public static <K, K2, V> Map<K2, V> getMapMapVal(Map<K, Map<K2, V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashMap<>(8));
    }
}
