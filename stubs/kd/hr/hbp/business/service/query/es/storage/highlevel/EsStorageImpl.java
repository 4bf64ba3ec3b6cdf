// Stand-in for the HR module's EsStorageImpl (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.util.EsCommonUtils;

/**
 * The search index storage of a region, kept in this process ({@link EsMemoryIndex}): it stores,
 * filters, sorts, pages and counts for real.
 */
public class EsStorageImpl extends BaseEsStorage implements EsStorage {

    private static final Log LOGGER = LogFactory.getLog(EsStorageImpl.class);

    private final String region;

    public EsStorageImpl(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public void createIndex(String region, String indexName, Map<String, Object> settings) {
        Map<String, Object> indexSettings = settings == null || settings.isEmpty()
                ? EsCommonUtils.getIndexSettings(region == null ? this.region : region) : settings;
        if (EsMemoryIndex.create(indexName, indexSettings)) {
            LOGGER.info("EsStorageImpl created index {}", indexName);
        }
    }

    @Override
    public boolean isIndexExist(String indexName) {
        return EsMemoryIndex.exists(indexName);
    }

    @Override
    public boolean deleteIndex(String indexName) {
        return EsMemoryIndex.delete(indexName);
    }

    @Override
    public boolean removeIndices(String indexPrefix) {
        if (indexPrefix == null || indexPrefix.isEmpty()) {
            return false;
        }
        EsMemoryIndex.deleteByPrefix(indexPrefix);
        return true;
    }

    @Override
    public void batchSave(String indexName, String type, EsBatchValue... values) {
        if (values == null) {
            return;
        }
        for (EsBatchValue value : values) {
            if (value == null) {
                continue;
            }
            Map<String, Object> source = new LinkedHashMap<>();
            for (EsPropertyValue property : value.getPropertyValues()) {
                if (property != null) {
                    source.put(property.getName(), convert(property));
                }
            }
            EsMemoryIndex.put(indexName, String.valueOf(value.getId()), source);
        }
    }

    /** The stored form of a value by its type: LONG as Long, TEXT as String, ARRAY as a list. */
    private static Object convert(EsPropertyValue property) {
        Object value = property.getValue();
        if (value == null || property.getDataType() == null) {
            return value;
        }
        EsDataType type = property.getDataType();
        switch (type) {
            case LONG:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return Long.valueOf(String.valueOf(value).trim());
            case TEXT:
                return String.valueOf(value);
            case ARRAY:
                List<Object> list = new ArrayList<>();
                if (value instanceof Object[]) {
                    for (Object item : (Object[]) value) {
                        list.add(item);
                    }
                } else if (value instanceof Collection) {
                    list.addAll((Collection<?>) value);
                } else {
                    list.add(value);
                }
                return list;
            default:
                return value;
        }
    }

    @Override
    public void deleteByQuery(String indexName, String type, List<EsFilterField> filters) {
        int count = EsMemoryIndex.deleteMatching(indexName, filters);
        LOGGER.info("EsStorageImpl deleteByQuery {}: {} documents", indexName, count);
    }

    @Override
    public EsResultVo query(String indexName, String type, String[] selectFields, List<EsFilterField> filters,
                            SortField[] sortFields, boolean withSortValues, int from, int size) {
        return toResult(EsMemoryIndex.search(indexName, filters, sortFields, null, from, size), selectFields,
                withSortValues);
    }

    @Override
    public EsResultVo searchAfter(String indexName, String type, String[] selectFields, List<EsFilterField> filters,
                                  SortField[] sortFields, boolean withSortValues, int start, int size,
                                  Object[] sortValues) {
        return toResult(EsMemoryIndex.search(indexName, filters, sortFields, sortValues, start, size), selectFields,
                withSortValues);
    }

    @Override
    public int getCount(String indexName, String type, List<EsFilterField> filters) {
        return EsMemoryIndex.count(indexName, filters);
    }

    /**
     * This stub's ping always returns true without checking anything, whereas the real storage
     * asks its search cluster and can fail with an IOException.
     */
    @Override
    public boolean ping() throws IOException {
        return true;
    }

    private static EsResultVo toResult(List<EsMemoryIndex.Hit> hits, String[] selectFields, boolean withSortValues) {
        EsResultVo result = new EsResultVo();
        List<Map<String, Object>> data = new ArrayList<>(hits.size());
        for (EsMemoryIndex.Hit hit : hits) {
            data.add(select(hit.getSource(), selectFields));
        }
        result.setResultData(data);
        if (withSortValues) {
            result.setObjSortValues(hits.isEmpty() ? new Object[0] : hits.get(hits.size() - 1).getSortValues());
        }
        return result;
    }

    /** The named fields of a source (a dotted name not stored as such reaches into nested objects). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> select(Map<String, Object> source, String[] selectFields) {
        if (selectFields == null || selectFields.length == 0) {
            return source;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String field : selectFields) {
            if (field == null) {
                continue;
            }
            if (source.containsKey(field)) {
                out.put(field, source.get(field));
                continue;
            }
            String[] parts = field.split("\\.");
            Object node = source;
            for (String part : parts) {
                node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
            }
            if (node != null) {
                Map<String, Object> target = out;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object child = target.get(parts[i]);
                    if (!(child instanceof Map)) {
                        child = new LinkedHashMap<String, Object>();
                        target.put(parts[i], child);
                    }
                    target = (Map<String, Object>) child;
                }
                target.put(parts[parts.length - 1], node);
            }
        }
        return out;
    }
}
