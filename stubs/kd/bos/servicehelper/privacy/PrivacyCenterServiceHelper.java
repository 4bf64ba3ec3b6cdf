// Stand-in for the host platform's privacy centre service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.privacy;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which fields are stored encrypted: those named in the setting "kd.privacy.encryptFields" (comma
 * separated "entity.field" or "field") and those registered with {@link #registerEncryptField}.
 */
public class PrivacyCenterServiceHelper {

    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private PrivacyCenterServiceHelper() {
    }

    public static void registerEncryptField(String entityNumber, String fieldName) {
        REGISTERED.add(key(entityNumber, fieldName));
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        if (property == null || property.getName() == null) {
            return false;
        }
        String field = property.getName().toLowerCase(Locale.ROOT);
        String entity = property.getParent() == null || property.getParent().getName() == null
                ? null : property.getParent().getName().toLowerCase(Locale.ROOT);
        if (REGISTERED.contains(key(entity, field)) || REGISTERED.contains(key(null, field))) {
            return true;
        }
        String setting = System.getProperty("kd.privacy.encryptFields", "");
        for (String item : setting.split(",")) {
            String name = item.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            if (name.equals(field) || (entity != null && name.equals(entity + "." + field))) {
                return true;
            }
        }
        return false;
    }

    private static String key(String entityNumber, String fieldName) {
        return (entityNumber == null ? "" : entityNumber.toLowerCase(Locale.ROOT)) + "." + fieldName.toLowerCase(Locale.ROOT);
    }
}
