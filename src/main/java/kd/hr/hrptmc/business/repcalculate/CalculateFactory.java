/*
 * Chooses the calculation strategy for a report. The AlgoX factory is used when the complex object
 * is virtual and the scheme is "2", or when ComplexObjRouteUtil selects AlgoX for the scheme and
 * context; otherwise the Algo factory is used.
 */
package kd.hr.hrptmc.business.repcalculate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algo.CalculateAlgoFactory;
import kd.hr.hrptmc.business.repcalculate.algox.CalculateAlgoXFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 报表计算工厂类
 * <p>
 * 根据方案配置值选择不同的计算策略
 */
public class CalculateFactory {
    private static final Log LOGGER = LogFactory.getLog(CalculateFactory.class);
    /**
     * 获取报表计算对象
     *
     * @param complexObjContext 泛对象上下文，字段注册后的对象
     * @return 报表计算策略
     */
    public static CalculateStrategy getCalculate(String schemeConf, HRComplexObjContext complexObjContext, ReportCalculateInfo calculateInfo) {
        // An empty scheme config is treated as "0", and ComplexObjRouteUtil also receives it as
        // "0".
        if (HRStringUtils.isEmpty(schemeConf)) {
            schemeConf = "0";
        }
        boolean useAlgoX = false;
        if (complexObjContext.getVirtualEntity() && "2".equals(schemeConf)) {
            useAlgoX = true;
        }
        // The route util is consulted even when AlgoX is already forced; either source choosing
        // AlgoX is enough.
        useAlgoX = (useAlgoX || ComplexObjRouteUtil.useAlgoXQuery(schemeConf, complexObjContext));
        if (useAlgoX) {
            LOGGER.info("[repcalculate-route]:route to ALGOX");
            return CalculateAlgoXFactory.getCalculate(complexObjContext, calculateInfo);
        } else {
            LOGGER.info("[repcalculate-route]:route to ALGO");
            return CalculateAlgoFactory.getCalculate(complexObjContext, calculateInfo);
        }
    }
}
