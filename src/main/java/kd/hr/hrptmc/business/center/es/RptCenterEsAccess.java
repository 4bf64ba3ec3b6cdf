/*
 * Connects to Elasticsearch and runs the report center's low-level reads against it.
 * createRestHighLevelClient builds a pooled, authenticated client from a config map, with
 * getHttpHosts resolving the node list, and the returned client is then passed into every other
 * public method. The query methods share one pattern: a null filter becomes match_all, and the
 * request is sent with default request options. getCount, distinctQuery and distinctQueryCount
 * wrap a non-null filter in a constant-score query, while querySptSchAfter uses it as given.
 * distinctQuery and distinctQueryCount page through distinct field combinations by feeding each
 * response's after key into the next call, and the private sort helper turns SortField arrays into
 * field sorts for distinctQuery and querySptSchAfter.
 */
package kd.hr.hrptmc.business.center.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.protocol.HttpContext;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 人力数据中台，直接连接ES底层工具
 */
public class RptCenterEsAccess {

    private static final Log LOGGER = LogFactory.getLog(RptCenterEsAccess.class);
    private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";
    private static final long MAX_BULK_SIZE = 10000000L;
    private static final long ALL_MAX_BULK = 100000000L;
    /**
     * Page size cap for composite aggregations: distinctQuery uses it when size is -1, and
     * distinctQueryCount always uses it, so one call yields at most 10000 buckets.
     */
    public static final int MAX_AGGREGATION_COUNT = 10000;

    /**
     * Holds only static helpers, so construction is blocked.
     */
    private RptCenterEsAccess() {
    }

    /**
     * Each comma-separated entry of urls goes through HttpHost.create, and entries that fail to
     * parse are logged and skipped. Only when no entry survives (urls empty, absent or all
     * invalid) does it fall back to a single host built from ip, port and schema. port is parsed
     * before urls is checked, so it must hold an integer even when urls is used, or
     * Integer.parseInt throws.
     */
    private static List<HttpHost> getHttpHosts(Map<String, String> connConfig) {
        List<HttpHost> httpHosts = new ArrayList<>(10);
        int port = Integer.parseInt(connConfig.get("port"));
        String ip = connConfig.get("ip");

        String urls = connConfig.get("urls");
        String schema = connConfig.get("schema");
        LOGGER.info("connect to es:ip{},urls:{}", ip, urls);

        if (HRStringUtils.isNotEmpty(urls)) {
            String[] urlArr = urls.split(",");
            for (String url : urlArr) {
                try {
                    httpHosts.add(HttpHost.create(url));
                } catch (Exception e) {
                    LOGGER.warn("HttpHost.create exception:url:{}", url);
                }
            }
        }

        if (CollectionUtils.isEmpty(httpHosts)) {
            httpHosts.add(new HttpHost(ip, port, schema));
        }

        return httpHosts;
    }

    /**
     * Each call builds a new client with its own connection pool and IO threads, so callers should
     * keep and close the returned instance rather than create one per query. Credentials are
     * registered for any host and realm only when both username and password are non-null;
     * otherwise the provider stays empty and no credentials are supplied.
     */
    public static RestHighLevelClient createRestHighLevelClient(Map<String, String> connConfig) {
        List<HttpHost> httpHosts = getHttpHosts(connConfig);
        String username = connConfig.get("username");
        String password = connConfig.get("password");

        LOGGER.info("createRestHighLevelClient httpHosts:{}", httpHosts);


        RestClientBuilder builder = RestClient.builder(httpHosts.toArray(new HttpHost[0]));
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        if (username != null && password != null) {
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        }

        // Waits at most 5 s to connect and 5 s to lease a pooled connection, and allows 60 s of
        // socket inactivity while reading a response.
        builder.setRequestConfigCallback(requestConfigBuilder -> {
            return requestConfigBuilder.setConnectTimeout(5000)
                    .setSocketTimeout(60000)
                    .setConnectionRequestTimeout(5000);
        });
        builder.setHttpClientConfigCallback(httpClientBuilder -> {
            //连接池配置
            httpClientBuilder.setMaxConnTotal(100);
            // With the total and per-route limits both 100, a single node can take the whole pool.
            httpClientBuilder.setMaxConnPerRoute(100);

            //异步客户端配置
            httpClientBuilder.disableAuthCaching();//禁用抢占式发送身份验证

            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            // Keeps every idle connection alive for 5 minutes regardless of response headers; two
            // IO reactor threads serve all connections, with TCP keep-alive enabled on the
            // sockets.
            httpClientBuilder.setKeepAliveStrategy(
                    (HttpResponse response, HttpContext context) -> TimeUnit.MINUTES.toMillis(5)
            ).setDefaultIOReactorConfig(
                    IOReactorConfig.custom()
                            .setIoThreadCount(2)
                            .setSoKeepAlive(true)
                            .build()
            );
            return httpClientBuilder;
        });

        return new RestHighLevelClient(builder);
    }

