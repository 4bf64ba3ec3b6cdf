/*
 * Serializable holder of the drill-down replacement map; the map is stored and returned by
 * reference with no copy, so callers share the same map and changes to it show here.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.Map;

/**
 * 下钻配置：replaceMap 记录下钻时被替换的分组字段（原字段 -> 当前下钻字段）
 */
public class DrillingInfo implements Serializable {

    private static final long serialVersionUID = -7021546284913657437L;

    private Map<String, String> replaceMap;

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public void setReplaceMap(Map<String, String> replaceMap) {
        this.replaceMap = replaceMap;
    }
}
