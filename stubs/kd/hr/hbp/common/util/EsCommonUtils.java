// Stand-in for the HR module's EsCommonUtils (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.highlevel.EsHttpServer;

/**
 * Search server connection and index settings of a region, read from settings (system
 * properties). For region r the keys are kd.hr.es.r.host, .port, .schema, .urls, .username,
 * .password, falling back to kd.hr.es.host etc. When no host and no urls are set, the search
 * server stand-in (EsHttpServer) is started on a free port of this machine and the settings point
 * at it; the schema defaults to http; no credentials unless set.
 */
public class EsCommonUtils {

    private EsCommonUtils() {
    }

    public static Map<String, String> getServerConfig(String region) {
        if (setting(region, "host", null) == null && setting(region, "urls", null) == null) {
            // no server named: the search server stand-in of this process, on a free local port
            EsHttpServer.ensureStarted();
        }
        Map<String, String> config = new HashMap<>(8);
        config.put("ip", setting(region, "host", "127.0.0.1"));
        config.put("port", setting(region, "port", "9200"));
        config.put("schema", setting(region, "schema", "http"));
        putIfSet(config, "urls", setting(region, "urls", null));
        putIfSet(config, "username", setting(region, "username", null));
        putIfSet(config, "password", setting(region, "password", null));
        return config;
    }

    /**
     * Default settings for new indices of a region: shards (kd.hr.es.shards, default 1), replicas
     * (kd.hr.es.replicas, default 0) and the result window (kd.hr.es.maxresultwindow, default
     * 100000), each also settable per region.
     */
    public static Map<String, Object> getIndexSettings(String region) {
        Map<String, Object> settings = new LinkedHashMap<>(4);
        settings.put("number_of_shards", Integer.valueOf(setting(region, "shards", "1")));
        settings.put("number_of_replicas", Integer.valueOf(setting(region, "replicas", "0")));
        settings.put("max_result_window", Integer.valueOf(setting(region, "maxresultwindow", "100000")));
        return settings;
    }

    private static String setting(String region, String key, String defaultValue) {
        String value = null;
        if (region != null && !region.isEmpty()) {
            value = System.getProperty("kd.hr.es." + region + "." + key);
        }
        if (value == null || value.trim().isEmpty()) {
            value = System.getProperty("kd.hr.es." + key);
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static void putIfSet(Map<String, String> config, String key, String value) {
        if (value != null) {
            config.put(key, value);
        }
    }
}
