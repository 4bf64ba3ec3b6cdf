// Stand-in for the host platform's developer-portal utility (kd.bos.devportal), written for this project's callers.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.metadata.dao.MetadataStore;

public class DevportalUtilProxy implements IDevportalUtil {

    @Override
    public Map<String, Object> deletePage(String formId, String unitId, boolean deleteRef, String bizAppId, String devType,
                                          String pageType, String metaEntityNumber) {
        Map<String, Object> result = new HashMap<>(4);
        MetadataStore.Record record = MetadataStore.byId(formId);
        if (record == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "page " + formId + " does not exist.");
            return result;
        }
        if (bizAppId != null && record.getAppId() != null && !bizAppId.equals(record.getAppId())) {
            result.put("success", Boolean.FALSE);
            result.put("message", "page " + record.getNumber() + " belongs to app " + record.getAppId() + ", not " + bizAppId + ".");
            return result;
        }
        MetadataStore.delete(formId);
        AppUtils.addLog(metaEntityNumber, "delete", "delete page " + record.getNumber() + " (" + pageType + ")");
        result.put("success", Boolean.TRUE);
        return result;
    }
}
