// Stand-in for the host platform's metadata repository (kd.bos.metadata), written for this project's callers: designer, deployed and runtime metadata kept in memory.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.devportal.AppStore;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

/**
 * All metadata of this process, by id: what the designer saved (a content map), what was deployed
 * (content text per category) and the runtime metadata built from them. Numbers are unique across
 * ids. Entities the data layer knows (schemas) get a record, with a new id, the first time they are
 * looked up by number.
 */
public final class MetadataStore {

    /**
     * Keeps every form and entity metadata of the process in memory in RECORDS, keyed by id.
     * Records come from designer saves (saveDesigner), deployed JSON or XML text (deploy, which
     * reads id, number, name and category through Parsed), or saved runtime objects (saveRuntime).
     * resolve also creates a record when a number is looked up for an entity the data layer
     * already knows. Numbers match without regard to case. saveDesigner returns errors and deploy
     * throws when another id already uses the number. readRuntime builds runtime metadata from the
     * deployed content on first read and keeps it per category; clearRuntime or a designer save
     * drops it. rebuild and saveRuntime also hand any entity schema to EntityMetadataCache and add
     * a bos_entityinfo row when that entity exists.
     */
    private static final Log LOG = LogFactory.getLog(MetadataStore.class);

    private static final Map<String, Record> RECORDS = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    private MetadataStore() {
    }

    /** One form/entity metadata. */
    public static final class Record {
        private final String id;
        private String number;
        private LocaleString name;
        private String modelType;
        private String appId;
        private String unitId;
        private String isv;
        private String parentId;
        private String source;
        private final EnumSet<MetaCategory> categories = EnumSet.noneOf(MetaCategory.class);
        private Map<String, Object> designer;
        private final EnumMap<MetaCategory, String> deployed = new EnumMap<>(MetaCategory.class);
        private final EnumMap<MetaCategory, AbstractMetadata> runtime = new EnumMap<>(MetaCategory.class);

        Record(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public LocaleString getName() {
            return name;
        }

        public String getModelType() {
            return modelType;
        }

        public String getAppId() {
            return appId;
        }

        public String getUnitId() {
            return unitId;
        }

        public String getIsv() {
            return isv;
        }

        public String getParentId() {
            return parentId;
        }

        /** "designer", "deploy" or "schema" (known from the data layer only). */
        public String getSource() {
            return source;
        }

        public boolean hasCategory(MetaCategory category) {
            return category == null || categories.contains(category);
        }

        /** The deployed content of a category, or null. */
        public String getDeployedContent(MetaCategory category) {
            return deployed.get(category);
        }
    }

    // ---------------------------------------------------------------- ids and look-ups

    /** A new metadata id: 12 upper-case letters and digits. */
    public static String newId() {
        String base = Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT);
        String seq = Long.toString(SEQ.incrementAndGet() % 1296L, 36).toUpperCase(Locale.ROOT);
        String id = base + (seq.length() < 2 ? "0" + seq : seq);
        while (id.length() < 12) {
            id = "0" + id;
        }
        return id.length() > 12 ? id.substring(id.length() - 12) : id;
    }

    public static synchronized Record byId(String id) {
        return id == null ? null : RECORDS.get(id);
    }

