// Stand-in for the host platform's DynamicObject (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

/**
 * An entity row: values by property name of its type. References (base data) are kept by id and
 * resolved from the store on first read; "xxx_id" reads the id of reference "xxx"; dotted names
 * ("creator.name") walk through references.
 */
public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)
                    && !(p instanceof DynamicCollectionProperty) && refOfIdName(p.getName()) == null) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def != null) {
                    values.put(key(p.getName()), def);
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        } else {
            values.put("id", pk);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        if (type.getPrimaryKey() != null) {
            return get(type.getPrimaryKey());
        }
        return values.get("id");
    }

    // ---- reading ----

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        DynamicComplexProperty ref = refOfIdName(name);
        if (ref != null) {
            return refId(ref);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof ILocaleString) {
                return ((ILocaleString) head).get(rest);
            }
            IDataEntityProperty headProp = type.getProperty(name.substring(0, dot));
            if (head == null && headProp instanceof DynamicComplexProperty && "id".equals(rest)) {
                // the stored reference id, also when its row is gone
                Object id = refId((DynamicComplexProperty) headProp);
                return isEmptyId(id) ? null : id;
            }
            return null;
        }
        return values.get(key(name));
    }

    public Object get(IDataEntityProperty p) {
        String k = key(p.getName());
        DynamicComplexProperty owner = refOfIdName(p.getName());
        if (owner != null && !(p instanceof DynamicComplexProperty)) {
            return refId(owner);
        }
        if (p instanceof DynamicComplexProperty) {
            Object raw = values.get(k);
            if (raw == null || raw instanceof DynamicObject || isEmptyId(raw)) {
                return raw instanceof DynamicObject ? raw : null;
            }
            DynamicObject ref = DataStore.loadReference(((DynamicComplexProperty) p).getComplexType(), raw, state.getFromDatabase());
            if (ref != null) {
                values.put(k, ref);
            }
            return ref;
        }
        if (p instanceof DynamicCollectionProperty) {
            Object raw = values.get(k);
            if (!(raw instanceof DynamicObjectCollection)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection col = p instanceof DynamicLocaleProperty
                        ? new LocaleDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
                values.put(k, col);
                return col;
            }
            return raw;
        }
        if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
            Object raw = values.get(k);
            if (!(raw instanceof OrmLocaleValue)) {
                raw = OrmLocaleValue.of(raw);
                values.put(k, raw);
            }
            return raw;
        }
        return values.get(k);
    }

    /** The reference property "xxx" when name is "xxx_id" and the type has no own property of that name. */
    private DynamicComplexProperty refOfIdName(String name) {
        if (name.length() > 3 && name.regionMatches(true, name.length() - 3, "_id", 0, 3)) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) base;
            }
        }
        return null;
    }

    private Object refId(DynamicComplexProperty p) {
        Object raw = values.get(key(p.getName()));
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getPkValue();
        }
        return raw == null ? 0L : raw;
    }

    private static boolean isEmptyId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id == null || id.toString().trim().isEmpty();
    }

    // ---- writing ----

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        DynamicComplexProperty ref = refOfIdName(name);
        if (ref != null) {
            values.put(key(ref.getName()), value);
            return;
        }
        values.put(key(name), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String k = key(p.getName());
        DynamicComplexProperty owner = refOfIdName(p.getName());
        if (owner != null && !(p instanceof DynamicComplexProperty)) {
            values.put(key(owner.getName()), value);
        } else if (p instanceof DynamicCollectionProperty) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        row.setParent(this);
                    }
                }
            }
            values.put(k, value);
        } else if (ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
            if (value instanceof Map || value == null) {
                values.put(k, OrmLocaleValue.of(value));
            } else {
                OrmLocaleValue v = OrmLocaleValue.of(values.get(k));
                v.setLocaleValue(String.valueOf(value));
                values.put(k, v);
            }
        } else {
            values.put(k, value);
        }
    }

    // ---- typed reading ----

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return toStr(get(p));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return toLong(get(p));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return (int) toLong(get(p));
    }

    public short getShort(String name) {
        return (short) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return toDecimal(get(p));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return toBool(get(p));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(IDataEntityProperty p) {
        return toDate(get(p));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        Object v = get(p);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        Object v = get(p);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            return OrmLocaleValue.of(v);
        }
        return v == null ? new LocaleString() : new LocaleString(String.valueOf(v));
    }

    public LocaleString getLocaleString(IDataEntityProperty p) {
        return getLocaleString(p.getName());
    }

    // ---- conversions shared with the store ----

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
            "HH:mm:ss"};
        for (String pattern : patterns) {
            if (s.length() >= pattern.replace("'", "").length() - 2) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The raw value as kept (reference ids not resolved); used by the store. */
    public Object getRawValue(String name) {
        return values.get(key(name));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            sb.append(e.getKey()).append('=').append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v);
        }
        return sb.append('}').toString();
    }
}
