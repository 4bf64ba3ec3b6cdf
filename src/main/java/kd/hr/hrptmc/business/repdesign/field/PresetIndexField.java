/*
 * Holds a preset index definition as text, the dimension value mapping, the parameter field set,
 * and an aggregation function that starts as "avg", the token of AlgorithmEnum.AVG. The two preset
 * subclasses add nothing, so they share this state.
 */
package kd.hr.hrptmc.business.repdesign.field;

import java.util.Set;

import kd.hr.hrptmc.common.model.preindex.DimMapBo;

/**
 * 基础预置指标字段
 */
public class PresetIndexField extends ReportField {

    private static final long serialVersionUID = -5250681978879050029L;

    /**
     * 预置指标信息
     */
    private String presetIndexInfo;

    /**
     * 维度值映射信息
     */
    private DimMapBo dimMap;

    /**
     * 当前字段使用的计算函数，默认为avg
     */
    private String calcFunction = "avg";
    /**
     * 参数字段集合
     */
    private Set<String> paramSet;

    public String getPresetIndexInfo() {
        return presetIndexInfo;
    }

    public void setPresetIndexInfo(String presetIndexInfo) {
        this.presetIndexInfo = presetIndexInfo;
    }

    public DimMapBo getDimMap() {
        return dimMap;
    }

    public void setDimMap(DimMapBo dimMap) {
        this.dimMap = dimMap;
    }

    /**
     * Returns null until setParamSet is called; the set is stored as passed.
     */
    public Set<String> getParamSet() {
        return paramSet;
    }

    public void setParamSet(Set<String> paramSet) {
        this.paramSet = paramSet;
    }

    public String getCalcFunction() {
        return calcFunction;
    }

    public void setCalcFunction(String calcFunction) {
        this.calcFunction = calcFunction;
    }
}
