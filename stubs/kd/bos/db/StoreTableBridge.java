// Stand-in part of the SQL stand-in (kd.bos.db), written for this project's callers: SQL on the table of an entity the store holds rows for sees, and changes, those rows.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntitySchemaLoader;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.DataStore;

/**
 * Before SQL that names the table of a store entity, the entity's rows are copied into a table of
 * that name (its plain columns: values, reference ids, texts); after SQL that writes, the plain
 * values it changed, the rows it added and the rows it removed are copied back into the store; the
 * rows of a table it dropped leave the store.
 */
final class StoreTableBridge {

    private StoreTableBridge() {
    }

    /** What was copied in for one entity: its columns and each row's values by id. */
    static final class Copy {
        final MainEntityType type;
        final Map<String, IDataEntityProperty> columns;
        final Map<Object, Object[]> rows = new HashMap<>();

        Copy(MainEntityType type, Map<String, IDataEntityProperty> columns) {
            this.type = type;
            this.columns = columns;
        }
    }

    private static final ThreadLocal<List<Copy>> COPIES = new ThreadLocal<>();

    /** Before SQL on a route: the store entities whose tables it names are copied into the route's database. */
    static void before(String routeKey, String sql) throws SQLException {
        String key = routeKey == null ? "default" : routeKey;
        // An open transactional connection is reused, so the copies land where the statement runs.
        // Otherwise a separate connection fills the same named in-memory database, and the
        // statement's own connection then sees it.
        Connection connection = kd.bos.db.tx.TX.getConnection(key);
        if (connection != null) {
            COPIES.set(copyIn(connection, sql));
            return;
        }
        try (Connection plain = java.sql.DriverManager.getConnection(DB.url(key))) {
            COPIES.set(copyIn(plain, sql));
        }
    }

    /** After SQL that writes: what it changed in the copied tables goes back to the store. */
    static void after(Connection connection, String routeKey, String sql) throws SQLException {
        List<Copy> copies = COPIES.get();
        COPIES.remove();
        if (copies != null) {
            copyBack(connection, sql, copies);
        }
    }

