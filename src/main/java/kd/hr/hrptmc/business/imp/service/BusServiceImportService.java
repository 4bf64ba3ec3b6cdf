/*
 * Binds the import service to the business service entity, so the inherited build and save work on
 * it.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 业务相关service导入
 *
 */
public class BusServiceImportService extends AbstractImportService {


    public BusServiceImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.BUSISERVICE.getNumber());
    }
}
