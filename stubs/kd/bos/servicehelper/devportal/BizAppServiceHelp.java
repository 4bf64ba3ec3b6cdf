// Stand-in for the host platform's business app service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataStore;
import kd.bos.metadata.devportal.AppStore;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The id of the app a form belongs to (from its metadata, else from its entity's app number), or null. */
    public static String getAppIdByFormNum(String formNumber) {
        MetadataStore.Record record = MetadataStore.resolve(formNumber, MetaCategory.Form);
        if (record != null && record.getAppId() != null) {
            return record.getAppId();
        }
        if (formNumber == null || !EntityMetadataCache.exists(formNumber)) {
            return null;
        }
        return AppStore.appIdOfNumber(EntityMetadataCache.getBizAppNumber(formNumber));
    }
}
