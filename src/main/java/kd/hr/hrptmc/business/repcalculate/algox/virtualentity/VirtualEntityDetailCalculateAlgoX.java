/*
 * Detail calculation for virtual entity reports, which adds nothing of its own and passes the
 * calculation info and context unchanged to DetailCalculateAlgoX.
 */
package kd.hr.hrptmc.business.repcalculate.algox.virtualentity;

import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.DetailCalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 虚拟实体明细类型计算
 */
public class VirtualEntityDetailCalculateAlgoX extends DetailCalculateAlgoX {

    public VirtualEntityDetailCalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

}
