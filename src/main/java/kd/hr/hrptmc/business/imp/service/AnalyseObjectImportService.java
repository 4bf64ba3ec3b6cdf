/*
 * Binds the import service to the analyse object entity; all row building and saving comes from
 * AbstractImportService.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 分析对象导入
 *
 */
public class AnalyseObjectImportService extends AbstractImportService {

    public AnalyseObjectImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.ANALYSEOBJECT.getNumber());
    }

}
