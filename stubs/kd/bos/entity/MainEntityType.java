// Stand-in for the host platform's MainEntityType (kd.bos), written for this project's callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The type of a main entity (bill, base data, ...): itself plus its entries. */
public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String bizAppNumber;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** All fields of the main entity and its entries by name; the main entity's win on clashes. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!map.containsKey(p.getName())) {
                    map.put(p.getName(), p);
                }
            }
        }
        return map;
    }

    /** A property of the main entity or of any entry; "entry.field" names a field of that entry. */
    public DynamicProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            if (entry != null) {
                return entry.getProperty(name.substring(dot + 1));
            }
        }
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
