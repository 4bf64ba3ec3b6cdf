// Stand-in for the host platform's privacy centre service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.privacy;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which fields are stored encrypted: those named in the setting "kd.privacy.encryptFields" (comma
 * separated "entity.field" or "field").
 */
public class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        if (property == null || property.getName() == null) {
            return false;
        }
        String field = property.getName().toLowerCase(Locale.ROOT);
        String entity = property.getParent() == null || property.getParent().getName() == null
                ? null : property.getParent().getName().toLowerCase(Locale.ROOT);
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
}
