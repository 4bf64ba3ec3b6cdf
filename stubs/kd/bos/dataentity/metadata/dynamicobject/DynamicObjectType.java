// Stand-in for the host platform's DynamicObjectType (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A type of data entity: name, table alias, ordered properties, primary key and parent (for entries). */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private String dbRouteKey;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The database route of the entity's table (schema "dbroute", default "hr"); entries use their parent's. */
    @Override
    public String getDBRouteKey() {
        if (dbRouteKey == null) {
            return parent != null ? parent.getDBRouteKey() : "hr";
        }
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : byName.get(propName.toLowerCase(Locale.ROOT));
    }

    public boolean containsProperty(String propName) {
        return getProperty(propName) != null;
    }

    /** Adds a property (or replaces one of the same name) and makes this type its parent. */
    public <T extends DynamicProperty> T addProperty(T prop) {
        IDataEntityProperty old = getProperty(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        prop.setParent(this);
        prop.setOrdinal(properties.size());
        properties.add(prop);
        byName.put(prop.getName().toLowerCase(Locale.ROOT), prop);
        return prop;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
