// Stand-in for the host platform's EntityType (kd.bos), written for this project's callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of an entity or of one of its entries. */
public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** This entity's own properties by name (entries of entries not included). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            map.put(p.getName(), p);
        }
        return map;
    }

    /** This entity under its own name and every entry in it (at any depth) under its name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> map) {
        map.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), map);
            }
        }
    }
}
