// Stand-in for the host platform's database of entity rows (kd.bos), written for this project's callers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntitySchemaLoader;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;

/**
 * The one in-process store of entity rows. Rows are kept per entity number as plain maps: field
 * values by name, references as ids, multilingual texts as language maps, multi-select base data as
 * lists of ids and entries as lists of rows. Objects handed out are fresh copies built from rows;
 * save writes them back and assigns ids.
 *
 * A run or test registers schemas ({@link #registerSchema}), loads rows ({@link #load},
 * {@link #loadRows}), reads everything back ({@link #dumpJson}) and clears the store ({@link #clear}).
 */
public final class DataStore {
    /**
     * Rows are held only in this process's memory, first by entity number and then by normalized
     * id in insertion order, so they are gone after clear, reset or the end of the process,
     * whereas a database keeps its rows when the process ends.
     */
    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new HashMap<>();
    /**
     * Ids come from this in-process counter, which seen raises past every Long id that is loaded
     * or saved, so they are unique only within one run, and a fresh run counts up from 100000
     * again.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    // ---------------------------------------------------------------- run / test API

    /** Registers entity schemas: one schema object or an array of them (SCHEMA_FORMAT). */
    public static void registerSchema(String json) {
        EntityMetadataCache.register(json);
    }

    /**
     * Loads a data file: {"schema": [schemas...], "rows": {"entity_number": [rows...], ...}} ("data"
     * is accepted for "rows"). Either part may be missing.
     */
    public static void load(String json) {
        JSONObject root = JSON.parseObject(json);
        JSONArray schema = root.getJSONArray("schema");
        if (schema != null) {
            for (int i = 0; i < schema.size(); i++) {
                EntityMetadataCache.register(schema.getJSONObject(i));
            }
        }
        JSONObject rows = root.containsKey("rows") ? root.getJSONObject("rows") : root.getJSONObject("data");
        if (rows != null) {
            for (String number : rows.keySet()) {
                loadRows(number, rows.getJSONArray(number));
            }
        }
    }

    /** Adds rows (a JSON array of objects) to an entity; rows without id get one. */
    public static void loadRows(String entityNumber, String jsonArray) {
        loadRows(entityNumber, JSON.parseArray(jsonArray));
    }

