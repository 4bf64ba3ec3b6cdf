/*
 * Detail pivot table calculation for virtual entity reports, which adds nothing of its own and
 * passes the calculation info and context unchanged to DetailPivotCalculateAlgoX.
 */
package kd.hr.hrptmc.business.repcalculate.algox.virtualentity;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.DetailPivotCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 虚拟实体明细透视表类型计算
 */
public class VirtualEntityDetailPivotCalculateAlgoX extends DetailPivotCalculateAlgoX {
    public VirtualEntityDetailPivotCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }
}
