/*
 * Renders form metadata text for a report content object from a class-path template. It works the
 * same way as the entity handler and differs only in the template name and the error message.
 */
package kd.hr.hrptmc.business.datastore.metadata.handler;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.FreemarkerUtil;
import kd.hr.hrptmc.business.datastore.metadata.model.RptFormMetadataContent;

/**
 * 管理扩展实体列表方案元数据处理
 */
public class RptFormMetadataHandler implements IRptMetadataHandler {
    private static final Log LOGGER = LogFactory.getLog(RptFormMetadataHandler.class);
    private static final String contentDir = "/MetadataTemplate";
    private static final String metadataContentTempName = "/FormMetadataContent";

    @Override
    public String getCreateMetadataContext(RptFormMetadataContent metadataContent) {
        try {
            FreemarkerUtil util = new FreemarkerUtil(getClass(), contentDir);
            // Any failure while loading or rendering the template lands in the catch below.
            return util.process(metadataContent,metadataContentTempName);
        } catch (Exception ex) {
            // The cause goes only to the log; callers see a fixed message.
            LOGGER.error(ex);
            throw new KDBizException("create form metadata context exception.");
        }
    }
}
