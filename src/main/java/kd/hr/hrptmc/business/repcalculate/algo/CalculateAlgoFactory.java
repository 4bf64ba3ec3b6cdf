/*
 * Picks one of four CalculateAlgo implementations. The choice depends on whether the report type
 * is "1", which the code's comments call a detail report, or another type (summary), and on
 * whether any transpose configuration exists.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

public class CalculateAlgoFactory {

    private static final Log LOGGER = LogFactory.getLog(CalculateAlgoFactory.class);

    /**
     * getReportType must not be null, because equals is called on it directly.
     */
    public static CalculateAlgo getCalculate(HRComplexObjContext complexObjContext, ReportCalculateInfo calculateInfo) {
        // 明细数据分析报告
        if (calculateInfo.getReportType().equals("1")) {
            if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                // 存在行列转置
                LOGGER.info("[repcalculate-ALGO]:detail report of rows to columns calculate by ALGO");
                return new DetailPivotCalculateAlgo(calculateInfo, complexObjContext);
            }
            LOGGER.info("[repcalculate-ALGO]:detail report calculate by ALGO");
            return new DetailCalculateAlgo(calculateInfo, complexObjContext);
        }
        // Non-detail types go to the summary implementations, with a non-empty transpose list
        // selecting the pivot variant.
        if (CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
            // 存在行列转置
            LOGGER.info("[repcalculate-ALGO]:summary report of rows to columns calculate by ALGO");
            return new SummaryPivotCalculateAlgo(calculateInfo, complexObjContext);
        }
        LOGGER.info("[repcalculate-ALGO]:summary report calculate by ALGO");
        return new SummaryCalculateAlgo(calculateInfo, complexObjContext);
    }
}
