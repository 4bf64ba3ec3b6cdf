// Stand-in for the HR module's EsStorage (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.EsBatchValue;

/**
 * Access to the search index: indices, documents, filtered and sorted queries with paging.
 * The type argument (mapping type) is accepted for compatibility and does not split an index.
 */
public interface EsStorage {

    /** Creates the index unless it exists; null settings mean the region's defaults. */
    void createIndex(String region, String indexName, Map<String, Object> settings);

    boolean isIndexExist(String indexName);

    /** Deletes the index with its documents; false when there was none. */
    boolean deleteIndex(String indexName);

    /** Deletes every index whose name starts with the prefix. */
    boolean removeIndices(String indexPrefix);

    /** Writes the documents (creating the index when needed); a document with a known id replaces it. */
    void batchSave(String indexName, String type, EsBatchValue... values);

    /** Deletes the documents meeting all the filters. */
    void deleteByQuery(String indexName, String type, List<EsFilterField> filters);

    /**
     * Documents meeting all the filters, sorted (by insertion order when no sort is given), from
     * the offset, at most size of them, with the selected fields (all when none are named).
     * withSortValues asks for the sort values of the last document.
     */
    EsResultVo query(String indexName, String type, String[] selectFields, List<EsFilterField> filters,
                     SortField[] sortFields, boolean withSortValues, int from, int size);

    /**
     * Like query, but when sortValues (from a previous page) are given the page starts right after
     * the document having them and the offset is not used.
     */
    EsResultVo searchAfter(String indexName, String type, String[] selectFields, List<EsFilterField> filters,
                           SortField[] sortFields, boolean withSortValues, int start, int size, Object[] sortValues);

    /** Number of documents meeting all the filters. */
    int getCount(String indexName, String type, List<EsFilterField> filters);

    boolean ping() throws IOException;
}
