/*
 * Picks the AlgoX calculator from three inputs: the report type, the virtual-entity flag on the
 * context, and whether the transpose config list is non-empty. Detail or summary comes from the
 * type, the virtual-entity variant from the flag, and the pivot variant from the transpose list.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.virtualentity.VirtualEntityCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.algox.virtualentity.VirtualEntityDetailCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.algox.virtualentity.VirtualEntityDetailPivotCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.algox.virtualentity.VirtualEntitySummaryPivotCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

public class CalculateAlgoXFactory {

    private static final Log LOGGER = LogFactory.getLog(CalculateAlgoXFactory.class);

    public static CalculateAlgoX getCalculate(HRComplexObjContext complexObjContext,
                                              ReportCalculateInfo calculateInfo) {
        // Only the literal "1" means a detail report; any other type, including null, falls to the
        // summary branch.
        if ("1".equals(calculateInfo.getReportType())) {
            //特殊实体：明细报表计算走这里
            if (complexObjContext.getVirtualEntity()) {
                LOGGER.info("[repCalculate-AlgoX]:detail report of virtual entity calculate by AlgoX");
                if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                    LOGGER.info("[repCalculate-AlgoX]:detail report of rows to columns calculate by AlgoX");
                    return new VirtualEntityDetailPivotCalculateAlgoX(calculateInfo, complexObjContext);
                }
                return new VirtualEntityDetailCalculateAlgoX(calculateInfo, complexObjContext);
            }
            //明细报表计算走这里
            if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                LOGGER.info("[repCalculate-AlgoX]:detail report of rows to columns calculate by AlgoX");
                return new DetailPivotCalculateAlgoX(calculateInfo, complexObjContext);
            }
            LOGGER.info("[repCalculate-AlgoX]:detail report calculate by AlgoX");
            return new DetailCalculateAlgoX(calculateInfo, complexObjContext);
        } else {
            // This is the same three-way choice as the detail branch, made over the summary
            // calculators.
            if (complexObjContext.getVirtualEntity()) {
                LOGGER.info("[repCalculate-AlgoX]:summary report of virtual entity calculate by AlgoX");
                if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                    LOGGER.info("[repCalculate-AlgoX]:summary report of rows to columns calculate by AlgoX");
                    return new VirtualEntitySummaryPivotCalculateAlgoX(calculateInfo, complexObjContext);
                }
                return new VirtualEntityCalculateAlgoX(calculateInfo, complexObjContext);
            }
            //汇总报表计算走这里
            if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                LOGGER.info("[repCalculate-AlgoX]:summary report of rows to columns calculate by AlgoX");
                return new SummaryPivotCalculateAlgoX(calculateInfo, complexObjContext);
            }
            LOGGER.info("[repCalculate-AlgoX]:summary report calculate by AlgoX");
            return new SummaryCalculateAlgoX(calculateInfo, complexObjContext);
        }
    }
}
