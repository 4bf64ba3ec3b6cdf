// Stand-in for the host platform's cluster settings (kd.bos.schedule), written for this project's callers.
package kd.bos.schedule.zk;

/**
 * Worker-thread count: the system property {@code schedule.numOfWorkThread}, else the number of
 * processors (at least 2).
 */
public class ZkConfig {

    private ZkConfig() {
    }

    public static int getNumOfWorkThread() {
        String value = System.getProperty("schedule.numOfWorkThread");
        if (value != null) {
            try {
                int n = Integer.parseInt(value.trim());
                if (n > 0) {
                    return n;
                }
            } catch (NumberFormatException ignored) {
                // falls back to the processor count
            }
        }
        return Math.max(2, Runtime.getRuntime().availableProcessors());
    }
}
