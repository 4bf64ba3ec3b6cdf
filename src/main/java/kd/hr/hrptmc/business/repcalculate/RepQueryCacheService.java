/*
 * Page-level cache for report queries, extending the shared calculate-from-cache behaviour with
 * storage of Elasticsearch-style paging cursors. For each page index it keeps per-page sort values
 * and per-page after-key maps, written as JSON under two fixed page-cache keys. The getters parse
 * the JSON back and restore integer page keys, and removeEsPageCache deletes both entries
 * together.
 */
package kd.hr.hrptmc.business.repcalculate;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.RepQueryConfigBo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

public class RepQueryCacheService extends AbstractReportQueryCacheService {

    protected static final String CACHE_KEY_OBJECT_SORT_VALUE = "objSortValues";

    protected static final String CACHE_KEY_AFTER_KEY = "afterKey";

    public RepQueryCacheService(RepQueryConfigBo repQueryConfigBo,
                                ReportCalculateInfo calculateInfo, IPageCache pageCache) {
        super(repQueryConfigBo, calculateInfo, pageCache);
    }

    public static void clearCache(IPageCache pageCache) {
        AbstractReportQueryCacheService.clearCache(pageCache);
    }

    @Override
    public DataSet calculateFromCache(int start, int limit) {
        return super.calculateFromCache(start, limit);
    }

    /**
     * A null map skips its write, so any value cached earlier under that key stays in place. Each
     * non-null map replaces the whole stored JSON for its key.
     */
    public static void setEsPageCache(IPageCache pageCache, Map<Integer, Object[]> objSortValueMap,
                                      Map<Integer, Map<String, Object>> afterKeyMap) {
        if (objSortValueMap != null) {
            pageCache.put(CACHE_KEY_OBJECT_SORT_VALUE, SerializationUtils.toJsonString(objSortValueMap));
        }
        if (afterKeyMap != null) {
            pageCache.put(CACHE_KEY_AFTER_KEY, SerializationUtils.toJsonString(afterKeyMap));
        }
    }

    /**
     * Returns null when nothing is cached. A key that is not numeric text makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static Map<Integer, Object[]> getObjSortValueMap(IPageCache pageCache) {
        String json = pageCache.get(CACHE_KEY_OBJECT_SORT_VALUE);
        if (!HRStringUtils.isEmpty(json)) {
            // Arrays were serialized as JSON lists and are turned back into Object[] here, and the
            // page index keys, text in JSON, back into numbers. A null entry stays null.
            Map<Object, List<Object>> map = SerializationUtils.fromJsonString(json, Map.class);
            Map<Integer, Object[]> objSortValueMap = Maps.newHashMapWithExpectedSize(map.size());
            for (Map.Entry<Object, List<Object>> entry : map.entrySet()) {
                Object[] objSortValues = null;
                if (entry.getValue() != null) {
                    objSortValues = entry.getValue().toArray();
                }
                objSortValueMap.put(Integer.valueOf(String.valueOf(entry.getKey())), objSortValues);
            }
            return objSortValueMap;
        }
        return null;
    }

    /**
     * Returns null when nothing is cached. JSON object keys come back as text, so "3" is restored
     * to page index 3. The inner maps are returned as the parser produced them.
     */
    public static Map<Integer, Map<String, Object>> getAfterKeyMap(IPageCache pageCache) {
        String json = pageCache.get(CACHE_KEY_AFTER_KEY);
        if (!HRStringUtils.isEmpty(json)) {
            Map<Object, Map<String, Object>> map = SerializationUtils.fromJsonString(json, Map.class);
            Map<Integer, Map<String, Object>> afterKeyMap = Maps.newHashMapWithExpectedSize(map.size());
            for (Map.Entry<Object, Map<String, Object>> entry : map.entrySet()) {
                afterKeyMap.put(Integer.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
            return afterKeyMap;
        }
        return null;
    }

    /**
     * Both cursor entries are removed together, so a later read returns null for each.
     */
    public static void removeEsPageCache(IPageCache pageCache) {
        pageCache.remove(CACHE_KEY_OBJECT_SORT_VALUE);
        pageCache.remove(CACHE_KEY_AFTER_KEY);
    }
}
