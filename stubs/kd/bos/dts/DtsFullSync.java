// Stand-in for the host platform's data-sync service (kd.bos.dts): the full sync of the configurations a task saved, once the task has finished.
package kd.bos.dts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dts.business.spi.DtsSyncHandler;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;
import kd.bos.threads.ThreadPools;

/**
 * Each saved, enabled configuration is synced in full once: the ids of its entity are read in
 * batches and handed to the registered handlers, then the sync is ended. What a batch hands to
 * pool threads is done before the next batch; a failing batch stops that configuration's sync.
 */
public final class DtsFullSync {

    private static final Log LOG = LogFactory.getLog(DtsFullSync.class);

    private static final int BATCH_SIZE = 1000;

    private static final List<DtsConfigOperatorInfo> SAVED = new ArrayList<>();

    private DtsFullSync() {
    }

    /** A configuration saved enabled: its full sync runs when the running task has finished. */
    public static synchronized void saved(DtsConfigOperatorInfo info) {
        SAVED.add(info);
    }

    /** Runs the full sync of each configuration saved since the last run that is still saved and enabled. */
    public static void runSaved() {
        List<DtsConfigOperatorInfo> saved;
        synchronized (DtsFullSync.class) {
            saved = new ArrayList<>(SAVED);
            SAVED.clear();
        }
        for (DtsConfigOperatorInfo info : saved) {
            if (isSaved(info)) {
                sync(info);
            }
        }
    }

    private static boolean isSaved(DtsConfigOperatorInfo info) {
        for (DtsConfigOperatorInfo config : DtsConfigOperatorFactory.getDefault().queryDtsConfigs(info.getEntityNumber())) {
            if (Objects.equals(config.getBusinessType(), info.getBusinessType()) && Objects.equals(config.getRegion(), info.getRegion())
                    && Objects.equals(config.getMappingRule(), info.getMappingRule())) {
                return "1".equals(config.getEnable());
            }
        }
        return false;
    }

    private static void sync(DtsConfigOperatorInfo info) {
        List<DtsSyncHandler> handlers = new ArrayList<>();
        ServiceLoader.load(DtsSyncHandler.class).forEach(handlers::add);
        LOG.info("dts full sync of {}", info);
        try {
            List<Object> ids;
            int start = 0;
            do {
                ids = new ArrayList<>();
                for (DynamicObject obj : DataStore.load(info.getEntityNumber(), null, null, start, BATCH_SIZE)) {
                    ids.add(obj.getPkValue());
                }
                start += BATCH_SIZE;
                try {
                    for (DtsSyncHandler handler : handlers) {
                        if (!ids.isEmpty()) {
                            handler.batchSynData(info, ids);
                        }
                    }
                } finally {
                    ThreadPools.awaitOnce();
                }
            } while (ids.size() == BATCH_SIZE);
            for (DtsSyncHandler handler : handlers) {
                handler.endSyn(info);
            }
        } catch (RuntimeException e) {
            LOG.error("dts full sync of " + info + " failed", e);
        }
    }
}
