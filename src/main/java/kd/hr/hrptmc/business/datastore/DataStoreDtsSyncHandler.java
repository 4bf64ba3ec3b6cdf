package kd.hr.hrptmc.business.datastore;

import java.util.List;

import kd.bos.dts.business.spi.DtsSyncHandler;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.hr.hrptmc.business.anobj.AnObjDataStoreTaskService;
import kd.hr.hrptmc.business.anobj.datastore.AnObjDtsBusinessType;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDtsBusinessType;

/**
 * Hands the data sync of a saved config to the data-store service of its business type: the id
 * after "=" in the mapping rule (anobjmapping#anObjId=N, reportmapping#reportId=N) picks the
 * analysis object or report. Each call works on a fresh service, which reloads the current log.
 */
public class DataStoreDtsSyncHandler implements DtsSyncHandler {

    @Override
    public void batchSynData(DtsConfigOperatorInfo config, List<Object> idList) {
        IDataStoreService service = getService(config);
        if (service != null) {
            service.batchSynData(idList);
        }
    }

    @Override
    public void endSyn(DtsConfigOperatorInfo config) {
        IDataStoreService service = getService(config);
        if (service != null) {
            service.endSyn();
        }
    }

    private static IDataStoreService getService(DtsConfigOperatorInfo config) {
        String businessType = config.getBusinessType();
        boolean anObj = new AnObjDtsBusinessType().getBusinessTypeCode().equals(businessType);
        if (!anObj && !new ReportDtsBusinessType().getBusinessTypeCode().equals(businessType)) {
            return null;
        }
        String mappingRule = config.getMappingRule();
        Long id = Long.valueOf(mappingRule.substring(mappingRule.indexOf('=') + 1));
        return anObj ? new AnObjDataStoreTaskService(id) : new ReportDataStoreService(id);
    }
}
