// Stand-in for the host platform's import log store (kd.bos.data): keeps each import's summary in memory.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps the final summary of each import by its log id.
 */
public class ImportLogHelper {

    private static final Log LOGGER = LogFactory.getLog(ImportLogHelper.class);

    private static final Map<Object, Map<String, Object>> LOGS = new ConcurrentHashMap<>();

    private ImportLogHelper() {
    }

    /**
     * Records the import's detail (JSON text), its row total and its failed rows.
     */
    public static void logAll(Object logId, String detail, int total, int failed) {
        Map<String, Object> log = new HashMap<>(8);
        log.put("logId", logId);
        log.put("detail", detail);
        log.put("total", total);
        log.put("failed", failed);
        log.put("succeed", total - failed);
        LOGS.put(logId == null ? "" : logId, log);
        LOGGER.info("import log {}: total={}, failed={}", logId, total, failed);
    }

    /**
     * The summary recorded for the log id, or null.
     */
    public static Map<String, Object> getLog(Object logId) {
        return LOGS.get(logId == null ? "" : logId);
    }
}
