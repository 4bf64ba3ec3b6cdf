/*
 * Picks a metadata handler by its class and returns a fresh instance for each of the two known
 * types.
 */
package kd.hr.hrptmc.business.datastore.metadata.handler;

import kd.bos.exception.KDBizException;

/**
 * 管理扩展实体元数据处理器工厂
 */
public class RptMetadataHandlerFactory {

    /**
     * 根据类型获取元数据处理器
     * @param handlerClass
     * @return
     */
    public static IRptMetadataHandler getRptMetadataHandler(Class<?> handlerClass) {
        // Matching uses class identity, so a subclass or null falls through to the exception.
        if (handlerClass == RptEntityMetadataHandler.class) {
            return new RptEntityMetadataHandler();
        } else if (handlerClass == RptFormMetadataHandler.class) {
            return new RptFormMetadataHandler();
        }
        throw new KDBizException("No have the RptMetadata handler: "+ handlerClass);
    }
}