    /**
     * Returns the whole mapping source of the first index in the response, keys such as properties
     * included, not the properties map itself. It returns null when no mapping comes back, when
     * the mapping has no properties entry, or on any exception, which is logged rather than
     * rethrown, so callers must check for null. If indexName matches several indices, only the
     * first one the response map yields is used.
     */
    public static Map<String, Object> getMapping(RestHighLevelClient client, String indexName) {
        // 1、获取mapping的配置
        GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(indexName);

        try {
            // 2、发送Mapping获取请求
            Map<String, MappingMetaData> mappings = client.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT).mappings();
            MappingMetaData mappingMetaData = mappings.values().stream().findFirst().orElse(null);
            if (mappingMetaData == null) {
                LOGGER.info("getMapping mapping isnull,indexName:{}", indexName);
                return null;
            }

            Map<String, Object> sourceAsMap = mappingMetaData.getSourceAsMap();
            Map<String, Object> propMap = (Map<String, Object>) sourceAsMap.get("properties");
            if (propMap != null) {
                return sourceAsMap;
            } else {
                LOGGER.info("getMapping prop isnull,indexName:{}", indexName);
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("getMapping error:", e);
            return null;
        }
    }

    /**
     * 查询时先透过过滤条件filters 缩小范围
     */
    public static long getCount(RestHighLevelClient client, String indexName, String type, QueryBuilder filterQb) {
        // A null filter counts every document; otherwise the filter is wrapped in constant_score
        // so matching skips scoring. size 0 returns no hits, only the total, and type is applied
        // only when non-empty. IO failures become a KDException carrying the ES error code.
        QueryBuilder queryBuilder;
        if (null == filterQb) {
            queryBuilder = QueryBuilders.matchAllQuery();
        } else {
            queryBuilder = QueryBuilders.constantScoreQuery(filterQb);
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        if (StringUtils.isNotEmpty(type)) {
            searchRequest.types(type);
        }
        SearchSourceBuilder builder = new SearchSourceBuilder();
        builder.query(queryBuilder).size(0);
        searchRequest.source(builder);
        try {
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
            return searchResponse.getHits().getTotalHits();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }


    /**
     * Returns one page of distinct value combinations of distinctFieldList through a composite
     * aggregation, or null when the response has no aggregation under that name. Each field
     * becomes a terms source named after itself, so bucket keys map field to value; with fields
     * dept and level a row looks like {dept=A, level=2}. missBucket adds a bucket with a null
     * value for documents lacking a field. Pass a null afterKey for the first page and the
     * returned afterKey for each next one.
     */
    public static EsDistinctResultVo distinctQuery(RestHighLevelClient client, String indexName, QueryBuilder filterQb, List<String> distinctFieldList, int size, Map<String, Object> afterKey, SortField[] sortFields, boolean missBucket) {
        String compName = "distinct_dim";
        QueryBuilder queryBuilder;
        if (null == filterQb) {
            queryBuilder = QueryBuilders.matchAllQuery();
        } else {
            queryBuilder = QueryBuilders.constantScoreQuery(filterQb);
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .query(queryBuilder);
        sort(sortFields, searchSourceBuilder);

        // 构建复合键
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>(10);
        for (String distinctField : distinctFieldList) {
            TermsValuesSourceBuilder termsValuesSourceBuilder = new TermsValuesSourceBuilder(distinctField)
                    .field(distinctField)
                    .missingBucket(missBucket);
            sources.add(termsValuesSourceBuilder);
        }
        CompositeAggregationBuilder composite = new CompositeAggregationBuilder(compName, sources);

        // -1 asks for the largest page, so size -1 requests 10000 buckets, while any other value
        // is sent as is.
        if (size == -1) {
            size = MAX_AGGREGATION_COUNT;
        }
        composite.size(size);
        if (afterKey != null) {
            composite.aggregateAfter(afterKey);
        }
        searchSourceBuilder.aggregation(composite);
        LOGGER.info("Es distinctQuery indexName : {} ", indexName);
        LOGGER.info("Es distinctQuery DSL : {} ", searchSourceBuilder.toString());
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("distinctQuery Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
        Aggregations aggregations = searchResponse.getAggregations();
        ParsedComposite parsedComposite = aggregations.get(compName);

        EsDistinctResultVo distinctResultVo = null;
        if (parsedComposite != null) {
            distinctResultVo = new EsDistinctResultVo();
            List<Map<String, Object>> result = new ArrayList<>(10);
            List<ParsedComposite.ParsedBucket> list = parsedComposite.getBuckets();
            Map<String, Object> data;
            // Each bucket key is copied into a fresh map, so rows do not share the parsed
            // response's key maps.
            for (ParsedComposite.ParsedBucket parsedBucket : list) {
                data = new HashMap<>(10);
                data.putAll(parsedBucket.getKey());
                result.add(data);
            }
            // The after key marks the last bucket of this page; passing it back as afterKey
            // resumes right after that bucket.
            Map<String, Object> nextAfterKey = parsedComposite.afterKey();

            distinctResultVo.setAfterKey(nextAfterKey);
            distinctResultVo.setDataList(result);
        }

        return distinctResultVo;
    }

    /**
     * Counts distinct combinations within one page of up to 10000 buckets, so setCount holds only
     * this page's bucket count, not the total. To count all combinations, sum the counts over
     * calls, passing each returned afterKey into the next until a page has no buckets. No sort is
     * applied here, and a response without the aggregation yields null.
     */
    public static EsDistinctResultVo distinctQueryCount(RestHighLevelClient client, String indexName, QueryBuilder filterQb, List<String> distinctFieldList, Map<String, Object> afterKey, boolean missBucket) {
        String compName = "distinct_dim_count";
        QueryBuilder queryBuilder;
        if (null == filterQb) {
            queryBuilder = QueryBuilders.matchAllQuery();
        } else {
            queryBuilder = QueryBuilders.constantScoreQuery(filterQb);
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .size(0)
                .query(queryBuilder);

        // 构建复合键
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>(10);
        for (String distinctField : distinctFieldList) {
            TermsValuesSourceBuilder termsValuesSourceBuilder = new TermsValuesSourceBuilder(distinctField)
                    .field(distinctField)
                    .missingBucket(missBucket);
            sources.add(termsValuesSourceBuilder);
        }
        CompositeAggregationBuilder composite = new CompositeAggregationBuilder(compName, sources);

        composite.size(MAX_AGGREGATION_COUNT);
        if (afterKey != null) {
            composite.aggregateAfter(afterKey);
        }
        searchSourceBuilder.aggregation(composite);
        LOGGER.info("Es distinctQuery indexName : {} ", indexName);
        LOGGER.info("Es distinctQuery DSL : {} ", searchSourceBuilder.toString());
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("distinctQuery Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
        Aggregations aggregations = searchResponse.getAggregations();
        ParsedComposite parsedComposite = aggregations.get(compName);

        EsDistinctResultVo distinctResultVo = null;
        if (parsedComposite != null) {
            distinctResultVo = new EsDistinctResultVo();
            List<ParsedComposite.ParsedBucket> list = parsedComposite.getBuckets();
            distinctResultVo.setCount(list.size());
            Map<String, Object> nextAfterKey = parsedComposite.afterKey();
            distinctResultVo.setAfterKey(nextAfterKey);
        }

        return distinctResultVo;
    }

    /**
     * Fetches one page of documents, returning only selectFields in _source. Rows are ordered by
     * sortFields in array order, then by _id ascending as a final tiebreaker, which search_after
     * needs for a total order. A non-empty objSortValues must hold one value per sort key, the
     * trailing _id included, taken from the last hit of the previous page. IO failures are logged
     * and rethrown as a KDException.
     */
    public static SearchResponse querySptSchAfter(RestHighLevelClient client, String indexName, String[] selectFields, QueryBuilder filterQb, SortField[] sortFields, int start, int size, Object[] objSortValues) {
        QueryBuilder queryBuilder;
        if (null == filterQb) {
            queryBuilder = QueryBuilders.matchAllQuery();
        } else {
            queryBuilder = filterQb;
        }

        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        //from代表游标,size代表每页查询数量
        sourceBuilder.from(start);
        sourceBuilder.size(size);
        //_source里只返回查询字段
        sourceBuilder.fetchSource(selectFields, null);
        // 设置排序
        sort(sortFields, sourceBuilder);
        //search_after需要对文档设定排序，这里根据id排序
        sourceBuilder.sort("_id", SortOrder.ASC);
        if (objSortValues == null || objSortValues.length == 0) {
            sourceBuilder.searchAfter();
        } else {
            sourceBuilder.searchAfter(objSortValues);
        }

        searchRequest.source(sourceBuilder);

        LOGGER.info("Es searchAfter indexName : {} ", indexName);
        LOGGER.info("Es DSL statement: {}", sourceBuilder.toString());

        try {
            return client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("searchAfter Exception: ", e);
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
    }

    /**
     * Appends one field sort per non-null entry in array order, so earlier entries take priority;
     * a null array adds nothing. Ascending sorts put documents missing the field first and
     * descending ones put them last, so missing values rank as the lowest either way. A non-blank
     * path makes the sort read the field inside that nested object path.
     */
    private static void sort(SortField[] sortFields, SearchSourceBuilder builder) {
        if (sortFields == null) {
            return;
        }
        for (SortField info : sortFields) {
            if (null == info) {
                continue;
            }
            if (info.isAsc()) {
                if (StringUtils.isNotBlank(info.getPath())) {
                    NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());

                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName())
                            .order(SortOrder.ASC)
                            .setNestedSort(nestedSort)
                            .missing("_first");
                    builder.sort(sortBuilderOrder);
                } else {
                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName())
                            .order(SortOrder.ASC)
                            .missing("_first");
                    builder.sort(sortBuilderOrder);
                }
            } else {
                if (StringUtils.isNotBlank(info.getPath())) {
                    NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());

                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName())
                            .order(SortOrder.DESC)
                            .setNestedSort(nestedSort)
                            .missing("_last");
                    builder.sort(sortBuilderOrder);
                } else {

                    SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName())
                            .order(SortOrder.DESC)
                            .missing("_last");
                    builder.sort(sortBuilderOrder);
                }
            }
        }
    }

}
