package kd.hr.hrptmc.common.util;

import kd.bos.isv.ISVService;

/**
 * Small helpers shared by the report services.
 */
public class ReportCommonUtils {

    /**
     * The ISV id the module's own numbers belong to (the same id the publish services compare
     * the current ISV with).
     */
    private static final String KD_ISV = "kingdee";

    private ReportCommonUtils() {
    }

    /**
     * 当前开发商是否为标准产品开发商，是则新建对象的编码需带标准前缀
     */
    public static boolean validateNumberByISVIsKD() {
        return KD_ISV.equals(ISVService.getISVInfo().getId());
    }
}
