/*
 * Binds the import service to the preset report index entity; row building, sub-entity parsing and
 * saving are inherited unchanged from AbstractImportService.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 报表预置指标导入
 *
 */
public class PreIndexImportService extends AbstractImportService{
    private static final Log LOGGER = LogFactory.getLog(PreIndexImportService.class);
    public PreIndexImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.PREINDEX.getNumber());
    }
}
