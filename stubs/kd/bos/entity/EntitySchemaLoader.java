// Stand-in for the host platform's entity metadata loading (kd.bos), written for this project's callers.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;

/** Builds entity types from the JSON schema format (see SCHEMA_FORMAT.md). */
public final class EntitySchemaLoader {
    private EntitySchemaLoader() {
    }

    static MainEntityType build(JSONObject schema) {
        String number = schema.getString("number");
        if (number == null || number.isEmpty()) {
            throw new IllegalArgumentException("schema without number: " + schema);
        }
        String kind = schema.getString("type");
        MainEntityType type;
        if ("basedata".equalsIgnoreCase(kind)) {
            type = new BasedataEntityType(number);
        } else if ("query".equalsIgnoreCase(kind)) {
            QueryEntityType q = new QueryEntityType(number);
            q.setMainEntityNumber(schema.getString("main"));
            JSONArray joins = schema.getJSONArray("joins");
            if (joins != null) {
                for (int i = 0; i < joins.size(); i++) {
                    q.getJoinEntityNumbers().add(joins.getString(i));
                }
            }
            JSONArray sel = schema.getJSONArray("selectFields");
            if (sel != null) {
                for (int i = 0; i < sel.size(); i++) {
                    Object o = sel.get(i);
                    if (o instanceof JSONObject) {
                        JSONObject f = (JSONObject) o;
                        String alias = f.getString("alias");
                        q.getSelectFields().add(new QuerySelectField(alias, localeOf(f.get("name"), alias)));
                    } else {
                        q.getSelectFields().add(new QuerySelectField(String.valueOf(o), new LocaleString(String.valueOf(o))));
                    }
                }
            }
            type = q;
        } else {
            type = new MainEntityType(number);
        }
        type.setAlias(schema.containsKey("table") ? schema.getString("table") : "t_" + number);
        type.setDisplayName(localeOf(schema.get("name"), number));
        type.setDBRouteKey(schema.getString("dbroute"));
        String app = schema.getString("app");
        type.setBizAppNumber(app != null ? app : (number.indexOf('_') > 0 ? number.substring(0, number.indexOf('_')) : number));
        String pk = schema.containsKey("pk") ? schema.getString("pk") : "id";
        fill(type, pk, schema.getJSONArray("fields"), schema.getJSONArray("entries"), false);
        return type;
    }

    /** A minimal base-data type for a referenced entity that has no schema: id, number, name. */
    static BasedataEntityType minimal(String number) {
        BasedataEntityType type = new BasedataEntityType(number);
        type.setAlias("t_" + number);
        type.setDisplayName(new LocaleString(number));
        type.setBizAppNumber(number.indexOf('_') > 0 ? number.substring(0, number.indexOf('_')) : number);
        JSONArray fields = new JSONArray();
        fields.add(field("number", "text"));
        fields.add(field("name", "mulilangtext"));
        fill(type, "id", fields, null, false);
        return type;
    }

    private static JSONObject field(String name, String type) {
        JSONObject f = new JSONObject();
        f.put("name", name);
        f.put("type", type);
        return f;
    }

