// Stand-in for the host platform's data set cache options (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

public class CacheHint {
    private String cacheId;
    private long timeout;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    /** Milliseconds the cached rows are kept; 0 or less keeps them until removed. */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
