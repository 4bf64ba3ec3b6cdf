/*
 * Returns a new handler instance for each recognised handler class, either the analysis-object
 * handler or the service handler. Any other class, null included, raises KDBizException.
 */
package kd.hr.hrptmc.business.preindex;

import kd.bos.exception.KDBizException;

/**
 * 预置指标 调用服务工厂类
 */
public class PresetIndexCallHandlerFactory {

    public static IPresetIndexCallHandler getRptMetadataHandler(Class<?> handlerClass) {
        if (handlerClass == PresetIndexCallAnObjHandler.class) {
            return new PresetIndexCallAnObjHandler();
        } else if (handlerClass == PresetIndexCallServiceHandler.class) {
            return new PresetIndexCallServiceHandler();
        } else {
            throw new KDBizException("No have the PresetIndexCallHandler: " + handlerClass);
        }
    }
}
