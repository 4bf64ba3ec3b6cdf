/*
 * Serializable holder for one chunk of at most 1000 flattened org results, keyed by org ID string
 * and written as one temp file.
 */
package kd.hr.hrptmc.business.repcalculate.org.cache.disc;

import java.io.Serializable;
import java.util.Map;

import kd.hr.hrptmc.business.repcalculate.model.CalResult;

/**
 * 内部临时对象
 * 保存扁平化后的树节点计算结果，序列化后存入磁盘缓存，取数时再按组织ID取出。
 */
final class TempDiskObj implements Serializable {

    private static final long serialVersionUID = -4071543751491697567L;

    /**
     * 单项部门计算的数据
     */
    Map<String, CalResult> calResultMap;

    public TempDiskObj(Map<String, CalResult> calResultMap) {
        this.calResultMap = calResultMap;
    }
}
