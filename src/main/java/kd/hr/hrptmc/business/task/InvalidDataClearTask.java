/*
 * Scheduled task that clears calculated-result cache entries under the "es_report_tree_prefix_"
 * prefix. It uses the admin-org cache implementation that the current cache configuration selects.
 * Any exception from building or clearing the cache is logged and swallowed, so the task never
 * fails because of it and always logs its end.
 */
package kd.hr.hrptmc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheConfig;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheFactory;
import kd.hr.hrptmc.business.repcalculate.org.cache.AdminOrgCacheInterface;

public class InvalidDataClearTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(InvalidDataClearTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("InvalidDataClearTask execute begin...");

        try {
            // The cache implementation is resolved from the configuration on every run, not held
            // in a field.
            AdminOrgCacheInterface current = AdminOrgCacheFactory.getAdminOrgCache(AdminOrgCacheConfig.getAdminOrgCacheConfig());
            current.clearCalResultCache("es_report_tree_prefix_");
        } catch (Exception ex) {
            LOGGER.error("{},bizConsumeMessage_retry_error", "es_report_tree_prefix_", ex);
        }
        LOGGER.info("InvalidDataClearTask execute end...");
    }

}
