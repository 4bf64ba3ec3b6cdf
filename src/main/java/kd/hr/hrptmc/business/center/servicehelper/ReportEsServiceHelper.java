/*
 * Maps each dot in a field alias to υ and back, so escaped aliases round-trip to ES.
 */
package kd.hr.hrptmc.business.center.servicehelper;

/**
 * 报表es辅助类
 */
public class ReportEsServiceHelper {

    /**
     * 字段别名里面会有包含 . 的，会导致ES查询时将其作为分割符，故需要特殊转义
     */
    public static String replaceSpecChar(String alias) {
        return alias.replace(".", "υ");
    }

    public static String backSpecChar(String alias) {
        return alias.replace("υ", ".");
    }
}
