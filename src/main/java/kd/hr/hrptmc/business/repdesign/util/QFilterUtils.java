/*
 * Rewrites a property path ending in .name or .number to the same path ending in .id; for example,
 * dept.name becomes dept.id.
 */
package kd.hr.hrptmc.business.repdesign.util;

/**
 * 过滤条件
 *
 */
public class QFilterUtils {
    /**
     * 对于包含name或number的
     */
    public static String prop2Id(String prop) {
        if (prop.endsWith(".name") || prop.endsWith(".number")) {
            int i = prop.lastIndexOf('.');
            return prop.substring(0, i) + ".id";
        }
        return prop;
    }
}
