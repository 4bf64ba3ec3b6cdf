/*
 * Binds the import service to the report manage entity; row building, sub-entity parsing and
 * saving are inherited unchanged from AbstractImportService.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 报表配置信息导入
 *
 */
public class ReportManageImportService extends AbstractImportService {
    private static final Log LOGGER = LogFactory.getLog(ReportManageImportService.class);
    public ReportManageImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.REPORTMANAGE.getNumber());
    }
}
