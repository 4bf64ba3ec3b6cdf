// Stand-in for the HR module's query engine routing (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * Chooses the algo (KSQL) or the AlgoX engine for a complex-object query. Scheme "2" means AlgoX
 * and "1" algo; any other scheme ("0", automatic) follows the system property
 * {@value #ROUTE_PROPERTY} ("algox" or "algo", default "algo").
 */
public final class ComplexObjRouteUtil {

    public static final String ROUTE_PROPERTY = "kd.hr.hbp.complexobj.route";

    private ComplexObjRouteUtil() {
    }

    public static boolean useAlgoXQuery(String schemeConf, HRComplexObjContext context) {
        if ("2".equals(schemeConf)) {
            return true;
        }
        if ("1".equals(schemeConf)) {
            return false;
        }
        if (context != null && "2".equals(context.getQueryScheme())) {
            return true;
        }
        return "algox".equalsIgnoreCase(System.getProperty(ROUTE_PROPERTY, "algo").trim());
    }
}
