// Stand-in for the host platform's per-thread cache (kd.bos.cache), written for this project's callers.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the current thread only.
 */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
