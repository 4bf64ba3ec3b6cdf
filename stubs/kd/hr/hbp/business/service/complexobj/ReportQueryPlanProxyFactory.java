// Stand-in for the HR module's query plan proxy factory (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Hands out query plans for use. The plan itself is returned (its type is kept, so callers can
 * still test for a particular plan); its creation is logged.
 */
public final class ReportQueryPlanProxyFactory {

    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanProxyFactory.class);

    private ReportQueryPlanProxyFactory() {
    }

    public static <T extends IReportQueryPlan> T getProxyInstance(T plan) {
        if (plan != null) {
            LOGGER.info("ReportQueryPlanProxyFactory plan {} for entity {}", plan.getClass().getSimpleName(),
                    plan.getContext() == null ? null : plan.getContext().getEntityNumber());
        }
        return plan;
    }
}
