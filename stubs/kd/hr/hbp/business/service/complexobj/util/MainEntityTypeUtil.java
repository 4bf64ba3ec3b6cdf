// Stand-in for the HR module's entity metadata lookup with cache (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Entity metadata by number, looked up once per instance.
 */
public class MainEntityTypeUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, MainEntityType> cache = new HashMap<>(16);

    public MainEntityType getMainEntityType(String entityNumber) {
        Map<String, MainEntityType> map = cache == null ? new HashMap<String, MainEntityType>(4) : cache;
        MainEntityType type = map.get(entityNumber);
        if (type == null) {
            type = EntityMetadataCache.getDataEntityType(entityNumber);
            map.put(entityNumber, type);
        }
        return type;
    }

    /** The entity's display name in the current language, or its number when it has none. */
    public String getEntityDisplayName(String entityNumber) {
        MainEntityType type = getMainEntityType(entityNumber);
        if (type == null) {
            return entityNumber;
        }
        LocaleString displayName = type.getDisplayName();
        String name = displayName == null ? null : displayName.getLocaleValue();
        return name == null || name.isEmpty() ? entityNumber : name;
    }
}
