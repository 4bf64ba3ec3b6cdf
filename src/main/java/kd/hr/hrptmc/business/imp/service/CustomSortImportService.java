/*
 * Binds the import service to the custom sort entity; row building, sub-entity parsing and saving
 * are inherited unchanged from AbstractImportService.
 */
package kd.hr.hrptmc.business.imp.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 自定义排序导入
 *
 */
public class CustomSortImportService extends AbstractImportService{
    private static final Log LOGGER = LogFactory.getLog(CustomSortImportService.class);
    public CustomSortImportService() {
      this.helper = new HRBaseServiceHelper(HREXPImpEnum.CUSTOMSORT.getNumber());
    }
}
