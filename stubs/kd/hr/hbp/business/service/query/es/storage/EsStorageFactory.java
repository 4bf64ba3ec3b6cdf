// Stand-in for the HR module's EsStorageFactory (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;

/**
 * One storage per region; all regions share the in-memory index of this process.
 */
public class EsStorageFactory {

    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    private EsStorageFactory() {
    }

    public static EsStorage getStorage(String region) {
        String key = region == null ? "" : region;
        return STORAGES.computeIfAbsent(key, EsStorageImpl::new);
    }
}
