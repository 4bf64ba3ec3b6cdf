// Stand-in for the HR module's HRBaseUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for entity rows.
 */
public class HRBaseUtils {

    private HRBaseUtils() {
    }

    /**
     * Fills the system fields the row has: creator and createtime when still empty, modifier and
     * modifytime always, with the current user and time.
     */
    public static void setSysField(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        Date now = new Date();
        RequestContext context = RequestContext.get();
        long userId = context == null ? 0L : context.getCurrUserId();
        if (dynamicObject.containsProperty("creator") && dynamicObject.get("creator") == null) {
            dynamicObject.set("creator", userId);
        }
        if (dynamicObject.containsProperty("createtime") && dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", now);
        }
        if (dynamicObject.containsProperty("modifier")) {
            dynamicObject.set("modifier", userId);
        }
        if (dynamicObject.containsProperty("modifytime")) {
            dynamicObject.set("modifytime", now);
        }
    }
}
