/*
 * Summary pivot table calculation for virtual entity reports, which adds nothing of its own and
 * passes the calculation info and context unchanged to SummaryPivotCalculateAlgoX.
 */
package kd.hr.hrptmc.business.repcalculate.algox.virtualentity;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.SummaryPivotCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 虚拟实体汇总透视表计算类
 */
public class VirtualEntitySummaryPivotCalculateAlgoX extends SummaryPivotCalculateAlgoX {
    public VirtualEntitySummaryPivotCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }
}