    /** Copies the store rows of the entities whose tables the SQL names into the connection's database. */
    static List<Copy> copyIn(Connection connection, String sql) throws SQLException {
        List<Copy> copies = new ArrayList<>();
        // a table named only inside a string literal (e.g. a look-up in INFORMATION_SCHEMA) is not used
        String lower = sql.toLowerCase(Locale.ROOT).replaceAll("'[^']*'", "''");
        // The store rows are copied afresh before every statement, so SQL reads a snapshot of
        // store data. On the platform, entity rows are kept in these tables and SQL reads them
        // directly.
        for (String number : DataStore.entityNumbers()) {
            MainEntityType type = EntityMetadataCache.find(number);
            String table = type == null ? null : type.getAlias();
            if (type != null) {
                copyParts(connection, lower, type, type);
            }
            if (table == null || table.isEmpty()
                    || !Pattern.compile("\\b" + Pattern.quote(table.toLowerCase(Locale.ROOT)) + "\\b").matcher(lower).find()) {
                continue;
            }
            Copy copy = new Copy(type, columns(type));
            StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
            int i = 0;
            for (Map.Entry<String, IDataEntityProperty> column : copy.columns.entrySet()) {
                ddl.append(i == 0 ? "" : ", ").append(column.getKey()).append(' ').append(sqlType(column.getValue()));
                insert.append(i++ == 0 ? "?" : ", ?");
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS " + table);
                statement.execute(ddl.append(")").toString());
            }
            try (PreparedStatement statement = connection.prepareStatement(insert.append(")").toString())) {
                for (DynamicObject obj : DataStore.load(number, null, null, 0, -1)) {
                    Object[] values = new Object[copy.columns.size()];
                    int c = 0;
                    for (IDataEntityProperty p : copy.columns.values()) {
                        Object value = obj.get(p);
                        values[c] = value instanceof ILocaleString ? value.toString() : value instanceof Boolean
                                ? ((Boolean) value ? "1" : "0") : value;
                        statement.setObject(++c, values[c - 1] instanceof Date && !(values[c - 1] instanceof java.sql.Timestamp)
                                ? new java.sql.Timestamp(((Date) values[c - 1]).getTime()) : values[c - 1]);
                    }
                    copy.rows.put(obj.getPkValue(), values);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            copies.add(copy);
        }
        return copies;
    }

    /** After SQL that writes: changed plain values, new rows and removed rows go back to the store. */
    static void copyBack(Connection connection, String sql, List<Copy> copies) throws SQLException {
        // Nothing goes back after a SELECT. For other statements, only the tables copied in for
        // main entities return rows, so writes to entry or "_l" tables never reach the store.
        if (copies.isEmpty() || sql.trim().toLowerCase(Locale.ROOT).matches("^(/\\*dialect\\*/\\s*)?select\\b[\\s\\S]*")) {
            return;
        }
        for (Copy copy : copies) {
            String number = copy.type.getName();
            try (ResultSet tables = connection.getMetaData().getTables(null, null,
                    copy.type.getAlias().toLowerCase(Locale.ROOT), null)) {
                if (!tables.next()) {
                    // the statement dropped the table: its rows leave the store
                    DataStore.delete(number, copy.rows.keySet().toArray());
                    continue;
                }
            }
            String pkColumn = copy.type.getPrimaryKey().getAlias();
            Map<Object, DynamicObject> stored = new LinkedHashMap<>();
            for (DynamicObject obj : DataStore.load(number, null, null, 0, -1)) {
                stored.put(obj.getPkValue(), obj);
            }
            List<DynamicObject> changed = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT * FROM " + copy.type.getAlias())) {
                while (rs.next()) {
                    // Rows are matched to the store by primary key, coerced to the key's type. A
                    // row whose key is not in the store becomes a new store object, and copied
                    // keys not seen again are deleted from the store below.
                    Object pk = EntitySchemaLoader.coerce(copy.type.getPrimaryKey(), rs.getObject(pkColumn));
                    Object[] before = copy.rows.remove(pk);
                    DynamicObject obj = stored.get(pk);
                    if (obj == null) {
                        obj = new DynamicObject(copy.type);
                        obj.set(copy.type.getPrimaryKey(), pk);
                    }
                    int c = 0;
                    boolean dirty = before == null;
                    for (Map.Entry<String, IDataEntityProperty> column : copy.columns.entrySet()) {
                        IDataEntityProperty p = column.getValue();
                        Object value = rs.getObject(column.getKey());
                        // Values of PKFieldProp columns and multilingual texts changed by SQL are
                        // not written back, so the store keeps its own; on the platform the
                        // statement changes the table itself.
                        if (writable(p) && (before == null || !same(before[c], value))) {
                            obj.set(p, EntitySchemaLoader.coerce(p, value));
                            dirty = true;
                        }
                        c++;
                    }
                    if (dirty) {
                        changed.add(obj);
                    }
                }
            }
            DataStore.save(changed.toArray(new DynamicObject[0]));
            DataStore.delete(number, copy.rows.keySet().toArray());
        }
    }

    private static boolean names(String lower, String table) {
        return Pattern.compile("\\b" + Pattern.quote(table.toLowerCase(Locale.ROOT)) + "\\b").matcher(lower).find();
    }

    /**
     * Entry tables (entry columns, the owner's id under the owner's key column, fseq) and the "_l"
     * tables of multilingual texts (fpkid, the owner's key column, flocaleid, the texts) that the SQL
     * names are copied in for reading.
     */
    private static void copyParts(Connection connection, String lower, MainEntityType entity,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) throws SQLException {
        String pkColumn = type.getPrimaryKey().getAlias().toLowerCase(Locale.ROOT);
        Map<String, IDataEntityProperty> texts = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                copyParts(connection, lower, entity, ((DynamicCollectionProperty) p).getItemType());
            } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType()) && p.getAlias() != null) {
                texts.putIfAbsent(p.getAlias().toLowerCase(Locale.ROOT), p);
            }
        }
        // Entry and "_l" tables are rebuilt from the store only when the SQL names them, and they
        // serve reading only.
        boolean entry = type != entity && type.getAlias() != null && names(lower, type.getAlias());
        boolean lang = !texts.isEmpty() && type.getAlias() != null && names(lower, type.getAlias() + "_l");
        if (!entry && !lang) {
            return;
        }
        List<DynamicObject[]> owned = new ArrayList<>();
        collect(DataStore.load(entity.getName(), null, null, 0, -1), type, null, owned);
        if (entry) {
            Map<String, IDataEntityProperty> columns = columns(type);
            String parentColumn = type.getParent().getPrimaryKey().getAlias().toLowerCase(Locale.ROOT);
            boolean withParent = !columns.containsKey(parentColumn);
            List<String> types = new ArrayList<>();
            List<Object[]> rows = new ArrayList<>();
            for (IDataEntityProperty p : columns.values()) {
                types.add(sqlType(p));
            }
            for (DynamicObject[] pair : owned) {
                List<Object> r = new ArrayList<>();
                for (IDataEntityProperty p : columns.values()) {
                    r.add(pair[1].get(p));
                }
                if (withParent) {
                    r.add(pair[0].getPkValue());
                }
                rows.add(r.toArray());
            }
            List<String> names = new ArrayList<>(columns.keySet());
            if (withParent) {
                names.add(parentColumn);
                types.add("BIGINT");
            }
            createAndFill(connection, type.getAlias(), names, types, rows);
        }
        if (lang) {
            // The "_l" table gets one row per object and per language key found in any of its text
            // maps, with fpkid formed as id_locale. For example, id 5 with zh_CN and en_US texts
            // gives 5_zh_CN and 5_en_US.
            List<String> names = new ArrayList<>(java.util.Arrays.asList("fpkid", pkColumn, "flocaleid"));
            List<String> types = new ArrayList<>(java.util.Arrays.asList("VARCHAR", "BIGINT", "VARCHAR"));
            for (String column : texts.keySet()) {
                names.add(column);
                types.add("VARCHAR");
            }
            List<Object[]> rows = new ArrayList<>();
            for (DynamicObject[] pair : owned) {
                java.util.Set<String> locales = new java.util.LinkedHashSet<>();
                for (IDataEntityProperty p : texts.values()) {
                    locales.addAll(((Map<String, ?>) pair[1].get(p)).keySet());
                }
                for (String locale : locales) {
                    List<Object> r = new ArrayList<>(java.util.Arrays.asList(pair[1].getPkValue() + "_" + locale,
                            pair[1].getPkValue(), locale));
                    for (IDataEntityProperty p : texts.values()) {
                        r.add(((Map<String, ?>) pair[1].get(p)).get(locale));
                    }
                    rows.add(r.toArray());
                }
            }
            createAndFill(connection, type.getAlias() + "_l", names, types, rows);
        }
    }

    /** Pairs {owner, object} of the given type among the objects and their entries at any depth. */
    private static void collect(List<DynamicObject> objects, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            DynamicObject owner, List<DynamicObject[]> out) {
        for (DynamicObject obj : objects) {
            if (obj.getDataEntityType() == type) {
                out.add(new DynamicObject[] {owner, obj});
                continue;
            }
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                    collect(new ArrayList<DynamicObject>(obj.getDynamicObjectCollection(p)), type, obj, out);
                }
            }
        }
    }

    private static void createAndFill(Connection connection, String table, List<String> names, List<String> types,
            List<Object[]> rows) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            ddl.append(i == 0 ? "" : ", ").append(names.get(i)).append(' ').append(types.get(i));
            insert.append(i == 0 ? "?" : ", ?");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + table);
            statement.execute(ddl.append(")").toString());
        }
        try (PreparedStatement statement = connection.prepareStatement(insert.append(")").toString())) {
            for (Object[] r : rows) {
                for (int i = 0; i < r.length; i++) {
                    Object v = r[i] instanceof ILocaleString ? r[i].toString() : r[i] instanceof Boolean
                            ? ((Boolean) r[i] ? "1" : "0") : r[i];
                    statement.setObject(i + 1, v instanceof Date && !(v instanceof java.sql.Timestamp)
                            ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static Map<String, IDataEntityProperty> columns(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        Map<String, IDataEntityProperty> columns = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String alias = p.getAlias();
            if (alias == null || alias.isEmpty() || p instanceof DynamicCollectionProperty
                    || p instanceof DynamicComplexProperty) {
                continue;
            }
            columns.putIfAbsent(alias.toLowerCase(Locale.ROOT), p);
        }
        return columns;
    }

    /** Plain values are written back; reference ids and multilingual texts are not. */
    private static boolean writable(IDataEntityProperty p) {
        return !(p instanceof PKFieldProp) && !ILocaleString.class.isAssignableFrom(p.getPropertyType());
    }

    private static boolean same(Object before, Object after) {
        // Numbers, times and decimals are compared by value, so a value whose Java type or scale
        // changed in H2 counts as unchanged. For example, Integer 1 equals Long 1, and 1.0 equals
        // 1.0000000000.
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) == 0;
        }
        if (before instanceof Date && after instanceof Date) {
            return ((Date) before).getTime() == ((Date) after).getTime();
        }
        if (before instanceof Number && after instanceof Number) {
            return ((Number) before).longValue() == ((Number) after).longValue();
        }
        return Objects.equals(before, after);
    }

    private static String sqlType(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (t == Long.class || t == long.class) {
            return "BIGINT";
        } else if (t == Integer.class) {
            return "INT";
        } else if (t == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (t == Boolean.class) {
            // the platform keeps booleans as '1' / '0' (the code compares with '0')
            return "CHAR(1)";
        } else if (t == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }
}
