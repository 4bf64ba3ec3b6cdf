/*
 * Binds the import service to the query field entity; row building, sub-entity parsing and saving
 * are inherited unchanged from AbstractImportService.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 查询条件配置
 *
 */
public class QueryFieldImportService extends AbstractImportService{
    private static final Log LOGGER = LogFactory.getLog(QueryFieldImportService.class);
    public QueryFieldImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.QUERYFIELD.getNumber());
    }
}