    /** The record of a number and category (null category: any), without the data-layer fallback. */
    public static synchronized Record byNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        for (Record record : RECORDS.values()) {
            if (number.equalsIgnoreCase(record.number) && record.hasCategory(category)) {
                return record;
            }
        }
        return null;
    }

    /** The record of a number; an entity the data layer knows gets a record on first look-up. */
    public static synchronized Record resolve(String number, MetaCategory category) {
        Record record = byNumber(number, category);
        if (record != null || number == null || number.trim().isEmpty()) {
            return record;
        }
        if (byNumber(number, null) != null) {
            return null;
        }
        boolean known;
        try {
            known = EntityMetadataCache.exists(number);
        } catch (RuntimeException e) {
            known = false;
        }
        if (!known) {
            return null;
        }
        record = new Record(newId());
        record.number = number;
        record.source = "schema";
        record.categories.add(MetaCategory.Entity);
        record.categories.add(MetaCategory.Form);
        try {
            record.name = EntityMetadataCache.getDataEntityType(number).getDisplayName();
            record.appId = AppStore.appIdOfNumber(EntityMetadataCache.getDataEntityType(number).getBizAppNumber());
        } catch (RuntimeException e) {
            LOG.warn("metadata of " + number + " read without name/app: " + e.getMessage());
        }
        RECORDS.put(record.id, record);
        return record;
    }

    public static synchronized List<Record> all() {
        return new ArrayList<>(RECORDS.values());
    }

    /** What is kept, one map per metadata (id, number, name, source, app, unit, categories, designer, deployed), for a run to show. */
    public static synchronized List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Record record : RECORDS.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", record.id);
            item.put("number", record.number);
            item.put("name", record.name == null ? null : record.name.getLocaleValue());
            item.put("source", record.source);
            item.put("appId", record.appId);
            item.put("unitId", record.unitId);
            item.put("isv", record.isv);
            item.put("categories", new ArrayList<>(record.categories));
            item.put("designer", copyMap(record.designer));
            Map<String, Object> deployed = new LinkedHashMap<>();
            for (Map.Entry<MetaCategory, String> entry : record.deployed.entrySet()) {
                deployed.put(entry.getKey().name(), entry.getValue());
            }
            item.put("deployed", deployed);
            result.add(item);
        }
        return result;
    }

    public static synchronized boolean delete(String id) {
        Record record = id == null ? null : RECORDS.remove(id);
        if (record != null && record.number != null && EntityMetadataCache.exists(ENTITY_INFO)) {
            kd.bos.orm.DataStore.delete(ENTITY_INFO, new Object[] {record.number});
        }
        return record != null;
    }

    // ---------------------------------------------------------------- designer metadata

    /** A copy of the designer content of an id; made from the record when only deployed/known. */
    public static synchronized Map<String, Object> loadDesigner(String id) {
        Record record = byId(id);
        if (record == null) {
            return null;
        }
        if (record.designer == null) {
            record.designer = designerView(record);
        }
        return copyMap(record.designer);
    }

    /**
     * Saves designer content. The number is the Key of the first form item (else "number"); it
     * must not belong to another id.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> saveDesigner(Map<String, Object> content) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        String id = content == null ? null : str(content.get("id"));
        String number = content == null ? null : numberOf(content);
        if (id == null || id.isEmpty()) {
            errors.add(new ErrorInfo("metadata id is empty."));
        }
        if (number == null || number.isEmpty()) {
            errors.add(new ErrorInfo("metadata number is empty."));
        } else {
            Record other = byNumber(number, null);
            if (other != null && !other.id.equals(id)) {
                errors.add(new ErrorInfo("number " + number + " is already used by metadata " + other.id + "."));
            }
        }
        if (!errors.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("errors", errors);
            return result;
        }
        Record record = RECORDS.get(id);
        if (record == null) {
            record = new Record(id);
            RECORDS.put(id, record);
        }
        record.designer = copyMap(content);
        record.number = number;
        record.source = record.source == null ? "designer" : record.source;
        record.categories.add(MetaCategory.Form);
        record.categories.add(MetaCategory.Entity);
        record.modelType = firstNonEmpty(str(content.get("modelType")), record.modelType);
        record.appId = firstNonEmpty(str(content.get("bizappid")), record.appId);
        record.unitId = firstNonEmpty(str(content.get("bizunitid")), record.unitId);
        record.parentId = firstNonEmpty(str(content.get("parentId")), record.parentId);
        Object formMeta = content.get("formmeta");
        if (formMeta instanceof Map) {
            record.isv = firstNonEmpty(str(((Map<String, Object>) formMeta).get("Isv")), record.isv);
            Object name = ((Map<String, Object>) formMeta).get("Name");
            if (name != null) {
                record.name = toLocale(name);
            }
        }
        if (record.name == null && content.get("caption") != null) {
            record.name = toLocale(content.get("caption"));
        }
        record.runtime.clear();
        result.put("success", Boolean.TRUE);
        result.put("id", id);
        result.put("number", number);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static String numberOf(Map<String, Object> content) {
        for (String part : new String[]{"formmeta", "entitymeta"}) {
            Object meta = content.get(part);
            if (meta instanceof Map) {
                Object items = ((Map<String, Object>) meta).get("Items");
                if (items instanceof List && !((List<Object>) items).isEmpty()
                        && ((List<Object>) items).get(0) instanceof Map) {
                    String key = str(((Map<String, Object>) ((List<Object>) items).get(0)).get("Key"));
                    if (key != null && !key.isEmpty()) {
                        return key;
                    }
                }
                String key = str(((Map<String, Object>) meta).get("Key"));
                if (key != null && !key.isEmpty()) {
                    return key;
                }
            }
        }
        return str(content.get("number"));
    }

    /** The designer content shape for a record that was only deployed or known from a schema. */
    private static Map<String, Object> designerView(Record record) {
        String nameText = record.name == null ? record.number : record.name.getLocaleValue();
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", record.id);
        view.put("number", record.number);
        view.put("caption", nameText);
        view.put("modelType", record.modelType);
        view.put("bizappid", record.appId);
        view.put("bizunitid", record.unitId);
        view.put("parentId", record.parentId);
        view.put("isDeveloper", Boolean.FALSE);
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("Id", record.id);
        tree.put("Key", record.number);
        tree.put("Name", nameText);
        view.put("entitytree", tree);
        view.put("formmeta", metaPart(record, false));
        view.put("entitymeta", metaPart(record, true));
        Map<String, Object> localeItems = new LinkedHashMap<>();
        localeItems.put("form", new ArrayList<Map<String, Object>>());
        localeItems.put("entity", new ArrayList<Map<String, Object>>());
        view.put("localeItems", localeItems);
        return view;
    }

    /** The formmeta/entitymeta part of a designer content. */
    public static Map<String, Object> metaPart(Record record, boolean entity) {
        Object name = record.name == null ? record.number : record.name;
        Map<String, Object> part = new LinkedHashMap<>();
        part.put("Id", record.id);
        part.put("Key", record.number);
        part.put("Name", name);
        part.put("ParentId", record.parentId);
        part.put("Isv", record.isv);
        if (!entity) {
            part.put("ModelType", record.modelType);
        }
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Id", record.id);
        item.put("Key", record.number);
        item.put("Name", name);
        if (entity) {
            item.put("PermissionDimension", new LinkedHashMap<String, Object>());
        }
        items.add(item);
        part.put("Items", items);
        return part;
    }

    // ---------------------------------------------------------------- deployed and runtime metadata

    /**
     * Keeps deployed content. The content is JSON (an entity schema in the data layer's format, or
     * any object) or XML. Read from it: id (Id/id), number (Key/number/Number), name (Name/name),
     * table (TableName/table), route (DBRouteKey/dbroute) and model type (ModelType/modelType).
     * The category is "category" of a JSON object, else Entity for a JSON object with
     * fields/entries/table (else as for XML without a hint); for XML the root element's name (holding "Entity" or "Form"), else the
     * first of "EntityMetadata"/"FormMetadata" in the text, else Entity when the id's form was
     * deployed before and its entity not yet, else Form.
     */
    public static synchronized void deploy(String content, String unitId, String appId) {
        Parsed parsed = Parsed.of(content);
        if (parsed.id == null || parsed.id.isEmpty()) {
            throw new KDBizException("deploy metadata: the content has no id.");
        }
        if (parsed.number == null || parsed.number.isEmpty()) {
            throw new KDBizException("deploy metadata: the content has no number.");
        }
        Record other = byNumber(parsed.number, null);
        if (other != null && !other.id.equals(parsed.id)) {
            throw new KDBizException("deploy metadata: number " + parsed.number + " is already used by metadata " + other.id + ".");
        }
        Record record = RECORDS.get(parsed.id);
        if (parsed.category == null) {
            // nothing in the content tells: the entity follows its form (the form is deployed first)
            parsed.category = record != null && record.deployed.containsKey(MetaCategory.Form)
                    && !record.deployed.containsKey(MetaCategory.Entity) ? MetaCategory.Entity : MetaCategory.Form;
        }
        if (record == null) {
            record = new Record(parsed.id);
            record.source = "deploy";
            RECORDS.put(parsed.id, record);
        }
        record.number = parsed.number;
        if (parsed.name != null) {
            record.name = new LocaleString(parsed.name);
        }
        if (parsed.modelType != null) {
            record.modelType = parsed.modelType;
        }
        record.appId = firstNonEmpty(appId, record.appId);
        record.unitId = firstNonEmpty(unitId, record.unitId);
        record.categories.add(parsed.category);
        record.deployed.put(parsed.category, content);
        LOG.info("metadata deployed: id={}, number={}, category={}", parsed.id, parsed.number, parsed.category);
    }

    /** Builds the runtime metadata of an id again from what was deployed (or saved in the designer). */
    public static synchronized void rebuild(String id) {
        Record record = byId(id);
        if (record == null) {
            throw new KDBizException("metadata not found: " + id);
        }
        record.runtime.clear();
        for (MetaCategory category : MetaCategory.values()) {
            if (record.categories.contains(category)) {
                AbstractMetadata metadata = build(record, category);
                record.runtime.put(category, metadata);
                register(metadata);
            }
        }
    }

    public static synchronized void clearRuntime(Collection<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            Record record = byId(id);
            if (record != null) {
                record.runtime.clear();
            }
        }
    }

    public static synchronized AbstractMetadata readRuntime(String id, MetaCategory category) {
        Record record = byId(id);
        if (record == null || !record.categories.contains(category)) {
            return null;
        }
        AbstractMetadata metadata = record.runtime.get(category);
        if (metadata == null) {
            metadata = build(record, category);
            record.runtime.put(category, metadata);
        }
        return metadata;
    }

    /** Keeps saved runtime metadata; an entity with a schema updates the data layer's entity. */
    public static synchronized void saveRuntime(AbstractMetadata[] metadatas) {
        if (metadatas == null) {
            return;
        }
        for (AbstractMetadata metadata : metadatas) {
            if (metadata == null || metadata.getId() == null) {
                continue;
            }
            Record record = RECORDS.get(metadata.getId());
            if (record == null) {
                record = new Record(metadata.getId());
                record.source = "deploy";
                RECORDS.put(record.id, record);
            }
            if (metadata.getKey() != null) {
                record.number = metadata.getKey();
            }
            record.categories.add(metadata.getCategory());
            record.runtime.put(metadata.getCategory(), metadata);
            if (metadata instanceof FormMetadata) {
                FormMetadata form = (FormMetadata) metadata;
                if (form.getRootAp().getName() != null) {
                    record.name = form.getRootAp().getName();
                }
                if (form.getModelType() != null) {
                    record.modelType = form.getModelType();
                }
            } else if (metadata instanceof EntityMetadata) {
                EntityMetadata entity = (EntityMetadata) metadata;
                JSONObject schema = entity.getSchema();
                if (schema != null) {
                    if (entity.getRootEntity().getTableName() != null) {
                        schema.put("table", entity.getRootEntity().getTableName());
                    }
                    if (entity.getRootEntity().getdbRoute() != null) {
                        schema.put("dbroute", entity.getRootEntity().getdbRoute());
                    }
                    if (entity.getRootEntity().getName() != null) {
                        schema.put("name", entity.getRootEntity().getName().getLocaleValue());
                    }
                }
            }
            register(metadata);
        }
    }

    private static AbstractMetadata build(Record record, MetaCategory category) {
        String content = record.deployed.get(category);
        Parsed parsed = content == null ? null : Parsed.of(content);
        AbstractMetadata metadata;
        if (category == MetaCategory.Entity) {
            EntityMetadata entity = new EntityMetadata();
            entity.getRootEntity().setKey(record.number);
            entity.getRootEntity().setName(record.name);
            if (parsed != null) {
                entity.getRootEntity().setTableName(parsed.table);
                entity.getRootEntity().setdbRoute(parsed.dbRoute);
                if (parsed.json != null && (parsed.json.containsKey("fields") || parsed.json.containsKey("entries"))) {
                    JSONObject schema = (JSONObject) parsed.json.clone();
                    schema.put("number", record.number);
                    resolveRefIds(schema.getJSONArray("fields"));
                    if (!schema.containsKey("app") && record.appId != null) {
                        String appNumber = AppStore.appNumberOfId(record.appId);
                        schema.put("app", appNumber == null ? record.appId : appNumber);
                    }
                    entity.setSchema(schema);
                }
            }
            metadata = entity;
        } else {
            FormMetadata form = new FormMetadata();
            form.getRootAp().setKey(record.number);
            form.getRootAp().setName(record.name);
            form.setModelType(record.modelType);
            metadata = form;
        }
        metadata.setId(record.id);
        metadata.setKey(record.number);
        metadata.setName(record.name);
        metadata.setBizappId(record.appId);
        metadata.setIsv(record.isv);
        return metadata;
    }

    /** A field that names its referenced entity by metadata id ("refId") gets that entity's number as "ref". */
    private static void resolveRefIds(com.alibaba.fastjson.JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            Record ref = byId(field.getString("refId"));
            if (field.get("ref") == null && ref != null) {
                field.put("ref", ref.number);
            }
        }
    }

    /** Hands an entity schema to the data layer, so the entity can be read and written. */
    private static void register(AbstractMetadata metadata) {
        if (metadata instanceof EntityMetadata && ((EntityMetadata) metadata).getSchema() != null) {
            JSONObject schema = ((EntityMetadata) metadata).getSchema();
            JSONObject copy = (JSONObject) schema.clone();
            copy.remove("id");
            copy.remove("Id");
            copy.remove("category");
            kd.bos.entity.MainEntityType type = EntityMetadataCache.register(copy);
            if (EntityMetadataCache.exists(ENTITY_INFO)) {
                // the platform's list of entities (number, table) holds the registered entity
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", type.getName());
                row.put("tablename", type.getAlias());
                kd.bos.orm.DataStore.loadRows(ENTITY_INFO, java.util.Collections.singletonList(row));
            }
        }
    }

    private static final String ENTITY_INFO = "bos_entityinfo";

    // ---------------------------------------------------------------- content parsing

    private static final class Parsed {
        String id;
        String number;
        String name;
        String table;
        String dbRoute;
        String modelType;
        MetaCategory category;
        JSONObject json;

        static Parsed of(String content) {
            Parsed parsed = new Parsed();
            String text = content == null ? "" : content.trim();
            if (text.startsWith("{")) {
                JSONObject json = JSON.parseObject(text);
                parsed.json = json;
                parsed.id = jsonValue(json, "id", "Id", "ID");
                parsed.number = jsonValue(json, "number", "Number", "Key", "key");
                parsed.name = jsonValue(json, "name", "Name");
                parsed.table = jsonValue(json, "table", "TableName", "tableName");
                parsed.dbRoute = jsonValue(json, "dbroute", "dbRoute", "DBRouteKey");
                parsed.modelType = jsonValue(json, "modelType", "ModelType");
                String category = jsonValue(json, "category", "Category");
                if (category != null) {
                    parsed.category = category.toLowerCase(Locale.ROOT).contains("entity") ? MetaCategory.Entity : MetaCategory.Form;
                } else {
                    parsed.category = json.containsKey("fields") || json.containsKey("entries") || json.containsKey("table")
                            ? MetaCategory.Entity : null;
                }
            } else {
                Matcher root = Pattern.compile("<\\s*([A-Za-z_][\\w.:-]*)").matcher(text);
                String rootName = "";
                while (root.find()) {
                    int at = root.start();
                    if (at + 1 < text.length() && (text.charAt(at + 1) == '?' || text.charAt(at + 1) == '!')) {
                        continue;
                    }
                    rootName = root.group(1);
                    break;
                }
                String lowerRoot = rootName.toLowerCase(Locale.ROOT);
                String lowerText = text.toLowerCase(Locale.ROOT);
                int entityAt = lowerText.indexOf("entitymetadata");
                int formAt = lowerText.indexOf("formmetadata");
                if (lowerRoot.contains("entity")) {
                    parsed.category = MetaCategory.Entity;
                } else if (lowerRoot.contains("form")) {
                    parsed.category = MetaCategory.Form;
                } else if (entityAt >= 0 && (formAt < 0 || entityAt < formAt)) {
                    parsed.category = MetaCategory.Entity;
                } else if (formAt >= 0) {
                    parsed.category = MetaCategory.Form;
                }
                parsed.id = xmlValue(text, "Id", "id", "ID");
                parsed.number = xmlValue(text, "Key", "Number", "number", "key");
                parsed.name = xmlValue(text, "Name", "name");
                parsed.table = xmlValue(text, "TableName", "table", "tableName");
                parsed.dbRoute = xmlValue(text, "DBRouteKey", "dbroute", "dbRoute");
                parsed.modelType = xmlValue(text, "ModelType", "modelType");
            }
            return parsed;
        }

        private static String jsonValue(JSONObject json, String... keys) {
            for (String key : keys) {
                Object value = json.get(key);
                if (value instanceof Map) {
                    LocaleString locale = toLocale(value);
                    return locale.getLocaleValue();
                }
                if (value != null && !value.toString().trim().isEmpty()) {
                    return value.toString().trim();
                }
            }
            return null;
        }

        private static String xmlValue(String text, String... names) {
            String best = null;
            int bestAt = Integer.MAX_VALUE;
            for (String name : names) {
                Matcher element = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + "\\s*>", Pattern.DOTALL).matcher(text);
                if (element.find() && element.start() < bestAt) {
                    bestAt = element.start();
                    best = element.group(2).replaceAll("<[^>]*>", " ").trim();
                }
                Matcher attribute = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(text);
                if (attribute.find() && attribute.start() < bestAt) {
                    bestAt = attribute.start();
                    best = attribute.group(1).trim();
                }
            }
            if (best != null) {
                best = best.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&").replaceAll("\\s+", " ");
            }
            return best == null || best.isEmpty() ? null : best;
        }
    }

    // ---------------------------------------------------------------- helpers

    static String str(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    static String firstNonEmpty(String first, String second) {
        return first != null && !first.isEmpty() ? first : second;
    }

    @SuppressWarnings("unchecked")
    static LocaleString toLocale(Object value) {
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof Map) {
            LocaleString locale = new LocaleString();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    locale.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            return locale;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** A deep copy of maps and lists (maps stay maps, lists become ArrayLists); other values are shared. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> copyMap(Map<String, Object> map) {
        return map == null ? null : (Map<String, Object>) copy(map);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof LocaleString) {
            LocaleString copy = new LocaleString();
            copy.putAll((LocaleString) value);
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            ArrayList<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }
}
