/*
 * Names report synchronisation to the DTS service by the code "hrptmc_reportmanage", which the
 * helper uses when deleting DTS config, plus a localised display name.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dts.business.spi.DtsBusinessType;

/**
 * description: 报表同步dts业务类型
 *
 */
public class ReportDtsBusinessType implements DtsBusinessType{

    @Override
    public String getBusinessTypeCode() {
        return "hrptmc_reportmanage";
    }

    @Override
    public String getBusinessTypeName() {
        return ResManager.loadKDString("HR报表", "ReportDtsBusinessType_0", "hrmp-hrptmc-business", new Object[0]);
    }
}
