// Stand-in for the HR module's field path parsing (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

/**
 * Splits field paths of a complex object into the entity part and the property part.
 */
public final class FieldFullPathParseUtil {

    private FieldFullPathParseUtil() {
    }

    /**
     * The joined entity a path belongs to: its first segment when that is the alias of a joined
     * entity (a key of relEntityMap) or the number of one (a value). Returns the alias, or null for
     * a main-entity path. Example: {t1 -> hrpi_person}, "t1.name" and "hrpi_person.name" give "t1".
     */
    public static String getFieldEntityAlias(Map<String, String> relEntityMap, String fieldPath) {
        if (fieldPath == null || relEntityMap == null || relEntityMap.isEmpty()) {
            return null;
        }
        int dot = fieldPath.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        String prefix = fieldPath.substring(0, dot);
        if (relEntityMap.containsKey(prefix)) {
            return prefix;
        }
        for (Map.Entry<String, String> entry : relEntityMap.entrySet()) {
            if (prefix.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
