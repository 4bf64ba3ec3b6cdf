/*
 * Summary calculation for virtual entity reports, which adds nothing of its own and passes the
 * calculation info and context straight to SummaryCalculateAlgoX.
 */
package kd.hr.hrptmc.business.repcalculate.algox.virtualentity;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.SummaryCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 虚拟实体汇总计算类
 */
public class VirtualEntityCalculateAlgoX extends SummaryCalculateAlgoX {

    public VirtualEntityCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

}