    private static void fill(DynamicObjectType type, String pk, JSONArray fields, JSONArray entries, boolean entry) {
        JSONObject pkField = null;
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (pk.equalsIgnoreCase(fields.getJSONObject(i).getString("name"))) {
                    pkField = fields.getJSONObject(i);
                }
            }
        }
        String pkKind = pkField == null ? "pk" : pkField.getString("type");
        DynamicProperty pkProp;
        if (pkKind == null || "pk".equals(pkKind) || "long".equals(pkKind) || "bigint".equals(pkKind)) {
            pkProp = init(new PKFieldProp(), pk, long.class, 0L, pkField);
        } else {
            pkProp = init(new TextProp(), pk, String.class, "", pkField);
        }
        pkProp.setAlias(pkField != null && pkField.containsKey("column") ? pkField.getString("column") : "fid");
        type.addProperty(pkProp);
        type.setPrimaryKey((kd.bos.dataentity.metadata.ISimpleProperty) pkProp);
        if (entry && type.getProperty("seq") == null) {
            type.addProperty(init(new IntegerProp(), "seq", Integer.class, 0, null));
        }
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JSONObject f = fields.getJSONObject(i);
                if (!pk.equalsIgnoreCase(f.getString("name"))) {
                    addField(type, f);
                }
            }
        }
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject e = entries.getJSONObject(i);
                String name = e.getString("name");
                EntityType itemType = new EntityType(name);
                itemType.setParent(type);
                itemType.setAlias(e.containsKey("table") ? e.getString("table") : type.getAlias() + "_" + name);
                itemType.setDisplayName(localeOf(e.get("displayname"), name));
                fill(itemType, "id", e.getJSONArray("fields"), e.getJSONArray("entries"), true);
                EntryProp prop = new EntryProp();
                prop.setName(name);
                prop.setItemType(itemType);
                prop.setAlias(itemType.getAlias());
                prop.setDisplayName(new LocaleString(name));
                type.addProperty(prop);
            }
        }
    }

    private static void addField(DynamicObjectType type, JSONObject f) {
        String name = f.getString("name");
        String kind = f.getString("type") == null ? "text" : f.getString("type").toLowerCase(Locale.ROOT);
        String ref = f.getString("ref");
        DynamicProperty prop;
        switch (kind) {
            case "largetext":
                prop = init(new LargeTextProp(), name, String.class, "", f);
                break;
            case "varchar":
                prop = init(new VarcharProp(), name, String.class, "", f);
                break;
            case "mulilangtext":
                prop = init(new MuliLangTextProp(), name, OrmLocaleValue.class, null, f);
                break;
            case "integer":
                prop = init(new IntegerProp(), name, Integer.class, 0, f);
                break;
            case "long":
            case "pk":
                prop = init(new LongProp(), name, Long.class, 0L, f);
                break;
            case "bigint":
                prop = init(new BigIntProp(), name, Long.class, 0L, f);
                break;
            case "decimal":
                prop = init(new DecimalProp(), name, BigDecimal.class, BigDecimal.ZERO, f);
                break;
            case "boolean":
                prop = init(new BooleanProp(), name, Boolean.class, Boolean.FALSE, f);
                break;
            case "date":
                prop = init(new DateProp(), name, Date.class, null, f);
                break;
            case "datetime":
            case "createtime":
            case "modifytime":
                prop = init(new DateTimeProp(), name, Date.class, null, f);
                break;
            case "time":
                prop = init(new TimeProp(), name, Integer.class, 0, f);
                break;
            case "admindivision":
                prop = init(new AdminDivisionProp(), name, Long.class, 0L, f);
                break;
            case "address":
                prop = init(new AddressProp(), name, String.class, "", f);
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(kind) ? new ComboProp() : new MulComboProp();
                JSONArray items = f.getJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Object it = items.get(i);
                        if (it instanceof JSONObject) {
                            JSONObject o = (JSONObject) it;
                            String v = o.getString("value");
                            combo.getComboItems().add(new ValueMapItem("", v, localeOf(o.get("name"), v)));
                        } else {
                            combo.getComboItems().add(new ValueMapItem("", String.valueOf(it), new LocaleString(String.valueOf(it))));
                        }
                    }
                }
                prop = init(combo, name, String.class, "", f);
                break;
            case "basedata":
            case "org":
            case "user":
            case "creator":
            case "modifier":
                addReference(type, f, name, kind, ref);
                return;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                if (ref == null) {
                    throw new IllegalArgumentException("mulbasedata field without ref: " + type.getName() + "." + name);
                }
                mul.setName(name);
                mul.setBaseEntityId(ref);
                mul.setAlias(f.containsKey("column") ? f.getString("column") : type.getAlias() + "_" + name);
                mul.setDisplayName(localeOf(f.get("displayname"), name));
                EntityType itemType = new EntityType(name);
                itemType.setParent(type);
                itemType.setAlias(mul.getAlias());
                JSONArray itemFields = new JSONArray();
                JSONObject bd = field("fbasedataid", "basedata");
                bd.put("ref", ref);
                itemFields.add(bd);
                fill(itemType, "pkid", itemFields, null, false);
                mul.setItemType(itemType);
                type.addProperty(mul);
                return;
            default:
                prop = init(new TextProp(), name, String.class, "", f);
        }
        if (prop instanceof TextProp && f.containsKey("length")) {
            ((TextProp) prop).setMaxLenth(f.getIntValue("length"));
        }
        if (f.containsKey("default")) {
            prop.setDefaultValue(f.get("default"));
        }
        type.addProperty(prop);
    }

    private static void addReference(DynamicObjectType type, JSONObject f, String name, String kind, String ref) {
        BasedataProp prop;
        if ("org".equals(kind)) {
            prop = new OrgProp();
            ((OrgProp) prop).setOrgFunc(f.containsKey("orgfunc") ? f.getString("orgfunc") : "");
            ref = ref == null ? "bos_org" : ref;
        } else if ("user".equals(kind)) {
            prop = new UserProp();
        } else if ("creator".equals(kind)) {
            prop = new CreaterProp();
        } else if ("modifier".equals(kind)) {
            prop = new ModifierProp();
        } else {
            prop = new BasedataProp();
        }
        if (ref == null) {
            if (!(prop instanceof UserProp)) {
                throw new IllegalArgumentException("basedata field without ref: " + type.getName() + "." + name);
            }
            ref = "bos_user";
        }
        prop.setName(name);
        prop.setBaseEntityId(ref);
        prop.setAlias(f.containsKey("column") ? f.getString("column") : "f" + name);
        prop.setDisplayName(localeOf(f.get("displayname"), name));
        PKFieldProp idProp = init(new PKFieldProp(), name + "_id", Long.class, 0L, null);
        idProp.setRefId(true);
        idProp.setAlias(prop.getAlias());
        prop.setRefIdProp(idProp);
        type.addProperty(prop);
        type.addProperty(idProp);
    }

    private static <T extends DynamicProperty> T init(T prop, String name, Class<?> valueType, Object def, JSONObject f) {
        prop.setName(name);
        prop.setPropertyType(valueType);
        prop.setDefaultValue(def);
        prop.setAlias(f != null && f.containsKey("column") ? f.getString("column") : "f" + name);
        prop.setDisplayName(localeOf(f == null ? null : f.get("displayname"), name));
        if (f != null && f.getBooleanValue("dbignore")) {
            prop.setDbIgnore(true);
        }
        if (f != null) {
            prop.setTableGroup(f.getString("tablegroup"));
            if (prop instanceof FieldProp && f.containsKey("filtercontrol")) {
                ((FieldProp) prop).setFilterControlType(f.getString("filtercontrol"));
            }
            if (prop instanceof DateTimeProp) {
                ((DateTimeProp) prop).setTimeZoneTransType(f.getIntValue("timezonetranstype"));
            }
        }
        return prop;
    }

    static LocaleString localeOf(Object value, String fallback) {
        if (value instanceof java.util.Map) {
            return OrmLocaleValue.of(value);
        }
        return new LocaleString(value == null ? fallback : String.valueOf(value));
    }

    /** Converts a value read from JSON or set by code to the value type of the property. */
    public static Object coerce(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        Class<?> t = p.getPropertyType();
        try {
            if (t == Long.class || t == long.class) {
                return DynamicObject.toLong(v);
            } else if (t == Integer.class) {
                return (int) DynamicObject.toLong(v);
            } else if (t == BigDecimal.class) {
                return DynamicObject.toDecimal(v);
            } else if (t == Boolean.class) {
                return DynamicObject.toBool(v);
            } else if (t == Date.class) {
                return DynamicObject.toDate(v);
            } else if (t == String.class && !(v instanceof String)) {
                return DynamicObject.toStr(v);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    static boolean isField(IDataEntityProperty p) {
        return p instanceof FieldProp;
    }
}
