// Stand-in for the host platform's cache factory (kd.bos.cache), written for this project's callers.
package kd.bos.cache;

import kd.bos.cache.tempfile.DiskTempFileCache;

/**
 * Gives the process-wide caches; the temp-file cache keeps its files in a local temp folder.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new DiskTempFileCache("tempfile");

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
