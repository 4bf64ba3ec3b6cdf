/*
 * Builds rows of the work report entity like AbstractImportService, overriding build for the main
 * object only; sub-entity columns still go through the inherited buildSubEntity.
 */
package kd.hr.hrptmc.business.imp.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.imp.HReportImportUtil;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

/**
 * 工作表导入
 *
 */
public class WorkSheetImportService extends AbstractImportService {
    private static final Log LOGGER = LogFactory.getLog(WorkSheetImportService.class);
    public WorkSheetImportService() {
        this.helper = new HRBaseServiceHelper(HREXPImpEnum.WORKREPORT.getNumber());
    }

    /**
     * 生成dynamicObj
     *
     * @param impEnum
     * @param rowData
     * @param importLogger
     * @param allPreData
     */
    @Override
    public   void build(int rowNum,HREXPImpEnum impEnum, JSONObject rowData, ImportLogger importLogger,
                                              Map<String, List<DynamicObject>> allPreData, Long logId) {
        // Same flow as the base build: matched keys fill the main object, and the others are
        // decoded as compressed sub-entity JSON and grouped in allPreData by key.
        this.logId = logId;
        List<DynamicObject> objectList = Lists.newArrayListWithCapacity(10);
        if (allPreData.containsKey(impEnum.getNumber())) {
            objectList = allPreData.get(impEnum.getNumber());
        }
        // 生成空Dynamic 主实体
        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(impEnum.getNumber());
        rowData.keySet().stream().forEach(key -> {
            // 赋值给主实体,工作表和基本字段都是主实体
            boolean subEntityFlag = true;
            for (IDataEntityProperty prop : mainEntityType.getProperties()) {
                // 填充完对应的基础字段
                if (HRStringUtils.equalsIgnoreCase(key, prop.getName())) {
                    HReportImportUtil.initDynamicObjValues(rowNum, dynamicObject, prop, importLogger, rowData, false);
                    subEntityFlag = false;
                }
            }
            // 生成对应子类、子类包装集合
            buildSubEntity(rowNum, rowData, importLogger, allPreData, key, subEntityFlag);
        });
        // Unlike the base build, system fields are not set on the main work report object before
        // it is stored; sub-entity objects still get them in parseJsonObject when they have
        // creator and modifier.
        objectList.add(dynamicObject);
        allPreData.put(impEnum.getNumber(), objectList);
    }
}
