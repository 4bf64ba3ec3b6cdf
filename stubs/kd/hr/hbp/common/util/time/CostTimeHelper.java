// Stand-in for the HR module's CostTimeHelper (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util.time;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Nested stopwatch: nestedStart opens a timing level, logCost logs the time since that level
 * started and closes it, or restarts it when asked to keep it open. Costs are kept by name.
 */
public class CostTimeHelper {

    private final Log log;
    private final Deque<Long> starts = new ArrayDeque<>();
    private final Map<String, Long> costs = new LinkedHashMap<>();

    private CostTimeHelper(Class<?> owner) {
        this.log = LogFactory.getLog(owner);
    }

    public static CostTimeHelper create(Class<?> owner) {
        return new CostTimeHelper(owner);
    }

    public synchronized void nestedStart() {
        nestedStart(true);
    }

    /** Opens a level; logStart writes a log line for the start. */
    public synchronized void nestedStart(boolean logStart) {
        starts.push(System.currentTimeMillis());
        if (logStart) {
            log.info("CostTimeHelper start, level {}", starts.size());
        }
    }

    public synchronized void logCost(String name, String message) {
        logCost(name, false, message);
    }

    /**
     * Logs the milliseconds since the current level started. With keepNested the level stays open
     * and restarts now; otherwise it is closed.
     */
    public synchronized void logCost(String name, boolean keepNested, String message) {
        long now = System.currentTimeMillis();
        Long start = starts.isEmpty() ? null : starts.pop();
        long cost = start == null ? 0L : now - start;
        if (keepNested) {
            starts.push(now);
        }
        Long before = costs.get(name);
        costs.put(name, before == null ? cost : before + cost);
        log.info("CostTimeHelper {} cost {} ms: {}", name, cost, message);
    }

    /** The costs logged so far, in milliseconds by name (summed when a name repeats). */
    public synchronized Map<String, Long> getCosts() {
        return new LinkedHashMap<>(costs);
    }
}
