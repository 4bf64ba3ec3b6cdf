// Stand-in for the host platform's organisation unit service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";

    private OrgUnitServiceHelper() {
    }

    /**
     * The id of the root organisation: the setting "kd.org.rootOrgId" when given, else the
     * "bos_org" row without a parent ("parent" empty) with the lowest id, else the lowest id.
     */
    public static long getRootOrgId() {
        String setting = System.getProperty("kd.org.rootOrgId");
        if (setting != null && !setting.trim().isEmpty()) {
            return Long.parseLong(setting.trim());
        }
        if (!EntityMetadataCache.exists(ORG)) {
            throw new KDBizException("No organisation data: entity bos_org is unknown and kd.org.rootOrgId is not set.");
        }
        boolean hasParent = EntityMetadataCache.getDataEntityType(ORG).containsProperty("parent");
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ORG, hasParent ? "id,parent" : "id", new QFilter[0]);
        long root = 0L;
        long lowest = 0L;
        for (DynamicObject org : orgs) {
            long id = org.getLong("id");
            if (lowest == 0L || id < lowest) {
                lowest = id;
            }
            if (hasParent && isEmpty(org.get("parent")) && (root == 0L || id < root)) {
                root = id;
            }
        }
        long result = root != 0L ? root : lowest;
        if (result == 0L) {
            throw new KDBizException("No organisation data: bos_org has no rows and kd.org.rootOrgId is not set.");
        }
        return result;
    }

    private static boolean isEmpty(Object parent) {
        if (parent == null) {
            return true;
        }
        if (parent instanceof DynamicObject) {
            Object pk = ((DynamicObject) parent).getPkValue();
            return pk == null || "0".equals(pk.toString());
        }
        String text = parent.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }
}
