// Stand-in helper for the HR module's search index (kd.hr.hbp): the in-memory indices of this process.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsValues;
import kd.hr.hbp.business.service.query.es.storage.SortField;

/**
 * The indices of this process by name. Each keeps its settings and its documents (source maps)
 * by id in insertion order. Searches filter, sort and page; every hit carries its sort values
 * (the sort fields' values, then the id), which resume a search after it.
 */
public final class EsMemoryIndex {

    private static final Map<String, EsMemoryIndex> INDICES = new LinkedHashMap<>();

    private final String name;
    private final Map<String, Object> settings;
    private final LinkedHashMap<String, Map<String, Object>> docs = new LinkedHashMap<>();

    private EsMemoryIndex(String name, Map<String, Object> settings) {
        this.name = name;
        this.settings = settings == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(settings);
    }

    /** A search hit: document id, a copy of its source, and its sort values. */
    public static final class Hit {
        private final String id;
        private final Map<String, Object> source;
        private final Object[] sortValues;

        Hit(String id, Map<String, Object> source, Object[] sortValues) {
            this.id = id;
            this.source = source;
            this.sortValues = sortValues;
        }

        public String getId() {
            return id;
        }

        public Map<String, Object> getSource() {
            return source;
        }

        public Object[] getSortValues() {
            return sortValues;
        }
    }

    public static synchronized boolean exists(String indexName) {
        return INDICES.containsKey(indexName);
    }

    /** Creates the index unless it exists; true when it was created. */
    public static synchronized boolean create(String indexName, Map<String, Object> settings) {
        if (INDICES.containsKey(indexName)) {
            return false;
        }
        INDICES.put(indexName, new EsMemoryIndex(indexName, settings));
        return true;
    }

    public static synchronized boolean delete(String indexName) {
        return INDICES.remove(indexName) != null;
    }

    /** Deletes the indices whose names start with the prefix; true when any was deleted. */
    public static synchronized boolean deleteByPrefix(String prefix) {
        boolean any = false;
        for (String indexName : new ArrayList<>(INDICES.keySet())) {
            if (indexName.startsWith(prefix)) {
                INDICES.remove(indexName);
                any = true;
            }
        }
        return any;
    }

    public static synchronized List<String> indexNames() {
        return new ArrayList<>(INDICES.keySet());
    }

    public static synchronized Map<String, Object> settings(String indexName) {
        EsMemoryIndex index = INDICES.get(indexName);
        return index == null ? null : new LinkedHashMap<>(index.settings);
    }

    /** Stores a document (a copy), creating the index when needed. */
    public static synchronized void put(String indexName, String id, Map<String, Object> source) {
        EsMemoryIndex index = INDICES.get(indexName);
        if (index == null) {
            index = new EsMemoryIndex(indexName, null);
            INDICES.put(indexName, index);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = (Map<String, Object>) EsValues.copy(source);
        index.docs.put(id, copy);
    }

    /** Deletes the documents meeting all filters; returns how many went. */
    public static synchronized int deleteMatching(String indexName, List<EsFilterField> filters) {
        EsMemoryIndex index = INDICES.get(indexName);
        if (index == null) {
            return 0;
        }
        int count = 0;
        for (String id : new ArrayList<>(index.docs.keySet())) {
            if (matchesAll(index.docs.get(id), filters)) {
                index.docs.remove(id);
                count++;
            }
        }
        return count;
    }

    public static synchronized int count(String indexName, List<EsFilterField> filters) {
        EsMemoryIndex index = INDICES.get(indexName);
        if (index == null) {
            return 0;
        }
        int count = 0;
        for (Map<String, Object> doc : index.docs.values()) {
            if (matchesAll(doc, filters)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hits meeting all filters, sorted by the sort fields (a missing value comes first when
     * ascending and last when descending) and then by id; without sort fields, in insertion
     * order. With searchAfter the hits start after the one having those sort values; otherwise
     * from the offset. At most size hits (all when size is negative).
     */
    public static synchronized List<Hit> search(String indexName, List<EsFilterField> filters,
                                                final SortField[] sortFields, Object[] searchAfter,
                                                int from, int size) {
        EsMemoryIndex index = INDICES.get(indexName);
        if (index == null) {
            return new ArrayList<>(0);
        }
        final boolean sorted = sortFields != null && sortFields.length > 0;
        List<Hit> hits = new ArrayList<>();
        int position = 0;
        for (Map.Entry<String, Map<String, Object>> entry : index.docs.entrySet()) {
            Map<String, Object> doc = entry.getValue();
            if (matchesAll(doc, filters)) {
                hits.add(new Hit(entry.getKey(), doc, sortValues(entry.getKey(), doc, sortFields, position)));
            }
            position++;
        }
        final Comparator<Object[]> order = sortOrder(sortFields);
        if (sorted) {
            Collections.sort(hits, new Comparator<Hit>() {
                @Override
                public int compare(Hit a, Hit b) {
                    return order.compare(a.sortValues, b.sortValues);
                }
            });
        }
        int start = 0;
        if (searchAfter != null && searchAfter.length > 0) {
            while (start < hits.size() && order.compare(hits.get(start).sortValues, searchAfter) <= 0) {
                start++;
            }
        } else {
            start = Math.max(0, from);
        }
        int end = size < 0 ? hits.size() : (int) Math.min((long) hits.size(), (long) start + size);
        List<Hit> page = new ArrayList<>(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            Hit hit = hits.get(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> copy = (Map<String, Object>) EsValues.copy(hit.source);
            page.add(new Hit(hit.id, copy, hit.sortValues));
        }
        return page;
    }

    private static boolean matchesAll(Map<String, Object> doc, List<EsFilterField> filters) {
        if (filters != null) {
            for (EsFilterField filter : filters) {
                if (filter != null && !filter.matches(doc)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sort values: the sort fields' values then the id; without sort fields, the position. */
    private static Object[] sortValues(String id, Map<String, Object> doc, SortField[] sortFields, int position) {
        if (sortFields == null || sortFields.length == 0) {
            return new Object[]{position};
        }
        Object[] values = new Object[sortFields.length + 1];
        for (int i = 0; i < sortFields.length; i++) {
            SortField sortField = sortFields[i];
            String field = sortField.getName();
            if (sortField.getPath() != null && !sortField.getPath().isEmpty() && !field.startsWith(sortField.getPath() + ".")) {
                field = sortField.getPath() + "." + field;
            }
            values[i] = EsValues.sortValue(doc, field);
        }
        values[sortFields.length] = id;
        return values;
    }

    private static Comparator<Object[]> sortOrder(final SortField[] sortFields) {
        return new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int n = Math.min(a.length, b.length);
                for (int i = 0; i < n; i++) {
                    boolean asc = sortFields == null || i >= sortFields.length || sortFields[i] == null
                            || sortFields[i].isAsc();
                    int c = compareNullsLow(a[i], b[i]);
                    if (c != 0) {
                        return asc ? c : -c;
                    }
                }
                return Integer.compare(a.length, b.length);
            }
        };
    }

    private static int compareNullsLow(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return EsValues.compare(a, b);
    }

    @Override
    public String toString() {
        return name + docs.keySet();
    }
}
