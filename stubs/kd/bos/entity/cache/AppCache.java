// Stand-in for the host platform's application cache (kd.bos.entity.cache): process-wide maps, one per app.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * One cache per application name; values are visible to all threads at once, so one thread can
 * signal another through it.
 */
public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final String appName;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache(String appName) {
        this.appName = appName;
    }

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, AppCache::new);
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null || type == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) JSON.toJSONString(value);
        }
        if (value instanceof String) {
            return JSON.parseObject((String) value, type);
        }
        return TypeUtils.castToJavaBean(value, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
