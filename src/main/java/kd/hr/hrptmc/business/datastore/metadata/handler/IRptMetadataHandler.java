package kd.hr.hrptmc.business.datastore.metadata.handler;

import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;

/**
 * 管理扩展实体报表展示实体的元数据处理接口
 */
public interface IRptMetadataHandler {

    /**
     * 获取创建元数据上下文
     * @param metadataContent
     * @return
     */
    String getCreateMetadataContext(RptFormMetadataContent metadataContent);
}