    public static synchronized void loadRows(String entityNumber, List<?> rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Object o : rows) {
            Map<String, Object> row = rowFromJson(type, (Map<?, ?>) o);
            table(entityNumber).put(normId(row.get(key(type.getPrimaryKey().getName()))), row);
        }
    }

    /** All rows of all entities as JSON: {"entity_number": [rows...], ...}, entities sorted by number. */
    public static synchronized String dumpJson() {
        Map<String, Object> all = new TreeMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> e : TABLES.entrySet()) {
            all.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        }
        return JSON.toJSONStringWithDateFormat(all, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The rows of one entity as JSON (an array). */
    public static synchronized String dumpJson(String entityNumber) {
        return JSON.toJSONStringWithDateFormat(new ArrayList<>(table(entityNumber).values()), "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Removes all rows (schemas stay registered). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Removes all rows and all registered schemas. */
    public static synchronized void reset() {
        TABLES.clear();
        EntityMetadataCache.clear();
    }

    public static synchronized int count(String entityNumber) {
        return table(entityNumber).size();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static long[] newIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = newId();
        }
        return ids;
    }

    // ---------------------------------------------------------------- rows <-> objects

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String number) {
        return TABLES.computeIfAbsent(number, k -> new LinkedHashMap<>());
    }

    private static Object normId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    private static boolean emptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || id.toString().trim().isEmpty();
    }

    private static void seen(Object id) {
        if (id instanceof Long) {
            long v = (Long) id;
            IDS.accumulateAndGet(v, Math::max);
        }
    }

    private static Object refIdOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Map) {
            Object id = ((Map<?, ?>) v).get("id");
            return id;
        }
        return v;
    }

    /** A stored row from a JSON row (values by name, references by id, entries as arrays). */
    private static Map<String, Object> rowFromJson(DynamicObjectType type, Map<?, ?> json) {
        Map<String, Object> lower = new HashMap<>();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            lower.put(key(String.valueOf(e.getKey())), e.getValue());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String k = key(p.getName());
            if (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId()) {
                continue;
            }
            Object v = lower.get(k);
            if (p == type.getPrimaryKey()) {
                v = emptyId(v) ? (isLong(p.getPropertyType()) ? (Object) newId() : String.valueOf(newId()))
                        : EntitySchemaLoader.coerce(p, v);
                seen(v);
                row.put(k, v);
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                if (v instanceof Collection) {
                    for (Object o : (Collection<?>) v) {
                        Object id = o instanceof Map ? refIdOf(((Map<?, ?>) o).get("fbasedataid")) : refIdOf(o);
                        if (o instanceof Map && id == null) {
                            id = ((Map<?, ?>) o).get("fbasedataid_id");
                        }
                        if (!emptyId(id)) {
                            ids.add(normId(id));
                        }
                    }
                }
                row.put(k, ids);
            } else if (p instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                if (v instanceof Collection) {
                    int seq = 0;
                    for (Object o : (Collection<?>) v) {
                        Map<String, Object> r = rowFromJson(((DynamicCollectionProperty) p).getItemType(), (Map<?, ?>) o);
                        seq++;
                        if (r.containsKey("seq") && DynamicObject.toLong(r.get("seq")) == 0L) {
                            r.put("seq", seq);
                        }
                        rows.add(r);
                    }
                }
                row.put(k, rows);
            } else if (p instanceof DynamicComplexProperty) {
                Object id = v == null ? lower.get(k + "_id") : refIdOf(v);
                row.put(k, emptyId(id) ? 0L : normId(id));
            } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                row.put(k, v == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(OrmLocaleValue.of(v)));
            } else if (lower.containsKey(k)) {
                row.put(k, EntitySchemaLoader.coerce(p, v));
            } else {
                Object def = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                        ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : null;
                row.put(k, def);
            }
        }
        return row;
    }

    /** A stored row from an object; assigns ids (and seq of entries) on the object where missing. */
    private static Map<String, Object> rowFromObject(DynamicObject obj) {
        return rowFromObject(obj, true);
    }

    /** The same row; with assign false the object is left as it is (ids and seq only in the row). */
    private static Map<String, Object> rowFromObject(DynamicObject obj, boolean assign) {
        DynamicObjectType type = obj.getDataEntityType();
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String k = key(p.getName());
            if (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId()) {
                continue;
            }
            if (p == type.getPrimaryKey()) {
                Object id = obj.get(p);
                if (emptyId(id) && assign) {
                    id = isLong(p.getPropertyType()) ? (Object) newId() : String.valueOf(newId());
                    obj.set(p, id);
                }
                id = isLong(p.getPropertyType()) ? (Object) DynamicObject.toLong(id) : id;
                seen(id);
                row.put(k, id);
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p);
                if (col != null) {
                    for (DynamicObject r : col) {
                        Object id = r.get("fbasedataid_id");
                        if (!emptyId(id)) {
                            ids.add(normId(id));
                        }
                    }
                }
                row.put(k, ids);
            } else if (p instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p);
                if (col != null) {
                    int seq = 0;
                    for (DynamicObject r : col) {
                        seq++;
                        boolean hasSeq = r.getDataEntityType().getProperty("seq") != null;
                        if (hasSeq && assign) {
                            r.set("seq", seq);
                        }
                        Map<String, Object> entryRow = rowFromObject(r, assign);
                        if (hasSeq && !assign) {
                            entryRow.put("seq", EntitySchemaLoader.coerce(r.getDataEntityType().getProperty("seq"), seq));
                        }
                        rows.add(entryRow);
                    }
                }
                row.put(k, rows);
            } else if (p instanceof DynamicComplexProperty) {
                Object id = obj.getRawValue(p.getName());
                id = refIdOf(id);
                row.put(k, emptyId(id) ? 0L : normId(id));
            } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                Object v = obj.get(p);
                row.put(k, v instanceof Map ? new LinkedHashMap<>((Map<?, ?>) v) : new LinkedHashMap<String, String>());
            } else {
                row.put(k, EntitySchemaLoader.coerce(p, obj.get(p)));
            }
        }
        return row;
    }

    /** A new object (copy) from a stored row. */
    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String k = key(p.getName());
            if (!row.containsKey(k) || (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId())) {
                continue;
            }
            Object v = row.get(k);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p);
                DynamicObjectType itemType = ((MulBasedataProp) p).getItemType();
                for (Object id : (List<Object>) v) {
                    DynamicObject r = new DynamicObject(itemType);
                    // Each multi-select row gets a new pkid from the counter on every read, so the
                    // same stored row gives a different pkid on each load, unlike rows read from a
                    // database table, whose keys stay the same.
                    r.set("pkid", newId());
                    r.set("fbasedataid", id);
                    r.getDataEntityState().setFromDatabase(true);
                    col.add(r);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(p);
                List<Map<String, Object>> rows = new ArrayList<>((List<Map<String, Object>>) v);
                rows.sort(Comparator.comparingLong(r -> DynamicObject.toLong(r.get("seq"))));
                for (Map<String, Object> r : rows) {
                    col.add(toObject(((DynamicCollectionProperty) p).getItemType(), r));
                }
            } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                obj.set(p, OrmLocaleValue.of(v));
            } else if (v instanceof Date) {
                obj.set(p, new Date(((Date) v).getTime()));
            } else {
                obj.set(p, v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    // ---------------------------------------------------------------- reading

    /**
     * The referenced object by id (a copy); null when an object read from the store refers to it and
     * the store holds rows of that entity but not this one (the row is gone); else an object carrying
     * only the id (a row not saved yet, or an entity the store holds no rows of).
     */
    public static synchronized DynamicObject loadReference(DynamicObjectType refType, Object id, boolean fromStore) {
        Map<String, Object> row = table(refType.getName()).get(normId(id));
        if (row != null) {
            return remember(toObject(refType, row));
        }
        if (fromStore && !table(refType.getName()).isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(refType);
        if (refType.getPrimaryKey() != null) {
            obj.set(refType.getPrimaryKey(), EntitySchemaLoader.coerce(refType.getPrimaryKey(), id));
        }
        return obj;
    }

    public static synchronized DynamicObject loadSingle(String entityNumber, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> row = table(entityNumber).get(normId(pk));
        return row == null ? null : remember(toObject(type, row));
    }

    /** Notes the object's row as handed out, so a later save writes only what changed on it. */
    private static DynamicObject remember(DynamicObject obj) {
        obj.getDataEntityState().setStoredRow(rowFromObject(obj, false));
        return obj;
    }

    /** Full objects matching the filters, ordered, from row start, at most limit (limit < 0: all). */
    public static synchronized List<DynamicObject> load(String entityNumber, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(entityNumber).values())) {
            DynamicObject obj = toObject(type, row);
            if (FilterEvaluator.matches(obj, null, filters)) {
                list.add(obj);
            }
        }
        Comparator<DynamicObject> cmp = FilterEvaluator.comparator(orderBy, o -> o, o -> null);
        if (cmp != null) {
            list.sort(cmp);
        }
        list = page(list, start, limit);
        for (DynamicObject obj : list) {
            remember(obj);
        }
        return list;
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        int from = Math.max(0, Math.min(start, list.size()));
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<>(list.subList(from, to));
    }

    public static synchronized boolean exists(String entityNumber, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map<String, Object> row : new ArrayList<>(table(entityNumber).values())) {
            if (FilterEvaluator.matches(toObject(type, row), null, filters)) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the matching objects, in store order. */
    public static List<Object> ids(String entityNumber, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : load(entityNumber, filters, null, 0, -1)) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /** A flat query result: one column per selected name, one row per object (and per row of each selected entry). */
    public static final class Result {
        public final String[] names;
        public final Class<?>[] types;
        public final List<Object[]> rows;

        Result(String[] names, Class<?>[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }
    }

    private static final class Ctx {
        final DynamicObject obj;
        final Map<String, DynamicObject> pinned;

        Ctx(DynamicObject obj, Map<String, DynamicObject> pinned) {
            this.obj = obj;
            this.pinned = pinned;
        }
    }

    /**
     * Runs a plain query. Select names are separated by commas and may carry "as alias"; dotted
     * names walk references and entries; a reference alone gives its id; a multilingual field its
     * text in the current language.
     */
    public static synchronized Result query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> paths = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    paths.add(p.getName());
                    aliases.add(p.getName());
                }
            }
        } else {
            for (String part : selectFields.split(",")) {
                String s = part.trim();
                if (s.isEmpty()) {
                    continue;
                }
                String[] w = s.split("(?i)\\s+as\\s+");
                paths.add(w[0].trim());
                aliases.add(w.length > 1 ? w[1].trim() : w[0].trim());
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String first = path.split("\\.")[0];
            IDataEntityProperty p = type.getProperty(first);
            if (p instanceof DynamicCollectionProperty && !entries.contains(first)) {
                entries.add(first);
            }
        }
        List<Ctx> ctxs = new ArrayList<>();
        for (Map<String, Object> row : new ArrayList<>(table(entityNumber).values())) {
            DynamicObject obj = toObject(type, row);
            for (Map<String, DynamicObject> pinned : expand(obj, entries)) {
                if (FilterEvaluator.matches(obj, pinned, filters)) {
                    ctxs.add(new Ctx(obj, pinned));
                }
            }
        }
        Comparator<Ctx> cmp = FilterEvaluator.comparator(orderBy, c -> c.obj, c -> c.pinned);
        if (cmp != null) {
            ctxs.sort(cmp);
        }
        ctxs = page(ctxs, start, limit);
        Class<?>[] types = new Class<?>[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            types[i] = valueType(type, paths.get(i));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Ctx c : ctxs) {
            Object[] r = new Object[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                Object v = FilterEvaluator.values(c.obj, paths.get(i), c.pinned).get(0);
                if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                }
                r[i] = v;
            }
            rows.add(r);
        }
        return new Result(aliases.toArray(new String[0]), types, rows);
    }

    /** One pinning of entry rows per combination (an object without rows in an entry keeps one row with none). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        list.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> m : list) {
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> n = new HashMap<>(m);
                    n.put(entry, null);
                    next.add(n);
                } else {
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> n = new HashMap<>(m);
                        n.put(entry, r);
                        next.add(n);
                    }
                }
            }
            list = next;
        }
        return list;
    }

    /** The value class of a selected path (references give their id type). */
    private static Class<?> valueType(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            if (cur == null) {
                return Object.class;
            }
            p = cur.getProperty(seg);
            if (p == null && cur.getProperty("fbasedataid") instanceof DynamicComplexProperty) {
                cur = ((DynamicComplexProperty) cur.getProperty("fbasedataid")).getComplexType();
                p = cur == null ? null : cur.getProperty(seg);
            }
            if (p == null) {
                return seg.toLowerCase(Locale.ROOT).endsWith("_id") ? Long.class : Object.class;
            }
            if (p instanceof DynamicComplexProperty) {
                cur = ((DynamicComplexProperty) p).getComplexType();
            } else if (p instanceof DynamicCollectionProperty) {
                cur = ((DynamicCollectionProperty) p).getItemType();
            } else {
                cur = null;
            }
        }
        if (p instanceof DynamicComplexProperty || p instanceof DynamicCollectionProperty) {
            return cur != null && cur.getPrimaryKey() != null ? cur.getPrimaryKey().getPropertyType() : Long.class;
        }
        if (p instanceof DateTimeProp) {
            return java.sql.Timestamp.class;
        }
        return ILocaleString.class.isAssignableFrom(p.getPropertyType()) ? String.class : p.getPropertyType();
    }

    /** The result as flat DynamicObjects with one property per selected name. */
    public static DynamicObjectCollection toCollection(String entityNumber, Result result) {
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        for (int i = 0; i < result.names.length; i++) {
            if (type.getProperty(result.names[i]) == null) {
                type.addProperty(new DynamicSimpleProperty(result.names[i], result.types[i], null));
            }
        }
        if (type.getProperty("id") != null) {
            type.setPrimaryKey((DynamicSimpleProperty) type.getProperty("id"));
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Object[] r : result.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                o.set(result.names[i], r[i]);
            }
            o.getDataEntityState().setFromDatabase(true);
            col.add(o);
        }
        return col;
    }

    /** The result as a DataSet of the algo engine. */
    public static DataSet toDataSet(String algoKey, Result result) {
        DataType[] types = new DataType[result.types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(result.types[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey == null ? "DataStore" : algoKey)
                .createDataSetBuilder(RowMetaFactory.createRowMeta(result.names, types));
        for (Object[] r : result.rows) {
            Object[] v = r.clone();
            for (int i = 0; i < v.length; i++) {
                v[i] = castTo(types[i], v[i]);
            }
            builder.append(v);
        }
        return builder.build();
    }

    private static DataType dataType(Class<?> c) {
        if (isLong(c)) {
            return DataType.LongType;
        } else if (c == Integer.class) {
            return DataType.IntegerType;
        } else if (c == java.math.BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (c == Boolean.class) {
            return DataType.BooleanType;
        } else if (c == java.sql.Timestamp.class) {
            return DataType.TimestampType;
        } else if (c == Date.class) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    private static Object castTo(DataType t, Object v) {
        if (v == null) {
            return null;
        }
        if (t == DataType.LongType) {
            return DynamicObject.toLong(v);
        } else if (t == DataType.IntegerType) {
            return (int) DynamicObject.toLong(v);
        } else if (t == DataType.BigDecimalType) {
            return DynamicObject.toDecimal(v);
        } else if (t == DataType.BooleanType) {
            return DynamicObject.toBool(v);
        } else if (t == DataType.TimestampType) {
            return new java.sql.Timestamp(DynamicObject.toDate(v).getTime());
        } else if (t == DataType.DateType) {
            return DynamicObject.toDate(v);
        }
        return DynamicObject.toStr(v);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes the objects back; assigns ids on the objects where missing. A new object is written
     * whole; an object the store handed out or took before writes only the properties that differ
     * from that row (an entry as a whole when any of its rows changed), so changes made to the stored
     * row meanwhile (e.g. by SQL) are kept, and nothing when its stored row is gone.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        // Each object is written as soon as it is reached, so when mergeFlat throws for a later
        // object the earlier ones stay written; there is no transaction here to roll back, as
        // there is in a database.
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            String number = obj.getDataEntityType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            if (!(obj.getDataEntityType() instanceof MainEntityType)) {
                mergeFlat(type, obj);
                continue;
            }
            Map<String, Object> row = rowFromObject(obj);
            String pkKey = key(obj.getDataEntityType().getPrimaryKey().getName());
            Object pk = normId(row.get(pkKey));
            Map<String, Object> stored = table(number).get(pk);
            Map<String, Object> before = obj.getDataEntityState().getStoredRow();
            boolean loaded = before != null && obj.getDataEntityState().getFromDatabase()
                    && pk.equals(normId(before.get(pkKey)));
            if (stored == null && loaded) {
                // an update of a row deleted since: nothing is written
                continue;
            }
            if (stored != null && loaded) {
                Map<String, Object> merged = new LinkedHashMap<>(stored);
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (!java.util.Objects.equals(e.getValue(), before.get(e.getKey()))) {
                        merged.put(e.getKey(), e.getValue());
                    }
                }
                table(number).put(pk, merged);
            } else {
                table(number).put(pk, row);
            }
            obj.getDataEntityState().setFromDatabase(true);
            obj.getDataEntityState().setStoredRow(new LinkedHashMap<>(row));
        }
        return objs;
    }

    /** A flat query row written back: its plain (undotted) columns update the stored row of its id. */
    private static void mergeFlat(MainEntityType type, DynamicObject obj) {
        Map<String, Object> row = table(type.getName()).get(normId(obj.get("id")));
        if (row == null) {
            throw new IllegalArgumentException("Cannot save a query result row without a stored row: " + obj);
        }
        for (IDataEntityProperty flat : obj.getDataEntityType().getProperties()) {
            IDataEntityProperty p = type.getProperty(flat.getName());
            if (p == null || p == type.getPrimaryKey() || p instanceof DynamicCollectionProperty
                    || (p instanceof PKFieldProp && ((PKFieldProp) p).isRefId())) {
                continue;
            }
            Object v = obj.get(flat);
            if (p instanceof DynamicComplexProperty) {
                v = refIdOf(v);
                row.put(key(p.getName()), emptyId(v) ? 0L : normId(v));
            } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                Map<String, String> m = OrmLocaleValue.of(row.get(key(p.getName())));
                if (v instanceof Map) {
                    m = OrmLocaleValue.of(v);
                } else {
                    m.put(kd.bos.dataentity.entity.LocaleString.getCurrentLang(), DynamicObject.toStr(v));
                }
                row.put(key(p.getName()), new LinkedHashMap<>(m));
            } else {
                row.put(key(p.getName()), EntitySchemaLoader.coerce(p, v));
            }
        }
    }

    public static synchronized int delete(String entityNumber, Object[] pks) {
        int n = 0;
        if (pks == null) {
            return 0;
        }
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (table(entityNumber).remove(normId(pk)) != null) {
                n++;
            }
        }
        return n;
    }

    public static synchronized int delete(String entityNumber, QFilter[] filters) {
        List<Object> ids = ids(entityNumber, filters);
        return delete(entityNumber, ids.toArray());
    }

    /** Entity numbers that hold rows. */
    public static synchronized List<String> entityNumbers() {
        List<String> list = new ArrayList<>(TABLES.keySet());
        Collections.sort(list);
        return list;
    }

    private static boolean isLong(Class<?> type) {
        return type == Long.class || type == long.class;
    }
}
