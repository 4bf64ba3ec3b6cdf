// Stand-in for the search server the HR module's REST client talks to (kd.hr.hbp), serving the in-memory index over HTTP for this project's callers.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsValues;

/**
 * A small search server on a free port of this machine, answering the requests the REST client
 * sends (ping, index exists/create/delete, get mapping, search with a query, sorts, search_after,
 * source filtering and composite aggregations) from the documents of {@link EsMemoryIndex}.
 * Started on demand; {@link #ensureStarted()} points the settings kd.hr.es.host/port at it.
 */
public final class EsHttpServer {

    private static final Log LOGGER = LogFactory.getLog(EsHttpServer.class);

    private static HttpServer server;

    private EsHttpServer() {
    }

    /** Starts the server unless running and sets kd.hr.es.host/port to its address; returns the port. */
    public static synchronized int ensureStarted() {
        if (server == null) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                created.createContext("/", EsHttpServer::handle);
                created.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "es-http-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                created.start();
                server = created;
            } catch (IOException e) {
                throw new IllegalStateException("search server stand-in could not start", e);
            }
            LOGGER.info("EsHttpServer listening on {}", server.getAddress());
        }
        System.setProperty("kd.hr.es.host", server.getAddress().getAddress().getHostAddress());
        System.setProperty("kd.hr.es.port", String.valueOf(server.getAddress().getPort()));
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            if (parts.isEmpty()) {
                // The root answer carries only a name and a tagline, while an Elasticsearch node
                // also reports its cluster name and version.
                JSONObject info = new JSONObject();
                info.put("name", "stand-in");
                info.put("tagline", "You Know, for Search");
                reply(exchange, 200, info, "HEAD".equals(method));
                return;
            }
            String index = parts.get(0);
            if (parts.size() == 1) {
                indexRequest(exchange, method, index, body);
                return;
            }
            String action = parts.get(parts.size() - 1);
            if (!EsMemoryIndex.exists(index)) {
                reply(exchange, 404, error("index_not_found_exception", "no such index [" + index + "]", 404), false);
            } else if ("_search".equals(action)) {
                reply(exchange, 200, search(index, body, "true".equals(params.get("typed_keys"))), false);
            } else if ("_mapping".equals(action)) {
                reply(exchange, 200, mapping(index, !"false".equals(params.get("include_type_name"))), false);
            } else if ("_count".equals(action)) {
                JSONObject count = new JSONObject();
                count.put("count", matching(index, query(body)).size());
                reply(exchange, 200, count, false);
            } else {
                // Document writes such as _doc, _bulk or _delete_by_query get 400 here, though
                // Elasticsearch serves them; documents reach this server only through
                // EsMemoryIndex.
                reply(exchange, 400, error("illegal_argument_exception", "unsupported request " + method + " " + path, 400), false);
            }
        } catch (RuntimeException e) {
            LOGGER.error("EsHttpServer request failed", e);
            reply(exchange, 400, error("parsing_exception", String.valueOf(e.getMessage()), 400), false);
        }
    }

    private static void indexRequest(HttpExchange exchange, String method, String index, String body) throws IOException {
        boolean exists = EsMemoryIndex.exists(index);
        if ("HEAD".equals(method)) {
            reply(exchange, exists ? 200 : 404, new JSONObject(), true);
        } else if ("PUT".equals(method)) {
            if (exists) {
                reply(exchange, 400, error("resource_already_exists_exception", "index [" + index + "] already exists", 400), false);
                return;
            }
            JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            // Only settings are taken from the create body, and a mappings section is ignored,
            // whereas Elasticsearch stores it and reports it later from _mapping.
            JSONObject settings = request.getJSONObject("settings");
            EsMemoryIndex.create(index, settings == null ? null : settings);
            JSONObject ack = new JSONObject();
            ack.put("acknowledged", true);
            ack.put("shards_acknowledged", true);
            ack.put("index", index);
            reply(exchange, 200, ack, false);
        } else if ("DELETE".equals(method)) {
            if (!EsMemoryIndex.delete(index)) {
                reply(exchange, 404, error("index_not_found_exception", "no such index [" + index + "]", 404), false);
                return;
            }
            JSONObject ack = new JSONObject();
            ack.put("acknowledged", true);
            reply(exchange, 200, ack, false);
        } else {
            reply(exchange, 400, error("illegal_argument_exception", "unsupported request " + method, 400), false);
        }
    }

    // ------------------------------------------------------------------ search

    private static JSONObject search(String index, String body, boolean typedKeys) {
        JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
        List<EsMemoryIndex.Hit> hits = matching(index, request.getJSONObject("query"));
        JSONObject response = new JSONObject(true);
        response.put("took", 0);
        response.put("timed_out", false);
        JSONObject shards = new JSONObject(true);
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("skipped", 0);
        shards.put("failed", 0);
        response.put("_shards", shards);

        List<SortKey> sorts = sortKeys(request.get("sort"));
        List<Object[]> sortValues = new ArrayList<>(hits.size());
        List<Integer> order = new ArrayList<>(hits.size());
        for (int i = 0; i < hits.size(); i++) {
            sortValues.add(sortValues(hits.get(i), sorts));
            order.add(i);
        }
        final Comparator<Object[]> comparator = comparator(sorts);
        if (!sorts.isEmpty()) {
            Collections.sort(order, (a, b) -> comparator.compare(sortValues.get(a), sortValues.get(b)));
        }
        int position = 0;
        JSONArray after = request.getJSONArray("search_after");
        if (after != null && !after.isEmpty()) {
            Object[] afterValues = after.toArray();
            while (position < order.size() && comparator.compare(sortValues.get(order.get(position)), afterValues) <= 0) {
                position++;
            }
        }
        Integer from = request.getInteger("from");
        Integer size = request.getInteger("size");
        position += from == null || from < 0 ? 0 : from;
        int end = (int) Math.min(order.size(), (long) position + (size == null || size < 0 ? 10 : size));

        JSONArray hitArray = new JSONArray();
        for (int i = position; i < end; i++) {
            EsMemoryIndex.Hit hit = hits.get(order.get(i));
            JSONObject json = new JSONObject(true);
            json.put("_index", index);
            json.put("_type", "_doc");
            json.put("_id", hit.getId());
            json.put("_score", sorts.isEmpty() ? 1.0 : null);
            json.put("_source", source(hit.getSource(), request.get("_source")));
            if (!sorts.isEmpty()) {
                json.put("sort", wire(sortValues.get(order.get(i))));
            }
            hitArray.add(json);
        }
        JSONObject hitsJson = new JSONObject(true);
        hitsJson.put("total", hits.size());
        hitsJson.put("max_score", sorts.isEmpty() && !hits.isEmpty() ? 1.0 : null);
        hitsJson.put("hits", hitArray);
        response.put("hits", hitsJson);

        JSONObject aggs = request.getJSONObject("aggregations");
        if (aggs == null) {
            aggs = request.getJSONObject("aggs");
        }
        if (aggs != null) {
            JSONObject aggResult = new JSONObject(true);
            for (String name : aggs.keySet()) {
                JSONObject composite = aggs.getJSONObject(name).getJSONObject("composite");
                if (composite == null) {
                    throw new IllegalArgumentException("unsupported aggregation " + aggs.getJSONObject(name).keySet());
                }
                // Sub-aggregations under the composite are ignored here, while Elasticsearch
                // computes them for each bucket.
                aggResult.put(typedKeys ? "composite#" + name : name, composite(hits, composite));
            }
            response.put("aggregations", aggResult);
        }
        return response;
    }

    private static JSONObject query(String body) {
        return body.isEmpty() ? null : JSON.parseObject(body, Feature.OrderedField).getJSONObject("query");
    }

    /** The documents of the index meeting the query, in insertion order. */
    private static List<EsMemoryIndex.Hit> matching(String index, JSONObject query) {
        List<EsMemoryIndex.Hit> all = EsMemoryIndex.search(index, null, null, null, 0, -1);
        List<EsMemoryIndex.Hit> out = new ArrayList<>(all.size());
        for (EsMemoryIndex.Hit hit : all) {
            if (query == null || matches(query, hit.getSource())) {
                out.add(hit);
            }
        }
        return out;
    }

    /** Whether a document meets a query of the DSL the REST client sends. */
    static boolean matches(JSONObject query, Map<String, Object> doc) {
        for (String type : query.keySet()) {
            Object spec = query.get(type);
            switch (type) {
                case "match_all":
                    return true;
                case "constant_score":
                    return matches(((JSONObject) spec).getJSONObject("filter"), doc);
                case "nested":
                    // The nested path is ignored and the inner query runs on the whole document,
                    // so two conditions can be met by different list elements; Elasticsearch
                    // requires them to hold on one nested object.
                    return matches(((JSONObject) spec).getJSONObject("query"), doc);
                case "bool":
                    return bool((JSONObject) spec, doc);
                case "exists":
                    return new EsFilterField(((JSONObject) spec).getString("field"), "is not null").matches(doc);
                case "ids":
                    // Compares with the source field named id, not the document _id that the
                    // Elasticsearch ids query matches.
                    return ((JSONObject) spec).getJSONArray("values").contains(doc.get("id"));
                default:
                    return leaf(type, (JSONObject) spec, doc);
            }
        }
        return true;
    }

    private static boolean bool(JSONObject bool, Map<String, Object> doc) {
        for (String clause : new String[]{"filter", "must"}) {
            for (JSONObject q : clauses(bool.get(clause))) {
                if (!matches(q, doc)) {
                    return false;
                }
            }
        }
        for (JSONObject q : clauses(bool.get("must_not"))) {
            if (matches(q, doc)) {
                return false;
            }
        }
        List<JSONObject> should = clauses(bool.get("should"));
        if (should.isEmpty()) {
            return true;
        }
        Object msm = bool.get("minimum_should_match");
        int minimum = msm == null ? (clauses(bool.get("filter")).isEmpty() && clauses(bool.get("must")).isEmpty() ? 1 : 0)
                : Integer.parseInt(String.valueOf(msm).trim());
        int matched = 0;
        for (JSONObject q : should) {
            if (matches(q, doc)) {
                matched++;
            }
        }
        return matched >= minimum;
    }

    private static List<JSONObject> clauses(Object clause) {
        List<JSONObject> out = new ArrayList<>(2);
        if (clause instanceof JSONObject) {
            out.add((JSONObject) clause);
        } else if (clause instanceof JSONArray) {
            for (Object item : (JSONArray) clause) {
                out.add((JSONObject) item);
            }
        }
        return out;
    }

    /** term, terms, range, wildcard, match_phrase, match: {field: spec}, judged as the in-memory index judges. */
    private static boolean leaf(String type, JSONObject spec, Map<String, Object> doc) {
        String field = null;
        for (String key : spec.keySet()) {
            if (!"boost".equals(key) && !"_name".equals(key)) {
                field = key;
            }
        }
        Object value = spec.get(field);
        JSONObject options = value instanceof JSONObject ? (JSONObject) value : null;
        switch (type) {
            case "term":
                return new EsFilterField(field, "=", new Object[]{options == null ? value : options.get("value")}).matches(doc);
            case "terms":
                return new EsFilterField(field, "in", ((JSONArray) value).toArray()).matches(doc);
            case "wildcard":
                Object pattern = options == null ? value : (options.containsKey("wildcard") ? options.get("wildcard") : options.get("value"));
                // Goes through like semantics, so a pattern without * or ? matches as "contains",
                // matching ignores case, and a literal % or _ in the pattern turns into a
                // wildcard; in Elasticsearch a wildcard query without wildcards matches the exact
                // value and is case sensitive by default.
                return new EsFilterField(field, "like",
                        new Object[]{String.valueOf(pattern).replace('*', '%').replace('?', '_')}).matches(doc);
            case "match_phrase":
            case "match":
                // Both kinds become a case-insensitive substring test on the raw value;
                // Elasticsearch analyzes the text into terms, with match_phrase needing them in
                // order and match needing any of them by default.
                return new EsFilterField(field, "match", new Object[]{options == null ? value : options.get("query")}).matches(doc);
            case "range":
                return range(field, options, doc);
            default:
                throw new IllegalArgumentException("unsupported query [" + type + "]");
        }
    }

    private static boolean range(String field, JSONObject spec, Map<String, Object> doc) {
        List<EsFilterField> bounds = new ArrayList<>(2);
        Object from = spec.containsKey("gt") ? spec.get("gt") : spec.containsKey("gte") ? spec.get("gte") : spec.get("from");
        Object to = spec.containsKey("lt") ? spec.get("lt") : spec.containsKey("lte") ? spec.get("lte") : spec.get("to");
        if (from != null) {
            boolean inclusive = spec.containsKey("gte") || (!spec.containsKey("gt") && !Boolean.FALSE.equals(spec.getBoolean("include_lower")));
            bounds.add(new EsFilterField(field, inclusive ? ">=" : ">", new Object[]{from}));
        }
        if (to != null) {
            boolean inclusive = spec.containsKey("lte") || (!spec.containsKey("lt") && !Boolean.FALSE.equals(spec.getBoolean("include_upper")));
            bounds.add(new EsFilterField(field, inclusive ? "<=" : "<", new Object[]{to}));
        }
        if (bounds.isEmpty()) {
            return new EsFilterField(field, "is not null").matches(doc);
        }
        for (EsFilterField bound : bounds) {
            if (!bound.matches(doc)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ sorting

    private static final class SortKey {
        private final String field;
        private final boolean asc;
        private final boolean missingFirst;

        SortKey(String field, boolean asc, String missing) {
            this.field = field;
            this.asc = asc;
            // Any missing setting other than "_first" sorts last here; Elasticsearch also accepts
            // a custom value that is used in place of the absent field.
            this.missingFirst = "_first".equals(missing);
        }
    }

    private static List<SortKey> sortKeys(Object sort) {
        List<SortKey> keys = new ArrayList<>(2);
        if (sort == null) {
            return keys;
        }
        JSONArray array = sort instanceof JSONArray ? (JSONArray) sort : new JSONArray(Collections.singletonList(sort));
        for (Object item : array) {
            if (item instanceof String) {
                keys.add(new SortKey((String) item, !"_score".equals(item), null));
                continue;
            }
            JSONObject object = (JSONObject) item;
            for (String field : object.keySet()) {
                Object spec = object.get(field);
                if (spec instanceof JSONObject) {
                    JSONObject options = (JSONObject) spec;
                    keys.add(new SortKey(field, !"desc".equalsIgnoreCase(options.getString("order")), options.getString("missing")));
                } else {
                    keys.add(new SortKey(field, !"desc".equalsIgnoreCase(String.valueOf(spec)), null));
                }
            }
        }
        return keys;
    }

    private static Object[] sortValues(EsMemoryIndex.Hit hit, List<SortKey> sorts) {
        Object[] values = new Object[sorts.size()];
        for (int i = 0; i < sorts.size(); i++) {
            String field = sorts.get(i).field;
            // Only _id gets special treatment: "_score" is looked up as a source field, which is
            // usually absent, whereas Elasticsearch sorts it by relevance.
            values[i] = "_id".equals(field) ? hit.getId() : plain(EsValues.sortValue(hit.getSource(), field));
        }
        return values;
    }

    private static Comparator<Object[]> comparator(final List<SortKey> sorts) {
        return (a, b) -> {
            for (int i = 0; i < sorts.size() && i < a.length && i < b.length; i++) {
                SortKey key = sorts.get(i);
                Object x = a[i];
                Object y = b[i];
                int c;
                if (x == null || y == null) {
                    if (x == y) {
                        continue;
                    }
                    // a missing value goes where "missing" says (last when not said), whatever the order
                    c = (x == null) == key.missingFirst ? -1 : 1;
                    return c;
                }
                c = EsValues.compare(x, y);
                if (c != 0) {
                    return key.asc ? c : -c;
                }
            }
            return 0;
        };
    }

    // ------------------------------------------------------------------ composite aggregation

    private static JSONObject composite(List<EsMemoryIndex.Hit> hits, JSONObject composite) {
        final List<String> names = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        List<Boolean> missingBuckets = new ArrayList<>();
        final List<Boolean> ascending = new ArrayList<>();
        for (Object source : composite.getJSONArray("sources")) {
            JSONObject sourceJson = (JSONObject) source;
            String name = sourceJson.keySet().iterator().next();
            JSONObject terms = sourceJson.getJSONObject(name).getJSONObject("terms");
            if (terms == null) {
                // Only terms sources are served here; Elasticsearch also offers histogram and
                // date_histogram sources.
                throw new IllegalArgumentException("unsupported composite source " + sourceJson.getJSONObject(name).keySet());
            }
            names.add(name);
            fields.add(terms.getString("field"));
            missingBuckets.add(Boolean.TRUE.equals(terms.getBoolean("missing_bucket")));
            ascending.add(!"desc".equalsIgnoreCase(terms.getString("order")));
        }
        Comparator<List<Object>> order = (a, b) -> {
            for (int i = 0; i < a.size(); i++) {
                Object x = a.get(i);
                Object y = b.get(i);
                int c = x == null || y == null ? (x == y ? 0 : (x == null ? -1 : 1)) : EsValues.compare(x, y);
                if (c != 0) {
                    return ascending.get(i) ? c : -c;
                }
            }
            return 0;
        };
        TreeMap<List<Object>, Integer> buckets = new TreeMap<>(order);
        for (EsMemoryIndex.Hit hit : hits) {
            List<List<Object>> tuples = new ArrayList<>();
            tuples.add(new ArrayList<>());
            for (int i = 0; i < fields.size(); i++) {
                List<Object> values = new ArrayList<>();
                for (Object value : EsValues.lookup(hit.getSource(), fields.get(i))) {
                    if (!values.contains(plain(value))) {
                        values.add(plain(value));
                    }
                }
                if (values.isEmpty()) {
                    if (!missingBuckets.get(i)) {
                        tuples.clear();
                        break;
                    }
                    values.add(null);
                }
                List<List<Object>> next = new ArrayList<>();
                for (List<Object> tuple : tuples) {
                    for (Object value : values) {
                        List<Object> longer = new ArrayList<>(tuple);
                        longer.add(value);
                        next.add(longer);
                    }
                }
                tuples = next;
            }
            for (List<Object> tuple : tuples) {
                buckets.merge(tuple, 1, Integer::sum);
            }
        }
        JSONObject after = composite.getJSONObject("after");
        Map<List<Object>, Integer> page = buckets;
        if (after != null) {
            List<Object> afterTuple = new ArrayList<>();
            for (String name : names) {
                afterTuple.add(after.get(name));
            }
            page = buckets.tailMap(afterTuple, false);
        }
        Integer size = composite.getInteger("size");
        int limit = size == null ? 10 : size;
        JSONArray bucketArray = new JSONArray();
        JSONObject lastKey = null;
        for (Map.Entry<List<Object>, Integer> entry : page.entrySet()) {
            if (bucketArray.size() >= limit) {
                break;
            }
            JSONObject key = new JSONObject(true);
            for (int i = 0; i < names.size(); i++) {
                key.put(names.get(i), entry.getKey().get(i));
            }
            JSONObject bucket = new JSONObject(true);
            bucket.put("key", key);
            bucket.put("doc_count", entry.getValue());
            bucketArray.add(bucket);
            lastKey = key;
        }
        JSONObject result = new JSONObject(true);
        if (lastKey != null) {
            result.put("after_key", lastKey);
        }
        result.put("buckets", bucketArray);
        return result;
    }

    /** A value the way the server hands it back in sort values and bucket keys: dates as epoch milliseconds, whole numbers as long. */
    private static Object plain(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static JSONArray wire(Object[] values) {
        JSONArray array = new JSONArray();
        Collections.addAll(array, values);
        return array;
    }

    // ------------------------------------------------------------------ source and mapping

    /** The source limited to the included fields (a dotted name not stored as such reaches into objects). */
    private static Object source(Map<String, Object> doc, Object filter) {
        if (Boolean.FALSE.equals(filter)) {
            return null;
        }
        List<String> includes = new ArrayList<>();
        if (filter instanceof String) {
            includes.add((String) filter);
        } else if (filter instanceof JSONArray) {
            includes.addAll(((JSONArray) filter).toJavaList(String.class));
        } else if (filter instanceof JSONObject && ((JSONObject) filter).getJSONArray("includes") != null) {
            includes.addAll(((JSONObject) filter).getJSONArray("includes").toJavaList(String.class));
        }
        return EsStorageImpl.select(doc, includes.toArray(new String[0]));
    }

    /** The field types of the index, inferred from its documents. */
    private static JSONObject mapping(String index, boolean withType) {
        // The mapping is inferred from the stored documents and is empty for an index without
        // documents, unlike Elasticsearch, which reports the declared and dynamically added
        // mappings.
        JSONObject properties = new JSONObject(true);
        for (EsMemoryIndex.Hit hit : EsMemoryIndex.search(index, null, null, null, 0, -1)) {
            addTypes(properties, hit.getSource());
        }
        JSONObject source = new JSONObject(true);
        source.put("properties", properties);
        JSONObject mappings = source;
        if (withType) {
            mappings = new JSONObject(true);
            mappings.put("_doc", source);
        }
        JSONObject indexJson = new JSONObject(true);
        indexJson.put("mappings", mappings);
        JSONObject response = new JSONObject(true);
        response.put(index, indexJson);
        return response;
    }

    @SuppressWarnings("unchecked")
    private static void addTypes(JSONObject properties, Map<String, Object> doc) {
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Object value = entry.getValue();
            boolean list = value instanceof Collection;
            if (list) {
                Collection<Object> items = (Collection<Object>) value;
                value = items.isEmpty() ? null : items.iterator().next();
            }
            if (value == null) {
                continue;
            }
            JSONObject type = properties.getJSONObject(entry.getKey());
            if (type == null) {
                type = new JSONObject(true);
                properties.put(entry.getKey(), type);
            }
            if (value instanceof Map) {
                if (list) {
                    type.put("type", "nested");
                }
                JSONObject inner = type.getJSONObject("properties");
                if (inner == null) {
                    inner = new JSONObject(true);
                    type.put("properties", inner);
                }
                addTypes(inner, (Map<String, Object>) value);
            } else if (!type.containsKey("type")) {
                type.put("type", typeOf(value));
            }
        }
    }

    private static String typeOf(Object value) {
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Date) {
            return "date";
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "long";
        }
        if (value instanceof Number) {
            return "double";
        }
        // Every other value, strings included, maps to keyword; Elasticsearch dynamic mapping
        // gives a string text with a keyword sub-field.
        return "keyword";
    }

    // ------------------------------------------------------------------ HTTP

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private static JSONObject error(String type, String reason, int status) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        JSONObject error = new JSONObject(true);
        error.put("root_cause", Collections.singletonList(cause));
        error.put("type", type);
        error.put("reason", reason);
        JSONObject response = new JSONObject(true);
        response.put("error", error);
        response.put("status", status);
        return response;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body, boolean head) throws IOException {
        byte[] bytes = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (head) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
