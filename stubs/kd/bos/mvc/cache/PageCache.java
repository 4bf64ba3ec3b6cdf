// Stand-in for the host platform's page cache (kd.bos.mvc): process-wide maps, one per page id.
package kd.bos.mvc.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * All instances with the same page id share one map, visible to all threads at once.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.values = PAGES.computeIfAbsent(pageId == null ? "" : pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }

    @Override
    public void batchRemove(Collection<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                remove(key);
            }
        }
    }

    @Override
    public void saveChanges() {
        // writes go straight to the shared map
    }
}
