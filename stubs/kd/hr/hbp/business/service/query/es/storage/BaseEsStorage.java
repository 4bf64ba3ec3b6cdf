// Stand-in for the HR module's BaseEsStorage (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.List;
import java.util.Map;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Base of storages that talk to a search server: turns EsFilterField conditions into the
 * server's query DSL (the same meaning the in-memory index gives them).
 */
public abstract class BaseEsStorage {

    /**
     * All conditions must hold (bool/filter); null when there are none. A condition's joined
     * and/or conditions wrap the result so far, in order.
     */
    protected QueryBuilder buidQueryBuilder(List<EsFilterField> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        for (EsFilterField filter : filters) {
            if (filter != null) {
                bool.filter(toQuery(filter));
            }
        }
        return bool;
    }

    /** The query for one condition with its joined conditions. */
    protected QueryBuilder toQuery(EsFilterField filter) {
        QueryBuilder result = single(filter);
        for (Map.Entry<Boolean, EsFilterField> nest : filter.getNests()) {
            QueryBuilder other = toQuery(nest.getValue());
            if (nest.getKey()) {
                result = QueryBuilders.boolQuery().filter(result).filter(other);
            } else {
                result = QueryBuilders.boolQuery().should(result).should(other).minimumShouldMatch(1);
            }
        }
        return result;
    }

    private QueryBuilder single(EsFilterField filter) {
        String name = filter.getName();
        List<Object> values = EsValues.flattenAll(filter.getValues());
        Object first = values.isEmpty() ? null : values.get(0);
        QueryBuilder query;
        switch (filter.getNormalizedCp()) {
            case "is null":
                query = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(name));
                break;
            case "is not null":
                query = QueryBuilders.existsQuery(name);
                break;
            case "=":
                query = first == null ? QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(name))
                        : QueryBuilders.termQuery(name, first);
                break;
            case "!=":
                query = QueryBuilders.boolQuery().mustNot(first == null ? QueryBuilders.boolQuery()
                        .mustNot(QueryBuilders.existsQuery(name)) : QueryBuilders.termQuery(name, first));
                break;
            case "in":
                query = QueryBuilders.termsQuery(name, values);
                break;
            case "not in":
                query = QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery(name, values));
                break;
            case ">":
                query = range(name).gt(first);
                break;
            case ">=":
                query = range(name).gte(first);
                break;
            case "<":
                query = range(name).lt(first);
                break;
            case "<=":
                query = range(name).lte(first);
                break;
            case "like":
                query = QueryBuilders.wildcardQuery(name, wildcard(first));
                break;
            case "not like":
                query = QueryBuilders.boolQuery().mustNot(QueryBuilders.wildcardQuery(name, wildcard(first)));
                break;
            case "ftlike":
            case "match":
                query = QueryBuilders.matchPhraseQuery(name, first);
                break;
            default:
                throw new IllegalArgumentException("unsupported search operator: " + filter.getCp());
        }
        String path = filter.getPath();
        if (path != null && !path.isEmpty()) {
            query = QueryBuilders.nestedQuery(path, query, ScoreMode.None);
        }
        return query;
    }

    private static RangeQueryBuilder range(String name) {
        return QueryBuilders.rangeQuery(name);
    }

    /** A like pattern as a wildcard: % becomes *, _ becomes ?; no wildcard means "contains". */
    private static String wildcard(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        if (text.indexOf('%') < 0 && text.indexOf('_') < 0) {
            return "*" + text + "*";
        }
        return text.replace('%', '*').replace('_', '?');
    }
}
