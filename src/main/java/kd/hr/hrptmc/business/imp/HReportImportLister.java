package kd.hr.hrptmc.business.imp;

import java.util.concurrent.Callable;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Polls the HRPTMC app cache once a second. When "notify" is "true" (the flag is then taken away)
 * it wakes every thread waiting on plugin.syncLock and returns. Interrupted, it wakes them too and
 * stops.
 */
public class HReportImportLister implements Callable<Object> {

    private static final Log LOGGER = LogFactory.getLog(HReportImportLister.class);
    private HReportImportPlugin plugin;

    public HReportImportLister(HReportImportPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Object call() throws Exception {
        while (true) {
            IAppCache appCache = AppCache.get("HRPTMC");
            if (HRStringUtils.equalsIgnoreCase("true", appCache.get("notify", String.class))) {
                appCache.remove("notify");
                synchronized (plugin.syncLock) {
                    plugin.syncLock.notifyAll();
                }
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                LOGGER.error(interruptedException.fillInStackTrace());
                Thread.currentThread().interrupt();
                // The import waits on syncLock without a timeout, so it is woken before the lister
                // stops.
                synchronized (plugin.syncLock) {
                    plugin.syncLock.notifyAll();
                }
                return null;
            }
        }
        return null;
    }
}
