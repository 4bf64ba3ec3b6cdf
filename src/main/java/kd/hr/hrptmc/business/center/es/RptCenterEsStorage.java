/*
 * Offers index administration and report queries over one Elasticsearch client fetched from
 * ElasticsearchClientUtil when the storage is constructed. Each query method first turns its
 * EsFilterField list into a QueryBuilder with the inherited buidQueryBuilder, then hands it to
 * RptCenterEsAccess, while index existence, creation and deletion go to EsAccess.
 */
package kd.hr.hrptmc.business.center.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

import org.apache.commons.collections.MapUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;

public class RptCenterEsStorage extends BaseEsStorage {

    private static final Log LOGGER = LogFactory.getLog(RptCenterEsStorage.class);
    public  static final String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";//es中用于存储日期的格式化字符串
    /**
     * Obtained once per instance in the constructor and used by every method; this class never
     * closes it.
     */
    private final RestHighLevelClient client;

    public RptCenterEsStorage() {
        this.client = ElasticsearchClientUtil.getClient();
    }


    /**
     * 创建索引时，如果索引已经存在，则不再创建
     */
    public  void createIndex(String region,String indexName, Map<String, Object> settingsMap) {
        // A null or empty settingsMap is replaced by the default settings for region; an index
        // that already exists is left as is, so the settings apply only to a newly created index.
        if(MapUtils.isEmpty(settingsMap)){
            settingsMap = EsCommonUtils.getIndexSettings(region);
        }
        if (!EsAccess.isIndexExist(client, indexName)) {
            EsAccess.createIndex(client, indexName, settingsMap);
        }
    }

    /**
     * 判断索引是否存在
     */
    public  Boolean isIndexExist(String indexName) {
        return EsAccess.isIndexExist(client, indexName);
    }

    /**
     * 删除整个索引库，这个索引库上的数据都会被删除
     */
    public  Boolean deleteIndex(String indexName) {
        return EsAccess.deleteIndex(client, indexName);
    }


    /**
     * 获取es的字段类型信息
     */
    public  Map<String, Object> getMapping(String indexName){
        return RptCenterEsAccess.getMapping(client,indexName);
    }

    /**
     * 根据过滤条件计数
     */
    public long count(String indexName, List<EsFilterField> filters) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // A null type puts no type restriction on the search.
        return RptCenterEsAccess.getCount(client, indexName, null, queryBuilder);
    }


    /**
     * 去重分页查询
     */
    public  EsDistinctResultVo distinctQuery(String indexName, List<EsFilterField> filters, List<String> distinctFieldList, int size, Map<String, Object> afterKey, SortField[] sortFields) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // missBucket is true, so documents lacking a distinct field form their own group with a
        // null value instead of being dropped.
        return RptCenterEsAccess.distinctQuery(client, indexName, queryBuilder, distinctFieldList, size, afterKey, sortFields, true);
    }

    /**
     * 查询去重后的数据条数
     */
    public  EsDistinctResultVo distinctQueryCount(String indexName, List<EsFilterField> filters, List<String> distinctFieldList, Map<String, Object> afterKey) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return RptCenterEsAccess.distinctQueryCount(client, indexName, queryBuilder, distinctFieldList, afterKey, true);
    }

    /**
     * 查询数据
     */
    public  List<Map<String, Object>> queryListData(String indexName, String[] selectFields, List<EsFilterField> filters, SortField[] sortFields, int start, int size) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // No search-after values are passed, so paging relies on start as an offset plus size.
        SearchResponse searchResponse = RptCenterEsAccess.querySptSchAfter(client, indexName, selectFields, queryBuilder, sortFields, start, size, null);
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Each hit contributes its _source map; with no hits the result is an empty list.
        for (SearchHit hit : hits) {
            result.add(hit.getSourceAsMap());
        }
        return result;
    }

}
